// Stand-in for the Baidu Map SDK's MKGeneralListener: the key and network callbacks of BMapManager.init; this stand-in never calls them.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
