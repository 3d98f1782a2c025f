/*
 * Shows app entries as icon-and-name rows, each entry an Object array holding an icon Drawable at
 * index 0 and a name at index 1; views are cached per row through the view tag.
 */
package com.dalmelio.paipaikan.adapter.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;

import java.util.ArrayList;

public class AppAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Object[]> data;

	public AppAdapter(Context context, ArrayList<Object[]> data) {
		this.context = context;
		this.data = data;
	}

	public ArrayList<Object[]> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the array at it.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.tool_openapp_list_item, null);
			viewCache.appIcon_iv = (ImageView) convertView.findViewById(R.id.appIcon_iv);
			viewCache.appName_tv = (TextView) convertView.findViewById(R.id.appName_tv);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		Object[] appInfo = data.get(position);
		// A bad entry, such as a non-Drawable at index 0, a null name or a too-short array, shows
		// a long toast each time that row is bound instead of throwing.
		try {
			viewCache.appIcon_iv.setImageDrawable((Drawable)appInfo[0]);
			viewCache.appName_tv.setText(appInfo[1].toString());
		} catch (Exception e) {
			Toast.makeText(context, "显示数据程序列表出错", Toast.LENGTH_LONG).show();
		}

		return convertView;
	}

	private class ViewCache {
		public ImageView appIcon_iv;
		public TextView appName_tv;
	}
}
