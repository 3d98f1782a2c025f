/*
 * Runs a one-to-one message screen with a single peer. It reads the peer either from a JSON launch
 * string or from separate extras, shows the locally stored conversation through LetterAdapter, and
 * sends text, location, image and recorded-audio messages. Each send is stored through MsgsDao,
 * appended to the list and posted by a SearchReqTask, with images and audio uploaded as files.
 * While the screen is open, the peer target is published on GlobalApplication and a registered
 * listener reloads the first page whenever the application calls it; finish() undoes both and
 * requests the peer's messages from the server. The recorder exists only between onResume and
 * onPause.
 */
package com.dalmelio.paipaikan.page.position;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.common.LetterAdapter;
import com.dalmelio.paipaikan.dao.MsgsDao;
import com.dalmelio.paipaikan.dialog.AudioDialog;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.AudioRecordHelper2;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.util.LocationHelper;
import com.dalmelio.task.SearchReqTask;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the peer's identity, the paging position and the recorder state; the input bar switches
 * between the text row (text_layout) and the hold-to-talk row (speech_layout).
 */
public class PrivateLetterActivity extends BaseControlActivity {
	EditText ask_ev;
	Button submit_btn;
	LinearLayout text_layout;
	ImageView ivComposer;
	ImageView camera_iv;
	Button btn_Speech;

	/**
	 * Peer identifier. initPage closes the screen when it is empty, and it keys the store queries,
	 * the adapter and every outgoing message.
	 */
	private String peerTarget;
	private String peerNickName;
	private String peerUserImg;
	/**
	 * Taken from the launch data (0 when absent) and sent back unchanged in the request built by
	 * finish().
	 */
	private long msgItemMaxId;
	private TextView title;

