/*
 * Shows one user's profile header (nickname, sex icon, follow and fan counts, avatar, header
 * background) above a paged list of JSON rows. The intent extra "allJsonResult" is either rendered
 * directly or turned into a page-one request. Each server response arrives through loadOverEvent
 * and goes to initListAll, which fills the header and then hands the rows to initList. Refresh,
 * sort, search and scroll paging all edit the shared inherited request object condition, plus
 * pageIndex and bFirstLoad. bFirstLoad decides whether a response replaces the list or is appended
 * to it.
 */
package com.dalmelio.paipaikan.page.position;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.common.PositionAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseListActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.view.PullListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简介: 分享互动
 */
public class PositionsHistoryActivity extends BaseListActivity {

	private PositionAdapter jsonAdapter;

	private PullListView listView;

	private TextView nickName_tv;

	private ImageView sex_iv;

	private TextView attention_tv;

	private TextView fans_tv;

	private ImageView userImg_iv;

	private View pageView;
	private TextView progressText;
	private ProgressBar progressBar;

	private ImageButton refresh_btn;

	private LinearLayout bottomOption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.positions_history);
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void onResume() {
		// If either global flag is set, page one is reloaded through refresh() every time the
		// activity resumes.
		if (globalApplication.opBoolean("isUpdateGuanzhuFans")
				|| globalApplication.opBoolean("positionAdd")) {
			refresh();
		}
		super.onResume();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();

		listView = (PullListView) findViewById(R.id.listview);

		nickName_tv = (TextView) findViewById(R.id.nickName_tv);
		sex_iv = (ImageView) findViewById(R.id.sex_iv);
		userImg_iv = (ImageView) findViewById(R.id.userImg_iv);

		refresh_btn = (ImageButton) findViewById(R.id.refresh_btn);

		attention_tv = (TextView) findViewById(R.id.attention_tv);
		fans_tv = (TextView) findViewById(R.id.fans_tv);

		bottomOption = (LinearLayout) findViewById(R.id.bottomOption);

		// 关注数、粉丝数初始值
		attention_tv.setText("0\n关注");
		fans_tv.setText("0\n粉丝");

		// 翻页脚部
		pageView = getLayoutInflater()
				.inflate(R.layout.common_list_view_foot2, null);
		// The footer is added here, before initPage calls setAdapter, because older Android list
		// views reject footers added after an adapter is set.
		listView.addFooterView(pageView);
		progressText = (TextView) pageView.findViewById(R.id.progressText);
		progressBar = (ProgressBar) pageView.findViewById(R.id.progressBar);
	}

	@Override
	protected void initPage() {
		titleStr = "分享互动";
		super.initPage();

		bottomOption.setVisibility(View.GONE);

		// 设置适配器
		jsonAdapter = new PositionAdapter(context, null, listView);
		listView.setAdapter(jsonAdapter);

		initData();
	}

	private void initData() {

		// 获取第一页数据
		String allJsonResult = getIntent().getStringExtra("allJsonResult");

		// isLoad defaults to true, so a missing "isLoad" key or an extra that fails to parse leads
		// to a server request.
		boolean isLoad = true;

		try {
			resObj = new JSONObject(allJsonResult);

			if (resObj.has("isLoad")) {
				isLoad = resObj.getBoolean("isLoad");
			} else {
				isLoad = true;
			}
			
			// Missing keys become empty strings, and these values are passed unchanged to every
			// getDataFromServer call.
			webSiteNum = resObj.has("webSiteNum") ? resObj
					.getString("webSiteNum") : "";
			keyword = resObj.has("keyword") ? resObj.getString("keyword") : "";

			condition = resObj.has("condition") ? resObj
					.getJSONObject("condition") : new JSONObject();
		} catch (Exception e) {
		}

		if (isLoad) {
			// 自动请求刷新数据

			refresh();

		} else {
			// With isLoad false the extra already holds a complete response, so it is rendered
			// without a request.
			initListAll(allJsonResult);
		}

	}

	/**
	 * 工友信息
	 * 
	 * @param resJson
	 */
	private void initListAll(String resJson) {
		try {
			// resObj is replaced by each response, and initList reads its "json" array after the
			// header is filled.
			resObj = new JSONObject(resJson);

			condition = resObj.has("condition") ? resObj
					.getJSONObject("condition") : new JSONObject();

			String pageTitle = "";
			if (resObj.has("pageTitle")) {
				pageTitle = resObj.getString("pageTitle");
			} 
			// The title changes only for a non-empty pageTitle, otherwise it keeps "分享互动".
			if (!TextUtils.isEmpty(pageTitle)) {
				titleStr = pageTitle;
				title.setText(pageTitle);
			}
			// getString throws if a key is missing, which skips the remaining header fields, but
			// initList still runs because it is called outside this try.
			nickName_tv.setText(condition.getString("nickName"));

			// 设置性别
			String sex = condition.getString("sex");
			// Only "女" changes the icon. A later response with another value does not reset it.
			if ("女".equals(sex)) {
				sex_iv.setImageResource(R.drawable.sex_big_woman);
			}

			// 设置关注数
			int guanzhuCount = condition.getInt("guanzhuCount");
			attention_tv.setText(guanzhuCount + "\n关注");

			// 设置粉丝数
			int fansCount = condition.getInt("fansCount");
			fans_tv.setText(fansCount + "\n粉丝");

			// 设置用户头像
			if (condition.has("userImageUrl")) {
				String userImageUrl = condition.getString("userImageUrl");
				if (!TextUtils.isEmpty(userImageUrl)) {
					BitmapUtil.initImageView(context,
							globalApplication.rootPath,
							globalApplication.serverUrl, userImageUrl,
							userImg_iv);
				}
			}
			
			// 设置背影
			if (condition.has("userBackPath")) {
				listView.setHeaderBg(condition.getString("userBackPath"));
			}
			
			// The stored id is read back by refresh() and sent as condition.shareMaxId.
			if (condition.has("shareMaxId")) {
				globalApplication.saveByStore("shareMaxId", condition.getLong("shareMaxId"));
			}

		} catch (Exception e) {
		}

		// 初始化列表
		initList();
		initTopBottomView(resObj);

	}

	private void initList() {
		// 当前页数据
		JSONArray jsonList = null;
		try {
			jsonList = resObj.getJSONArray("json");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A response without a "json" array counts as 0 rows. A later page with 0 rows leaves the
		// adapter untouched, but a first response with 0 rows empties the list.
		currentPageCount = jsonList == null ? 0 : jsonList.length();

		// bFirstLoad picks replace or append. For example, refresh then 10 rows replaces the list,
		// the next page of 7 rows appends to make 17, and a later page of 0 rows changes nothing.
		if (currentPageCount != 0 || bFirstLoad) {
			if (bFirstLoad) {
				jsonAdapter.updateData(jsonList == null ? new JSONArray() : jsonList);
			} else {
				jsonAdapter.addData(jsonList);
			}
		}
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		// 获取第一页数据
		bFirstLoad = true;
		// Paging restarts at page one, and bFirstLoad makes the response replace the list.
		pageIndex = 1;

		appNum = "pubUserInfo";

		try {

			String getWhat = condition.has("getWhat") ? condition
					.getString("getWhat") : "";

			// Paging fields and shareMaxId are written only when getWhat is absent or
			// "getRecShare". Any other getWhat sends condition as it already is.
			if (getWhat.equals("getRecShare") || TextUtils.isEmpty(getWhat)) {

				condition.put("getWhat", "getRecShare");
				
				condition.put("shareMaxId", globalApplication.getLongByStore("shareMaxId"));
								
				condition.put("pageIndex", pageIndex);
				condition.put("pageCount", pageCount);
				
			}

		} catch (JSONException e) {
		}

		getDataFromServer(appNum, webSiteNum, keyword, condition);

	}

	@Override
	protected void setEvent() {
		super.setEvent();

		// 新建
		setTopOperateEvent(1, "新 建", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ittt = new Intent(context,
						AddPositionActivity.class);
				// Passes this activity's dialog-style flag to the new activity.
				ittt.putExtra("dialogStyle", isDialogStyle());
				startActivity(ittt);
			}
		});

		// 关注
		attention_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject reqObj = new JSONObject();
				// This local condition hides the field, so the list's request object is not
				// touched.
				JSONObject condition = new JSONObject();
				try {
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getGuanzhuByCondition");
					
					// The request is built from globalApplication.target, not from the displayed
					// response.
					condition.put("target", globalApplication.target);
										
					reqObj.put("condition", condition);

					reqObj.put("skip", "utilGenlist");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});

		// 粉丝
		fans_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject reqObj = new JSONObject();
				JSONObject condition = new JSONObject();
				try {
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getFansByCondition");
					
					condition.put("target", globalApplication.target);
					
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilGenlist");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());

			}
		});

		// 刷新
		refresh_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				refresh();

			}
		});

		

		// 工友头像
		userImg_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ittt = new Intent(context,
						PositionsHistoryOneUserActivity.class);

				// json组装
				JSONObject allJsonResult = new JSONObject();
				try {
					allJsonResult.put("target", globalApplication.target);
						
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ittt.putExtra("allJsonResult", allJsonResult.toString());
				context.startActivity(ittt);
			}
		});

		// 列表方法
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Adapter rows are offset by one from list positions. An index outside the
					// array raises JSONException and shows the toast.
					JSONObject jobj = jsonAdapter.getData().getJSONObject(
							position - 1);
					IntentUtil.startIntentBySkip(context, jobj.toString());
				} catch (JSONException e) {
					Toast.makeText(context, "详细页面出错", Toast.LENGTH_SHORT).show();
				}

			}
		});

		// 滑动时隐藏条件栏
		listView.setOnTouchListener(new View.OnTouchListener() {

			private float startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isconditionBarShow) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						startY = event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// 移动超过10才算滑动，否则视为点击
						if (event.getY() - startY > 10.0f
								|| event.getY() - startY < -10.0f) {
							isconditionBarShow = false;
							showCondition_btn.setVisibility(View.VISIBLE);
							condition_bar.setVisibility(View.GONE);

						}
					}
				}

				// Returning false lets the list still handle scrolling and item clicks.
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 在最后一条的时候可以翻页
				if ((firstVisibleItem + visibleItemCount == totalItemCount)
						&& !isLoadding) {

					isLoadding = true;

					// A value of -1 means no page has been counted yet, so the text shows without
					// the spinner.
					if (currentPageCount == -1) {
						progressText.setText("正在加载...");
						progressBar.setVisibility(View.GONE);
					} else if (currentPageCount < pageCount) {
						progressText.setText("");
						progressBar.setVisibility(View.GONE);
					} else {

						progressText.setText("正在加载...");
						progressBar.setVisibility(View.VISIBLE);

						// bFirstLoad remains false here, so the response is appended.
						pageIndex++;

						try {
							condition.put("pageIndex",
									pageIndex);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						getDataFromServer(appNum, webSiteNum, keyword,
								condition);
					}
				}

			}

		});

	}

	@Override
	protected void loadOverEvent(String resJson) {
		super.loadOverEvent(resJson);

		// The header and rows are rendered before bFirstLoad is cleared. Without this order, the
		// first response after a refresh would append instead of replace.
		initListAll(resJson);

		bFirstLoad = false;

	}

	@Override
	protected void sortEvent(String sortName) {
		// Sorting restarts at page one. orderBy stays in condition, so later pages and refreshes
		// keep the same order.
		bFirstLoad = true;
		pageIndex = 1;

		// json组装
		try {
			condition.put("pageIndex", pageIndex);
			condition.put("pageCount", pageCount);
			condition.put("orderBy", sortName);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		getDataFromServer(appNum, webSiteNum, keyword, condition);

	}

	@Override
	protected void searchEvent(String keyword) {

		// Unlike sortEvent, pageCount is not rewritten here. The field keyword is updated so later
		// paging and refresh requests reuse it.
		bFirstLoad = true;
		pageIndex = 1;
		try {
			condition.put("pageIndex", pageIndex);
		} catch (JSONException e) {}
		this.keyword = keyword;

		getDataFromServer(appNum, webSiteNum, keyword, condition);
	}

}
