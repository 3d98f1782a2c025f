/*
 * Routes each touch to the first child, in index order, whose hit rectangle contains it, and
 * records which view was touched so a listener can ask for it after dispatch. A child that also
 * implements MyClickLayout gets the event in its own coordinates and reports its own hit, so
 * nested layouts resolve to the deepest view.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout implements MyClickLayout {

	private int clickedViewId = 0;
	private View clickedView;

	
	public MyRelativeLayout(Context context) {
		super(context);
	}
	
	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		clickedViewId = 0;
		// Touch coordinates are relative to the visible area. Adding the scroll offset gives
		// content coordinates, which is the frame that the children's hit rectangles use. For
		// example, y 50 with scrollY 100 gives 150.
		float scrolledXFloat = ev.getX() + getScrollX();
		float scrolledYFloat = ev.getY() + getScrollY();
		int scrolledXInt = (int) scrolledXFloat;
		int scrolledYInt = (int) scrolledYFloat;
		// brute force (find the clickedViewId by iterating all its children)
		Rect frame = new Rect();
		int childrenCount = getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			View child = getChildAt(i);
			child.getHitRect(frame);
			if(frame.contains(scrolledXInt, scrolledYInt)) {
				if(child instanceof MyClickLayout) {
					// This shifts the event into the child's frame: with y 150 and a child top of
					// 120, the child sees y 30. In this branch the event bypasses super.
					float xc = scrolledXFloat - (float)child.getLeft();
					float yc = scrolledYFloat - (float)child.getTop();
					ev.setLocation(xc, yc);
					boolean result = child.dispatchTouchEvent(ev);
					clickedViewId = ((MyClickLayout)child).getClickedViewId();
					clickedView = ((MyClickLayout)child).getClickedView();
					return result;
				}
				else {
					clickedViewId = child.getId();
					clickedView = child;
					break;
				}
			}
		}
		boolean result = super.dispatchTouchEvent(ev);
		return result;
	}
	
	@Override
	public int getClickedViewId() {
		return clickedViewId;
	}

	@Override
	public View getClickedView() {
		return clickedView;
	}

}
