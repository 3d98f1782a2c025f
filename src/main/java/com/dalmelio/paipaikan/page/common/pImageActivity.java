/*
 * Shows a paged list of images for a search result passed in the "allJsonResult" intent extra.
 * initPage reads the request fields from that JSON (appNum, webSiteNum, keyword, condition). It
 * then either shows the extra's own content or asks "common/generalPage.action" for the first
 * page. Every page goes through initListByResJson, which adds the items to MyImagesLayout, sets
 * isEnd on a short page, and stores the next pageIndex in the shared condition object that the
 * following request sends. Lifting a drag near the bottom loads the next page, and a sort choice
 * clears the list and starts again at page 1 with orderBy set.
 */
package com.dalmelio.paipaikan.page.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseTopBottomActivity;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.view.MyImagesLayout;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共图片集合显示
 * 
 */
public class pImageActivity extends BaseTopBottomActivity {

	private LinearLayout images_layout;
	private ScrollView scrollView;
	private TextView progressText;
	private ProgressBar progressBar;
	private MyImagesLayout imagesLayout;

	/**
	 * isEnd stops further page loads once a short or empty page arrives, and isRequestting blocks
	 * a second scroll-triggered load while one is running.
	 */
	private boolean isEnd = false;
	private boolean isRequestting = false;

