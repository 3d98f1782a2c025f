/*
 * Builds and publishes a new share post. The user types text, can pick an app, attach one photo
 * and one voice clip, add friends and a place, choose an audience, and can mirror the post to Sina
 * Weibo. onCreate binds the views, initPage loads the app list and any forwarded post or passed-in
 * image, and setEvent wires the controls. Attachments are kept in filesJobj and in view tags, and
 * the publish button saves the PositionVO locally before addUserShare sends it. finish deletes the
 * temporary files unless a publish was started.
 */
package com.dalmelio.paipaikan.page.position;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galranex.speex.encode.SpxPlayer;
import com.google.zxing.client.android.CaptureActivity;
import com.dalmelio.paipaikan.adapter.common.AppsPagerAdapter;
import com.dalmelio.paipaikan.dao.PositionsDao;
import com.dalmelio.paipaikan.dialog.AudioDialog;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.page.common.WeiboInviteActivity;
import com.dalmelio.paipaikan.util.AudioRecordHelper2;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.LocationHelper;
import com.dalmelio.paipaikan.view.MyLinearLayout;
import com.dalmelio.paipaikan.vo.PositionVO;
import com.dalmelio.task.SearchReqTask;
import com.weibo.sina.SinaWeiboManage;
import com.weibo.sina.api.AccountAPI;
import com.weibo.sina.api.UsersAPI;
import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建位置分享
 */
public class AddPositionActivity extends BaseControlActivity {
	private ImageButton mymap_btn, friends_btn, audio_btn, camera_btn;
	private ImageView apps_iv;// 应用

	private LinearLayout app_layout;
	private TextView appText_tv;

	private Gallery gallery;
	private AppsPagerAdapter adapter;

	private ToggleButton add_to_sinaweibo_cb;
	private TextView share_desc_tv, writingState_tv;// 分享范围，微博字数提醒

	private EditText position_desc_iv;
	private LinearLayout share_set_layout;
	private Button fans_share_btn, frends_share_btn, all_share_btn,
			person_share_btn;
	/**
	 * Manages the Weibo session; its logon listener, set in initPage, continues into weiboLogon
	 * after a successful login.
	 */
	SinaWeiboManage sinaWeiboManage;

	/**
	 * Request code for the friend picker; onActivityResult treats 0 as the gallery, 1 as the
	 * camera and this value as friends.
	 */
	private final int SELECT_FRIENDS = 2;
	/**
	 * Post under construction; handlers fill appNum, place and friendsJobj, and the publish button
	 * fills content, date, time, filesJobj and placeType.
	 */
	private PositionVO vo = new PositionVO();
	private PositionsDao dao;

	/**
	 * Player for the last clip started, kept so that a new playback can stop the one still
	 * running.
	 */
	private SpxPlayer spxPlayer;
	private AudioDialog audioToast;
	/**
	 * Publishing is allowed on a non-empty object alone, and finish deletes both listed files when
	 * nothing was saved.
	 */
	private JSONObject filesJobj = new JSONObject();// 附件：声音、图片
	/**
	 * Created in onResume and released and nulled in onPause, so it exists only while the activity
	 * is in the foreground; playback uses the same 8000 rate.
	 */
	private AudioRecordHelper2 audioRecordHelper = null;

	/**
	 * Parsed from the stored personInfo string; it stays null when that string is empty or not
	 * JSON, and the post is then sent with an empty userName.
	 */
	private JSONObject userInfoJobj;// 用户个人信息
	/**
	 * 为true时保存位置,删除临时文件则为false
	 */
	private boolean isSave = false;

