/*
 * Fills attraction rows with a name, feature text, suggested trip time and a picture fetched
 * asynchronously. For each position, getView reuses cached child views and asks AsyncImageLoader
 * for the image under a tag unique to that position. A bitmap returned at once is shown directly;
 * otherwise a placeholder is shown, and the loader's callback later finds the image view in the
 * ListView by that tag. Matching by tag ties a late result to whichever row still shows that
 * position.
 */
package com.dalmelio.paipaikan.adapter.cxhb;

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
import org.json.JSONObject;

public class AttractionAdapter extends BaseJsonAdapter {
	private AsyncImageLoader asyncImageLoader ;
	/**
	 * The callback searches this view by tag when an image arrives, so it must be the list this
	 * adapter feeds.
	 */
	private ListView listView;
	
	public AttractionAdapter(Context context, JSONArray circleRankList, ListView listView) {
		super(context, circleRankList);
		this.listView = listView;
		asyncImageLoader = new AsyncImageLoader(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cxhb_attraction_list_item, null);
			
			viewCache = new ViewCache();
			viewCache.attractionImage = (ImageView) convertView.findViewById(R.id.attractionImage);
			viewCache.attractionsName = (TextView) convertView.findViewById(R.id.attractionsName);
			viewCache.attractionFeature = (TextView) convertView.findViewById(R.id.attractionFeature);
			viewCache.rightTripTime = (TextView) convertView.findViewById(R.id.rightTripTime);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		
		try {
			JSONObject jobj = data.getJSONObject(position);
			String imageUrl = jobj.getString("attractionsImgPath");
            if(imageUrl!=null&&!imageUrl.equals("")){  //有图片查找
            	imageUrl = FunctionUtil.getImageUrl(context, globalApplication.serverUrl, imageUrl);
            	// Position 7, for example, gives "image7". The tag is reset on every bind, so a
            	// recycled view answers only for its current position.
            	String imageTag = "image" +position ;
		        viewCache.attractionImage.setTag(imageTag);
        		Bitmap bitmap = asyncImageLoader.loadBitmap(imageUrl, imageTag, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageTag) {
						// If the view was recycled to another position, its tag no longer matches
						// and the bitmap is not applied to this row.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageTag);
						if (imageViewByTag != null) {
							imageViewByTag.setImageBitmap(imageBitmap);
						}
					}
				});
        		// When no bitmap is available yet, the placeholder stays until the callback sets
        		// the real image.
        		if (bitmap == null) {
        			viewCache.attractionImage.setImageResource(R.drawable.default_image);
		        } else {
		        	viewCache.attractionImage.setImageBitmap(bitmap);
        		}	        	
            }else{     //未找到图片，显示默认图片
           		// Clearing the tag stops a still-running load for this view's previous position
           		// from finding it and replacing the no-image logo.
           		viewCache.attractionImage.setTag(null);
           		viewCache.attractionImage.setImageResource(R.drawable.logo_no_image);
	        }
			viewCache.attractionsName.setText(jobj.getString("attractionsName"));
			viewCache.attractionFeature.setText(jobj.getString("attractionFeature"));
			viewCache.rightTripTime.setText(jobj.getString("rightTripTime"));			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	private class ViewCache {
		public ImageView attractionImage ;
		public TextView attractionsName;
		public TextView attractionFeature;
		public TextView rightTripTime;
	}
}
