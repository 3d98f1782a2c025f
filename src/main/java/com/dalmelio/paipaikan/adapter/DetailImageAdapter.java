/*
 * Shows one image per JSON row. The path is read under imageKey, which defaults to "imageUrl", and
 * loading and caching are left to initImage. The String constructor wraps a single URL into a
 * one-row array, so the list shows just that image.
 */
package com.dalmelio.paipaikan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailImageAdapter extends BaseImageAdapter {

	private String imageKey = "imageUrl";

	public DetailImageAdapter(Context context, JSONArray jsonImages, AdapterView adapterView) {
		super(context, jsonImages, adapterView);
	}

	/**
	 * @param context
	 * @param imageUrl 图片路径
	 * @param adapterView
	 */
	public DetailImageAdapter(Context context, String imageUrl, AdapterView adapterView) {
		// super() must come first, so an empty array is passed and then replaced by the one-row
		// array, without notifyDataSetChanged.
		super(context, new JSONArray(), adapterView);
		JSONArray imgArr = new JSONArray();
		JSONObject imgObj = new JSONObject();

		try {
			// A null imageUrl leaves the object without the key, so initImage shows the no-image
			// logo.
			imgObj.put(imageKey, imageUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		imgArr.put(imgObj);
		this.data = imgArr;
	}

	/**
	 * @param context
	 * @param imageJsonArr json图片
	 * @param adapterView
	 * @param keyPath 指定存有图片路径的key
	 */
	public DetailImageAdapter(Context context, JSONArray imageJsonArr, AdapterView adapterView, String keyPath) {
		super(context, imageJsonArr, adapterView);

		// An empty or null keyPath keeps the default key.
		if (!TextUtils.isEmpty(keyPath)){
			imageKey = keyPath;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageIV;
		// The row's tag holds its ImageView so recycled rows skip findViewById. initImage tags the
		// ImageView itself, so the two tags don't collide.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.util_detail_image_item, null);
			
			imageIV = (ImageView) convertView
					.findViewById(R.id.imageIV);
			convertView.setTag(imageIV);
		} 
		else {
			imageIV = (ImageView) convertView.getTag();
		}
		
		try {
			// A row that isn't a JSONObject is only logged, and a recycled view keeps its previous
			// image.
			JSONObject imageJsonObj = data.getJSONObject(position);
			
			initImage(position, imageIV, imageJsonObj, imageKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
