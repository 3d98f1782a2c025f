/*
 * Binds message-summary rows: avatar, title from "descHeader", tips, last time, sex icon, and an
 * unread badge from "msgItemCount". Tapping the avatar opens PositionsHistoryOneUserActivity and
 * passes the whole entry's JSON as the "allJsonResult" extra. Missing keys fall back to empty text
 * or a count of 0.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.position.PositionsHistoryOneUserActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMsgAdapter extends BaseImageAdapter {

	public HomeMsgAdapter(Context context, JSONArray data,AdapterView<?> listView) {
		super(context, data,listView);
	}

	@Override
	public View getView(final int position, View convertView,ViewGroup paramViewGroup) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.home_msg_item, null);
			viewCache.image_IV = (ImageView)convertView.findViewById(R.id.image_IV);
			viewCache.msgTitle = (TextView)convertView.findViewById(R.id.msgTitle);
			viewCache.msgContent = (TextView)convertView.findViewById(R.id.msgContent);
			viewCache.msgTime = (TextView)convertView.findViewById(R.id.msgTime);
			viewCache.sex_iv = (ImageView)convertView.findViewById(R.id.sex_iv);
			viewCache.itemMsgCount_tv = (TextView)convertView.findViewById(R.id.itemMsgCount_tv);
			// The click listener is attached once per inflated view, not on every bind, so it
			// cannot capture position. Instead it reads the position stored under R.id.tag_first
			// at click time.
			final ViewCache cache = viewCache;
			cache.image_IV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int position = (Integer)cache.image_IV.getTag(R.id.tag_first);
						Intent intent = new Intent(context,PositionsHistoryOneUserActivity.class);
						intent.putExtra("allJsonResult", data.getJSONObject(position).toString());
						context.startActivity(intent);
					} catch (JSONException e) {
						// Shown when the stored position no longer indexes an object in data.
						Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
			
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		try {
			JSONObject jobj = data.getJSONObject(position);
			String msgTitle = jobj.has("descHeader")? jobj.getString("descHeader") : "";
			String msgContent = jobj.has("itemTips") ? jobj.getString("itemTips") : "";
			String msgTime = jobj.has("lastTime")? jobj.getString("lastTime") : "";
			String sex = jobj.has("sex")? jobj.getString("sex") : "";
			int msgItemCount = jobj.has("msgItemCount") ? jobj.getInt("msgItemCount") : 0;
			
			if(jobj.has("imageUrl")){
				initImage(position, viewCache.image_IV, jobj, "");
			}
			
			// Each bind overwrites this tag, so after a recycled view moves from position 2 to 9,
			// a tap opens entry 9.
			viewCache.image_IV.setTag(R.id.tag_first, position);
			
			viewCache.msgTitle.setText(msgTitle);
			viewCache.msgContent.setText(msgContent);
			viewCache.msgTime.setText(msgTime);
			// "男" selects the male icon and "女" the female one; other values leave the recycled
			// icon as it was.
			if("男".equals(sex)){
				viewCache.sex_iv.setImageResource(R.drawable.sex_big_man);
			}else if("女".equals(sex)){
				viewCache.sex_iv.setImageResource(R.drawable.sex_big_woman);
			}
			// The badge shows only for a positive count, e.g. 3 shows "3"; 0 or a missing key
			// hides it with GONE.
			if(msgItemCount > 0){
				viewCache.itemMsgCount_tv.setVisibility(View.VISIBLE);
				viewCache.itemMsgCount_tv.setText(msgItemCount +"");
			}else{
				viewCache.itemMsgCount_tv.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	
	/**
	 * View holder kept as the row view's tag; getView assigns its fields once per inflation.
	 */
	class ViewCache{
		ImageView image_IV;
		TextView msgTitle;
		TextView msgContent;
		TextView msgTime;
		ImageView sex_iv;
		TextView itemMsgCount_tv;
	}

}
