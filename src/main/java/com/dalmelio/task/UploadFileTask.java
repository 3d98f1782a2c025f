/*
 * Uploads one or more files to a fixed server action off the UI thread, one request per file, and
 * hands the last response to an optional UploadComplateListener. Each file is paired with the type
 * string at the same index, which is sent as the "fileType" parameter. The constructors build the
 * progress dialog, onPreExecute shows it and onPostExecute closes it. doInBackground sets the
 * isAccess and isException flags, and onPostExecute reads them to choose a toast.
 */
package com.dalmelio.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.ImageHttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传文件任务
 */
public class UploadFileTask extends AsyncTask<Void, Void, String> {
	// /显示加载框
	private Dialog dialog;
	// /环境变量
	private Context context;

	private boolean isException = false;

	private boolean isAccess = true;

	private final String url = "common/generalImageSound.action";

	private GlobalApplication globalApplication;

	// /加载完成事件
	private UploadComplateListener uploadComplateListener;

	private File[] files;

	private boolean isShowBar = true;
	
	private boolean noToast = false;
	
	/**
	 * Values meant for the type arguments; they are sent as "fileType".
	 */
	public static final String image = "image";
	
	public static final String audio = "audio";
	
	private ArrayList<String> types;

	/**
	 * isShowBar only decides whether the dialog is built. The field keeps its default, and the
	 * null-dialog checks are what skip showing.
	 */
	public UploadFileTask(Context context, File file, String type, boolean isShowBar) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context
				.getApplicationContext();
		this.files = new File[] { file };
		types = new ArrayList<String>(1);
		types.add(type);
		
		if (isShowBar) {
			initBar();
		}
	}
	
	/**
	 * The type array must be at least as long as files. Otherwise types.get fails in
	 * doInBackground, which is caught and reported as isException.
	 */
	public UploadFileTask(Context context, File[] files, String[] type, boolean isShowBar) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context
				.getApplicationContext();
		this.files = files;
		types = new ArrayList<String>(files.length);
		for(int i=0; i<type.length; i++){
			types.add(type[i]);
		}
		
		if (isShowBar) {
			initBar();
		}
	}

	// /进行回调函数的方法事件设置
	public void setUploadComplateListener(UploadComplateListener dataComplate) {
		this.uploadComplateListener = dataComplate;
	}

	/**
	 * 加载数据回调事件
	 */
	public interface UploadComplateListener {
		public void onUploadComplate(String dataStr);
	}

	/**
	 * 初始化进度条
	 */
	private void initBar() {
		this.dialog = new Dialog(context, R.style.progress);
		this.dialog.setContentView(R.layout.util_progress);
		// /add a key listener
		this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean isOver = false;
				// /doing when you touch back button on your android system,let
				// dialog dispear
				if (4 == keyCode) {
					if (dialog != null) {
						dialog.dismiss();
					}
					UploadFileTask.this.cancel(true);
					isOver = true;
				}
				return isOver;
			}
		});
	}

	@Override
	protected void onPreExecute() {
		// 显示加载框
		if (this.isShowBar && this.dialog != null && !this.dialog.isShowing()) {
			this.dialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// 返回结果
		String result = null;
		// 网络连接
		if (!ComUtil.netWorkStatus(context)) {
			isAccess = false;
			return result;
		}
		try {
			// Each pass overwrites result. For three files, three requests are made and only the
			// third response reaches the listener. An exception stops the loop, but uploads
			// already sent stay sent.
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				Map<String, Object> accessParams = new HashMap<String, Object>(1);
				accessParams.put("fileType", types.get(i));
				result = ImageHttpRequest.postFile(this.globalApplication.serverUrl
						+ this.url, accessParams, "uploadFile", f);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isException = true;
			result = null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// 提示
		if (!isAccess && !noToast) { 
			Toast.makeText(context, context.getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}
		// If dismiss throws, the method returns early and the listener is not called.
		if (this.isShowBar && this.dialog != null && this.dialog.isShowing()) {
			try {
				this.dialog.dismiss();
			} catch (Exception e) {
				return;
			}
		}
		// With no network, result is null and isException is false, so the "no data" toast follows
		// the network toast.
		if (this.isException && !noToast) {
			Toast.makeText(context, "提交数据出错！", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(result) && !noToast) {
			Toast.makeText(context, "没有加载到数据！", Toast.LENGTH_SHORT).show();
		}
		if (uploadComplateListener != null) {
			uploadComplateListener.onUploadComplate(result);
		}
	}
}
