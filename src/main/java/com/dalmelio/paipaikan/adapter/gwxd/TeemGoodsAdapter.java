/*
 * Binds each JSON object of the inherited data array to a group-buy row with site name and tip as
 * title, current price, discount and buyer count, plus an image bound by the inherited initImage
 * when supportImage is set. Rows are recycled through a view holder in the row tag and striped by
 * position.
 */
package com.dalmelio.paipaikan.adapter.gwxd;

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

public class TeemGoodsAdapter extends BaseImageAdapter {

	/**
	 * supportImage is an inherited field set after the base constructor and read on every getView
	 * call.
	 */
	public TeemGoodsAdapter(Context context, JSONArray data, ListView listView,boolean supportImage) {
		super(context, data, listView);
		this.supportImage=supportImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TeemGoodsHolder teemgoodsHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gwxd_teemgoods_list_item, null);
			teemgoodsHolder = new TeemGoodsHolder();
			teemgoodsHolder.tipinfo = (TextView) convertView.findViewById(R.id.tipinfo);
			teemgoodsHolder.currentPrice = (TextView) convertView.findViewById(R.id.currentPrice);
			teemgoodsHolder.boughtPeopleNum = (TextView) convertView.findViewById(R.id.boughtPeopleNum);
			teemgoodsHolder.discount = (TextView) convertView.findViewById(R.id.discount);
			teemgoodsHolder.teemgoodsImage =(ImageView) convertView.findViewById(R.id.teemgoodsImage);
			convertView.setTag(teemgoodsHolder);
		} else {
			teemgoodsHolder = (TeemGoodsHolder) convertView.getTag();
		}
		try {
			JSONObject jobj = data.getJSONObject(position);
			// Both webSiteName and tipInfo are required; a missing one throws and skips every
			// later field.
			teemgoodsHolder.tipinfo.setText("["+jobj.getString("webSiteName") + "]" +jobj.getString("tipInfo"));
			teemgoodsHolder.currentPrice.setText(jobj.getString("currentPrice") + "");//现价
			teemgoodsHolder.discount.setText(jobj.getString("discount") + "");//折扣
			// boughtPeopleNum must convert to an int, or getInt throws and the image is not bound.
			teemgoodsHolder.boughtPeopleNum.setText(jobj.getInt("boughtPeopleNum") +"人已购买");
			if (supportImage) {
				initImage(position, teemgoodsHolder.teemgoodsImage, jobj, "");
			} else {
				teemgoodsHolder.teemgoodsImage.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Striping sits outside the try so it applies even when the entry fails: even positions
		// get list_even, odd ones list_odd.
		if(position%2 == 0){
			convertView.setBackgroundResource(R.drawable.list_even);
		}else{
			convertView.setBackgroundResource(R.drawable.list_odd);
		}

		return convertView;
	}

	private class TeemGoodsHolder {
		public ImageView teemgoodsImage;// 商品图标
		public TextView tipinfo;// 当前商品标题
		public TextView currentPrice;
		public TextView discount;
		public TextView boughtPeopleNum;
	}
}
