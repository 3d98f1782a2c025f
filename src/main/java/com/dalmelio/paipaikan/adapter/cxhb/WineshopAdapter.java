/*
 * Lists hotels with name, lowest price, star class, district, rating and booking site. When
 * enabled, it also shows a picture loaded through the inherited initImage. Row views are cached on
 * the view tag. supportImage, chosen at construction, decides per row whether the picture is
 * loaded or its view hidden.
 */
package com.dalmelio.paipaikan.adapter.cxhb;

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
import org.json.JSONObject;

public class WineshopAdapter extends BaseImageAdapter {

	public WineshopAdapter(Context context, JSONArray data, ListView listView, boolean supportImage) {
		super(context, data, listView);
		// Assigned after super, so the inherited flag is set before any row is bound.
		this.supportImage = supportImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cxhb_wineshop_list_item, null);
			
			viewCache = new ViewCache();
			viewCache.wineshopImage = (ImageView) convertView.findViewById(R.id.wineshopImage);
			viewCache.hotelName = (TextView) convertView.findViewById(R.id.hotelName);
			viewCache.lowestPrice = (TextView) convertView.findViewById(R.id.lowestPrice);
			viewCache.star = (TextView) convertView.findViewById(R.id.star);
			viewCache.districtName = (TextView) convertView.findViewById(R.id.districtName);
			viewCache.rating = (TextView) convertView.findViewById(R.id.rating);
			viewCache.webSiteName = (TextView) convertView.findViewById(R.id.webSiteName);
			
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		
		try {
			JSONObject jobj = data.getJSONObject(position);
			viewCache.hotelName.setText(jobj.getString("hotelName"));
			// A value of "300", for example, shows as "￥300元起".
			viewCache.lowestPrice.setText("￥"+jobj.getString("lowestPrice")+"元起");
			// Star values below three collapse into one label: 2 shows "3星以下", while 4 shows "4星".
			if(jobj.getInt("star")<3){
				viewCache.star.setText("3星以下");
			}else{
				viewCache.star.setText(jobj.getInt("star")+"星");
			}
			viewCache.districtName.setText(jobj.getString("districtName")+" ");
			// A rating of "4.6", for example, shows as "4.6分 ".
			viewCache.rating.setText(jobj.getString("rating")+"分"+" ");
			viewCache.webSiteName.setText("[" + jobj.getString("webSiteName") + "]");
			// The picture is handled last. If a text field is missing, binding stops before this
			// point, and the image view keeps what the recycled row had.
			if(supportImage){
				initImage(position, viewCache.wineshopImage, jobj, "");
			}else{
				viewCache.wineshopImage.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Child views of one row, kept on its tag for reuse.
	 */
	private class ViewCache {
		public ImageView wineshopImage;
		public TextView hotelName;
		public TextView lowestPrice;
		public TextView star;
		public TextView districtName;
		public TextView rating;
		public TextView webSiteName;
	}

}
