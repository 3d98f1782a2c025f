/*
 * Draws one Baidu map marker: the item passed in is the overlay's only entry, drawn with its
 * marker anchored at the bottom centre.
 */
package com.dalmelio.paipaikan.page.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.OverlayItem;

/**
 * Shows the map page's centre point as a single marker.
 */
public class MapCenterItemOverlay extends ItemizedOverlay<OverlayItem> {
	private OverlayItem item;

	public MapCenterItemOverlay(Context context, Drawable marker, OverlayItem item) {
		super(boundCenterBottom(marker));
		this.item = item;
		// populate reads size and createItem, so it must come after item is set.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return item;
	}

	@Override
	public int size() {
		return 1;
	}

}
