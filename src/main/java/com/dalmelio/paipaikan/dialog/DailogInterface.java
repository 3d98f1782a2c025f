/*
 * Callbacks a dialog invokes after the back key, a yes choice or a no choice.
 */
package com.dalmelio.paipaikan.dialog;

public interface DailogInterface {

	/**
	 * 当点击返回键后的操作
	 */
	void backExcute();

	/**
	 * 当选择了是后的操作
	 */
	void selectedYesExcute();

	/**
	 * 当选择了否后的操作
	 */
	void selectedNoExcute();
}
