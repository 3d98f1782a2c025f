// Stand-in for the Baidu Map SDK's MKPoiResult: holds the places of a POI search; this stand-in's MKSearch never builds one.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> allPoi;

	public MKPoiResult(ArrayList<MKPoiInfo> allPoi) {
		this.allPoi = allPoi;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return allPoi;
	}
}
