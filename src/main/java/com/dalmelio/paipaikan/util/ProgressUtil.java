/*
 * Builds spinner-style ProgressDialogs without showing them. The three-argument form replaces a
 * null or blank title or message with a default; for example, a title of "  " becomes the default
 * because trim() empties it. The one-argument form always uses both defaults.
 */
package com.dalmelio.paipaikan.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtil {
	public static ProgressDialog getProgressDialog(Context context,String title,String msg){
		ProgressDialog progressDialog = createProgress(context, title==null||"".equals(title.trim())?"提示":title
				, msg==null||"".equals(msg.trim())?"正在加载数据，请稍后。。。":msg);
		return progressDialog;
	}
	
	private static ProgressDialog createProgress(Context context, String title,
			String msg) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(title); 
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(false);
		return progressDialog;
	}

	public static ProgressDialog getProgressDialog(Context context) {
		ProgressDialog progressDialog = createProgress(context, "提示"
				, "正在加载数据，请稍后。。。");
		return progressDialog;
	}
	
}
