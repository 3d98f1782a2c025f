/*
 * Lists friends from one of three sources and lets the user pick some of them. The sources are a
 * paged server friend list, the phone's contacts, and a Sina Weibo friends list. Each loader turns
 * its source's reply into a JSON array of rows with "userImgUrl" and "nickName" (plus "target" for
 * the server source). It posts that array as a string to the shared handler, which attaches the
 * adapter once and appends the rows. The top button either sends an invitation (a Weibo post or
 * SMS) or, in "add" mode, returns the picked names and targets to the caller. Paging state
 * inherited from the base class is shared by the loaders and the scroll listener, which requests
 * further pages.
 */
package com.dalmelio.paipaikan.page.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.common.WeiboInviteAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseListActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.LinkManUtil;
import com.dalmelio.task.SearchReqTask;
import com.weibo.sina.SinaWeiboManage;
import com.weibo.sina.api.AccountAPI;
import com.weibo.sina.api.FriendshipsAPI;
import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 微博邀请好友
 */
public class WeiboInviteActivity extends BaseListActivity {
	/**
	 * The list gets a footer (pageView) whose progressText shows whether more rows are loading or
	 * all are loaded.
	 */
	private ListView listView;
	private View pageView;
	private TextView progressText;
	/**
	 * Becomes false once the user declines the contacts prompt. After that, switching to the phone
	 * source just clears the list without asking again.
	 */
	private boolean isAccessLinkman = true; // 是否获取联系人
	private FriendshipsAPI friendshipsAPI;
	/**
	 * Stays 0 until the Sina getUid reply arrives. A positive value means later switches skip
	 * login and the uid lookup, and lets the scroll listener page Sina friends.
	 */
	private long uid;
	/**
	 * The adapter is attached only when the first data message arrives, and this flag keeps it
	 * from being set twice.
	 */
	private boolean isSetAdapter = false; // 是否设置adapter

	private WeiboInviteAdapter adapter;
	private Dialog dialog;
	private SinaWeiboManage sinaWeiboManage;
	/**
	 * These three values are compared against dataFrom and are also what the caller passes in, and
	 * gets back, as the "dataFrom" extra.
	 */
	public static final int dataFromYunZhuLi = 1; // 数据来源于云助理
	public static final int dataFromSina = 2; // 数据来源于新浪微博
	public static final int dataFromPhone = 3; // 数据来源于手机通讯录
	/**
	 * Overwritten in initPage from the intent, where a missing extra gives dataFromYunZhuLi.
	 */
	private int dataFrom = 2; // 数据来源于
	private int topOption = 1; // 操作类型 1:邀请 2：加TA

