package com.dalmelio.paipaikan.view;

import android.view.View;

/**
 * Implemented by layouts that record which child a touch landed on.
 */
public interface MyClickLayout {
	/**
	 * 返回点击事件中得当前布局的最底层View id
	 * @return
	 */
	public int getClickedViewId();
	/**
	 * 返回触摸点击的当前元素
	 * @return
	 */
	public View getClickedView();
}
