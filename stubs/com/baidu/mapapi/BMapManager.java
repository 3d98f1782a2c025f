// Stand-in for the Baidu Map SDK's BMapManager: there is no map engine; it keeps the context and one MKLocationManager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;
	private final MKLocationManager locationManager;
	private String key;
	private MKGeneralListener generalListener;
	private boolean started;

	public BMapManager(Context context) {
		this.context = context;
		this.locationManager = new MKLocationManager(context);
	}

	/**
	 * Key and listener are only stored; the SDK instead checks the key and reports the outcome to
	 * the listener.
	 */
	public void init(String key, MKGeneralListener listener) {
		this.key = key;
		this.generalListener = listener;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}

	/**
	 * Returns whether the manager was stopped before.
	 */
	public boolean start() {
		boolean wasStopped = !started;
		started = true;
		return wasStopped;
	}

	/**
	 * Returns whether the manager was running before.
	 */
	public boolean stop() {
		boolean wasStarted = started;
		started = false;
		return wasStarted;
	}

	/**
	 * Stops the manager and drops the location calls still pending.
	 */
	public void destroy() {
		stop();
		locationManager.removeAllUpdates();
	}
}
