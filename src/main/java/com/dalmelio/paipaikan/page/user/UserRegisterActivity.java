/*
 * Runs the user registration form, either as plain sign-up or, when started with the fromSinaWeibo
 * extra, prefilled from the Weibo account the user authorised. In plain mode initPage restores a
 * nickname and avatar saved earlier under personInfo. In Weibo mode a chain of two Weibo API calls
 * sends the profile through handler to initView. The submit button checks the form and builds a
 * userRegister request with an optional avatar file, then posts it through SearchReqTask. On
 * success registerLater asks whether to log in straight away.
 */
package com.dalmelio.paipaikan.page.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.util.UserConfigUtil;
import com.dalmelio.task.SearchReqTask;
import com.weibo.sina.SinaWeiboManage;
import com.weibo.sina.api.AccountAPI;
import com.weibo.sina.api.UsersAPI;
import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends BaseControlActivity {

	private EditText userName_et;

	private EditText password_et;

	private EditText nickName_et;

	private RadioGroup sex_rgroup;

	private RelativeLayout userImage_layout;

	private ImageView userImg_iv;

	private CheckBox agreement_cbox;

	private TextView agreement_tv;

	/**
	 * Weibo user id string, filled only by the second Weibo callback; while it is empty in Weibo
	 * mode, submission is refused with the "fetching Weibo info" toast.
	 */
	private String weibiId;

	/**
	 * Set together with weibiId in the profile callback, not the same-named local in
	 * initViewFromSinaWeibo; its token and expiry time are sent with a Weibo registration.
	 */
	private Oauth2AccessToken accessToken;

	/**
	 * Decides the whole mode: Weibo prefill and extra request fields when true, saved personInfo
	 * and target when false.
	 */
	private boolean fromWeibo = false;

	/**
	 * Created only in plain mode, so it stays null when registering from Weibo.
	 */
	UserConfigUtil configUtil = null;

	/**
	 * Becomes the global target only when initOld finds a saved, non-empty nickname; when
	 * non-empty it is sent with the request, and a successful registration clears it and deletes
	 * personInfo.
	 */
	String target = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		userName_et = (EditText) findViewById(R.id.userName_et);
		password_et = (EditText) findViewById(R.id.password_et);
		nickName_et = (EditText) findViewById(R.id.nickName_et);
		sex_rgroup = (RadioGroup) findViewById(R.id.sex_rgroup);
		userImage_layout = (RelativeLayout) findViewById(R.id.userImage_layout);
		userImg_iv = (ImageView) findViewById(R.id.userImg_iv);
		agreement_tv = (TextView) findViewById(R.id.agreement_tv);
		agreement_cbox = (CheckBox) findViewById(R.id.agreement_cbox);
		// Wraps the label's own text in an anchor so it shows as a link; the click is handled by
		// the listener set in setEvent, not by the href.
		agreement_tv.setText(Html.fromHtml("<a href=\"#\">" + agreement_tv.getText() + "</a>"));
	}

	@Override
	protected void initPage() {
		titleStr = "用户注册";
		super.initPage();
		// Both branches test the same flag, so exactly one runs: Weibo prefill or restoring local
		// data.
		if (getIntent().getBooleanExtra("fromSinaWeibo", false)) {
			fromWeibo = true;
			initViewFromSinaWeibo();
		}
		if (!fromWeibo) {
			// personInfo is read from the "localConfigName" preferences file.
			SharedPreferences sharedPreferences = getSharedPreferences("localConfigName", Context.MODE_PRIVATE);
			configUtil = new UserConfigUtil(sharedPreferences);
			initOld();
		}

	}

	/**
	 * 读取上一次保存的个人信息
	 */
	private void initOld() {
		String personInfoStr = configUtil.getStringByKey("personInfo");
		// Missing or empty personInfo leaves the form blank; malformed JSON is silently ignored.
		if (!TextUtils.isEmpty(personInfoStr)) {
			try {
				JSONObject jobj = new JSONObject(personInfoStr);
				String nikeName = "";
				if (jobj.has("nickName")) {
					nikeName = jobj.getString("nickName");
				}
				nickName_et.setText(nikeName);
				if (!TextUtils.isEmpty(nikeName)) {
					target = globalApplication.target;
				}

				if (jobj.has("imagePath")) {
					String _personImgPath = jobj.getString("imagePath");
					if (!TextUtils.isEmpty(_personImgPath)) {
						// Paths under the app root are local files and are shown only if they
						// still exist; any other path is handed to BitmapUtil with the server URL
						// to load.
						if (_personImgPath.startsWith(globalApplication.rootPath)) {
							if (FileUtils.isFileExsit(_personImgPath)) {
								userImg_iv.setImageBitmap(BitmapFactory.decodeFile(_personImgPath));
								userImg_iv.setBackgroundResource(R.drawable.shap_bg);
							}
						} else {
							BitmapUtil.initImageView(context, globalApplication.rootPath, globalApplication.serverUrl,
									_personImgPath, userImg_iv);
						}
					}
				}

			} catch (JSONException e) {
			}

		}
	}

	/**
	 * 初始化新浪登录数据
	 */
	private void initViewFromSinaWeibo() {
		// Two chained requests: getUid yields the numeric uid, then show fetches that user's
		// profile; IO and API errors are ignored, so weibiId stays empty and submit keeps
		// refusing.
		final Oauth2AccessToken accessToken = SinaWeiboManage.getOauth2AccessToken(globalApplication);
		AccountAPI accountAPI = new AccountAPI(accessToken);
		accountAPI.getUid(new RequestListener() {
			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}

			@Override
			public void onComplete(String response) {
				try {
					long uid = new JSONObject(response).getLong("uid");
					UsersAPI usersAPI = new UsersAPI(accessToken);
					usersAPI.show(uid, new RequestListener() {
						@Override
						public void onIOException(IOException e) {
						}

						@Override
						public void onError(WeiboException e) {
						}

						@Override
						public void onComplete(String response) {
							// Built outside the try so whatever was put before a parse failure is
							// still sent; if nothing was put, "{}" reaches initView and every
							// field stays unchanged.
							JSONObject jobj = new JSONObject();
							try {
								JSONObject temp = new JSONObject(response);
								weibiId = temp.getString("idstr");
								UserRegisterActivity.this.accessToken = SinaWeiboManage.getOauth2AccessToken(globalApplication);
								jobj.put("nickName", temp.getString("screen_name"));
								jobj.put("imagePath", temp.getString("profile_image_url"));
								String gender = temp.getString("gender");
								// Any gender other than "m", including unknown, is stored as the
								// female value.
								if ("m".equals(gender)) {
									jobj.put("sex", "男");
								} else {
									jobj.put("sex", "女");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The profile goes through handler as a string, so initView updates
							// the views on the handler's thread rather than in the network
							// callback.
							Message msg = new Message();
							msg.obj = jobj.toString();
							handler.sendMessage(msg);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the activity;
	 * returning false leaves the message unconsumed.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			String jobjStr = (String) msg.obj;
			if (!TextUtils.isEmpty(jobjStr)) {
				try {
					initView(new JSONObject(jobjStr));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	});

	/**
	 * Each missing key becomes "", and an empty value leaves its view as it is; sex can only
	 * switch the group to the woman button, never back.
	 */
	private void initView(JSONObject jobj) {
		String userName = null;
		String nickName = null;
		String sex = null;
		String imagePath = null;
		try {
			if (jobj.has("userName"))
				userName = jobj.getString("userName");
			else
				userName = "";

			if (jobj.has("nickName"))
				nickName = jobj.getString("nickName");
			else
				nickName = "";

			if (jobj.has("sex"))
				sex = jobj.getString("sex");
			else
				sex = "";

			if (jobj.has("imagePath"))
				imagePath = jobj.getString("imagePath");
			else
				imagePath = "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(userName)) {
			userName_et.setText(userName);
		}
		if (!TextUtils.isEmpty(nickName)) {
			nickName_et.setText(nickName);
		}

		if ("女".equals(sex)) {
			sex_rgroup.check(R.id.sex_woman);
		}
		if (!TextUtils.isEmpty(imagePath)) {
			BitmapUtil.initImageView(context, globalApplication.rootPath, globalApplication.serverUrl, imagePath,
					userImg_iv);
			// The tag is the path submit will try to upload; a remote URL does not exist as a
			// local file, so no image is attached for it.
			userImg_iv.setTag(imagePath);
		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();

		// Checks run in order: network, agreement ticked, Weibo data ready, user name, password;
		// the first failure shows a toast and stops.
		setTopOperateEvent(1, getString(R.string.btn_submit), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ComUtil.netWorkStatus(context)) {
					Toast.makeText(context, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!agreement_cbox.isChecked()) {
					Toast.makeText(context, "请查看并同意协议", Toast.LENGTH_SHORT).show();
					return;
				}
				if (fromWeibo) {
					if (TextUtils.isEmpty(weibiId) || accessToken == null) {
						Toast.makeText(context, "正在获取微博信息", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String userName = "";
				if (userName_et.getText() != null) {
					userName = userName_et.getText().toString();
				}
				// A user name needs at least 6 characters: "abc12" (5) is rejected, "abc123"
				// passes.
				if (userName == null || userName.length() < 6) {
					Toast.makeText(context, getString(R.string.error_userName), Toast.LENGTH_SHORT).show();
					return;
				}
				String password = "";
				if (password_et.getText() != null) {
					password = password_et.getText().toString();
				}
				// The password needs at least 4 characters.
				if (password == null || password.length() < 4) {
					Toast.makeText(context, getString(R.string.error_password), Toast.LENGTH_SHORT).show();
					return;
				}
				String nickName = "";
				if (nickName_et.getText() != null) {
					nickName = nickName_et.getText().toString();
				}
				// Null unless initView or onActivityResult has set the tag, in which case no file
				// is sent.
				String imagePath = (String) userImg_iv.getTag();
				String sex = "男";
				if (sex_rgroup.getCheckedRadioButtonId() == R.id.sex_woman) {
					sex = "女";
				}

				JSONObject _personInfo = new JSONObject();
				try {
					_personInfo.put("sex", sex);
					_personInfo.put("nickName", nickName);
					_personInfo.put("userName", userName);
					_personInfo.put("password", password);
					// target is sent only outside Weibo mode, though in Weibo mode it is never set
					// anyway.
					if (!TextUtils.isEmpty(target) && !fromWeibo) {
						_personInfo.put("target", target);
					}

					if (fromWeibo) {
						_personInfo.put("weibiId", weibiId);
						_personInfo.put("weiboToken", accessToken.getToken());
						_personInfo.put("expireTime", accessToken.getExpiresTime());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> accessParams = new HashMap<String, Object>();
				JSONObject reqJson = globalApplication.getComReqJson("", "", "", _personInfo, "");
				try {
					// reqWay selects the server operation inside the common netWrite action.
					reqJson.put("reqWay", "userRegister");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				File imageFile = null;
				// The image is attached only if the tagged path names an existing file.
				if (!TextUtils.isEmpty(imagePath)) {
					imageFile = new File(imagePath);
					if (!imageFile.exists()) {
						imageFile = null;
					}
				}
				accessParams.put("reqJson", reqJson.toString());

				SearchReqTask searchReqTask = new SearchReqTask(context, "common/netWrite.action", imageFile,
						accessParams, true);

				// Copies for the anonymous listener, since the enclosing locals are not final.
				final String capturedUserName = userName;
				final String capturedPassword = password;
				searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
					@Override
					public void loadComplete(String jsonResult) {
						if (TextUtils.isEmpty(jsonResult)) {
							Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject allJsonResult = new JSONObject(jsonResult);
								JSONObject resJson = null;
								// A reply with no resJson gives an empty object, so
								// getBoolean("state") throws and the generic failure toast
								// appears.
								if (allJsonResult.has("resJson")) {
									resJson = new JSONObject(allJsonResult.getString("resJson"));
								} else {
									resJson = new JSONObject();
								}
								boolean state = false;
								state = resJson.getBoolean("state");
								String errorMsg = "";
								if (resJson.has("errorMsg")) {
									errorMsg = resJson.getString("errorMsg");
								}
								if (state) {
									// A server message is shown even on success; a built-in
									// success text is used only when it is empty.
									if (TextUtils.isEmpty(errorMsg)) {
										errorMsg = "注册成功";
									}
									Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
									registerLater(capturedUserName, capturedPassword);
									// target can only be non-empty in plain mode, where configUtil
									// was created, so the delete always has a config to act on.
									if (!TextUtils.isEmpty(target)) {
										configUtil.delKeyValue("personInfo");
										target = "";
									}
									return;
								}
							} catch (JSONException e) {
							}
							// Reached when state is false or any JSON step fails.
							Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
				searchReqTask.execute();
			}
		});

		agreement_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject allJsonResult = new JSONObject();
				try {
					allJsonResult.put("resultUrl", globalApplication.serverUrl + "home/user/regTips.jsp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(context, WebPageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("allJsonResult", allJsonResult.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		userImage_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtil.skipSelectPic(UserRegisterActivity.this);
			}
		});
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 returns a picture URI in the data; code 1 returns a file path in the
		// imagePath extra; any other code leaves path null and nothing happens.
		if (resultCode == RESULT_OK && data != null) {
			String path = null;
			if (requestCode == 0) {
				Uri uri = data.getData();// 得到uri
				// File URIs give their path directly; other URIs are resolved through the
				// MediaStore DATA column, and a null cursor or an empty result ends the method.
				if (uri.toString().startsWith("file")) {
					path = uri.getPath();
				} else {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					if (cursor == null) {
						return;
					}
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					if (!cursor.moveToFirst()) {
						return;
					}
					path = cursor.getString(column_index);// 得到要显示的图片路径

				}
			} else if (requestCode == 1) {
				path = data.getStringExtra("imagePath");
			}

			if (FileUtils.isFileExsit(path)) {
				// The picture is shrunk with BitmapUtil and saved to a cache path that replaces
				// the picked one, so the tag, and the later upload, refer to the saved copy, not
				// the original.
				Bitmap _new = BitmapUtil.createBitmapThumbnail(context, BitmapFactory.decodeFile(path), 60);
				path = ComUtil.getRemindImgPath(context, R.string.cache_recommend);
				if (_new != null) {
					BitmapUtil.saveBitmapToSDcard(context, _new, path);
					userImg_iv.setImageBitmap(_new);
					userImg_iv.setTag(path);
					userImg_iv.setBackgroundResource(R.drawable.shap_bg);
					// 通知刷新用户头像
					globalApplication.put("updateUserImg", "yes");
				} else {
					Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 注册成功后询问是否直接登录
	 */
	private void registerLater(final String userName, final String password) {
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage("你要直接登录吗?").setIcon(R.drawable.icon)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						globalApplication.put("exeLogon", true);
						globalApplication.put("userName", userName);
						globalApplication.put("password", password);
						finish();
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
