/*
 * Shows the detail page of one share. The share id comes from the intent's JSON, and comment
 * pages, plus forward pages once that tab opens, are requested from a common server action. The
 * first response draws the share's text, images, audio and counters. Two CommentAdapter lists sit
 * in one scroll view, and the tab value `type` (1 comments, 2 forwards) with each list's page
 * index and completion flag decides what reflash and the scroll-to-bottom handler load next.
 * Delete, collect, report and like post write requests and update the buttons from the response's
 * state flag. Content text gets @mention and http anchors, drawn with a click span that opens a
 * web page or a user's history.
 */
package com.dalmelio.paipaikan.page.position;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.encode.SpxPlayer;
import com.dalmelio.paipaikan.adapter.common.CommentAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.page.image.ImageShowActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.view.LazyScrollView;
import com.dalmelio.paipaikan.view.LazyScrollView.OnScrollListener;
import com.dalmelio.task.DownLoadFileTask;
import com.dalmelio.task.DownLoadFileTask.IDownLoadFileListener;
import com.dalmelio.task.SearchReqTask;
import com.dalmelio.task.SearchReqTask.ILoadDataListener;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views found in getViewFromPage together with the paging and tab state shared by the
 * request methods, setListData and the listeners attached in setEvent.
 */
public class PositionDetailActivity extends BaseControlActivity {
	TextView placeTitle_tv = null;
	TextView from_tv = null;
	ImageView userImg_iv = null;
	ImageView appImg_iv = null;
	TextView placeDesc_tv = null;
	TextView detailTime_tv = null;
	TextView stayTime_tv = null;
	LinearLayout imgs_layout = null; // 中间图片layout
	TextView attention_tv;
	TextView fans_tv;

	// 附加层
	LinearLayout zf_layout;
	/**
	 * Views of the embedded forwarded share: its tip text, image and audio label. The image's tag
	 * holds the path that its click listener opens.
	 */
	TextView zf_tv;
	ImageView zfImg1_iv;
	ImageView zfArrowsUp_iv;
	ImageView commentArrowsUp_iv;
	TextView zfCount_tv;
	TextView commentCount_tv;
	TextView likeCount_tv;
	TextView zfAudioIV;
	RelativeLayout zfAudio_layout;

	// 语音
	ImageView img1_iv;
	/**
	 * The tag holds the audio path that the playback click listener reads. The text shows the
	 * duration followed by an apostrophe, as written by initPositionView.
	 */
	TextView audioIV;
	RelativeLayout audio_layout;
	ImageView place_iv;
	private LinearLayout optionDelShare_layout;
	private LinearLayout bottomOption;

	Button optionDelShare_btn;
	private Button like_btn;// 顶
	private Button collect;// 收藏
	private Button report_btn;// 举报
	private Button transpond;// 转发
	private Button comment;// 评论
	private Button moreOption;// 更多

	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * Footer appended to the comment list to show paging progress. setListData changes its text to
	 * "加载完成" when a short page arrives, and removes it when the list is empty.
	 */
	protected View pageView;
	private ProgressBar progressBarzf;

	private TextView progressTextzf;

	protected View pageViewzf;

	ImageButton refresh_btn;
	private ImageButton showCondition_btn;
	private LinearLayout moreOption_layout;
	/**
	 * Cleared by the scroll view's touch listener when the bottom bar is hidden, and set again by
	 * showCondition_btn. The touch listener acts only while it is true.
	 */
	protected boolean isconditionBarShow = true;// 隐藏显示底部操作栏
	boolean isMoreShow = false;

	private ListView commentlistView;
	private ListView zfListView;

	/**
	 * Loaded from the response's zanCount whenever counters are refreshed. The like toggle then
	 * moves it up or down by one, so the label stays in step without another request.
	 */
	public int zanCount = 0;// 点赞数

	private ImageView userInfoBg_iv;
	ImageView headerUserImg_iv;
	private LazyScrollView scrollView;
	TextView msg_tv;// 提示没有数据

	private SpxPlayer spxPlayer;
	/**
	 * reflash reloads only the list named here. clickComment and clickZf set it whenever a tab is
	 * selected.
	 */
	private int type = 1;// 1：表示评论，2表示转发
	/**
	 * Set from the share's target in initPositionView and sent with every list request. It is null
	 * until the first response, and org.json's put drops a null value, so the first request
	 * carries no target key.
	 */
	private String currTarget;// 当前分享人的target
	/**
	 * Taken from innerId in the intent. It stays 0 when the key is missing or the JSON fails to
	 * parse, and then initPage makes no request and the comment button refuses to open.
	 */
	private int serverId;
	/**
	 * The condition object of the most recent list response; the zf_layout click reads zfId from
	 * it. A comment response without a condition leaves it null, while a forward response leaves
	 * it an empty object.
	 */
	private JSONObject condition;

	private CommentAdapter commentAdapter;

	/**
	 * Forward paging: the page starts at 1, onBottom adds one per request, and reflash resets it.
	 * The complete flag stops further pages once a short page arrives.
	 */
	private int zfPageIndex = 1;
	private int zfPageCount = 10;
	private boolean zfIsComplate = false;// 转发列表是否加载完毕

	/**
	 * Set as soon as a forward request is made, so clickZf fetches the first page only once per
	 * activity.
	 */
	private boolean zfHasInit = false;// 是否初始化转发内容

	private int commentPageIndex = 1;
	private int commentPageCount = 10;
	private boolean commentIsComplate = false;// 评论列表是否加载完毕
	/**
	 * reflash sets it back to true, so the response to a refresh redraws the counters once more.
	 */
	private boolean updateCount = true;// 是否更新关注和粉丝及赞的数目
	/**
	 * Never reset, so the share's text, images and audio are drawn from the first response only,
	 * even after reflash.
	 */
	private boolean hasInitUserInfo = false;// 是否初始化了用户信息

