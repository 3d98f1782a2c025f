/*
 * Draws a route on a Baidu MapView as a blue line through an ordered list of OverlayItems, and
 * pins a start popup and an end popup at its first and last points. The constructor stores the
 * list and then calls populate, which builds the items through createItem using the count from
 * size(). Because size() reads mGeoList, the list must be assigned before populate runs. draw
 * paints the connecting segments first and then lets the base class paint the markers over them.
 * Middle points get a blank marker, so only the line shows there.
 */
package com.dalmelio.paipaikan.page.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.dalmelio.paipaikan.page.R;

import java.util.ArrayList;
import java.util.List;

public class ItemOverlayLine extends ItemizedOverlay<OverlayItem> {
	/**
	 * The constructor replaces this with the caller's list without copying it, so later changes
	 * the caller makes to that list show up in size() and draw.
	 */
	private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	private MapView mMapView = null;
	private Drawable marker = null;
	private Context context = null;

	public ItemOverlayLine(Context context,MapView mapView, Drawable mark, List<OverlayItem> aGeoList) {
		// boundCenterBottom places the marker so that its bottom centre sits on each item's point.
		super(boundCenterBottom(mark));
		this.context=context;
		mMapView = mapView;
		marker = mark;
		mGeoList = aGeoList;
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		Projection projection = mapview.getProjection();
		Paint paintLine = new Paint();
		paintLine.setColor(Color.BLUE);
		paintLine.setStrokeWidth(3);
		paintLine.setAntiAlias(true);
		// Each pass joins point i-1 to point i, so n points give n-1 segments; for example, 3
		// points draw 2 segments, while 0 or 1 point draws none.
		for (int i = 1, size = size(); i < size; i++) {
			Point point = projection.toPixels(mGeoList.get(i).getPoint(), null);
			Point point2 = projection.toPixels(mGeoList.get(i - 1).getPoint(), null);
			canvas.drawLine(point.x, point.y, point2.x, point2.y, paintLine);
		}
		// Markers are drawn after the lines so they appear on top of them.
		super.draw(canvas, mapview, shadow);
		boundCenterBottom(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		// With a single item, index 0 is also the last index, and the i==0 branch labels it as the
		// start.
		if(i==0||i==size()-1){
			View mPopView=LayoutInflater.from(context).inflate(R.layout.util_popview, null);
			TextView resultTV=(TextView)mPopView.findViewById(R.id.resultTV);
			OverlayItem item = mGeoList.get(i);
			if(i==0){
				resultTV.setText("起点");
			}else{
				resultTV.setText("终点");
			}
			// The popup is added with no map point and then re-laid out at the item's point, so it
			// is anchored bottom-centre on the first or last stop.
			mMapView.addView(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));  
			mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
			return mGeoList.get(i); 
		}else{
			OverlayItem overlayItem=mGeoList.get(i);
			// Every intermediate item gets the blank drawable, so the route's middle shows only
			// the line drawn in draw.
			overlayItem.setMarker(context.getResources().getDrawable(R.drawable.blank));
			return overlayItem;
		}
	}

	@Override
	public int size() {
		return mGeoList.size();
	}

}
