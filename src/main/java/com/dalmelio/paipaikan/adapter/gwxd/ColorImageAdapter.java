/*
 * Binds a JSON array to dropdown rows of text with an optional image, taking the text from the key
 * in keys[0] and the image path from the key in keys[1]. Each image path is turned into a URL by
 * FunctionUtil.getImageUrl with the server URL and loaded by AsyncImageLoader. A finished load is
 * applied by finding the image view tagged with the row's position in the outer ListView.
 */
package com.dalmelio.paipaikan.adapter.gwxd;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FunctionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorImageAdapter extends BaseJsonAdapter {
	/**
	 * Passed with each image path to FunctionUtil.getImageUrl; empty until the constructor sets
	 * it.
	 */
	String serverUrl="";
	/**
	 * Needs at least one element, since getView reads keys[0] for every row; a second element
	 * turns on images.
	 */
	private String[] keys;
	private AsyncImageLoader asyncImageLoader;
	private ListView listView;

	/**
	 * 商品展示页下拉列表适配器
	 * 
	 * @param context
	 *            当前上下文
	 * @param serverUrl
	 *            服务器url
	 * @param data
	 *            数据源
	 * @param keys
	 *            需要展示的key值
	 * @param listView
	 *            外部listView控件
	 */
	public ColorImageAdapter(Context context, String serverUrl, JSONArray data, String[] keys, ListView listView
			) {
		// context and data are fields inherited from BaseJsonAdapter and are assigned here
		// directly.
		this.context = context;
		this.serverUrl = serverUrl;
		this.data = data;
		this.keys = keys;
		this.asyncImageLoader = new AsyncImageLoader(context);
		this.listView = listView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCash viewCash;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.util_dropdown_imagetext_list_item, null);
			viewCash = new ViewCash();
			viewCash.image = (ImageView) convertView.findViewById(R.id.webSiteLogo);
			viewCash.text = (TextView) convertView.findViewById(R.id.webSiteName);
			convertView.setTag(viewCash);
		} else {
			viewCash = (ViewCash) convertView.getTag();
		}
		JSONObject jobj;
		try {
			jobj = data.getJSONObject(position);
			if (jobj != null) {
				// An absent or JSON-null key leaves the text as is, so a recycled row keeps the
				// previous row's label.
				if (jobj.has(keys[0]) && !jobj.isNull(keys[0])) {
					viewCash.text.setText(jobj.getString(keys[0]));
				}
				if (keys.length > 1) {
					if (jobj.has(keys[1]) && !jobj.isNull(keys[1])) {
						String imageUrl = jobj.getString(keys[1]);
						// Position 3 gives "image3", which the callback below matches against the
						// outer ListView.
						final String imageTag = "image" + position;
						viewCash.image.setTag(imageTag);
						imageUrl = FunctionUtil.getImageUrl(context, serverUrl, imageUrl);
						Bitmap cachedImage = asyncImageLoader.loadBitmap(imageUrl, imageTag, new AsyncImageLoader.ImageCallback() {

							public void imageLoaded(Bitmap imageBitmap, String imageTag) {
								ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageTag);
								if (imageViewByTag != null) {
									imageViewByTag.setImageBitmap(imageBitmap);
								}
							}
						});
						// On a miss the view keeps whatever bitmap it had until the callback sets
						// the new one.
						if (cachedImage != null) {
							viewCash.image.setImageBitmap(cachedImage);
						}
					}
				}
			}
		} catch (JSONException e) {
			// An entry that throws leaves the row with whatever the recycled views last held.
			e.printStackTrace();
		}
		return convertView;
	}

	private class ViewCash {
		public ImageView image;
		public TextView text;
	}
}
