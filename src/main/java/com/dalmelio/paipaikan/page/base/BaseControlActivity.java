/*
 * Adds a top bar and two window styles to BaseActivity. The smallStyle extra picks a bottom dialog
 * of 8/13 of the screen height with the top bar hidden; otherwise the window fills the screen
 * below the status bar. initPage applies the style, and setDialogStyle also wires the back and
 * home buttons. In dialog style, touches decide the outcome: tapping the upper window switches to
 * full screen, while touching above or below it returns to the main screen and closes this one.
 */
package com.dalmelio.paipaikan.page.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;

public class BaseControlActivity extends BaseActivity {

	protected Button back_btn;
	protected Button home_btn;
	protected TextView title;
	protected RelativeLayout top_bar;
	protected View content_layout;

	/**
	 * left,right,bottom
	 */
	protected String showDismissDir;

	protected String titleStr;
	protected int extraHeight=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With no showDismissDir extra the direction defaults to right.
		dialogStyle = getIntent().getBooleanExtra("smallStyle", false);
		showDismissDir = getIntent().getStringExtra("showDismissDir");
		if (TextUtils.isEmpty(showDismissDir)) {
			showDismissDir = "right";
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		title = (TextView) findViewById(R.id.title);
		back_btn = (Button) findViewById(R.id.back_btn);
		home_btn = (Button) findViewById(R.id.home_btn);
		top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		content_layout = findViewById(R.id.content_layout);
	}

	@Override
	protected void initPage() {
		super.initPage();

		if (getIntent().hasExtra("title"))
			titleStr = getIntent().getStringExtra("title");
		// title is not null-checked, so every layout using this class must contain R.id.title.
		title.setText(titleStr);

		setDialogStyle();
	}

	protected void setDialogStyle() {
		Window window = getWindow();
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// Any value other than left, including bottom, uses the right-side animation.
		if ("left".equals(showDismissDir)) {
			p.windowAnimations = R.style.myindow_anim_left_style;
		} else if ("right".equals(showDismissDir)) {
			p.windowAnimations = R.style.myindow_anim_right_style;
		} else {// bottom
			p.windowAnimations = R.style.myindow_anim_right_style;
		}
		window.setGravity(Gravity.BOTTOM);

		if (dialogStyle)// 底部对话框样式
		{
			// Example with screenHPx 1300: the window is raised 130 px from the bottom and is 800
			// px tall.
			p.y = (int) (globalApplication.screenHPx * 0.1);
			extraHeight = p.y;
			window.setLayout(globalApplication.screenWPx, globalApplication.screenHPx * 8 / 13);
		} else {
			p.y = 0;
			extraHeight = 0;
			// Full style: screen width by screen height minus the status bar, with the content
			// pushed 46 dp below the top bar.
			window.setLayout(globalApplication.screenWPx, globalApplication.screenHPx
					- globalApplication.statusBarHeight);
			
			if(content_layout!=null)
				content_layout.setPadding(
						content_layout.getPaddingLeft(), 
						ComUtil.convertDip2Px(context,46),
						content_layout.getPaddingRight(), 
						0);
		}

		if (dialogStyle) {
			if (top_bar != null)
				top_bar.setVisibility(View.GONE);
		} else if (top_bar != null)
			top_bar.setVisibility(View.VISIBLE);

		// Runs on every style change, resetting home_btn to the go-home action and replacing any
		// listener set by setTopOperateEvent.
		setTopBarEvent(dialogStyle);
	}

	@Override
	protected void setEvent() {
		super.setEvent();
	}

	protected void setTopBarEvent(final boolean dialogStyle) {
		// top_bar 事件
		if (back_btn != null) {
			back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					globalApplication.stopSound();
					finish();
				}
			});
		}

		if (home_btn != null) {
			home_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					globalApplication.stopSound();
					globalApplication.skipMain();
					finish();
				}
			});
		}
	}

	/**
	 * Repurposes the home button's text and click action; call it after initPage, and again after
	 * any style switch, since setDialogStyle resets the listener.
	 */
	protected void setTopOperateEvent(int resId, String content,
			View.OnClickListener onClickListener) {
		if (home_btn != null) {
			home_btn.setText(content);
			home_btn.setOnClickListener(onClickListener);
		}
	}

	protected boolean isDialogStyle() {
		return dialogStyle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// In full-screen style every touch that reaches here is consumed with no action.
		if (!dialogStyle)
			return true;
		
		int outTopY=(int)event.getY();
		
		// A negative y means the touch lies above this window's top edge.
		if (outTopY < 0) {// 点击外区域
			globalApplication.stopSound();
			globalApplication.skipMain();
			finish();
			return true;
		}
		
		// 按比例分为两个部分(8/13:5/13)
		int x1=(int)event.getX();
		int x = x1;
		int tmpy=(int)event.getY();
		int y =tmpy;
		int len = globalApplication.screenHPx * 8 / 13;
		if (y > len) {// 超过上窗口高度
			// Converts window y toward screen y before testing the floating button areas. Example
			// with screenHPx 1300: len is 800 and extraY is 1170 - 800 = 370, so a touch at 900 is
			// tested at 1270.
			int extraY=(int)(globalApplication.screenHPx*0.9 - len);
			y=y+extraY;
			// 悬浮按钮事件
			if (globalApplication.imageSpeechRect != null
					&& globalApplication.imageSpeechRect.contains(x, y)) {// 点击图片搜索
				globalApplication.put("mainExcute", "imageSpeech");
			} else if (globalApplication.btn_SpeechRect != null
					&& globalApplication.btn_SpeechRect.contains(x, y)) {// 点击语音搜索
				globalApplication.put("mainExcute", "btn_Speech");
			} else if (globalApplication.camera_ivRect != null
					&& globalApplication.camera_ivRect.contains(x, y)) {// 点击拍照搜索
				globalApplication.put("mainExcute", "camera_iv");
			} else if (globalApplication.ivComposerRect != null
					&& globalApplication.ivComposerRect.contains(x, y)) {// 点击作曲按钮
				globalApplication.put("mainExcute", "ivComposer");
			}
			// A touch below the window always returns to the main screen, with mainExcute set only
			// if it falls inside one of the stored button areas.
			globalApplication.stopSound();
			globalApplication.skipMain();
			finish();
		} else {// 点击上窗口则将窗口全屏
			// A touch inside the upper window switches to full-screen style and reapplies window
			// size, padding and top bar.
			dialogStyle = false;
			setDialogStyle();
		}
		return super.onTouchEvent(event);
	}
}
