/*
 * Holds process-wide state that the app's activities share: one MediaPlayer for speech and sound,
 * the local question-and-answer message list and its upload, an in-memory key-value map layered
 * over SharedPreferences, and a background polling loop. A question goes from startThread to a
 * MessageVO saved by MessageDao, then submitMsg uploads it; the reply fills the message, notifies
 * the submit listener and can start downloadTTSAndPlay. playText, playfile and
 * playfileNoActionChange all reuse mediaPlayerSound, and isTextPlayer tells them whether the
 * current player may be reused or must be rebuilt. Polling starts at initLongRequest; serverThread
 * and realNetReq then call each other, and results go through handler to sendLetter and the
 * LetterListeners. onCreate must run before any ByStore method, because it creates configUtil.
 */
package com.dalmelio.paipaikan.page;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.dalmelio.paipaikan.dao.MessageDao;
import com.dalmelio.paipaikan.dao.MsgsDao;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.UserConfigUtil;
import com.dalmelio.paipaikan.vo.MessageVO;
import com.dalmelio.task.DownLoadFileTask;
import com.dalmelio.task.LocalThreadTask;
import com.dalmelio.task.SearchReqTask;
import com.dalmelio.task.SearchReqTaskForMessage;
import com.weibo.sina.SinaWeiboManage;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalApplication extends Application {
	/**
	 * Base directory on external storage; downloaded sounds are cached under its /roleActionSound
	 * and /tts subfolders, with names built from an MD5 of the request URL.
	 */
	public final String rootPath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/yunzhuli";// 软件根目录
	private UserConfigUtil configUtil = null;
	public String serverUrl = "";
	
	public MediaPlayer mediaPlayerSound = null;// 声音播放
	/**
	 * True when mediaPlayerSound was built by playfile, whose listeners also call the text-play
	 * callback. playfile reuses only such a player for a file path. playfileNoActionChange
	 * releases such a player, and playSound resets this flag to false.
	 */
	private boolean isTextPlayer = false;// 当前播放器是否由playfile创建
	public Rect ivComposerRect;// 原形播放对象
	public Rect btn_SpeechRect;// 文本框说话按钮对象,用于点击扩大
	public Rect imageSpeechRect;// 声音播放按钮对象,用于点击扩大
	public Rect camera_ivRect;// 拍摄按钮对象区域
	/**
	 * Filled from the display metrics in onCreate; it stays 0 until then.
	 */
	public int screenHPx = 0;
	public int screenWPx = 0;
	public ArrayList<JSONObject> tasks = new ArrayList<JSONObject>();
	private ArrayList<MessageVO> messageVOs = new ArrayList<MessageVO>();// 消息列表
	/**
	 * Keys are local message numbers and values are the running SearchReqTaskForMessage. submitMsg
	 * adds an entry, and its callback or msgCancel removes it. startThread refuses a new question
	 * while exactly three entries are pending.
	 */
	private HashMap<String, Object> sutmitMsgs = new HashMap<String, Object>();// 提交的消息列表
	public HashMap<Integer, Bitmap> cacheImgs = new HashMap<Integer, Bitmap>();// 已使用过的图片缓存
	/**
	 * Filled by addActivity, which skips IndexActivity; skipMain and exit finish activities from
	 * this list.
	 */
	private ArrayList<Activity> activityList = new ArrayList<Activity>();
	/**
	 * In-memory store behind put/get and the first lookup of every ByStore getter. A non-empty or
	 * non-zero value here is returned without reading preferences.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();
	public boolean bfirstShow = true;// 程序加载后第一次显示
	public boolean isBusy = false;// 是否有查询任务运行中
	public boolean isMainRun = false;// 是否有主程序运行
	public long locationTime = 0;// 定位时间
	public long lastPopTime = 0;// 最近一次弹出时间
	public boolean bNeedStart = false;
	public boolean isPlayMusic = false;
	public String roleNum = "";
	/**
	 * The playback paths set "speek" while a reply is being spoken and set it back to "normal" on
	 * completion, error, failure or stopSound. They leave "welcome" and "listenFail" alone.
	 */
	public String nowActionKey = "normal";// 当前动作标识
	public String nextActionKey = "normal";// 待转换动作
	public String gameKey = "gameSai";// 游戏标识
	public JSONObject roleInfo = new JSONObject();
	public JSONArray roleActions = new JSONArray();
	public JSONArray hellos = new JSONArray();
	public String hello = "";// 问候语
	public JSONObject setObj = new JSONObject();// 设置对象
	public ArrayList<Object[]> sysApps = null;// 系统内置的应用数组
	public ArrayList<String[]> linkmanList = null;
	private LocalThreadTask localThreadTask = null;// 本地任务线程
	public boolean isRoleComplate = false;// 是否角色更换完毕
	public String target = "";// 登录目标
	public String targetType = "sim";// 注册目标类型
	public String searchIP = "";// 即搜索用户ip
	public String mobileType = "android";
	/**
	 * These default coordinates go into every request built by getComReqJson until other code
	 * replaces them.
	 */
	public String jd = "121.533919";// 经度
	public String wd = "31.242199";// 纬度
	public String cityName = "";
	public String address = "示例市示例区示例路";
	/**
	 * Loaded in initLocalConfig from the fixed config file; when it equals 1, stopSound releases
	 * the player and increments it.
	 */
	public int useTimes = 0;// 软件使用次数
	public boolean isLogon = false;// 是否登陆状态
	public int newFensiCount = 0;// 新加粉丝数,主要用于切换tab时检测
	public int shareCount;// 分享数
	public int msgCount;// 新消息数
	public String username = ""; // 用户名称

	public BMapManager bMapManager = null;
	public boolean m_bKeyRight = true;
	public int location_state = 0;
	/**
	 * 检查结束
	 */
	private boolean isFinish = false;
	/**
	 * 是否正在请求
	 */
	public boolean isLongRequesting = false;
	/**
	 * 正在查看的私信对象
	 */
	public String privateLetterPeerTarget = null;
	NotificationManager manager = null;
	/**
	 * 标题栏以上状态栏高度
	 */
	public int statusBarHeight = 0;
	/**
	 * The application object is built on the main thread, so this handler and its callbacks run
	 * there. Codes 1000 and 2000 are the delayed retries that serverThread posts. Any other code
	 * is passed to sendLetter as the letter type with msg.obj cast to JSONObject; realNetReq posts
	 * 1, 2 and 3.
	 */
	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1000) {
				serverThread();
			} else if (msg.what == 2000) {
				serverThread();
			} else {
				sendLetter(msg.what, (JSONObject) msg.obj);
			}
			return false;
		}
	});
	/**
	 * 一秒内连续请求的次数
	 */
	private int errorCount = 0;
	/**
	 * 上一次请求时间
	 */
	private long preTime = 0;
	/**
	 * Shared DAO used by realNetReq to insert answers pushed by the server; the other methods
	 * create their own MessageDao.
	 */
	MessageDao dao = new MessageDao(this);

	/**
	 * Called on the main flow after a server reply has been copied into the message and saved to
	 * the database.
	 */
	public interface MsgSubmitComplateListener {
		public void onMsgSubmitComplate(MessageVO msg);
	}

	/**
	 * Called from completion and error paths only when bNeedStart is set, setObj has isKeepAsk
	 * true and isBusy is false.
	 */
	public interface SoundComplateListener {
		public void onSoundComplate();
	}

	/**
	 * Receives "" when playback ends or is skipped, or an "error:" text when playback is refused
	 * or fails. Every call site sets the field to null after notifying, so each registered
	 * listener is told once.
	 */
	public interface TextPlayComplateListener {
		public void onTextPlayComplate(String msg);
	}

	/**
	 * Receives the polling results that sendLetter routes; type is the handler message code (1, 2
	 * or 3).
	 */
	public static interface LetterListener {
		public void onLetterListener(int type, JSONObject resJson);
	}

	/**
	 * Returns the live list itself. startThread and realNetReq append to it, and reloadMsgByTarget
	 * replaces it.
	 */
	public ArrayList<MessageVO> getMessageVOs() {
		return messageVOs;
	}

	/**
	 * 提交完成的监听
	 */
	private MsgSubmitComplateListener msgSubmitComplateListener;
	/**
	 * 上一次播放完成后的监听
	 */
	private SoundComplateListener soundComplateListener;
	/**
	 * Set only by the two-argument playText; playfile notifies it and clears it.
	 */
	private TextPlayComplateListener textPlayComplateListener;
	/**
	 * 临时上一次播放完成后的监听
	 */
	private TextPlayComplateListener tempPlayComplateListener;
	/**
	 * Created on first registration. Order matters: when a private-letter peer is set, sendLetter
	 * treats the last listener in the list as the private-letter page.
	 */
	private LinkedList<LetterListener> letterListeners;
	/**
	 * Created in initLongRequest; realNetReq saves non-answer messages through it, so polling must
	 * be started through initLongRequest.
	 */
	private MsgsDao msgsDao;

	public void setMsgSubmitComplateListener(
			MsgSubmitComplateListener msgSubmitComplateListener) {
		this.msgSubmitComplateListener = msgSubmitComplateListener;
	}

	public void setSoundComplateListener(
			SoundComplateListener soundComplateListener) {
		this.soundComplateListener = soundComplateListener;
	}

	/**
	 * Scans roleActions in order and returns the first entry whose actionKey equals actionName, or
	 * null. An entry without actionKey, or a null actionName, throws inside the try and also
	 * yields null, which ends the scan early.
	 */
	public JSONObject getNowActionObj(String actionName) {
		try {
			for (int i = 0; i < roleActions.length(); i++) {
				JSONObject action = roleActions.getJSONObject(i);
				String actionKey = action.getString("actionKey");
				if (actionName.equals(actionKey)) {
					return action;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mute comes from setObj, and missing keys count as off. A set isMute wins. Otherwise, with
	 * isTimeMute set, the current time as zero-padded "HH:mm" is compared as a string with the
	 * stored bounds, so the bounds must use the same padded format.
	 */
	public boolean isMute() {
		boolean isMute = false;
		boolean isTimeMute = false;
		String muteStartTime = "";
		String muteEndTime = "";
		try {
			if (setObj.has("isMute")) {
				isMute = setObj.getBoolean("isMute");
			}
			if (setObj.has("isTimeMute")) {
				isTimeMute = setObj.getBoolean("isTimeMute");
			}
			if (setObj.has("muteStartTime")) {
				muteStartTime = setObj.getString("muteStartTime");
			}
			if (setObj.has("muteEndTime")) {
				muteEndTime = setObj.getString("muteEndTime");
			}

		} catch (JSONException e) {
		}
		if (isMute) {
			return true;
		}
		if (isTimeMute) {
			Date date = new Date();
			// getHours and getMinutes are padded to two digits below, so that string comparison
			// matches time order: 9:05 becomes "09:05", which sorts before "10:00".
			String hourOfDayStr = date.getHours() + "";
			String minuteStr = date.getMinutes() + "";
			if (date.getHours() >= 0 && date.getHours() <= 9) {
				hourOfDayStr = "0" + hourOfDayStr;
			}
			if (date.getMinutes() >= 0 && date.getMinutes() <= 9) {
				minuteStr = "0" + minuteStr;
			}
			String timeStr = hourOfDayStr + ":" + minuteStr;
			// Start before end is a window within one day: with "13:00" to "14:00", "13:30" is
			// muted and "14:01" is not. The inclusive bounds mean that "14:00" is still muted.
			if (muteStartTime.compareTo(muteEndTime) < 0) {
				if (timeStr.compareTo(muteStartTime) >= 0
						&& timeStr.compareTo(muteEndTime) <= 0) {
					return true;
				}
			} else {
				// Start after end wraps past midnight: with "22:00" to "07:00", "23:15" matches
				// the first test and "06:59" the second, while "12:00" matches neither. Equal
				// bounds fall through both branches, so no mute applies.
				if (muteStartTime.compareTo(muteEndTime) > 0) {
					if (timeStr.compareTo(muteStartTime) >= 0
							|| timeStr.compareTo(muteEndTime) <= 0) {
						return true;
					}
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * Plays a downloaded role sound without changing nowActionKey and without touching the
	 * text-play listener. It returns false when muted, when busy or when replaying on the reused
	 * player fails. The new-player branch shows a toast and deletes the file when preparation
	 * fails.
	 */
	public boolean playfileNoActionChange(final String filePath) {
		if (isMute()) {// 判断动作状态及静音状气
			return false;
		}
		if (isBusy) {// 是否为忙状态
			return false;
		}
		// A player from playfile carries listeners that report to the text-play callback, so it is
		// released and rebuilt here with listeners that do not.
		if (mediaPlayerSound != null && isTextPlayer) {// playfile创建的播放器带有它的监听，释放后重建
			mediaPlayerSound.release();
			mediaPlayerSound = null;
		}
		if (mediaPlayerSound == null) {
			isTextPlayer = false;
			mediaPlayerSound = new MediaPlayer();
			mediaPlayerSound.reset();
			try {
				mediaPlayerSound.setDataSource(filePath);
				mediaPlayerSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayerSound.prepare();
				mediaPlayerSound
						.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mediaPlayerSound.start();
							}
						});
			} catch (Exception e) {
				Toast.makeText(GlobalApplication.this, "声音播放失败",
						Toast.LENGTH_SHORT).show();
				// Deleting the cached file makes the next downloadAndPlay call miss the cache and
				// download it again.
				FileUtils.deleteFile(filePath);
			}
			mediaPlayerSound
					.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// The keep-asking callback runs only when bNeedStart and setObj's
							// isKeepAsk are both true and no query is busy.
							boolean isKeepAsk = false;
							try {
								if (setObj.has("isKeepAsk")) {
									isKeepAsk = setObj.getBoolean("isKeepAsk");
								}
							} catch (JSONException e) {
							}
							if (soundComplateListener != null && bNeedStart
									&& isKeepAsk && !isBusy) {// 持续回答
								soundComplateListener.onSoundComplate();
							}
							if (filePath.startsWith("raw_")) {// 如果是自定义声音文件，播放完后就释放
								mediaPlayerSound.release();
								mediaPlayerSound = null;
							}
						}
					});
		} else {
			// Reuse path: reset and a new data source keep the listeners attached when this player
			// was created, and the completion listener still holds the filePath of that earlier
			// call.
			try {
				mediaPlayerSound.reset();
				mediaPlayerSound.setDataSource(filePath);
				mediaPlayerSound
						.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mediaPlayerSound.start();
							}
						});
				mediaPlayerSound.prepare();
			} catch (Exception e) {
				Toast.makeText(GlobalApplication.this, "再次播放失败",
						Toast.LENGTH_SHORT).show();
				FileUtils.deleteFile(filePath);
				return false;
			}
		}
		return true;
	}

	/**
	 * Fire-and-forget playback that assigns a new player to mediaPlayerSound each time; its
	 * listeners release it on completion or error, so soundIsPlaying is false afterwards. A
	 * missing file returns without playing anything.
	 */
	public void playSound(String filePath) {
		if (isMute()) {// 判断动作状态及静音状气
			return;
		}
		if (isBusy) {// 是否为忙状态
			return;
		}
		if (filePath.startsWith("raw_")) {
			String[] strs = filePath.split("_");
			// The resource id is the text after the first underscore, so "raw_123" gives 123; text
			// after a second underscore is dropped, and a non-numeric id throws
			// NumberFormatException, which is not caught here.
			int resId = Integer.parseInt(strs[1]);
			mediaPlayerSound = MediaPlayer.create(this, resId);
		} else {
			File file = new File(filePath);
			if (!file.exists()) {
				return;
			}
			mediaPlayerSound = new MediaPlayer();
			mediaPlayerSound.reset();
			try {
				mediaPlayerSound.setDataSource(filePath);
				mediaPlayerSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayerSound.prepare();
			} catch (Exception e) {
				Toast.makeText(GlobalApplication.this, "声音播放失败",
						Toast.LENGTH_SHORT).show();
			}
		}
		// Marking the player as not from playfile makes the next playfile call release it instead
		// of reusing it.
		isTextPlayer = false;
		mediaPlayerSound.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayerSound.release();
				mediaPlayerSound = null;
			}
		});
		mediaPlayerSound.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mediaPlayerSound.release();
				mediaPlayerSound = null;
				return false;
			}
		});

		mediaPlayerSound.start();
	}

	public boolean playfile(String filePath) {
		return playfile(filePath, false);
	}

	/**
	 * Main playback for text-to-speech files. With isStopPlaying set, a sound that is still
	 * playing is stopped first and tempPlayComplateListener is told "". Mute, busy or a missing
	 * file then notify textPlayComplateListener and return false. Otherwise the method rebuilds or
	 * reuses mediaPlayerSound and returns true once playback has been requested.
	 */
	public boolean playfile(final String filePath, boolean isStopPlaying) {
		if (isStopPlaying) {// 如果当前播放的声音需要暂停的话暂停
			if (mediaPlayerSound != null) {
				if (mediaPlayerSound.isPlaying()) {
					mediaPlayerSound.stop();
					if (tempPlayComplateListener != null) {
						tempPlayComplateListener.onTextPlayComplate("");
						tempPlayComplateListener = null;
					}
				}
			}

		}
		if (isMute()) {// 判断动作状态及静音状气
			if (textPlayComplateListener != null) {
				textPlayComplateListener.onTextPlayComplate("error:手机静音");
				textPlayComplateListener = null;
			}
			return false;
		}
		if (isBusy) {// 是否为忙状态
			if (textPlayComplateListener != null) {
				textPlayComplateListener.onTextPlayComplate("error:当前忙");
				textPlayComplateListener = null;
			}
			return false;
		}
		// Paths starting with "raw_" are resource ids, so the existence check applies only to real
		// files.
		if (!filePath.startsWith("raw_")) {
			File file = new File(filePath);
			if (!file.exists()) {
				if (textPlayComplateListener != null) {
					textPlayComplateListener.onTextPlayComplate("");
					textPlayComplateListener = null;
				}
				return false;
			}
		}

		if (mediaPlayerSound != null
				&& (filePath.startsWith("raw_") || !isTextPlayer)) {// 资源声音或其他方法创建的播放器，释放后重建
			mediaPlayerSound.release();
			mediaPlayerSound = null;
		}
		if (mediaPlayerSound == null) {
			isTextPlayer = true;
			// MediaPlayer.create returns an already prepared player, so it starts at once and sets
			// "speek" without the welcome, listenFail and busy checks of the file path.
			if (filePath.startsWith("raw_")) {
				String[] strs = filePath.split("_");
				int resId = Integer.parseInt(strs[1]);
				mediaPlayerSound = MediaPlayer.create(this, resId);
				mediaPlayerSound.start();
				nowActionKey = "speek";
			} else {
				mediaPlayerSound = new MediaPlayer();
				mediaPlayerSound.reset();
				try {
					mediaPlayerSound.setDataSource(filePath);
					mediaPlayerSound
							.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayerSound.prepare();
					mediaPlayerSound
							.setOnPreparedListener(new OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									mediaPlayerSound.start();
									// The action switches to "speek" only when it is not "welcome"
									// or "listenFail" and no query is busy, and the inner check
									// adds mute.
									if (!nowActionKey
											.equals("welcome")
											&& !nowActionKey
													.equals("listenFail")
											&& !isBusy) {
										if (!isBusy && !isMute()) {
											nowActionKey = "speek";
										}

									}
								}
							});
				} catch (Exception e) {
					if (textPlayComplateListener != null) {
						textPlayComplateListener.onTextPlayComplate("");
						textPlayComplateListener = null;
					}
					// Preparation failed, so the "speek" state set by this call is undone, and the
					// listener gets "" rather than an error text.
					if ("speek".equals(nowActionKey)) {
						nowActionKey = "normal";
					}
					Toast.makeText(GlobalApplication.this, "声音播放失败",
							Toast.LENGTH_SHORT).show();
					FileUtils.deleteFile(filePath);
				}
			}
			// The error path repeats the completion steps: it resets "speek", runs the keep-asking
			// callback and releases resource players. It then reports "error:播放出错" instead of "".
			mediaPlayerSound.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (nowActionKey.equals("speek")) {
						nowActionKey = "normal";
					}
					boolean isKeepAsk = false;
					try {
						if (setObj.has("isKeepAsk")) {
							isKeepAsk = setObj.getBoolean("isKeepAsk");
						}
					} catch (JSONException e) {
					}
					if (soundComplateListener != null && bNeedStart
							&& isKeepAsk && !isBusy) {// 持续回答
						soundComplateListener.onSoundComplate();
					}
					if (filePath.startsWith("raw_")) {// 如果是自定义声音文件，播放完后就释放
						mediaPlayerSound.release();
						mediaPlayerSound = null;
					}
					if (textPlayComplateListener != null) {
						textPlayComplateListener.onTextPlayComplate("error:播放出错");
						textPlayComplateListener = null;
					}
					return false;
				}
			});
			// Order on completion: reset the action, run the keep-asking callback, tell the text
			// listener "", then release a player for a resource id so the next call rebuilds it.
			mediaPlayerSound
					.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (nowActionKey.equals("speek")) {
								nowActionKey = "normal";
							}
							boolean isKeepAsk = false;
							try {
								if (setObj.has("isKeepAsk")) {
									isKeepAsk = setObj.getBoolean("isKeepAsk");
								}
							} catch (JSONException e) {
							}
							if (soundComplateListener != null && bNeedStart
									&& isKeepAsk && !isBusy) {// 持续回答
								soundComplateListener.onSoundComplate();
							}

							if (textPlayComplateListener != null) {
								textPlayComplateListener.onTextPlayComplate("");
								textPlayComplateListener = null;
							}

							if (filePath.startsWith("raw_")) {// 如果是自定义声音文件，播放完后就释放
								mediaPlayerSound.release();
								mediaPlayerSound = null;
							}
						}
					});
		} else {
			// Reused player from an earlier playfile call: only the prepared listener is replaced,
			// and the error and completion listeners from creation stay in place.
			try {
				mediaPlayerSound.reset();
				mediaPlayerSound.setDataSource(filePath);
				mediaPlayerSound
						.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mediaPlayerSound.start();
								if (!nowActionKey
										.equals("welcome")
										&& !nowActionKey
												.equals("listenFail")
										&& !isBusy) {
									if (!isBusy && !isMute()) {
										nowActionKey = "speek";
									}
								}
							}
						});
				mediaPlayerSound.prepare();
			} catch (Exception e) {
				// On failure the file is deleted, so playText downloads it again the next time the
				// same text is requested.
				if ("speek".equals(nowActionKey)) {
					nowActionKey = "normal";
				}
				Toast.makeText(GlobalApplication.this, "再次播放失败",
						Toast.LENGTH_SHORT).show();
				FileUtils.deleteFile(filePath);
				if (textPlayComplateListener != null) {
					textPlayComplateListener.onTextPlayComplate("");
					textPlayComplateListener = null;
				}
				return false;
			}
		}
		return true;
	}

	public boolean soundIsPlaying() {
		return mediaPlayerSound == null ? false : mediaPlayerSound.isPlaying();
	}

	/**
	 * The cache name is the MD5 of the URL as passed in, before it is resolved against serverUrl
	 * and before the key is appended, so the same input always maps to the same file. It returns
	 * true as soon as a download starts, before anything plays.
	 */
	public boolean downloadAndPlay(String downLoadUrl) {
		if (TextUtils.isEmpty(downLoadUrl)) {
			return false;
		}
		final String tmpAmr = "/roleActionSound/"
				+ ComUtil.getMD5(downLoadUrl) + ".mp3";
		File file = new File(rootPath + tmpAmr);
		if (file.exists()) {
			return playfileNoActionChange(rootPath + tmpAmr);
		} else {
			if (!downLoadUrl.startsWith("http://")) {
				downLoadUrl = FunctionUtil.getImageUrl(this, serverUrl,
						downLoadUrl);
			}
			// The key is appended after the cache name is computed, so changing Constant.apikey
			// does not invalidate cached files.
			downLoadUrl = downLoadUrl + "?apikey=" + Constant.apikey;
			HashMap<String, Object> parems = new HashMap<String, Object>();
			parems.put("type", "speech");
			DownLoadFileTask downLoadFileTask = new DownLoadFileTask(this,
					downLoadUrl, parems, tmpAmr, false);
			downLoadFileTask.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {
				@Override
				public void loadComplete(String result) {
					// The download result string is ignored; playfileNoActionChange checks the
					// file, mute and busy again when the download completes.
					playfileNoActionChange(rootPath + tmpAmr);
				}
			});
			downLoadFileTask.execute();
			return true;
		}
	}

	/**
	 * Sets the listener and forces stop-and-replace. A sound still playing is stopped, and the
	 * listener waiting on it is told "" before the new file plays.
	 */
	public boolean playText(String ttsContent,
			TextPlayComplateListener textPlayComplateListener) {
		// The previous listener is kept so that playfile, called with isStopPlaying true, can tell
		// it "" when it stops the sound still playing.
		this.tempPlayComplateListener = this.textPlayComplateListener;
		this.textPlayComplateListener = textPlayComplateListener;
		return playText(ttsContent, true);
	}

	public boolean playText(String ttsContent) {
		return playText(ttsContent, false);
	}

	/**
	 * Builds a relative request with the UTF-8 encoded text and caches the result under /tts as
	 * MD5-of-request plus ".spx". A cached file plays at once and returns playfile's result;
	 * otherwise a download starts, playback follows when it completes, and the method returns
	 * true. Empty text or an encoding failure tells the listener "" and returns false.
	 */
	public boolean playText(String ttsContent, final boolean isStopPlaying) {
		if (TextUtils.isEmpty(ttsContent)) {
			if (textPlayComplateListener != null) {
				textPlayComplateListener.onTextPlayComplate("");
				textPlayComplateListener = null;
			}
			return false;
		}
		// The query ends with "ttsContent" so that "=" and the encoded text can be added inside
		// the try below.
		String downLoadUrl = "common/getImage.action?mobileType="
				+ "android" + "&type=sound&ttsContent";
		try {
			downLoadUrl += "=" + URLEncoder.encode(ttsContent, "UTF-8");
		} catch (Exception e) {
			if (textPlayComplateListener != null) {
				textPlayComplateListener.onTextPlayComplate("");
				textPlayComplateListener = null;
			}
			return false;
		}
		final String tmpAmr = "/tts/"
				+ ComUtil.getMD5(downLoadUrl) + ".spx";
		File file = new File(rootPath + tmpAmr);
		if (file.exists()) {
			return playfile(rootPath + tmpAmr, isStopPlaying);
		} else {
			downLoadUrl = downLoadUrl + "&apikey=" + Constant.apikey;
			DownLoadFileTask downLoadFileTask = new DownLoadFileTask(this,
					downLoadUrl, null, tmpAmr, false);
			downLoadFileTask.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {
				@Override
				public void loadComplete(String result) {
					playfile(rootPath + tmpAmr, isStopPlaying);
				}
			});
			downLoadFileTask.execute();
			return true;
		}
	}

	/**
	 * updatedFlag moves a message from "0" to "1" when the download starts, then to "2" and
	 * finally to "3" once played. Trace for a new message: the first call sets "1" and downloads,
	 * and completion sets "2" without playing. A later call finds the file with "2", plays it and
	 * sets "3". Further calls while the flag is "1" or "3" and the file is missing do nothing. The
	 * ".amr" extension keeps these files apart from playText's ".spx" files for the same text.
	 */
	public boolean downloadTTSAndPlay(final MessageVO vo) {
		String ttsContent = vo.getAnswer();
		if (TextUtils.isEmpty(ttsContent)) {
			return false;
		}
		String downLoadUrl = "common/getImage.action?mobileType="
				+ "android" + "&type=sound&ttsContent";
		try {
			downLoadUrl += "=" + URLEncoder.encode(ttsContent, "UTF-8");
		} catch (Exception e) {
			return false;
		}
		final String tmpAmr = "/tts/"
				+ ComUtil.getMD5(downLoadUrl) + ".amr";
		File file = new File(rootPath + tmpAmr);
		if (file.exists()) {
			if (vo.getUpdatedFlag().equals("2")) {
				playfile(rootPath + tmpAmr);
				vo.setUpdatedFlag("3");
			} else {
				vo.setUpdatedFlag("2");
			}
			return true;
		} else {
			if (vo.getUpdatedFlag().equals("1")
					|| vo.getUpdatedFlag().equals("3")) {
				return true;
			}
			if (vo.getUpdatedFlag().equals("0")) {
				vo.setUpdatedFlag("1");
			}
			downLoadUrl = downLoadUrl + "&apikey=" + Constant.apikey;
			DownLoadFileTask downLoadFileTask = new DownLoadFileTask(this,
					downLoadUrl, null, tmpAmr, false);
			downLoadFileTask.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {
				@Override
				public void loadComplete(String result) {
					if (vo.getUpdatedFlag().equals("2")) {
						// Playback after the download is skipped while a query is busy or while
						// the newest message is still waiting for its first reply.
						if (!isBusy && !isWaiting()) {
							playfile(rootPath + tmpAmr);
						}
					} else {
						vo.setUpdatedFlag("2");
					}
				}
			});
			downLoadFileTask.execute();
			return true;
		}
	}

	public boolean isPlaying() {
		return mediaPlayerSound == null ? false : mediaPlayerSound.isPlaying();
	}

	/**
	 * Acts only while something is playing. When useTimes equals 1 the player is also released and
	 * useTimes becomes 2, so this release happens once per stored count.
	 */
	public void stopSound() {
		if (mediaPlayerSound != null) {
			if (mediaPlayerSound.isPlaying()) {
				if (nowActionKey.equals("speek")) {
					nowActionKey = "normal";
				}
				mediaPlayerSound.stop();
				if (useTimes == 1) {// 如果是
									// 第一次使用那么停掉了就进行释放资源
					mediaPlayerSound.release();
					mediaPlayerSound = null;
					useTimes++;
				}
			}
		}
	}

	public void startThread(String fileName, String askStr, String searchWay) {
		startThread(fileName, askStr, searchWay, "", "", "", null);
	}

	/**
	 * Builds a MessageVO for the question, appends it to messageVOs, inserts it into the database,
	 * then uploads it with submitMsg. The local message number is target, an underscore and the
	 * current milliseconds. It is also sent as clientMsgNum, so the request and the local record
	 * share it.
	 */
	public void startThread(String fileName, String askStr, String searchWay,
			String appNum, String webSiteNum, String keyword, JSONObject condition) {
		// Exactly three uploads still pending blocks a new question; the action resets to "normal"
		// and nothing is stored.
		if (sutmitMsgs.size() == 3) {
			Toast.makeText(getBaseContext(), "你提交太快，累了吧， 休息一下吧！",
					Toast.LENGTH_SHORT).show();
			nowActionKey = "normal";
		} else {
			if (TextUtils.isEmpty(askStr)) {
				// An empty question is replaced by a placeholder, so the request and the list
				// entry always carry some text.
				askStr = "。。。。。。";
			}
			String tipsAnswer = "数据正在提交,请稍后...";

			final MessageVO vo = new MessageVO();
			vo.setTarget(target);
			vo.setLocalPath(fileName);
			vo.setSearchWay(searchWay);
			vo.setAsk(askStr);

			Date d = new Date();
			String askTime = DateUtil.dateToMDHss(d);
			vo.setAskTime(askTime);
			vo.setAnswerTime("");

			// "-2" marks a message not yet submitted; submitMsg changes it to "-1" right after.
			vo.setResponseStatus("-2");// -2表示请求待提交
			vo.setUpdatedFlag("0");// 0未播放
			String localMsgNum = target + "_" + System.currentTimeMillis();
			vo.setLocalMsgNum(localMsgNum);
			vo.setAnswer(tipsAnswer);
			JSONObject jsonObj = getComReqJson(appNum, webSiteNum, keyword,
					condition, searchWay);
			try {
				jsonObj.put("ask", askStr);
				jsonObj.put("searchWay", searchWay);
				jsonObj.put("mobileType", "android");
				jsonObj.put("clientMsgNum", localMsgNum);
				jsonObj.put("getList", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String jsonReqStr = jsonObj.toString();
			vo.setReqJson(jsonReqStr);
			vo.setMsgNum("");
			if (messageVOs == null) {
				messageVOs = new ArrayList<MessageVO>();
			}
			messageVOs.add(vo);
			MessageDao dao = new MessageDao(this);
			vo.setInnerId(dao.addMessageToDB(vo));
			// lastId keeps the first database id added in this process; put stores it only in
			// params and never in preferences.
			if (Integer.valueOf(getInt("lastId")) == 0) {
				put("lastId", vo.getInnerId());
			}
			submitMsg(vo, false);// 提交消息
		}
	}

	/**
	 * Replaces the list with the rows MessageDao returns for this target and arguments 1, 10 and
	 * 0, and sets every loaded message's status to 2.
	 */
	public void reloadMsgByTarget(String target) {
		MessageDao dao = new MessageDao(this);
		messageVOs = dao.getMessageList(target, 1, 10, 0);
		for (int i = 0; i < messageVOs.size(); i++) {
			messageVOs.get(i).setStatus(2);
		}
	}

	/**
	 * True only when the newest message is still on its first upload: responseStatus "-1" with
	 * requestTimes 1. An empty or null list gives false.
	 */
	public boolean isWaiting() {
		if (messageVOs == null || messageVOs.size() == 0) {
			return false;
		} else {
			MessageVO vo = messageVOs.get(messageVOs.size() - 1);
			return vo.getResponseStatus().equals("-1")
					&& vo.getRequestTimes() == 1;
		}
	}

	/**
	 * 从后往前查找状态为1的消息下标，没有或正在等待时返回-1
	 */
	public int getAllNotRead() {
		int i = -1;
		if (messageVOs != null && messageVOs.size() != 0) {
			if (!isWaiting()) {
				// The scan goes from the newest message backwards, so the latest one with status 1
				// wins.
				for (i = messageVOs.size() - 1; i >= 0; i--) {
					if (messageVOs.get(i).getStatus() == 1) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * 检查返回值对象，如果参数不全就补全，防止程序崩溃
	 * */
	private JSONObject checkResObj(JSONObject resObj) {
		// Mutates resObj in place, adding defaults only for missing keys, and returns the same
		// object. On an empty object this yields the network-error answer with responseStatus "0".
		try {
			if (!resObj.has("appNum")) {
				resObj.put("appNum", "pubOftenAsk");
			}
			if (!resObj.has("webSiteNum")) {
				resObj.put("webSiteNum", "yide");
			}
			if (!resObj.has("keyword")) {
				resObj.put("keyword", "");
			}
			if (!resObj.has("condition")) {
				resObj.put("condition", new JSONObject());
			}
			if (!resObj.has("ask")) {
				resObj.put("ask", "你的问题...");
			}
			if (!resObj.has("answer")) {
				resObj.put("answer", "对不起，可能网络出了点问题");
			}
			if (!resObj.has("tips")) {
				resObj.put("tips", "");
			}
			if (!resObj.has("showStyle")) {
				resObj.put("showStyle", "json");
			}
			if (!resObj.has("actionKey")) {
				resObj.put("actionKey", "normal");
			}
			if (!resObj.has("popStyle")) {
				resObj.put("popStyle", "dialog");
			}
			if (!resObj.has("skip")) {
				resObj.put("skip", "");
			}
			if (!resObj.has("responseStatus")) {
				resObj.put("responseStatus", "0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resObj;
	}

	/**
	 * Acts only while the upload is still registered: the task is cancelled with interruption and
	 * the message is marked 2/"2" in memory. The database row is not updated here.
	 */
	public void msgCancel(final MessageVO msg) {
		final SearchReqTaskForMessage task = (SearchReqTaskForMessage) sutmitMsgs
				.get(msg.getLocalMsgNum());
		if (task != null) {
			task.cancel(true);
			msg.setStatus(2);
			msg.setResponseStatus("2");
			sutmitMsgs.remove(msg.getLocalMsgNum());
		}
	}

	/**
	 * First submission (bReSubimit false) attaches the local recording only when the message has
	 * no server number yet and has a local path, and sets responseStatus "-1". A resubmission
	 * sends only the JSON and leaves responseStatus as it was. requestTimes is incremented, and
	 * sum keeps the new count for the retry limit below.
	 */
	public void submitMsg(final MessageVO msg, boolean bReSubimit) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", msg.getReqJson());
		File file = null;
		if (!bReSubimit) {
			if (TextUtils.isEmpty(msg.getMsgNum())
					&& !TextUtils.isEmpty(msg.getLocalPath())) {
				file = new File(msg.getLocalPath());
			}
		}
		msg.setStatus(-1);// 消息正在提交中
		if (!bReSubimit) {
			msg.setResponseStatus("-1");
		}
		final int sum = msg.getRequestTimes() + 1;
		msg.setRequestTimes(sum);
		SearchReqTaskForMessage task = new SearchReqTaskForMessage(this, file,
				params, false, msg.getSearchWay());
		task.setLoadDataComplete(new SearchReqTaskForMessage.ILoadDataListener() {
			@Override
			public void loadComplete(String result) {
				msg.setStatus(1);// 消息已提交
				JSONObject resultJobj = new JSONObject();
				try {
					// The reply wraps the real result as a JSON string under "resJson". Any parse
					// failure leaves an empty object, which checkResObj fills with defaults.
					JSONObject respJobj = new JSONObject(result);
					String resultStr = respJobj
							.getString("resJson");
					resultJobj = new JSONObject(resultStr);
				} catch (Exception e) {
					resultJobj = checkResObj(resultJobj);
				}
				// Running checkResObj again also fills missing keys in replies that parsed, so the
				// getString calls below find every key they need.
				resultJobj = checkResObj(resultJobj);
				try {
					String responseStatus = resultJobj.getString("responseStatus");
					msg.setResponseStatus(responseStatus);
					msg.setAsk(resultJobj.getString("ask"));
					msg.setAnswer(resultJobj.getString("answer"));
					msg.setAppNum(resultJobj.getString("appNum"));
					msg.setWebSiteNum(resultJobj.getString("webSiteNum"));
					msg.setActionKey(resultJobj.getString("actionKey"));
					msg.setResJson(resultJobj.toString());

					String answerTime = DateUtil.dateToOnlyTimeString(
							new Date(), "");
					msg.setAnswerTime(answerTime);
					String msgNum = "";
					// The server's key is "MsgNum" with a capital M; without it, the message keeps
					// its earlier server number.
					if (resultJobj.has("MsgNum")) {
						msgNum = resultJobj.getString("MsgNum");
					} else {
						msgNum = msg.getMsgNum();
					}
					msg.setMsgNum(msgNum);
					MessageDao dao = new MessageDao(GlobalApplication.this);
					dao.updateMessage(msg);
					sutmitMsgs.remove(msg.getLocalMsgNum());
					if (msgSubmitComplateListener != null) {
						msgSubmitComplateListener.onMsgSubmitComplate(msg);
					}
					
					// Only a "0" status starts speech; for a new message, downloadTTSAndPlay
					// fetches the audio on this call.
					if (responseStatus.equals("0")) {
						downloadTTSAndPlay(msg);
					}

					// One retry: a first reply of "1" has sum 1 and submits again; the second
					// reply has sum 2 and stops, whatever its status.
					if (sum < 2) {
						if (responseStatus.equals("1")) {
							submitMsg(msg, true);
						}
					}
				} catch (JSONException e) {
					Toast.makeText(GlobalApplication.this, "返回结果错误!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		task.execute();
		// Registering under the local number lets msgCancel find the task and the three-pending
		// check in startThread count it.
		sutmitMsgs.put(msg.getLocalMsgNum(), task);
	}

	/**
	 * Merges the call's search fields with the shared client fields. org.json's put drops a key
	 * whose value is null, so the short startThread overload sends no "condition" key.
	 */
	public JSONObject getComReqJson(String appNum, String webSiteNum,
			String keyword, JSONObject condition, String searchWay) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("appNum", appNum);
			obj.put("webSiteNum", webSiteNum);
			obj.put("keyword", keyword);
			obj.put("condition", condition);
			obj.put("searchWay", searchWay);

			obj.put("mobileType", mobileType);
			obj.put("cityName", cityName);// 设置当前城市名称
			obj.put("searchIP", searchIP);
			obj.put("jd", jd);
			obj.put("wd", wd);
			obj.put("target", target);
			obj.put("targetType", targetType);// 目标类型
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * IndexActivity is never registered, so skipMain and exit do not finish it.
	 */
	public void addActivity(Activity activity) {
		String className = activity.getClass().getName();
		if (!"com.dalmelio.paipaikan.page.IndexActivity".equals(className)) {// 不需要添加首页
			activityList.add(activity);
		}
	}

	/**
	 * Removes every registered instance of the named class; scanning from the end keeps removals
	 * from shifting entries that have not been checked yet.
	 */
	public void removeActivity(String className) {
		if (activityList == null || activityList.size() == 0
				|| TextUtils.isEmpty(className)) {
			return;
		}
		for (int i = activityList.size() - 1; i >= 0; i--) {
			if (activityList.get(i).getClass().getName().equals(className)) {
				activityList.remove(i);
			}
		}
	}

	/**
	 * Finishes activities from the newest back until it reaches a MainActivity, which stays along
	 * with everything older. If MainActivity is not registered, every listed activity is finished.
	 */
	public void skipMain() {
		for (int i = activityList.size() - 1; i >= 0; i--) {
			// Skips indexes that fall past the end when the list has shrunk while activities were
			// being finished.
			if (i >= activityList.size()) {
				continue;
			}
			Activity activity = activityList.get(i);
			if ("com.dalmelio.paipaikan.page.MainActivity".equals(activity.getClass().getName())) {
				return;
			}

			if (activity != null) {
				activityList.remove(i);
				activity.finish();
			}
		}
	}

	public void exit() {
		// Setting isFinish stops the polling loop once the request in flight completes, because
		// realNetReq's callback checks it before calling serverThread.
		isFinish = true;
		if (bMapManager != null) {
			bMapManager.destroy();
			bMapManager = null;
		}
		if (activityList != null && activityList.size() >= 0) {
			for (int i = 0; i < activityList.size(); i++) {
				Activity activity = activityList.get(i);
				if (activity != null) {
					activity.finish();
				}
			}
		}
	}

	/**
	 * Each user gets a preferences file named after its target; configUtil backs every ByStore
	 * read and write that is not routed to the fixed file.
	 */
	public void setLocalUserParams(String name) {
		SharedPreferences sharedPreferences = getSharedPreferences(name,
				Context.MODE_PRIVATE);
		configUtil = new UserConfigUtil(sharedPreferences);
	}

	/**
	 * The fixed file "localConfigName" does not depend on the user; it holds target and useTimes,
	 * which must be readable before the user's own file is known.
	 */
	private void saveFixConfig(String key, String value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"localConfigName", Context.MODE_PRIVATE);
		UserConfigUtil myconfigUtil = new UserConfigUtil(sharedPreferences);
		myconfigUtil.saveKeyValue(key, value);
	}

	private void saveFixConfig(String key, int value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"localConfigName", Context.MODE_PRIVATE);
		UserConfigUtil myconfigUtil = new UserConfigUtil(sharedPreferences);
		myconfigUtil.saveIntKeyValue(key, value);
	}

	public String getFixConfig(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"localConfigName", Context.MODE_PRIVATE);
		UserConfigUtil myconfigUtil = new UserConfigUtil(sharedPreferences);
		String value = myconfigUtil.getStringByKey(key);
		return value;
	}

	public int getIntFixConfig(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"localConfigName", Context.MODE_PRIVATE);
		UserConfigUtil myconfigUtil = new UserConfigUtil(sharedPreferences);
		int value = myconfigUtil.getIntByKey(key);
		return value;
	}

	/**
	 * Reports from the map SDK: permission state 300 shows a toast and clears m_bKeyRight, and any
	 * network-state callback shows the network toast.
	 */
	public class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				Toast.makeText(GlobalApplication.this, "百度地图授权失败！",
						Toast.LENGTH_SHORT).show();
				m_bKeyRight = false;
			}
		}

		@Override
		public void onGetNetworkState(int networkError) {
			Toast.makeText(GlobalApplication.this, "当前网络不可用！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Order matters: target is read from the fixed file first, because setLocalUserParams names
	 * the per-user file after it, and both init methods read through configUtil. A missing map key
	 * resource is caught, and start-up continues without the map manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		serverUrl = getString(R.string.server_url1);
		/***
		 * 使用地图sdk前需先初始化BMapManager. BMapManager是全局的，可为多个MapView共用，
		 * 它需要地图模块创建前创建， 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
		 */
		try {
			bMapManager = new BMapManager(this);
			bMapManager.init(getResources().getString(R.string.baidumap_key),
					new MyGeneralListener());
			bMapManager.getLocationManager().setNotifyInternal(10, 5);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		target = getFixConfig("target");
		setLocalUserParams(this.target);
		localThreadTask = new LocalThreadTask(this);
		// The local task runs on its own thread, so onCreate does not wait for it.
		new Thread(localThreadTask).start();// 开启本地任务，先进行本地资源的自我检查
		screenHPx = getResources().getDisplayMetrics().heightPixels;
		screenWPx = getResources().getDisplayMetrics().widthPixels;
		initLocalConfig();
		initPerConfig();
	}

	/**
	 * Counters and city come from the user's file, with "上海" when cityName was never stored.
	 * setObj keeps its empty object when nothing is stored or the text does not parse, so isMute
	 * and the keep-asking checks default to off.
	 */
	private void initPerConfig() {
		shareCount = configUtil.getIntByKey("shareCount");
		msgCount = configUtil.getIntByKey("msgCount");
		cityName = configUtil.hasKey("cityName") ? configUtil
				.getStringByKey("cityName") : "上海";
		String setObjStr = getByStore("setObj");
		if (!TextUtils.isEmpty(setObjStr)) {
			try {
				setObj = new JSONObject(setObjStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 加载本地配置及当前角色信息
	 */
	private void initLocalConfig() {
		targetType = getByStore("targetType");
		useTimes = getIntByStore("useTimes");
		username = getByStore("username");
		// The three background ids are copied into params, so later getInt calls find them without
		// reading preferences.
		put("currentWindowBg", getIntByStore("currentWindowBg"));
		put("top_bar_bg", getIntByStore("top_bar_bg"));
		put("bottom_bar_bg", getIntByStore("bottom_bar_bg"));
		String apikey = getByStore("apikey");
		// A stored apikey overrides the built-in default in Constant, which the download and
		// request URLs read.
		if (!TextUtils.isEmpty(apikey)) {
			Constant.apikey = getByStore("apikey");
		} else {
			Constant.apikey = "dalmelio";
		}
		String roleInfoStr = getByStore("nowRoleInfo");
		if (!TextUtils.isEmpty(roleInfoStr)) {
			try {
				JSONObject roleInfoObj = new JSONObject(roleInfoStr);
				String roleNum = roleInfoObj.getString("roleNum");
				this.roleNum = roleNum;
				// The actions are stored under the role number plus "_roleActions", so roleNum
				// "r1" reads key "r1_roleActions". roleNum is assigned before this parse, and
				// roleInfo only after it succeeds.
				String roleActionStr = getByStore(roleNum + "_roleActions");
				roleActions = new JSONArray(roleActionStr);
				roleInfo = roleInfoObj;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String nowRoleHellos = getByStore("nowRoleHellos");
		if (!TextUtils.isEmpty(nowRoleHellos)) {
			try {
				hellos = new JSONArray(nowRoleHellos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		searchIP = FunctionUtil.getIp(this);
	}

	/**
	 * Releases the map manager and the shared player; speechEndPlayer is not released here.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		if (bMapManager != null) {
			bMapManager.destroy();
			bMapManager = null;
		}
		if (mediaPlayerSound != null) {
			mediaPlayerSound.release();
			mediaPlayerSound = null;
		}
	}

	/**
	 * Memory only: put and remove never touch preferences, so these values are lost when the
	 * process ends.
	 */
	public void put(String key, Object value) {
		params.put(key, value);
	}

	public void remove(String key) {
		params.remove(key);
	}

	/**
	 * Writes to memory and to preferences. "target" goes to the fixed file so onCreate can read it
	 * before choosing the per-user file.
	 */
	public void saveByStore(String key, String value) {
		if (key.equals("target")) {// 角色的对象不能放在默认配置，只能存在固定配置中
			params.put(key, value);
			saveFixConfig(key, value);
		} else {
			params.put(key, value);
			configUtil.saveKeyValue(key, value);
		}
	}

	public void saveByStore(String key, long value) {
		params.put(key, value);
		configUtil.saveLongKeyValue(key, value);
	}

	/**
	 * "useTimes" goes to the fixed file, matching getIntByStore, which reads it back from there.
	 */
	public void saveByStore(String key, int value) {
		if (key.equals("useTimes")) {// 使用次数只存在固定配置中
			params.put(key, value);
			saveFixConfig(key, value);
		} else {
			params.put(key, value);
			configUtil.saveIntKeyValue(key, value);
		}
	}

	public void saveByStore(String key, boolean value) {
		params.put(key, value);
		configUtil.saveKeyValue(key, value);
	}

	/**
	 * Returns the memory value unless it is missing or empty, then falls back to preferences
	 * ("target" to the fixed file). An empty key returns "".
	 */
	public String getByStore(String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		} else {
			Object value = get(key);
			String text = value == null ? null : value.toString();
			if (TextUtils.isEmpty(text)) {
				if (key.equals("target")) {
					return getFixConfig(key);
				} else {
					return configUtil.getStringByKey(key);
				}
			} else {
				return text;
			}
		}
	}

	/**
	 * Zero counts as absent: a 0 in memory falls back to preferences. initLongRequest saves 0 to
	 * both, so a read of lastKeyUpTime still returns 0 after that call.
	 */
	public long getLongByStore(String key) {
		if (TextUtils.isEmpty(key)) {
			return 0;
		} else {
			long value = getLong(key);
			if (value == 0) {
				return configUtil.getLongByKey(key);
			} else {
				return value;
			}
		}
	}

	/**
	 * Same zero-as-absent rule as getLongByStore; "useTimes" falls back to the fixed file and
	 * other keys fall back to the user's file.
	 */
	public int getIntByStore(String key) {
		if (TextUtils.isEmpty(key)) {
			return 0;
		} else {
			int value = getInt(key);
			if (value == 0) {
				if (key.equals("useTimes")) {
					return getIntFixConfig(key);
				} else {
					return configUtil.getIntByKey(key);
				}
			} else {
				return value;
			}
		}
	}

	/**
	 * A false in memory falls back to preferences, so a stored true is returned even when memory
	 * holds false.
	 */
	public boolean getBoolByStore(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		} else {
			boolean value = getBoolean(key);
			if (!value) {
				return configUtil.getBooleanByKey(key);
			} else {
				return value;
			}
		}
	}

	private Object get(String key) {
		return params.get(key);
	}

	/**
	 * Removes and returns the value, or returns null when the key is missing.
	 */
	public Object getAndRemove(String key) {
		return params.containsKey(key) ? params.remove(key) : null;
	}

	/**
	 * Accepts Boolean values and the strings "true" and "false" in any case; anything else,
	 * including a missing key, reads as false.
	 */
	public boolean getBoolean(String key) {
		Object object = get(key);
		// 如果获取的对象为空，或者为false，或者为false的字符串
		if (object == null || object.equals(Boolean.FALSE)
				|| (object instanceof String)
				&& ((String) object).equalsIgnoreCase("false")) {
			return false;
		}
		// 如果获取的对象为true，或者为true的字符串
		else if (object.equals(Boolean.TRUE)
				|| (object instanceof String)
				&& ((String) object).equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	/**
	 * One-shot flag: the key is removed before it is read, so a second call returns false.
	 */
	public boolean opBoolean(String key) {
		if (params.containsKey(key)) {
			Object obj = params.remove(key);
			if (obj.equals(Boolean.FALSE) || obj instanceof String
					&& ((String) obj).equalsIgnoreCase("false")) {
				return false;
			} else if (obj.equals(Boolean.TRUE) || obj instanceof String
					&& ((String) obj).equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the value's toString text; "2.5" gives 2.5, while a missing, empty or unparseable
	 * value gives 0 after printing the exception.
	 */
	public double getDouble(String key) {
		if (TextUtils.isEmpty(key)) {
			return 0;
		} else {
			Object object = get(key);
			if (object == null) {
				return 0;
			} else {
				String text = object.toString();
				if (TextUtils.isEmpty(text)) {
					return 0;
				} else {
					try {
						return Double.parseDouble(text);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
			}
		}
	}

	/**
	 * Same parsing rules as getDouble: "12" gives 12, while "1.5" fails Integer.parseInt and gives
	 * 0.
	 */
	public int getInt(String key) {
		if (TextUtils.isEmpty(key)) {
			return 0;
		} else {
			Object object = get(key);
			if (object == null) {
				return 0;
			} else {
				String text = object.toString();
				if (TextUtils.isEmpty(text)) {
					return 0;
				} else {
					try {
						return Integer.parseInt(text);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
			}
		}
	}

	public long getLong(String key) {
		if (TextUtils.isEmpty(key)) {
			return 0;
		} else {
			Object object = get(key);
			if (object == null) {
				return 0;
			} else {
				String text = object.toString();
				if (TextUtils.isEmpty(text)) {
					return 0;
				} else {
					try {
						return Long.parseLong(text);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 0;
				}
			}
		}
	}

	/**
	 * Returns null rather than "" when the key is missing, unlike getByStore.
	 */
	public String getString(String key) {
		Object object = get(key);
		return object == null ? null : object.toString();
	}

	/**
	 * Removes the entry and returns its text, or null when the key is missing.
	 */
	public String opString(String key) {
		return params.containsKey(key) ? params.remove(key).toString() : null;
	}

	/**
	 * Casts the stored value, so a value of another type throws ClassCastException.
	 */
	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		return value == null ? null : (JSONObject) value;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		return value == null ? null : (JSONArray) value;
	}

	/**
	 * The same listener can be added more than once; removeLetterListener removes one occurrence
	 * per call.
	 */
	public void setLetterListener(LetterListener letterListener) {
		if (letterListener != null) {
			if (letterListeners == null) {
				letterListeners = new LinkedList<com.dalmelio.paipaikan.page.GlobalApplication.LetterListener>();
			}
			letterListeners.add(letterListener);
		}
	}

	public void removeLetterListener(LetterListener letterListener) {
		if (letterListener != null && letterListeners != null) {
			letterListeners.remove(letterListener);
		}
	}

	/**
	 * Without a private-letter peer every listener gets the payload. With a peer, only the first
	 * message of "msgs" is checked: a match goes only to the last listener, and anything else goes
	 * to all the others. A payload without a "msgs" array throws JSONException, which is caught,
	 * so no listener hears it.
	 */
	public void sendLetter(int type, JSONObject resJson) {
		if (letterListeners != null) {
			try {
				if (TextUtils.isEmpty(privateLetterPeerTarget)) {// 如果不在私信页面
					for (int i = 0; i < letterListeners.size(); i++) {
						letterListeners.get(i).onLetterListener(type, resJson);
					}
				} else {
					JSONArray msgs = resJson.getJSONArray("msgs");
					if (msgs == null || msgs.length() == 0) {
						return;
					}
					JSONObject jboj = msgs.getJSONObject(0);// 取第一条，其他可以忽略
					if (privateLetterPeerTarget.equals(jboj.getString("target"))) {
						letterListeners.get(letterListeners.size() - 1)
								.onLetterListener(type, resJson);// 最后一个是私信对象
					} else {
						for (int i = 0; i < letterListeners.size() - 1; i++) {// 最后一个是私信对象
							letterListeners.get(i).onLetterListener(type,
									resJson);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets lastKeyUpTime to 0 so polling starts in active mode, and clears isFinish so a new
	 * start after exit() polls again. msgsDao is created here, and realNetReq uses it.
	 */
	public void initLongRequest() {
		isFinish = false;
		saveByStore("lastKeyUpTime", 0L);// 初始化最后按键时间为0
		msgsDao = new MsgsDao(this);
		manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);// 系统通告管理器
		serverThread();// 开始线程获取数据
	}

	/**
	 * The token is looked up in memory, then in the "localName" preferences file, and is otherwise
	 * built from target and DateUtil.getNowStr(). A new token is saved to both, but a token found
	 * in preferences is not copied into memory, so later calls read the file again.
	 */
	private String getLocalToken() {
		String token = getString("token");
		if (TextUtils.isEmpty(token)) {
			SharedPreferences sharedPreferences = getSharedPreferences(
					"localName", Context.MODE_PRIVATE);
			UserConfigUtil tmpconfigUtil = new UserConfigUtil(
					sharedPreferences);
			token = tmpconfigUtil.getStringByKey("token");
			if (TextUtils.isEmpty(token)) {
				token = target + DateUtil.getNowStr();
				tmpconfigUtil.saveKeyValue("token", token);
				put("token", token);
			}
		}
		return token;
	}

	/**
	 * This is the polling loop. Each pass either requests now or reschedules itself one minute
	 * later through handler messages 1000 or 2000. When a request completes, realNetReq's callback
	 * calls back in here, so the loop runs until exit() sets isFinish (initLongRequest clears it).
	 */
	public void serverThread() {
		// The first call sets preTime to now, so its interval is about 0 and errorCount starts at
		// 1.
		if (preTime == 0) {
			preTime = System.currentTimeMillis();
		}
		long currTime = System.currentTimeMillis();
		// errorCount counts back-to-back passes less than a second apart and resets after any
		// longer gap.
		if (currTime - preTime < 1000) {// 间隔小于一秒
			errorCount++;
		} else {
			errorCount = 0;
		}
		preTime = currTime;
		// A zero lastKeyUpTime, as saved by initLongRequest, counts as now, so polling starts in
		// active mode.
		long lastKeyUpTime = getLongByStore("lastKeyUpTime");
		if (lastKeyUpTime == 0) {
			lastKeyUpTime = System.currentTimeMillis();
		}
		// Idle mode after 300000 ms without key activity: a request goes out only when the last
		// one is over 10 minutes old, otherwise the check repeats in one minute. For example, a
		// request 4 minutes ago posts 2000 for 60 s later, while one 11 minutes ago requests now.
		// A zero lastReqTime counts as now, so the first idle check waits.
		if (currTime - lastKeyUpTime > 5 * 1 * 60 * 1000) {// 超过5分钟无按键活动
			long lastReqTime = getLongByStore("lastReqTime");
			if (lastReqTime == 0) {
				lastReqTime = System.currentTimeMillis();
			}
			if (currTime - lastReqTime > 10 * 1 * 60 * 1000) {// 距上次请求超过10分钟
				realNetReq();
			} else {
				handler.sendEmptyMessageDelayed(2000, 1 * 60 * 1000);
			}
		}

		else {
			// Active mode requests at once, unless there is no target or more than five passes
			// came in under a second each; then it waits one minute through code 1000.
			if (errorCount > 5 || TextUtils.isEmpty(target)) {
				handler.sendEmptyMessageDelayed(1000, 1 * 60 * 1000);
			} else {
				realNetReq();
			}
		}
	}

	/**
	 * 向服务器请求新的分享数和消息
	 */
	private void realNetReq() {
		// While a poll is in flight this call does nothing and schedules nothing; the callback of
		// the running request calls serverThread to continue the loop.
		if (!isLongRequesting) {
			isLongRequesting = true;
			JSONObject condition = new JSONObject();
			try {
				// The stored maximum ids are sent with the token so the reply can cover only newer
				// shares and messages.
				condition.put("shareMaxId",
						getLongByStore("shareMaxId"));
				condition.put("msgMaxId",
						getLongByStore("msgMaxId"));
				condition.put("token", getLocalToken());
				if (!TextUtils.isEmpty(privateLetterPeerTarget)) {// 私信页面
					condition.put("peerTarget", privateLetterPeerTarget);
				}
			} catch (JSONException e) {
			}
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			accessParams.put("reqJson", getComReqJson("", "", "", condition, "")
					.toString());
			SearchReqTask searchReqTask = new SearchReqTask(
					"common/netReq.action", this, accessParams, false, true);
			searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
				@Override
				public void loadComplete(String result) {
					// The request time is recorded, the in-flight flag cleared and the next pass
					// started before parsing, so an empty reply or a parse error does not stop the
					// loop.
					saveByStore("lastReqTime", System.currentTimeMillis());
					isLongRequesting = false;
					if (!isFinish) {
						serverThread();
					}
					if (TextUtils.isEmpty(result)) {
						return;// 服务器异常，默认网络超时
					}
					try {
						JSONObject jobj = new JSONObject(result);// 转换为JOSN
						JSONObject jobj1 = new JSONObject(
								jobj.getString("resJson"));
						String notifyHeader = "";
						if (jobj1.has("notifyHeader")) {
							notifyHeader = jobj1.getString("notifyHeader");
						}
						// These game notifications go to the letter listeners as type 3 through
						// the handler.
						if (notifyHeader != null
								&& (notifyHeader.equals("gameSaiRoomIn")
										|| notifyHeader.equals("gameSaiXjStart")
										|| notifyHeader.equals("gameSaiXjEnd")
										|| notifyHeader.equals("gameSaiZjStart")
										|| notifyHeader.equals("gameSaiZjEnd"))) { // 判断是否房间,
																			// 下注，回庄等操作
							Message message = new Message();
							message.what = 3;
							message.obj = jobj1;
							handler.sendMessage(message);
						}
						if (notifyHeader != null
								&& notifyHeader.equals("userOff")) {// 下线
							// The logged-off state is saved and the SinaWeiboManage authorization
							// cleared before the toast.
							isLogon = false;
							saveByStore("saveLogon", false);
							SinaWeiboManage.clearWeiboInfo(GlobalApplication.this);// 清除微博授权
							Toast.makeText(GlobalApplication.this, "用户已在别处登录!",
									Toast.LENGTH_LONG).show();
						}
						if (jobj1.has("shareCount")) {
							shareCount = jobj1.getInt("shareCount");
							// A positive share count is forwarded as type 2; shareCount itself is
							// updated for any value present.
							if (shareCount > 0) {
								Message message = new Message();
								message.what = 2;
								message.obj = jobj1;
								handler.sendMessage(message);
							}
						}
						msgCount = jobj1.has("msgCount") ? jobj1
								.getInt("msgCount") : 0;// 新消息
						if (msgCount != 0) {// 如果有新消息
							long msgMaxId = 0;
							if (jobj1.has("msgMaxId")) {
								msgMaxId = jobj1.getLong("msgMaxId");
							}
							String tmptarget = "";// 消息目标
							if (jobj1.has("target")) {
								tmptarget = jobj1.getString("target");
							}
							// The new maximum id goes to the current user's store when the reply
							// names no target or the current one, otherwise into the named
							// target's own preferences file, so that account later polls from
							// there.
							if (tmptarget.equals("")
									|| target.equals(tmptarget)) {// 如果消息目标为空获取消息目标跟当前目标相同
								saveByStore("msgMaxId", msgMaxId);
							} else {
								SharedPreferences sharedPreferences = getSharedPreferences(
										tmptarget, Context.MODE_PRIVATE);
								UserConfigUtil tmpconfigUtil = new UserConfigUtil(
										sharedPreferences);

								tmpconfigUtil.saveLongKeyValue("msgMaxId",
										msgMaxId);
							}

							// Items with pushType "pushAnswer" become local MessageVO entries
							// saved through dao, like answered questions that were never played.
							// All other items are saved by msgsDao and forwarded as type 1, with
							// "msgs" replaced by this filtered array.
							JSONArray jarr = jobj1.getJSONArray("msgs");
							JSONArray msgjarr = new JSONArray();
							for (int i = 0; i < jarr.length(); i++) {
								JSONObject tmpItem = jarr.getJSONObject(i);
								String pushType = "";
								if (tmpItem.has("pushType")) {
									pushType = tmpItem.getString("pushType");
								}
								if (!"pushAnswer"
										.equals(pushType)) {// 如果不是回答类型
									msgjarr.put(tmpItem);
								} else {
									MessageVO vo = new MessageVO();
									vo.setTarget(target);
									vo.setAsk(tmpItem.getString("ask"));
									vo.setAnswer(tmpItem.getString("answer"));

									String skipStr = "";
									if (tmpItem.has("skipStr")) {
										skipStr = tmpItem.getString("skipStr");
									}
									JSONObject skipObj = new JSONObject();
									if (!TextUtils.isEmpty(skipStr)) {
										// skipStr is parsed as JSON; missing fields default to "",
										// and actionKey defaults to "normal".
										skipObj = new JSONObject(skipStr);
									}
									vo.setActionKey(skipObj
											.has("actionKey") ? skipObj
											.getString("actionKey")
											: "normal");
									vo.setAnswerTime(skipObj.has("answerTime") ? skipObj
											.getString("answerTime") : "");
									vo.setAppNum(skipObj.has("appNum") ? skipObj
											.getString("appNum") : "");
									vo.setAskTime(skipObj.has("askTime") ? skipObj
											.getString("askTime") : "");
									vo.setMsgNum(skipObj.has("msgNum") ? skipObj
											.getString("msgNum") : "");

									vo.setRequestTimes(1);
									vo.setResponseStatus("0");
									vo.setSearchWay("keyword");
									vo.setStatus(1);// 消息状态设为已提交
									vo.setUpdatedFlag("0");// 0未播放
									vo.setWebSiteNum(skipObj
											.has("webSiteNum") ? skipObj
											.getString("webSiteNum") : "");
									vo.setResJson(skipStr);
									vo.setReqJson(skipStr);
									String localMsgNum = target + "_"
											+ System.currentTimeMillis();
									vo.setLocalMsgNum(localMsgNum);

									messageVOs.add(vo);
									vo.setInnerId(dao.addMessageToDB(vo));
									if (Integer.valueOf(getInt("lastId")) == 0) {
										put("lastId", vo.getInnerId());
									}
								}
							}
							if (msgjarr.length() > 0) {
								msgsDao.saveMsgs(msgjarr);
								Message message = new Message();
								message.what = 1;
								jobj1.put("msgs", msgjarr);
								message.obj = jobj1;
								handler.sendMessage(message);
							}

							// The return only skips the rest of the callback; errors from any step
							// above are caught by the empty catch below and ignored.
							return;
						}
					} catch (Exception e) {
					}
				}

			});
			searchReqTask.execute();
		}
	}

	/**
	 * 消息提示
	 */
	public void msgPromptWay() {
		// Values other than 1, 2 and 3 give neither sound nor vibration.
		int msgPromptWay = 1;// 默认语音加震动处理
		try {
			// 1语音加震动 2语音 3震动
			if (setObj.has("msgTipsType")) {
				msgPromptWay = setObj.getInt("msgTipsType");
			}
		} catch (JSONException e) {
		}
		if (msgPromptWay == 1) {
			msgPromptWaySound();
			FunctionUtil.vibrate(this, 300L);
		} else if (msgPromptWay == 2) {// 如果仅语音
			msgPromptWaySound();
		} else if (msgPromptWay == 3) {
			FunctionUtil.vibrate(this, 300L);
		}
	}

	/**
	 * 消息提示音播放器
	 */
	private MediaPlayer speechEndPlayer;

	/**
	 * 声音提示提示
	 */
	private void msgPromptWaySound() {
		// The prompt player is created once on first use and reused for every later prompt; mute
		// suppresses only the sound, not the vibration.
		if (!isMute()) {
			if (speechEndPlayer == null) {
				speechEndPlayer = MediaPlayer.create(this, R.raw.end);
			}
			speechEndPlayer.start();
		}
	}
	
}
