/*
 * Runs a background loop that drains a shared task list on the application object one JSON entry
 * at a time. Each entry is dispatched by its "what" code to caching installed apps, caching
 * contacts, or queueing role-action zip downloads for DownloadService. Entries are taken from the
 * end of the list, removed after they run, and put back once if the handler throws. The loop polls
 * every second while the list is empty and stops after exit clears isRun.
 */
package com.dalmelio.task;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.service.DownloadService;
import com.dalmelio.paipaikan.util.AppsUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.HttpUrlConnUtil;
import com.dalmelio.paipaikan.util.LinkManUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalThreadTask implements Runnable {
	private Context context;
	private GlobalApplication globalApplication;
	private boolean isRun = true;

	public LocalThreadTask(Context context) {
		this.context = context;
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
	}

	public void exit() {
		isRun = false;
	}

	@Override
	public void run() {
		while (isRun) {
			// Takes the newest entry without removing it; removal happens in the finally block
			// after the task runs.
			JSONObject jobj = getLocalTask(globalApplication.tasks);
			if (jobj == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}

			int what = 0;
			JSONObject params = null;
			int times = 0;
			try {
				// Missing keys fall back to what 0, no params and zero retries. A JSONException
				// leaves whatever values were read before it.
				what = jobj.has("what") ? jobj.getInt("what") : 0;
				params = jobj.has("params") ? jobj.getJSONObject("params") : null;
				times = jobj.has("times") ? jobj.getInt("times") : 0;
			} catch (JSONException e) {
			}
			boolean isDo = true;
			try {
				excuteTask(what, params);
			} catch (Exception e) {
				isDo = false;
			} finally {
				// Removal happens before any re-add, so a failed entry goes back to the end of the
				// list and is picked next. For example, times 0 fails and becomes 1, which is
				// re-added. A second failure makes it 2, and the entry is dropped.
				globalApplication.tasks.remove(jobj);
				if (!isDo) {
					times++;
					if (times <= 1) {
						try {
							jobj.put("times", times);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						globalApplication.tasks.add(jobj);
					}
				}
			}

		}
	}

	/**
	 * Returns the last element, so the list is consumed newest first. An empty or null list gives
	 * null.
	 */
	private JSONObject getLocalTask(ArrayList<JSONObject> tasks) {
		JSONObject result = null;
		if (tasks != null && tasks.size() > 0)
			result = tasks.get(tasks.size() - 1);
		return result;
	}

	/**
	 * 
	 * @param what
	 * <p>
	 * What | Task | Params <br>
	 * 0 | ExcuteSysApps | <br>
	 * 1 | ExcuteLinkman | <br>
	 * 2 | ExcuteDownloadRoleAction | <br>
	 */
	private void excuteTask(int what, JSONObject params) {
		// Case 2 catches its own exceptions, so only failures in cases 0 and 1 reach the retry
		// logic. An unknown code does nothing and its entry is removed as done.
		switch (what) {
		case 0:// 缓存系统已安装应用
			excuteSysApps(params);
			break;
		case 1:// 获取本地信息
			excuteLinkman(params);
			break;
		case 2:// 下载角色动作
			try {
				excuteDownloadRoleAction(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * 下载角色动作
	 * 
	 * @param params
	 * 
	 * @throws Exception
	 */
	private void excuteDownloadRoleAction(JSONObject params) throws Exception {
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		boolean isWifi = FunctionUtil.isWifiNetWork(context);
		boolean isDownloadRole = globalApplication.getBoolean("isDownloadRole");
		// Runs when the stored "isDownloadRole" flag is set or the device is on Wi-Fi; otherwise
		// no download is queued.
		if (isDownloadRole || isWifi) {
			JSONArray jarr = globalApplication.roleActions;
			JSONObject jobjInfo = globalApplication.roleInfo;// 角色对象
			String roleNum = jobjInfo.getString("roleNum");
			String filePath = globalApplication.rootPath;
			JSONArray downloadJarr = new JSONArray();
			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				if (jobj.getInt("state") == -1)
					continue;
				if("longclick".equals(jobj.getString("actionEvent")) && "001".equals(roleNum)){//点击事件不下载
					continue;
				}
				// Each action maps to a zip and an unpacked folder of the same base name. For
				// example, role "002" and action "wave" give rootPath/role/002/002_wave.zip and
				// the folder 002_wave beside it.
				File fileNameDirF = new File(filePath + "/role/" + roleNum + "/" + roleNum + "_" + jobj.getString("actionKey"));
				String fileName = filePath + "/role/" + roleNum + "/" + roleNum + "_" + jobj.getString("actionKey") + ".zip";
				File fileNameF = new File(fileName);
				// Zip and folder decide the case: neither means download; both means delete them
				// and download again; zip only means delete it and download again; folder only
				// means it is already unpacked and is skipped.
				if (!fileNameF.exists() && !fileNameDirF.exists()) {
					// 如果没有文件 下载
				} else if (fileNameF.exists() && fileNameDirF.exists()) {
					// 有压缩包，有目录
					File[] childs = fileNameDirF.listFiles();
					// Only the folder's direct children are deleted before the folder itself.
					for (int k = 0; k < childs.length; k++) {
						childs[k].delete();
					}
					fileNameDirF.delete();
					fileNameF.delete();
				} else if (fileNameF.exists() && !fileNameDirF.exists()) {
					// 有压缩包无目录
					fileNameF.delete();
				} else {
					// 无压缩包有目录，已解压，不下载
					continue;
				}
				String url = globalApplication.serverUrl + "res/roles/" + roleNum + "/" + roleNum + "_" + jobj.getString("actionKey") + ".zip";
				// Only actions whose URL passes checkConn are added, so the service receives just
				// the reachable files.
				if (HttpUrlConnUtil.checkConn(context, globalApplication.serverUrl, url)) {
					String saveFile = fileName;
					JSONObject jobjEle = new JSONObject();
					jobjEle.put("url", url);
					jobjEle.put("saveFile", saveFile);
					jobjEle.put("downloadName", jobj.getString("actionKey"));
					downloadJarr.put(jobjEle);
				}
			}
			// The whole batch goes to DownloadService as one JSON string extra, and the service is
			// not started when nothing was queued.
			if (downloadJarr.length() > 0) {
				Intent downloadIntent = new Intent(context, DownloadService.class);
				downloadIntent.putExtra("downloadJarr", downloadJarr.toString());
				context.startService(downloadIntent);
			}
		}
	}

	/**
	 * 缓存所有的系统程序
	 * 
	 * @param params
	 */
	private void excuteSysApps(JSONObject params) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		globalApplication.sysApps = AppsUtil.getAppInfo(context);
	}

	/**
	 * 缓存所有的联系人
	 */
	private void excuteLinkman(JSONObject params) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		globalApplication.linkmanList = LinkManUtil.getLinkMans(context);
	}

}
