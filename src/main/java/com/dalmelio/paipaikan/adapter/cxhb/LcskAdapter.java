/*
 * Lists train services. Each row shows the train name, distance, travel time, departure and
 * arrival times and stations, and the lowest fare. All of these are formatted from the JSON object
 * at that position into cached row views.
 */
package com.dalmelio.paipaikan.adapter.cxhb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LcskAdapter extends BaseJsonAdapter {

	public LcskAdapter(Context context, JSONArray circleRankList) {
		super(context, circleRankList);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cxhb_lcsk_list_item, null);
			
			viewCache = new ViewCache();
			viewCache.trainName = (TextView) convertView.findViewById(R.id.trainName);
			viewCache.distance = (TextView) convertView.findViewById(R.id.distance);
			viewCache.totalTime = (TextView) convertView.findViewById(R.id.totalTime);
			viewCache.start_time = (TextView) convertView.findViewById(R.id.start_time);
			viewCache.end_time = (TextView) convertView.findViewById(R.id.end_time);
			viewCache.start_station = (TextView) convertView.findViewById(R.id.start_station);
			viewCache.end_station = (TextView) convertView.findViewById(R.id.end_station);
			viewCache.lowPriceInfo = (TextView) convertView.findViewById(R.id.lowPriceInfo);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		
		try {
			JSONObject jobj = data.getJSONObject(position);
			viewCache.trainName.setText(jobj.getString("trainName"));
			// Wraps the raw distance; "1200", for example, becomes "里程1200KM".
			viewCache.distance.setText("里程"+jobj.getString("distance")+"KM");
			String totalTimeStr = jobj.getString("totalTime");
			// Only the first colon is replaced: "05:30" becomes "历时05小时30分钟", and "1:02:03"
			// becomes "历时1小时02:03分钟". A value with no colon gets just the prefix and suffix.
			totalTimeStr = "历时" + totalTimeStr.replaceFirst(":", "小时") + "分钟";
			viewCache.totalTime.setText(totalTimeStr);
			viewCache.start_time.setText(jobj.getString("startTime"));
			viewCache.end_time.setText(jobj.getString("finishTime"));
			viewCache.start_station.setText(jobj.getString("startStation"));
			viewCache.end_station.setText(jobj.getString("finishStation"));
			// A value of "120.5", for example, is shown as "￥120.5起".
			viewCache.lowPriceInfo.setText("￥"+jobj.getString("lowPriceInfo")+"起");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Child views of one row, kept on its tag for reuse.
	 */
	private class ViewCache {
		public TextView trainName;
		public TextView distance;
		public TextView totalTime;
		public TextView start_time;
		public TextView end_time;
		public TextView start_station;
		public TextView end_station;
		public TextView lowPriceInfo;
	}
}
