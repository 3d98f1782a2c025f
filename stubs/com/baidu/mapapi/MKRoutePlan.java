// Stand-in for the Baidu Map SDK's MKRoutePlan: holds the routes of one driving or walking plan.
package com.baidu.mapapi;

import java.util.List;

public class MKRoutePlan {
	private final List<MKRoute> routes;

	public MKRoutePlan(List<MKRoute> routes) {
		this.routes = routes;
	}

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