	private String appNum = "";
	private String webSiteNum = "";
	private String keyword = "";
	/**
	 * Sent with every request, and it also carries paging state: initListByResJson writes
	 * pageIndex and pageCount into it, and sortEvent removes pageIndex.
	 */
	private JSONObject condition = null;
	private int pageIndex = 1;
	/**
	 * The page size: a page with fewer items than this is taken as the last one.
	 */
	private int pageCount = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_spss_imgs);
		setUpViews();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		images_layout = (LinearLayout) findViewById(R.id.images_layout);
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		progressText = (TextView) findViewById(R.id.progressText);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	@Override
	protected void initPage() {
		super.initPage();

		title.setText("结果列表");

		imagesLayout = new MyImagesLayout(context, images_layout);

		String resJson = getIntent().getStringExtra("allJsonResult");
		initAllSearchData(resJson);
	}

	private void initAllSearchData(String resJson) {
		// Starting from an empty object lets the second try block run even if resJson fails to
		// parse.
		JSONObject resObj = new JSONObject();
		// Defaults to true, so the first page is fetched from the server if parsing fails or
		// "isLoad" is absent.
		boolean isLoad = true;// 是否去服务器加载
		try {
			resObj = new JSONObject(resJson);
			if (resObj.has("isLoad")) {
				isLoad = resObj.getBoolean("isLoad");
			} else {
				isLoad = true;
			}
		} catch (Exception e) {
		}
		try {
			String pageTitle;
			if (resObj.has("pageTitle")) {
				pageTitle = resObj.getString("pageTitle");
			} else {
				pageTitle = "";
			}
			if (!TextUtils.isEmpty(pageTitle)) {
				titleStr = pageTitle;
				title.setText(pageTitle);
			}

			// appNum is read without a has() check; if it is missing the JSONException skips
			// webSiteNum, keyword and condition, which keep their initial values.
			appNum = resObj.getString("appNum");
			webSiteNum = resObj.has("webSiteNum") ? resObj
					.getString("webSiteNum") : "";
			keyword = resObj.has("keyword") ? resObj.getString("keyword") : "";
			condition = resObj.has("condition") ? resObj
					.getJSONObject("condition") : new JSONObject();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		if (isLoad) {
			getDataFromServer("", "");
		} else {
			// With isLoad false, the intent JSON itself is used as the first page and must hold
			// the "json" array.
			initListByResJson(resJson);
		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();

		imagesLayout
				.setOnItemClickListener(new MyImagesLayout.OnItemClickListener() {

					@Override
					public void OnItemClick(View view, int index) {
						try {
							// index points into the data gathered from all pages so far, so items
							// from earlier pages resolve too.
							JSONObject jobj = imagesLayout.getData()
									.getJSONObject(index);
							IntentUtil.startIntentBySkip(context,
									jobj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			// Only a move event sets this, so a plain tap never triggers loading when the finger
			// lifts.
			boolean isBootom = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				if (action == MotionEvent.ACTION_MOVE) {
					isBootom = true;
				} else if (action == MotionEvent.ACTION_UP) {
					if (isBootom) {
						isBootom = false;
						// 滚动到底部附近时加载下一页
						if ((images_layout.getBottom() - (scrollView
								.getScrollY() + scrollView.getHeight())) <= 15
								&& !isEnd && !isRequestting) {
							getDataFromServer("", "");
						}
					}
				}

				// Returning false leaves the touch to the ScrollView, so scrolling still works.
				return false;
			}
		});

	}

	/**
	 * text becomes condition's orderBy and accessUrl its accessUrl, each only when non-empty, so
	 * earlier values stay in condition for later requests.
	 */
	private void getDataFromServer(String text, String accessUrl) {
		isRequestting = true;
		try {
			if (condition == null) {
				condition = new JSONObject();
			}
			if (!TextUtils.isEmpty(text)) {
				condition.put("orderBy", text);
			}
			if (!TextUtils.isEmpty(accessUrl)) {
				condition.put("accessUrl", accessUrl);
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", globalApplication.getComReqJson(appNum,
				webSiteNum, keyword, condition, "keyword").toString());

		SearchReqTask searchReqTask = new SearchReqTask(
				"common/generalPage.action", context, params, false);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

			@Override
			public void loadComplete(String result) {
				// An empty result marks the list finished; isRequestting is cleared only for a
				// non-empty result, even if that result fails to parse.
				if (TextUtils.isEmpty(result)) {
					isEnd = true;
				} else {
					try {
						JSONObject jobj = new JSONObject(result);
						initListByResJson(jobj.getString("resJson"));
					} catch (Exception e) {
					}
					isRequestting = false;
				}
			}
		});
		searchReqTask.execute();
	}

	/**
	 * 列表排序事件
	 */
	@Override
	protected void sortEvent(String sortName) {
		super.sortEvent(sortName);

		// Clearing the data, page number, end flag and stored pageIndex makes the sorted list
		// restart from page 1.
		imagesLayout.clearData();
		pageIndex = 1;
		isEnd = false;
		if (condition != null) {
			condition.remove("pageIndex");
		}
		getDataFromServer(sortName, "");
		sort_bar.setVisibility(View.GONE);
	}

	private void initListByResJson(String resJsonStr) {
		if (TextUtils.isEmpty(resJsonStr)) {
			isEnd = true;

			progressText.setText("加载完成");
			progressBar.setVisibility(View.GONE);
		} else {
			try {
				JSONObject resJson = new JSONObject(resJsonStr);

				initTopBottomView(resJson);

				String string;
				if (resJson.has("pageTitle")) {
					string = resJson.getString("pageTitle");
				} else {
					string = "";
				}
				if (!TextUtils.isEmpty(string)) {
					titleStr = string;
					title.setText(string);
				}

				initTopBottomView(resJson);

				// 设置内容
				JSONArray array = resJson.getJSONArray("json");
				// With pageCount 10, a page of 7 items ends the list, while a full page of 10
				// allows another load.
				if (array == null || array.length() < pageCount) {
					// 没有数据或给的数据量小于每页数据量则都认为是最后一页了
					isEnd = true;

					progressText.setText("加载完成");
					progressBar.setVisibility(View.GONE);
				}

				imagesLayout.addData(array);
				imagesLayout.show();

				// Pre-increment stores the next page: after page 1 is shown, the next request asks
				// for page 2.
				condition.put("pageIndex", ++pageIndex);
				condition.put("pageCount", pageCount);

			} catch (JSONException e1) {
			}
		}
	}
}
