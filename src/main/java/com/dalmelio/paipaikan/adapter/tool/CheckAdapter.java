/*
 * Shows a list of names with checkboxes and tracks which positions are checked in selectedMap,
 * keyed by position and set to false for each index at construction. A click listener on each
 * inflated checkbox writes its state into the map under the position stored in its tag. getView
 * restores each checked state from the map, so selections survive view recycling. getSelected
 * returns the checked positions.
 */
package com.dalmelio.paipaikan.adapter.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> linkmanList;
	private HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
	private boolean isTouch = false;

	public CheckAdapter(Context context, ArrayList<String> linkmanList) {
		this.context = context;
		this.linkmanList = linkmanList;
		if (linkmanList != null) {
			for (int i = 0; i < linkmanList.size(); i++) {
				selectedMap.put(i, false);
			}
		}
	}

	public ArrayList<String> getData() {
		return linkmanList;
	}

	@Override
	public int getCount() {
		return linkmanList != null ? linkmanList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<Integer> getSelected() {
		ArrayList<Integer> resList = new ArrayList<Integer>();
		// Walks the keys from 0 up to the map size in order, so the result is ascending: with rows
		// 0 and 2 of three checked it returns [0, 2].
		for (int i = 0; i < selectedMap.size(); i++) {
			if (selectedMap.get(i)) {
				resList.add(i);
			}
		}
		return resList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCheck viewCheck = null;
		if (convertView == null) {
			viewCheck = new ViewCheck();
			convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item_check, null);
			viewCheck.simpleItem_tv = (TextView) convertView.findViewById(R.id.simpleItem_tv);
			viewCheck.checkBox_cb = (CheckBox) convertView.findViewById(R.id.checkBox_cb);
			final ViewCheck check = viewCheck;
			// A click listener, unlike a checked-change listener, does not fire on the setChecked
			// call in getView, so binding never rewrites the map.
			viewCheck.checkBox_cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int _position = (Integer) check.checkBox_cb.getTag();
					selectedMap.put(_position, check.checkBox_cb.isChecked());
				}
			});
			convertView.setTag(viewCheck);
		} else {
			viewCheck = (ViewCheck) convertView.getTag();
		}

		String linkman = linkmanList.get(position);

		viewCheck.simpleItem_tv.setText(linkman);
		// Unboxing needs an entry for this position, and entries exist only for the indices filled
		// in the constructor.
		viewCheck.checkBox_cb.setChecked(selectedMap.get(position));
		viewCheck.checkBox_cb.setTag(position);
		return convertView;
	}

	private class ViewCheck {
		public TextView simpleItem_tv;
		public CheckBox checkBox_cb;
	}

}
