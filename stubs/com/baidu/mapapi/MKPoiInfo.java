// Stand-in for the Baidu Map SDK's MKPoiInfo: one place of a POI search result.
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public GeoPoint pt;
}