	private ListView listView;
	private LetterAdapter listviewAdapter;
	ImageView imageSpeech;
	LinearLayout speech_layout;
	private JSONObject userInfoJobj;
	private boolean bExp = false;
	private String fileName = null;
	private AudioRecordHelper2 audioRecordHelper = null;
	private AudioDialog audioToast;
	/**
	 * Set when the launch data reports items (msgItemCount above 0, or the isUpdate extra);
	 * finish() then puts updateMsgCount on the application.
	 */
	private boolean isUpdate = false;
	private MsgsDao msgsDao;
	/**
	 * Number of 100-message pages currently loaded: a full refresh resets it to 1, and each
	 * older-page load adds one.
	 */
	private int pageIndex = 1;
	private GlobalApplication.LetterListener letterListener;
	/**
	 * Set to true the first time the text row is shown and never reset here, so changeStateToSound
	 * does nothing until the keyboard has been opened once.
	 */
	private boolean isShowSoftInput = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initPage and setEvent both use the views that getViewFromPage looks
		// up.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.position_private_letter);
		getViewFromPage();
		initPage();
		setEvent();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new recorder is built on every resume because onPause releases the previous one and
		// sets the field to null.
		audioRecordHelper = new AudioRecordHelper2(context, 8000);
		// Each reported sound level is shown on the recording dialog, which is created here if it
		// does not exist yet.
		audioRecordHelper.setSoundSizeListener(new AudioRecordHelper2.SoundSizeListener() {
			@Override
			public void onSoundSize(int voice) {
				if (audioToast == null) {
					audioToast = new AudioDialog(context);
				}
				audioToast.setVoice(voice);
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// A running recording is stopped before release, and the field is nulled so
		// changeStateToInput and stopRecordAndNotSubmit treat the recorder as idle.
		if (audioRecordHelper != null && audioRecordHelper.isRecording()) {
			audioRecordHelper.stopRecord();
		}
		if (audioRecordHelper != null) {
			audioRecordHelper.releaseRecord();
			audioRecordHelper = null;
		}

	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		submit_btn = (Button) this.findViewById(R.id.submit_btn);
		ask_ev = (EditText) this.findViewById(R.id.ask_ev);
		text_layout = (LinearLayout) this.findViewById(R.id.text_layout);
		ivComposer = (ImageView) this.findViewById(R.id.ivComposer);
		camera_iv = (ImageView) this.findViewById(R.id.camera_iv);
		btn_Speech = (Button) this.findViewById(R.id.btn_speech);
		title = (TextView) this.findViewById(R.id.title);
		imageSpeech = (ImageView) this.findViewById(R.id.ivAnswerTips);
		speech_layout = (LinearLayout) this.findViewById(R.id.speech_layout);
		listView = (ListView) this.findViewById(R.id.listView);
	}

	@Override
	protected void initPage() {
		super.initPage();
		msgsDao = new MsgsDao(context);
		// There are two launch forms: a JSON string under allJsonResult, or separate peerTarget,
		// peerNickName and peerUserImg extras. In either form, an empty target shows an error
		// toast and closes the screen before any listener or adapter is set up.
		if (getIntent().hasExtra("allJsonResult")) {
			String resJson = getIntent().getStringExtra("allJsonResult");
			if (TextUtils.isEmpty(resJson)) {
				Toast.makeText(context, "初始化出错", Toast.LENGTH_SHORT).show();
				super.finish();
				return;
			} else {
				try {
					JSONObject jobj = new JSONObject(resJson);
					peerTarget = jobj.has("target") ? jobj
							.getString("target") : null;
					if (TextUtils.isEmpty(peerTarget)) {
						Toast.makeText(context, "初始化出错", Toast.LENGTH_SHORT)
								.show();
						super.finish();
						return;
					}
					// The title falls back to descHeader when nickName is empty; for example,
					// {target:"a", descHeader:"h"} shows "h".
					peerNickName = jobj.has("nickName") ? jobj
							.getString("nickName") : null;
					if (TextUtils.isEmpty(peerNickName)) {
						peerNickName = jobj.has("descHeader") ? jobj
								.getString("descHeader") : null;
					}
					peerUserImg = jobj.has("imageUrl") ? jobj
							.getString("imageUrl") : null;
					msgItemMaxId = jobj.has("msgItemMaxId") ? jobj
							.getLong("msgItemMaxId") : 0;
					int msgItemCount = jobj.has("msgItemCount") ? jobj
							.getInt("msgItemCount") : 0;
					if (msgItemCount > 0) {
						isUpdate = true;
					}
				} catch (JSONException e) {
					// A malformed JSON string is only logged. Fields parsed before the failure
					// keep their values, later ones stay null or 0, and setup continues.
					e.printStackTrace();
				}
			}
		} else {
			peerTarget = getIntent().getStringExtra("peerTarget");// 个人中心target
			if (TextUtils.isEmpty(peerTarget)) {
				Toast.makeText(context, "初始化出错", Toast.LENGTH_SHORT).show();
				super.finish();
				return;
			}
			peerNickName = getIntent().getStringExtra("peerNickName");// 个人中心昵称
			peerUserImg = getIntent().getStringExtra("peerUserImg");// 个人中心头像
			msgItemMaxId = getIntent().getIntExtra("msgItemMaxId", 0);
			isUpdate = getIntent().getBooleanExtra("isUpdate", false);

		}
		// Publishes which conversation is open to the application; finish() clears it again.
		globalApplication.privateLetterPeerTarget = peerTarget;
		title.setText(peerNickName);
		// The listener ignores both the type and the payload and always reloads the first page
		// from the local store.
		this.letterListener = new GlobalApplication.LetterListener() {

			@Override
			public void onLetterListener(int type, JSONObject resJson) {
				getMsgLetter(true);
			}
		};
		globalApplication.setLetterListener(this.letterListener);
		if (audioToast == null) {
			audioToast = new AudioDialog(context);
		}

		// The adapter starts without data; the getMsgLetter(true) call at the end of this method
		// fills it.
		listviewAdapter = new LetterAdapter(context, null, listView, peerTarget,
				peerUserImg, msgsDao);
		listView.setAdapter(listviewAdapter);
		// 得到个人的信息
		String personInfoStr = globalApplication.getByStore("personInfo");
		if (!TextUtils.isEmpty(personInfoStr)) {
			try {
				userInfoJobj = new JSONObject(personInfoStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 把所有的消息都读取了
		globalApplication.put("updateMsgByTarget", peerTarget);
		getMsgLetter(true);

	}

	@Override
	protected void setEvent() {
		super.setEvent();
		// Lifting a finger anywhere on the list hides the keyboard through changeStateToSound.
		// Returning false leaves scrolling and item clicks to the list itself.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					changeStateToSound();

				}
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// This runs once when a scroll comes to rest with the top row visible, and each
				// call advances pageIndex by one and loads another page.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getFirstVisiblePosition() == 0) {
					getMsgLetter(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// The top-right button opens a two-item menu. Item 0 opens the peer's history screen,
		// passing the same allJsonResult form this activity accepts; any other item clears the
		// conversation.
		setTopOperateEvent(1, getString(R.string.btn_more),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CharSequence[] items = { "此人详细", "清除对话" };
						AlertDialog dlg = new AlertDialog.Builder(context)
								.setTitle("更多操作").setItems(
										items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													try {
														JSONObject allJsonResult = new JSONObject();
														allJsonResult.put(
																"target",
																peerTarget);
														Intent intent = new Intent(
																context,
																PositionsHistoryOneUserActivity.class);
														intent.putExtra(
																"allJsonResult",
																allJsonResult
																		.toString());
														context.startActivity(intent);
													} catch (JSONException e) {
														Toast.makeText(
																context,
																"获取信息出错",
																Toast.LENGTH_SHORT)
																.show();
														e.printStackTrace();
													}

													break;
												default:
													// Removes the stored messages between the current
													// user and the peer, then empties the adapter, so
													// the screen clears without a reload.
													msgsDao.delMsg(
															globalApplication.target,
															peerTarget);
													listviewAdapter.clearData();
													break;
												}
											}
										}).create();
						dlg.show();
					}
				});

		// Hold-to-talk. Pressing starts recording to a timestamped .spx file under the
		// application's root path and marks the application busy. Releasing stops the recording
		// and sends it as type 3 only when isSound() is true. Returning false leaves the button's
		// own touch handling in place.
		btn_Speech.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// 捕获手指触摸按下动作
					// 开始录音
					audioToast.show();
					// 设置目录
					String spxFilePath = globalApplication.rootPath + "/recommend/"
							+ System.currentTimeMillis() + ".spx";
					audioRecordHelper.startRecord(spxFilePath);
					globalApplication.isBusy = true;
					break;
				case MotionEvent.ACTION_UP:// 捕获手指触摸离开动作
					audioToast.dismiss();
					globalApplication.isBusy = false;
					audioRecordHelper.stopRecord();
					if (audioRecordHelper.isSound()) {
						sendLetter("", "", audioRecordHelper.getRecordPath(),
								audioRecordHelper.getSecond(), 3);
						listviewAdapter.notifyDataSetChanged();
						// Once sendLetter has appended the audio message, the list is scrolled to
						// its last row.
						listView.setSelection(listView.getCount() - 1);
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		camera_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking an image requires network; the chosen picture comes back through
				// onActivityResult.
				if (!ComUtil.netWorkStatus(context)) {
					Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
				} else {
					IntentUtil.skipSelectPic(PrivateLetterActivity.this);
				}

			}
		});

		imageSpeech.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any recording in progress is discarded before the input row is toggled.
				stopRecordAndNotSubmit();
				imageSpeechExcute();
			}
		});

		submit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!ComUtil.netWorkStatus(context)) {
					Toast.makeText(context, "网络不给力啊", Toast.LENGTH_SHORT).show();
				} else {
					String askStr = String.valueOf(ask_ev.getText());
					// Whitespace-only input is rejected; for example, "  " trims to empty and only
					// a toast appears. Otherwise the box is cleared, the text is sent as type 1
					// and the keyboard is hidden.
					if (TextUtils.isEmpty(askStr.trim())) {
						Toast.makeText(context, "请输入一点内容吧！",
								Toast.LENGTH_SHORT).show();
					} else {
						ask_ev.setText("");
						sendLetter(askStr, "", "", "", 1);
						changeStateToSound();
					}
				}
			}
		});

		ask_ev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopRecordAndNotSubmit();
				changeStateToInput();
			}
		});

		ivComposer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出对话框,显示附加功能
				String[] items = { "位置" };
				AlertDialog dlg = new AlertDialog.Builder(context)
						.setTitle("操作")
						.setItems(items,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case 0:
											Toast.makeText(context, "定位中...",
													Toast.LENGTH_SHORT).show();
											// The completion callback is registered before
											// getCurrentLocation starts the request, so it is in
											// place when the fix is delivered.
											LocationHelper.getInstance(context)
													.setLocationComplate(
															new LocationHelper.LocationComplate() {
																@Override
																public void onLocationComplate(
																		double jd,
																		double wd,
																		String cityName,
																		String address) {
																	String position;
																	// The address is used as it is when it already
																	// begins with the city name. Otherwise the two are
																	// joined: city "X" with address "Road 1" gives
																	// "XRoad 1". The result is sent as a type 1 text
																	// message.
																	if(address!=null&&address.startsWith(cityName)){
																		position=address;
																	}else{
																		position = cityName
																			+ address;
																	}
																	sendLetter(
																			position,
																			null,
																			null,
																			"",
																			1);
																}
															});
											LocationHelper.getInstance(context)
													.getCurrentLocation();

											break;
										default:
											break;
										}
									}
								}).create();
				dlg.show();

			}
		});
	}

	/**
	 * Resets the composer icon only while bExp is set, clearing the flag at the same time.
	 */
	protected void hideTheCircleImageView() {
		if (bExp) {
			ivComposer.setImageResource(R.drawable.function_info);
			bExp = false;
		}
	}

	/**
	 * Cancels a recording without sending it. It stops the recorder, clears the busy flag, resets
	 * the application's action key and the speech button's background, tag and label, then deletes
	 * the file named by fileName. It does nothing when no recording is running.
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
	 * Toggles the input bar: if the speech row is visible it switches to text input, otherwise
	 * back to the speech row.
	 */
	private void imageSpeechExcute() {
		hideTheCircleImageView();

		if (speech_layout.getVisibility() == View.VISIBLE) {
			changeStateToInput();
		} else {
			changeStateToSound();
		}
	}

	/**
	 * Shows the text row, focuses the box and opens the keyboard while marking the application
	 * busy. It is ignored while a recording runs, so the user cannot switch rows mid-recording.
	 */
	private void changeStateToInput() {
		if (audioRecordHelper == null || !audioRecordHelper.isRecording()) {
			globalApplication.isBusy = true;
			text_layout.setVisibility(View.VISIBLE);
			text_layout.setGravity(Gravity.CENTER_VERTICAL);
			speech_layout.setVisibility(View.GONE);
			imageSpeech.setImageResource(R.drawable.search_bysound);
			// 让ask_et获得焦点
			ask_ev.requestFocus();
			isShowSoftInput = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(ask_ev, 0);
		}
	}

	/**
	 * Hides the text row and the keyboard, shows the speech row and clears the busy flag.
	 */
	private void changeStateToSound() {
		if (isShowSoftInput) {
			globalApplication.isBusy = false;
			text_layout.setVisibility(View.GONE);
			speech_layout.setVisibility(View.VISIBLE);
			imageSpeech.setImageResource(R.drawable.search_bytext);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ask_ev.getWindowToken(), 0);// 隐藏软键盘
		}
	}

	/**
	 * Builds one message record, then sends it, stores it and shows it. Type 1 carries text in
	 * msgContent; type 2 (image) and type 3 (audio, plus audioTime) carry a filePath. A missing
	 * file returns false before anything is sent or stored; otherwise the method returns true.
	 */
	private boolean sendLetter(final String content, String imagePath,
			String spxAudioPath, String audioTime, final int type) {
		final JSONObject condition = new JSONObject();
		File f = null;
		try {
			final String nickName;
			if (userInfoJobj == null || !userInfoJobj.has("nickName")) {
				nickName = "";
			} else {
				nickName = userInfoJobj.getString("nickName");
			}
			final String currUserImg;
			if (userInfoJobj == null || !userInfoJobj.has("imagePath")) {
				currUserImg = "";
			} else {
				currUserImg = userInfoJobj.getString("imagePath");
			}
			// Sender fields come from the current user's profile and receiver fields from the
			// peer; msgTime is the device clock at send time.
			condition.put("target", globalApplication.target);
			condition.put("currUserImg", currUserImg);
			condition.put("userName", nickName);
			condition.put("peerTarget", peerTarget);
			condition.put("peerNickName", peerNickName);
			condition.put("msgTime",
					DateUtil.dateToString(new Date()));
			condition.put("type", type);
			if (type == 1) {
				condition.put("msgContent", content);
			} else if (type == 2) {
				f = new File(imagePath);
				condition.put("filePath", imagePath);
				if (!f.exists()) {
					return false;
				}

			} else if (type == 3) {
				f = new File(spxAudioPath);
				condition.put("filePath", spxAudioPath);
				condition.put("audioTime", audioTime);
				if (!f.exists()) {
					return false;
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Text goes out as a plain request. Images and audio use the upload constructor with the
		// File, and audio is also tagged with fileType "audio".
		if (type == 1) {
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			JSONObject reqJson = globalApplication
					.getComReqJson("", "", "", condition, "");

			try {
				reqJson.put("reqWay", "addUserMsg");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			accessParams.put("reqJson", reqJson.toString());
			SearchReqTask searchReqTask = new SearchReqTask(
					"common/netWrite.action", globalApplication,
					accessParams, false);
			searchReqTask.execute();
		} else {
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			JSONObject reqJson = globalApplication
					.getComReqJson("", "", "", condition, "");

			try {
				reqJson.put("reqWay", "addUserMsg");
				if (type == 3) {
					reqJson.put("fileType", "audio");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			accessParams.put("reqJson", reqJson.toString());
			SearchReqTask searchReqTask = new SearchReqTask(globalApplication,
					"common/netWrite.action", f, accessParams, false);
			searchReqTask
					.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

						@Override
						public void loadComplete(String jsonResult) {
							try {
								condition.put("uploading", false);

							} catch (JSONException e) {

							}
							listviewAdapter.notifyDataSetChanged();
						}
					});
			searchReqTask.execute();
		}

		// The record is saved only after the request has been started. The id returned by saveMsg
		// is narrowed to int, and innerId and uploading are added after saveMsg has been called
		// with the object.
		int innerId = (int) msgsDao.saveMsg(condition);

		try {
			condition.put("innerId", innerId);
			condition.put("uploading", true);
		} catch (JSONException e) {

		}
		JSONArray data = new JSONArray();
		data.put(condition);
		listviewAdapter.addData(data);

		// Scrolls to the newly appended message at the bottom.
		listView.setSelection(listviewAdapter.getCount() - 1);
		return true;
	}

	/**
	 * 
	 * @Description: 正常的刷新
	 * @param bUpdate
	 *            true 重新加载第一页消息，false 加载下一页消息
	 */
	private void getMsgLetter(boolean bUpdate) {
		// A full refresh asks the store with arguments 1 and 100 and scrolls to the newest row. A
		// null result leaves the list as it was.
		if (bUpdate) {
			pageIndex = 1;
			JSONArray arr = msgsDao.getTopMsgs(globalApplication.target,
					peerTarget, 1, 100);
			if (arr != null) {
				listviewAdapter.updateData(arr);
				listView.setSelection(listviewAdapter.getCount() - 1);

			}

		} else {
			// Paging reloads all pages up to the next 100-message page from the store in order and
			// keeps the previously first row in view.
			pageIndex++;
			JSONArray arr = msgsDao.getTopMsgs(globalApplication.target,
					peerTarget, 1, pageIndex * 100);
			if (arr != null) {
				int oldCount = listviewAdapter.getCount();
				listviewAdapter.updateData(arr);
				// For example, 100 rows before and 180 after selects row 80. If the count did not
				// grow, the selection falls back to row 0.
				listView.setSelection(Math.max(0, listviewAdapter.getCount() - oldCount));
			}
		}
	}

	/**
	 * Handles a picked image. Request 0 returns a URI: a file URI gives its path directly, and any
	 * other is resolved through the media DATA column. Request 1 returns an imagePath extra. An
	 * existing file is reduced to a thumbnail with size argument 180, saved to a cache path and
	 * sent as type 2; if no thumbnail is produced, a failure toast is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && data != null) {
			String path = null;
			if (requestCode == 0) {
				Uri uri = data.getData();
				if (uri.toString().startsWith("file")) {
					path = uri.getPath();
				} else {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, path);
					if (cursor == null)
						return;
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); // 获得用户选择的图片路径所在列的索引值
					if (!cursor.moveToFirst()) // 将光标移至开头 ，这个很重要，不小心很容易引起越界
						return;
					path = cursor.getString(column_index); // 最后根据索引值获取图片路径
				}
			} else if (requestCode == 1) {
				path = data.getStringExtra("imagePath");
			}
			if (FileUtils.isFileExsit(path)) {
				Bitmap _new = BitmapFactory.decodeFile(path);

				Bitmap bmp = BitmapUtil.createBitmapThumbnail(context, _new,
						180);
				// path now points at the cache location, so the thumbnail rather than the original
				// file is saved and sent.
				path = ComUtil.getRemindImgPath(context,
						R.string.cache_recommend);
				if (bmp != null) {
					BitmapUtil.saveBitmapToSDcard(context, bmp, path);
					sendLetter("", path, "", "", 2);
				} else {
					Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Before closing, this unregisters the letter listener, clears the open peer and flags a count
	 * update when there was launch data. It then starts a getPearMsg request carrying msgItemMaxId
	 * and the peer, whose reply is ignored. super.finish() runs after the request has been
	 * started.
	 */
	@Override
	public void finish() {
		globalApplication.removeLetterListener(this.letterListener);
		globalApplication.privateLetterPeerTarget = null;
		if (isUpdate) {
			globalApplication.put("updateMsgCount", true);
		}
		HashMap<String, Object> accessParams = new HashMap<String, Object>();
		JSONObject condition = new JSONObject();
		JSONObject comReqJson;
		try {
			condition.put("getWhat", "getPearMsg");
			condition.put("msgItemMaxId", this.msgItemMaxId);
			condition.put("peerTarget", peerTarget);
			comReqJson = globalApplication
					.getComReqJson("pubUserInfo", "", "", condition, "");
		} catch (JSONException e1) {
			Toast.makeText(context, "访问出错", Toast.LENGTH_SHORT).show();
			return;
		}
		accessParams.put("reqJson", comReqJson.toString());
		SearchReqTask searchReqTask = new SearchReqTask(globalApplication,
				"common/generalPage.action", null, accessParams, false);
		searchReqTask
				.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
					@Override
					public void loadComplete(String jsonResult) {
						if (TextUtils.isEmpty(jsonResult)) {
							return;
						}

					}
				});
		searchReqTask.execute();
		super.finish();
	}

}
