/*
 * Prepares an AutoCompleteTextView whose text is kept at least one space long and fills its
 * suggestions from the history table of yunzhuli.db. The rows are filtered by appNum and, when
 * they are non-empty, by cityName and url. On success the open Cursor and database are handed to
 * KeywordAdapter and not closed here; this method closes them only when the query or the adapter
 * setup throws.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.dalmelio.paipaikan.adapter.common.KeywordAdapter;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteTextViewUtil {
	private AutoCompleteTextView keywordTV = null;
	private Context context = null;
	public void initAutoCompleteTextView(final AutoCompleteTextView _keywordTV,
			final Context _context, final String appNum,final String cityName,final String url) {
		keywordTV = _keywordTV;
		context = _context;
		keywordTV.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					// Setting the text calls onTextChanged again with length 1, so the reset
					// happens only once.
					keywordTV.setText(" ");// 设置初始的空格
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		keywordTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (keywordTV.getText().toString().length() == 0) {
					keywordTV.append(" ");
				} else {
					// Text made only of whitespace is reset to a single space.
					if (keywordTV.getText().toString().trim().equals("")) {
						keywordTV.setText(" ");
					}
				}
			}
		});
		Cursor cursor = null;
		SQLiteDatabase sqlite = null;
		try {
			sqlite = context.openOrCreateDatabase("yunzhuli.db",
					Context.MODE_PRIVATE, null);
			List<String> args = new ArrayList<String>();
			String selsql = "select innerId as _id,keyword from history where appNum = ?";
			args.add(String.valueOf(appNum));
			// Each optional clause adds its ? together with its argument, so placeholders and args
			// stay in the same order.
			if(cityName!=null&&!"".equals(cityName)){
				selsql+=" and cityName = ?";
				args.add(cityName);
			}
			if(url!=null&&!"".equals(url)){
				selsql+=" and url = ?";
				args.add(url);
			}
			cursor = sqlite.rawQuery(selsql, args.toArray(new String[args.size()]));
			keywordTV.setAdapter(new KeywordAdapter(context, cursor,
					sqlite,appNum,cityName));
		} catch (Exception e) {
			e.printStackTrace();
			if(cursor != null&&!cursor.isClosed()){
				cursor.close();
			}
			if(sqlite != null&&sqlite.isOpen()){
				sqlite.close();
			}
		}
	}


	/**
	 * 保存关键字
	 */
	 public void saveKeyword(String appNum,String url,String keyword,String cityName){

	 }
}
