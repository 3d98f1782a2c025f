// Stand-in for the Baidu Map SDK's RouteOverlay: shows the points of the route given to setData as dots.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay extends ItemizedOverlay<OverlayItem> {
	private List<GeoPoint> nodes = new ArrayList<GeoPoint>();

	public RouteOverlay(Activity activity, MapView mapView) {
		super(nodeMarker(activity));
	}

	/**
	 * A blue dot 8dp across, centred on the point.
	 */
	private static Drawable nodeMarker(Activity activity) {
		int radius = (int) (4 * activity.getResources().getDisplayMetrics().density);
		ShapeDrawable marker = new ShapeDrawable(new OvalShape());
		marker.getPaint().setColor(Color.BLUE);
		marker.setBounds(-radius, -radius, radius, radius);
		return marker;
	}

	public void setData(MKRoute route) {
		showNodes(route.nodes);
	}

	void showNodes(List<GeoPoint> nodes) {
		this.nodes = nodes;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return new OverlayItem(nodes.get(i), null, null);
	}

	@Override
	public int size() {
		return nodes.size();
	}
}
