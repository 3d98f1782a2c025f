/*
 * Lists web sites as rows of a name and a logo. Each row reads webSiteName and imagePath from its
 * JSON object, builds the logo URL with FunctionUtil.getImageUrl passing 24 and 24, and loads it
 * through AsyncImageLoader. A cached logo shows at once. Otherwise the app icon shows until the
 * loader's callback finds the row's ImageView again in the ListView by its position tag.
 */
package com.dalmelio.paipaikan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FunctionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSitesAdapter extends BaseJsonAdapter {

	private AsyncImageLoader asyncImageLoader;
	private ListView listView;

	public WebSitesAdapter(Context context, JSONArray data, ListView listView) {
		super(context, data);
		this.listView=listView;
		this.asyncImageLoader = new AsyncImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCash cash;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.util_dropdown_imagetext_list_item, null);
			cash = new ViewCash();

			cash.webSiteLogo = (ImageView) convertView
					.findViewById(R.id.webSiteLogo);
			cash.webSiteName = (TextView) convertView
					.findViewById(R.id.webSiteName);
			convertView.setTag(cash);
		} else {
			cash = (ViewCash) convertView.getTag();
		}

		try {
			JSONObject jobj = data.getJSONObject(position);
			// A missing key throws JSONException, which leaves a recycled row's old name and logo
			// in place.
			String imagePath=jobj.getString("imagePath");
			
			cash.webSiteName.setText(jobj.getString("webSiteName"));
			String imageUrl=FunctionUtil.getImageUrl(context, globalApplication.serverUrl, imagePath, 24, 24);
			
			// The ImageView is tagged before loading so the callback finds it only while it still
			// shows this position; a recycled view has a new tag and the late bitmap is dropped.
			String imageTag = "image" + position;
			cash.webSiteLogo.setTag(imageTag);
			
			Bitmap bitmap = asyncImageLoader.loadBitmap(imageUrl, imageTag,
					new AsyncImageLoader.ImageCallback() {						
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageTag) {
							ImageView imageView = (ImageView) listView
									.findViewWithTag(imageTag);
							if (imageView != null) {
								imageView.setImageBitmap(imageBitmap);
							}
						}
					});

			// null means a cache miss or an unusable URL; the icon also covers a logo left from a
			// recycled row.
			if (bitmap != null) {
				cash.webSiteLogo.setImageBitmap(bitmap);
			}
			else {
				cash.webSiteLogo.setImageResource(R.drawable.icon);
			}
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Held as the row's tag so recycled rows reuse the views already looked up.
	 */
	private class ViewCash 
	{
		public ImageView webSiteLogo;
		public TextView webSiteName;
	}
}
