/*
 * Binds each JSON entry to a card row with an image taken from "imagePath", a "name" and a
 * "company", reusing inflated rows through a ViewCache kept in the row's tag.
 */
package com.dalmelio.paipaikan.adapter.common;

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

public class CallingCardAdapter extends BaseImageAdapter{
	
	public CallingCardAdapter(Context context, JSONArray data, ListView listView) {
		super(context, data, listView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.swbl_callingcard_list_item, null);

			viewCache.image_IV = (ImageView) convertView.findViewById(R.id.image_IV);
			viewCache.userName_TV = (TextView) convertView.findViewById(R.id.userName_TV);
			viewCache.company_TV = (TextView) convertView.findViewById(R.id.company_TV);

			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		try {
			// The image is bound first, so it is still set when getString throws on a missing
			// "name" or "company"; the exception is printed and the later fields keep the recycled
			// row's text.
			JSONObject jobj = data.getJSONObject(position);

			this.initImage(position,viewCache.image_IV, jobj, "imagePath");
			viewCache.userName_TV.setText(jobj.getString("name"));
			viewCache.company_TV.setText(jobj.getString("company"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Holds one row's three child views, so recycled rows skip findViewById.
	 */
	private class ViewCache {
		private ImageView image_IV;
		private TextView userName_TV;
		private TextView company_TV;
	}
	

}