	/**
	 * Id of the post being forwarded, read from innerId; a value above 0 adds zfId to the request,
	 * and any non-zero value allows publishing an empty post.
	 */
	private int zfId = 0;// 转发
	/**
	 * Body text used when the post is not shown as a forward quote.
	 */
	private String zfHeader = "";// 转发内容
	/**
	 * Order matters: views must be bound before initPage fills them and before setEvent attaches
	 * listeners to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.positions_add);
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		mymap_btn = (ImageButton) findViewById(R.id.mymap_btn);
		friends_btn = (ImageButton) findViewById(R.id.friends_btn);
		apps_iv = (ImageView) findViewById(R.id.apps_iv);
		app_layout = (LinearLayout) findViewById(R.id.app_layout);
		appText_tv = (TextView) findViewById(R.id.appText_tv);
		gallery = (Gallery) findViewById(R.id.gallery);

		audio_btn = (ImageButton) findViewById(R.id.audio_btn);
		camera_btn = (ImageButton) findViewById(R.id.camera_btn);
		add_to_sinaweibo_cb = (ToggleButton) findViewById(R.id.add_to_sinaweibo_cb);

		share_desc_tv = (TextView) findViewById(R.id.share_desc_tv);
		position_desc_iv = (EditText) findViewById(R.id.position_desc_iv);
		share_set_layout = (LinearLayout) findViewById(R.id.share_set_layout);
		fans_share_btn = (Button) findViewById(R.id.fans_share_btn);
		frends_share_btn = (Button) findViewById(R.id.frends_share_btn);
		all_share_btn = (Button) findViewById(R.id.all_share_btn);
		person_share_btn = (Button) findViewById(R.id.person_share_btn);
		writingState_tv = (TextView) findViewById(R.id.writingState_tv);
	}

	/**
	 * Recreates the recorder whenever the activity returns, because onPause releases and nulls it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (audioRecordHelper == null) {
			audioRecordHelper = new AudioRecordHelper2(context, 8000);
			// 增加声音变化的监听的界面的显示声音大小的dialog
			audioRecordHelper
					.setSoundSizeListener(new AudioRecordHelper2.SoundSizeListener() {
						@Override
						public void onSoundSize(int sound) {
							// Passes each level reading to the recording dialog, which is created
							// in initPage.
							audioToast.setVoice(sound);
						}
					});
		}
	}
	/**
	 * Stops an active recording before releasing it, so leaving the screen mid-press ends the
	 * capture; the next onResume builds a fresh helper.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioRecordHelper != null && audioRecordHelper.isRecording()) {
			audioRecordHelper.stopRecord();
		}
		if (audioRecordHelper != null) {
			audioRecordHelper.releaseRecord();
			audioRecordHelper = null;
		}
	}

	/**
	 * Sets the title before the base class runs, then reads two launch extras: appsIndex for the
	 * app list and shareImgPath, an image to attach at once.
	 */
	@Override
	protected void initPage() {
		titleStr = "新建分享";
		super.initPage();

		int appsIndex = getIntent().getIntExtra("appsIndex", 0);
		String shareImgPath = getIntent().getStringExtra("shareImgPath");
		initApps(appsIndex);

		initData();
		initShareImage(shareImgPath);

		// A successful Weibo login leads to weiboLogon, which fetches the profile and binds the
		// account on the server.
		sinaWeiboManage = new SinaWeiboManage(this);
		sinaWeiboManage
				.setLogonComplateListener(new SinaWeiboManage.LogonComplateListener() {
					@Override
					public void onLogonComplate(boolean isSuccess) {
						if (isSuccess) {
							weiboLogon(SinaWeiboManage
									.getOauth2AccessToken(globalApplication));
						}
					}
				});
		dao = new PositionsDao(context);

		audioToast = new AudioDialog(context);

		// The stored profile supplies the nickName sent as userName with each post.
		String personInfoStr = globalApplication
				.getByStore("personInfo");
		if (!TextUtils.isEmpty(personInfoStr)) {
			try {
				userInfoJobj = new JSONObject(personInfoStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Attaches the image handed in by the launching screen; uploadImgInShare does nothing unless
	 * the path names an existing file.
	 */
	private void initShareImage(final String shareImgPath) {
		uploadImgInShare(shareImgPath);
	}

	/**
	 * 初始化转发分享的数据
	 */
	private void initData() {
		// Reads the forwarded post from the allJsonResult extra, with each key optional and
		// defaulting to 0 or empty; any exception, such as a malformed extra, is caught and leaves
		// the fields as already set.
		try {
			JSONObject allJobj = new JSONObject(
					getIntent().getStringExtra("allJsonResult"));
			zfId = allJobj.has("innerId") ? allJobj.getInt("innerId") : 0;
			String nickName = allJobj.has("nickName") ? allJobj
					.getString("nickName") : "";
			zfHeader = allJobj.has("extraContent") ? allJobj
					.getString("extraContent") : "";
			String zfTips = allJobj.has("zfTips") ? allJobj
					.getString("zfTips") : "";
			// A forward with tips quotes the original as //@nickName:content, so nickName "amy"
			// and content "hi" give "//@amy:hi"; otherwise the body starts with extraContent.
			if (zfId > 0 && !TextUtils.isEmpty(zfTips)) {
				String zfs = "//@"
						+ nickName
						+ ":"
						+ (allJobj.has("content") ? allJobj
								.getString("content") : "");
				position_desc_iv.setText(zfs);
			} else {
				position_desc_iv.setText(zfHeader);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listeners share state through vo, filesJobj and the tags on camera_btn and audio_btn.
	 */
	@Override
	protected void setEvent() {
		super.setEvent();
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					MyLinearLayout linearLayout = (MyLinearLayout) view;
					int clickId = linearLayout.getClickedViewId();
					// Each gallery item shows three apps, so the item index is multiplied by 3 and
					// the slot added: tapping the third image of item 1 selects data entry 1*3+2 =
					// 5. A click outside the three slots keeps the raw position.
					if (clickId == R.id.appImg0_layout) {
						position *= 3;
					} else if (clickId == R.id.appImg1_layout) {
						position = position * 3 + 1;
					} else if (clickId == R.id.appImg2_layout) {
						position = position * 3 + 2;
					}
					JSONObject obj = adapter.getData().getJSONObject(position);
					// The chosen app's appNum goes into the post, and the label and icon are
					// updated to match.
					vo.appNum = obj.getString("appNum");

					String text = obj.getString("shortName");
					appText_tv.setText(text + "▼");
					BitmapUtil
							.initImageView(context,
									globalApplication.rootPath,
									globalApplication.serverUrl,
									obj.getString("imageUrl"), apps_iv);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		position_desc_iv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows how many of 140 characters remain; the value can go negative, so 150
				// characters shows -10, and publishing is not blocked by it.
				writingState_tv.setText(140 - s.length() + "");
			}
		});

		// Toggles the audience menu; each choice below writes "▼ " plus its label, which
		// addUserShare strips with substring(2).
		share_desc_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (share_set_layout.getVisibility() == View.VISIBLE) {
					share_set_layout.setVisibility(View.GONE);
				} else {
					share_set_layout.setVisibility(View.VISIBLE);
				}
			}
		});

		fans_share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share_desc_tv.setText("▼ " + fans_share_btn.getText());
				share_set_layout.setVisibility(View.GONE);
			}
		});

		frends_share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share_desc_tv.setText("▼ " + frends_share_btn.getText());
				share_set_layout.setVisibility(View.GONE);
			}
		});

		all_share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share_desc_tv.setText("▼ " + all_share_btn.getText());
				share_set_layout.setVisibility(View.GONE);
			}
		});

		person_share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share_desc_tv.setText("▼ " + person_share_btn.getText());
				share_set_layout.setVisibility(View.GONE);
			}
		});

		add_to_sinaweibo_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only switching on is checked. Without a network the switch is turned
						// back off; with an invalid token a Weibo login starts, and its completion
						// listener continues in weiboLogon.
						if (isChecked) {
							boolean netWorkStatus = ComUtil
									.netWorkStatus(context);
							if (!netWorkStatus) {
								Toast.makeText(context, "网络不可用,无法同步到微博",
										0).show();
								add_to_sinaweibo_cb.setChecked(false);
							} else {
								boolean checkWeiboValid = sinaWeiboManage
										.checkWeiboValid();
								if (!checkWeiboValid) {
									sinaWeiboManage.logoSinaWeibo();
								}
							}
						}
					}
				});

		// Checks run in order: network, then a valid Weibo token if syncing is on (starting a
		// login and abandoning this tap if not), then that there is something to post, meaning an
		// attachment, text or a forward id.
		setTopOperateEvent(1, "发 表", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean netWorkStatus = ComUtil.netWorkStatus(context);
				if (!netWorkStatus) {
					Toast.makeText(context, getString(R.string.network_error),
							0).show();
					return;
				}
				if (add_to_sinaweibo_cb.isChecked()) {
					boolean checkWeiboValid = sinaWeiboManage
							.checkWeiboValid();
					if (!checkWeiboValid) {
						sinaWeiboManage.logoSinaWeibo();
						return;
					}
				}
				String content = position_desc_iv.getText().toString();
				if ((filesJobj != null && filesJobj.length() > 0)
						|| !TextUtils.isEmpty(content) || zfId != 0) {
					vo.content = content;
					Date date = new Date();
					vo.date = DateUtil.dateToString(date, "yyyy-MM-dd");
					vo.time = DateUtil.dateToString(date, "HH:mm:ss");
					vo.filesJobj = filesJobj.toString();
					vo.placeType = "1";
					if (TextUtils.isEmpty(vo.appNum)) {// 应用为空指定应用为地图
						vo.appNum = "pubMapInfo";
					}
					// Set before the request so that finish, which the success path calls, leaves
					// the attachment files in place.
					isSave = true;
					// Kept locally first; the server's id is added to the row once the post succeeds.
					vo.innerId = (int) dao.save(vo);
					addUserShare(vo.innerId, vo, filesJobj);
				} else {
					Toast.makeText(context, "请输入内容", 0).show();
				}
			}
		});

		camera_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the server path of the uploaded image; when it is set, the menu
				// gains Delete at index 2, which moves Cancel to index 3.
				final Object imgPath = camera_btn.getTag();
				final String[] items = (imgPath != null && !TextUtils
						.isEmpty(imgPath.toString())) ? new String[] { "相册",
						"相机", "删除", "取消" } : new String[] { "相册", "相机", "取消" };
				new AlertDialog.Builder(context).setTitle("图片来源")
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {// 相册
									// Request code 0; the chosen image comes back as a file or
									// content URI.
									Intent intent = new Intent();
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(
											Intent.createChooser(intent,
													"选择图片"), 0);
								} else if (which == 1) {// 相机
									// Request code 1; the capture screen returns the photo path in
									// the imagePath extra.
									Intent intent = new Intent(context,
											CaptureActivity.class);
									intent.putExtra("cameraModel", 2);
									startActivityForResult(intent, 1);
								} else if (which == 2) {
									// With three items, index 2 is Cancel, so it only closes the
									// dialog.
									if (items.length == 3) {
										dialog.dismiss();

									} else {
										// Clearing the tag means addUserShare sends no imagePath;
										// the default icon is restored.
										camera_btn.setTag(null);
										FileUtils.deleteFile(imgPath.toString());
										camera_btn
												.setImageResource(R.drawable.camera);
									}
								} else if (which == 3) {// 取消
									dialog.dismiss();
								}
							}
						}).create().show();
			}
		});

		friends_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code SELECT_FRIENDS; the result text is appended to the body and the
				// returned friend list is merged into vo.friendsJobj.
				Intent intent = new Intent(context, WeiboInviteActivity.class);
				intent.putExtra("topOption", 2);
				startActivityForResult(intent, SELECT_FRIENDS);
			}
		});

		mymap_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The place is fetched once; after that the button only reports that it is already
				// known.
				if (!TextUtils.isEmpty(vo.place)) {
					Toast.makeText(context, "已经获取位置信息", 0).show();
				} else {
					LocationHelper.getInstance(context).setLocationComplate(
							new LocationHelper.LocationComplate() {
								@Override
								public void onLocationComplate(double jd,
										double wd, String cityName,
										String address) {
									// Stores the address for the request's place field and appends
									// it to the body after a comma.
									vo.place = address;
									position_desc_iv
											.setText(position_desc_iv.getText()
													+ "," + address);
								}
							});
					LocationHelper.getInstance(context).getCurrentLocation();
				}
			}
		});

		// A long press offers only deletion, and only when a recording file exists; returning true
		// consumes the long press.
		audio_btn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final Object audioPath = audio_btn.getTag();
				if (audioPath != null && FileUtils.isFileExsit(audioPath.toString())) {
					new AlertDialog.Builder(context).setNegativeButton("取消",null)
					.setNeutralButton("删除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							audio_btn.setTag(null);
							FileUtils.deleteFile(audioPath.toString());
							audio_btn
									.setImageResource(R.drawable.audio);
						}
					}).setTitle("删除录音").show();
				}
				return true;
			}
		});

		// A tap on an existing recording offers playback or deletion; without one it does nothing,
		// because recording is handled by the touch listener.
		audio_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Object audioPath = audio_btn.getTag();
				if (audioPath != null) {
					if (FileUtils.isFileExsit(audioPath.toString())) {
						final CharSequence[] items = { "播放录音", "删除录音" };
						new AlertDialog.Builder(context).setTitle("操作")
								.setItems(items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (which == 0) {// 播放录音
													// Stops any clip still playing before creating a new
													// player, so only one clip plays at a time.
													if (spxPlayer != null
															&& spxPlayer
																	.isPlaying()) {
														spxPlayer.stop();
													}
													spxPlayer = new SpxPlayer(
															audioPath
																	.toString(),
															8000);
													spxPlayer.startPlay();
												} else if (which == 1) {// 删除录音
													audio_btn.setTag(null);
													FileUtils
															.deleteFile(audioPath
																	.toString());
													audio_btn
															.setImageResource(R.drawable.audio);
												}
											}
										}).create().show();
					}
				}
			}
		});

		// Press-and-hold recording: ACTION_DOWN starts a new file only when no recording exists.
		// Otherwise hasAudio makes the matching ACTION_UP skip the stop. Returning false lets the
		// view's own click and long-press handling still run.
		audio_btn.setOnTouchListener(new View.OnTouchListener() {
			boolean hasAudio = false;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// 手指压下屏幕时触发
					Object tag = audio_btn.getTag();
					if (tag == null || !FileUtils.isFileExsit(tag.toString())) {
						audioToast.show();
						// 文件夹路径和文件名
						String spxPath = globalApplication.rootPath
								+ "/functionInfo/"
								+ System.currentTimeMillis() + ".spx";
						audioRecordHelper.startRecord(spxPath);
					} else {
						hasAudio = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!hasAudio) {
						audioToast.dismiss();
						audioRecordHelper.stopRecord();

						// The clip is kept only if the helper detected sound. Its path goes into
						// the default tag and filesJobj, and its length goes into tag_first for
						// audioTime.
						if (audioRecordHelper.isSound()) {
							audio_btn.setTag(audioRecordHelper.getRecordPath());
							audio_btn.setTag(R.id.tag_first,
									audioRecordHelper.getSecond());

							try {
								filesJobj.put("audioPath",
										audioRecordHelper.getRecordPath());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							audio_btn.setImageResource(R.drawable.has_audio);
							Toast.makeText(context, "保存成功", 0).show();
						} else {
							Toast.makeText(context, "没有声音，请按住说话", 0).show();
						}
					} else {
						hasAudio = false;
					}
					break;
				default:
					break;
				}

				return false;
			}
		});

		// Shows or hides the app gallery; INVISIBLE keeps its space in the layout.
		app_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gallery.getVisibility() == View.VISIBLE) {
					gallery.setVisibility(View.INVISIBLE);
				} else {
					gallery.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Posts to Weibo only when syncing is on and the text is non-empty; each listener result is
	 * posted to the UI thread before its toast is shown.
	 */
	private void sendWeibo(final String content, final String mPicPath) {
		if (add_to_sinaweibo_cb.isChecked() && !TextUtils.isEmpty(content)) {
			sinaWeiboManage.sendSinaWeibo(content, mPicPath, "", "",
					new RequestListener() {
						@Override
						public void onIOException(IOException e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "微博发送失败", 0).show();
								}
							});
						}

						@Override
						public void onError(WeiboException e) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "微博发送失败", 0).show();
								}
							});
						}

						@Override
						public void onComplete(String res) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "微博发送成功", 0).show();
								}
							});
						}
					});
		}
	}

	/**
	 * 新增分享
	 * 
	 * @param localId
	 * @param vo
	 * @param filesJobj
	 */
	private void addUserShare(final int localId, final PositionVO vo,
			JSONObject filesJobj) {
		// The voice file is attached only if filesJobj's audioPath still names an existing file; a
		// missing key or failed read leaves audioFile null, and the request then carries no file.
		File audioFile = null;
		if (filesJobj != null && filesJobj.has("audioPath")) {
			String audioPath = null;
			try {
				audioPath = filesJobj.getString("audioPath");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (FileUtils.isFileExsit(audioPath)) {
				audioFile = new File(audioPath);
			}
		}
		Object tag = audio_btn.getTag(R.id.tag_first);
		// Recording length stored in tag_first by the touch listener, defaulting to "0.0"; it is
		// sent only when a voice file is attached.
		String audioTime =tag!=null? tag.toString():"0.0";

		HashMap<String, Object> accessParams = new HashMap<String, Object>();
		JSONObject condition = new JSONObject();
		try {
			String lookPer = (String) share_desc_tv.getText();

			condition.put(
					"userName",
					userInfoJobj != null && userInfoJobj.has("nickName") ? userInfoJobj
							.getString("nickName") : "");

			condition.put("shareContent", vo.content);
			condition.put("stayTime", vo.stayTime);
			condition.put("place", vo.place);
			condition.put("state", vo.state);
			condition.put("appNum", vo.appNum);
			condition.put("friendsStr", vo.friendsJobj);
			// Drops the two-character "▼ " prefix that the audience buttons write, leaving only
			// the label.
			condition.put("lookPer", lookPer.substring(2));
			// show=1 is added only while Weibo sync is switched on.
			if (add_to_sinaweibo_cb.isChecked()) {
				condition.put("show", 1);
			}
			Object imageTag = camera_btn.getTag();
			if (imageTag != null) {
				condition.put("imagePath", imageTag.toString());
			}
			if (audioFile != null) {
				condition.put("audioTime", audioTime);
			}
			if(zfId>0){
				condition.put("zfId", zfId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Wraps the condition with the shared request fields and names the operation; fileType is
		// "audio" even when no file is attached.
		JSONObject reqJson = globalApplication.getComReqJson("pubUserInfo",
				"", "", condition, "");
		try {
			reqJson.put("reqWay", "addUserShare");
			reqJson.put("fileType", "audio");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		accessParams.put("reqJson", reqJson.toString());

		SearchReqTask searchReqTask = new SearchReqTask(context,
				"common/netWrite.action", audioFile, accessParams, true);
		searchReqTask
				.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
					@Override
					public void loadComplete(String jsonResult) {
						if (!TextUtils.isEmpty(jsonResult)) {
							try {
								JSONObject jobj = new JSONObject(jsonResult);
								JSONObject jobj1 = new JSONObject(jobj
										.getString("resJson"));
								// A positive shareId means success: the local row gets the server
								// id, a positionAdd flag is stored, the server's shareContent goes
								// to Weibo, and the screen closes. Any other outcome, including a
								// parse error, falls through to the failure toast, while an empty
								// response shows nothing.
								int shareId = jobj1.getInt("shareId");
								if (shareId > 0) {
									dao.updateServerid(localId, shareId);
									globalApplication.put("positionAdd", true);
									String shareContent = jobj1
											.has("shareContent") ? jobj1
											.getString("shareContent") : "";
									sendWeibo(shareContent, "");
									String s = (jobj1.has("errorMsg") ? jobj1
											.getString("errorMsg") : "评论成功");
									Toast.makeText(context, s, 0).show();
									finish();
									return;
								}
							} catch (JSONException e) {
							}
							Toast.makeText(context, "分享失败", 0).show();
						}
					}
				});
		searchReqTask.execute();
	}

	/**
	 * 获取可分享的应用列表
	 */
	private void initApps(final int appsIndex) {
		JSONObject reqObj = new JSONObject();
		JSONObject condition = new JSONObject();
		try {
			condition.put("getWhat", "getShareAppNum");
			reqObj = globalApplication.getComReqJson("pubsetting", "", "",
					condition, "keyword");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask searchReqTask = new SearchReqTask(
				"common/generalPage.action", this, params, false);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String result) {
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jobj = new JSONObject(result);
						JSONObject jobj1 = new JSONObject(jobj
								.getString("resJson"));
						JSONArray data = jobj1.getJSONArray("json");
						adapter = new AppsPagerAdapter(context, data, gallery);
						gallery.setAdapter(adapter);
						gallery.setSelection(2);

						JSONObject obj = data.getJSONObject(0);
						vo.appNum = obj.getString("appNum");
						String text = obj.getString("shortName");
						appText_tv.setText(text + "▼");
						BitmapUtil.initImageView(context,
								globalApplication.rootPath,
								globalApplication.serverUrl, data
										.getJSONObject(0).getString("imageUrl"),
								apps_iv);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		searchReqTask.execute();
	}

	/**
	 * Only RESULT_OK (-1) with data is handled. Gallery and camera results yield a path for
	 * uploadImgInShare, and the friend picker result returns early without touching the image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == -1 && data != null) {
			String path = null;
			if (requestCode == 0) {// 相册
				Uri uri = data.getData();
				if (uri.toString().startsWith("file")) {
					path = uri.toString().substring(7);
				} else {// 只能用content://
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					if (cursor == null)
						return;
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					if (!cursor.moveToFirst())
						return;
					path = cursor.getString(column_index);
				}
			} else if (requestCode == 1) {// 相机
				path = data.getStringExtra("imagePath");
			} else if (requestCode == 2) {
				String result = data.getStringExtra("result");
				if (!TextUtils.isEmpty(result)) {
					position_desc_iv.setText(position_desc_iv.getText()
							+ result);
					position_desc_iv.setSelection(position_desc_iv.getText()
							.length());
					String newFriendsStr = data.getStringExtra("friendsStr");
					// The first selection is stored as given. Later ones are parsed and their
					// objects appended to the existing array, so repeated picks accumulate and
					// duplicates are kept.
					if (TextUtils.isEmpty(vo.friendsJobj)) {
						vo.friendsJobj = newFriendsStr;
					} else {
						try {
							JSONArray friendsjarr = new JSONArray(
									vo.friendsJobj);
							JSONArray newFriendsjarr = new JSONArray(
									newFriendsStr);
							for (int i = 0; i < newFriendsjarr.length(); i++) {
								friendsjarr.put(newFriendsjarr.getJSONObject(i));
							}
							vo.friendsJobj = friendsjarr.toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return;
			}
			uploadImgInShare(path);
		}
	}

	/**
	 * 先将图片缩小并保存到本地缓存，然后上传到服务器。
	 * 
	 * @param imagePath
	 *            原始图片的本地路径
	 */
	private void uploadImgInShare(String imagePath) {
		// Decodes the image through BitmapUtil with a 200 x 200 request and writes it to the cache
		// path. That copy is uploaded, and the bitmap in memory is kept to show on the button.
		if (FileUtils.isFileExsit(imagePath)) {
			Bitmap _new = BitmapUtil.decodeSampledBitmapFromFile(imagePath,
					200, 200);

			String _path = ComUtil.getRemindImgPath(context,
					R.string.cache_recommend);
			BitmapUtil.saveBitmapToSDcard(context, _new, _path);

			uploadImg(_path, _new);
			try {
				// 保存本地缓存图片路径，未发表就退出时删除
				filesJobj.put("imgPath", _path);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将传递过来的图片上传到服务器
	 * 
	 * @param filePath
	 *            图片保存的本地路径
	 * @param bitmap
	 *            上传成功后显示的图片
	 */
	private void uploadImg(String filePath, final Bitmap bitmap) {
		// Uploads the file as type image. The server's filePath becomes camera_btn's tag, which
		// addUserShare sends as imagePath. A response without filePath shows an error toast and
		// leaves the tag unchanged.
		if (!TextUtils.isEmpty(filePath) && FileUtils.isFileExsit(filePath)) {
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			JSONObject reqJson = globalApplication.getComReqJson("", "", "",
					new JSONObject(), "");
			try {
				reqJson.put("reqWay", "uploadFile");
				reqJson.put("fileType", "image");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			accessParams.put("reqJson", reqJson.toString());

			SearchReqTask searchReqTask = new SearchReqTask(context,
					"common/netWrite.action", new File(filePath), accessParams,
					true);
			searchReqTask
					.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
						@Override
						public void loadComplete(String jsonResult) {
							if (!TextUtils.isEmpty(jsonResult)) {

								try {
									JSONObject jobj = new JSONObject(jsonResult);
									JSONObject jsonObject = new JSONObject(
											jobj.getString("resJson"));
									String _filePath=jsonObject.getString("filePath");	
									
									camera_btn.setImageBitmap(bitmap);
									camera_btn.setTag(_filePath);
									camera_btn.setVisibility(View.VISIBLE);
									camera_btn.setBackgroundDrawable(null);
								} catch (JSONException e) {
									Toast.makeText(context, "上传出错", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						}
					});
			searchReqTask.execute();
		}
	}

	/**
	 * Runs on every close. When no publish was started, it deletes the local voice file and the
	 * cached image listed in filesJobj; the uploaded server copy is not touched.
	 */
	@Override
	public void finish() {
		if (!isSave) {
			try {
				if (filesJobj.has("audioPath")) {
					if(FileUtils.isFileExsit(filesJobj.getString("audioPath"))){
						FileUtils.deleteFile(filesJobj.getString("audioPath"));
					}
				}
				if (filesJobj.has("imgPath")) {
					if(FileUtils.isFileExsit(filesJobj.getString("imgPath"))){
						FileUtils.deleteFile(filesJobj.getString("imgPath"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.finish();
	}

	/**
	 * 更新数据到服务器更新用户的微博信息
	 * 
	 * @param weiboRes
	 *            微博中的用户信息
	 * @param weiboToken
	 * @param expireTime
	 */
	public void weiboRealUpdate(String weiboRes, String weiboToken,
			long expireTime) {
		// Binds the Weibo account on the server once; nothing is sent while the stored
		// sinaBangding flag is true. The id comes from the profile's idstr, and the expiry time in
		// milliseconds is formatted as a date. A reply with state "true" stores the flag, so later
		// logins skip this step.
		boolean sinaBangding = globalApplication
				.getBoolByStore("sinaBangding");
		if (!sinaBangding) {
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			JSONObject reqJson = new JSONObject();
			JSONObject condition = new JSONObject();
			try {
				JSONObject jobj = new JSONObject(weiboRes);
				String weiboId = jobj.getString("idstr");
				condition.put("weiboId", weiboId);
				condition.put("weiboToken", weiboToken);
				condition.put("expireTime", DateUtil.dateToString(new Date(
						expireTime)));
				reqJson = globalApplication.getComReqJson("pubUserInfo", "", "",
						condition, "");
				reqJson.put("reqWay", "updateSinaWeibo");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			accessParams.put("reqJson", reqJson.toString());

			SearchReqTask searchReqTask = new SearchReqTask(context,
					"common/netWrite.action", null, accessParams, true);
			searchReqTask
					.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
						@Override
						public void loadComplete(String jsonResult) {
							if (!TextUtils.isEmpty(jsonResult)) {

								try {
									JSONObject jsonObject = new JSONObject(
											jsonResult);
									jsonObject = jsonObject.has("resJson") ? new JSONObject(
											jsonObject.getString("resJson"))
											: new JSONObject();
									String state = jsonObject.has("state") ? jsonObject
											.getString("state") : "";
									if (state.equals("true")) {
										String s = (jsonObject
												.has("errorMsg") ? jsonObject
												.getString("errorMsg") : "操作成功");
										Toast.makeText(context, s, 0).show();
										globalApplication.saveByStore(
												"sinaBangding", true);
										return;
									}
								} catch (JSONException e) {
								}
								Toast.makeText(context, "操作失败", 0).show();
							}
						}
					});
			searchReqTask.execute();
		}
	}

	/**
	 * Progress dialog shown while weiboLogon fetches the profile; initBar rebuilds it for each
	 * login.
	 */
	private Dialog dialog;

	/**
	 * 初始化进度条
	 */
	private void initBar() {
		dialog = new Dialog(context, R.style.progress);
		dialog.setContentView(R.layout.util_progress);
		// The Back key closes the dialog and sets weiboLogonCancel, so a late profile response is
		// dropped instead of binding the account.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					if (dialog != null) {
						dialog.dismiss();
					}
					weiboLogonCancel = true;
					return true;
				}
				return false;
			}
		});
	}

	private boolean weiboLogonCancel = false;

	/**
	 * Chains two Weibo calls: getUid, then users/show for that uid, and each failure only closes
	 * the dialog. The profile JSON goes through the handler, so weiboRealUpdate runs on the thread
	 * that created it, together with the token and its expiry.
	 */
	private void weiboLogon(final Oauth2AccessToken accessToken) {
		initBar();
		weiboLogonCancel = false;
		dialog.show();

		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				dialog.dismiss();

				String weiboRes = (String) msg.obj;
				String weiboToken = accessToken.getToken();
				long expireTime = accessToken.getExpiresTime();
				weiboRealUpdate(weiboRes, weiboToken, expireTime);
				return false;
			}
		});
		AccountAPI accountAPI = new AccountAPI(accessToken);
		accountAPI.getUid(new RequestListener() {

			@Override
			public void onIOException(IOException e) {
				dialog.dismiss();
			}

			@Override
			public void onError(WeiboException e) {
				dialog.dismiss();
			}

			@Override
			public void onComplete(String response) {
				try {
					long uid = new JSONObject(response).getLong("uid");
					UsersAPI usersAPI = new UsersAPI(accessToken);
					usersAPI.show(uid, new RequestListener() {
						@Override
						public void onIOException(IOException e) {
							dialog.dismiss();
						}

						@Override
						public void onError(WeiboException e) {
							dialog.dismiss();
						}

						@Override
						public void onComplete(String response) {
							dialog.dismiss();

							// Skipped after the user cancels with the Back key.
							if (!weiboLogonCancel) {
								Message msg = new Message();
								msg.obj = response;
								handler.sendMessage(msg);
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}
}
