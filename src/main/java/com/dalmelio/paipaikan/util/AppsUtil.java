/*
 * Lists launcher activities, filters them by a search text with looser and looser matching, and
 * opens a chosen one. Each row is an Object[4] of icon Drawable, label, package name and activity
 * class name. The filter reuses the list cached in GlobalApplication.sysApps when there is one,
 * and only builds a fresh list when the cache is null.
 */
package com.dalmelio.paipaikan.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.dalmelio.paipaikan.page.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

public class AppsUtil {
	public static ArrayList<Object[]> getAppInfo(Context context) {
		ArrayList<Object[]> al = new ArrayList<Object[]>();
		PackageManager pm = context.getPackageManager();
		Intent it = new Intent("android.intent.action.MAIN", null);
		it.addCategory("android.intent.category.LAUNCHER");
		List<ResolveInfo> apps = pm.queryIntentActivities(it, 0);
		for (int i = 0; i < apps.size(); i++) {
			ActivityInfo ai = apps.get(i).activityInfo;
			Object[] objs = new Object[4];
			objs[0] = ai.loadIcon(pm);
			objs[1] = ai.loadLabel(pm).toString();
			objs[2] = ai.applicationInfo.packageName;
			objs[3] = ai.name;
			al.add(objs);
		}
		return al;
	}

	/**
	 * Case-insensitive substring test. Only the search text is trimmed, so " Camera " matches the
	 * label "camera pro". An empty search text matches every label.
	 */
	private static boolean contain(String str, String appName) {
		str = str.toLowerCase();
		appName = appName.trim().toLowerCase();
		if (str.equals(appName)) {
			return true;
		} else {
			return str.contains(appName);
		}
	}

	// 根据应用名称来筛选
	public static ArrayList<Object[]> getAppInfoByAppNameIn(Context context,
			String appName) {
		ArrayList<Object[]> appList = new ArrayList<Object[]>();
		GlobalApplication globalApplication = (GlobalApplication) context
				.getApplicationContext();
		ArrayList<Object[]> sysApps1;
		if (globalApplication.sysApps == null) {
			sysApps1 = getAppInfo(context);
		} else {
			sysApps1 = globalApplication.sysApps;
		}
		if (sysApps1 != null) {
			int appCount = sysApps1.size();
			for (int i = 0; i < appCount; i++) {
				Object[] obj = sysApps1.get(i);
				String sysAppName = String.valueOf(obj[1]);
				if (contain(sysAppName, appName)) {
					appList.add(obj);
				}
			}
			// Fallback when no label contains the whole text. Any app whose label holds at least
			// one of its characters is kept, so "相机" matches a label with 相 or 机. This pass is
			// case-sensitive and untrimmed, and the break keeps an app from being added twice.
			if (appList.size() == 0) {
				for (int i = 0; i < appCount; i++) {
					Object[] obj = sysApps1.get(i);
					String sysAppName = String.valueOf(obj[1]);
					for (int j = 0; j < appName.length(); j++) {
						if (sysAppName.contains(appName.substring(j, j + 1))) {
							appList.add(obj);
							break;
						}
					}
				}
			}
			if (appList.size() == 0) {
				// Returns the source list itself, possibly the cached sysApps object, not a copy,
				// so a caller that edits it also changes the cache.
				appList = sysApps1;
			}
			return appList;
		}
		return null;
	}

	public static void openApp(Context context, String pack, String activity) {
		// An empty package or activity name silently does nothing.
		if(TextUtils.isEmpty(pack)||TextUtils.isEmpty(activity)){
		}else{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(pack, activity);
			intent.setComponent(cn);
			context.startActivity(intent);
		}
	}
}
