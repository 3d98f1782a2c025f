/*
 * Turns each JSON object of the inherited data array into a restaurant row with name, dish
 * description, address and, when supportImage is set, an image bound by the inherited initImage.
 * Rows alternate between even and odd background drawables by position.
 */
package com.dalmelio.paipaikan.adapter.cyms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义的餐厅列表的字Adapter
 * 
 * 
 */
public class RestaurantAdapter extends BaseImageAdapter {

	/**
	 * supportImage is an inherited field set after the base constructor, and getView checks it on
	 * every row.
	 */
	public RestaurantAdapter(Context context, JSONArray data, ListView listView, boolean supportImage) {
		super(context, data, listView);
		this.supportImage = supportImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RestaurantHolder restaurantHolder;
		// A new row caches its child views in the holder tag; a recycled row reuses them and skips
		// the lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cyms_restaurant_list_item, null);
			restaurantHolder = new RestaurantHolder();
			restaurantHolder.restaurantName = (TextView) convertView.findViewById(R.id.restaurantName);
			restaurantHolder.address = (TextView) convertView.findViewById(R.id.address);
			restaurantHolder.dishDesc = (TextView) convertView.findViewById(R.id.dishDesc);
			restaurantHolder.restaurantImage = (ImageView) convertView.findViewById(R.id.restaurantImage);
			convertView.setTag(restaurantHolder);
		} else {
			restaurantHolder = (RestaurantHolder) convertView.getTag();
		}
		try {
			JSONObject jobj = data.getJSONObject(position);
			// All three keys are required; getString throws on the first missing one, the later
			// fields keep the recycled row's text, and control jumps to the catch.
			restaurantHolder.restaurantName.setText(jobj.getString("restaurantName"));
			restaurantHolder.dishDesc.setText(jobj.getString("dishDesc"));
			restaurantHolder.address.setText(jobj.getString("address"));
			if (supportImage) {
				initImage(position, restaurantHolder.restaurantImage, jobj, "");
			} else {
				// Hiding here is enough, because supportImage does not change for the adapter's
				// lifetime.
				restaurantHolder.restaurantImage.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Striping sits outside the try, so it applies even when the entry fails to parse:
		// position 0 gets list_even and position 1 gets list_odd.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_even);
		} else {
			convertView.setBackgroundResource(R.drawable.list_odd);
		}
		return convertView;
	}

	private class RestaurantHolder {
		public ImageView restaurantImage;// 餐馆图标
		public TextView restaurantName;// 餐馆名--主显示
		public TextView dishDesc;// 菜品描述 ―－随后显示
		public TextView address;// 餐馆地址--最后显示
	}
}