	private CommentAdapter zfAdapter;
	/**
	 * Starts as the JSON passed in the intent and is replaced by each response's condition. The
	 * forward button passes it to AddPositionActivity.
	 */
	private JSONObject shareDetailJobj;
	/**
	 * The first setListData call for a list creates its adapter from the page; later calls append
	 * to it.
	 */
	private boolean hasCommentAdapter = false;
	private boolean hasZfAdapter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.positions_detail);
		// Views must be found before initPage reads them and before setEvent attaches listeners to
		// them.
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		globalApplication.opBoolean("isUpdateGuanzhuFans");

		// type is set before reflash because reflash reloads the list that type names. If both
		// flags are set, both blocks run and the comment tab ends up selected.
		if (globalApplication.opBoolean("positionAdd")) {
			// 转发 写入数据库成功
			type = 2;
			reflash();
			// clickZf fetches only when forwards were never loaded, so here reflash does the
			// loading and clickZf only switches the visible tab.
			clickZf();
		}

		if (globalApplication.opBoolean("commentAdd")) {
			// 评论 写入数据库成功,刷新
			type = 1;
			reflash();
			clickComment();
		}
	}

	@Override
	protected void initPage() {
		titleStr = "分享详细";
		super.initPage();
		appImg_iv.setVisibility(View.INVISIBLE);

		// Callers pass different JSON here: a list item, or an object holding only innerId. Only
		// innerId is read, and everything else is loaded from the server.
		String shareDetailStr = getIntent().getStringExtra("allJsonResult");
		if (!TextUtils.isEmpty(shareDetailStr)) {
			try {
				shareDetailJobj = new JSONObject(shareDetailStr);
				serverId = shareDetailJobj.has("innerId") ? shareDetailJobj
						.getInt("innerId") : 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// The comment tab is shown as selected by default and its first page is requested with a
		// progress bar. Forwards wait until their tab is opened.
		if (serverId > 0) {
			commentCount_tv.setTextColor(Color.RED);
			commentArrowsUp_iv.setVisibility(View.VISIBLE);
			zfArrowsUp_iv.setVisibility(View.INVISIBLE);
			getCommentFromServer(serverId, commentPageIndex, commentPageCount,
					true);
		}

	}

	/**
	 * Applies only the "on" states: a missing key counts as false, and nothing is switched off. A
	 * tag of true is what the collect and like toggles later compare against to decide the
	 * direction.
	 */
	private void initBottomView(JSONObject jobj) {
		if (jobj != null) {
			try {
				boolean isLike = jobj.has("isLike") ? jobj.getBoolean("isLike")
						: false;
				boolean isCollect = jobj.has("isCollect") ? jobj
						.getBoolean("isCollect") : false;
				boolean isJubao = jobj.has("isJubao") ? jobj
						.getBoolean("isJubao") : false;

				if (isJubao) {
					report_btn.setText("已举报");
					report_btn.setTag(true);
				}
				if (isLike) {
					like_btn.setTag(true);
					like_btn.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.hander_yellow, 0, 0);// 上方图标
				}
				if (isCollect) {
					collect.setTag(true);
					collect.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.collect_yellow, 0, 0);// 上方图标
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从服务器获得转发的数据
	 * 
	 * @param serverId
	 * @param pageIndex
	 * @param pageCount
	 */
	private void getZfFromServer(int serverId, int pageIndex, int pageCount,
			boolean isShowProgressBar) {
		// Set before the request goes out, so a failed request still keeps clickZf from asking
		// again.
		zfHasInit = true;
		JSONObject _condition = new JSONObject();
		JSONObject reqObj = new JSONObject();
		try {
			_condition.put("serverId", serverId);
			_condition.put("target", currTarget);
			_condition.put("getWhat", "getShareZf");
			_condition.put("pageIndex", pageIndex);
			_condition.put("pageCount", pageCount);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// getComReqJson wraps the condition for the pubUserInfo app. The wrapped object travels as
		// the single reqJson form parameter.
		reqObj = globalApplication.getComReqJson("pubUserInfo", "", "",
				_condition, "keyword");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());

		SearchReqTask searchReqTask = new SearchReqTask(
				"common/generalPage.action", context, params,
				isShowProgressBar);
		searchReqTask.setLoadDataComplete(new ILoadDataListener() {

			@Override
			public void loadComplete(String result) {
				// An empty result leaves the list, counters and header untouched.
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jobj = new JSONObject(result);
						JSONObject jobj1 = new JSONObject(jobj
								.getString("resJson"));
						// The list is filled before condition is read. A response without a "json"
						// array throws here and skips every update below.
						setListData(jobj1.getJSONArray("json"), 2);

						// Unlike the comment handler, a missing condition becomes an empty object
						// here. initPositionView and initShareCountInfo then run on their default
						// values rather than being skipped.
						condition = jobj1.has("condition") ? jobj1
								.getJSONObject("condition")
								: new JSONObject();

						// Keeps the forward button's payload in step with the newest response.
						shareDetailJobj = condition;

						// 在转发信息中获取用户信息
						if (!hasInitUserInfo) {
							hasInitUserInfo = true;
							initPositionView(condition);
						}

						if (updateCount) {
							updateCount = false;// 用户信息只更新一次即可
							initShareCountInfo(condition);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
		searchReqTask.execute();
	}

	/**
	 * The resJson of the latest comment response. The app icon's click reads appSkipObj from it
	 * and does nothing while it is still null.
	 */
	private JSONObject resObj;

	/**
	 * 从服务器获得评论的数据
	 * 
	 * @param serverId
	 * @param pageIndex
	 * @param pageCount
	 * @param isShowProgressBar
	 *            是否显示进度条
	 */
	private void getCommentFromServer(int serverId, int pageIndex,
			int pageCount, boolean isShowProgressBar) {
		JSONObject _condition = new JSONObject();
		JSONObject reqObj = new JSONObject();
		try {
			_condition.put("serverId", serverId);
			_condition.put("target", currTarget);
			_condition.put("getWhat", "getCommentByCondition");
			_condition.put("pageIndex", pageIndex);
			_condition.put("pageCount", pageCount);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		reqObj = globalApplication.getComReqJson("pubUserInfo", "", "",
				_condition, "keyword");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());

		SearchReqTask searchReqTask = new SearchReqTask(
				"common/generalPage.action", context, params,
				isShowProgressBar);
		searchReqTask.setLoadDataComplete(new ILoadDataListener() {

			@Override
			public void loadComplete(String result) {
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jobj = new JSONObject(result);
						JSONObject jobj1 = new JSONObject(jobj
								.getString("resJson"));
						resObj = jobj1;
						// Filled first, so a response without a "json" array fails before any
						// header or counter update.
						setListData(jobj1.getJSONArray("json"), 1);

						condition = jobj1.has("condition") ? jobj1
								.getJSONObject("condition") : null;
						// Bottom button states come only from comment responses, so a page whose
						// comment request never succeeds keeps the default icons.
						initBottomView(condition);
						shareDetailJobj = condition;

						// 在评论信息中获取用户信息
						if (!hasInitUserInfo) {
							hasInitUserInfo = true;
							initPositionView(condition);
						}

						if (updateCount) {
							updateCount = false;// 用户信息只更新一次即可
							// 初始化分享的文件（图片）、点赞数、转发数、评论数、关注、粉丝
							initShareCountInfo(condition);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		});
		searchReqTask.execute();
	}

	/**
	 * Restarts the current tab from page 1 with a progress bar. It clears that adapter, resets the
	 * paging flag and asks for counters again. Example: forwards at zfPageIndex 3 and complete go
	 * back to index 1 and not complete, the list is emptied, and page 1 is requested.
	 */
	private void reflash() {
		updateCount = true;
		if (type == 1) {
			commentPageIndex = 1;
			commentIsComplate = false;
			if(commentAdapter!=null){
				commentAdapter.clearData();
			}
			getCommentFromServer(serverId, 1, commentPageCount, true);
		} else if (type == 2) {
			zfPageIndex = 1;
			zfIsComplate = false;
			if(zfAdapter !=null){
				zfAdapter.clearData();
			}
			getZfFromServer(serverId, 1, zfPageCount, true);
		}
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		optionDelShare_btn = (Button) findViewById(R.id.optionDelShare_btn);
		commentlistView = (ListView) findViewById(R.id.comment_listview);
		zfListView = (ListView) findViewById(R.id.zf_listview);
		scrollView = (LazyScrollView) findViewById(R.id.scrollView);
		msg_tv = (TextView) findViewById(R.id.msg_tv);
		optionDelShare_layout = (LinearLayout) findViewById(R.id.optionDelShare_layout);
		bottomOption = (LinearLayout) findViewById(R.id.bottomOption);
		showCondition_btn = (ImageButton) findViewById(R.id.showCondition_btn);
		headerUserImg_iv = (ImageView) findViewById(R.id.currUserImg_iv);
		refresh_btn = (ImageButton) findViewById(R.id.refresh_btn);
		refresh_btn.setVisibility(View.VISIBLE);
		attention_tv = (TextView) findViewById(R.id.attention_tv);
		fans_tv = (TextView) findViewById(R.id.fans_tv);

		placeTitle_tv = (TextView) findViewById(R.id.placeTitle_tv);
		userInfoBg_iv = (ImageView) findViewById(R.id.userInfoBg_iv);

		from_tv = (TextView) findViewById(R.id.from_tv);
		userImg_iv = (ImageView) findViewById(R.id.userImg_iv);
		appImg_iv = (ImageView) findViewById(R.id.appImg_iv);
		placeDesc_tv = (TextView) findViewById(R.id.placeDesc_tv);
		detailTime_tv = (TextView) findViewById(R.id.detailTime_tv);
		stayTime_tv = (TextView) findViewById(R.id.stayTime_tv);
		imgs_layout = (LinearLayout) findViewById(R.id.imgs_layout);
		img1_iv = (ImageView) findViewById(R.id.img1_iv);
		audioIV = (TextView) findViewById(R.id.audioIV);
		audio_layout = (RelativeLayout) findViewById(R.id.audio_layout);
		// Audio, the place icon, the forwarded audio and the forwarded block start hidden;
		// initPositionView shows them when the share has them.
		audio_layout.setVisibility(View.INVISIBLE);
		place_iv = (ImageView) findViewById(R.id.place_iv);
		place_iv.setVisibility(View.INVISIBLE);

		zfArrowsUp_iv = (ImageView) findViewById(R.id.zfArrowsUp_iv);
		commentArrowsUp_iv = (ImageView) findViewById(R.id.commentArrowsUp_iv);
		zfCount_tv = (TextView) findViewById(R.id.zfCount_tv);
		commentCount_tv = (TextView) findViewById(R.id.commentCount_tv);
		likeCount_tv = (TextView) findViewById(R.id.likeCount_tv);
		zf_tv = (TextView) findViewById(R.id.zf_tv);
		zfImg1_iv = (ImageView) findViewById(R.id.zfImg1_iv);
		zfAudioIV = (TextView) findViewById(R.id.zfAudioIV);
		zfAudio_layout = (RelativeLayout) findViewById(R.id.zfAudio_layout);
		zfAudio_layout.setVisibility(View.GONE);
		zf_layout = (LinearLayout) findViewById(R.id.zf_layout);
		zf_layout.setVisibility(View.GONE);

		like_btn = (Button) findViewById(R.id.like_btn);
		collect = (Button) findViewById(R.id.collect);
		report_btn = (Button) findViewById(R.id.report_btn);
		transpond = (Button) findViewById(R.id.transpond);
		comment = (Button) findViewById(R.id.comment);
		moreOption = (Button) findViewById(R.id.moreOption);

		moreOption_layout = (LinearLayout) findViewById(R.id.moreOption_layout);

		// Placeholder counters until initShareCountInfo writes the server values.
		attention_tv.setText("0\n关注");
		fans_tv.setText("0\n粉丝");

		// Footers are added here, before setListData calls setAdapter, which older ListView
		// versions require. Both lists use the same footer layout, but each gets its own inflated
		// copy with its own progress views.
		pageView = getLayoutInflater().inflate(
				R.layout.common_list_view_foot2, null);
		commentlistView.addFooterView(pageView);
		progressText = (TextView) pageView.findViewById(R.id.progressText);
		progressBar = (ProgressBar) pageView.findViewById(R.id.progressBar);

		pageViewzf = getLayoutInflater().inflate(R.layout.common_list_view_foot2, null);
		zfListView.addFooterView(pageViewzf);
		progressTextzf = (TextView) pageViewzf.findViewById(R.id.progressText);
		progressBarzf = (ProgressBar) pageViewzf.findViewById(R.id.progressBar);

	}

	@Override
	protected void setEvent() {
		super.setEvent();

		// The header avatar opens the sharer's history page, identified only by currTarget.
		headerUserImg_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,
						PositionsHistoryOneUserActivity.class);

				JSONObject allJsonResult = new JSONObject();
				try {
					allJsonResult.put("target", currTarget);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("allJsonResult", allJsonResult.toString());
				context.startActivity(intent);
			}
		});

		userImg_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 点击分享app类型小图标的跳转
				if (resObj == null) {
					return;
				}
				try {
					JSONObject object = resObj.has("appSkipObj") ? resObj
							.getJSONObject("appSkipObj") : new JSONObject();
					IntentUtil.startIntentBySkip(context, object.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// Opens the forwarded original in a new instance of this page, passing only its innerId. A
		// zfId of 0 or missing does nothing.
		zf_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				int zfId = 0;
				try {
					zfId = condition.has("zfId") ? condition.getInt("zfId") : 0;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (zfId > 0) {

					JSONObject item = new JSONObject();
					try {
						item.put("innerId", zfId);
					} catch (JSONException e) {
						return;
					}
					Intent intent = new Intent(context,
							PositionDetailActivity.class);
					intent.putExtra("allJsonResult", item.toString());
					context.startActivity(intent);
				} else {
					return;
				}
			}
		});

		showCondition_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Brings back the bottom bar that the scroll touch hid, and hides this button
				// again.
				isconditionBarShow = true;
				showCondition_btn.setVisibility(View.GONE);
				bottomOption.setVisibility(View.VISIBLE);
			}
		});

		optionDelShare_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, Object> accessParams = new HashMap<String, Object>();

				// This local condition shadows the field and holds only the share id.
				JSONObject condition = new JSONObject();
				try {
					condition.put("shareId", serverId);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				JSONObject reqJson = globalApplication.getComReqJson(
						"pubUserInfo", "", "", condition, "");
				try {
					// reqWay picks the server operation at the shared netWrite action; collect,
					// report and like differ only in this value.
					reqJson.put("reqWay", "deleteShare");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				accessParams.put("reqJson", reqJson.toString());
				SearchReqTask searchReqTask = new SearchReqTask(
						"common/netWrite.action", context, accessParams, false);

				searchReqTask.setLoadDataComplete(new ILoadDataListener() {
					@Override
					public void loadComplete(String jsonResult) {
						// An empty result, a false state and a parse error all end in the same
						// failure toast.
						if (TextUtils.isEmpty(jsonResult)) {
							Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT)
									.show();
						} else {
							try {
								JSONObject jobj = new JSONObject(jsonResult);
								JSONObject jobj1 = new JSONObject(jobj
										.getString("resJson"));
								boolean state = jobj1.getBoolean("state");
								if (state) {
									// Sets the positionAdd flag, which onResume of a resumed
									// detail page reads to reload its forwards.
									globalApplication.put("positionAdd", true);
									Toast.makeText(context, "删除成功",
											Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(context, "删除失败",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(context, "删除失败",
										Toast.LENGTH_SHORT).show();
							}

						}
					}
				});
				searchReqTask.execute();

			}

		});

		// The server toggles the collection. The client flips the icon by the button's tag,
		// comparing its text form with "true", so a null tag counts as not collected.
		collect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				JSONObject condition = new JSONObject();
				try {
					condition.put("shareId", serverId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> accessParams = new HashMap<String, Object>();
				JSONObject reqJson = globalApplication.getComReqJson(
						"pubUserInfo", "", "", condition, "");

				try {
					reqJson.put("reqWay", "addShareCollect");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				accessParams.put("reqJson", reqJson.toString());
				SearchReqTask searchReqTask = new SearchReqTask(context,
						"common/netWrite.action", null, accessParams, false);
				searchReqTask
						.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

							@Override
							public void loadComplete(String jsonResult) {
								// An empty result is ignored silently here, with no toast.
								if (!TextUtils.isEmpty(jsonResult)) {
									try {
										JSONObject jobj = new JSONObject(
												jsonResult);
										JSONObject jobj1 = new JSONObject(
												jobj.getString("resJson"));
										boolean state = jobj1
												.getBoolean("state");
										if (state) {
											if (collect.getTag() != null
													&& "true"
															.equals(collect
																	.getTag()
																	.toString())) {
												Toast.makeText(
														context,
														"取消收藏成功",
														Toast.LENGTH_SHORT)
														.show();
												collect.setTag(false);
												collect.setCompoundDrawablesWithIntrinsicBounds(
														0,
														R.drawable.collect_white,
														0, 0);// 上方图标
											} else {
												Toast.makeText(context, "收藏成功",
														Toast.LENGTH_SHORT)
														.show();
												collect.setTag(true);
												collect.setCompoundDrawablesWithIntrinsicBounds(
														0,
														R.drawable.collect_yellow,
														0, 0);// 上方图标
											}
										} else {
											Toast.makeText(context, "收藏失败",
													Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										Toast.makeText(context, "收藏失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
				searchReqTask.execute();
			}
		});

		// The report state is kept in the button text, not the tag: success flips between "已举报"
		// and "举报", then closes the more-options panel.
		report_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				JSONObject condition = new JSONObject();
				try {
					condition.put("shareId", serverId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> accessParams = new HashMap<String, Object>();
				JSONObject reqJson = globalApplication.getComReqJson(
						"pubUserInfo", "", "", condition, "");

				try {
					reqJson.put("reqWay", "addShareJubao");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				accessParams.put("reqJson", reqJson.toString());
				SearchReqTask searchReqTask = new SearchReqTask(context,
						"common/netWrite.action", null, accessParams, false);
				searchReqTask
						.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

							@Override
							public void loadComplete(String jsonResult) {
								if (!TextUtils.isEmpty(jsonResult)) {
									try {
										JSONObject jobj = new JSONObject(
												jsonResult);
										JSONObject jobj1 = new JSONObject(
												jobj.getString("resJson"));
										boolean state = jobj1
												.getBoolean("state");
										if (state) {
											String report_btnText = (String) report_btn
													.getText();
											if ("已举报".equals(report_btnText)) {
												report_btn.setText("举报");
												Toast.makeText(context,
														"取消举报成功",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												report_btn.setText("已举报");
												Toast.makeText(context, "举报成功",
														Toast.LENGTH_SHORT)
														.show();
											}
											moreOption_layout
													.setVisibility(View.GONE);
										} else {
											Toast.makeText(context, "举报失败",
													Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(context, "举报失败",
												Toast.LENGTH_SHORT).show();
									}
								}

							}
						});
				searchReqTask.execute();

			}
		});
		// On success the icon and tag flip, and zanCount moves by one. Example: zanCount 4 and not
		// liked becomes 5 and shows "赞(5)"; a second success brings it back to 4. The toast shows
		// the server's errorMsg when present, even on success.
		like_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject condition = new JSONObject();
				try {
					condition.put("shareId", serverId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> accessParams = new HashMap<String, Object>();
				JSONObject reqJson = globalApplication.getComReqJson(
						"pubUserInfo", "", "", condition, "");

				try {
					reqJson.put("reqWay", "addShareLike");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				accessParams.put("reqJson", reqJson.toString());
				SearchReqTask searchReqTask = new SearchReqTask(context,
						"common/netWrite.action", null, accessParams, false);
				searchReqTask
						.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

							@Override
							public void loadComplete(String jsonResult) {
								if (!TextUtils.isEmpty(jsonResult)) {
									try {
										JSONObject jobj = new JSONObject(
												jsonResult);
										JSONObject jobj1 = new JSONObject(
												jobj.getString("resJson"));
										boolean state = jobj1
												.getBoolean("state");
										if (state) {

											if (like_btn.getTag() != null
													&& "true".equals(like_btn
															.getTag()
															.toString())) {
												like_btn.setTag(false);
												like_btn.setCompoundDrawablesWithIntrinsicBounds(
														0, R.drawable.hander,
														0, 0);// 上方图标
												zanCount = zanCount - 1;
												likeCount_tv
														.setText("赞(" + zanCount
																+ ")");
											} else {
												like_btn.setTag(true);
												like_btn.setCompoundDrawablesWithIntrinsicBounds(
														0,
														R.drawable.hander_yellow,
														0, 0);// 上方图标
												zanCount = zanCount + 1;
												likeCount_tv
														.setText("赞(" + zanCount
																+ ")");
											}
											String msg = jobj1
													.has("errorMsg") ? jobj1
													.getString("errorMsg")
													: "操作成功";
											Toast.makeText(context, msg,
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(context, "操作失败",
													Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										Toast.makeText(context, "操作失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
				searchReqTask.execute();

			}
		});

		// Opens the forward editor with the latest share JSON. A reload after forwarding goes
		// through the positionAdd flag read in onResume.
		transpond.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (shareDetailJobj == null) {
					Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(context,
							AddPositionActivity.class);
					try {
						intent.putExtra("allJsonResult",
								shareDetailJobj.toString());
						startActivityForResult(intent, 2);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "获取信息出错",
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		audioIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Object audioPath = audioIV.getTag();
				if (audioPath == null) {
					Toast.makeText(context, "声音路径出错", Toast.LENGTH_SHORT).show();
				} else {
					if (spxPlayer != null && spxPlayer.isPlaying()) {
						spxPlayer.stop();
					}

					final String spxPath = audioPath.toString();
					if (TextUtils.isEmpty(spxPath)) {
						Toast.makeText(context, "声音路径出错", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (spxPath.startsWith(globalApplication.rootPath)) {
							if (!FileUtils.isFileExsit(spxPath)) {
								Toast.makeText(context, "声音路径出错",
										Toast.LENGTH_SHORT).show();
							} else {
								spxPlayer = new SpxPlayer(spxPath, 8000);
								spxPlayer.startPlay();
							}
						} else {
							String saveSpxPath = "recommend/"
									+ ComUtil.getMD5(spxPath) + ".spx";
							if (FileUtils
									.isFileExsit(globalApplication.rootPath
											+ "/" + saveSpxPath)) {
								spxPlayer = new SpxPlayer(saveSpxPath, 8000);
								spxPlayer.startPlay();
							} else {
								// 下载文件并保存到目录
								downloadAndPlaySpx(spxPath, saveSpxPath);
							}

						}
					}

				}
			}
		});

		comment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Comments need a share id; the new comment page receives it as shareId.
				if (serverId == 0) {
					Toast.makeText(context, "评论出错", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(context,
							PositionAddCommentActivity.class);
					intent.putExtra("shareId", serverId);
					startActivityForResult(intent, 1);
				}
			}
		});

		// A vertical move of more than 10 pixels between finger down and up hides the bottom bar
		// and the options panel. Example: down at y 300 and up at y 285 gives -15, so the bar
		// hides. Returning false lets the scroll view still handle the gesture.
		scrollView.setOnTouchListener(new OnTouchListener() {

			private float startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (isconditionBarShow) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						startY = event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float tmpY = event.getY() - startY;
						if (tmpY > 10 || tmpY < -10) {
							// 可以滑动：向上或者向下
							isconditionBarShow = false;
							showCondition_btn.setVisibility(View.VISIBLE);
							bottomOption.setVisibility(View.GONE);
							moreOption_layout.setVisibility(View.GONE);
						}
					}
				}

				return false;
			}
		});
		scrollView.getView();

		scrollView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
			}

			@Override
			public void onTop() {

			}

			@Override
			public void onScroll() {

			}

			// Loads the next page of whichever list is visible, with no progress bar. Example: the
			// first comment page returned 10 of 10 rows, so it is not complete, and reaching the
			// bottom asks for page 2.
			@Override
			public void onBottom() {
				if (commentlistView.getVisibility() == View.VISIBLE) {
					if (!commentIsComplate) {
						commentPageIndex++;// 页数加1
						getCommentFromServer(serverId, commentPageIndex,
								commentPageCount, false);
					}
				} else {
					if (!zfIsComplate) {
						zfPageIndex++;// 页数加1
						getZfFromServer(serverId, zfPageIndex, zfPageCount,
								false);
					}
				}

			}
		});

		commentlistView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						final JSONObject item;
						try {
							// A tap on the footer gives a position past the data, so getJSONObject
							// throws and the tap is ignored.
							item = commentAdapter.getData()
									.getJSONObject(position);
						} catch (JSONException e1) {
							return;
						}
						// Row 0 opens the commenter's history with the comment item; row 1 opens
						// the comment page to answer that commenter.
						String[] data = new String[] { "此人详细", "对TA评论" };
						new AlertDialog.Builder(context)
								.setAdapter(getSimpleAdapter2(data),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (which == 0) {
													Intent intent = new Intent(
															context,
															PositionsHistoryOneUserActivity.class);
													intent.putExtra(
															"allJsonResult",
															item.toString());
													context.startActivity(intent);
												} else if (which == 1) {
													// 跳至评论详细页面
													Intent intent = new Intent(
															context,
															PositionAddCommentActivity.class);
													try {
														// The comment page reads nickName, so descHeader is
														// copied into it. If descHeader is missing, the
														// exception is printed and the item goes on without
														// it.
														item.put("nickName",
																item.getString("descHeader"));
													} catch (JSONException e) {
														e.printStackTrace();
													}
													intent.putExtra(
															"allJsonResult",
															item.toString().toString());
													intent.putExtra("shareId",
															serverId);
													context.startActivity(intent);
												}
												dialog.dismiss();
											}
										})
								.setNegativeButton("取消", null).setTitle("操作")
								.show();
					}
				});

		zfListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						final JSONObject item;
						try {
							// Each forward row is itself a share, so its item JSON opens another
							// detail page that loads by its innerId.
							item = zfAdapter.getData()
									.getJSONObject(position);
						} catch (JSONException e1) {
							return;
						}
						// 跳至转发的分享详细页面
						Intent intent = new Intent(context,
								PositionDetailActivity.class);
						intent.putExtra("allJsonResult", item.toString());
						context.startActivity(intent);
					}
				});

		attention_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject reqObj = new JSONObject();
				JSONObject condition = new JSONObject();
				try {
					// The skip JSON is handed to IntentUtil, which routes utilGenlist to a generic
					// list page. Its condition asks for the followed users of currTarget; the fans
					// listener below differs only in getWhat.
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getGuanzhuByCondition");
					condition.put("target", currTarget);
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilGenlist");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());

			}
		});

		fans_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject reqObj = new JSONObject();
				JSONObject condition = new JSONObject();
				try {
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getFansByCondition");
					condition.put("target", currTarget);
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilGenlist");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});

		refresh_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reflash();
			}
		});

		moreOption.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (moreOption_layout.getVisibility() == View.VISIBLE) {
					moreOption_layout.setVisibility(View.GONE);
				} else {
					moreOption_layout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Paths under rootPath are local recordings, played only if the file exists. Any other
		// path is a server file cached as rootPath/recommend/<md5 of path>.spx: a cached copy is
		// played, otherwise it is downloaded and then played.
		audioIV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Object audioPath = audioIV.getTag();
				if (audioPath == null) {
					Toast.makeText(context, "声音路径出错", Toast.LENGTH_SHORT).show();
				} else {
					// Stops current playback first so two clips never play over each other.
					if (spxPlayer != null && spxPlayer.isPlaying()) {
						spxPlayer.stop();
					}

					final String spxPath = audioPath.toString();
					if (TextUtils.isEmpty(spxPath)) {
						Toast.makeText(context, "声音路径出错", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (spxPath.startsWith(globalApplication.rootPath)) {
							if (FileUtils.isFileExsit(spxPath)) {
								spxPlayer = new SpxPlayer(spxPath, 8000);
								spxPlayer.startPlay();
							} else {
								Toast.makeText(context, "声音路径出错",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							String saveSpxPath = "recommend/"
									+ ComUtil.getMD5(spxPath) + ".spx";
							if (FileUtils
									.isFileExsit(globalApplication.rootPath
											+ "/" + saveSpxPath)) {
								spxPlayer = new SpxPlayer(
										globalApplication.rootPath + "/"
												+ saveSpxPath,
										8000);
								spxPlayer.startPlay();
							} else {
								// 下载文件并保存到目录
								downloadAndPlaySpx(spxPath, saveSpxPath);
							}

						}
					}

				}
			}
		});

		zfImg1_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is set only when initPositionView shows an image, so a tap on an image
				// without a path does nothing.
				Object imgPath = zfImg1_iv.getTag();
				if (imgPath != null) {
					Intent intent = new Intent(context, ImageShowActivity.class);
					intent.putExtra("imgPath", imgPath.toString());
					context.startActivity(intent);
				}
			}
		});
		img1_iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Object imgPath = img1_iv.getTag();
				if (imgPath != null) {
					Intent intent = new Intent(context, ImageShowActivity.class);
					intent.putExtra("imgPath", imgPath.toString());
					context.startActivity(intent);
				}
			}
		});
		commentCount_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickComment();
			}
		});
		zfCount_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clickZf();
			}
		});
		likeCount_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compared against the exact label built by initShareCountInfo and the like
				// toggle, so a zero count never opens the empty list of likers.
				String count = likeCount_tv.getText().toString();
				if (count.equals("赞(0)")) {
					Toast.makeText(context, "没有赞哦", Toast.LENGTH_SHORT).show();
				} else {

					JSONObject condition = new JSONObject();
					JSONObject reqObj = new JSONObject();
					try {
						condition.put("serverId", serverId);
						condition.put("getWhat", "getShareLike");
						reqObj.put("appNum", "pubUserInfo");
						reqObj.put("condition", condition);
						reqObj.put("skip", "utilGenlist");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					IntentUtil.startIntentBySkip(context, reqObj.toString());
				}
			}
		});
	}

	/**
	 * Switches to the comment tab without requesting anything, since comments load in initPage.
	 */
	private void clickComment() {
		this.type = 1;
		commentCount_tv.setTextColor(Color.RED);
		zfCount_tv.setTextColor(Color.BLACK);
		zfArrowsUp_iv.setVisibility(View.INVISIBLE);
		commentArrowsUp_iv.setVisibility(View.VISIBLE);

		commentlistView.setVisibility(View.VISIBLE);
		zfListView.setVisibility(View.GONE);

		// Before the first comment response the adapter is null, and the placeholder stays
		// hidden.
		if (commentAdapter != null && commentAdapter.getCount() == 0) {
			msg_tv.setVisibility(View.VISIBLE);
			msg_tv.setText("还没有评论，快来抢沙发");
		} else {
			msg_tv.setVisibility(View.GONE);
		}
	}

	private void clickZf() {
		this.type = 2;
		commentCount_tv.setTextColor(Color.BLACK);
		zfCount_tv.setTextColor(Color.RED);
		zfArrowsUp_iv.setVisibility(View.VISIBLE);
		commentArrowsUp_iv.setVisibility(View.INVISIBLE);

		// The first opening of the forward tab requests page 1. The placeholder check below runs
		// before that response, so setListData sets the final placeholder when it arrives.
		if (!zfHasInit) {
			getZfFromServer(serverId, 1, zfPageCount, true);
		}

		zfListView.setVisibility(View.VISIBLE);
		commentlistView.setVisibility(View.GONE);
		if (zfAdapter != null && zfAdapter.getCount() == 0) {
			msg_tv.setVisibility(View.VISIBLE);
			msg_tv.setText("还没有转发，快来抢沙发");
		} else {
			msg_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Row layout for the comment action dialog; simpleItem_tv receives each string.
	 */
	private ArrayAdapter<String> getSimpleAdapter2(String[] data) {
		return new ArrayAdapter<String>(context, R.layout.simple_list_item,
				R.id.simpleItem_tv, data);
	}

	/**
	 * 初始化头像及粉丝等数据
	 * 
	 * @param condition
	 */
	private void initShareCountInfo(JSONObject condition) {
		if (condition != null) {
			try {
				int guanzhuCount = condition.has("guanzhuCount") ? condition
						.getInt("guanzhuCount") : 0;
				int fansCount = condition.has("fansCount") ? condition
						.getInt("fansCount") : 0;
				int plCount = condition.has("plCount") ? condition
						.getInt("plCount") : 0; // 评论数目
				int zfCount = condition.has("zfCount") ? condition
						.getInt("zfCount") : 0;

				// 赞数目
				zanCount = condition.has("zanCount") ? condition
						.getInt("zanCount") : 0;

				String appNumImagePath = condition.has("appNumImagePath") ? condition
						.getString("appNumImagePath") : "";
				if (appNumImagePath != null
						&& !TextUtils.isEmpty(appNumImagePath)) {
					BitmapUtil.initImageView(context,
							globalApplication.rootPath,
							globalApplication.serverUrl, appNumImagePath,
							userImg_iv);
				} else {
					userImg_iv.setImageResource(R.drawable.default_image);
				}

				String imagePath = condition.has("imagePath") ? condition
						.getString("imagePath") : "";
				if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
					BitmapUtil.initImageView(context,
							globalApplication.rootPath,
							globalApplication.serverUrl, imagePath,
							headerUserImg_iv);
				} else {
					headerUserImg_iv.setImageResource(R.drawable.default_image);
				}

				String userBackPath = condition.has("userBackPath") ? condition
						.getString("userBackPath") : "";
				if (userBackPath != null && !TextUtils.isEmpty(userBackPath)) {
					BitmapUtil.initImageView(context,
							globalApplication.rootPath,
							globalApplication.serverUrl, userBackPath,
							userInfoBg_iv, R.drawable.myinfo_bg);
				} else {
					userInfoBg_iv.setImageResource(R.drawable.myinfo_bg);
				}
				fans_tv.setText(fansCount + "\n粉丝");
				likeCount_tv.setText("赞(" + zanCount + ")");
				zfCount_tv.setText("转发(" + zfCount + ")");
				commentCount_tv.setText("评论(" + plCount + ")");

				if (condition.has("guanzhuCount")) {
					attention_tv.setVisibility(View.VISIBLE);
					attention_tv.setText(guanzhuCount + "\n关注");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置列表数据
	 * 
	 * @param dataJarr
	 */
	private void setListData(JSONArray dataJarr, int listType) {
		// The list to fill is named by the caller: each response handler passes the list its
		// request was made for (1 comments, 2 forwards).
		if (listType == 1) {
			// 评论
			if (!hasCommentAdapter) {
				hasCommentAdapter = true;
				// The adapter starts with this first page; later pages reach it through addData.
				commentAdapter = new CommentAdapter(context, dataJarr,
						commentlistView);
				commentlistView.setAdapter(commentAdapter);
			} else {
				commentAdapter.addData(dataJarr);
			}

			// An empty list after the append shows the placeholder and drops the footer. Otherwise
			// a page shorter than the page size marks the list complete. Example: a page size of
			// 10 with 7 rows sets "加载完成" and stops onBottom. A last page of exactly 10 rows needs
			// one more empty request to end.
			if (commentAdapter.getCount() == 0) {
				msg_tv.setVisibility(View.VISIBLE);
				msg_tv.setText("还没有评论，快来抢沙发");
				commentlistView.removeFooterView(pageView);
			} else {
				msg_tv.setVisibility(View.GONE);
				// 判断是否需要显示加载页面
				if (dataJarr == null || dataJarr.length() < commentPageCount) {
					commentIsComplate = true;
					progressText.setText("加载完成");
					progressBar.setVisibility(View.GONE);
				}
			}
		} else {
			// 转发
			if (!hasZfAdapter) {
				hasZfAdapter = true;
				zfAdapter = new CommentAdapter(context, dataJarr, zfListView);
				zfListView.setAdapter(zfAdapter);
			} else {
				zfAdapter.addData(dataJarr);
			}

			if (zfAdapter.getCount() == 0) {
				msg_tv.setVisibility(View.VISIBLE);
				msg_tv.setText("还没有转发，快来抢沙发");
				zfListView.removeFooterView(pageViewzf);
			} else {
				msg_tv.setVisibility(View.GONE);
				// 判断是否需要显示加载页面
				if (dataJarr == null || dataJarr.length() < zfPageCount) {
					zfIsComplate = true;
					progressTextzf.setText("加载完成");
					progressBarzf.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Fills the header from one condition object; the parameter shadows the field of the same
	 * name. currTarget is set here, so later requests and the avatar, fans and attention links use
	 * it.
	 */
	private void initPositionView(JSONObject shareDetailJobj) {
		String appNumImagePath = null;
		String content = null;
		String place = null;
		String filesStr = null;
		String date = null;
		String time = null;
		String fromTips = null;
		String zfTips = null;
		String zfFileStr = null;
		String nickName = null;
		if (shareDetailJobj != null) {

			try {
				currTarget = shareDetailJobj.has("target") ? shareDetailJobj
						.getString("target") : "";
				appNumImagePath = shareDetailJobj.has("appNumImagePath") ? shareDetailJobj
						.getString("appNumImagePath") : "";
				content = shareDetailJobj.has("content") ? shareDetailJobj
						.getString("content") : "";
				place = shareDetailJobj.has("place") ? shareDetailJobj
						.getString("place") : "";
				filesStr = shareDetailJobj.has("filesStr") ? shareDetailJobj
						.getString("filesStr") : "";
				date = shareDetailJobj.has("date") ? shareDetailJobj
						.getString("date") : "";
				time = shareDetailJobj.has("time") ? shareDetailJobj
						.getString("time") : "";
				fromTips = shareDetailJobj.has("fromTips") ? shareDetailJobj
						.getString("fromTips") : "";
				if (shareDetailJobj.has("tailTips")) {
					shareDetailJobj.getString("tailTips");
				}
				zfTips = shareDetailJobj.has("zfTips") ? shareDetailJobj
						.getString("zfTips") : "";
				zfFileStr = shareDetailJobj.has("zfFileStr") ? shareDetailJobj
						.getString("zfFileStr") : "";

				nickName = shareDetailJobj.has("nickName") ? shareDetailJobj
						.getString("nickName") : "";
				if (shareDetailJobj.has("sex")) {
					shareDetailJobj.getString("sex");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// The delete option appears when the sharer is the current user. It is not hidden
			// again here.
			if (globalApplication.target.equals(currTarget)) {
				// 发起者是自己时显示删除选项
				optionDelShare_layout.setVisibility(View.VISIBLE);
			}


			setTextClick(placeDesc_tv, content);
			if (!TextUtils.isEmpty(place)) {
				place_iv.setVisibility(View.VISIBLE);
			} else {
				place_iv.setVisibility(View.INVISIBLE);
			}
			// 图片
			if (!TextUtils.isEmpty(filesStr)) {
				try {
					JSONObject filesJobj = new JSONObject(filesStr);
					if (filesJobj.has("imgPath")) {
						String imgPath = filesJobj.getString("imgPath");
						if (TextUtils.isEmpty(imgPath)) {
							img1_iv.setVisibility(View.GONE);
						} else {
							if (FileUtils.isFileExsit(imgPath)) {
								img1_iv.setVisibility(View.VISIBLE);
								img1_iv.setImageBitmap(BitmapFactory
										.decodeFile(imgPath));
								img1_iv.setTag(imgPath);
							}
						}
					} else if (filesJobj.has("imagePath")) {
						img1_iv.setVisibility(View.VISIBLE);
						String imagePath = filesJobj.getString("imagePath");
						img1_iv.setTag(imagePath);
						if (!TextUtils.isEmpty(imagePath)) {
							BitmapUtil.initImageView(context,
									globalApplication.rootPath,
									globalApplication.serverUrl, imagePath,
									img1_iv);
						}
					} else {
						img1_iv.setVisibility(View.GONE);
					}

					// 语音文件
					if (filesJobj.has("audioPath")) {
						String audioTime = filesJobj.has("audioTime") ? filesJobj
								.getString("audioTime") : "";
						String audioPath = filesJobj.getString("audioPath");
						if (TextUtils.isEmpty(audioPath)) {
							audio_layout.setVisibility(View.GONE);
						} else {
							if (audioPath
									.startsWith(globalApplication.rootPath)) {
								if (FileUtils.isFileExsit(audioPath)) {
									audio_layout.setVisibility(View.VISIBLE);
									audioIV.setText(audioTime + "'");
									audioIV.setTag(audioPath);
								}
							} else {
								audio_layout.setVisibility(View.VISIBLE);
								audioIV.setText(audioTime + "'");
								audioIV.setTag(audioPath);
							}

						}
					} else {
						audio_layout.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
				}
			}

			if (!TextUtils.isEmpty(appNumImagePath)) {
				BitmapUtil.initImageView(context,
						globalApplication.rootPath,
						globalApplication.serverUrl, appNumImagePath,
						userImg_iv);
			}

			// Values longer than five characters lose their first five; shorter values are shown
			// whole.
			if (date != null && date.length() > 5) {
				date = date.substring(5);
			}
			detailTime_tv.setText(date + " " + time);
			from_tv.setText(fromTips);
			placeTitle_tv.setText(nickName);

			if (TextUtils.isEmpty(zfTips)) {
				zf_tv.setVisibility(View.GONE);
			} else {
				zf_tv.setVisibility(View.VISIBLE);
				zf_tv.setText(zfTips);
				setTextClick(zf_tv, zfTips);
			}

			// 当发现相应的文件时，才显示转发内容的图片等信息
			if (!TextUtils.isEmpty(zfFileStr)) {
				try {
					JSONObject filesJobj = new JSONObject(zfFileStr);
					if (filesJobj.has("imgPath")) {
						String imgPath = filesJobj.getString("imgPath");
						if (TextUtils.isEmpty(imgPath)) {
							zfImg1_iv.setVisibility(View.GONE);
						} else {
							if (FileUtils.isFileExsit(imgPath)) {
								zfImg1_iv.setVisibility(View.VISIBLE);
								zfImg1_iv.setImageBitmap(BitmapFactory
										.decodeFile(imgPath));
								zfImg1_iv.setTag(imgPath);
							}
						}
					} else if (filesJobj.has("imagePath")) {
						zfImg1_iv.setVisibility(View.VISIBLE);
						String imagePath = filesJobj.getString("imagePath");
						zfImg1_iv.setTag(imagePath);
						if (!TextUtils.isEmpty(imagePath)) {
							BitmapUtil.initImageView(context,
									globalApplication.rootPath,
									globalApplication.serverUrl, imagePath,
									zfImg1_iv);
						}
					} else {
						zfImg1_iv.setVisibility(View.GONE);
					}

					// 语音文件
					if (filesJobj.has("audioPath")) {
						String audioTime = filesJobj.has("audioTime") ? filesJobj
								.getString("audioTime") : "";
						String audioPath = filesJobj.getString("audioPath");
						if (TextUtils.isEmpty(audioPath)) {
							zfAudio_layout.setVisibility(View.GONE);
						} else {
							if (audioPath
									.startsWith(globalApplication.rootPath)) {
								if (FileUtils.isFileExsit(audioPath)) {
									zfAudio_layout.setVisibility(View.VISIBLE);
									zfAudioIV.setText(audioTime + "'");
									zfAudioIV.setTag(audioPath);
								} else {
									zfAudio_layout.setVisibility(View.GONE);
								}
							} else {
								zfAudio_layout.setVisibility(View.VISIBLE);
								zfAudioIV.setText(audioTime + "'");
								zfAudioIV.setTag(audioPath);
							}

						}
					} else {
						zfAudio_layout.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
				}
			} else {
				// 没有转发文件时隐藏转发层
				zf_layout.setVisibility(View.GONE);
			}

			// The block's final visibility follows its three parts: it is shown when any of them
			// is not GONE. This overrides the GONE set in the branch above.
			if (zfImg1_iv.getVisibility() == View.GONE
					&& zf_tv.getVisibility() == View.GONE
					&& zfAudio_layout.getVisibility() == View.GONE) {
				zf_layout.setVisibility(View.GONE);
			} else {
				zf_layout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void downloadAndPlaySpx(String spxUrl, final String saveSpxPath) {
		// Relative paths are turned into a full URL by FunctionUtil. The download is saved at
		// saveSpxPath, and playback starts from the path the task reports when it completes.
		if (!spxUrl.startsWith("http://")) {
			spxUrl = FunctionUtil.getImageUrl(context,
					globalApplication.serverUrl, spxUrl);
		}

		// 向服务器发起下载请求
		spxUrl = spxUrl + "&apikey=" + Constant.apikey + "&type=speech&mobileType=android";
		final DownLoadFileTask downLoadFileTask = new DownLoadFileTask(context,
				spxUrl, null, saveSpxPath, false);
		downLoadFileTask.setLoadDataComplete(new IDownLoadFileListener() {

			@Override
			public void loadComplete(String jsonResult) {

				spxPlayer = new SpxPlayer(
						downLoadFileTask.getDownLoadFilePath(),
						8000);
				spxPlayer.startPlay();

			}
		});
		downLoadFileTask.execute();
	}

	private String getUrlContent(String content) {
		String tmp = content;
		String regexStr = "@(.*?)(:|：|。|,|，| |\\z|//)";// 以符号结尾或者以字符结尾
		Pattern pattern = Pattern.compile(regexStr, Pattern.DOTALL);
		Matcher regexRes = pattern.matcher(content);
		while (regexRes.find()) {
			String hrefName = regexRes.group(1);
			String href = "<a href='" + hrefName + "' >@" + hrefName + "</a>";
			if (!tmp.contains(href)) {
				tmp = tmp.replaceAll("@(" + Pattern.quote(hrefName) + ")",
						Matcher.quoteReplacement(href));
			}
		}

		pattern = Pattern.compile("http://(.*?)(。|,|，| |\\z|//)",
				Pattern.DOTALL);
		regexRes = pattern.matcher(tmp);
		while (regexRes.find()) {
			String hrefName = regexRes.group(1);
			String href = "<a href='http://" + hrefName + "'>http://"
					+ hrefName + "</a>";
			if (!tmp.contains(href)) {
				tmp = tmp.replaceAll("http://" + Pattern.quote(hrefName),
						Matcher.quoteReplacement(href));
			}
		}

		return tmp;
	}

	/**
	 * Html.fromHtml turns the anchors into URLSpans, which are then rebuilt as MyURLSpan over the
	 * same ranges. clearSpans drops every other span fromHtml produced as well.
	 */
	private void setTextClick(TextView textView, String _content) {
		_content = getUrlContent(_content);

		String content = _content;
		textView.setText(Html.fromHtml(content));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setFocusable(false);
		CharSequence text = textView.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) textView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(context, url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			textView.setText(style);
		}
	}

	/**
	 * Static, so it keeps only the context passed in. It draws links blue and without underline.
	 * On a click an http link opens WebPageActivity, and any other target is treated as a mention.
	 */
	private static class MyURLSpan extends ClickableSpan {

		private Context context;

		public MyURLSpan(Context context, String url) {
			mUrl = url;
			this.context = context;
		}

		private String mUrl;

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.BLUE);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			if (mUrl != null && mUrl.startsWith("http://")) {
				Intent web = new Intent(context, WebPageActivity.class);
				// JSONObject.quote escapes quotes and backslashes, so the URL forms a valid JSON
				// string value.
				web.putExtra("allJsonResult", "{\"resultUrl\":" + JSONObject.quote(mUrl) + "}");
				context.startActivity(web);
				return;
			}
			try {
				// 跳转至用户信息

				JSONObject allJsonResult = new JSONObject();
				// A mention's href text set in getUrlContent is passed as nickName to the user's
				// share history page.
				allJsonResult.put("nickName", mUrl);

				Intent intent = new Intent(context,
						PositionsHistoryOneUserActivity.class);
				intent.putExtra("allJsonResult", allJsonResult.toString());
				context.startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

}
