/*
 * LinearLayout that records which direct child a touch lands on, so a caller can ask for the
 * touched view and its id after dispatch. Nested MyLinearLayout children are searched in the same
 * way and their result is copied up, so the outermost layout reports the deepest hit.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout implements MyClickLayout{
	private int clickedViewId = 0;
	private View clickedView;

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		clickedViewId = 0;
		float scrolledXFloat = ev.getX() + getScrollX();
		float scrolledYFloat = ev.getY() + getScrollY();
		int scrolledXInt = (int) scrolledXFloat;
		int scrolledYInt = (int) scrolledYFloat;
		boolean result;
		Rect frame = new Rect();
		int childrenCount = getChildCount();
		// Children are tested in index order and the first one whose hit rectangle contains the
		// point wins; if none does, clickedViewId stays 0.
		for (int i = 0; i < childrenCount; i++) {
			View child = getChildAt(i);
			child.getHitRect(frame);
			if (!frame.contains(scrolledXInt, scrolledYInt)) {
				// 如果触摸位置不在子控件范围内，那么继续
				continue;
			}
			// 适配当前点击坐标，不适配会错位
			if (child instanceof MyLinearLayout) {
				// The event is moved into the child's coordinate space in place; the nested layout
				// then handles it fully, and this layout's own super dispatch is skipped.
				float xc = scrolledXFloat - child.getLeft();
				float yc = scrolledYFloat - child.getTop();
				ev.setLocation(xc, yc);
				result = child.dispatchTouchEvent(ev);
				clickedViewId = ((MyClickLayout) child).getClickedViewId();
				clickedView = ((MyClickLayout) child).getClickedView();
				return result;
			} else {
				clickedViewId = child.getId();
				clickedView = child;
			}
			break;
		}
		result = super.dispatchTouchEvent(ev);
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
