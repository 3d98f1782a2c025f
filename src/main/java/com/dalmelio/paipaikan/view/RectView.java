/*
 * Draws a mask over the whole view except a centred window, with red marks at its corners. The
 * window is inset mLeft from both sides and mTop from top and bottom. Dragging moves these insets
 * symmetrically and redraws. getmWidth and getmHeight give the window size, and the right and
 * bottom getters hold values from the last draw.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RectView extends View {
	
	private int mWidth;
	private int mHeight;
	private Paint paint = new Paint();
	private int mLeft;
	private int mTop;
	private int mRight;
	private int mBottom;

	/**
	 * Only this constructor sets the fill style.
	 */
	public RectView(Context context, int left, int top) {
		super(context);
		mLeft = left;
		mTop = top;
		paint.setStyle(Paint.Style.FILL);
	}

	public RectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getmLeft() {
		return mLeft;
	}

	public int getmTop() {
		return mTop;
	}

	public int getmRight() {
		return mRight;
	}

	public int getmBottom() {
		return mBottom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mWidth = canvas.getWidth();
		mHeight = canvas.getHeight();
		// The right and bottom edges mirror the insets: a 1000-wide canvas with mLeft 100 puts the
		// right edge at 900.
		mRight = mWidth - mLeft;
		mBottom = mHeight - mTop;
		// 画灰色遮罩
		paint.setColor(Color.parseColor("#a0000000"));
		// Four rectangles cover the bands above, below, left and right of the window, leaving the
		// window itself unmasked.
		canvas.drawRect(0, 0, mWidth, mTop, paint);
		canvas.drawRect(0, mBottom, mWidth, mHeight, paint);
		canvas.drawRect(0, mTop, mLeft, mBottom, paint);
		canvas.drawRect(mRight, mTop, mWidth, mBottom, paint);
		// 画边框
		paint.setColor(Color.TRANSPARENT);
		paint.setStrokeWidth(12);
		canvas.drawRect(mLeft, mTop, mRight, mBottom, paint);
		// 画四个角
		paint.setColor(Color.RED);
		// 左上角
		canvas.drawRect(mLeft, mTop - 5, mLeft + 15, mTop, paint);// 横
		// Together with the bar above, this forms an L at the corner. Each corner gets a 15 px bar
		// along each edge, 5 px thick, just outside the window.
		canvas.drawRect(mLeft - 5, mTop - 5, mLeft, mTop + 15, paint);// 竖
		// 右上角
		canvas.drawRect(mRight - 15, mTop - 5, mRight, mTop, paint);// 横
		canvas.drawRect(mRight, mTop - 5, mRight + 5, mTop + 15, paint);// 竖
		// 左下角
		canvas.drawRect(mLeft, mBottom, mLeft + 15, mBottom + 5, paint);// 横
		canvas.drawRect(mLeft - 5, mBottom - 15, mLeft, mBottom + 5, paint);// 竖
		// 右下角
		canvas.drawRect(mRight - 15, mBottom, mRight, mBottom + 5, paint);// 横
		canvas.drawRect(mRight, mBottom - 15, mRight + 5, mBottom + 5, paint);// 竖
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Only moves change the window. Left of centre, x sets the inset directly; right of centre
		// it is mirrored, so x 900 on a 1000-wide view gives 100. Touches within 50 px of the
		// centre or 10 px of an edge are ignored, so the window stays over 100 px wide; y works
		// the same way.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// 左右
			if (x > 10 && x < mWidth / 2 - 50) {
				mLeft = x;
			} else if (x > mWidth / 2 + 50 && x < mWidth - 10) {
				mLeft = mWidth - x;
			}
			// 上下
			if (y > 10 && y < mHeight / 2 - 50) {
				mTop = y;
			} else if (y > mHeight / 2 + 50 && y < mHeight - 10) {
				mTop = mHeight - y;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		invalidate();
		// Returning true keeps the whole gesture coming to this view.
		return true;
	}

	public int getmWidth() {
		// Window width: a 1000-wide canvas with mLeft 100 gives 800.
		return mWidth - 2 * mLeft;
	}

	public int getmHeight() {
		return mHeight - 2 * mTop;
	}

}
