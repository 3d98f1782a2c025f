/*
 * Binds user rows (avatar, title, tips and sex icon) plus a toggle that adds or cancels a
 * relation, through UserGuanzhuOption, between the current user's target and the row's target. The
 * toggle's state comes from the selected map if the row was toggled successfully before, else from
 * the entry's "isMyGuanzhu", else true. Rows whose "hide" is 1 get no toggle. Successful option
 * calls write back into selected, so the state outlives view recycling.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.UserGuanzhuOption;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansGuanzhuAdapter extends BaseImageAdapter {
	/**
	 * Maps position to toggle state; it is written only after a successful add or cancel and
	 * overrides the JSON value on later binds.
	 */
	private HashMap<Integer, Boolean> selected;
	private UserGuanzhuOption guanzhuOption;
	
	public FansGuanzhuAdapter(Context context, JSONArray data,AdapterView listView) {
		super(context, data,listView);
		guanzhuOption = new UserGuanzhuOption(context);
		selected = new HashMap<Integer, Boolean>();
	}
	
	/**
	 * Row child views, kept as the row view's tag so recycled rows skip findViewById.
	 */
	class ViewCache {
		public ImageView image_IV;
		public TextView msgTitle;
		public TextView msgContent;
		public ToggleButton fans_guanzhu_tbt;
		public ImageView sex_iv;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup paramViewGroup) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.fans_guanzhu_item, null);
			viewCache.image_IV = (ImageView)convertView.findViewById(R.id.image_IV);
			viewCache.msgTitle = (TextView)convertView.findViewById(R.id.msgTitle);
			viewCache.msgContent = (TextView)convertView.findViewById(R.id.msgContent);
			viewCache.fans_guanzhu_tbt = (ToggleButton)convertView.findViewById(R.id.fans_guanzhu_tbtn);
			viewCache.sex_iv = (ImageView)convertView.findViewById(R.id.sex_iv);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		try {
			JSONObject jobj = data.getJSONObject(position);
			// Only entries with "imageUrl" load an avatar, and the key argument passed to
			// initImage is empty.
			if(jobj.has("imageUrl")){
				initImage(position, viewCache.image_IV, jobj, "");
			}
			String msgTitle = jobj.has("descHeader")? jobj.getString("descHeader") : "";
			viewCache.msgTitle.setText(msgTitle);
			
			String msgContent = jobj.has("itemTips")? jobj.getString("itemTips") : "";
			viewCache.msgContent.setText(msgContent);
			String sex = jobj.has("sex")? jobj.getString("sex") : "";
			// "男" selects the male icon and "女" the female one; any other value leaves the current
			// icon unchanged.
			if("男".equals(sex)){
				viewCache.sex_iv.setImageResource(R.drawable.sex_big_man);
			}else if("女".equals(sex)){
				viewCache.sex_iv.setImageResource(R.drawable.sex_big_woman);
			}
			final ViewCache cache = viewCache;
			int hide = jobj.has("hide") ? jobj.getInt("hide") : 0;
			// The listener is removed before any setChecked call, so rebinding a recycled row does
			// not fire add or cancel requests for the programmatic state change.
			cache.fans_guanzhu_tbt.setOnCheckedChangeListener(null);
			
			// Default state when neither selected nor "isMyGuanzhu" supplies one.
			cache.fans_guanzhu_tbt.setChecked(true);
			if(hide == 1){
				cache.fans_guanzhu_tbt.setVisibility(View.GONE);
			}else{
				if(cache.fans_guanzhu_tbt.getVisibility() == View.GONE){
					cache.fans_guanzhu_tbt.setVisibility(View.VISIBLE);
				}
				if (selected.containsKey(position)) {
					viewCache.fans_guanzhu_tbt.setChecked(selected.get(position));
				} else{
					if(jobj.has("isMyGuanzhu")){
						viewCache.fans_guanzhu_tbt.setChecked(jobj.getBoolean("isMyGuanzhu"));
					}
				}
				// A missing "target" throws JSONException, which leaves the row without a
				// listener.
				String target = jobj.getString("target");
				// The peer target travels on the button's tag and is read at click time.
				cache.fans_guanzhu_tbt.setTag(target);
				cache.fans_guanzhu_tbt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						
						String myTarget = globalApplication.target;
						Object tagO = cache.fans_guanzhu_tbt.getTag();
						if(tagO != null){
							String peerTarget = tagO.toString();
							// If the request reports failure, nothing is recorded, so the next
							// bind of this position shows the stored or JSON state again rather
							// than the click.
							if (isChecked) {
								guanzhuOption.addGuanzhu(myTarget, peerTarget,new UserGuanzhuOption.OptionComplateListener() {
									
									@Override
									public void onOptionComplate(boolean isSucess) {
										if (isSucess) {
											selected.put(position, true);
										}
									}
								});
								
							} else {
								guanzhuOption.cancelGuanzhu(myTarget, peerTarget,new UserGuanzhuOption.OptionComplateListener() {
									
									@Override
									public void onOptionComplate(boolean isSucess) {
										if (isSucess) {
											selected.put(position, false);
										}
									}
								});
								
							}
						}
					}
				});
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	
	
}
