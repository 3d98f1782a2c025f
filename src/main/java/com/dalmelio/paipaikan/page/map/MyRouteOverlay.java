/*
 * Extends the Baidu driving and walking RouteOverlay so that a tap on a route step reports its
 * index to an optional listener.
 */
package com.dalmelio.paipaikan.page.map;

import android.app.Activity;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;

public class MyRouteOverlay extends RouteOverlay{
	private OnItemClickListener itemClickListener;
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public MyRouteOverlay(Activity arg0, MapView arg1) {
		super(arg0, arg1);
	}

	@Override
	protected boolean onTap(int index) {
		if (itemClickListener != null) {
			itemClickListener.onItemClick(index);
		}
		return super.onTap(index);
	}

	public interface OnItemClickListener {
		public void onItemClick(int index);
	}
}
