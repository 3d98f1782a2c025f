/*
 * Downloads a batch of files, described by a JSON array passed in the downloadJarr extra, one
 * after another, and unpacks any whose name ends in .zip. onStartCommand queues one task per entry
 * on a single-thread executor, followed by a final task that tells the handler to finish. Worker
 * threads never touch the notification directly. Instead they post numbered messages to MyHandler,
 * which runs on the main looper and either updates the RemoteViews progress notification or
 * cancels it and stops the service. While a task runs, the application's isRoleComplate flag is
 * false.
 */
package com.dalmelio.paipaikan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
	/**
	 * A single-thread executor runs tasks strictly in submission order, which keeps downloads
	 * sequential and makes the finishing task run last.
	 */
	ExecutorService pool;
	private NotificationManager nm;
	private Notification notification;
	private RemoteViews views;
	private File tempFile = null;
	private int notificationId = 1234;
	private int download_precent = 0;
	private int taskCount = 0;
	private int currTask = 0;
	private Context context;
	private GlobalApplication application;
	private String downloadInfo;
	/**
	 * Set once per service instance; while it is non-null, later start requests are ignored, so a
	 * running batch is not queued twice.
	 */
	private JSONArray downloadJarr = null;
	private MyHandler handler;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (downloadJarr != null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String downloadJarrStr;
		try {
			downloadJarrStr = intent.getStringExtra("downloadJarr");
			downloadJarr = new JSONArray(downloadJarrStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing or unparsable extra leaves the array null, so the service stops at once
		// without building a notification.
		if (downloadJarr == null || downloadJarr.length() == 0) {// 没有需要下载的任务
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		context = getApplicationContext();
		application = (GlobalApplication) context;
		pool = Executors.newSingleThreadExecutor();
		// 新建状态栏通知
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = getString(R.string.app_name) + "角色更新";
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_LIGHTS;
		// FLAG_NO_CLEAR keeps the user from dismissing the progress notification; it goes away
		// only when the handler cancels it.
		notification.flags = Notification.FLAG_NO_CLEAR;
		// 设置任务栏中下载进程显示的views
		views = new RemoteViews(getPackageName(), R.layout.download_notif);
		notification.contentView = views;
		// Bound to the main looper so that notification updates posted from the pool thread run on
		// the main thread.
		handler = new MyHandler(Looper.getMainLooper(), context);
		// 设置任务栏中下载进程的具体下载属性
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(), 0);
		notification.setLatestEventInfo(this, "", "", contentIntent);
		try {
			for (int i = 0; i < downloadJarr.length(); i++) {
				JSONObject downloadJobj = downloadJarr.getJSONObject(i);
				// Each entry needs url, downloadName and saveFile keys; a missing key raises
				// JSONException, which ends the queuing loop before the remaining entries and the
				// finishing task are submitted.
				downFile(downloadJobj.getString("url"),
						downloadJobj.getString("downloadName"),
						downloadJobj.getString("saveFile"), i + 1,
						downloadJarr.length());
			}
			// Runs after the downloads queued above: ends the notification and the service.
			pool.execute(new Runnable() {
				public void run() {
					handler.sendEmptyMessage(2);
				}
			});
			// shutdown refuses new tasks but lets the downloads already queued and the finishing
			// task complete.
			pool.shutdown();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void downFile(final String url, final String downloadName,
			final String saveFile, final int currIndex, final int totleCount) {
		// taskCount counts tasks as they are queued, while currTask counts tasks once they start
		// on the pool thread.
		taskCount++;
		pool.execute(new Runnable() {
			public void run() {
				application.isRoleComplate = false;
				currTask++;
				File partFile = null;
				try {
					// When FunctionUtil.isWifiNetWork reports false, the task ends without
					// downloading; the finally block still restores isRoleComplate.
					if (!FunctionUtil.isWifiNetWork(context)) {
						return;
					}
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					long done = 0;
					InputStream is = entity.getContent();
					FileOutputStream fos = null;
					if (is != null) {
						downloadInfo = currIndex + "/" + totleCount;
						tempFile = new File(saveFile);
						// An existing file at saveFile is never overwritten: the task returns
						// without downloading or unpacking it.
						if (!tempFile.exists()) {
							// partFile marks a file that is still being written, so the catch
							// block can delete a partial download; it is cleared after the streams
							// close, so a later unzip failure keeps the completed file.
							partFile = tempFile;
							if (!tempFile.getParentFile().exists()) {
								tempFile.getParentFile().mkdirs();
							}
							tempFile.createNewFile();
							BufferedInputStream bis = new BufferedInputStream(
									is);
							int read;
							fos = new FileOutputStream(tempFile);
							BufferedOutputStream bos = new BufferedOutputStream(
									fos);
							byte[] buffer = new byte[1024];
							while ((read = bis.read(buffer)) != -1) {
								bos.write(buffer, 0, read);
								done += read;
								// Percent of the content length received so far, e.g. 51200 of
								// 204800 bytes gives 25; each chunk read posts message 3 with that
								// value in arg1.
								download_precent = (int) (done * 100 / length);
								handler.obtainMessage(3, download_precent, 0).sendToTarget();
								Thread.currentThread();
								// Pauses 10 ms after each read of up to 1024 bytes, which also
								// limits how often progress messages reach the main thread.
								Thread.sleep(10);
							}
							bos.flush();
							bos.close();
							fos.flush();
							fos.close();
							is.close();
							bis.close();
							partFile = null;
						} else {
							return;
						}
					}
					// Only names ending in .zip or .ZIP are unpacked; message 5 switches the
					// notification to its unpacking text and hides the bar before
					// ZipUtil.upZipFile runs.
					if (tempFile.exists()
							&& (tempFile.getAbsolutePath().endsWith(".zip") || tempFile
									.getAbsolutePath().endsWith(".ZIP"))) {
						handler.sendEmptyMessage(5);
						ZipUtil.upZipFile(context, tempFile.getAbsolutePath(),
								true, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (partFile != null) {
						partFile.delete();
					}
				} finally {
					// Runs on every exit path, including the early returns, so the next task
					// starts from 0 percent and isRoleComplate is true between tasks.
					download_precent = 0;
					application.isRoleComplate = true;
				}
			}
		});
	}

	class MyHandler extends Handler {
		private Context context;

		public MyHandler(Looper looper, Context c) {
			super(looper);
			this.context = c;
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg != null) {
				// Message codes: 0 shows msg.obj as a toast, 2 ends the batch, 3 draws progress
				// from arg1, 4 removes the notification and 5 shows the unpacking state.
				switch (msg.what) {
				case 0:// toast
					Toast.makeText(context, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				case 2:// 下载结束，取消通知并停止服务
					download_precent = 0;
					nm.cancel(notificationId);
					stopSelf();
					break;
				case 3:// 更新状态栏下载进程
					views.setTextViewText(R.update_id.tvProcess, "已下载"
							+ msg.arg1 + "%");
					views.setViewVisibility(R.update_id.pbDownload, View.VISIBLE);
					views.setProgressBar(R.update_id.pbDownload, 100,
							msg.arg1, false);
					// downloadInfo holds the task's place in the batch, such as "2/5", which the
					// worker writes before reading the first chunk.
					views.setTextViewText(R.update_id.tvInfo, downloadInfo);
					notification.contentView = views;
					// Posting again with the same notificationId replaces the earlier notification
					// instead of adding a new one.
					nm.notify(notificationId, notification);
					break;
				case 4:// 取消状态栏下载进程
					nm.cancel(notificationId);
					break;
				case 5:// 更新为解压中状态
					views.setTextViewText(R.update_id.tvProcess, "解压中.....");
					views.setViewVisibility(R.update_id.pbDownload,
							View.INVISIBLE);
					notification.contentView = views;
					nm.notify(notificationId, notification);
					break;
				}
			}
		}
	}

}
