/*
 * Binds each JSON object of the inherited data array to a goods row with bracketed store name,
 * goods name, price, a shortened brief and, when supportImage is set, an image bound by the
 * inherited initImage. Rows are recycled through a view holder kept in the row tag.
 */
package com.dalmelio.paipaikan.adapter.gwxd;

import android.content.Context;
import android.text.TextUtils;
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

/**
 * 自定义的购物小冬的商品列表的Adapter
 * 
 * 
 */
public class GoodsAdapter extends BaseImageAdapter {

	/**
	 * supportImage is an inherited field set after the base constructor and read on every getView
	 * call.
	 */
	public GoodsAdapter(Context context, JSONArray data, ListView listView,boolean supportImage) {
		super(context, data, listView);
		this.supportImage=supportImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsHolder goodsHolder;
		// A new row caches its child views in the holder tag; a recycled row reads them back.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gwxd_goods_list_item, null);
			goodsHolder = new GoodsHolder();
			goodsHolder.store_name = (TextView) convertView.findViewById(R.id.store_name);
			goodsHolder.goodsName = (TextView) convertView.findViewById(R.id.goods_name);
			goodsHolder.goodsPrice = (TextView) convertView.findViewById(R.id.price);
			goodsHolder.goodsImage = (ImageView) convertView.findViewById(R.id.goodsImage);
			goodsHolder.brief = (TextView) convertView.findViewById(R.id.brief);
			convertView.setTag(goodsHolder);
		} else {
			goodsHolder = (GoodsHolder) convertView.getTag();
		}
		try {
			JSONObject jobj = data.getJSONObject(position);
			// storeName, goodsName, price and brief are required; getString throws when one is
			// absent and the rest are skipped. An empty store name clears the label.
			String storeName = jobj.getString("storeName");
			if (!TextUtils.isEmpty(storeName)) {
				goodsHolder.store_name.setText("[" + storeName + "]");
			} else {
				goodsHolder.store_name.setText("");
			}
			String goodsName = jobj.getString("goodsName");
			goodsHolder.goodsName.setText(goodsName);
			// The price is shown as the raw string from the JSON, with no formatting.
			goodsHolder.goodsPrice.setText(jobj.getString("price"));
			String brief = jobj.getString("brief");
			// Briefs over 15 characters are cut: a 20-character brief shows its first 15
			// characters plus "...", while one of 15 or fewer is unchanged.
			if (brief.length() > 15) {
				brief = brief.substring(0, 15) + "...";
			}
			goodsHolder.brief.setText(brief);
			if (supportImage) {
				initImage(position, goodsHolder.goodsImage, jobj, "");
			} else {
				// Hiding here is enough, because supportImage does not change for the adapter's
				// lifetime.
				goodsHolder.goodsImage.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// Fields after the failing key keep the recycled row's text, and the image is not
			// bound.
			e.printStackTrace();
		}
	
		return convertView;
	}

	private class GoodsHolder {
		public ImageView goodsImage;
		public TextView goodsName;
		public TextView goodsPrice;
		public TextView store_name;
		public TextView brief;
	}

}
