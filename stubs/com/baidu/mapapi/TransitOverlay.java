// Stand-in for the Baidu Map SDK's TransitOverlay: shows the points of the transit plan given to setData as dots.
package com.baidu.mapapi;

import android.app.Activity;

public class TransitOverlay extends RouteOverlay {
	public TransitOverlay(Activity activity, MapView mapView) {
		super(activity, mapView);
	}

	public void setData(MKTransitRoutePlan plan) {
		showNodes(plan.nodes);
	}
}
