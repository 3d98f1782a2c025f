/*
 * Runs a background service that starts a location task on its own thread when created, and
 * downloads a JSON list of files each time it is started. onStartCommand reads the list from the
 * "downloadJarr" extra and hands it to down. down queues one task per entry on a new single-thread
 * executor, so files from one command download one after another. Each task runs only on Wi-Fi and
 * skips a target file that already exists. It streams the body to disk, deletes a partly written
 * file on failure, and unpacks the result when its path ends in .zip or .ZIP.
 */
package com.dalmelio.paipaikan.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.UserConfigUtil;
import com.dalmelio.paipaikan.util.ZipUtil;
import com.dalmelio.task.PositionThreadTask;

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

/**
 * 下载任务
 * 
 */
public class YunService extends Service{
	private PositionThreadTask positionThreadTask = null;// 定位位置线程
	private Thread posThread = null;
	private GlobalApplication globalApplication;
	/**
	 * Replaced on every call to down, so each start command gets its own single worker thread and
	 * its entries run in list order.
	 */
	ExecutorService pool;
	/**
	 * Set by the worker thread to the file of the task now running, then read after the copy to
	 * decide whether to unzip.
	 */
	private File tempFile = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		globalApplication = (GlobalApplication) getApplication();
		// The location task lives for the whole service lifetime; onDestroy stops it.
		positionThreadTask = new PositionThreadTask(globalApplication);
		posThread = new Thread(positionThreadTask);
		posThread.start();

		SharedPreferences settings = getSharedPreferences("commonConfig",
				MODE_WORLD_WRITEABLE);
		@SuppressWarnings("unused")
		UserConfigUtil sysConfig = new UserConfigUtil(settings);
	}

	@Override
	public void onDestroy() {
		if (positionThreadTask != null) {
			// Asks the task to end, then interrupts its thread so a sleep or wait inside it is
			// woken.
			positionThreadTask.exit();
		}
		if (posThread != null) {
			posThread.interrupt();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		try{
			// Each array element must be an object with string fields url, downloadName and
			// saveFile. Text that is not a JSON array throws JSONException, which the catch below
			// swallows, so nothing is queued.
			String downloadJarrStr = intent.getStringExtra("downloadJarr");
			JSONArray downloadJarr = new JSONArray(downloadJarrStr);
			if(downloadJarr==null||downloadJarr.length()==0){
				
			}else{
				down(downloadJarr);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void down(JSONArray downloadJarr) {
		pool = Executors.newSingleThreadExecutor();
		try {
			for (int i = 0; i < downloadJarr.length(); ++i) {
				JSONObject downloadJobj = downloadJarr.getJSONObject(i);
				String url = downloadJobj.getString("url");
				String downloadName = downloadJobj.getString("downloadName");
				String saveFile = downloadJobj.getString("saveFile");
				downFile(url, downloadName, saveFile, i + 1,
						downloadJarr.length());
			}
			// Lets already queued tasks finish but accepts no new ones. If a JSONException stops
			// the loop early, this is skipped, and the entries queued so far still run.
			pool.shutdown();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void downFile(final String url, final String downloadName,
			final String saveFile, final int currIndex, final int totleCount) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// Wi-Fi is checked when the task runs, not when it is queued. Off Wi-Fi the entry
				// is dropped with no retry.
				if (FunctionUtil.isWifiNetWork(globalApplication)) {
					File partFile = null;
					try {
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet request = new HttpGet(url);

						HttpResponse response = httpClient.execute(request);
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						if (is != null) {
							tempFile = new File(saveFile);
							// An existing file is left untouched and not unzipped again, because
							// return exits before the zip step.
							if (tempFile.exists()) {
								return;
							}
							if (!tempFile.getParentFile().exists()) {
								tempFile.getParentFile().mkdirs();
							}
							tempFile.createNewFile();
							// Marks the file as incomplete so the catch deletes only a partial
							// download. It is cleared once every stream is closed.
							partFile = tempFile;
							BufferedInputStream bis = new BufferedInputStream(is);
							FileOutputStream fos = new FileOutputStream(tempFile);
							BufferedOutputStream bos = new BufferedOutputStream(
									fos);
							long total = 0;
							int c = 0;
							byte[] buf = new byte[1024];
							while ((c = bis.read(buf)) != -1) {
								bos.write(buf, 0, c);
								total = total + c;
								try {
									// A 10 ms pause per chunk of up to 1024 bytes allows at most
									// about 100 chunks a second, so throughput stays under roughly
									// 100 KB/s.
									Thread.sleep(10); // 线程暂停10毫秒
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							bos.flush();
							bos.close();
							fos.flush();
							fos.close();
							is.close();
							bis.close();
							partFile = null;
						}
						if (tempFile.exists()) {
							// Only these two spellings count, so a name ending in ".Zip" is kept
							// as is and not unpacked.
							if (tempFile.getAbsolutePath().endsWith(".zip")
									|| tempFile.getAbsolutePath()
											.endsWith(".ZIP")) {
								ZipUtil.upZipFile(globalApplication,
										tempFile.getAbsolutePath(), true, true);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						if (partFile != null && partFile.exists()) {
							partFile.delete();
						}
					}
				}
			}
		});
	}
}
