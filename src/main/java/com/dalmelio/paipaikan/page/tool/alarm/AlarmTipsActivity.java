/*
 * Screen shown for an alarm, either when it fires or, with isAutoShow false, when opened directly.
 * It reads the AlarmVO extra and shows its remark. For an auto-shown alarm with a date, it marks
 * the row unavailable on open, and deletes the row and cancels its system alarm on finish. Stop
 * cancels the pending broadcast and closes. Skip opens either the index screen, with the alarm
 * stored in globalApplication, or the alarm's own target: a web page for URLs, otherwise the
 * result of a search request passed to IntentUtil.
 */
package com.dalmelio.paipaikan.page.tool.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.IndexActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseActivity;
import com.dalmelio.paipaikan.service.AlarmReceiver;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.vo.AlarmVO;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹钟提醒页面
 */
public class AlarmTipsActivity extends BaseActivity {

	private Button skip_btn, stop_btn;
	private TextView remark_tv;

	private AlarmVO alarmVO = null;
	private AlarmManage alarmManage;
	/**
	 * A missing extra counts as auto-shown, which enables the one-time cleanup in initData and
	 * finish.
	 */
	private boolean isAutoShow=true;//是否是自动弹出的
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_remind);
		
		isSetBg=false;

		getViewFromPage();

		initPage();

		setEvent();
	}

	@Override
	protected void initPage() {
		super.initPage();
		isAutoShow=getIntent().getBooleanExtra("isAutoShow", true);
		alarmManage = new AlarmManage(context);
		if (getIntent().hasExtra("alarmVO")) {
			alarmVO = (AlarmVO) getIntent().getSerializableExtra("alarmVO");
			initData(alarmVO);
		}

	}

	@Override
	protected void getViewFromPage() {
		skip_btn = (Button) findViewById(R.id.skip_btn);
		stop_btn = (Button) findViewById(R.id.stop_btn);
		remark_tv = (TextView) findViewById(R.id.remark_tv);
	}

	@Override
	protected void setEvent() {
		stop_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 关闭当次闹钟
				if (!TextUtils.isEmpty(alarmVO.date)) {
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					Intent intent = new Intent(context, AlarmReceiver.class);
					// Request code innerId and the AlarmReceiver target match what YZLAlarmManage
					// used, and extras do not affect intent matching, so this cancels that alarm.
					PendingIntent pi = PendingIntent.getBroadcast(context, alarmVO.innerId, intent, 0);
					am.cancel(pi);
				}
				finish();
			}
		});

		skip_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the main screen is not running, the alarm is handed over under the key
				// "alarmVO" instead of being followed here.
				if (!globalApplication.isMainRun) {
					globalApplication.put("alarmVO", alarmVO);
					startActivity(new Intent(context, IndexActivity.class));
				} else{
					skip(alarmVO);
				}
				finish();
			}
		});

	}

	private void skip(AlarmVO vo) {
		if (!TextUtils.isEmpty(vo.resultUrl)
				&& (vo.resultUrl.startsWith("http://") || vo.resultUrl.startsWith("https://") || vo.resultUrl
						.startsWith("www"))) {// 网址
			Intent intent = new Intent(context, WebPageActivity.class);
			JSONObject allJsonResult = new JSONObject();
			try {
				allJsonResult.put("resultUrl", vo.resultUrl);
			} catch (JSONException e1) {
			}
			intent.putExtra("allJsonResult", allJsonResult.toString());
			startActivity(intent);
		} else {
			// An empty yideCondition passes a null condition. A JSONException leaves params
			// without reqJson.
			HashMap<String, Object> params = new HashMap<String, Object>();
			JSONObject condition = null;
			try {
				if (!TextUtils.isEmpty(vo.yideCondition))
					condition = new JSONObject(vo.yideCondition);
				params.put("reqJson", globalApplication.getComReqJson(
						vo.appNum, vo.webSiteNum, vo.keyWord, condition, "keyword").toString());
			} catch (JSONException e1) {
			}
			SearchReqTask searchReqTask = new SearchReqTask(
					"common/generalPage.action", context, params, false);
			searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

				@Override
				public void loadComplete(String result) {
					// An empty result is ignored. A missing resJson or any failure while starting
					// the target shows a toast.
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jObj = new JSONObject(result);
							String resJson = jObj.getString("resJson");
							IntentUtil.startIntentBySkip(context, resJson);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(context, "跳转出错", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			});
			searchReqTask.execute();
		}
	}

	@Override
	public void finish() {
		// Every exit dereferences alarmVO, so the screen relies on the alarmVO extra being
		// present.
		if(isAutoShow&&!TextUtils.isEmpty(alarmVO.date)){
			alarmManage.alarmDao.delete(alarmVO.innerId);
			alarmManage.alarmManage.deleteAlarm(alarmVO.innerId);
		}
		super.finish();
	}

	private void initData(AlarmVO vo) {
		if (vo != null) {
			remark_tv.setText(vo.remark);
			// Setting isAvailable to 0 means a later YZLAlarmManage.setAlarm for this alarm
			// returns 2 without scheduling it.
			if(isAutoShow&&!TextUtils.isEmpty(vo.date)){
				vo.isAvailable=0;
				alarmManage.alarmDao.update(vo);
			}
		}
	}

}
