/*
 * Binds a JSON array of users to rows that show an avatar, a nickname and a check box, and records
 * which row positions the user has checked. getView reuses a row's views through a ViewCache tag
 * and fills them from the item at that position. It then wires the box to add or remove that
 * position in one shared list. getSelected hands out that same list, so it reflects every toggle
 * made so far.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboInviteAdapter extends BaseImageAdapter {
	
	/**
	 * Holds row positions, not JSON items, that are currently checked. Each row's box state is
	 * rebuilt from this list, so a check survives view recycling.
	 */
	private LinkedList<Integer> selected = new LinkedList<Integer>();
	
	public WeiboInviteAdapter(Context context, JSONArray data, AdapterView<?> adapterView) {
		super(context, data, adapterView);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.common_weibo_invite_item, null);
			viewCache.userImg_iv = (ImageView) convertView.findViewById(R.id.userImg_iv);
			viewCache.userName_tv = (TextView) convertView.findViewById(R.id.userName_tv);
			viewCache.checkBox_cb = (CheckBox) convertView.findViewById(R.id.checkBox_cb);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		
		try {
			JSONObject item = data.getJSONObject(position);
			// A missing nickName shows an empty label rather than throwing.
			String nickName = item.has("nickName") ? item.getString("nickName") : "";
			initImage(position, viewCache.userImg_iv, item, "userImgUrl");
			viewCache.userName_tv.setText(nickName);
			
			// The old listener must be detached first: a recycled view still carries one bound to
			// its previous position, and the setChecked calls below would fire it and change the
			// selection for the wrong row.
			viewCache.checkBox_cb.setOnCheckedChangeListener(null);			
			viewCache.checkBox_cb.setChecked(true);
			if(selected.contains(new Integer(position))){
				viewCache.checkBox_cb.setChecked(true);
			}else{
				viewCache.checkBox_cb.setChecked(false);
			}
			
			viewCache.checkBox_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						selected.add(position);
					}else{
						// Wrapping the position in Integer makes this remove(Object), which
						// removes the value. A bare int would call remove(int index). With [1, 4],
						// unchecking 1 leaves [4], whereas remove at index 1 would drop 4.
						selected.remove(new Integer(position));
					}
				}
			});			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public LinkedList<Integer> getSelected(){
		return selected;
	}
	
	
	/**
	 * Holds one row's child views on its tag so that recycled rows skip findViewById.
	 */
	class ViewCache {
		public ImageView userImg_iv;
		public TextView userName_tv;
		public CheckBox checkBox_cb;
	}
}
