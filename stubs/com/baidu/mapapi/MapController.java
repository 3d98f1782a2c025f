// Stand-in for the Baidu Map SDK's MapController: keeps the zoom level and centre the MapView's Projection works from.
package com.baidu.mapapi;

public class MapController {
	private final MapView mapView;
	int zoom;
	GeoPoint center = new GeoPoint(0, 0);

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		moved();
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
		moved();
	}

	/**
	 * Moves to the point at once: there is no animation here.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	private void moved() {
		mapView.requestLayout();
		mapView.invalidate();
	}
}