	private String plusUserRes; // 加ta
	/**
	 * Non-null only in "add" mode (topOption 2). Its presence adds the ▽ marker to each source
	 * title.
	 */
	JSONObject pageJson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. The views must exist before initPage builds the adapter over
		// listView, and setEvent reads topOption, which initPage sets.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_weibo_invite);
		getViewFromPage();
		initPage();
		setEvent();
	}

	// 初始化控件
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		listView = (ListView) findViewById(R.id.listView);
		pageView = getLayoutInflater().inflate(R.layout.common_list_view_foot2,
				null);
		// The footer is added here, before any adapter is set, because the adapter is attached
		// only when the first page of rows arrives.
		listView.addFooterView(pageView);
		progressText = (TextView) pageView.findViewById(R.id.progressText);
	}

	// 初始化进度条
	private void initBar() {
		// This progress dialog is shown by getDataBy and dismissed by each loader on reply or
		// error.
		dialog = new Dialog(context, R.style.progress);
		dialog.setContentView(R.layout.util_progress);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back closes only the spinner and consumes the key, so a back press while loading
				// does not also leave the activity.
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					if (null != dialog) {
						dialog.dismiss();
					}
					return true;
				} else {
					return false;
				}
			}
		});
	}

	// 初始化页面
	@Override
	protected void initPage() {
		super.initPage();
		topOption = getIntent().getIntExtra("topOption", 1);
		dataFrom = getIntent().getIntExtra("dataFrom", 1);
		adapter = new WeiboInviteAdapter(context, null, listView);
		// initBar must run before initData, because getDataBy calls dialog.show().
		initBar();
		initData();
	}

	private void initData() {
		// In "add" mode, the three source labels are wrapped as resJson.pageJson for
		// initTopBottomView. Their order matches the sort_condition_one/two/three buttons wired in
		// setEvent.
		if (topOption == 2) { // 显示搜索条
			JSONObject resJson = new JSONObject();
			pageJson = new JSONObject();
			try {
				pageJson.put("sortName1", "云助理好友");
				pageJson.put("sortName2", "通讯录好友");
				pageJson.put("sortName3", "新浪微博好友");
				resJson.put("pageJson", pageJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			initTopBottomView(resJson);
		}
		getDataBy(dataFrom);
	}

	public void getDataBy(int dataFrom) {
		// Paging and ticks restart for each source; currentPageCount is set to a full page so the
		// scroll check treats the new source as having more until its first reply arrives.
		pageIndex = 1;
		// The selection holds row indices into the previous list, so it is emptied whenever the
		// source or list is reloaded.
		adapter.getSelected().clear();
		currentPageCount = pageCount;
		// Every branch below must eventually dismiss this dialog, either directly or through its
		// loader's callbacks.
		dialog.show();
		if (dataFrom == dataFromYunZhuLi) { // 来源于云助理
			if (pageJson != null) {
				title.setText("云助理好友▽");
			} else {
				title.setText("云助理好友");
			}
			initDataFromYunZhuli(pageIndex);
		} else if (dataFrom == dataFromPhone) { // 来源于手机通讯录
			if (pageJson != null) {
				title.setText("通讯录好友▽");
			} else {
				title.setText("通讯录好友");
			}
			// The user already declined access, so nothing is loaded and the spinner is closed.
			if (!isAccessLinkman) {
				adapter.clearData();
				dialog.dismiss();
			} else {
				// With no cached contacts, a confirmation prompt is shown first. Confirming reads
				// the contacts off the UI thread and then builds the rows; cancelling remembers
				// the refusal.
				if (globalApplication.linkmanList == null
						|| globalApplication.linkmanList.size() == 0) {
					new AlertDialog.Builder(context)
							.setIcon(R.drawable.icon)
							.setTitle("获取联系人")
							.setMessage("确定允许获取吗？")
							.setNeutralButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// This dialog is the prompt passed to onClick, not the
											// progress dialog field.
											dialog.dismiss();
											new Thread(new Runnable() {

												@Override
												public void run() {
													// 获取联系人
													new Thread(new Runnable() {

														@Override
														public void run() {
															LinkManUtil
																	.getLinkMans(context);
															initDataFromLinkman();

														}
													}).start();
												}
											}).start();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											isAccessLinkman = false;
											adapter.clearData();
											dialog.dismiss();
											// The outer class name is needed because the onClick
											// parameter shadows the progress dialog field.
											WeiboInviteActivity.this.dialog
													.dismiss();
										}
									}).create().show();
				} else {
					// Contacts already read earlier are reused without prompting.
					initDataFromLinkman();
				}
			}
		} else if (dataFrom == dataFromSina) { // 来源于新浪微博
			if (pageJson != null) {
				title.setText("新浪微博▽");
			} else {
				title.setText("新浪微博");
			}
			// On the first Sina load, the code logs in if needed and looks up the uid. Later
			// switches go straight to the first page with the existing friendshipsAPI.
			if (uid <= 0) {
				initDataFromSina();
			} else {// 第二次点击
				loadDataFromWeibo(uid, pageIndex, pageCount);
			}
		}
	}

	// 来源于联系人
	private void initDataFromLinkman() {
		// If the contact list is null or empty, nothing is posted and the list stays as cleared.
		dialog.dismiss();
		if (globalApplication.linkmanList != null
				&& globalApplication.linkmanList.size() != 0) {
			JSONArray data = new JSONArray();
			JSONObject item = null;
			// Contacts are not paged: all of them go out in one message, one row per contact in
			// the same order. getFriend relies on this, using a selected row index directly as an
			// index into linkmanList to find the phone number.
			for (int i = 0; i < globalApplication.linkmanList.size(); i++) {
				try {
					String name = "";
					String[] _item = globalApplication.linkmanList.get(i);
					// Only the part before the last '_' is shown as the name, e.g. "a_bc_2" gives
					// "a_bc".
					if (_item[0] != null && _item[0].contains("_")) {
						name = LinkManUtil.getLinkmanName(_item[0]);
					} else {
						name = _item[0];
					}
					item = new JSONObject();
					// Contact rows carry no image, so the URL is an empty string.
					item.put("userImgUrl", "");
					item.put("nickName", name);
					data.put(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.obj = data.toString();
			handler.sendMessage(msg);
		}
	}

	// 来源于云助理
	private void initDataFromYunZhuli(int pageIndex) {
		JSONObject condition = new JSONObject();
		try {
			condition.put("target", globalApplication.target);
			condition.put("getWhat", "getGuanzhuByCondition");
			// Page parameters for the server list: page pageIndex of size pageCount.
			condition.put("pageIndex", pageIndex);
			condition.put("pageCount", pageCount);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		JSONObject reqObj = globalApplication.getComReqJson("pubUserInfo", "",
				"", condition, "keyword");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask searchReqTask = new SearchReqTask(
				"common/generalPage.action", context, params, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

			@Override
			public void loadComplete(String result) {
				dialog.dismiss();
				try {
					JSONObject allJsonResult = new JSONObject(result);
					JSONObject resJson = new JSONObject(allJsonResult.getString("resJson"));
					JSONArray json = resJson.getJSONArray("json");

					// A reply shorter than a full page marks the last page. For example, with
					// pageCount 20, a reply of 12 rows makes the scroll listener show "加载完成"
					// instead of asking for page pageIndex+1.
					currentPageCount = json.length();

					JSONObject item;
					JSONObject _item;
					JSONArray jarr = new JSONArray();
					for (int i = 0; i < json.length(); i++) {
						_item = json.getJSONObject(i);
						item = new JSONObject();
						item.put("userImgUrl", _item.getString("imageUrl"));
						item.put("nickName", _item.getString("descHeader"));
						// The server's target id is kept on the row so tipFriends can return it.
						item.put("target", _item.getString("target"));
						jarr.put(item);
					}
					Message msg = new Message();
					msg.obj = jarr.toString();
					handler.sendMessage(msg);

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}

		});
		searchReqTask.execute();
	}

	// 来源于新浪微博
	private void initDataFromSina() {
		// The manager kept here is also used later by sendWeiboInvite when a Sina invitation is
		// sent.
		sinaWeiboManage = new SinaWeiboManage(this);
		if (!sinaWeiboManage.checkWeiboValid()) {
			sinaWeiboManage
					.setLogonComplateListener(new SinaWeiboManage.LogonComplateListener() {
						// The flow continues to the uid lookup whether or not success is true.
						@Override
						public void onLogonComplate(boolean success) {// 登陆授权
																		// 回调
							initViewFromSinaWeibo();
						}
					});
			sinaWeiboManage.logoSinaWeibo();

		} else {
			initViewFromSinaWeibo();
		}

	}

	// 初始化新浪微博信息
	private void initViewFromSinaWeibo() {

		// The token is read from stored application state after login.
		final Oauth2AccessToken accessToken = SinaWeiboManage
				.getOauth2AccessToken(globalApplication);

		// This local handler shadows the field handler. Its single message goes to
		// weiboRealUpdate, not to the list.
		Handler handler = new Handler(new Handler.Callback() {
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
		// On an IO or API error, only the spinner is closed. uid stays 0, so the next switch to
		// Sina retries login and the uid lookup.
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
			public void onComplete(String responseStr) {
				try {
					JSONObject jobj = new JSONObject(responseStr);
					boolean sinaBangding = globalApplication
							.getBoolByStore("sinaBangding");
					// The raw getUid response goes to weiboRealUpdate, which reads its "idstr",
					// only if no binding is stored yet.
					if (!sinaBangding) {
						Message msg = new Message();
						msg.obj = responseStr;
						handler.sendMessage(msg);
					}
					// uid and friendshipsAPI are both set before paging starts. Later calls to
					// loadDataFromWeibo, from getDataBy and the scroll listener, run only when uid
					// > 0, so friendshipsAPI exists by then.
					uid = jobj.getLong("uid");
					friendshipsAPI = new FriendshipsAPI(accessToken);
					loadDataFromWeibo(uid, pageIndex, pageCount);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

		});
	}

	private void loadDataFromWeibo(long uid, int pageIndex, int pageCount) {
		// The cursor is the number of friends already fetched. For example, page 3 with pageCount
		// 20 gives cursor 40.
		int cursor = (pageIndex - 1) * pageCount;
		friendshipsAPI.friends(uid, pageCount, cursor, true,
				new RequestListener() {

					@Override
					public void onIOException(IOException e) {
						dialog.dismiss();
					}

					@Override
					public void onError(WeiboException e) {
						dialog.dismiss();
					}

					@Override
					public void onComplete(String responseStr) {
						dialog.dismiss();
						JSONArray data = new JSONArray();
						JSONObject json;
						JSONArray jarr;
						JSONObject item;
						JSONObject _item;
						try {
							json = new JSONObject(responseStr);
							jarr = json.getJSONArray("users");

							// The row count drives the last-page check in the scroll listener, the
							// same way as for the server source.
							currentPageCount = (jarr != null ? jarr.length()
									: 0);

							data = new JSONArray();
							for (int i = 0; i < jarr.length(); i++) {
								_item = jarr.getJSONObject(i);
								item = new JSONObject();
								item.put("userImgUrl",
										_item.getString("profile_image_url"));
								item.put("nickName",
										_item.getString("screen_name"));
								data.put(item);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// The message is posted even after a parse error, with whatever rows were
						// built (possibly none), so the handler still resets isLoadding.
						Message msg = new Message();
						msg.obj = data.toString();
						handler.sendMessage(msg);
					}
				});
	}

	/*
	 * 发出好友邀请
	 */
	private void getFriend() {

		final EditText editText = new EditText(context);
		// The invitation text starts from Constant.weiboContent. For Sina, each selected row adds
		// "@nick,", so picks A and B give weiboContent + "@A,@B,,你也试试吧". With no picks it gives
		// weiboContent + ",你也试试吧".
		String str = Constant.weiboContent;
		if (dataFrom == dataFromSina) {
			LinkedList<Integer> selected = adapter.getSelected();
			for (int j = 0; j < selected.size(); j++) {
				try {
					str += "@"
							+ adapter.getData()
									.getJSONObject(selected.get(j))
									.getString("nickName") + ",";
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		str += ",你也试试吧";
		editText.setText(str);
		// 设置布局
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ComUtil.convertDip2Px(context, 400), ViewGroup.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(params);
		new AlertDialog.Builder(context)
				.setView(editText)
				.setTitle("请点击确认进行邀请")
				.setIcon(R.drawable.icon)
				.setNegativeButton("取消", null)
				.setNeutralButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (TextUtils.isEmpty(editText.getText())) {
									Toast.makeText(context, "邀请内容为空",
											Toast.LENGTH_SHORT).show();
								} else {
									// Sina posts the edited text as one Weibo. The phone source
									// sends an SMS to the selected numbers. The server source has
									// no action in invite mode.
									if (dataFrom == dataFromSina) { // 来源于新浪微博
										dialog.dismiss();
										sendWeiboInvite(editText.getText()
												.toString());
									} else if (dataFrom == dataFromPhone) { // 来源于手机通讯录
										LinkedList<Integer> seleted = adapter
												.getSelected();
										// Numbers are taken from index 1 of each selected contact
										// entry and joined with a trailing ';', for example
										// "123;456;".
										String phoneNums = "";
										for (int i = 0; i < seleted.size(); i++) {
											phoneNums += globalApplication.linkmanList
													.get(seleted.get(i))[1]
													+ ";";
										}
										FunctionUtil.sendMessage(context,
												phoneNums, editText.getText()
														.toString());
									}

								}
							}
						}).show();
	}

	// 加TA操作
	private void tipFriends() {
		// Picks A and B give "@A,@B,". The string is rebuilt from empty on each call.
		plusUserRes = "";
		JSONArray data = adapter.getData();
		LinkedList<Integer> selected = adapter.getSelected();
		for (int j = 0; j < selected.size(); j++) {
			try {
				plusUserRes += "@"
						+ data.getJSONObject(selected.get(j)).getString(
								"nickName") + ",";
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// Reusing the starting intent sends its original extras back too. "dataFrom" is
		// overwritten with the source currently shown.
		Intent intent = getIntent();
		intent.putExtra("result", plusUserRes);
		intent.putExtra("dataFrom", dataFrom);
		JSONArray targetJarr = new JSONArray();
		for (int j = 0; j < selected.size(); j++) {
			try {
				JSONObject item = new JSONObject();
				JSONObject _item = data.getJSONObject(selected.get(j));
				String target = "";
				// type is 1, 2 or 3 by source. Only server rows carry a real target; the other
				// sources send an empty string.
				if (dataFrom == dataFromYunZhuLi) {
					target = _item.getString("target");
					item.put("type", 1);
				} else if (dataFrom == dataFromSina) {
					item.put("type", 2);
				} else if (dataFrom == dataFromPhone) {
					item.put("type", 3);
				}
				item.put("target", target);
				item.put("nickName", _item.getString("nickName"));
				targetJarr.put(item);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		intent.putExtra("friendsStr", targetJarr.toString());
		// The picks are returned to the caller and this screen closes.
		setResult(RESULT_OK, intent);
		finish();
	}

	// 设置监听事件
	@Override
	protected void setEvent() {
		super.setEvent();
		String option = "邀 请";
		if (topOption == 2) {
			option = "加 他";
		}
		// In "add" mode the button is labelled "加 他"; otherwise it is labelled "邀 请".
		setTopOperateEvent(1, option, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both actions require a network connection; otherwise only an error toast is
				// shown.
				if (!ComUtil.netWorkStatus(context)) {
					Toast.makeText(context,
							getString(R.string.error_network),
							Toast.LENGTH_SHORT).show();
				} else {
					if (topOption == 1) {
						getFriend();
					} else if (topOption == 2) {
						tipFriends();
					}
				}
			}
		});

		// 底部操作栏-云助理好友
		if (sort_condition_one != null) {
			sort_condition_one.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sort_condition_one
							.setBackgroundResource(R.drawable.sort_btn_pressed);
					sort_condition_two
							.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_condition_three
							.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_bar.setVisibility(View.GONE);

					// 加载云助理好友
					adapter.clearData();
					dataFrom = dataFromYunZhuLi;
					getDataBy(dataFrom);
				}
			});
		}

		// 底部操作栏-通讯录好友
		if (sort_condition_two != null) {
			sort_condition_two.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sort_condition_one
							.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_condition_two
							.setBackgroundResource(R.drawable.sort_btn_pressed);
					sort_condition_three
							.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_bar.setVisibility(View.GONE);

					// 加载通讯录好友
					adapter.clearData();
					dataFrom = dataFromPhone;
					getDataBy(dataFrom);
				}
			});
		}

		// 底部操作栏-新浪微博好友
		if (sort_condition_three != null) {
			sort_condition_three
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sort_condition_one
									.setBackgroundResource(R.drawable.sort_btn_normal);
							sort_condition_two
									.setBackgroundResource(R.drawable.sort_btn_normal);
							sort_condition_three
									.setBackgroundResource(R.drawable.sort_btn_pressed);
							sort_bar.setVisibility(View.GONE);

							// 获取新浪微博好友--新浪微博相关
							adapter.clearData();
							dataFrom = dataFromSina;
							getDataBy(dataFrom);
						}
					});
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// isLoadding blocks duplicate requests while the list sits at its bottom. The
				// handler resets it when rows arrive. Only the Sina source (once uid is known) and
				// the server source request further pages.
				if (firstVisibleItem + visibleItemCount == totalItemCount) { // 滑动最后一项
					if (!isLoadding) {
						isLoadding = true;
						// A short last page means no more data. getDataBy preset currentPageCount
						// to a full page, so a new source always tries to load.
						if (currentPageCount < pageCount) {
							progressText.setText("加载完成");
						} else {
							progressText.setText("数据加载中....");
							if (dataFrom == dataFromSina && uid > 0) {
								pageIndex++;
								loadDataFromWeibo(uid, pageIndex, pageCount);
							} else if (dataFrom == dataFromYunZhuLi) {
								pageIndex++;
								initDataFromYunZhuli(pageIndex);
							}
						}
					}
				}
			}
		});
	}

	// 发出邀请
	Toast toast;

	private void sendWeiboInvite(String mContent) {
		// An empty message falls back to the default content text.
		if (TextUtils.isEmpty(mContent)) {
			mContent = Constant.weiboContent;
		}
		sinaWeiboManage.sendSinaWeibo(mContent, "", "", "",
				new RequestListener() {

					@Override
					public void onIOException(IOException e) {
						// The what codes 10 and 11 mark invite results. Data messages are created
						// with what left at 0, so they reach the else branch.
						handler.sendEmptyMessage(11);
					}

					@Override
					public void onError(WeiboException e) {
						handler.sendEmptyMessage(11);
					}

					@Override
					public void onComplete(String responseStr) {
						Message msg = new Message();
						msg.obj = responseStr;
						msg.what = 10;
						handler.sendMessage(msg);
					}
				});

		toast = Toast.makeText(context, "邀请发送中。。。", Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Created while the activity is constructed on the main thread, so its callbacks run on the UI
	 * thread and may touch views and the adapter.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 10) { // 新浪微博邀请成功
				if (toast != null) {
					toast.cancel();
				}
				Toast.makeText(context, "邀请发送成功", Toast.LENGTH_SHORT).show();
				// A successful invitation closes the screen. A failure only shows a toast and
				// leaves the screen open.
				finish();
			} else if (msg.what == 11) { // 新浪微博邀请失败
				Toast.makeText(context, "邀请发送失败", Toast.LENGTH_SHORT).show();
			} else { // 获取三种邀请数据
				String dataStr = (String) msg.obj;
				try {
					JSONArray data = new JSONArray(dataStr);
					if (!isSetAdapter) {
						isSetAdapter = true;
						listView.setAdapter(adapter); // 设置适配器
					}
					// New rows are appended to the current list. Callers clear it before loading a
					// new source.
					adapter.addData(data); // 添加数据

					// Resetting the flag lets the next scroll to the bottom request another page.
					isLoadding = false; // 可以加载
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	});

	// 新浪微博相关操作 先执行更新云助理服务器
	public void weiboRealUpdate(String weiboRes, String weiboToken,
			long expireTime) {
		// If no binding is stored yet, the Weibo id, token and expiry are sent to the server. A
		// reply whose resJson.state is "true" stores the binding, so later Sina loads skip this
		// request.
		boolean sinaBangding = globalApplication.getBoolByStore("sinaBangding");
		if (!sinaBangding) {
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			JSONObject reqJson = new JSONObject();
			JSONObject condition = new JSONObject();
			try {
				JSONObject jobj = new JSONObject(weiboRes);
				// The id is read from the "idstr" field of the getUid response.
				String weiboId = jobj.getString("idstr"); // id
				condition.put("weiboId", weiboId);
				condition.put("weiboToken", weiboToken); // 密钥
				condition.put("expireTime",
						DateUtil.dateToString(new Date(expireTime)));
				reqJson = globalApplication.getComReqJson("pubUserInfo", "", "",
						condition, "");
				reqJson.put("reqWay", "updateSinaWeibo");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// If the response could not be parsed, reqJson is still the empty object created above
			// and is sent as is.
			accessParams.put("reqJson", reqJson.toString());
			SearchReqTask searchReqTask = new SearchReqTask(context,
					"common/netWrite.action", null, accessParams, true);
			searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

				@Override
				public void loadComplete(String jsonResult) {
					// An empty reply shows no toast at all.
					if (!TextUtils.isEmpty(jsonResult)) {
						try {
							JSONObject json = new JSONObject(jsonResult);
							if (json.has("resJson")) {
								json = new JSONObject(json.getString("resJson"));
							} else {
								json = new JSONObject();
							}
							String state = "";
							if (json.has("state")) {
								state = json.getString("state");
							}

							// state is compared as the string "true". A missing state, or any
							// other value, falls through to the failure toast.
							if (state.equals("true")) {
								String errorMsg = "";
								if (json.has("errorMsg")) {
									errorMsg = json.getString("errorMsg");
								} else {
									// When the server sends no errorMsg, the default success text
									// "操作成功" is shown.
									errorMsg = "操作成功";
								}
								Toast.makeText(context, errorMsg,
										Toast.LENGTH_SHORT).show();
								globalApplication.saveByStore("sinaBangding",
										true);
								// Returning here skips the failure toast below.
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

}
