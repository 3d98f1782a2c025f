/*
 * Builds a layout animation in which each child fades in and grows from zero to full size over 500
 * ms, in the order given.
 */
package com.dalmelio.paipaikan.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;

/**
 * 动画工具类
 * 
 */
public class AnimUtil {

	/**
	 * 获取布局动画控制器
	 */
	public static LayoutAnimationController getLayoutAnimationController(
			int order) {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
		// The pivot values are absolute pixels, so each child grows from the point (1,1) near its
		// top-left corner.
		animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f);
		animation.setDuration(500);

		set.addAnimation(animation);
		set.addAnimation(animation);
		// The delay is a fraction of the 500 ms duration, so each child starts 200 ms after the
		// previous one.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.4f);
		controller.setOrder(order);
		return controller;
	}
}
