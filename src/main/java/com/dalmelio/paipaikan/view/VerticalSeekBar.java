/*
 * Reuses the horizontal SeekBar by swapping width and height at the size, measure and draw steps,
 * so the superclass lays out and paints a horizontal bar along the view's height. Touches become
 * progress straight from the y coordinate instead of going through the superclass.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom is 0 and the top is getMax(). It is measured and drawn
 * with width and height swapped, then rotated.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass gets the sizes swapped, so it lays the track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measured with the specs swapped; swapping its result back makes the view
		// tall where the bar is long.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 degree turn, drawing along x goes up the screen into negative y; shifting
		// by the height puts x = 0 at the bottom edge and x = height at the top.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/**
	 * The listener is still told through the superclass; the size pass afterwards moves the thumb,
	 * which the rotated drawing would otherwise leave in place.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			setPressed(event.getAction() != MotionEvent.ACTION_UP);
			// Example: getMax() 100, height 200, a touch at y = 50 gives 100 - 25 = 75, so the top
			// end is the maximum and the bottom end 0.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		return true;
	}
}
