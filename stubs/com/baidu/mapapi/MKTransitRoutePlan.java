// Stand-in for the Baidu Map SDK's MKTransitRoutePlan: holds the points of one transit plan, start first and end last.
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRoutePlan {
	final List<GeoPoint> nodes;

	public MKTransitRoutePlan(List<GeoPoint> nodes) {
		this.nodes = nodes;
	}
}
