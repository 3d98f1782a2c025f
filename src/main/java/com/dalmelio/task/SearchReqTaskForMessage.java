/*
 * Sends one request to the server off the UI thread and passes the response string to an optional
 * ILoadDataListener. A file is uploaded as multipart when searchWay is "image" or "speech"; with
 * no file, the parameters go through a plain request. The constructor builds the progress dialog,
 * onPreExecute shows it and onPostExecute closes it. doInBackground sets the isAccess and
 * isException flags, and onPostExecute reads them to choose a toast. Call setLoadDataComplete
 * before the task finishes, or the result is dropped.
 */
package com.dalmelio.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.HttpUrlConnUtil;
import com.dalmelio.paipaikan.util.ImageHttpRequest;

import java.io.File;
import java.util.HashMap;

/**
 * 建立网络联接
 */
public class SearchReqTaskForMessage extends AsyncTask<Void, Void, String> {
	// /显示加载框
	private Dialog dialog;

	/**
	 * Set when the request throws. onPostExecute then shows an error toast but still calls the
	 * listener, with null.
	 */
	private boolean isException = false;

	/**
	 * Cleared when there is no network. onPostExecute then closes the dialog, shows the network
	 * toast and does not call the listener.
	 */
	private boolean isAccess = true;

	/**
	 * Appended to globalApplication.serverUrl to form the request address.
	 */
	private String url = "common/patternServer.action";

	protected GlobalApplication globalApplication;

	private boolean isShowBar = true;

	private Context context;

	private File file;

	private HashMap<String, Object> accessParams;

	// /加载完成事件
	private ILoadDataListener loadLisneter;

	private String searchWay;

	/**
	 * Creates the dialog on the calling thread, and only when isShowBar is true. The application
	 * context must be a GlobalApplication, or the cast throws ClassCastException.
	 */
	public SearchReqTaskForMessage(Context context, File file,
			HashMap<String, Object> accessParams, boolean isShowBar,
			String searchWay) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context
				.getApplicationContext();
		this.file = file;
		this.accessParams = accessParams;
		this.isShowBar = isShowBar;
		this.searchWay = searchWay;
		if (isShowBar) {
			initBar();
		}
	}

	// /进行回调函数的方法事件设置
	public void setLoadDataComplete(ILoadDataListener dataComplete) {
		this.loadLisneter = dataComplete;
	}

	/**
	 * 加载数据回调事件
	 */
	public interface ILoadDataListener {
		public void loadComplete(String dataStr);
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
					SearchReqTaskForMessage.this.cancel(true);
					isOver = true;
				}
				return isOver;
			}
		});
	}

	@Override
	protected void onPreExecute() {
		// contains asks whether url is a substring of the literal. For url as initialized it is
		// not, so each run saves the current time under "lastKeyUpTime" and calls serverThread.
		if (!"common/netReq.action".contains(this.url)) {
			this.globalApplication.saveByStore(
					"lastKeyUpTime",
					System.currentTimeMillis());
			this.globalApplication.serverThread();
		}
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
			if (this.file != null) {
				// If a file is given but searchWay is neither "image" nor "speech", nothing is
				// sent and the listener receives null.
				if("image".equals(searchWay)){
					result = ImageHttpRequest.postFile(this.globalApplication.serverUrl
							+ this.url, this.accessParams, "uploadFile",
							this.file);
				}else if("speech".equals(searchWay)){
					result = ImageHttpRequest.postVideo(this.globalApplication.serverUrl
							+ this.url, this.accessParams, "uploadFile",
							this.file);
				}
			} else {
				result = HttpUrlConnUtil.accessUrlReturnString(
						this.context, this.accessParams,
						this.globalApplication.serverUrl + this.url);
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
		if (!isAccess) {
			if (this.isShowBar && this.dialog != null && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		} else {
			if (this.isShowBar && this.dialog != null && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			// The listener still runs after this toast, so it must handle a null result.
			if (this.isException) {
				Toast.makeText(context, "提交数据出错！", Toast.LENGTH_LONG).show();
			}
			if (loadLisneter != null) {
				loadLisneter.loadComplete(result);
			}
		}
	}
}
