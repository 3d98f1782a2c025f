/*
 * Runs the app's splash screen: it plays a start-up sound, checks the network, sends one
 * initialization request to the server, stores the returned settings, and then opens either the
 * main page or the feature introduction. The sound, the server reply, the version prompt and the
 * no-network path each set their own boolean gate. Each path then calls skip(), which moves on
 * only once every gate is open. A message posted 8 seconds after the request forces all gates
 * open, so navigation still happens if any path stalls. finish() marks the activity as done and
 * cancels that message, so the screen navigates away at most once.
 */
package com.dalmelio.paipaikan.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.dalmelio.paipaikan.dialog.DailogInterface;
import com.dalmelio.paipaikan.page.base.BaseActivity;
import com.dalmelio.paipaikan.page.setting.FunctionInfoActivity;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmManage;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.DialogUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.LocationHelper;
import com.dalmelio.task.SearchReqTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends BaseActivity {

	String localIndexImageBg = "";// 本地闪屏背景
	/**
	 * Created in initPage before any server work, because initServerData reads the last alarm id
	 * from it and skip() schedules today's alarms through it.
	 */
	AlarmManage alarmManage = null;
	private boolean isRingComplate = false;// 提示音是否播放完毕
	private boolean isInitServerComplate = false; // 是否已经调用过服务器初始化
	private boolean isNetwork = true; // 网路是否正常
	/**
	 * Starts true so the version gate is open by default; it is closed only when the wifi version
	 * check reports a newer build.
	 */
	private boolean isNewVersionComplate = true;// 新版本提示是否已查看
	private boolean isFinish = false;// 是否已退出
	private boolean isRingPrompted = false;// 提示音逻辑是否已执行

	/**
	 * Created in initRing; skip() releases it and sets it to null, which is why every later
	 * start() call checks for null first.
	 */
	private MediaPlayer mediaPlayerSound = null;

	// 8秒钟后执行跳转
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Opening every gate here lets skip() pass its checks even if the server, sound or
			// version dialog never answered.
			isInitServerComplate = true;
			isRingComplate = true;
			isNetwork = true;
			isNewVersionComplate = true;
			isFinish = false;
			// bHasSkip is set inside skip() just before navigating, so a timer that fires after
			// navigation does nothing.
			boolean bHasSkip = globalApplication.getBoolean("bHasSkip");
			if (!bHasSkip) {
				skip();
			}
			return false;
		}

	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		getViewFromPage();
		initPage();

	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
	}

	@Override
	protected void initPage() {
		super.initPage();
		initRing();
		alarmManage = new AlarmManage(context);
		isNetwork = ComUtil.netWorkStatus(context);
		localIndexImageBg = globalApplication.getByStore("localIndexImageBg");// 获得背景图
		if (isNetwork) {
			init();
		} else {
			// When the user later returns, init() reads this false value and goes straight to
			// skip() without contacting the server.
			isNetwork = false;
			new AlertDialog.Builder(context)
					.setTitle("网络不可用")
					.setIcon(R.drawable.icon)
					.setNeutralButton("设置",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// Request code 0 returns through onActivityResult, whose else
									// branch calls init() again.
									startActivityForResult(new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS),
											0);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									init();
								}
							}).show();
		}
	}

	private void init() {
		if (!isNetwork) {
			skip();// 跳过
		} else {
			initLocalInfo();
			initServerData();
		}
	}

	/**
	 * 初始化本地数据
	 */
	private void initLocalInfo() {

		if (globalApplication.bMapManager != null) {
			globalApplication.bMapManager.start();
		}
		try {
			LocationHelper locationHelper = LocationHelper.getInstance(this);
			locationHelper.getCurrentLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Restores the saved login flag, so the next screen starts with the previous session's
		// login state.
		globalApplication.isLogon = globalApplication
				.getBoolByStore("saveLogon");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 10 is the version-update return, which reopens the version gate; any other code,
		// such as 0 from the wireless settings screen, restarts init().
		if (requestCode == 10) { 
			isNewVersionComplate = true;
			skip();// 跳过
		} else {
			init();
		}
	}

	/**
	 * Builds one JSON request from the stored user, location, role and alarm state and posts it as
	 * the reqJson parameter to common/initClient.action. An empty reply triggers one retry against
	 * the backup server. A parsed reply updates stored settings, role data and alarms before it
	 * decides between skipping and checking for a new version. Each call, the retry included, also
	 * posts a fresh 8-second fallback message.
	 */
	private void initServerData() {

		JSONObject reqObj = new JSONObject();
		String roleNum = "";
		try {

			reqObj.put("userName", globalApplication.username);
			reqObj.put("target", globalApplication.target);
			reqObj.put("cityName", globalApplication.cityName);
			reqObj.put("searchIp", globalApplication.searchIP);
			reqObj.put("mobileType", "android");

			reqObj.put("jd", globalApplication.jd);
			reqObj.put("wd", globalApplication.wd);

			reqObj.put("getClocks", "yes");

			// 角色信息
			JSONObject ss = globalApplication.roleInfo;
			if (ss.has("roleNum")) {
				roleNum = ss.getString("roleNum");
			} else {
				// With no stored role, the request falls back to role 001 and also sets getHellos
				// below, so the server sends greeting texts along with the role data.
				roleNum = "001";// 保证有此项
			}
			if (ss.has("actionVersionCode")) {
				reqObj.put("actionVersionCode", ss.getInt("actionVersionCode"));
			}
			reqObj.put("roleNum", roleNum);
			if (!ss.has("roleNum")) {// 如果没有角色数据获取
				reqObj.put("getHellos", "yes");
			}
			// 闹钟最后ID
			reqObj.put("lastInnerId", alarmManage.alarmDao.getServerLastInnerId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String currentRoleNum = roleNum;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask task = new SearchReqTask("common/initClient.action",
				IndexActivity.this, params, false);
		task.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

			@Override
			public void loadComplete(String jsonResult) {

				
				String server_url2 = context.getString(R.string.server_url2);
				// 加载后台失败
				if (TextUtils.isEmpty(jsonResult)) {
					// 已是备用服务器时不再重试
					if (server_url2.equals(globalApplication.serverUrl)) {
						isInitServerComplate = true;// 已调用服务器接口
						skip();
						return;
					} else {
						// 请求第２服务器
						globalApplication.serverUrl = server_url2;
						initServerData();
						return;
					}
				} else {
					JSONObject resObj = new JSONObject();

					try {
						JSONObject errJObj = new JSONObject(jsonResult);
						// The payload is a JSON string nested inside the resJson field, so it is
						// parsed twice; a missing field makes getString/getInt throw, which lands
						// in the catch below and still calls skip().
						String resJSONStr = errJObj.getString("resJson");
						resObj = new JSONObject(resJSONStr);

						globalApplication.put("currentVersionCode",
								resObj.getInt("androidVersionCode"));

						globalApplication.put("updateTips", resObj.has("updateTips") ? resObj
								.getString("updateTips") : "");

						String serverIndexImageBg = resObj
								.getString("indexImageBg");

						globalApplication.saveByStore("localIndexImageBg",
								serverIndexImageBg);

						// A result-set target from the server is adopted only when none is stored
						// locally, so an existing target is never overwritten.
						if (TextUtils.isEmpty(globalApplication.target)) {
							// 初始化结果集ID
							String target = resObj.getString("target");
							globalApplication.target = target;
							globalApplication.setLocalUserParams(target);
							globalApplication.saveByStore("target", target);
						}
						// 新浪
						globalApplication.saveByStore("sinaKey",
								resObj.getString("sinaKey"));
						globalApplication.saveByStore("sinaBackUrl",
								resObj.getString("sinaBackUrl"));

						// An empty or absent serverUrl keeps the current URL, for example the
						// backup one chosen after a failed first attempt.
						String serverUrl = resObj.has("serverUrl") ? resObj
								.getString("serverUrl") : "";
						if (!TextUtils.isEmpty(serverUrl)) {
							globalApplication.serverUrl = serverUrl;
						}
						
						String serverApikey = resObj.has("apikey") ? resObj
								.getString("apikey") : "";
						if (!TextUtils.isEmpty(serverApikey)) {
							globalApplication.saveByStore("apikey", serverApikey);
							// Constant.apikey is updated too, so code in this process uses the new
							// key without reloading storage.
							Constant.apikey = serverApikey;
						}

						JSONArray roleActions = resObj.has("roleActions") ? resObj
								.getJSONArray("roleActions") : new JSONArray();
						globalApplication.hello = resObj.has("hello") ? resObj
								.getString("hello") : "";
						JSONArray hellos = resObj.has("hellos") ? resObj
								.getJSONArray("hellos") : new JSONArray();

						JSONArray clocks = resObj.has("clocks") ? resObj
								.getJSONArray("clocks") : null;

						if (clocks != null) {
							alarmManage.saveAlarmByJArr(clocks);
						}

						// An empty or missing roleActions list keeps the current role data; skip()
						// then falls back to the built-in resources if none is loaded.
						if (roleActions.length() != 0) {
							int actionVersionCode = resObj
									.has("actionVersionCode") ? resObj
									.getInt("actionVersionCode") : -1;
							setRole(currentRoleNum, roleActions, hellos,
									actionVersionCode);
						}

						// The version check runs only on wifi; on other networks the server gate
						// opens at once.
						if (!FunctionUtil.isWifiNetWork(context)) {
							isInitServerComplate = true;// 已调用服务器接口
							skip();
						} else {
							// wifi环境下检查更新
							int androidVersionCode = resObj
									.has("androidVersionCode") ? resObj
									.getInt("androidVersionCode") : 0;
							String updateTips = resObj.has("updateTips") ? resObj
									.getString("updateTips") : "";
							// 版本检测后，去下载新版本，或跳转
							boolean isVersionNew = FunctionUtil.checkVersion(
									IndexActivity.this,
									globalApplication.serverUrl,
									androidVersionCode, updateTips,
									new DailogInterface() {

										@Override
										public void selectedYesExcute() {
											isInitServerComplate = true;
											// Choosing Yes leaves the version gate closed, so this
											// skip() does nothing; only onActivityResult with
											// request code 10 or the 8-second timer can reopen it.
											isNewVersionComplate = false;
											skip();

										}

										@Override
										public void selectedNoExcute() {
											isInitServerComplate = true;
											isNewVersionComplate = true;
											skip();

										}

										@Override
										public void backExcute() {
											isInitServerComplate = true;
											isNewVersionComplate = true;
											skip();
										}

									});
							// A new version keeps the gate closed until a dialog callback runs;
							// with no new version, navigation goes ahead right away.
							if (isVersionNew) {
								isNewVersionComplate = false;
							} else {
								isInitServerComplate = true;// 已调用服务器接口
								skip();
							}
						}

					} catch (Exception e1) {
						isInitServerComplate = true;// 已调用服务器接口
						skip();
						e1.printStackTrace();
					}

				}
			}

		});
		task.execute();

		handler.sendEmptyMessageDelayed(0, 1000 * 8);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The ring prompt runs on the first focus gain only.
		if (hasFocus && !isRingPrompted) {
			isRingPrompted = true;
			playOpenSoftRing();
		}

	}

	// 启动软件提示音
	private void playOpenSoftRing() {

		boolean isMute = globalApplication.isMute();
		if (isMute) {
			skip();// 跳过
		} else {

			// 是否声音提示
			boolean isStartRing = false;
			// A missing isStartRing setting counts as enabled and also marks the ring as finished,
			// so on first use skip() does not wait for the sound to end.
			if (globalApplication.setObj.has("isStartRing")) {
				try {
					isStartRing = globalApplication.setObj
							.getBoolean("isStartRing");
				} catch (JSONException e1) {
				}
			} else {
				isStartRing = true;
				isRingComplate = true;
			}

			if (!isStartRing) {
				isRingComplate = true;// 是否播放完毕设置
				skip();
			} else {
				// 是否已设置静音时间段
				boolean isTimeMute = false;
				if (globalApplication.setObj.has("isTimeMute")) {
					try {
						isTimeMute = globalApplication.setObj
								.getBoolean("isTimeMute");
					} catch (JSONException e1) {
					}
				}

				Date date = new Date();
				String c = date.getHours() + "";
				String cm = date.getMinutes() + "";
				// Hours and minutes are zero-padded, so text comparison follows clock order; for
				// example, 7:05 becomes 07:05 and sorts before 21:30.
				if (date.getHours() >= 0 && date.getHours() <= 9) {
					c = "0" + c;
				}
				if (date.getMinutes() >= 0 && date.getMinutes() <= 9) {
					cm = "0" + cm;
				}
				c = c + ":" + cm;
				final String start = getResources().getString(
						R.string.minute_starttime);
				final String end = getResources().getString(
						R.string.minute_endtime);
				// 静音时间段可跨越午夜
				if (isTimeMute || !(c.compareTo(start) >= 0
						|| c.compareTo(end) <= 0)) {
					if (mediaPlayerSound != null) {
						mediaPlayerSound.start();
					}
				} else {
					new AlertDialog.Builder(context)
							.setTitle("温馨提示")
							.setMessage("静音时间段" + start + "-" + end)
							.setIcon(R.drawable.icon)
							.setNeutralButton("设置",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											try {
												globalApplication.setObj.put(
														"isTimeMute", true);
												globalApplication.setObj.put(
														"muteStartTime", start);
												globalApplication.setObj.put(
														"muteEndTime", end);
											} catch (JSONException e) {
											}
											// 持久化设置处理
											globalApplication.saveByStore(
													"setObj",
													globalApplication.setObj
															.toString());
											// Saving the mute period counts as the ring having
											// finished, because no sound is played on this path.
											isRingComplate = true;
											skip();
										}
									})
							.setNegativeButton(
									"取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
											if (mediaPlayerSound != null) {
												mediaPlayerSound.start();
											}
										}
									}).show();
				}
			}
		}
	}

	// 初始化提示音
	private void initRing() {

		mediaPlayerSound = MediaPlayer.create(this, R.raw.init);
		mediaPlayerSound
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// Completion and error both mark the ring as finished, so a sound that
						// fails to play cannot block navigation.
						isRingComplate = true;// 是否播放完毕设置
						skip();

					}

				});
		mediaPlayerSound.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				isRingComplate = true;// 是否播放完毕设置
				skip();
				return false;
			}
		});

	}

	/**
	 * The only exit from this screen. It runs only when the activity is not finishing, the version
	 * prompt is settled, the ring has finished or the app is muted, and the server call is done or
	 * there is no network. Several callbacks call it, so most calls return early until the last
	 * gate opens.
	 */
	private void skip() {
		if (!isFinish && isNewVersionComplate
				&& (globalApplication.isMute() || isRingComplate)
				&& (!isNetwork || isInitServerComplate)) {

			globalApplication.initLongRequest();

			// A stored value of -1 jumps straight to 1; otherwise it adds 1. For example, -1 or 0
			// both become 1, which opens the feature introduction, while 1 becomes 2, which opens
			// the main page.
			if (globalApplication.useTimes == -1) {
				globalApplication.useTimes = globalApplication.useTimes + 2;
				globalApplication.saveByStore("useTimes",
						globalApplication.useTimes);
			} else {
			    globalApplication.useTimes = globalApplication.useTimes + 1;
				globalApplication.saveByStore("useTimes",
						globalApplication.useTimes);
			}

			// 当日闹钟
			alarmManage.setAlarmServer();

			try {

				// 请求上传任务
				globalApplication.tasks = new ArrayList<JSONObject>();
				JSONObject jobj = new JSONObject();
				jobj.put("what", 0);
				globalApplication.tasks.add(jobj);

				JSONObject jobj3 = new JSONObject();
				jobj3.put("what", 2);
				globalApplication.tasks.add(jobj3);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (mediaPlayerSound != null) {
				mediaPlayerSound.release();
				mediaPlayerSound = null;
			}

			// When no role menu came from the server or storage, the built-in role actions, role
			// info and greetings from string resources are loaded, so the next page always has a
			// menu.
			if (globalApplication.roleActions == null
					|| globalApplication.roleActions.length() == 0) {
				try {
					globalApplication.roleActions = new JSONArray(
							getResources().getString(R.string.role_actions));
					globalApplication.roleInfo = new JSONObject(getResources()
							.getString(R.string.role_info));
					globalApplication.roleNum = globalApplication.roleInfo
							.getString("roleNum");
					globalApplication.hellos = new JSONArray(getResources()
							.getString(R.string.role_hellos));
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			globalApplication.put("bHasSkip", true);
			// 跳转
			if (globalApplication.useTimes > 1) {
				Intent intent = new Intent(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);// 前往主页
				// finish() is overridden below to set isFinish, which closes the first gate for
				// any callback that arrives later.
				finish();
			} else {
				Intent intent = new Intent(context,
						FunctionInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("dialogStyle", false);
				startActivity(intent);// 前往功能介绍
				finish();
			}
		}
	}

	public void finish() {
		// Set before super.finish() so that late callbacks (ring completion, dialogs) fail the
		// isFinish gate and don't start a second activity; the timer, which would open every
		// gate, is removed.
		isFinish = true;
		handler.removeMessages(0);
		super.finish();
	}
	
	/**
	 * Builds a new roleInfo for the given role, so the description check never finds a value and
	 * always takes the string resource. The role info is stored as nowRoleInfo, the greetings as
	 * nowRoleHellos, and the actions under the role number plus _roleActions, for example
	 * 001_roleActions.
	 */
	private void setRole(String roleNum, JSONArray roleActions,
			JSONArray hellos, int actionVersionCode) throws JSONException {

		JSONObject roleInfo = new JSONObject();
		roleInfo.put("roleNum", roleNum);
		// -1 means the server sent no actionVersionCode; leaving it out lets the next
		// initServerData request omit that field as well.
		if (actionVersionCode != -1) {
			roleInfo.put("actionVersionCode", actionVersionCode);// 为-1不保存
		}
		// 角色描述

		roleInfo.put(
				"description",
				roleInfo.has("description") ? roleInfo.getString("description")
						: getResources().getString(R.string.role_description));

		// 当前角色
		globalApplication.roleNum = roleNum;
		globalApplication.roleInfo = roleInfo;
		globalApplication.saveByStore("nowRoleInfo", roleInfo.toString());
		// 当前菜单
		globalApplication.roleActions = roleActions;
		globalApplication.saveByStore(roleInfo.getString("roleNum")
				+ "_roleActions", roleActions.toString());

		// 当前提示语
		globalApplication.hellos = hellos;
		globalApplication.saveByStore("nowRoleHellos", hellos.toString());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// The exit helper runs first, and the Back key is then still passed on to the default
			// handling.
			DialogUtil.exitHomeNoTip(this, globalApplication, false);

		}

		return super.onKeyDown(keyCode, event);
	}

}
