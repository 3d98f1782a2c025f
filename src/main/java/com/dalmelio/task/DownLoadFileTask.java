/*
 * Downloads one URL into a file on external storage on an AsyncTask worker, optionally behind a
 * progress dialog that the back key can cancel, and reports the outcome as a string to an
 * IDownLoadFileListener. The constructor resolves the URL and the target path and builds the
 * dialog. onPreExecute shows the dialog, doInBackground checks the network and calls
 * downloadLocal, and onPostExecute closes the dialog and calls the listener. While downloadLocal
 * copies bytes it updates downLoadSize and fileSize, and a DownLoadProgressThread pings the
 * handler, which passes those two fields to the IDownLoadProgressListener. Each listener is read
 * only when a result or progress arrives, so leaving one null just skips that callback.
 */
package com.dalmelio.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.ProgressUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 下载文件接口
 */

public class DownLoadFileTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private ProgressDialog progressDialog;
	protected GlobalApplication globalApplication;

	/**
	 * 是否异常
	 */
	private boolean isException = false;
	/**
	 * 网络是否断开
	 */
	private boolean isAccess = true;
	private boolean isShowBar = false;
	/**
	 * Full request URL after the constructor resolves it; downloadLocal opens it and getUrl
	 * exposes it.
	 */
	private String url = "";
	private IDownLoadFileListener loadLisneter;
	private IDownLoadProgressListener downLoadProgressListener;
	/**
	 * 文件名称
	 */
	private String fileName;
	/**
	 * 文件大小
	 */
	private int fileSize;
	/**
	 * 已下载文件大小
	 */
	private int downLoadSize;
	/**
	 * 参数
	 */
	private HashMap<String, Object> accessParams;

	/**
	 * 
	 * @param context
	 * @param serverUrl
	 * @param accessParams
	 * @param cacheFile
	 *            缓存目录
	 * @param fileName
	 *            文件名称
	 */
	public DownLoadFileTask(Context context, String serverUrl, HashMap<String, Object> accessParams, int cacheFile, String fileName,
			boolean isShowBar) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
		if (serverUrl != null && !serverUrl.startsWith("http://")) {
			this.url = this.globalApplication.serverUrl + serverUrl;
		} else {
			this.url = serverUrl;
		}
		this.accessParams = accessParams;
		// The directory part comes from a string resource and is placed between the external
		// storage root and the name. getDownLoadFilePath returns this same string.
		this.fileName = Environment.getExternalStorageDirectory().getAbsoluteFile() + context.getString(cacheFile) + "/" + fileName;
		this.isShowBar = isShowBar;
		if (this.isShowBar)
			initBar();
	}

	/**
	 * 
	 * @param context
	 * @param serverUrl
	 * @param accessParams
	 * @param fileName
	 *            文件名称
	 */
	public DownLoadFileTask(Context context, String serverUrl, HashMap<String, Object> accessParams, String fileName, boolean isShowBar) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
		if (serverUrl != null && !serverUrl.startsWith("http://")) {
			this.url = this.globalApplication.serverUrl + serverUrl;
		} else {
			this.url = serverUrl;
		}
		this.accessParams = accessParams;
		// Same URL rule as the other constructor, but the file always goes under a fixed folder
		// below the external storage root.
		this.fileName = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/yunzhuli/" + fileName;
		this.isShowBar = isShowBar;
		if (this.isShowBar)
			initBar();
	}

	/**
	 * 设置进度条回调
	 * 
	 * @param downLoadProgressListener
	 */
	public void setIDownLoadProgressListener(IDownLoadProgressListener downLoadProgressListener) {
		this.downLoadProgressListener = downLoadProgressListener;
	}

	public void setLoadDataComplete(IDownLoadFileListener iLoadDataListener) {
		this.loadLisneter = iLoadDataListener;
	}

	/**
	 * Builds the dialog only; onPreExecute shows it. Any key other than back is left to the
	 * dialog's default handling.
	 */
	private void initBar() {
		progressDialog = ProgressUtil.getProgressDialog(context, "温馨提示", "正在加载数据。。。");
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					if (dialog != null) {
						dialog.dismiss();
					}
					// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the load
					// listener gets no call after the back key.
					DownLoadFileTask.this.cancel(true);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onPreExecute() {
		// The dialog exists only when isShowBar was true at construction, so both checks guard
		// against a missing dialog.
		if (isShowBar && (progressDialog != null) && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... args) {
		String result = null;
		// With no network, null is returned before any request. onPostExecute then shows the
		// network toast, closes the dialog and passes null to the listener.
		if (!ComUtil.netWorkStatus(context)) {
			isAccess = false;
			return result;
		}
		// The result is "yes" on success, "false" when downloadLocal fails, and null on no network
		// or an escaped exception. A non-200 response gives "false".
		try {
			// Starts as "yes" so that only a false return from downloadLocal turns it into
			// "false".
			result = "yes";
			if (!downloadLocal()) {
				result = "false";
			}

		} catch (Exception e) {
			e.printStackTrace();
			isException = false;
			result = null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// On the no-network path the result is always null, and the listener still receives it
		// after the toast.
		if (!isAccess) {
			if (isShowBar && (progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			if (loadLisneter != null) {
				loadLisneter.loadComplete(result);
			}
		} else {
			if (isShowBar && (progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// The listener is called after the dialog closes and before any toast. "yes" and
			// "false" are both non-empty, so the "no data" toast only appears for a null result.
			if (loadLisneter != null) {
				loadLisneter.loadComplete(result);
			}
			if (isException) {
				Toast.makeText(context, "提交数据出错！", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(result)) {
				Toast.makeText(context, "没有加载到数据！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Copies the response body into fileName in 1 KB chunks while a side thread posts progress
	 * about every 300 ms. It returns false when an exception is thrown, and then deletes the
	 * partial file. Any status other than 200 returns false and writes nothing.
	 */
	private boolean downloadLocal() {
		boolean result = true;
		DownLoadProgressThread downLoadProgressThread = null;
		try {
			URL url = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			// Only a 200 reply creates and writes the file. Any other status leaves the disk
			// untouched and returns false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength gives -1 when the server sends no length, so progress listeners
				// may receive -1 as the total.
				this.fileSize = conn.getContentLength();
				this.downLoadSize = 0;
				downLoadProgressThread = new DownLoadProgressThread();
				new Thread(downLoadProgressThread).start();

				InputStream is = conn.getInputStream();
				byte[] bs = new byte[1024];
				int len;
				// The file is created through FileUtils before the stream opens, and
				// FileOutputStream then overwrites it from the start.
				FileUtils.CreatEmpityFile(fileName);
				OutputStream os = new FileOutputStream(fileName);
				// Each read adds its byte count to downLoadSize, which the progress thread
				// reports. For example, a 2500-byte body arrives as reads of 1024, 1024 and 452,
				// and the last report shows 2500.
				while ((len = is.read(bs)) != -1) {
					os.write(bs, 0, len);
					downLoadSize = downLoadSize + len;
				}
				os.close();
				is.close();
				// Stopping the ticker before the last send means the final message carries the
				// complete downLoadSize even if the ticker last fired mid-copy.
				downLoadProgressThread.run = false;
				handler.sendEmptyMessage(0);
			} else {
				result = false;
			}
		} catch (Exception e) {
			// The ticker is only non-null once a 200 reply was seen, so an exception during
			// connect has no thread to stop.
			if (downLoadProgressThread != null) {
				downLoadProgressThread.run = false;
			}
			FileUtils.deleteFile(fileName);
			result = false;
		}
		return result;
	}

	public String getDownLoadFilePath() {
		return this.fileName;
	}

	public String getUrl() {
		return this.url;
	}

	public IDownLoadFileListener getLoadLisneter() {
		return loadLisneter;
	}


	/**
	 * 下载线程
	 */
	private class DownLoadProgressThread implements Runnable {
		/**
		 * 是否继续启动线程
		 */
		public volatile boolean run = true;

		@Override
		public void run() {
			while (run) {
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Created with the task, so its callback runs on the Looper of the thread that constructed the
	 * task, not on the download thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Only what 0 is used; both the ticker and the final send in downloadLocal post it.
			if (msg.what == 0) {
				if (downLoadProgressListener != null) {
					downLoadProgressListener.loadProgress(downLoadSize, fileSize);
				}
			}
			return true;
		}
	});

	/**
	 * Receives "yes", "false" or null as described in doInBackground.
	 */
	public interface IDownLoadFileListener {
		public void loadComplete(String result);
	}

	public interface IDownLoadProgressListener {
		/**
		 * 异步回调进度条显示
		 * 
		 * @param downLoad
		 *            已下载大小
		 * @param fileSize
		 *            文件大小
		 */
		public void loadProgress(int downLoad, int fileSize);
	}
}
