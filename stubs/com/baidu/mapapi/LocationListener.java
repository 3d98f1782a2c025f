// Stand-in for the Baidu Map SDK's LocationListener: receives the fix handed on by MKLocationManager.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
