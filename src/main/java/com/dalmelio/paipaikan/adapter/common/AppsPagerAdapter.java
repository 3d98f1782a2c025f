/*
 * Lays out a flat JSON array of apps as list rows of three icons, each slot showing an entry's
 * "shortName" and an image that the inherited initImage loads from its "imageUrl". getCount turns
 * the entry count into a row count, and getView maps row p to entries 3p, 3p+1 and 3p+2. Inflated
 * rows are reused through a ViewCache kept in the row view's tag, so the nine child lookups happen
 * once per inflation.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsPagerAdapter extends BaseImageAdapter{
	/**
	 * Serves as both the stride in getView and the divisor in getCount. ViewCache and the row
	 * layout hold exactly three slots, so this value has to match them.
	 */
	private int itemCount = 3;//每条item中的元素数
	private OnItemClickListener onItemClickListener;
	
	public interface OnItemClickListener {
		public void onItemClickListener(View view, int position);
	}
	
	public AppsPagerAdapter(Context context, JSONArray data, AdapterView<?> adapterView) {
		super(context, data, adapterView);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.position_add_apps_item, null);
			
			viewCache.appImg0_layout = (LinearLayout) convertView.findViewById(R.id.appImg0_layout);
			viewCache.appImg1_layout = (LinearLayout) convertView.findViewById(R.id.appImg1_layout);
			viewCache.appImg2_layout = (LinearLayout) convertView.findViewById(R.id.appImg2_layout);
			
			viewCache.appImg0_iv = (ImageView) convertView.findViewById(R.id.appImg0_iv);
			viewCache.appImg1_iv = (ImageView) convertView.findViewById(R.id.appImg1_iv);
			viewCache.appImg2_iv = (ImageView) convertView.findViewById(R.id.appImg2_iv);
			
			viewCache.appName0_tv = (TextView) convertView.findViewById(R.id.appName0_tv);
			viewCache.appName1_tv = (TextView) convertView.findViewById(R.id.appName1_tv);
			viewCache.appName2_tv = (TextView) convertView.findViewById(R.id.appName2_tv);
			
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		try {
			// getCount keeps 3p below the array length, so entry 3p exists for every row it
			// reports; e.g. row 2 reads entry 6.
			JSONObject jobj0 = data.getJSONObject((position * itemCount) + 0);
			String appName0 = "";
			if (jobj0.has("shortName")) {
				appName0 = jobj0.getString("shortName");
			}
			
			// The slot layout's tag holds the flat entry index, e.g. row 2, slot 0 is tagged 6.
			viewCache.appImg0_layout.setTag(position * itemCount + 0);
			viewCache.appName0_tv.setText(appName0);
			// The first argument is the row position plus the slot offset, not the flat index
			// stored in the tag.
			this.initImage(position + 0, viewCache.appImg0_iv, jobj0, "imageUrl");
			
			// Slots 1 and 2 are filled only when entry 3p+1 exists; slot 2 is read only when
			// entry 3p+2 also exists.
			if ((position * itemCount) + 1 < data.length()) {
				JSONObject jobj1 = data.getJSONObject((position * itemCount) + 1);
				// jobj2 is null when entry 3p+2 is past the end; e.g. 8 entries give row 2 entries
				// 6 and 7 only.
				JSONObject jobj2 = (position * itemCount) + 2 < data.length() ? data.getJSONObject((position * itemCount) + 2) : null;
				String appName1 = "", appName2 = "";
				
				if (jobj1.has("shortName")) {
					appName1 = jobj1.getString("shortName");
				}
				if (jobj2 != null && jobj2.has("shortName")) {
					appName2 = jobj2.getString("shortName");
				}
								
				viewCache.appImg1_layout.setTag(position * itemCount + 1);
				// Slot 2's tag is set to 3p+2 even when that entry is absent, and its name is then
				// the empty string.
				viewCache.appImg2_layout.setTag(position * itemCount + 2);
				
				viewCache.appName1_tv.setText(appName1);
				viewCache.appName2_tv.setText(appName2);
				
				this.initImage(position + 1, viewCache.appImg1_iv, jobj1, "imageUrl");
				if (jobj2 != null) {
					this.initImage(position + 2, viewCache.appImg2_iv, jobj2, "imageUrl");
				}
			}
			
		} catch (JSONException e) {
			// A JSON error is printed, and the row is returned with whatever was bound before the
			// error.
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Holds the nine child views of one inflated row, so recycled rows skip findViewById.
	 */
	class ViewCache {
		LinearLayout appImg0_layout, appImg1_layout, appImg2_layout;
		ImageView appImg0_iv, appImg1_iv, appImg2_iv;
		TextView appName0_tv, appName1_tv, appName2_tv;
	}
	
	@Override
	public int getCount() {
		// Row count is length / 3 rounded up, e.g. 7 entries give 3 rows. Null data gives 0 rows.
		return this.data == null ? 0 : (this.data.length() + itemCount - 1) / itemCount;
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
