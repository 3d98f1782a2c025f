/*
 * Binds each JSON object in the inherited data array to a restaurant row showing name, average
 * cost, address, star rating and an optional image. Missing optional keys fall back to empty text,
 * zero or a hidden view, so a sparse object still yields a row. Images go through the inherited
 * initImage, and only when the constructor's supportImage flag is set.
 */
package com.dalmelio.paipaikan.adapter.cyms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant2Adapter extends BaseImageAdapter {

	/**
	 * The flag is stored on the inherited supportImage field after the base constructor runs, and
	 * getView reads it for every row.
	 */
	public Restaurant2Adapter(Context context, JSONArray data, ListView listView, boolean supportImage) {
		super(context, data, listView);
		this.supportImage = supportImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache;
		// Rows are recycled: a fresh inflate caches its child views in the tag and a reused row
		// reads them back, so each branch below must reset any visibility a previous row changed.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.restaurant_list_item, null);
			viewCache = new ViewCache();
			viewCache.restaurantImg_iv = (ImageView) convertView.findViewById(R.id.restaurantImg_iv);
			viewCache.restaurantName_tv = (TextView) convertView.findViewById(R.id.restaurantName_tv);
			viewCache.star_rbar = (RatingBar) convertView.findViewById(R.id.star_rbar);
			viewCache.cost_tv = (TextView) convertView.findViewById(R.id.cost_tv);
			viewCache.addr_tv = (TextView) convertView.findViewById(R.id.addr_tv);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		try {
			JSONObject jobj = data.getJSONObject(position);
			viewCache.restaurantName_tv.setText(jobj.has("descHeader") ? jobj.getString("descHeader") : "");//餐厅名称
			// The int read only decides visibility while the label prints the double, so a cost of
			// 58.5 reads as 58 and shows 58.5, and 0.5 reads as 0 and hides the label.
			int cost = jobj.has("cost") ? jobj.getInt("cost") : 0;
			if (cost > 0) {
				viewCache.cost_tv.setText("人均消费：￥" + jobj.getDouble("cost"));
				viewCache.cost_tv.setVisibility(View.VISIBLE);
			} else {
				viewCache.cost_tv.setVisibility(View.GONE);
			}
			viewCache.addr_tv.setText(jobj.has("gpsAddr") ? "地址：" + jobj.getString("gpsAddr") : "");// 地址
			int star = jobj.has("rate") ? jobj.getInt("rate") : 0;
			viewCache.star_rbar.setRating(star);
			if (supportImage) {
				// Only the key's presence is checked, so noImage with any value hides the picture.
				if (jobj.has("noImage")) {
					viewCache.restaurantImg_iv.setVisibility(View.GONE);
				} else {
					viewCache.restaurantImg_iv.setVisibility(View.VISIBLE);
					initImage(position, viewCache.restaurantImg_iv, jobj, "");
				}
			} else {
				viewCache.restaurantImg_iv.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// An entry that throws leaves the remaining views with whatever the recycled row last
			// showed.
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewCache {
		public ImageView restaurantImg_iv;
		public TextView restaurantName_tv;
		public RatingBar star_rbar;
		public TextView cost_tv;
		public TextView addr_tv;
	}

}
