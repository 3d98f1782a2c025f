/*
 * Lists flights. Each row shows airline, flight number, departure and arrival airports, booking
 * site, departure and arrival times, price and discount, all read from the JSON object at that
 * position. Timestamps arrive as "yyyy-MM-dd HH:mm:ss" text; they are parsed to Date and passed to
 * DateUtil with the pattern "MM-dd HH:mm". Row views are cached on the view tag and reused when a
 * row is recycled.
 */
package com.dalmelio.paipaikan.adapter.cxhb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaneFlightAdapter extends BaseJsonAdapter {

	public PlaneFlightAdapter(Context context, JSONArray teemgoodsList) {
		super(context, teemgoodsList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaneFlightHolder planeflightHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cxhb_planeflight_list_item, null);
			planeflightHolder = new PlaneFlightHolder();
			planeflightHolder.companyName = (TextView) convertView.findViewById(R.id.companyName);
			planeflightHolder.planeFlight = (TextView) convertView.findViewById(R.id.planeFlight);
			planeflightHolder.startAirport = (TextView) convertView.findViewById(R.id.startAirport);
			planeflightHolder.finishAirport = (TextView) convertView.findViewById(R.id.finishAirport);
			planeflightHolder.startTime = (TextView) convertView.findViewById(R.id.startTime);
			planeflightHolder.finishTime = (TextView) convertView.findViewById(R.id.finishTime);
			planeflightHolder.price = (TextView) convertView.findViewById(R.id.price);
			planeflightHolder.discountprice = (TextView) convertView.findViewById(R.id.discountprice);
			planeflightHolder.webSiteName = (TextView) convertView.findViewById(R.id.webSiteName);
			
			convertView.setTag(planeflightHolder);
			
		} else {
			planeflightHolder = (PlaneFlightHolder) convertView.getTag();
		}
		
		try {
			JSONObject jobj = data.getJSONObject(position);
			planeflightHolder.companyName.setText("" + jobj.getString("companyName"));
			planeflightHolder.planeFlight.setText("" + jobj.getString("planeFlight"));
			planeflightHolder.startAirport.setText("" + jobj.getString("startAirport"));
			planeflightHolder.finishAirport.setText("" + jobj.getString("finishAirport"));
			// The site name is shown inside square brackets.
			planeflightHolder.webSiteName.setText("[" + jobj.getString("webSiteName") + "]");
			// A new formatter is built for each row. The incoming text must match this pattern
			// exactly, or parse throws.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date startTime = null, finishTime = null;
			// A ParseException is caught here so the rest of the row still binds. If startTime
			// fails, finishTime is never parsed, and both stay null when handed to DateUtil.
			try {
				startTime = dateFormat.parse(jobj.getString("startTime"));
				finishTime = dateFormat.parse(jobj.getString("finishTime"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			planeflightHolder.startTime.setText(DateUtil.dateToOnlyTimeString(startTime, "MM-dd HH:mm"));
			planeflightHolder.finishTime.setText(DateUtil.dateToOnlyTimeString(finishTime, "MM-dd HH:mm"));
			// getDouble converts the price to a double, so 850 prints as "￥850.0". A non-numeric
			// value throws JSONException and leaves the discount unset.
			planeflightHolder.price.setText("￥"+jobj.getDouble("price"));
			// A value of 7.5, for example, shows as "(7.5折)".
			planeflightHolder.discountprice.setText("(" + jobj.getDouble("discountprice") + "折)");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Child views of one row, kept on its tag for reuse.
	 */
	private class PlaneFlightHolder {
		public TextView companyName;
		public TextView planeFlight;
		public TextView startAirport;
		public TextView finishAirport;
		public TextView startTime;
		public TextView finishTime;
		public TextView price;
		public TextView discountprice;
		public TextView webSiteName;
	}
}
