/*
 * Base adapter that keeps rows in a JSONArray and reports its length as the item count; subclasses
 * build the row views. updateData, addData and clearData replace, extend or empty the array and
 * call notifyDataSetChanged so the attached list redraws, and getData(pageindex, pagesize) copies
 * one page. The application context is cast to GlobalApplication, so the constructors that take a
 * context need the app to run with that Application class.
 */
package com.dalmelio.paipaikan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dalmelio.paipaikan.page.GlobalApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonAdapter extends BaseAdapter {
	/**
	 * May be null after the no-argument constructor or when null is passed in; getCount then
	 * reports 0 and addData starts a new array.
	 */
	protected JSONArray data;

	protected Context context;
	protected GlobalApplication globalApplication;
	protected AdapterView<?> adapterView;

	public BaseJsonAdapter(Context context, JSONArray data) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context
				.getApplicationContext();
		this.data = data;
	}

	public BaseJsonAdapter(Context context, JSONArray data,
			AdapterView<?> adapterView) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context
				.getApplicationContext();
		this.data = data;
		this.adapterView = adapterView;
	}

	public BaseJsonAdapter() {

	}

	/**
	 * 更新数据
	 * 
	 * @param data
	 */
	public void updateData(JSONArray data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	/**
	 * 添加数据
	 * 
	 * @param data
	 */
	public void addData(JSONArray data) {
		// Appends the given objects themselves, not copies. A non-object element throws
		// JSONException, which stops the loop with earlier items kept and skips
		// notifyDataSetChanged.
		if (this.data == null) {
			this.data = new JSONArray();
		}

		try {
			if (data != null && data.length() > 0) {
				for (int i = 0; i < data.length(); i++)
					this.data.put(data.getJSONObject(i));
			}

			this.notifyDataSetChanged();
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 清空数据
	 */
	public void clearData() {
		this.data = new JSONArray();
		this.notifyDataSetChanged();
	}

	public JSONArray getData() {
		return this.data;
	}

	/**
	 * 获取某一页数据
	 * 
	 * @param pageindex
	 *            页索引从1开始
	 * @param pagesize
	 *            页大小
	 * @return
	 */
	public JSONArray getData(int pageindex, int pagesize) {
		JSONArray data = null;

		if (this.data == null) {
			return data;
		} else {
			data = new JSONArray();
		}

		// Pages start at 1: pageindex 2 with pagesize 10 copies items 10 to 19, stopping early at
		// the array's end. A page past the end gives an empty array; only a null backing array
		// gives null.
		int start = (pageindex - 1) * pagesize;
		int end = start + pagesize;

		try {
			for (int i = start; i < end && i < this.data.length(); i++) {
				data.put(this.data.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * 根据pos获取对应位置的数据
	 * 
	 * @param pos
	 * @return
	 */
	public JSONObject getJSONObjectByPos(int pos) {
		JSONObject object = null;
		try {
			// An out-of-range pos or a non-object element ends as null: getJSONObject throws and
			// the empty catch swallows it.
			object = this.data != null && this.data.length() >= pos ? this.data
					.getJSONObject(pos) : null;
		} catch (Exception e) {
		}
		return object;
	}

	@Override
	public int getCount() {
		return this.data != null ? this.data.length() : 0;
	}

	/**
	 * The item is the boxed position, not the JSON row.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns no view, so each concrete subclass overrides it to build its rows.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
