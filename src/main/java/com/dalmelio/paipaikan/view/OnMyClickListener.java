/*
 * Callback with no arguments for a click on a custom view.
 */
package com.dalmelio.paipaikan.view;

/**
 * 让自定义的控件 类似AdapterView实现OnItemClickListener的效果
 */
public interface OnMyClickListener {
	
	 public void onMyClick();

}
