/*
 * Runs the sign-in screen, which has two paths: a user name and password form, and a Sina Weibo
 * OAuth binding. Both paths send a request through SearchReqTask, and a usable JSON reply goes to
 * proSuccess. proSuccess writes the user identity, settings, credentials and binding flags into
 * globalApplication's fields and persistent store, then closes the activity. The Weibo path first
 * fetches the account uid and then the profile through AccountAPI and UsersAPI callbacks. It
 * passes the profile to a Handler, which either registers or logs in (weiboRealLogon) or updates
 * the binding (weiboRealUpdate). onCreate must find the widgets before initPage and setEvent,
 * because both use them.
 */
package com.dalmelio.paipaikan.page.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.task.SearchReqTask;
import com.weibo.sina.SinaWeiboManage;
import com.weibo.sina.api.AccountAPI;
import com.weibo.sina.api.UsersAPI;
import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogonActivity extends BaseControlActivity {
	/**
	 * Tags for the two sign-in paths; proSuccess stores the tag under "logonWith", and logoff
	 * compares against the Sina tag to decide whether to clear the stored session.
	 */
	private final String logonWithSina = "sina";
	private final String logonWithYZhuLi = "yzhuli";
	/**
	 * Read from the persistent store in initPage; holds whichever tag the last successful sign-in
	 * recorded, or null or empty if none.
	 */
	private String logonWith;// 当前登录方式

	// 页面
	private EditText userName_et;
	private EditText password_et;
	private Button logon_btn;
	private Button retrievePassword_btn;// 找回密码按钮
	/**
	 * The tag holds a Boolean set alongside the red or black binding label.
	 */
	private TextView isBinding_tv;// 新浪微博是否绑定
	/**
	 * The tag is true after a successful binding or sign-in, and false when the Weibo
	 * authorization reports failure.
	 */
	private LinearLayout sina_logon;

	/**
	 * Created in initSinaWeibo during initPage; the click handlers and proSuccess dereference it,
	 * so initPage must run before any of them fire.
	 */
	private SinaWeiboManage sinaWeiboManage;
	/**
	 * Rebuilt by initBar on every weiboLogon call, so each Weibo attempt shows a fresh progress
	 * dialog.
	 */
	private Dialog dialog;
	/**
	 * Set by the back key on the progress dialog and reset at the start of each weiboLogon; once
	 * set, the profile reply is dropped so no server request follows.
	 */
	private boolean weiboLogonCancel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_logon);
		// 获取页面元素
		getViewFromPage();
		// 初始化
		initPage();
		// 设置事件
		setEvent();
	}

	/**
	 * 获取控件
	 */
	protected void getViewFromPage() {
		super.getViewFromPage();
		userName_et = (EditText) findViewById(R.id.userName_et);
		password_et = (EditText) findViewById(R.id.password_et);
		logon_btn = (Button) findViewById(R.id.logon_btn);
		retrievePassword_btn = (Button) findViewById(R.id.retrievePassword_btn);
		isBinding_tv = (TextView) findViewById(R.id.isBinding_tv);
		sina_logon = (LinearLayout) findViewById(R.id.sina_logon);

		// Wraps the button's existing text in an anchor so Html.fromHtml renders it like a link;
		// the "#" target is never followed because the click listener handles the tap.
		retrievePassword_btn.setText(Html.fromHtml("<a href=\"#\">"
				+ retrievePassword_btn.getText() + "</a>"));
	}

	/**
	 * 初始化页面
	 */
	@Override
	protected void initPage() {
		// Assigned before super.initPage() so the title is already set while the base method runs.
		titleStr = "用户登录";
		super.initPage();
		logonWith = globalApplication.getByStore("logonWith");

		// Runs after logonWith is loaded, and builds the Weibo manager that setEvent's handlers
		// later need.
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getAndRemove consumes the flag, so a sign-in handed over by another screen fires once
		// rather than on every resume. When the flag is "true", the userName and password entries
		// must also be present, since their values are dereferenced directly.
		Object exeLogon = globalApplication.getAndRemove("exeLogon");
		if (exeLogon != null && "true".equals(exeLogon.toString())) {
			String userName = globalApplication.getAndRemove("userName")
					.toString();
			String password = globalApplication.getAndRemove("password")
					.toString();

			userName_et.setText(userName);
			password_et.setText(password);
			logon(userName, password);
		}
	}

	/**
	 * 初始化新浪微博 （包括 新浪微博是不是已经绑定，新浪微博是否登录）
	 */
	private void initSinaWeibo() {
		// The completion listener set below receives the result of every authorization started by
		// logoSinaWeibo.
		sinaWeiboManage = new SinaWeiboManage(this);
		sinaWeiboManage.setLogonComplateListener(new SinaWeiboManage.LogonComplateListener() {
			@Override
			public void onLogonComplate(boolean success) {
				// On failure only the row's tag changes; the binding label keeps its previous
				// text.
				if (!success) {
					sina_logon.setTag(false);
				} else {
					sina_logon.setTag(true);
					isBinding_tv.setText("已绑定");
					isBinding_tv.setTextColor(0xffff0000);
					isBinding_tv.setTag(true);
					// 判断是否登录
					if (globalApplication.isLogon) {
						weiboLogon(SinaWeiboManage
								.getOauth2AccessToken(globalApplication));
					} else {
						String[] items = new String[] { "补充资料", "直接登录" };
						new AlertDialog.Builder(context)
								.setTitle("绑定后操作")
								.setItems(items,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (which == 0) {
													Intent ii = new Intent(
															context,
															UserRegisterActivity.class);
													ii.putExtra(
															"fromSinaWeibo",
															true);
													startActivity(ii);
												} else {
													weiboLogon(SinaWeiboManage
															.getOauth2AccessToken(globalApplication));
												}
											}
										}).create().show();
					}
				}
			}
		});

		// Initial label state shows "bound" only when the user is signed in and the stored token
		// still checks valid; otherwise the layout's default text stays.
		if (globalApplication.isLogon && sinaWeiboManage.checkWeiboValid()) {// 如果已经登录了
			isBinding_tv.setText("已绑定");
			isBinding_tv.setTextColor(0xffff0000);
			isBinding_tv.setTag(true);

			sina_logon.setTag(true);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		initSinaWeibo();
		// 获取本地用户名
		String userName = globalApplication
				.getByStore("logonUserName");
		userName_et.setText(userName);

		if (globalApplication.isLogon) {
			String password = globalApplication
					.getByStore("logonPassword");// 如果已经登录过，则密码显示
			password_et.setText(password);
		}
	}

	/**
	 * 设置事件
	 */
	protected void setEvent() {
		super.setEvent();
		// 用户注册
		setTopOperateEvent(1, getString(R.string.btn_register),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(context,
								UserRegisterActivity.class));
					}
				});

		// 找回密码
		retrievePassword_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// WebPageActivity receives a JSON string under "allJsonResult" whose "resultUrl"
				// is the server's password-recovery page; if the put fails, an empty JSON object
				// is still passed.
				JSONObject allJsonResult = new JSONObject();
				try {
					allJsonResult.put("resultUrl", globalApplication.serverUrl
							+ "home/user/getPass.jsp");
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

		// 登录
		logon_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null editor text is treated as empty. The user name is checked first, so with
				// both fields empty only the user name error is shown. logon runs only when both
				// fields are non-empty.
				String userName = userName_et.getText() == null ? ""
						: userName_et.getText().toString();
				String password = password_et.getText() == null ? ""
						: password_et.getText().toString();

				if (userName == null || userName.length() < 1) {
					Toast.makeText(context, getString(R.string.error_userName),
							Toast.LENGTH_SHORT).show();
				} else if (password == null || password.length() < 1) {
					Toast.makeText(context, getString(R.string.error_password),
							Toast.LENGTH_SHORT).show();
				} else {
					logon(userName, password);
				}
			}
		});

		// 新浪微博
		sina_logon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A valid token opens a dialog. Item 0 removes the binding, and item 1 removes it
				// and starts a new authorization. Both clear the local session and send the
				// server-side deletion.
				if (sinaWeiboManage.checkWeiboValid()) {
					String[] items = new String[] { "删除绑定", "重新绑定" };
					new AlertDialog.Builder(context)
							.setTitle("新浪微博已绑定")
							.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (which == 0) {// 删除绑定
												sinaWeiboManage.logoff();
												logoff(SinaWeiboManage
														.getOauth2AccessToken(
																globalApplication)
														.getToken());
												isBinding_tv.setText("未绑定");
												isBinding_tv
														.setTextColor(0xff000000);
												isBinding_tv.setTag(true);
											} else if (which == 1) {// 重新绑定
												sinaWeiboManage.logoff();
												logoff(SinaWeiboManage
														.getOauth2AccessToken(
																globalApplication)
														.getToken());

												isBinding_tv.setText("未绑定");
												isBinding_tv
														.setTextColor(0xff000000);
												isBinding_tv.setTag(false);
												// 跳转到新浪微博页面
												sinaWeiboManage.logoSinaWeibo();
											}
										}
									}).create().show();
				} else {// 已经过期
					// 跳转到新浪微博页面
					sinaWeiboManage.logoff();
					// An invalid or expired token is cleared before a fresh authorization is
					// started; its result reaches the listener set in initSinaWeibo.
					sinaWeiboManage.logoSinaWeibo();
				}
			}
		});
	}

	/**
	 * 删除绑定
	 */
	private void logoff(String token) {
		// Only when the current session came from the Sina path are the stored method, sign-in
		// flag and target cleared, so a password session survives unbinding.
		if (logonWithSina.equals(logonWith)) {
			globalApplication.saveByStore("logonWith", "");
			globalApplication.saveByStore("isLogon", false);
			globalApplication.saveByStore("target", "");
		}

		// The request carries the token in its condition and reqWay "deleteSinaWeibo", and is
		// posted to the netWrite endpoint.
		JSONObject reqJson = new JSONObject();
		JSONObject condition = new JSONObject();
		try {
			condition.put("token", token);

			reqJson = globalApplication.getComReqJson("pubUserInfo", "", "",
					condition, "");
			reqJson.put("reqWay", "deleteSinaWeibo");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HashMap<String, Object> accessParams = new HashMap<String, Object>();
		accessParams.put("reqJson", reqJson.toString());
		SearchReqTask searchReqTask = new SearchReqTask(context,
				"common/netWrite.action", null,
				accessParams, false);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String jsonResult) {
				// An empty reply shows nothing. A "state" of "true" shows the server message, or a
				// default success text, and records the account as unbound. Any other state, or
				// unparsable JSON, falls through to the failure toast.
				if (!TextUtils.isEmpty(jsonResult)) {
					try {
						JSONObject jsonObject = new JSONObject(jsonResult);
						jsonObject = jsonObject.has("resJson") ? new JSONObject(
								jsonObject.getString("resJson"))
								: new JSONObject();
						String state = jsonObject.has("state") ? jsonObject
								.getString("state") : "";

						if (state.equals("true")) {
							String errorMsg = jsonObject.has("errorMsg") ? jsonObject
									.getString("errorMsg") : "操作成功";
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT)
									.show();
							globalApplication.saveByStore("sinaBangding", false);

							return;
						}

					} catch (JSONException e) {
					}
					Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		searchReqTask.execute();
	}

	/**
	 * 登录权限验证成功调用
	 */
	private void proSuccess(String jsonResult, String logonWith) {
		// The reply nests a JSON string under "resJson", for example
		// {"resJson":"{\"target\":\"u1\"}"}. A missing resJson becomes an empty object, whose
		// empty target takes the failure branch.
		try {
			JSONObject jsonObject = new JSONObject(jsonResult);
			jsonObject = jsonObject.has("resJson") ? new JSONObject(
					jsonObject.getString("resJson")) : new JSONObject();
			// 用户标识
			String target = jsonObject.has("target") ? jsonObject
					.getString("target") : "";

			// An empty target means the server refused; its errorMsg, or a default failure text,
			// is shown and the form stays open for retry.
			if (TextUtils.isEmpty(target)) {
				String errorMsg = jsonObject.has("errorMsg") ? jsonObject
						.getString("errorMsg") : "登录失败";
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
				return;
			} else {
				// A non-empty target is the signed-in user's identifier; it is set in memory and
				// in the store before the per-user parameters and messages are reloaded for it.
				globalApplication.isLogon = true;
				globalApplication.target = target;
				globalApplication.saveByStore("target", target);
				globalApplication.setLocalUserParams(target);// 设置本地的参数

				// 重新加载留言信息<设置留言对象>
				globalApplication.reloadMsgByTarget(target);

				// 设置对象
				globalApplication.setObj = jsonObject.has("setObj") ? jsonObject
						.getJSONObject("setObj") : new JSONObject();
				// 保存设置对象到本地
				globalApplication.saveByStore("setObj",
						globalApplication.setObj.toString());

				// 最大消息ID
				try {
					// The stored maximum message id only grows: with 50 stored, a reply of 40
					// keeps 50 and a reply of 60 saves 60. A missing field gives 0, which never
					// replaces a stored value. A bad value is caught here so the rest of sign-in
					// continues.
					long msgMaxId = jsonObject.has("msgMaxId") ? jsonObject
							.getLong("msgMaxId") : 0;
					if (msgMaxId > globalApplication.getLongByStore("msgMaxId")) {
						globalApplication.saveByStore("msgMaxId", msgMaxId);
					}
				} catch (JSONException e2) {
					e2.printStackTrace();
				}

				String nickName = jsonObject.has("nickName") ? jsonObject
						.getString("nickName") : "";
				if (!TextUtils.isEmpty(nickName)) {
					globalApplication.playText(nickName + "你好");
				}

				// Sets the "updateMessage" flag in globalApplication after the sign-in.
				globalApplication.put("updateMessage", true);
				// 将数据保存到本地存储
				globalApplication.saveByStore("personInfo",
						jsonObject.toString());

				// 保存sina的一些信息
				// 保存token
				String token = jsonObject.has("weiboToken") ? jsonObject
						.getString("weiboToken") : "";
				// 保存过期时间
				String expireTime = jsonObject.has("expireTime") ? jsonObject
						.getString("expireTime") : "";
				// 如果改token不为空
				if (!TextUtils.isEmpty(token)) {
					globalApplication.saveByStore("token", token);// token
					globalApplication.saveByStore("expireTime",
							DateUtil.stringToDate(expireTime).getTime());// expiresTime
					globalApplication.saveByStore("sinaBangding", true);

					isBinding_tv.setText("已绑定");
					isBinding_tv.setTextColor(0xffff0000);
					isBinding_tv.setTag(true);

					sina_logon.setTag(true);
				} else {
					sinaWeiboManage.logoff();
					globalApplication.saveByStore("sinaBangding", false);

					isBinding_tv.setText("未绑定");
					isBinding_tv.setTextColor(0xff000000);
					isBinding_tv.setTag(true);

					sina_logon.setTag(true);
				}

				// 登录用户名
				String userName = jsonObject.has("userName") ? jsonObject
						.getString("userName") : "";
				// 登录密码
				String password = jsonObject.has("password") ? jsonObject
						.getString("password") : "";

				// 保存用户信息
				globalApplication.saveByStore("logonUserName", userName);
				globalApplication.saveByStore("logonPassword", password);
				// 保存用户登录状态
				globalApplication.saveByStore("saveLogon", true);

				// 是否已经重新登陆过了
				globalApplication.put("isLogon", true);
				// Records in globalApplication which path produced this session, using the tag
				// passed in by the caller.
				globalApplication.put("logonWith", logonWith);

				globalApplication.saveByStore("nickName", nickName);

				// The screen closes only on a successful sign-in.
				finish();
			}
		} catch (JSONException e1) {
			// A reply that is not valid JSON, or a malformed nested value, ends in the generic
			// failure toast.
			Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 登录
	 */
	private void logon(String userName, String password) {
		// The condition asks for "getLogInfo" with the entered credentials; if a put fails, the
		// request is still built and sent with whatever was added.
		JSONObject reqJson = new JSONObject();
		JSONObject condition = new JSONObject();
		try {
			condition.put("getWhat", "getLogInfo");
			condition.put("userName", userName);
			condition.put("password", password);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		reqJson = globalApplication.getComReqJson("pubUserInfo", "", "",
				condition, "");

		HashMap<String, Object> accessParams = new HashMap<String, Object>();
		accessParams.put("reqJson", reqJson.toString());
		SearchReqTask searchReqTask = new SearchReqTask(context,
				"common/generalPage.action", null,
				accessParams, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String jsonResult) {
				// An empty reply gets the failure toast; anything else is parsed by proSuccess and
				// tagged as the password path.
				if (TextUtils.isEmpty(jsonResult)) {
					Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
				} else {
					proSuccess(jsonResult, logonWithYZhuLi);
				}
			}
		});
		searchReqTask.execute();
	}

	private void initBar() {
		// The progress dialog uses a custom style and layout.
		dialog = new Dialog(context, R.style.progress);
		dialog.setContentView(R.layout.util_progress);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back dismisses the dialog and marks the Weibo attempt cancelled, and consumes
				// the key. Other keys return false so normal handling continues.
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

	/**
	 * 真正登录
	 */
	private void weiboRealLogon(String weiboRes, String weiboToken,
			long expireTime) {
		// weiboRes is the profile JSON returned by UsersAPI.show; "idstr" and "gender" are read
		// with getString, so if either is missing the catch leaves reqJson empty and that empty
		// request is still sent.
		JSONObject reqJson = new JSONObject();
		JSONObject condition = new JSONObject();

		try {
			JSONObject jobj = new JSONObject(weiboRes);

			// 获取idstr
			String weiboId = jobj.getString("idstr");
			condition.put("weiboId", weiboId);
			condition.put("weiboToken", weiboToken);
			// The expiry is converted from epoch milliseconds to text with DateUtil.dateToString,
			// the reverse of the parsing proSuccess does on the reply.
			condition.put("expireTime",
					DateUtil.dateToString(new Date(expireTime)));

			// 获取重要的信息
			// 图像
			String imagePath = jobj.has("profile_image_url") ? jobj
					.getString("profile_image_url") : "";
			// 昵称
			String nickName = jobj.has("screen_name") ? jobj
					.getString("screen_name") : "";
			// 性别
			String sex = "m".equals(jobj.getString("gender")) ? "男" : "女";
			// 个性签名
			String showTitle = jobj.has("description") ? jobj
					.getString("description") : "";

			condition.put("nickName", nickName);
			condition.put("sex", sex);
			condition.put("imagePath", imagePath);
			condition.put("showTitle", showTitle);

			reqJson = globalApplication.getComReqJson("pubUserInfo", "", "",
					condition, "");
			// reqWay "userRegisterBySina" lets the server register or sign in the Weibo user; the
			// reply has the same shape proSuccess expects for a password sign-in.
			reqJson.put("reqWay", "userRegisterBySina");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HashMap<String, Object> accessParams = new HashMap<String, Object>();
		accessParams.put("reqJson", reqJson.toString());
		SearchReqTask searchReqTask = new SearchReqTask(context,
				"common/netWrite.action", null,
				accessParams, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String jsonResult) {
				// An empty reply is dropped with no message.
				if (!TextUtils.isEmpty(jsonResult)) {
					proSuccess(jsonResult, logonWithSina);
				}
			}
		});
		searchReqTask.execute();
	}

	/**
	 * 真正更新
	 */
	public void weiboRealUpdate(String weiboRes, String weiboToken,
			long expireTime) {
		// Runs only while the store says the account is unbound; once a binding succeeds the flag
		// is set, and later calls send nothing.
		boolean sinaBangding = globalApplication.getBoolByStore("sinaBangding");

		if (!sinaBangding) {
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			JSONObject reqJson = new JSONObject();
			JSONObject condition = new JSONObject();

			try {
				JSONObject jobj = new JSONObject(weiboRes);

				// 获取idstr
				String weiboId = jobj.getString("idstr");
				condition.put("weiboId", weiboId);
				condition.put("weiboToken", weiboToken);
				condition.put("expireTime",
						DateUtil.dateToString(new Date(expireTime)));

				reqJson = globalApplication.getComReqJson("pubUserInfo", "",
						"", condition, "");
				// Same condition fields as the Weibo sign-in, without profile data, under reqWay
				// "updateSinaWeibo".
				reqJson.put("reqWay", "updateSinaWeibo");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			accessParams.put("reqJson", reqJson.toString());
			SearchReqTask searchReqTask = new SearchReqTask(context,
					"common/netWrite.action", null,
					accessParams, true);
			searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
				@Override
				public void loadComplete(String jsonResult) {
					if (!TextUtils.isEmpty(jsonResult)) {
						try {
							JSONObject jsonObject = new JSONObject(jsonResult);
							jsonObject = jsonObject.has("resJson") ? new JSONObject(
									jsonObject.getString("resJson"))
									: new JSONObject();
							String state = jsonObject.has("state") ? jsonObject
									.getString("state") : "";

							// Success shows the server message and marks the account bound; other
							// states or parse errors show the failure toast, and an empty reply
							// shows nothing.
							if (state.equals("true")) {
								String errorMsg = jsonObject.has("errorMsg") ? jsonObject
										.getString("errorMsg") : "操作成功";
								Toast.makeText(context, errorMsg,
										Toast.LENGTH_SHORT).show();
								globalApplication.saveByStore("sinaBangding",
										true);
								return;
							}

						} catch (JSONException e) {
						}
						Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
			searchReqTask.execute();
		}
	}

	/**
	 * 新浪微博 登录
	 */
	private void weiboLogon(final Oauth2AccessToken accessToken) {
		// The cancel flag is reset before the dialog shows, so a back press from an earlier
		// attempt does not cancel this one.
		initBar();
		weiboLogonCancel = false;
		dialog.show();

		// Built on the thread that calls weiboLogon, so handleMessage runs on that thread's looper
		// instead of the Weibo callback thread.
		final Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				dialog.dismiss();

				String weiboRes = (String) message.obj;
				String weiboToken = accessToken.getToken();
				long expireTime = accessToken.getExpiresTime();

				// The same profile either updates the binding of a signed-in user or registers or
				// signs in a new session.
				if (globalApplication.isLogon) {
					weiboRealUpdate(weiboRes, weiboToken, expireTime);
				} else {
					weiboRealLogon(weiboRes, weiboToken, expireTime);
				}

				// Returning false lets the Handler's own handleMessage run as well, and a plain
				// Handler's does nothing.
				return false;
			}
		});

		// 新获取新浪weibo名称
		AccountAPI accountAPI = new AccountAPI(accessToken);
		// Two chained requests: getUid yields the numeric uid, then UsersAPI.show fetches that
		// user's profile. Network or API errors in either only dismiss the dialog, with no
		// message.
		accountAPI.getUid(new RequestListener() {
			@Override
			public void onIOException(IOException arg0) {
				dialog.dismiss();
			}

			@Override
			public void onError(WeiboException we) {
				dialog.dismiss();
			}

			@Override
			public void onComplete(String result) {
				try {
					JSONObject json = new JSONObject(result);
					long uid = json.getLong("uid");

					UsersAPI usersAPI = new UsersAPI(accessToken);
					usersAPI.show(uid, new RequestListener() {
						@Override
						public void onIOException(IOException arg0) {
							dialog.dismiss();
						}

						@Override
						public void onError(WeiboException we) {
							dialog.dismiss();
						}

						@Override
						public void onComplete(String weibo) {
							dialog.dismiss();

							// A cancelled attempt still receives the profile, but it is discarded
							// here so no server request is made.
							if (!weiboLogonCancel) {
								Message message = new Message();
								message.obj = weibo;
								handler.sendMessage(message);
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
