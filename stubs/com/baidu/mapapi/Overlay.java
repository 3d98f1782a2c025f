// Stand-in for the Baidu Map SDK's Overlay: something MapView draws over the (absent) map and offers touches and taps to.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	/**
	 * Returns whether the tap was handled; a plain overlay handles none.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/**
	 * Returns whether the event was consumed; a plain overlay consumes none.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
