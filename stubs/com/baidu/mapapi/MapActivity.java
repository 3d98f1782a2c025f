// Stand-in for the Baidu Map SDK's MapActivity: a plain Activity that keeps the BMapManager its map pages share.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	private BMapManager mapManager;

	public void initMapActivity(BMapManager manager) {
		mapManager = manager;
	}

	protected abstract boolean isRouteDisplayed();
}
