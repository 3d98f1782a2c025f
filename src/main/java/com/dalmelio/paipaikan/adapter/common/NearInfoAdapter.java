/*
 * Binds a JSON array of nearby places to list rows, one object per row, through getView. Each call
 * reuses a recycled row when one is given and reads its ViewCache from the tag, or else inflates a
 * new row and builds the cache. It then fills every field from optional JSON keys, falling back to
 * empty text or a hidden view. The image is shown only when the constructor flag allows it and the
 * object has no "noImage" key.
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

public class NearInfoAdapter extends BaseImageAdapter {
	
	/**
	 * The hasImage flag is stored in the inherited supportImage and is checked on every bind.
	 */
	public NearInfoAdapter(Context context, JSONArray data, ListView target, boolean hasImage) {
		super(context, data, target);
		supportImage = hasImage;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewCache viewcache;
		// A non-null view was built by this method earlier, so its tag is always a ViewCache and
		// findViewById runs only once per inflated row.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.near_index_item, null);
			viewcache = new ViewCache();
			viewcache.near_imageview = ((ImageView)view.findViewById(R.id.near_imageview));
			viewcache.near_desc_header = ((TextView)view.findViewById(R.id.near_desc_header));
			viewcache.near_gpsAddr = ((TextView)view.findViewById(R.id.near_gpsAddr));
			viewcache.near_distanceInfo = ((TextView)view.findViewById(R.id.near_distanceInfo));
			viewcache.near_peoplecountInfo = ((TextView)view.findViewById(R.id.near_peoplecountInfo));
			viewcache.show_activity = ((TextView)view.findViewById(R.id.show_activity));
			viewcache.show_discount = ((TextView)view.findViewById(R.id.show_discount));
			view.setTag(viewcache);
		} else {
			viewcache = (ViewCache)view.getTag();
		}
		// A JSONException, such as a non-numeric "peoplecount", is only printed; fields not
		// reached keep whatever the recycled row showed before.
		try {
			JSONObject jobj = data.getJSONObject(position);
			
			// Missing keys give empty text, so a recycled row never keeps the previous row's
			// values.
			String descHeader = "";
			if(jobj.has("descHeader")) {
				descHeader = jobj.getString("descHeader");
			}
			viewcache.near_desc_header.setText(descHeader);
			
			String gpsAddr = "";
			if(jobj.has("gpsAddr")) {
				gpsAddr = jobj.getString("gpsAddr");
			}
			viewcache.near_gpsAddr.setText(gpsAddr);
			
			String distanceInfo = "";
			if(jobj.has("distanceInfo")) {
				distanceInfo = jobj.getString("distanceInfo");
			}
			viewcache.near_distanceInfo.setText(distanceInfo);
			
			int peoplecount = 0;
			if(jobj.has("peoplecount")) {
				peoplecount = jobj.getInt("peoplecount");
			}
			
			// For example, peoplecount 3 gives "有3人在这里", while 0 or a negative count clears the
			// text.
			if(peoplecount > 0) {
				viewcache.near_peoplecountInfo.setText("有" + peoplecount + "人在这里");
			} else {
				viewcache.near_peoplecountInfo.setText("");
			}
			
			
			if(supportImage) {
				// Only the presence of "noImage" is checked, not its value.
				if(jobj.has("noImage")) {
					viewcache.near_imageview.setVisibility(View.GONE);
				} else {
					viewcache.near_imageview.setVisibility(View.VISIBLE);
					initImage(position, viewcache.near_imageview, jobj, "");
				}
			} else {
				viewcache.near_imageview.setVisibility(View.GONE);
			}
			
			int activitycount = 0;
			if(jobj.has("activitycount")) {
				activitycount = jobj.getInt("activitycount");
			}
			
			int cutcount = 0;
			if(jobj.has("cutcount")) {
				cutcount = jobj.getInt("cutcount");
			}
			
			// Visibility is set in both branches because a recycled row may have been hidden or
			// shown for another item.
			if(activitycount > 0) {
				viewcache.show_activity.setVisibility(View.VISIBLE);
	            viewcache.show_activity.setText(activitycount + "个活动");
			} else {
				viewcache.show_activity.setVisibility(View.GONE);
			}
			if(cutcount > 0) {
				viewcache.show_discount.setVisibility(View.VISIBLE);
				 viewcache.show_discount.setText(cutcount + "张优惠券");
			} else {
				viewcache.show_discount.setVisibility(View.GONE);
			}
           
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Holds a row's child views so rebinding needs no lookups.
	 */
	private class ViewCache {
        public ImageView near_imageview;
        public TextView near_desc_header;
        public TextView near_gpsAddr;
        public TextView near_distanceInfo;
        public TextView near_peoplecountInfo;
       
        public TextView show_activity;
        public TextView show_discount;
    }

}
