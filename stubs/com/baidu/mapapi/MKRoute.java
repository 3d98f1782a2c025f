// Stand-in for the Baidu Map SDK's MKRoute: holds the points of one route, start first and end last.
package com.baidu.mapapi;

import java.util.List;

public class MKRoute {
	final List<GeoPoint> nodes;

	public MKRoute(List<GeoPoint> nodes) {
		this.nodes = nodes;
	}
}
