/*
 * Handles alarm broadcasts in two ways, chosen by the boolean extra isSoftServer. When it is true,
 * the receiver only asks the server for new reminder clocks and stores them through AlarmManage.
 * Otherwise it reads the AlarmVO extra and drops the alarm if its repeatWeek string is set but
 * lacks today's weekday digit. If the alarm is kept, it opens AlarmTipsActivity for type 2 (only
 * when the app's isRemind setting is on) or AlarmActivity for type 1. The Context and AlarmManage
 * saved in onReceive are what reqTipsFromServer and its callback use later, so onReceive must set
 * them first.
 */
package com.dalmelio.paipaikan.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmActivity;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmManage;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmTipsActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.vo.AlarmVO;
import com.dalmelio.task.SearchReqTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序启动完成，开启一个 server 。用于初始化闹钟。
 * 接收闹钟发出的广播，并从广播内部获得数据进行显示。 显示后，再根据该闹钟的所需进行更新。
 */

public class AlarmReceiver extends BroadcastReceiver {
	private AlarmManage alarmManage;
	private AlarmVO vo;
	private Context context;
	/**
	 * Starts true and is only ever set to false by the weekday check; a false value stops both
	 * alarm types from opening an activity.
	 */
	private boolean excute = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		alarmManage = new AlarmManage(context);
		boolean isSoftServer = intent.getBooleanExtra("isSoftServer", false);
		if (isSoftServer) {// 程序初始化打开service后，获取服务器提醒
			reqTipsFromServer();
		} else {// 加载提醒
			vo = (AlarmVO) intent.getSerializableExtra("alarmVO");
			if (vo != null) {
				String repeatWeek = vo.repeatWeek;
				// An empty repeatWeek, or the literal text "null", means the alarm is not limited
				// to certain days.
				if (!TextUtils.isEmpty(repeatWeek)
						&& !"null".equals(repeatWeek)) {
					// getWeek returns the weekday name in Chinese form, which is mapped to the
					// digits 1 (Monday) through 7 (Sunday) to match repeatWeek.
					String currentWeek = getWeek();
					if ("星期一".equals(currentWeek)) {
						currentWeek = "1";
					} else if ("星期二".equals(currentWeek)) {
						currentWeek = "2";
					} else if ("星期三".equals(currentWeek)) {
						currentWeek = "3";
					} else if ("星期四".equals(currentWeek)) {
						currentWeek = "4";
					} else if ("星期五".equals(currentWeek)) {
						currentWeek = "5";
					} else if ("星期六".equals(currentWeek)) {
						currentWeek = "6";
					} else if ("星期日".equals(currentWeek)) {
						currentWeek = "7";
					}

					// This is a substring test: on Wednesday currentWeek is "3", so a repeatWeek
					// of "135" keeps the alarm and "246" suppresses it.
					if (!repeatWeek.contains(currentWeek)) {
						excute = false;
					}
				}
				if (excute) {
					if (vo.alarmType == 2) {
						GlobalApplication globalApplication = (GlobalApplication) context.getApplicationContext();
						boolean isRemind = false;
						// A missing key, or a read failure swallowed by the catch, leaves isRemind
						// false, so the tip is not shown.
						try {
							if (globalApplication.setObj.has("isRemind")) {
								isRemind = globalApplication.setObj
										.getBoolean("isRemind");
							} else {
								isRemind = false;
							}
						} catch (Exception e) {
						}
						if (isRemind) {
							// The activity below is started right after the request is issued;
							// this method does not wait for the server's reply.
							reqTipsFromServer();
							// The incoming intent is reused, so any other extras it carried go
							// along to the activity; FLAG_ACTIVITY_NEW_TASK is needed because a
							// receiver's context is not an activity.
							intent.setClass(context,
									AlarmTipsActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("setAlarm", false);
							intent.putExtra("alarmVO", vo);
							intent.putExtra("dialogStyle", true);
							context.startActivity(intent);
						}
					} else if (vo.alarmType == 1) {
						intent.setClass(context, AlarmActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("setAlarm", false);
						intent.putExtra("alarmVO", vo);
						intent.putExtra("dialogStyle", true);
						context.startActivity(intent);
					}
				}
			}
		}

	}

	/**
	 * 获得星期
	 */
	private String getWeek() {
		Calendar c = Calendar.getInstance();
		Date now = new Date();
		c.setTime(now);
		// Locale.CHINA makes the full weekday name come out in the Chinese form that onReceive
		// compares against.
		String mWay = new SimpleDateFormat("EEEE", Locale.CHINA).format(c.getTime());
		return mWay;
	}

	/**
	 * 请求服务器提醒讯息，请求成功以后存入本地。如果请求失败，忽略。
	 */
	private void reqTipsFromServer() {
		// When ComUtil.netWorkStatus reports no connection, nothing is requested and the stored
		// alarms stay unchanged.
		if (ComUtil.netWorkStatus(context)) {
			// 请求服务器数据，并且将数据存入本地
			HashMap<String, Object> params = new HashMap<String, Object>();
			JSONObject reqObj = new JSONObject();
			try {
				reqObj.put("getClocks", "yes");
				// The last server inner id held by the local alarm database is sent along with
				// getClocks.
				reqObj.put("lastInnerId",
						alarmManage.alarmDao.getServerLastInnerId());
			} catch (JSONException e1) {

				e1.printStackTrace();
			}
			params.put("reqJson", reqObj.toString());

			SearchReqTask searchReqTask = new SearchReqTask(
					"common/initClientData.action",
					context, params, false);
			searchReqTask
					.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

						@Override
						public void loadComplete(String result) {
							if (!TextUtils.isEmpty(result)) {
								try {
									JSONObject resObj = new JSONObject(result);
									// The reply wraps its payload as a JSON string under resJson,
									// so that string is parsed a second time.
									resObj = new JSONObject(
											resObj.getString("resJson"));
									JSONArray array = null;
									if (resObj.has("clocks")) {
										array = resObj.getJSONArray("clocks");
									}

									// When the payload has no clocks key, array stays null and is
									// still passed to saveAlarmByJArr; parse errors are printed
									// and the reply is dropped.
									alarmManage.saveAlarmByJArr(array);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
			searchReqTask.execute();
		}
	}

}
