/*
 * Shows a paged list of JSON results, with the row adapter chosen from the result's appNum.
 * onCreate builds the views, and initPage reads the "allJsonResult" extra. initAllSearchData then
 * either requests data with getDataFromServer or renders the given JSON at once. Each response
 * reaches initListByResJson through loadOverEvent, which fills the list. bFirstLoad decides
 * whether rows replace or append, and the pageIndex kept inside condition drives paging as the
 * user scrolls to the end. For the personal message list, a letter listener registered with the
 * application keeps unread counts current until finish removes it.
 */
package com.dalmelio.paipaikan.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.adapter.common.CommonListAdapter;
import com.dalmelio.paipaikan.adapter.common.FansGuanzhuAdapter;
import com.dalmelio.paipaikan.adapter.common.FunctionInfoAdapter;
import com.dalmelio.paipaikan.adapter.common.HomeMsgAdapter;
import com.dalmelio.paipaikan.adapter.cxhb.LcskAdapter;
import com.dalmelio.paipaikan.adapter.cxhb.PlaneFlightAdapter;
import com.dalmelio.paipaikan.adapter.cxhb.WineshopAdapter;
import com.dalmelio.paipaikan.adapter.cyms.Restaurant2Adapter;
import com.dalmelio.paipaikan.adapter.gwxd.GoodsAdapter;
import com.dalmelio.paipaikan.adapter.gwxd.TeemGoodsAdapter;
import com.dalmelio.paipaikan.adapter.shzs.RentHouseAdapter;
import com.dalmelio.paipaikan.adapter.shzs.WeatherAdapter;
import com.dalmelio.paipaikan.adapter.ysyl.MovieAdapter;
import com.dalmelio.paipaikan.adapter.ysyl.MusicAdapter;
import com.dalmelio.paipaikan.adapter.ysyl.PeopleAdapter;
import com.dalmelio.paipaikan.adapter.ysyl.XwNewsAdapter;
import com.dalmelio.paipaikan.page.base.BaseListActivity;
import com.dalmelio.paipaikan.util.AppsUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.task.SearchReqTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonListActivity extends BaseListActivity {
	
	protected ListView listview = null;
	protected View pageView;
	/**
	 * progressText and progressBar live in the list footer and show paging state. progress_bar is
	 * the page-wide spinner: sortEvent shows it and each rendered response hides it.
	 */
	private TextView progressText;
	private ProgressBar progressBar;
	private ProgressBar progress_bar;
	
	/**
	 * Becomes true only when the first non-empty page attaches jsonAdapter to the list. Until
	 * then, every response runs switchAdapter again and builds a fresh adapter.
	 */
	protected boolean hasInitAdapter = false;

	protected BaseJsonAdapter jsonAdapter;
	
	private GlobalApplication.LetterListener letterListener;
	
	private GestureDetector gestureDetector;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_list);
		// The fling detector exists only for left dismissal; dispatchTouchEvent skips it while it
		// is null.
		if("left".equals(showDismissDir)){
			gestureDetector = new GestureDetector(context, new DefaultGestureDetector());
		}
		
		getViewFromPage();
		initPage();
		setEvent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A non-empty "updateMsgCount" value means new messages arrived. The list reloads from
		// page 1 with bFirstLoad set, so the rows are replaced rather than appended.
		if(isHomeMsg){//个人中心，如果有新消息，重新加载。
			Object obj = globalApplication.getAndRemove("updateMsgCount");
			if(obj != null && !TextUtils.isEmpty(obj.toString())){
				pageIndex = 1;
				try {
					condition.put("pageIndex", pageIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				bFirstLoad = true;
				getDataFromServer(appNum, webSiteNum, keyword, condition);
			}
		}
	}

	protected void getViewFromPage(){
		super.getViewFromPage();
		listview = (ListView) findViewById(R.id.listview);
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		
		// The paging footer is added here, before initListInfo calls setAdapter.
		pageView = getLayoutInflater().inflate(R.layout.common_list_view_foot2, null);
		listview.addFooterView(pageView);
		progressText = (TextView) pageView.findViewById(R.id.progressText);
		
		progressBar = (ProgressBar) pageView.findViewById(R.id.progressBar);
	}
	
	protected void initPage(){
		titleStr = "结果列表";
		super.initPage();
		// The extra holds either just the search parameters or a complete response;
		// initAllSearchData tells them apart by "isLoad".
		String resJson = getIntent().getStringExtra("allJsonResult");
		bFirstLoad = true;
		initAllSearchData(resJson);
	}
	
	protected void setEvent() {
		super.setEvent();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				try {
					// The position indexes the adapter's JSON array. Tapping the footer gives an
					// index past the end, which throws JSONException and is ignored.
					JSONObject jobj = jsonAdapter.getData().getJSONObject(position);
					String skip = "";
					if(jobj.has("skip")){
						skip = jobj.getString("skip");
					}
					// Music items carry the whole list and the tapped index, so the target screen
					// receives a playlist and not a single track.
					if("toolMusic".equals(skip)){
						JSONObject newJobj = new JSONObject();
						newJobj.put("skip", skip);
						newJobj.put("json", jsonAdapter.getData());
						newJobj.put("playIndex", position);
						IntentUtil.startIntentBySkip(context,newJobj.toString());
					}else{
						
						// In the game list, web games go through skipGame, which can offer an
						// installed copy first.
						if("ysylyxinfo".equals(appNum)){
							if("toolWap".equals(skip) || "toolWeb".equals(skip)){
								skipGame(jobj);
							}else{
								IntentUtil.startIntentBySkip(context,jobj.toString());
							}
						}else{
							IntentUtil.startIntentBySkip(context,jobj.toString());
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// A vertical move of more than 10 px between down and up hides the condition bar and shows
		// its button again. For example, down at y=200 and up at y=215 gives 15, which hides the
		// bar. The two blocks exclude each other for one event: a touch in dialog style only
		// clears that style. Returning false lets the list keep scrolling and clicking.
		listview.setOnTouchListener(new View.OnTouchListener() {
			private float startY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!dialogStyle){
					if(isconditionBarShow){
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							startY = event.getY();
						}else if(event.getAction() == MotionEvent.ACTION_UP){
							if(event.getY() - startY > 10 || event.getY() - startY < -10){
								isconditionBarShow = false;
								showCondition_btn.setVisibility(View.VISIBLE);
								condition_bar.setVisibility(View.GONE);
							}
						}
					}
				}
				if(dialogStyle){
					dialogStyle = false;
					setDialogStyle();
				}
				return false;
			}
		});
		
		listview.setOnScrollListener(new AbsListView.OnScrollListener()  {  
            
			@Override  
			public void onScrollStateChanged(AbsListView view, int scrollState) {  
			      
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last visible row, the footer included, has reached the end of the list.
				// isLoadding keeps repeated scroll callbacks from starting a second request.
				if((firstVisibleItem + visibleItemCount)==totalItemCount ){
					
					if(isLoadding){//如果正在加载，则不处理
						return;
					}
					isLoadding = true;
					
					// -2 marks a failed network check, set below.
					if(currentPageCount==-2){
						progressText.setText("");
						progressBar.setVisibility(View.GONE);
					}else if(currentPageCount==-1){
						progressText.setText("");
						progressBar.setVisibility(View.GONE);
					}else if(currentPageCount < pageCount){
						progressText.setText("");
						progressBar.setVisibility(View.GONE);
					}else{
						progressText.setText("加载中...");
						progressBar.setVisibility(View.VISIBLE);
						pageIndex = pageIndex+1;
						try {
							condition.put("pageIndex", pageIndex);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(!ComUtil.netWorkStatus(context)){
							currentPageCount=-2;
						}else{
							getDataFromServer(appNum, webSiteNum, keyword, condition);
						}
					}
				}
			}
			
			
        });
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeding every event to the detector before the children lets a fling dismiss the screen
		// even when it starts over the list.
		if(gestureDetector != null){
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * If resJson does not parse, resObj stays empty and isLoad stays true. The missing "appNum"
	 * then throws below, so the request uses whatever values the fields already hold.
	 */
	private void initAllSearchData(final String resJson) {
		JSONObject resObj = new JSONObject();
		boolean isLoad = true;
		try {
			resObj = new JSONObject(resJson);
			if(resObj.has("isLoad")){
				isLoad = resObj.getBoolean("isLoad");
			}else{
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
			
			// appNum is required. If it is absent, the exception also skips webSiteNum, keyword
			// and condition.
			appNum = resObj.getString("appNum");
			webSiteNum = resObj.has("webSiteNum") ? resObj
					.getString("webSiteNum") : "";
			keyword = resObj.has("keyword") ? resObj.getString("keyword") : "";
			condition = resObj.has("condition") ? resObj
					.getJSONObject("condition") : new JSONObject();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		// With isLoad false, the passed JSON is itself the first page. Clearing bFirstLoad makes
		// initListInfo add the rows with addData to the new adapter.
		if (isLoad) {// 上一页只传递了搜索条件，需要自己加载
			
			getDataFromServer(appNum, webSiteNum, keyword, condition);
		} else {
			bFirstLoad = false;
			initListByResJson(resJson);
		}
	}
	
	
	/**
	 * Looks for installed apps matching gameName. With no match, the normal skip intent opens.
	 * Otherwise a dialog offers to launch the first match, using elements 2 and 3 of its info
	 * array. A missing gameName throws, and nothing opens.
	 */
	private void skipGame(final JSONObject jobj){
		try {
			String gameName = jobj.getString("gameName");
			final ArrayList<Object[]> result = AppsUtil.getAppInfoByAppNameIn(context, gameName);
			if(result == null || result.size()==0){
				IntentUtil.startIntentBySkip(context,jobj.toString());
			}else{
				new AlertDialog.Builder(context).setTitle("游戏本地已存在").setIcon(R.drawable.icon)
				.setNeutralButton("打开", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Object[] appInfos = result.get(0);
						AppsUtil.openApp(context, String.valueOf(appInfos[2]), String.valueOf(appInfos[3]));
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses into the resObj field, and a parse failure leaves the previous response in place. The
	 * map button reads resObj when clicked, so MapViewActivity gets the latest response, not the
	 * one present when the button was added.
	 */
	private void initListByResJson(String resJson){
		progress_bar.setVisibility(View.GONE);
		try {
			resObj = new JSONObject(resJson);
			String mapStyle = "";
			if(resObj.has("mapStyle")){
				mapStyle = resObj.getString("mapStyle");
			}
			
			String s_pageTitle = "";
			if(resObj.has("pageTitle")){
				s_pageTitle = resObj.getString("pageTitle");
			}
			
			if(!TextUtils.isEmpty(s_pageTitle)){
				titleStr = s_pageTitle;
				title.setText(titleStr);
			}
			
			if(!TextUtils.isEmpty(mapStyle)){
				setTopOperateEvent(1, "地图", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, MapViewActivity.class);
						intent.putExtra("allJsonResult", resObj.toString());
						startActivity(intent);
					}
				});
			}
		} catch (Exception e) {}
		
		// The adapter is chosen from appNum and condition only until one has been attached to the
		// list.
		if (!hasInitAdapter) {
			switchAdapter(appNum, webSiteNum, condition);
		}
		initListInfo();
		initTopBottomView(resObj);
		if(isHomeMsg){//个人中心
			initMsg();
		}
	}
	
	private boolean isHomeMsg = false;
	/**
	 * Any appNum not matched here gets CommonListAdapter. For "pubUserInfo", condition's getWhat
	 * picks the adapter. "getMsgByCondition" sets isHomeMsg, so initMsg runs after each render,
	 * and every other value gets the fans adapter.
	 */
	private void switchAdapter(String appNum, String webSiteNum , JSONObject condition){
		if("pubgpsinfo".equals(appNum)){//餐饮美食
			jsonAdapter = new Restaurant2Adapter(context, null, listview, true);
		}else if("shzsweather".equals(appNum)){
			jsonAdapter = new WeatherAdapter(context, null, listview);
		}else if("gwxdspstoregoods".equals(appNum)){//商品分类及搜索
			jsonAdapter = new GoodsAdapter(context, null, listview, true);
		}else if("gwxdtgteemgoods".equals(appNum)){//商品分类
			jsonAdapter = new TeemGoodsAdapter(context, null, listview, true);
		}else if("cxhbtrain".equals(appNum)){//列车时刻查询
			jsonAdapter = new LcskAdapter(context, null);
		}else if("cxhbplaneflight".equals(appNum)){//航班查询
			jsonAdapter = new PlaneFlightAdapter(context, null);
		}else if("cxhbwineshopinfo".equals(appNum)){//聚会订酒
			jsonAdapter = new WineshopAdapter(context, null, listview, true);
		}else if("shzsfcrenthouse".equals(appNum)){//租房信息
			jsonAdapter = new RentHouseAdapter(context, null, listview);
		}else if("pubsetting".equals(appNum)){//设置功能项列表
			jsonAdapter = new FunctionInfoAdapter(context, null, listview); 
		}else if("ysylrwpeople".equals(appNum)){//人物
			jsonAdapter = new PeopleAdapter(context, null, listview);
		}else if("ysyldymovie".equals(appNum)){//电影
			jsonAdapter = new MovieAdapter(context, null, listview);
		}else if("ysylxwnews".equals(appNum)){//新闻
			jsonAdapter = new XwNewsAdapter(context, null, listview, true);
		}else if("pubUserInfo".equals(appNum)){//获取粉丝列表
			String getWhat = null;
			try {
				if(condition.has("getWhat")){
					getWhat = condition.getString("getWhat");
				}else{
					getWhat = "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if("getMsgByCondition".equals(getWhat)){//个人中心
				isHomeMsg = true;
				jsonAdapter = new HomeMsgAdapter(context, null, listview);
			}else{
				jsonAdapter = new FansGuanzhuAdapter(context, null, listview);
				// When new fans are pending, a separate request is sent to generalPage.action. Any
				// non-empty reply resets newFensiCount to 0, and the reply itself is not shown.
				if("getFansByCondition".equals(getWhat)){
					 if(globalApplication.newFensiCount>0){
						HashMap<String, Object> accessParams = new HashMap<String, Object>();
						JSONObject _condition = new JSONObject();
						JSONObject reqJson = null;
						try {
							_condition.put("getWhat", "getFansByCondition");
							reqJson = globalApplication.getComReqJson("pubUserInfo", "", "", _condition, "");
						} catch (JSONException e) {}
						accessParams.put("reqJson", reqJson.toString());
						 SearchReqTask searchReqTask = new SearchReqTask(globalApplication, "common/generalPage.action", null, accessParams, false);
						 searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
							@Override
							public void loadComplete(String jsonResult) {
								if(!TextUtils.isEmpty(jsonResult)){
									globalApplication.newFensiCount=0;//清空粉丝变化个数
								}
							}
						});
						searchReqTask.execute();
					 }
				}
			}
		}else if("ysylrwmusic".equals(appNum)){
			jsonAdapter = new MusicAdapter(context, null, listview);
		}else{
			jsonAdapter = new CommonListAdapter(context, null, listview);
		}
	}
	
	/**
	 * Replaces all adapter rows with the JSONArray carried in msg.obj, on the thread that created
	 * this handler.
	 */
	final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			jsonAdapter.updateData((JSONArray)msg.obj);
			return false;
		}
	});
	
	private void initMsg(){
		// Every load of the list comes here; the listener is registered once.
		if(letterListener != null){
			return;
		}
		// For each new message, the row with the same target gets msgItemCount + 1 and is redrawn
		// in place, and handling stops after the first match. If no row matches, the list reloads
		// from page 1 and handling of the batch ends, since the reload brings every conversation.
		// A message with an empty target ends handling of the whole batch.
		letterListener = new GlobalApplication.LetterListener() {
			@Override
			public void onLetterListener(int type, JSONObject resJson) {
				try {
					// Only type 1 messages are handled; other types are ignored.
					if(type == 1){// 有新消息
						JSONArray msgs;
						if (resJson.has("msgs")){
							msgs = resJson.getJSONArray("msgs");
						} else {
							msgs = new JSONArray();
						}
						for(int i = 0; i < msgs.length(); i++){
							JSONObject msg = msgs.getJSONObject(i);
							String target = "";
							if(msg.has("target")){
								target = msg.getString("target");
							}
							if(TextUtils.isEmpty(target)){
								return;
							}
							JSONArray data = jsonAdapter.getData();
							int len = 0;
							if(data != null){
								len = data.length();
							}
							for(int j = 0; j < len; j++){
								JSONObject jboj = data.getJSONObject(j);
								// A list row without "target" throws here, which ends handling of
								// the whole batch through the outer catch.
								String _target = jboj.getString("target");
								if(_target.equals(target)){
									int msgItemCount = 0;
									if(jboj.has("msgItemCount")){
										msgItemCount = jboj.getInt("msgItemCount");
									}
									int msgItemMaxId = 0;
									if(jboj.has("msgItemMaxId")){
										msgItemMaxId = jboj.getInt("msgItemMaxId");
									}
									msgItemCount ++;
									jboj.put("msgItemCount", msgItemCount);
									// msgItemMaxId is written back unchanged, and a missing value
									// is stored as 0. For example, a row with msgItemCount 2
									// becomes 3.
									jboj.put("msgItemMaxId", msgItemMaxId);
									jsonAdapter.notifyDataSetChanged();
									return;
								}
							}
							pageIndex = 1;
							try {
								condition.put("pageIndex", pageIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}
							bFirstLoad = true;
							getDataFromServer(appNum, webSiteNum, keyword, condition);
							return;
						}
					}
				} catch (JSONException e) {}
			}
		};
		globalApplication.setLetterListener(letterListener);
	}

	/**
	 * Reads the "json" array of the current response. An empty page sets currentPageCount to 0. It
	 * clears the rows only on a first load after the adapter is attached. Otherwise the existing
	 * rows stay, so a short final page does not erase earlier ones.
	 */
	protected void initListInfo() {
		JSONArray jsonList = null;
		try {
			jsonList = resObj.getJSONArray("json");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jsonList == null || jsonList.length() == 0) {
			currentPageCount = 0;
			progressBar.setVisibility(View.GONE);
			if (bFirstLoad && hasInitAdapter) {
				jsonAdapter.updateData(new JSONArray());
			}
		} else {
			if (!hasInitAdapter) {
				listview.setAdapter(jsonAdapter);
				hasInitAdapter = true;
			}
			// onScroll compares this count with pageCount to decide whether another page exists.
			currentPageCount = jsonList == null ? 0 : jsonList.length();

			// A first load, whether from sort, search or reload, replaces the rows. A later page
			// adds to the end of them.
			if (bFirstLoad) {
				jsonAdapter.updateData(jsonList);
			} else {
				jsonAdapter.addData(jsonList);
			}
		}
	}

	@Override
	protected void loadOverEvent(String resJson) {
		super.loadOverEvent(resJson);
		// bFirstLoad is cleared only after rendering, so this response still replaces the rows
		// while the next pages append.
		initListByResJson(resJson);
		bFirstLoad = false;
	}

	@Override
	protected void sortEvent(String sortName) {
		progress_bar.setVisibility(View.VISIBLE);
		bFirstLoad = true;
		pageIndex = 1;
		try {
			condition.put("pageIndex", pageIndex);
			// Sorting restarts at page 1 and writes pageCount and orderBy into condition. Every
			// later page request carries the same order.
			condition.put("pageCount", pageCount);
			condition.put("orderBy", sortName);
		} catch (JSONException e) {}
		getDataFromServer(appNum, webSiteNum, keyword, condition);
	}
	
	@Override
	protected void searchEvent(String keyword) {
		bFirstLoad = true;
		pageIndex = 1;
		try {
			condition.put("pageIndex", pageIndex);
		} catch (JSONException e) {}
		// The keyword is stored in the field, so the page requests made while scrolling repeat the
		// same search.
		this.keyword = keyword;
		getDataFromServer(appNum, webSiteNum, keyword, condition);
	}

	public void finish() {
		// Unregisters the listener so the application stops updating this screen's adapter. The
		// left fling also closes the screen through this method.
		if (letterListener != null) {
			globalApplication.removeLetterListener(letterListener);
		}
		super.finish();
	}
	
	 class DefaultGestureDetector extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if("left".equals(showDismissDir)){
				if(e2 != null && e1 != null){
					// A left swipe closes the screen when the start x minus the end x exceeds 130
					// px and the horizontal speed exceeds 100. For example, 400 to 250 gives 150,
					// which is enough.
					if(e1.getX() - e2.getX() > 130 && Math.abs(velocityX) > 100){
						finish();
					}
				}
			}
			return false;
		}
	}
}
