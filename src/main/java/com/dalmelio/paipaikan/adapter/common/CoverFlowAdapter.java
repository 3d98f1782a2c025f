/*
 * Feeds a Gallery with one fixed-size ImageView for each entry of the JSON array, showing the
 * image named by that entry's "imagePath". Each view is tagged "image"+position before the
 * asynchronous loader is asked for the bitmap. A bitmap returned at once is shown directly.
 * Otherwise a placeholder is shown, and the loader's callback later finds the view in the gallery
 * by that tag.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;

public class CoverFlowAdapter extends BaseJsonAdapter {

	/**
	 * Placeholder drawable for rows without a loaded image; zero or a negative value falls back to
	 * logo_no_image.
	 */
	private int defRoleImgId;
	private AsyncImageLoader asyncImageLoader;
	private Gallery gallery;
	/**
	 * Default cell size in pixels, used by getImageView unless the six-argument constructor
	 * replaces it.
	 */
	private int width = 200;
	private int height = 250;

	public CoverFlowAdapter(Context context, JSONArray data,Gallery gallery,int defRoleImgId) {
		super(context, data);
		this.defRoleImgId = defRoleImgId;
		this.gallery = gallery;
		asyncImageLoader = new AsyncImageLoader(context);
	}
	public CoverFlowAdapter(Context context, JSONArray data,Gallery gallery,int width,int height,int defRoleImgId) {
		super(context, data);
		this.defRoleImgId = defRoleImgId;
		this.gallery = gallery;
		this.width = width;
		this.height = height;
		asyncImageLoader = new AsyncImageLoader(context);
	}

	public View getView(final int position, View convertView, ViewGroup paramViewGroup) {
		if (convertView == null) {
			convertView = getImageView();
		}
		try {
			String urlString = data.getJSONObject(position).getString("imagePath");
			if(TextUtils.isEmpty(urlString)){
				((ImageView)convertView).setImageResource(defRoleImgId > 0? defRoleImgId : R.drawable.logo_no_image);
			}else{
				if (!urlString.startsWith("http://")) {
					urlString = globalApplication.serverUrl + urlString;
				}
				String mJobID = "image"+position;
				((ImageView)convertView).setTag(mJobID);
				// The callback looks the view up by tag instead of capturing convertView, because
				// the view may be recycled. Once position 3's view is rebound to position 7 its
				// tag is "image7", so a late result for "image3" finds no view and is dropped.
				Bitmap bitmap = asyncImageLoader.loadBitmap(urlString,mJobID,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageBitmap,String mJobID) {
								ImageView image = (ImageView)gallery.findViewWithTag(mJobID);
								if (image != null && imageBitmap != null) {
									image.setImageBitmap(imageBitmap);
								}
							}
						});
				if (bitmap == null) {
					((ImageView)convertView).setImageResource(defRoleImgId > 0? defRoleImgId : R.drawable.logo_no_image);
				}else{
					((ImageView)convertView).setImageBitmap(bitmap);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private ImageView getImageView() {
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setLayoutParams(new Gallery.LayoutParams(width, height));
		return image;
	}
}
