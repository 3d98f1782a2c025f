/*
 * Draws two pictures stretched over the whole view, the back one first and the front one on top,
 * and erases the front one under the finger. Touches are scaled into the front bitmap's own pixels
 * and drawn there through frontCanvas with a clearing paint. The holes therefore live in the
 * bitmap and survive every redraw, and invalidate asks onDraw to show them. Touches are ignored
 * until the front image is set and the view has a size.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the back image covered by the front image, both stretched over the view. Dragging a
 * finger clears the front image along its path and reveals the back one. Either image may be
 * set first; until both are set the view draws whichever it has.
 */
public class TearClothesView extends View {

	// Width of the erased stroke, in view pixels.
	private static final float STROKE_WIDTH = 40f;

	private Bitmap frontBitmap;
	private Bitmap backBitmap;
	private Canvas frontCanvas;
	private Paint erasePaint;
	private Rect dstRect = new Rect();
	private float lastX;
	private float lastY;

	public TearClothesView(Context context) {
		super(context);
		initPaint();
	}

	public TearClothesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		erasePaint = new Paint();
		erasePaint.setAntiAlias(true);
		erasePaint.setStyle(Paint.Style.STROKE);
		erasePaint.setStrokeCap(Paint.Cap.ROUND);
		erasePaint.setStrokeJoin(Paint.Join.ROUND);
		// CLEAR makes every pixel the stroke covers fully transparent, whatever colour the paint
		// has.
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/**
	 * The front image is kept as a mutable copy, so erasing never touches the decoded file data.
	 */
	public void setFrontBitmaps(String absPath) {
		Bitmap bitmap = BitmapFactory.decodeFile(absPath);
		frontBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		// A picture without alpha is copied as opaque; cleared pixels must let the back one show.
		frontBitmap.setHasAlpha(true);
		bitmap.recycle();
		frontCanvas = new Canvas(frontBitmap);
		invalidate();
	}

	public void setBackBitmaps(String absPath) {
		backBitmap = BitmapFactory.decodeFile(absPath);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		dstRect.set(0, 0, getWidth(), getHeight());
		if (backBitmap != null) {
			canvas.drawBitmap(backBitmap, null, dstRect, null);
		}
		if (frontBitmap != null) {
			canvas.drawBitmap(frontBitmap, null, dstRect, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (frontBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return super.onTouchEvent(event);
		}
		// Touch points are mapped from view pixels to front image pixels.
		float scaleX = (float) frontBitmap.getWidth() / getWidth();
		float scaleY = (float) frontBitmap.getHeight() / getHeight();
		float x = event.getX() * scaleX;
		float y = event.getY() * scaleY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			lastY = y;
			// The width is set once per gesture, in bitmap pixels: a 1200-wide picture in a
			// 600-wide view gives scaleX 2 and a stroke 80 wide, which looks 40 wide on screen.
			erasePaint.setStrokeWidth(STROKE_WIDTH * scaleX);
			frontCanvas.drawPoint(x, y, erasePaint);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move joins the last point to the new one, so a fast drag leaves a solid trail
			// rather than separate dots.
			frontCanvas.drawLine(lastX, lastY, x, y, erasePaint);
			lastX = x;
			lastY = y;
			invalidate();
			break;
		}
		return true;
	}
}
