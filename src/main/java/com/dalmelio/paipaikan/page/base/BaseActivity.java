/*
 * Base for the app's screens: it keeps the screen on, keeps the context and the GlobalApplication,
 * and registers the activity with the application on create. It removes the activity by class name
 * on finish. Each resume stores the current time under lastKeyUpTime and starts the application's
 * server thread.
 */
package com.dalmelio.paipaikan.page.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;

public class BaseActivity extends Activity {

	protected Context context;
	protected GlobalApplication globalApplication;
	protected boolean dialogStyle = false;

	protected boolean isSetBg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		context = this;
		globalApplication = (GlobalApplication) getApplication();
		globalApplication.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// isSetBg is false by default, so a subclass must set it before onResume to get the common
		// background.
		if (isSetBg) {
			getWindow().setBackgroundDrawableResource(
					R.drawable.common_model_bg);
		}
		
		globalApplication
				.saveByStore("lastKeyUpTime", System.currentTimeMillis());
		// 开启服务线程
		globalApplication.serverThread();
	}

	protected void getViewFromPage() {
	}

	protected void initPage() {
	}

	protected void setEvent() {
	}

	/**
	 * The fixed order lets initPage fill views that getViewFromPage found and lets setEvent attach
	 * listeners last.
	 */
	protected void setUpViews() {
		getViewFromPage();
		initPage();
		setEvent();
	}

	protected void setWindowBg() {
		// The resource id must already be stored under currentWindowBg in the application.
		getWindow().setBackgroundDrawableResource(
				globalApplication.getInt("currentWindowBg"));
	}

	@Override
	public void finish() {
		String className = this.getClass().getName();
		globalApplication.removeActivity(className);
		super.finish();
	}

}
