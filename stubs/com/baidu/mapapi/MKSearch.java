// Stand-in for the Baidu Map SDK's MKSearch: there is no Baidu search service; every search answers its listener on the main looper with no result.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
	/**
	 * The error code every search answers with: no result was found.
	 */
	public static final int ERROR_RESULT_NOT_FOUND = 100;
	/**
	 * The result type passed with a POI answer: a list of places.
	 */
	public static final int TYPE_POI_LIST = 0;

	private static int poiPageCapacity;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	/**
	 * Only stored: no search here reads it, while the SDK's MKSearch sizes each page of a POI
	 * result by it.
	 */
	public static void setPoiPageCapacity(int capacity) {
		poiPageCapacity = capacity;
	}

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	public void poiSearchInCity(String city, String key) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
			}
		});
	}

	public void transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetTransitRouteResult(null, ERROR_RESULT_NOT_FOUND);
			}
		});
	}

	public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(null, ERROR_RESULT_NOT_FOUND);
			}
		});
	}

	public void walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetWalkingRouteResult(null, ERROR_RESULT_NOT_FOUND);
			}
		});
	}

	public void reverseGeocode(GeoPoint point) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetAddrResult(null, ERROR_RESULT_NOT_FOUND);
			}
		});
	}
}
