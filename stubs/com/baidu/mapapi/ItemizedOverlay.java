// Stand-in for the Baidu Map SDK's ItemizedOverlay: keeps the items made by createItem and draws each one's marker at its point.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the bounds so the marker's bottom centre sits on the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Replaces the kept items with createItem(i) for every i below size().
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0, size = size(); i < size; i++) {
			items.add(createItem(i));
		}
	}

	/**
	 * Called with the index of a tapped item. Returns whether the tap was handled; here it is not.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Hands a tap on to onTap(int) for the item whose marker was hit nearest to its point.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Point itemPoint = new Point();
		int hit = -1;
		long nearest = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), itemPoint);
			int dx = tap.x - itemPoint.x;
			int dy = tap.y - itemPoint.y;
			long distance = (long) dx * dx + (long) dy * dy;
			if (markerOf(item).getBounds().contains(dx, dy) && distance < nearest) {
				nearest = distance;
				hit = i;
			}
		}
		return hit >= 0 && onTap(hit);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point point = new Point();
		for (Item item : items) {
			projection.toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}
}
