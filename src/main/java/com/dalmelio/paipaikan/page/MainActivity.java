/*
 * Runs the home screen of a voice assistant: an animated role view, a hold-to-talk button that
 * records an audio file, a text input mode, and a popup gallery or list of question/answer
 * messages kept in globalApplication. A voice question flows speekStart → start chime →
 * startRecord → speechOver, which hands the recording to globalApplication.startThread. The
 * submit-complete listener then shows the reply through showRightMsg, but only when the reply
 * belongs to the newest message. State is shared through globalApplication flags (isBusy,
 * nowActionKey, lastPopTime) and through btn_Speech's tag, which acts as a three-state switch of
 * "normal", "speech" and "close". onResume starts a polling thread whose Handler ticks every 100
 * ms to blink the message button and show the waiting state.
 */
package com.dalmelio.paipaikan.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.encode.SpxPlayer;
import com.google.zxing.client.android.CaptureActivity;
import com.dalmelio.cusview.ImagePlayView;
import com.dalmelio.cusview.ImagePlayView.RoleActionComplateListener;
import com.dalmelio.paipaikan.adapter.common.HomePopWindowGalleryAdapter;
import com.dalmelio.paipaikan.adapter.common.HomePopWindowListViewAdapter;
import com.dalmelio.paipaikan.dao.MessageDao;
import com.dalmelio.paipaikan.dialog.ClearDialog;
import com.dalmelio.paipaikan.dialog.ShowImageDailog;
import com.dalmelio.paipaikan.page.GlobalApplication.LetterListener;
import com.dalmelio.paipaikan.page.GlobalApplication.MsgSubmitComplateListener;
import com.dalmelio.paipaikan.page.GlobalApplication.SoundComplateListener;
import com.dalmelio.paipaikan.page.base.BaseMainActivity;
import com.dalmelio.paipaikan.page.position.PositionsHistoryActivity;
import com.dalmelio.paipaikan.page.setting.RecommendRoleSetActivity;
import com.dalmelio.paipaikan.page.tool.PlayMusicActivity;
import com.dalmelio.paipaikan.page.user.MyInfoActivity;
import com.dalmelio.paipaikan.page.user.UserLogonActivity;
import com.dalmelio.paipaikan.util.AudioRecordHelper;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.DialogUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.util.LocationHelper;
import com.dalmelio.paipaikan.view.InputMethodLinearLayout;
import com.dalmelio.paipaikan.view.InputMethodLinearLayout.InputMethodKeyEvent;
import com.dalmelio.paipaikan.view.MyClickLayout;
import com.dalmelio.paipaikan.view.MyRelativeLayout;
import com.dalmelio.paipaikan.view.PromptImageView;
import com.dalmelio.paipaikan.vo.AlarmVO;
import com.dalmelio.paipaikan.vo.MessageVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseMainActivity {

	/**
	 * Overlay that holds the inflated ask/answer card; speekStart, showRightMsg, the answer click
	 * and taps on the role view hide it.
	 */
	private RelativeLayout	firstLayout;

	/**
	 * Ask/answer card inflated in getViewFromPage; popPush replaces its click listener every time
	 * it shows a new card.
	 */
	MyRelativeLayout		say;

	TextView				ask_tv;
	TextView				answer_tv;

	/**
	 * The tag of btn_Speech drives btn_SpeechExcute: "normal" (or null) starts listening, "speech"
	 * ends recording, "close" cancels the pending question.
	 */
	Button					btn_Speech;
	ImageView				imageSpeech, camera_iv;

	EditText				ask_ev;
	Button					submit_btn;
	ProgressBar				progressBar;
	private RelativeLayout	home_layout;
	private LinearLayout	bottom_layout;
	LinearLayout			speech_layout;
	InputMethodLinearLayout	text_layout;
	private GestureDetector	gestureDetector;
	/**
	 * Chime players built by initSpeech; the start chime's completion or error calls startRecord,
	 * so recording begins only after the chime ends.
	 */
	private MediaPlayer		speechEndPlayer;
	private MediaPlayer		speechStartPlayer;
	/**
	 * Loop flag for the spark thread; onPause and onDestroy set it false to end the loop, and
	 * onResume sets it true before starting a new thread.
	 */
	private boolean			isRuning	= true;
	/**
	 * Path of the current recording, stamped with the start time under rootPath/record; deleted
	 * whenever the recording is discarded or judged too quiet.
	 */
	private String			fileName	= null;
	/**
	 * Recorder for the current voice question; a new one is made by each startRecord and onPause
	 * releases and nulls it, so every use checks for null.
	 */
	private AudioRecordHelper			audioRecordHelper	= null;
	/**
	 * Role actions whose actionEvent is "emotion"; randomRoleAction draws from this list on a
	 * fling.
	 */
	private JSONArray		emotionJarr;
	/**
	 * Deferred card: showAskAnserTips stores ask, answer and popPushJobj when the tip needs a role
	 * action first, and onRoleActionComplate shows it once and clears popPushJobj.
	 */
	private String			ask			= "";
	private String			answer		= "";
	private JSONObject		popPushJobj;
	/**
	 * Lets the large-cache prompt on Back appear at most once per activity, because both dialog
	 * buttons set it false.
	 */
	private boolean			isClear		=true;
	/**
	 * Makes onWindowFocusChanged run its first-focus work (measuring button rects, welcome sound)
	 * only once.
	 */
	private boolean			isFirstRun	= false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be looked up before initPage and setEvent, because both dereference them;
		// gestureDetector is created first because setEvent hands it touches from the list.
		setContentView(R.layout.home);
		// Cleared again in finish, so the application can tell whether the home screen is alive.
		globalApplication.isMainRun = true;
		gestureDetector = new GestureDetector(context, new DefaultGestureDetector());
		getViewFromPage();
		initPage();
		setEvent();

	}

	@Override
	protected void getViewFromPage() {
		// ivComposer and quest_answer_lv are used below and in setEvent but are not looked up
		// here, so the super call must already have set them.
		super.getViewFromPage();

		videoPlayView = (ImagePlayView) findViewById(R.id.video_playView);

		myInfo_layout = (LinearLayout) findViewById(R.id.myInfo_layout);
		appliction_help_layout = (LinearLayout) findViewById(R.id.appliction_help_layout);
		game_layout = (LinearLayout) findViewById(R.id.game_layout);
		places_layout = (LinearLayout) findViewById(R.id.places_layout);
		right_function_btn = (ImageButton) findViewById(R.id.right_function_btn);
		game_btn = (ImageButton) findViewById(R.id.game_btn);
		places_btn = (PromptImageView) findViewById(R.id.places_btn);
		personInfo_btn = (PromptImageView) findViewById(R.id.personInfo_btn);
		tradition_btn = (ImageView) findViewById(R.id.tradition_btn);
		right_msg_btn = (ImageButton) findViewById(R.id.right_msg_btn);
		later_reply_progress = (ProgressBar) findViewById(R.id.later_reply_progress);
		toMusic_btn = (ImageButton) findViewById(R.id.toMusic_btn);

		btn_Speech = (Button) findViewById(R.id.btn_speech);
		imageSpeech = (ImageView) findViewById(R.id.ivAnswerTips);

		camera_iv = (ImageView) findViewById(R.id.camera_iv);
		ask_ev = (EditText) findViewById(R.id.ask_ev);
		submit_btn = (Button) findViewById(R.id.submit_btn);
		progressBar = (ProgressBar) findViewById(R.id.progress_msg);
		home_layout = (RelativeLayout) findViewById(R.id.home_layout);
		bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
		speech_layout = (LinearLayout) findViewById(R.id.speech_layout);
		text_layout = (InputMethodLinearLayout) findViewById(R.id.text_layout);
		view = findViewById(R.id.view);

		firstLayout = (RelativeLayout) findViewById(R.id.bfirstUse);
		// Inflated without a parent and then attached with addView, so the card appears inside
		// firstLayout rather than as a separate window.
		say = (MyRelativeLayout) LayoutInflater.from(context).inflate(R.layout.home_popwindow_item, null);
		firstLayout.addView(say);

		ask_tv = (TextView) say.findViewById(R.id.ask_tv);
		answer_tv = (TextView) say.findViewById(R.id.answer_tv);
		places_tv = (TextView) findViewById(R.id.places_tv);
		game_tv = (TextView) findViewById(R.id.game_tv);
		appliction_help_tv = (TextView) findViewById(R.id.appliction_help_tv);
		myInfo_tv = (TextView) findViewById(R.id.myInfo_tv);

		places_btn.setPromptRes(R.drawable.myfriends_new_msg, R.drawable.myfriends);
		ivComposer.setPromptRes(R.drawable.function_info_new_msg, R.drawable.function_info);
		personInfo_btn.setPromptRes(R.drawable.person_info_prompt, R.drawable.person_info_btn_bg);

	}

	@Override
	protected void initPage() {
		super.initPage();
		// Must be created before initPop, which passes it to the list adapter.
		itemClickListener = new ItemClickListener();

		initRoleActions();

		initPop();

		// On the first use, a card is shown whose answer is the role description; if that key is
		// missing, the JSONException leaves the default sentence in place.
		if (globalApplication.useTimes == 1) {
			String anwer = "我能帮你做很多事情哦";

			JSONObject allJsonResult = new JSONObject();
			try {
				
				allJsonResult.put("appNum", "pubsetting");
				allJsonResult.put("webSiteNum", "");
				allJsonResult.put("keyword", "");
				allJsonResult.put("condition", new JSONObject());
				allJsonResult.put("skip", "utilGenlist");
				// The request fields are put before this line, so they are set even when the
				// description lookup throws.
				anwer = globalApplication.roleInfo.getString("description");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// popPush skips text-to-speech while useTimes is 1, so this card is displayed
			// silently.
			popPush("我能帮你做什么？", anwer, allJsonResult);
		}
		// The chime players are only built when sound is on; speekStart and speechOver build them
		// lazily if sound is turned on later.
		if (!globalApplication.isMute()) {
			initSpeech();
		}

		globalApplication.setLetterListener(new LetterListener() {

			@Override
			public void onLetterListener(int type, JSONObject resJson) {

				// For type 2, the composer button animates only when the pushed msgMaxId is
				// strictly larger than the stored one, so repeated pushes of the same id do
				// nothing; a missing key gives 0 and never triggers.
				if (type == 2) {

					try {
						long l = 0;

						if (resJson.has("msgMaxId")) {
							l = resJson.getLong("msgMaxId");
						} else {
							l = 0;
						}

						if (l > globalApplication.getLongByStore("msgMaxId")) {
							globalApplication.saveByStore("msgMaxId", l);
							ivComposer.start();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (type == 1) {

					// For type 1, the places button starts its prompt and the application applies
					// its message prompt.
					places_btn.start();

					globalApplication.msgPromptWay();

				}
				try {

					// The follower count and the tip below are processed for every type, not only
					// for types 1 and 2.
					int newFensiCount;

					if (resJson.has("newFensiCount")) {
						newFensiCount = resJson.getInt("newFensiCount");
					} else {
						newFensiCount = 0;
					}

					globalApplication.newFensiCount = newFensiCount;
					if (newFensiCount > 0) {
						personInfo_btn.start();
					}

					JSONObject item = new JSONObject();
					JSONArray jarr;
					if (resJson.has("msgs")) {
						jarr = resJson.getJSONArray("msgs");
					} else {
						jarr = new JSONArray();
					}

					// The last entry with pushType "pushMsgTips" wins, because each match
					// overwrites item; with no match item stays empty and no tip is shown.
					for (int i = 0; i < jarr.length(); i++) {
						JSONObject tmpItem = jarr.getJSONObject(i);
						String pushType = tmpItem.has("pushType") ? tmpItem.getString("pushType") : "";
						if ("pushMsgTips".equals(pushType)) {
							item = tmpItem;
						}

					}

					String ask = item.has("ask") ? item.getString("ask") : "";
					String answer = item.has("answer") ? item.getString("answer") : "";
					String string = item.has("skipStr") ? item.getString("skipStr") : "";
					// skipStr holds a JSON object as text; if it is malformed, the JSONException
					// is caught below and the tip is dropped.
					if (!TextUtils.isEmpty(string)) {
						JSONObject skipObj = new JSONObject(string);

						showAskAnserTips(ask, answer, skipObj);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * When the in-memory actions are empty, reloads them from the store: "nowRoleInfo" gives
	 * roleNum, which keys the "<roleNum>_roleActions" entry; with no stored role, the role picker
	 * is opened instead.
	 */
	private void initRoleActions() {

		if ((globalApplication.roleActions == null || globalApplication.roleActions.length() == 0)) {

			String roleInfoStr = globalApplication.getByStore("nowRoleInfo");

			if (!TextUtils.isEmpty(roleInfoStr)) {
				try {
					JSONObject roleInfoObj = new JSONObject(roleInfoStr);
					String roleNum = roleInfoObj.getString("roleNum");
					String roleActionStr = globalApplication.getByStore(roleNum + "_roleActions");
					globalApplication.roleActions = new JSONArray(roleActionStr);
					globalApplication.roleInfo = roleInfoObj;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Intent intent = new Intent(context, RecommendRoleSetActivity.class);
				startActivity(intent);

			}

		}

		// Rebuilt from scratch on each call, so emotions from a previous role don't linger.
		emotionJarr = new JSONArray();
		for (int i = 0; i < globalApplication.roleActions.length(); i++) {

			try {
				JSONObject roleAction = globalApplication.roleActions.getJSONObject(i);
				String actionEvent = roleAction.getString("actionEvent");

				if ("emotion".equals(actionEvent)) {

					emotionJarr.put(roleAction);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds the message popup: a Gallery over globalApplication's message list, a delete button
	 * and a warning text, all owned by HomePopWindowGalleryAdapter.
	 */
	private void initPop() {

		View msg_popunwindwow = LayoutInflater.from(context).inflate(R.layout.home_popwindow_gallery, null);
		popDialogGallery = (Gallery) msg_popunwindwow.findViewById(R.id.gallery);
		del_btn = (ImageButton) msg_popunwindwow.findViewById(R.id.del_btn);
		warn_tv = (TextView) msg_popunwindwow.findViewById(R.id.warn_tv);

		del_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Deletes the selected message only when its index is inside the message list;
				// once the adapter is empty it loads the next page, and the button is hidden only
				// if that page is empty too.
				if (popDialogAdapter.getCount() > 0) {
					int position = popDialogGallery.getSelectedItemPosition();
					if (position < globalApplication.getMessageVOs().size()) {

						MessageVO msg = globalApplication.getMessageVOs().get(position);

						popDialogAdapter.del(msg, position);
					}
				}

				if (popDialogAdapter.getCount() == 0) {

					popDialogAdapter.getNextPage(false);

					if (popDialogAdapter.getCount() == 0) {
						del_btn.setVisibility(View.GONE);
					}

				}
			}
		});

		del_btn.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// A long press asks for confirmation, then clears the database table and the
				// in-memory list together, so the adapter and storage stay in step.
				new AlertDialog.Builder(context).setTitle("是否删除全部").setIcon(R.drawable.icon).setNeutralButton("删除", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						MessageDao msgDao = new MessageDao(context);
						msgDao.deleteAll();
						globalApplication.getMessageVOs().clear();
						popDialogAdapter.notifyDataSetChanged();
						popWindow.dismiss();
						// The animation style is set again after the dismiss, so the next showing
						// uses the same animation.
						popWindow.setAnimationStyle(R.style.mypopwindow_anim_style2);

					}

				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

				return true;
			}
		});

		// Full screen width and 255/800 of the screen height; for example, a 1280 px tall screen
		// gives 1280*255/800 = 408 px.
		popWindow = new PopupWindow(msg_popunwindwow, globalApplication.screenWPx, globalApplication.screenHPx * 255 / 800);
		// 设置popWindow的动画
		popWindow.setAnimationStyle(R.style.mypopwindow_anim_style2);
		popWindow.update();
		popDialogAdapter = new HomePopWindowGalleryAdapter(context, popDialogGallery, warn_tv);
		listviewAdapter = new HomePopWindowListViewAdapter(context, quest_answer_lv, itemClickListener);
		popDialogGallery.setAdapter(popDialogAdapter);
		// Selects the last item, so the newest message is in view when the gallery opens.
		popDialogGallery.setSelection(popDialogGallery.getCount() - 1);

	}

	/**
	 * Pushed tips are dropped while the app is busy; a tip whose actionKey is "normal" shows at
	 * once, and any other key makes the role play that action while the card waits in the deferred
	 * fields.
	 */
	private void showAskAnserTips(String ask, String answer, final JSONObject allJsonResult) {

		if (!globalApplication.isBusy) {
			String actionKey = "normal";
			try {
				actionKey = allJsonResult.has("actionKey") ? allJsonResult.getString("actionKey") : "normal";
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (actionKey.equals("normal")) {
				// Clearing any older deferred card here stops it from appearing after a later role
				// action.
				popPushJobj = null;

				popPush(ask, answer, allJsonResult);
			} else {
				globalApplication.nowActionKey = actionKey;
				this.ask = ask;
				this.answer = answer;
				popPushJobj = allJsonResult;
			}
		}
	}

	private void popPush(String ask, String answer, final JSONObject allJsonResult) {

		String popStyle = "dialog";
		try {
			// popStyle defaults to "dialog"; only "function" skips the card and opens the target
			// screen at once.
			popStyle = allJsonResult.has("popStyle") ? allJsonResult.getString("popStyle") : "dialog";
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (globalApplication.useTimes != 1) {
			globalApplication.playText(answer);
		}

		if (popStyle.equals("function")) {
			String skip = allJsonResult.toString();
			IntentUtil.startIntentBySkip(context, skip, true);

		} else {
			firstLayout.setVisibility(View.VISIBLE);

			ask_tv.setText(ask);
			answer_tv.setText(answer);

			say.findViewById(R.id.tag_img).setVisibility(View.GONE);

			say.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The card reacts only when the tap landed on answer_layout; the card hides
					// before the target screen opens.
					if (say.getClickedViewId() == R.id.answer_layout) {
						firstLayout.setVisibility(View.GONE);
						String skip = allJsonResult.toString();
						IntentUtil.startIntentBySkip(context, skip, true);

					}
				}
			});
		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();
		quest_answer_lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

		});
		toMusic_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, PlayMusicActivity.class);
				intent.putExtra("isNewTask", false);
				startActivity(intent);
			}
		});

		// Each navigation button discards any recording in progress first, so no half-made file is
		// submitted after the user leaves.
		right_function_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				stopRecordAndNotSubmit();
				// A stored funStr overrides the default request, which asks the "pubsetting" app
				// for recommended apps through the generic list screen.
				String funStr = globalApplication.getString("funStr");

				if (!TextUtils.isEmpty(funStr)) {

					IntentUtil.startIntentBySkip(context, funStr);

				} else {
					JSONObject reqObj = new JSONObject();// 请求json
					JSONObject condition = new JSONObject(); // 请求条件

					try {
						reqObj.put("appNum", "pubsetting");
						condition.put("getWhat", "getRecApp");
						reqObj.put("condition", condition);
						reqObj.put("skip", "utilGenlist");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					IntentUtil.startIntentBySkip(context, reqObj.toString());
				}

			}
		});
		game_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				stopRecordAndNotSubmit();
				// The game and places buttons and the personal info button open the logon screen
				// when the user is not logged on.
				if (!globalApplication.isLogon) {
					Intent intent = new Intent(context, UserLogonActivity.class);
					startActivity(intent);

				} else {

					String gameStr = globalApplication.getString("gameStr");

					if (!TextUtils.isEmpty(gameStr)) {

						IntentUtil.startIntentBySkip(context, gameStr);

					} else {
						JSONObject reqObj = new JSONObject();// 请求json
						JSONObject condition = new JSONObject(); // 请求条件

						try {
							reqObj.put("appNum", "ysylyxinfo");
							condition.put("getWhat", "getRecGame");
							reqObj.put("condition", condition);
							reqObj.put("skip", "utilGenlist");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						IntentUtil.startIntentBySkip(context, reqObj.toString());

					}

				}
			}
		});

		places_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!globalApplication.isLogon) {
					Intent intent = new Intent(context, UserLogonActivity.class);
					startActivity(intent);

				} else {

					stopRecordAndNotSubmit();
					JSONObject reqObj = new JSONObject();// 请求json
					JSONObject condition = new JSONObject(); // 请求条件

					try {
						reqObj.put("appNum", "pubUserInfo");
						condition.put("getWhat", "getMsgByCondition");
						// Passes the stored highest message id, the same value that the letter
						// listener advances, and resets the unread count and the prompt before
						// leaving.
						condition.put("msgMaxId", globalApplication.getLongByStore("msgMaxId"));
						reqObj.put("condition", condition);
						reqObj.put("skip", "utilGenlist");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					globalApplication.msgCount = 0;
					places_btn.stop();
					IntentUtil.startIntentBySkip(context, reqObj.toString());

				}
			}
		});

		personInfo_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!globalApplication.isLogon) {
					Intent intent = new Intent(context, UserLogonActivity.class);
					startActivity(intent);

				} else {

					stopRecordAndNotSubmit();
					personInfo_btn.stop();
					Intent intent = new Intent(context, MyInfoActivity.class);
					startActivity(intent);
				}
			}
		});

		tradition_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bExp) {
					closeFun();
				}

				if (popWindow != null && popWindow.isShowing()) {
					closePopWin();
				}
				hideTheCircleImageView();
				// Both message buttons use the same rule: a positive result from getAllNotRead is
				// used as a message index and shown, unless busy or waiting; otherwise the view
				// mode is toggled.
				int pos = globalApplication.getAllNotRead();
				if (pos > 0 && !globalApplication.isBusy && !globalApplication.isWaiting()) {
					showRightMsg(pos);
				} else {
					changeModel();
				}

			}
		});
		later_reply_progress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bExp) {
					closeFun();
				}
				if (popWindow != null && popWindow.isShowing()) {
					closePopWin();
				}
				hideTheCircleImageView();
				int pos = globalApplication.getAllNotRead();
				if (pos > 0 && !globalApplication.isBusy && !globalApplication.isWaiting()) {
					showRightMsg(pos);
				} else {
					changeModel();
				}
			}
		});

		right_msg_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTheCircleImageView();
				// In list mode (nowModel 1) this button only switches back; in gallery mode it
				// opens the recent-talk list.
				if (nowModel == 1) {
					changeModel();
				} else {
					if (!globalApplication.isLogon) {
						Intent intent = new Intent(context, UserLogonActivity.class);
						startActivity(intent);
					} else {

						stopRecordAndNotSubmit();
						JSONObject reqObj = new JSONObject();// 请求json
						JSONObject condition = new JSONObject(); // 请求条件

						try {
							reqObj.put("appNum", "pubUserInfo");
							condition.put("getWhat", "getRecTalk");
							reqObj.put("condition", condition);
							reqObj.put("skip", "utilGenlist");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						IntentUtil.startIntentBySkip(context, reqObj.toString());

					}
				}
			}
		});

		globalApplication.setSoundComplateListener(new SoundComplateListener() {
			@Override
			public void onSoundComplate() {
				// Restarts listening when the application reports that sound has finished; with
				// sound on, showRightMsg relies on this by setting bNeedStart instead of calling
				// speekStart.
				speekStart();
			}
		});

		globalApplication.setMsgSubmitComplateListener(new MsgSubmitComplateListener() {

			@Override
			public void onMsgSubmitComplate(MessageVO vo) {

				// Replies are ignored while busy, and also unless they match the last message by
				// localMsgNum, so late replies to older or cancelled questions leave the screen
				// unchanged.
				if (!globalApplication.isBusy) {
					ArrayList<MessageVO> messageVOs = globalApplication.getMessageVOs();
					if (messageVOs == null || messageVOs.size() == 0) {
						return;
					}
					MessageVO lastVo = messageVOs.get(messageVOs.size() - 1);
					if (!lastVo.getLocalMsgNum().equals(vo.getLocalMsgNum())) {
						return;
					}

					if (vo.getResponseStatus().equals("0")) {

						later_reply_progress.setVisibility(View.GONE);
						right_msg_btn.setVisibility(View.VISIBLE);
						// The button is reset only on the first request attempt; on later attempts
						// it keeps its current state.
						if (vo.getRequestTimes() == 1) {
							btn_Speech.setTag("normal");
							btn_Speech.setText("按住\t\t说话");
							progressBar.setVisibility(View.GONE);
						}

						String nowActionKey = vo.getActionKey();

						boolean blExist = false;
						File fileNameDirF = new File(globalApplication.rootPath + "/role/" + globalApplication.roleNum
								 + "/" +  globalApplication.roleNum + "_" + nowActionKey);

						// Role "001" accepts only four built-in action keys; any other role needs
						// a folder named rootPath/role/<roleNum>/<roleNum>_<actionKey> before that
						// key becomes the current action.
						if (globalApplication.roleNum.equals("001")) {

							if (nowActionKey.equals("normal") || nowActionKey.equals("thinking") || nowActionKey.equals("emThinking")
									|| nowActionKey.equals("speek")) {
								globalApplication.nowActionKey = nowActionKey;
								blExist = true;
							}
						} else {

							if (fileNameDirF.exists()) {
								globalApplication.nowActionKey = nowActionKey;
								blExist = true;
							}
						}

						// The reply is shown right away for "normal" or "backRight" keys, in list
						// mode, or when no animation exists; in gallery mode it shows at most once
						// per 3000 ms after lastPopTime. Otherwise the popup closes and
						// onRoleActionComplate shows the reply after the animation.
						if (vo.getActionKey().equals("normal") || vo.getActionKey().equals("backRight") || nowModel == 1 || !blExist) {

							if (nowModel == 1) {
								showRightMsg(messageVOs.size() - 1);
							} else {
								long nowtime = System.currentTimeMillis();

								if (nowtime - globalApplication.lastPopTime > 3000) {
									showRightMsg(messageVOs.size() - 1);
								}
							}

						} else {
							closePopWin();
						}
					} else if (vo.getResponseStatus().equals("1")) {
						Toast.makeText(context, vo.getAnswer(), Toast.LENGTH_SHORT).show();
						if (nowModel == 1) {
							showRightMsg(messageVOs.size() - 1);
						}
						btn_Speech.setTag("normal");
						btn_Speech.setText("按住\t\t说话");
						progressBar.setVisibility(View.GONE);
						globalApplication.nowActionKey = "normal";

						later_reply_progress.setVisibility(View.VISIBLE);
						right_msg_btn.setVisibility(View.GONE);
					} 

				}
			}
		});
		videoPlayView.setActionComplateListener(new RoleActionComplateListener() {

			@Override
			public void onRoleActionComplate() {

				if (!globalApplication.isBusy) {

					// After a role action ends, a deferred tip is shown first; otherwise the
					// newest reply is shown if it succeeded and still has status 1. showRightMsg
					// sets status 2, so a reply is shown only once this way.
					if (popPushJobj != null) {
						popPush(ask, answer, popPushJobj);
						popPushJobj = null;
					} else {

						ArrayList<MessageVO> messageVOs = globalApplication.getMessageVOs();
						if (messageVOs != null && messageVOs.size() != 0) {

							int pos = messageVOs.size() - 1;
							MessageVO vo = messageVOs.get(pos);
							if (vo.getResponseStatus().equals("0")) {

								if (vo.getStatus() == 1) {
									long nowtime = System.currentTimeMillis();

									if (nowtime - globalApplication.lastPopTime > 3000) {
										showRightMsg(pos);
									}
								}
							}
						}
					}
				}
			}

		});
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Acts on ACTION_UP only and returns false, so the touch still reaches the views
				// below.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (bExp) {
						closeFun();
					}

					if (speech_layout.getVisibility() == View.GONE) {
						changeStateToSound();
					}
					stopRecordAndNotSubmit();
				}

				return false;
			}
		});
		videoPlayView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (bExp) {
						closeFun();
					}
					if (speech_layout.getVisibility() == View.GONE) {
						changeStateToSound();
					}

					if (firstLayout != null) {
						firstLayout.setVisibility(View.GONE);
					}
					if (popWindow != null && popWindow.isShowing()) {
						closePopWin();
						hideTheCircleImageView();
					}
					if (globalApplication.isWaiting()) {

					} else {
						int x = (int) event.getX();
						int y = (int) event.getY();

						// 清除录音
						if (y < (globalApplication.screenHPx * 3) / 4) {
							stopRecordAndNotSubmit();
						}

						videoPlayView.touchMe(x, y);
					}
				}
				// Returns false, so the long-press listener below can still open the role picker.
				return false;
			}
		});
		videoPlayView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				Intent intent = new Intent(context, RecommendRoleSetActivity.class);
				startActivity(intent);
				return true;
			}
		});

		btn_Speech.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// t keeps the press time; releasing after more than 1000 ms ends a recording
					// that has sound, while a shorter press only sets hasDown on the recorder.
					t = System.currentTimeMillis();
					btn_SpeechExcute();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (System.currentTimeMillis() - t > 1000) {

						if (audioRecordHelper != null && audioRecordHelper.isSound()) {
							speechOver();
						}
					} else {
						if (audioRecordHelper != null) {
							audioRecordHelper.hasDown = true;
						}
					}
				}
				// Consumes every event, so the button's own click handling never runs.
				return true;
			}
		});

		camera_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecordAndNotSubmit();
				camera_ivExcute();
			}
		});
		imageSpeech.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecordAndNotSubmit();
				imageSpeechExcute();

			}
		});

		submit_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text questions need a network connection and text that is not blank; they are
				// sent with the "keyword" way, and the screen returns to voice mode, which hides
				// the keyboard.
				if (!ComUtil.netWorkStatus(context)) {
					Toast.makeText(context, "网络不给力啊", Toast.LENGTH_SHORT).show();
				} else {
					String _ask = String.valueOf(ask_ev.getText());
					if (TextUtils.isEmpty(_ask.trim())) {
						Toast.makeText(context, "请输入一点内容吧！", Toast.LENGTH_SHORT).show();
					} else {
						ask_ev.setText("");
						globalApplication.startThread("", _ask, "keyword");
						changeStateToSound();
					}
				}
			}
		});

		ask_ev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecordAndNotSubmit();
				changeStateToInput();
			}
		});

		popDialogGallery.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, final int position, long arg3) {

				del_btn.setVisibility(View.VISIBLE);

				return false;
			}
		});
		popDialogGallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

				itemClick(position, view);

			}
		});

		quest_answer_lv.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				/**
				 * 收起键盘
				 */
				if (isSoftInput) {
					// Touching the answer list hides the keyboard, and the event is passed to the
					// fling detector; returning false keeps list scrolling working.
					changeStateToSound();
				}

				if (gestureDetector != null) {
					gestureDetector.onTouchEvent(event);
				}
				return false;
			}
		});

		ivComposer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				getRecShare();

			}
		});

		text_layout.setInputMethodKeyEvent(new InputMethodKeyEvent() {

			@Override
			public boolean inputMethodKeyEvent(KeyEvent event) {

				// Back with the keyboard open returns to voice mode; every key event is reported
				// as handled.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// 这里是当键盘开启的时候却按下Back键时，应该做的处理

					changeStateToSound();
				}
				return true;
			}
		});

	}

	/**
	 * Needs a logged-on user; clears the share count and stops the composer prompt before opening
	 * the followed-shares history.
	 */
	private void getRecShare() {
		if (!globalApplication.isLogon) {
			Intent intent = new Intent(context, UserLogonActivity.class);
			startActivity(intent);

		} else {

			globalApplication.shareCount = 0;
			ivComposer.stop();
			Intent intent = new Intent(context, PositionsHistoryActivity.class);
			intent.putExtra("myGuanzhuShare", true);
			intent.putExtra("dialogStyle", false);
			startActivity(intent);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch on the window reaches the fling detector before normal dispatch, so flings
		// anywhere are seen.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	// 手势事件实现类
	class DefaultGestureDetector extends SimpleOnGestureListener {
		/**
		 * Flings slower than 100 px/s horizontally are ignored; a move of more than 200 px is
		 * needed, and horizontal moves are checked before vertical ones. Only a right-to-left
		 * fling in list mode switches mode; every other accepted fling plays a random emotion.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(velocityX) < 100) {
				return false;
			}
			if (e1.getX() - e2.getX() > 200) {

				// 从右向左滑
				if (nowModel == 0) {
					randomRoleAction();
				} else {
					changeModel();
				}
			} else if (e2.getX() - e1.getX() > 200) {

				// 从左向右滑
				randomRoleAction();
			} else if (e2.getY() - e1.getY() > 200) {
				// 从上往下
				randomRoleAction();
			} else if (e1.getY() - e2.getY() > 200) {
				// 从下往上
				randomRoleAction();
			}
			return false;
		}
	}

	private void initSpeech() {
		speechEndPlayer = MediaPlayer.create(this, R.raw.end);
		speechStartPlayer = MediaPlayer.create(this, R.raw.start);
		// A chime error also calls startRecord, so a failed chime does not block recording.
		speechStartPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				startRecord();
				return false;
			}
		});
		speechStartPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				startRecord();
			}
		});
	}

	private void startRecord() {
		progressBar.setVisibility(View.GONE);
		// From here the button is in the "speech" state, so the next press ends the recording
		// through btn_SpeechExcute.
		btn_Speech.setTag("speech");
		btn_Speech.setText("\t\t\t\t\t\t说完了");

		fileName = globalApplication.rootPath + "/record/" + System.currentTimeMillis() + ".spx";
		btn_Speech.setBackgroundResource(R.drawable.amp0);
		audioRecordHelper = new AudioRecordHelper(context, btn_Speech);
		// The recorder can end a recording by itself through this callback; the null check covers
		// the recorder being released in onPause.
		audioRecordHelper.setSoundComplateListener(new AudioRecordHelper.soundComplateListener() {
			@Override
			public void onRoleActionComplate() {
				if (audioRecordHelper != null) {
					speechOver();
				}
			}
		});
		audioRecordHelper.startRecord(fileName);
	}

	/**
	 * Needs a network connection; refreshes the location only if the last fix is older than 60 000
	 * ms, then marks the app busy so pushed tips and replies wait until recording ends.
	 */
	private void speekStart() {
		if (!ComUtil.netWorkStatus(context)) {
			Toast.makeText(context, "网络不给力啊", Toast.LENGTH_SHORT).show();
		} else {
			if (firstLayout != null) {
				firstLayout.setVisibility(View.GONE);
			}

			globalApplication.bNeedStart = false;
			if (System.currentTimeMillis() - globalApplication.locationTime > 1000 * 60) {
				LocationHelper.getInstance(context).getCurrentLocation();
			}

			hideTheCircleImageView();
			globalApplication.nowActionKey = "readylisten";
			globalApplication.stopSound();
			globalApplication.isBusy = true;
			if (!globalApplication.isMute()) {
				if (speechStartPlayer == null) {
					initSpeech();
				}
				speechStartPlayer.start();
			} else {
				// With sound muted there is no chime, so recording starts at once.
				startRecord();
			}
		}
	}

	/**
	 * Has no effect unless a recording is running, so callers can call it before any navigation;
	 * otherwise it stops the recorder, deletes the file and resets the button.
	 */
	private void stopRecordAndNotSubmit() {
		if (audioRecordHelper != null && audioRecordHelper.isRecording()) {
			globalApplication.isBusy = false;
			audioRecordHelper.stopRecord();
			globalApplication.nowActionKey = "normal";
			btn_Speech.setBackgroundResource(R.drawable.white_soundnormal);
			btn_Speech.setTag("normal");
			btn_Speech.setText("按住\t\t\t说话");
			FileUtils.deleteFile(fileName);
		}
	}

	/**
	 * Callers check that audioRecordHelper is not null before calling this. The end chime plays,
	 * recording stops, and isBusy is cleared before the sound check.
	 */
	private void speechOver() {
		if (!globalApplication.isMute()) {
			if (speechEndPlayer == null) {
				initSpeech();
			}
			speechEndPlayer.start();
		}
		audioRecordHelper.stopRecord();
		globalApplication.isBusy = false;
		btn_Speech.setBackgroundResource(R.drawable.white_soundnormal);

		// A recording with sound is sent with a placeholder ask text, both adapters scroll to the
		// new last item, and the button turns into a cancel button ("close") until the reply
		// arrives.
		if (audioRecordHelper.isSound()) {

			globalApplication.startThread(fileName, "。。。。。。", "speech");
			if (nowModel == 1) {
				listviewAdapter.notifyDataSetChanged();
				quest_answer_lv.setSelection(quest_answer_lv.getCount() - 1);
			}

			listviewAdapter.notifyDataSetChanged();
			popDialogAdapter.notifyDataSetChanged();

			quest_answer_lv.setSelection(quest_answer_lv.getCount() - 1);

			popDialogGallery.setSelection(popDialogGallery.getCount() - 1);

			btn_Speech.setTag("close");
			progressBar.setVisibility(View.VISIBLE);
			btn_Speech.setText("点击\t\t\t取消");

		} else {
			String tts = "声音太小了或太短了,请重试";
			globalApplication.nowActionKey = "listenFail";
			globalApplication.playText(tts);
			Toast.makeText(context, tts, Toast.LENGTH_SHORT).show();// 声音太小或太短
			btn_Speech.setTag("normal");
			btn_Speech.setText("按住\t\t\t说话");
			FileUtils.deleteFile(fileName);
		}

	}

	/**
	 * Shows message pos: resets the voice button, marks the message status 2 so the listeners
	 * won't show it again, and moves the active view (gallery in mode 0, list in mode 1) to it.
	 */
	private void showRightMsg(int pos) {
		globalApplication.nowActionKey = "normal";
		imageSpeech.setImageResource(R.drawable.search_bytext);
		btn_Speech.setTag("normal");
		btn_Speech.setText("按住\t\t\t说话");
		progressBar.setVisibility(View.GONE);
		if (bExp) {
			closeFun();
		}
		if (firstLayout != null) {
			firstLayout.setVisibility(View.GONE);
		}
		MessageVO vo = globalApplication.getMessageVOs().get(pos);

		vo.setStatus(2);
		// Flags "0" and "1" become "2"; a message already at "2" has its speech fetched and played
		// again.
		if (vo.getUpdatedFlag().equals("1") || vo.getUpdatedFlag().equals("0")) {
			vo.setUpdatedFlag("2");
		} else if (vo.getUpdatedFlag().equals("2")) {
			// 重新下载
			globalApplication.downloadTTSAndPlay(vo);
		}

		if (nowModel == 0) {

			popDialogGallery.setSelection(pos);

			popDialogAdapter.notifyDataSetChanged();

		} else {
			listviewAdapter.notifyDataSetChanged();
			quest_answer_lv.setSelection(pos);
		}

		String resJson = vo.getResJson();
		JSONObject resObj = new JSONObject();

		try {
			resObj = new JSONObject(resJson);
			String popStyle = resObj.has("popStyle") ? resObj.getString("popStyle") : "dialog";
			if (popStyle.equals("dialog")) {

				if (popWindow != null && !popWindow.isShowing()) {
					if (nowModel == 0) {

						// The popup sits 14% of the screen height above the bottom; for example,
						// 0.14*1280 = 179 px. lastPopTime feeds the 3000 ms throttle in the
						// listeners.
						int popH = (int) (globalApplication.screenHPx * 0.14);

						if (popWindow != null && !popWindow.isShowing()) {

							popWindow.showAtLocation(home_layout, Gravity.BOTTOM, 0, popH);
						}
						globalApplication.lastPopTime = System.currentTimeMillis();
					}
				}

			} else if (popStyle.equals("function")) {
				String skip = resObj.toString();

				// Any popStyle other than "dialog" opens the target screen with smallStyle set to
				// true.
				resObj.put("smallStyle", true);
				skip = resObj.toString();
				IntentUtil.startIntentBySkip(context, skip, true);

			} else {

				String skip = resObj.toString();

				resObj.put("smallStyle", true);
				skip = resObj.toString();
				IntentUtil.startIntentBySkip(context, skip, true);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		vo.setResponseStatus("0");
		// 提问反复
		boolean isKeepAsk = false;
		try {
			// A missing or non-boolean isKeepAsk setting counts as false.
			isKeepAsk = globalApplication.setObj.has("isKeepAsk") ? globalApplication.setObj.getBoolean("isKeepAsk") : false;
		} catch (JSONException e) {
		}

		// With keep-asking on, listening restarts: at once when muted, otherwise through
		// bNeedStart and the sound-complete listener.
		if (isKeepAsk) {

			if (!globalApplication.isMute()) {
				globalApplication.bNeedStart = true;
			} else {
				speekStart();
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key press stores its time and calls serverThread before being handled.
		globalApplication.saveByStore("lastKeyUpTime", System.currentTimeMillis());

		globalApplication.serverThread();
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			closePopWin();
			hideTheCircleImageView();

			// Back first returns from list mode to gallery mode when a role is set; otherwise it
			// offers once to clear a cache larger than 1500 (as measured by getCacheSizes), and
			// only then exits, when the popup is not showing.
			if (nowModel == 1 && globalApplication.roleInfo != null && globalApplication.roleInfo.has("roleNum")) {

				changeModel();
			} else {
				if(isClear && FileUtils.getCacheSizes(context)>1500){
					new AlertDialog.Builder(context).setTitle("缓存过大， 是否清除缓存？").setIcon(R.drawable.icon).setNeutralButton("清除", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isClear=false;
							ClearDialog clearDialog =new ClearDialog();
							clearDialog.clearCache(context, false);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							isClear=false;
						}
					}).show();
				}else if (popWindow == null || !popWindow.isShowing()) {
					DialogUtil.exitHomeNoTip(this, globalApplication, false);
				}
			}
			return true;
		}

		else if (KeyEvent.KEYCODE_MENU == keyCode) {

			openOptionsMenu();

			return true;
		} else {
			// Keys other than Back and Menu get the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Posts a tick every 100 ms while isRuning holds; the counter goes 1, 2 … 9999, then 0, and
	 * repeats.
	 */
	private void spark() {
		Thread t2 = new Thread(new Runnable() {
			int	sum	= 0;

			@Override
			public void run() {

				while (isRuning) {
					sum++;
					if (sum >= 10000) {
						sum = 0;
					}
					Message msg = new Message();
					msg.arg1 = sum;
					handlerSpark.sendMessage(msg);
					SystemClock.sleep(100);
				}
			}
		});

		t2.start();
	}

	private Handler	handlerSpark	= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// When getAllNotRead is not negative, the message button flashes: the plain image on
			// one tick in five (arg1 divisible by 5), the warning image otherwise.
			int pos = globalApplication.getAllNotRead();
			if (pos >= 0) {

				if (msg.arg1 % 5 == 0) {

					tradition_btn.setBackgroundResource(R.drawable.msg_plain);
					tradition_btn.setAlpha(200);
				} else {
					tradition_btn.setBackgroundResource(R.drawable.msg_warn);
					tradition_btn.setAlpha(1);
				}

			} else {
				tradition_btn.setBackgroundResource(R.drawable.msg_normal);
			}

			// While the application is waiting, the first tick switches the role to "thinking" and
			// shows the cancel button; later ticks see "thinking" and skip this.
			if (globalApplication.isWaiting() && !globalApplication.nowActionKey.equals("thinking")
					&& !globalApplication.nowActionKey.equals("emThinking")) {
				progressBar.setVisibility(View.VISIBLE);
				btn_Speech.setTag("close");
				btn_Speech.setText("点击\t\t\t取消");

				globalApplication.nowActionKey = "thinking";
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// Ends the tick thread and marks the app busy, so listeners and pushed tips do nothing
		// while the screen is hidden; the recorder is released and set to null so startRecord
		// makes a fresh one.
		isRuning = false;
		stopRecordAndNotSubmit();
		globalApplication.isBusy = true;
		videoPlayView.pause();
		 if (audioRecordHelper != null) {
			 audioRecordHelper.stopRecord();
			 audioRecordHelper.releaseRecord();
			 audioRecordHelper = null;
		 }
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Also stops the tick thread and releases both chime players and any recorder.
		isRuning = false;
		if (speechStartPlayer != null) {
			speechStartPlayer.release();
		}
		if (speechEndPlayer != null) {
			speechEndPlayer.release();
		}
		if (audioRecordHelper != null) {

			this.audioRecordHelper.releaseRecord();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isRuning must be set before spark starts, or the new thread's loop would end at once.
		isRuning = true;
		videoPlayView.start();
		globalApplication.isBusy = false;
		spark();
		 if (globalApplication.isPlayMusic) {
			 toMusic_btn.setVisibility(View.VISIBLE);
		 } else {
			 toMusic_btn.setVisibility(View.GONE);
		 }

		// Both keys are read with getAndRemove, so each refresh request is handled once.
		if (globalApplication.getAndRemove("updateMessage") != null) {
			listviewAdapter.notifyDataSetChanged();
			popDialogAdapter.notifyDataSetChanged();
		}

		if (globalApplication.getAndRemove("updateUserImg") != null) {
			listviewAdapter.updateUserImg();
		}

		// Runs a pending request from another screen ("imageSpeech", "btn_Speech", "camera_iv" or
		// "ivComposer") through the same handler the matching button uses; the btn_Speech case
		// also sets the press time t.
		String mainExcute = globalApplication.opString("mainExcute");

		if (mainExcute != null) {
			if ("imageSpeech".equals(mainExcute)) {
				imageSpeechExcute();
			} else if ("btn_Speech".equals(mainExcute)) {
				t = System.currentTimeMillis();
				btn_SpeechExcute();
			} else if ("camera_iv".equals(mainExcute)) {
				camera_ivExcute();
			} else if ("ivComposer".equals(mainExcute)) {
				getRecShare();
			}
		}
		// Without a role, the screen stays in list mode.
		if ((globalApplication.roleInfo == null || !globalApplication.roleInfo.has("roleNum")) && nowModel == 0) {
			changeModel();
		}

		// Role "001" gets black labels, all other roles white.
		if ("001".equals(globalApplication.roleNum)) {
			places_tv.setTextColor(Color.BLACK);
			game_tv.setTextColor(Color.BLACK);
			appliction_help_tv.setTextColor(Color.BLACK);
			myInfo_tv.setTextColor(Color.BLACK);
		} else {
			places_tv.setTextColor(Color.WHITE);
			game_tv.setTextColor(Color.WHITE);
			appliction_help_tv.setTextColor(Color.WHITE);
			myInfo_tv.setTextColor(Color.WHITE);
		}

	}

	/**
	 * Stops any speech, then opens the barcode scanner in product mode with request code 0.
	 */
	private void camera_ivExcute() {

		globalApplication.stopSound();
		Intent i = new Intent(context, CaptureActivity.class);
		i.putExtra("SCAN_MODE", "PRODUCT_MODE");
		startActivityForResult(i, 0);
	}

	/**
	 * Time of the last press on btn_Speech; the release handler compares it against 1000 ms.
	 */
	long	t	= 0;

	private void btn_SpeechExcute() {

		Object tag = btn_Speech.getTag();

		// A null tag counts as "normal", which covers the first press before any tag is set.
		if ("normal".equals(tag) || tag == null) {

			speekStart();
		} else if ("speech".equals(tag)) {
			speechOver();
		} else if ("close".equals(tag)) {
			// The cancel state aborts the last question, drops it from the message list and resets
			// the button.
			globalApplication.isBusy = false;

			int len = globalApplication.getMessageVOs().size();
			if (len > 0) {
				globalApplication.msgCancel(globalApplication.getMessageVOs().get(len - 1));
			}

			globalApplication.nowActionKey = "normal";
			
			int len2 = globalApplication.getMessageVOs().size();
			if (len2 > 0) {
				globalApplication.getMessageVOs().remove(len - 1);
			}

			progressBar.setVisibility(View.GONE);
			btn_Speech.setTag("normal");
			btn_Speech.setText("按住\t\t\t说话");
			btn_Speech.setBackgroundResource(R.drawable.white_soundnormal);
			popDialogAdapter.notifyDataSetChanged();
		}

	}

	private void imageSpeechExcute() {
		hideTheCircleImageView();
		closePopWin();
		// Toggles between voice and text mode depending on which bottom panel is visible.
		if (speech_layout.getVisibility() == View.VISIBLE) {
			changeStateToInput();

		} else {
			changeStateToSound();

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void changeStateToInput() {
		// While a recording is running only isSoftInput changes; the layout is switched only when
		// no recording is running.
		isSoftInput = true;
		if (audioRecordHelper != null && audioRecordHelper.isRecording()) {

		} else {
			// Marks the app busy and pauses the role view while typing, so replies and tips don't
			// appear under the keyboard.
			globalApplication.isBusy = true;

			text_layout.setVisibility(View.VISIBLE);

			text_layout.setGravity(Gravity.CENTER_VERTICAL);

			speech_layout.setVisibility(View.GONE);

			imageSpeech.setImageResource(R.drawable.search_bysound);

			ask_ev.requestFocus();
			videoPlayView.pause();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_layout.getLayoutParams();
			// Lifts the bottom bar by 270 dp so it sits above the soft keyboard;
			// changeStateToSound sets the margin back to 0.
			params.bottomMargin = ComUtil.convertDip2Px(context, 270);
			bottom_layout.setLayoutParams(params);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(ask_ev, 0);
		}
	}

	/**
	 * Undoes changeStateToInput: clears busy, shows the voice panel, hides the keyboard, drops the
	 * margin and restarts the role view.
	 */
	private void changeStateToSound() {
		isSoftInput = false;
		globalApplication.isBusy = false;
		text_layout.setVisibility(View.GONE);
		speech_layout.setVisibility(View.VISIBLE);

		imageSpeech.setImageResource(R.drawable.search_bytext);
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(ask_ev.getWindowToken(), 0);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom_layout.getLayoutParams();
		params.bottomMargin = 0;
		bottom_layout.setLayoutParams(params);
		videoPlayView.start();
	}

	/**
	 * Checks that the position is inside the message list, then dispatches on the child view the
	 * user touched inside the MyClickLayout item.
	 */
	private void itemClick(int position, View view) {
		if (globalApplication.getMessageVOs() != null && position < globalApplication.getMessageVOs().size()) {
			MessageVO msg = globalApplication.getMessageVOs().get(position);
			MyClickLayout clickLayout = (MyClickLayout) view;
			if (clickLayout.getClickedViewId() == R.id.ask_tv) {
				itemClickListener.ask_tvClickListener(msg);
			} else if (clickLayout.getClickedViewId() == R.id.ask_search_ibtn) {
				itemClickListener.ask_search_ibtnClickListener(msg);
			} else if (clickLayout.getClickedViewId() == R.id.answer_layout) {
				itemClickListener.answer_layoutClickListener(msg);
			} else if (clickLayout.getClickedViewId() == R.id.ask_way) {
				itemClickListener.ask_wayClickListener(clickLayout.getClickedView(), msg);
			}
		}
	}

	/**
	 * Handlers for taps inside a message item; one SpxPlayer is shared, so tapping while a clip
	 * plays stops it, and the next tap starts a new player.
	 */
	public class ItemClickListener {
		private SpxPlayer	spxPlayer;

		public void ask_tvClickListener(MessageVO msg) {

			String fileName = msg.getLocalPath();

			if ("image".equals(msg.getSearchWay())) {

				if (!TextUtils.isEmpty(fileName)) {
					if (!FileUtils.isFileExsit(fileName)) {
						Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
					} else {
						new ShowImageDailog(context, fileName).show();
					}
				}
			} else if ("speech".equals(msg.getSearchWay())) {
				if (!TextUtils.isEmpty(fileName)) {
					if (!FileUtils.isFileExsit(fileName)) {
						Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
					} else {

						// Plays the .spx file next to the stored one; for example, /r/123.wav
						// becomes /r/123.spx.
						String playFile = fileName.substring(0, fileName.lastIndexOf(".")) + ".spx";
						if (spxPlayer != null && spxPlayer.isPlaying()) {
							spxPlayer.stop();
						} else {
							spxPlayer = new SpxPlayer(playFile);
							spxPlayer.startPlay();
						}
					}
				}
			}

		}

		public void ask_search_ibtnClickListener(MessageVO msg) {

			if (popWindow != null && popWindow.isShowing()) {
				closePopWin();
			}

			try {

				// Opens the search link in the web tool; a missing searchUrl throws, the exception
				// is logged and nothing opens.
				JSONObject jobj = new JSONObject(msg.getResJson());
				String searchUrl = jobj.getString("searchUrl");
				if (!TextUtils.isEmpty(searchUrl)) {
					jobj.put("resultUrl", searchUrl);
					jobj.put("skip", "toolWap");
					IntentUtil.startIntentBySkip(context, jobj.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void answer_layoutClickListener(MessageVO msg) {

			if (popWindow != null && popWindow.isShowing()) {
				closePopWin();
			}

			String resJson = msg.getResJson();
			String skip = null;
			try {
				JSONObject jobj = new JSONObject(resJson);
				skip = jobj.has("skip") ? jobj.getString("skip") : "";

			} catch (JSONException e) {
			}

			try {
				JSONObject jobj = new JSONObject(msg.getResJson());
				skip = jobj.has("skip") ? jobj.getString("skip") : "";

				// Only messages whose reply JSON has a non-empty skip open a target screen.
				if (TextUtils.isEmpty(skip)) {
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			IntentUtil.startIntentBySkip(context, msg.getResJson());

		}

		public void ask_wayClickListener(View view, MessageVO msg) {

			// The way the question was asked is read from the tapped view's tag: "speech" replays
			// the clip, "image" shows the photo.
			String ask_way = (String) view.getTag();
			String fileName = msg.getLocalPath();
			if ("speech".equals(ask_way)) {
				if (!TextUtils.isEmpty(fileName)) {
					String playFile = fileName.substring(0, fileName.lastIndexOf(".")) + ".spx";
					if (spxPlayer != null && spxPlayer.isPlaying()) {
						spxPlayer.stop();
					} else {

						spxPlayer = new SpxPlayer(playFile);
						spxPlayer.startPlay();
					}
				}

			} else if ("image".equals(ask_way)) {

				if (FileUtils.isFileExsit(fileName)) {
					new ShowImageDailog(context, fileName).show();
				} else {
					Toast.makeText(context, "没有找到图片", Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	/**
	 * Sets a random emotion action; an empty or missing emotion list does nothing.
	 */
	private void randomRoleAction() {
		if (emotionJarr == null || emotionJarr.length() == 0) {
			return;
		}
		Random random = new Random();
		int r = random.nextInt(emotionJarr.length());
		try {
			globalApplication.nowActionKey = emotionJarr.getJSONObject(r).getString("actionKey");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

    @Override  
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The button sizes are only known after layout, so they are measured on the first focus
		// and stored in the application; statusBarHeight 0 marks them as not yet taken.
		if (hasFocus) {
			if (!isFirstRun) {
				if (globalApplication.statusBarHeight == 0) {
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					globalApplication.statusBarHeight = frame.top;

					globalApplication.imageSpeechRect = new Rect();

					imageSpeech.getGlobalVisibleRect(globalApplication.imageSpeechRect);

					globalApplication.btn_SpeechRect = new Rect();
					btn_Speech.getGlobalVisibleRect(globalApplication.btn_SpeechRect);

					globalApplication.camera_ivRect = new Rect();
					camera_iv.getGlobalVisibleRect(globalApplication.camera_ivRect);

					globalApplication.ivComposerRect = new Rect();
					ivComposer.getGlobalVisibleRect(globalApplication.ivComposerRect);
				}
			}
			// The welcome sound and "welcome" action play once, on the first use only.
			if (globalApplication.useTimes == 1) {

				if (!isFirstRun) {
					isFirstRun = true;
					globalApplication.playfile("raw_2131099660");
					globalApplication.nowActionKey = "welcome";

				}

			}


			// Handles an alarm that was waiting for this screen; getAndRemove makes it run once.
			AlarmVO alarmVO = (AlarmVO) globalApplication.getAndRemove("alarmVO");
			if (alarmVO != null) {

				IntentUtil.skipByAlarmVo(alarmVO, context, globalApplication);
			}

		}

	}

	@Override
	public void finish() {
		// Clears the running flag and stops both prompt animations before the activity closes.
		globalApplication.isMainRun = false;
		ivComposer.stop();
		places_btn.stop();
		super.finish();
	}

}
