// Stand-in for the Baidu Map SDK's Projection: plain Web-Mercator math from the MapController's zoom and centre and the MapView's size.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	/**
	 * The whole world is this many pixels wide at zoom level 0, and twice as wide at each level up.
	 */
	private static final double TILE_SIZE = 256;

	private final MapView mapView;
	private final MapController controller;

	Projection(MapView mapView, MapController controller) {
		this.mapView = mapView;
		this.controller = controller;
	}

	/**
	 * Returns the view pixel of the point, in out or, when out is null, in a new Point.
	 */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double world = worldSize();
		out.x = (int) Math.round((mercatorX(point) - mercatorX(controller.center)) * world
				+ mapView.getWidth() / 2.0);
		out.y = (int) Math.round((mercatorY(point) - mercatorY(controller.center)) * world
				+ mapView.getHeight() / 2.0);
		return out;
	}

	/**
	 * Returns the point shown at the view pixel (x, y).
	 */
	public GeoPoint fromPixels(int x, int y) {
		double world = worldSize();
		double mx = mercatorX(controller.center) + (x - mapView.getWidth() / 2.0) / world;
		double my = mercatorY(controller.center) + (y - mapView.getHeight() / 2.0) / world;
		double longitude = mx * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	private double worldSize() {
		return TILE_SIZE * Math.pow(2, controller.zoom);
	}

	/**
	 * 0 at longitude -180, 1 at 180.
	 */
	private static double mercatorX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360;
	}

	/**
	 * 0 at the north edge of the Mercator square, 1 at the south edge.
	 */
	private static double mercatorY(GeoPoint point) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
