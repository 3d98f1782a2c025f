/*
 * Binds each news JSON object to a reused row with title, time, source site name and an optional
 * image. The supportImage flag, fixed at construction, decides for the whole adapter whether
 * getView hands the image view to initImage from BaseImageAdapter with the key imagePath or hides
 * it. Text fields default to empty strings and are written after the try.
 */
package com.dalmelio.paipaikan.adapter.ysyl;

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

public class XwNewsAdapter extends BaseImageAdapter {
	public XwNewsAdapter(Context context, JSONArray data,ListView listView,boolean supportImage) {
		super(context, data, listView);
		// Read on every getView call to choose between loading the image and hiding its view.
		this.supportImage = supportImage;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		
		ImageHolder imageHolder = null;
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ysyl_xwnews_list_item, null);
			
			imageHolder = new ImageHolder();
			
			imageHolder.imageView = (ImageView)convertView.findViewById(R.id.image);
			imageHolder.textView = (TextView)convertView.findViewById(R.id.item_title);
			imageHolder.timeView = (TextView)convertView.findViewById(R.id.time);
			imageHolder.webSiteNameView = (TextView)convertView.findViewById(R.id.websitename);
			
			convertView.setTag(imageHolder);
			
		}else
		{
			imageHolder = (ImageHolder)convertView.getTag();
		}
		String itemTitle = "";
		String time = "";
		String webSiteName = "";
		
		try{
			JSONObject jobj = data.getJSONObject(position);
			itemTitle = jobj.getString("title");
			time = jobj.getString("time");
			webSiteName = jobj.getString("webSiteName");
			
			// Reached only when title, time and webSiteName all read without throwing; otherwise
			// the image view keeps its state from the row's previous item.
			if(supportImage)
	    	{
				initImage(position,imageHolder.imageView,jobj,"imagePath");
	    	}else{
	    		imageHolder.imageView.setVisibility(View.GONE);
	    	}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		imageHolder.textView.setText(itemTitle);
		imageHolder.timeView.setText(time);
		imageHolder.webSiteNameView.setText(webSiteName);

		// Even positions get list_odd and odd ones list_even; the background is set on each call
		// because recycled rows keep their last one.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_odd);
		} else
			convertView.setBackgroundResource(R.drawable.list_even);
		return convertView;
	}
	
	

	private class ImageHolder {
		public ImageView imageView = null;
		public TextView textView = null;
		public TextView timeView = null;
		public TextView webSiteNameView = null;
	}

}
