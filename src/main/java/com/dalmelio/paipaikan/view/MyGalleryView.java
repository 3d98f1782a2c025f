/*
 * Gallery that intercepts only move events from its children, so taps reach child views while
 * drags scroll the gallery.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGalleryView extends Gallery {
	public MyGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGalleryView(Context context) {
		super(context);
	}
	// 只拦截滑动（ACTION_MOVE）事件
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 2 is MotionEvent.ACTION_MOVE; down and up events return false here and go on to the
		// children.
		return 2==ev.getAction();
	}
}
