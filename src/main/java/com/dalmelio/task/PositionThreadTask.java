/*
 * Checks once a minute whether more than recoderTime has passed since the stored "preRecordTime"
 * value, and if so asks LocationHelper for the current location through a handler instead of from
 * this loop's thread.
 */
package com.dalmelio.task;

import android.os.Handler;
import android.os.Message;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.util.LocationHelper;

public class PositionThreadTask implements Runnable {
	private LocationHelper locationHelper;
	private boolean isRun = true;
	private int recoderTime = 30000; // 默认30秒定位一次
	private GlobalApplication globalApplication;

	public PositionThreadTask(GlobalApplication globalApplication) {
		this.globalApplication = globalApplication;
		this.locationHelper = LocationHelper.getInstance(globalApplication);
		recoderTime = 30;
	}

	public void exit() {
		isRun = false;
	}

	@Override
	public void run() {
		while (isRun) {
			long preRecorderTime = globalApplication.getLongByStore("preRecordTime");
			long differrence = System.currentTimeMillis() - preRecorderTime;
			if (differrence > recoderTime) {
				handler.sendEmptyMessage(0);
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Created with the object, so getCurrentLocation runs on the Looper of the thread that
	 * constructs PositionThreadTask.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			locationHelper.getCurrentLocation();
			return true;
		}
	});
}
