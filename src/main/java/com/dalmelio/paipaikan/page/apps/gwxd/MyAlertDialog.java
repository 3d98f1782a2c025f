/*
 * Shows a list of JSON entries in a list dialog and hands the tapped entry back to the caller
 * through ImageCallback. The dialog is built, filled and shown in the constructor, and it closes
 * itself after a tap.
 */
package com.dalmelio.paipaikan.page.apps.gwxd;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmelio.paipaikan.adapter.gwxd.ColorImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;

class MyAlertDialog {
	
	public interface ImageCallback {
		/**
		 * Called once for each tap, with the picked text and its index in the list.
		 */
		void onDialogClick(String result, int which);
	}
	
	/**
	 * dropdown方式选择dialog（商品颜色、商品大小等）
	 * @param context Context
	 * @param serverUrl 服务器地址（取图片时需要）
	 * @param dialogTitle dialog的title（未使用）
	 * @param list ListView数据
	 * @param mapKey 取值的key <textView,imageView>
	 * @param imageCallback 选中某项时回调，返回mapKey[0]对应的值和位置
	 */
	protected MyAlertDialog(Context context, String serverUrl, String dialogTitle, JSONArray list, String[] mapKey, final ImageCallback imageCallback) {
		View dropdown_list = LayoutInflater.from(context).inflate(R.layout.util_dropdown_imagetext_list, null);
		ListView listView = (ListView) dropdown_list.findViewById(R.id.typeList);
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		final JSONArray jsonArray = list;
		final String[] paras = mapKey;
		listView.setAdapter(new ColorImageAdapter(context, serverUrl, list, paras, listView));
		alertDialog.setView(dropdown_list);
		alertDialog.show();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				try {
					// The callback gets the entry's mapKey[0] value and its position; with mapKey
					// {"size"} and a tap on the second row, it receives that entry's size and 1.
					imageCallback.onDialogClick(jsonArray.getJSONObject(position).getString(paras[0]),position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Dismissal also happens when the entry lacks the key; in that case the callback
				// is skipped.
				alertDialog.dismiss();
				
			}
		});
	}
}
