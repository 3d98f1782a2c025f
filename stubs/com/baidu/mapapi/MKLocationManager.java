// Stand-in for the Baidu Map SDK's MKLocationManager: there is no Baidu location service; it hands on the platform LocationManager's last known fix.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MKLocationManager {
	/**
	 * Provider numbers for enableProvider: 0 is GPS and 1 is the network, the two providers a fix
	 * is read from. Other numbers name no provider here.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final LocationManager platform;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int notifyMaxSeconds;
	private int notifyMinSeconds;

	MKLocationManager(Context context) {
		platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Kept only: a request gets a single fix here.
	 */
	public void setNotifyInternal(int maxSeconds, int minSeconds) {
		notifyMaxSeconds = maxSeconds;
		notifyMinSeconds = minSeconds;
	}

	public boolean enableProvider(int provider) {
		return provider < PROVIDERS.length && platform.isProviderEnabled(PROVIDERS[provider]);
	}

	/**
	 * Posts one call of onLocationChanged to the main looper with the last known fix, or null
	 * when the platform has none.
	 */
	public void requestLocationUpdates(final LocationListener listener) {
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				listener.onLocationChanged(lastKnownLocation());
			}
		}, listener, SystemClock.uptimeMillis());
	}

	public void removeUpdates(LocationListener listener) {
		handler.removeCallbacksAndMessages(listener);
	}

	void removeAllUpdates() {
		handler.removeCallbacksAndMessages(null);
	}

	private Location lastKnownLocation() {
		try {
			Location location = platform.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = platform.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return location;
		} catch (SecurityException e) {
			return null;
		}
	}
}
