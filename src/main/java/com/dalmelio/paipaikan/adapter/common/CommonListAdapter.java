/*
 * Binds JSON entries to list rows with a title, tip text and an optional image, reusing inflated
 * rows through a ViewCache kept in the row's tag. The title is hidden when "descHeader" is empty,
 * and the image is hidden when "noImage" holds a non-null value; otherwise the image is loaded
 * from "imageUrl".
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonListAdapter extends BaseImageAdapter{
	
	public CommonListAdapter(Context context, JSONArray data, AdapterView adapterView) {
		super(context, data, adapterView);
		// Passes a quarter of the screen width and height to setWH, e.g. 1080 by 1920 px gives 270
		// by 480.
		this.setWH(globalApplication.screenWPx/4, globalApplication.screenHPx/4);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.common_list_item, null);
			viewCache = new ViewCache();
			viewCache.common_list_image = (ImageView) convertView.findViewById(R.id.common_list_image);
			viewCache.common_list_tips = (TextView) convertView.findViewById(R.id.common_list_tips);
			viewCache.common_list_title = (TextView) convertView.findViewById(R.id.common_list_title);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		JSONObject jobj = null;
		try {
			jobj = data.getJSONObject(position);
			// isNull is true for a missing key or a JSON null; in either case the tip text is left
			// untouched.
			if(!jobj.isNull("itemTips")){
				viewCache.common_list_tips.setText(jobj.getString("itemTips"));
			}
			// A missing key leaves the title's text and visibility as they were; only an empty
			// string hides it.
			if(jobj.has("descHeader")){
				String descHeader = jobj.getString("descHeader");
				if(TextUtils.isEmpty(descHeader)){
					viewCache.common_list_title.setVisibility(View.GONE);
				}else{
					viewCache.common_list_title.setVisibility(View.VISIBLE);
					viewCache.common_list_title.setText(descHeader);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// If getJSONObject failed, jobj is null, and the NullPointerException thrown here is
		// caught by the empty catch, leaving the image as it was.
		try{
			// Any non-null value hides the image, including false, e.g. "noImage": false.
			if(!jobj.isNull("noImage")){
				viewCache.common_list_image.setVisibility(View.GONE);
			}else{
				viewCache.common_list_image.setVisibility(View.VISIBLE);
				this.initImage(position, viewCache.common_list_image, jobj, "imageUrl");
			}
		}catch (Exception e) {
		}
		

		return convertView;
	}
	
	/**
	 * Holds the three child views of one row, so recycled rows skip findViewById.
	 */
	private class ViewCache {
		public ImageView common_list_image;
		public TextView common_list_tips;
		public TextView common_list_title;
	}

}
