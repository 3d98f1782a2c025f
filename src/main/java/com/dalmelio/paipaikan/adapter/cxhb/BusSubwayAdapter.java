/*
 * Shows bus or subway lines. Each row has a line name and, for each of two terminal stations, the
 * station and its operating time. Row views are cached on the view tag, text comes from the JSON
 * object at the row's position, and rows alternate between two background drawables by position.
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
import org.json.JSONException;
import org.json.JSONObject;

public class BusSubwayAdapter extends BaseJsonAdapter {

	public BusSubwayAdapter(Context context, JSONArray data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BusSubwayHolder busSubwayHolder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cxhb_gjdt_list_item, null);
			
			busSubwayHolder = new BusSubwayHolder();
			busSubwayHolder.busSubwayName = (TextView) convertView.findViewById(R.id.busSubwayName);
			busSubwayHolder.finishStationOne = (TextView) convertView.findViewById(R.id.finishStationOne);
			busSubwayHolder.operatTimeOne = (TextView) convertView.findViewById(R.id.operatTimeOne);
			busSubwayHolder.finishStationTwo = (TextView) convertView.findViewById(R.id.finishStationTwo);
			busSubwayHolder.operatTimeTwo = (TextView) convertView.findViewById(R.id.operatTimeTwo);

			convertView.setTag(busSubwayHolder);
		} else {
			busSubwayHolder = (BusSubwayHolder) convertView.getTag();
		}
		
		try {
			JSONObject jobj = data.getJSONObject(position);
			busSubwayHolder.busSubwayName.setText("" + jobj.getString("busSubwayName"));
			busSubwayHolder.finishStationOne.setText(""  + jobj.getString("finishStationOne"));
			// optString gives an empty string for a missing time, so both times are optional. The
			// name and stations are read with getString, so they must be present or binding stops.
			busSubwayHolder.operatTimeOne.setText(""  + jobj.optString("operatTimeOne"));
			busSubwayHolder.finishStationTwo.setText(""  + jobj.getString("finishStationTwo"));
			busSubwayHolder.operatTimeTwo.setText(""  + jobj.optString("operatTimeTwo"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This sits outside the try, so the stripe is applied even when the JSON item is
		// incomplete. Position 0 gets list_even, position 1 gets list_odd, and so on.
		if(position%2==0){
			convertView.setBackgroundResource(R.drawable.list_even);
		}else{
			convertView.setBackgroundResource(R.drawable.list_odd);
		}
		
		return convertView;
	}
	
	/**
	 * Child views of one row, kept on its tag for reuse.
	 */
	private class BusSubwayHolder {
		public TextView busSubwayName;
		public TextView finishStationOne;
		public TextView operatTimeOne;
		public TextView finishStationTwo;
		public TextView operatTimeTwo;
	}
}
