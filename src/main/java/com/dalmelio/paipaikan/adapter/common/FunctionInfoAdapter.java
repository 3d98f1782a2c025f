/*
 * Lists function entries, each showing an icon, a name and a description from its JSON object; the
 * icon is loaded by the base class's initImage from the "imageUrl" key.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionInfoAdapter extends BaseImageAdapter{
	
	public FunctionInfoAdapter(Context context, JSONArray data,AdapterView listView) {
		super(context, data,listView);
		// Points the image loader at the cache directory named by the cache_nodel string resource,
		// for every image this adapter loads.
		asyncImageLoader.setCacheImgPath(context.getString(R.string.cache_nodel));
	}
	/**
	 * View holder stored as the row's tag so recycled rows reuse their child lookups.
	 */
	private class ViewCache{
		public ImageView functionIcon;
		public TextView functionName;
		public TextView description;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache;
		if( convertView ==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.functioninfo_item, null);
			viewCache = new ViewCache();
			viewCache.functionIcon = (ImageView)convertView.findViewById(R.id.functionIcon);
			viewCache.functionName = (TextView)convertView.findViewById(R.id.functionName);
			viewCache.description = (TextView)convertView.findViewById(R.id.description);
			convertView.setTag(viewCache);
		}else{
			viewCache = (ViewCache)convertView.getTag();
		}
		try {
			JSONObject jobj = data.getJSONObject(position);
			// isNull is true for an absent key and for a JSON null alike, so such entries leave
			// the text of a recycled row unchanged.
			if(!jobj.isNull("functionName")){
				viewCache.functionName.setText(jobj.getString("functionName"));
			}
			initImage(position, viewCache.functionIcon, jobj, "imageUrl");
			if(!jobj.isNull("description")){
				viewCache.description.setText(jobj.getString("description"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}

}
