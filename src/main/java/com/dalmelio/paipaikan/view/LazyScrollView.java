/*
 * Turns a ScrollView's scroll position into top, bottom and in-between callbacks on one listener.
 * getView must run after the content child is attached, because the bottom test reads that child's
 * measured height; until then only onTop and onScroll can fire.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that reports reaching the top or the bottom of its content. The position is
 * checked in onScrollChanged, so a touch listener set by the page stays in place.
 */
public class LazyScrollView extends ScrollView {

	private View view;
	private OnScrollListener onScrollListener;

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes the content child, whose height decides when the bottom is reached. Call it once the
	 * layout has been set.
	 */
	public void getView() {
		view = getChildAt(0);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null) {
			return;
		}
		// onAutoScroll gets every change first, then exactly one of onBottom, onTop or onScroll
		// follows.
		onScrollListener.onAutoScroll(l, t, oldl, oldt);
		// Bottom is tested before top: content 800 high in a view 900 high gives 800 <= 0 + 900 at
		// t = 0, so onBottom fires and onTop does not.
		if (view != null && view.getMeasuredHeight() <= t + getHeight()) {
			onScrollListener.onBottom();
		} else if (t == 0) {
			onScrollListener.onTop();
		} else {
			onScrollListener.onScroll();
		}
	}

	public interface OnScrollListener {
		void onAutoScroll(int l, int t, int oldl, int oldt);

		void onTop();

		void onScroll();

		void onBottom();
	}
}
