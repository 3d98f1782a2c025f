/*
 * Shows a Baidu map centred on a point taken from the "allJsonResult" intent extra, or on the
 * location stored in the application object, pins the result points that extra describes, and lets
 * the user plan bus, driving or walking routes and look up places by name. onCreate reads the
 * window style, then finds the views, runs initPage (parse the extra, centre point, route panel,
 * map, search module, pins) and wires the remaining listeners, in that order. Searches run
 * asynchronously through MKSearch; its listener reads the shared fields searchType and autoText to
 * decide what a place result is for, and each route result replaces the overlay held in
 * routeOverlay. Each pin's popup is inflated by MyItemOverlay, and the activity tracks the one
 * expanded popup through the _pop_* fields. In dialog style the window covers only the lower part
 * of the screen, and touches outside it close the page and return to the main page.
 */
package com.dalmelio.paipaikan.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.dalmelio.paipaikan.page.map.ItemOverlayLine;
import com.dalmelio.paipaikan.page.map.MapCenterItemOverlay;
import com.dalmelio.paipaikan.page.map.MyRouteOverlay;
import com.dalmelio.paipaikan.page.map.MyTransitOverlay;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.task.SearchReqTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapViewActivity extends MapActivity {
	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * markerLocationNail draws result pins and polyline points; markerCenter draws the centre dot.
	 */
	private Drawable markerLocationNail, markerCenter;
	protected Context context;
	private Button back_btn, home_btn;
	protected RelativeLayout top_bar;
	protected TextView title;
	/**
	 * True while the page is shown as a shorter window without the top bar; comes from the
	 * "smallStyle" extra and is cleared by touching the map or the window area.
	 */
	private boolean dialogStyle = false;
	private AutoCompleteTextView position_autoText;
	private ImageButton searchPosition_btn;
	protected GeoPoint mCenterPoint;
	/**
	 * Vertical window offset recorded by setDialogStyle: 10% of the screen height in dialog style,
	 * otherwise 0.
	 */
	int extraHeight = 0;
	/**
	 * Pins to show, as JSON objects where "wd" is latitude and "jd" longitude in decimal degrees
	 * and "descHeader" is the label; MyItemOverlay looks entries up by the same index as its
	 * items.
	 */
	protected JSONArray points = new JSONArray();
	/**
	 * Whole intent payload parsed from "allJsonResult"; stays an empty object when the extra is
	 * absent or unparsable.
	 */
	private JSONObject resObj = new JSONObject();
	/**
	 * _pop_layout, _routeSearch_ibtn, _rimSearch_ibtn and _pop_bg belong to the single expanded
	 * pin popup and are all null when none is expanded.
	 */
	private LinearLayout _pop_layout;
	private ImageButton _routeSearch_ibtn;
	private ImageButton _rimSearch_ibtn;
	private View _pop_bg;
	/**
	 * Whether a second tap on an expanded pin opens its detail page; starts from the "canClick"
	 * extra and is forced false for route conditions and single-object payloads.
	 */
	private boolean canClick = true;// 是否可以点击
	private ProgressBar progress_msg;
	// 搜索相关
	private MKSearch mSearch = null; // 搜索模块
	/**
	 * Read by onGetPoiResult: 0 resolves a route endpoint through a chooser dialog, 1 sets the
	 * results as the autocomplete adapter of autoText, 2 pins a place picked from a dialog.
	 */
	private int searchType = 0; // 搜索的类型，在显示时区分
	private AutoCompleteTextView startPosition_et, endPosition_et;
	private ImageView busRoute_iv, carRoute_iv, footRoute_iv, searchRoute_ibtn;
	private LinearLayout routeSearche_layout;
	private ImageButton showRoute_ibtn;
	private ImageButton auto_pos_setting;// 自动居中设置
	/**
	 * True only while the swap button exchanges the two route fields, so their text watchers keep
	 * the swapped tags.
	 */
	private boolean isChangeCondition = false;
	/**
	 * Optional points from "itemPoints", drawn by ItemOverlayLine; null when the payload has none.
	 */
	protected JSONArray polyPoints;
	/**
	 * Set when the payload carried a route condition; the route button on a pin then only opens
	 * the panel and keeps the prefilled start and end.
	 */
	private boolean isSESearch = false;
	/**
	 * Requests one automatic route search when the window first gains focus.
	 */
	private boolean isExcuteSearch = false;
	protected GlobalApplication globalApplication;
	/**
	 * The single route overlay on the map; each new route result removes it before adding its own.
	 */
	Overlay routeOverlay = null;

	@Override
	protected void onCreate(Bundle arg0) {
		// Read before initPage, whose setDialogStyle call sizes the window from this flag.
		dialogStyle = getIntent().getBooleanExtra("smallStyle", false);
		super.onCreate(arg0);
		globalApplication = (GlobalApplication) getApplication();
		context = this;
		globalApplication.addActivity(this);
		// 页面相关
		setContentView(R.layout.common_map_view);
		// Views must be found before initPage uses them, and setEvent relies on
		// routeSearche_layout, which initPage assigns.
		getViewFromPage();
		initPage();
		setEvent();
	}

	/**
	 * 实例化界面控件
	 */
	protected void getViewFromPage() {
		title = (TextView) findViewById(R.id.title);
		top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		back_btn = (Button) findViewById(R.id.back_btn);
		home_btn = (Button) findViewById(R.id.home_btn);
		progress_msg = (ProgressBar) findViewById(R.id.progress_msg);
		auto_pos_setting = (ImageButton) findViewById(R.id.auto_pos_setting);
		showRoute_ibtn = (ImageButton) findViewById(R.id.showRoute_ibtn);
		mMapView = (MapView) findViewById(R.id.mapview);
		// Bounds from the intrinsic size give the drawables a drawable area before the overlays
		// use them.
		markerLocationNail = getResources().getDrawable(
				R.drawable.location_nail);
		markerLocationNail
				.setBounds(0, 0, markerLocationNail.getIntrinsicWidth(),
						markerLocationNail.getIntrinsicHeight());

		markerCenter = getResources().getDrawable(R.drawable.dot_my_position);
		markerCenter.setBounds(0, 0, markerCenter.getIntrinsicWidth(),
				markerCenter.getIntrinsicHeight());

		position_autoText = (AutoCompleteTextView) findViewById(R.id.position_autoText);
		searchPosition_btn = (ImageButton) findViewById(R.id.searchPosition_btn);
	}

	/**
	 * Wires the route panel. Each endpoint field's tag holds an MKPlanNode once its coordinates
	 * are known; a null tag means searchRoute must first resolve the text with a place search. The
	 * three mode images act as radio buttons: a tag of true marks the chosen mode and a grey
	 * background shows it.
	 */
	private void initRoutePopWin() {
		ImageButton changeCondition_ibtn;
		routeSearche_layout = (LinearLayout) findViewById(R.id.routeSearche_layout);
		changeCondition_ibtn = (ImageButton) routeSearche_layout
				.findViewById(R.id.changeCondition_ibtn);
		startPosition_et = (AutoCompleteTextView) routeSearche_layout
				.findViewById(R.id.startPosition_et);
		endPosition_et = (AutoCompleteTextView) routeSearche_layout
				.findViewById(R.id.endPosition_et);
		busRoute_iv = (ImageView) routeSearche_layout
				.findViewById(R.id.busRoute_iv);
		carRoute_iv = (ImageView) routeSearche_layout
				.findViewById(R.id.carRoute_iv);
		footRoute_iv = (ImageView) routeSearche_layout
				.findViewById(R.id.footRoute_iv);
		searchRoute_ibtn = (ImageView) routeSearche_layout
				.findViewById(R.id.searchRoute_ibtn);

		// Swaps texts and tags together so each text keeps its coordinates; the flag stops the
		// watchers from clearing the swapped tags.
		changeCondition_ibtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isChangeCondition = true;
				String t = startPosition_et.getText().toString();
				startPosition_et.setText(endPosition_et.getText());
				endPosition_et.setText(t);
				Object tag = startPosition_et.getTag();
				startPosition_et.setTag(endPosition_et.getTag());
				endPosition_et.setTag(tag);
				isChangeCondition = false;
			}
		});

		// Selecting bus clears the other two modes so at most one mode tag is true.
		busRoute_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				carRoute_iv.setBackgroundDrawable(null);
				carRoute_iv.setTag(false);
				footRoute_iv.setBackgroundDrawable(null);
				footRoute_iv.setTag(false);
				busRoute_iv.setBackgroundColor(Color.GRAY);
				busRoute_iv.setTag(true);
			}
		});

		carRoute_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				busRoute_iv.setBackgroundDrawable(null);
				busRoute_iv.setTag(false);
				footRoute_iv.setBackgroundDrawable(null);
				footRoute_iv.setTag(false);
				carRoute_iv.setBackgroundColor(Color.GRAY);
				carRoute_iv.setTag(true);
			}
		});

		footRoute_iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				carRoute_iv.setBackgroundDrawable(null);
				carRoute_iv.setTag(false);
				busRoute_iv.setBackgroundDrawable(null);
				busRoute_iv.setTag(false);
				footRoute_iv.setBackgroundColor(Color.GRAY);
				footRoute_iv.setTag(true);
			}
		});

		// Clears the start tag when the user actually edits the text, forcing a fresh place
		// lookup; for example "Station" becoming "Station " compares equal after trimming and
		// keeps the tag.
		startPosition_et.addTextChangedListener(new TextWatcher() {
			String temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text set by code on an unfocused field, or during a swap, keeps its tag.
				if (startPosition_et.isFocused() && !isChangeCondition) {
					if (!s.toString().trim().equals(temp.trim())) {
						startPosition_et.setTag(null);
					}
				}
			}
		});

		// Same rule as the start field: a real user edit drops the stored end coordinates.
		endPosition_et.addTextChangedListener(new TextWatcher() {
			String temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (endPosition_et.isFocused() && !isChangeCondition) {
					if (!s.toString().trim().equals(temp.trim())) {
						endPosition_et.setTag(null);
					}
				}
			}
		});

		// The button turns into a spinner only when a route search was actually issued; each route
		// callback restores the button.
		searchRoute_ibtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchRoute()) {
					searchRoute_ibtn.setVisibility(View.GONE);
					progress_msg.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	/**
	 * 初始化界面
	 */
	protected void initPage() {
		// Interprets the payload in one of three shapes: a "condition" with "lineStyle" prepares a
		// route between the given start and end, a "json" array supplies several pins, and any
		// other object is itself the one pin.
		title.setText("地图导航");
		setDialogStyle();
		Bundle bundle = getIntent().getExtras();
		canClick = getIntent().getBooleanExtra("canClick", true);
		// A parse failure leaves resObj as the empty object it was initialised to, so the page
		// falls back to the stored location.
		if (bundle != null && bundle.containsKey("allJsonResult")) {
			try {
				String allJsonResult = bundle.getString("allJsonResult");
				resObj = new JSONObject(allJsonResult);
			} catch (Exception e) {
			}
		} else {
			resObj = new JSONObject();
		}
		// The centre point must exist before showNowPageMapPoint runs, the route panel before the
		// condition block fills it, and initMap before initMapSearche, which needs the shared
		// BMapManager that initMap may create.
		initCenterPoint();
		initRoutePopWin();
		initMap();
		initMapSearche();
		try {
			JSONObject condition = resObj.has("condition") ? resObj
					.getJSONObject("condition") : new JSONObject();
			// -1 stands for a missing "lineStyle", which selects the "json" or single-object
			// branches.
			int lineStyle = condition.has("lineStyle") ? condition
					.getInt("lineStyle") : -1;
			if (lineStyle != -1) {
				canClick = false;
				points = new JSONArray();
				if (condition.has("startPlace")) {
					startPosition_et.setText(condition.getString("startPlace"));
					if (condition.has("sWd") && condition.has("sJd")) {
						MKPlanNode startNode = new MKPlanNode();
						// Degrees become microdegrees with latitude first, for example "39.9"
						// becomes 39900000; the node is stored as the field's tag so searchRoute
						// needs no lookup.
						startNode.pt = new GeoPoint(
								(int) (Double.parseDouble(condition
										.getString("sWd")) * 1E6),
								(int) (Double.parseDouble(condition
										.getString("sJd")) * 1E6));
						startPosition_et.setTag(startNode);
						JSONObject start = new JSONObject();
						start.put("jd", condition.getString("sJd"));
						start.put("wd", condition.getString("sWd"));
						start.put("descHeader",
								condition.getString("startPlace"));
						// The start and end are also pinned so the map shows them before any route
						// is found.
						points.put(start);
					}
				}
				if (condition.has("endPlace")) {
					endPosition_et.setText(condition.getString("endPlace"));
					if (condition.has("eWd") && condition.has("eJd")) {
						MKPlanNode endNode = new MKPlanNode();
						endNode.pt = new GeoPoint(
								(int) (Double.parseDouble(condition
										.getString("eWd")) * 1E6),
								(int) (Double.parseDouble(condition
										.getString("eJd")) * 1E6));
						endPosition_et.setTag(endNode);
						JSONObject end = new JSONObject();
						end.put("jd", condition.getString("eJd"));
						end.put("wd", condition.getString("eWd"));
						end.put("descHeader", condition.getString("endPlace"));
						points.put(end);
					}
				}
				// Style 0 opens the panel for the user to confirm; style 1 defers an automatic
				// search to onWindowFocusChanged.
				if (lineStyle == 0) {
					routeSearche_layout.setVisibility(View.VISIBLE);
				} else if (lineStyle == 1) {
					isExcuteSearch = true;
				}
				isSESearch = true;
			} else if (resObj.has("json")) {
				points = resObj.getJSONArray("json");
			} else {
				// The whole payload becomes the only pin, so its popup carries the payload's own
				// fields.
				canClick = false;
				points = new JSONArray();
				points.put(resObj);
			}
			polyPoints = resObj.has("itemPoints") ? resObj
					.getJSONArray("itemPoints") : null;
		} catch (JSONException e) {
		}
		// Any JSONException above leaves points and polyPoints as far as they got, and the pins
		// are still drawn.
		showNowPageMapPoint();
	}

	/**
	 * Returns true only when a bus, driving or walking search was issued. The start is resolved
	 * before the end: a side whose tag has no coordinates triggers a place search for its text
	 * with autoText pointing at that field, and the chooser in onGetPoiResult stores the picked
	 * coordinates and calls this method again. Each call therefore resolves at most one missing
	 * endpoint.
	 */
	private boolean searchRoute() {
		searchType = 0;
		MKPlanNode stNode = (MKPlanNode) startPosition_et.getTag();
		boolean isSearch = false;
		String startPlace = startPosition_et.getText().toString();
		if (stNode != null && stNode.pt != null
				|| !TextUtils.isEmpty(startPlace)) {
			// The text 当前位置 (current location) stands for the application's stored location and
			// replaces any tag.
			if (startPlace.equals("当前位置")) {
				try {
					// If the stored location does not parse, stNode keeps its previous value, and
					// with no coordinates the text itself is sent to a place search.
					int centerWd = (int) (Float.parseFloat(globalApplication.wd) * 1E6);
					int centerJd = (int) (Float.parseFloat(globalApplication.jd) * 1E6);
					GeoPoint tmpPoint = new GeoPoint(centerWd, centerJd);
					stNode = new MKPlanNode();
					stNode.pt = tmpPoint;
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			if (stNode != null && stNode.pt != null) {
				MKPlanNode enNode = (MKPlanNode) endPosition_et.getTag();
				String endPlace = endPosition_et.getText().toString();
				if (enNode != null && enNode.pt != null
						|| !TextUtils.isEmpty(endPlace)) {
					if (endPlace.equals("当前位置")) {
						try {
							int centerWd = (int) (Float.parseFloat(globalApplication.wd) * 1E6);
							int centerJd = (int) (Float.parseFloat(globalApplication.jd) * 1E6);
							GeoPoint tmpPoint = new GeoPoint(centerWd, centerJd);
							enNode = new MKPlanNode();
							enNode.pt = tmpPoint;
						} catch (NumberFormatException e1) {
						}
					}
					if (enNode != null && enNode.pt != null) {
						isSearch = true;
						// Mode tags are Booleans set by the mode images; a null tag counts as
						// false.
						if (Boolean.parseBoolean((busRoute_iv.getTag() == null) ? "false"
								: busRoute_iv.getTag().toString())) {
							mSearch.transitSearch(globalApplication.cityName,
									stNode, enNode);
						} else if (Boolean
								.parseBoolean((carRoute_iv.getTag() == null) ? "false"
										: carRoute_iv.getTag().toString())) {
							mSearch.drivingSearch(globalApplication.cityName,
									stNode, globalApplication.cityName, enNode);
						} else if (Boolean
								.parseBoolean((footRoute_iv.getTag() == null) ? "false"
										: footRoute_iv.getTag().toString())) {
							mSearch.walkingSearch(globalApplication.cityName,
									stNode, globalApplication.cityName, enNode);
						} else {
							// No mode chosen: nothing is searched and the caller keeps the search
							// button visible.
							Toast.makeText(context, "请选择出行方式",
									Toast.LENGTH_SHORT).show();
							return false;
						}
					} else {// 获取终点坐标的结果
						// End lacks coordinates: its text is looked up and the chooser result
						// resumes this method.
						autoText = endPosition_et;
						mSearch.poiSearchInCity(globalApplication.cityName,
								endPlace);
					}
				} else {
					// An empty end field returns false with only a prompt.
					Toast.makeText(context, "请输入终点位置", Toast.LENGTH_SHORT)
							.show();
				}
			} else {// 获取起点坐标的结果
				autoText = startPosition_et;
				mSearch.poiSearchInCity(globalApplication.cityName, startPlace);
			}
		} else {
			Toast.makeText(context, "请输入开始位置", Toast.LENGTH_SHORT).show();
		}
		return isSearch;
	}

	/**
	 * 初始化中心点
	 */
	private void initCenterPoint() {
		// Uses the payload's "jd" and "wd" only when both are non-empty; otherwise both come from
		// the application's stored location, for example "116.4" becomes 116400000 microdegrees.
		String centerJdStr = null;
		String centerWdStr = null;
		try {
			centerJdStr = resObj.has("jd") ? resObj.getString("jd") : null;
			centerWdStr = resObj.has("wd") ? resObj.getString("wd") : null;
		} catch (JSONException e) {
		}
		if (TextUtils.isEmpty(centerJdStr) || TextUtils.isEmpty(centerWdStr)) {
			centerJdStr = globalApplication.jd;
			centerWdStr = globalApplication.wd;
		}
		int centerWd = (int) (Float.parseFloat(centerWdStr) * 1E6);
		int centerJd = (int) (Float.parseFloat(centerJdStr) * 1E6);
		mCenterPoint = new GeoPoint(centerWd, centerJd);
	}

	/**
	 * Route field that the most recent endpoint place search should fill; set just before
	 * poiSearchInCity is called.
	 */
	private AutoCompleteTextView autoText;

	/**
	 * MKSearch reports results through one listener, so every callback uses shared fields to know
	 * what the search was for. Results are requested in pages of up to 50 places.
	 */
	private void initMapSearche() {
		mSearch = new MKSearch();
		MKSearch.setPoiPageCapacity(50);
		mSearch.init(globalApplication.bMapManager, new MKSearchListener() {

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				// 错误号可参考MKEvent中的定义
				if (error == 0 && res != null) {
					// Each place becomes a name/address row for the two-line list layout.
					final ArrayList<MKPoiInfo> allPoiList = res.getAllPoi();
					if (allPoiList != null && allPoiList.size() != 0) {
						final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>(
								allPoiList.size());
						for (MKPoiInfo mkPoiInfo : allPoiList) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("name", mkPoiInfo.name);
							map.put("address", mkPoiInfo.address);
							data.add(map);
						}
						final SimpleAdapter adapter = new SimpleAdapter(
								context, data, R.layout.simple_list_item2,
								new String[] { "name", "address" }, new int[] {
										R.id.text1_tv, R.id.text2_tv });

						if (searchType == 0) {
							String title = "";
							// The dialog title follows which route field autoText points at,
							// compared by identity.
							if (startPosition_et == autoText) {
								title = "起始位置";
							} else if (endPosition_et == autoText) {
								title = "终点位置";
							}
							new AlertDialog.Builder(context)
									.setAdapter(
											adapter,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The text is set before the tag because a focused
													// field's watcher would drop a tag set earlier;
													// searchRoute then continues with the next endpoint
													// or issues the route search.
													HashMap<String, String> item = data
															.get(which);
													autoText.setText(item
															.get("name")
															+ " "
															+ item.get("address"));
													MKPlanNode tag = new MKPlanNode();
													tag.pt = allPoiList
															.get(which).pt;
													autoText.setTag(tag);
													searchRoute();
													dialog.dismiss();
												}
											}).setTitle(title).show();
						} else if (searchType == 1) {// 自动提示
							autoText.setAdapter(adapter);
						} else if (searchType == 2) {// 本页面内搜索
							// In-page search: the picked place is animated to and pinned over the
							// existing pins.
							new AlertDialog.Builder(context).setAdapter(
									adapter,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MKPlanNode tag = new MKPlanNode();
											tag.pt = allPoiList.get(which).pt;
											mMapController.animateTo(tag.pt);
											installOnePoint(tag.pt,
													allPoiList.get(which).name);
											dialog.dismiss();
										}
									}).setTitle("可能位置").show();
						}
					}
				} else {
					// An empty result list shows nothing; only an error code or a null result
					// shows this message.
					Toast.makeText(context, "抱歉，未找到结果，请检查起始位置",
							Toast.LENGTH_SHORT).show();
				}
			}

			// The button and spinner are restored first so they come back on failure as well. Only
			// the first route of the first plan is drawn, and tapping its first or last item, the
			// two endpoints, reopens the panel.
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				searchRoute_ibtn.setVisibility(View.VISIBLE);
				progress_msg.setVisibility(View.GONE);
				// error 表示错误号
				if (error == 0 && res != null) {
					if (routeSearche_layout.getVisibility() == View.VISIBLE) {
						routeSearche_layout.setVisibility(View.GONE);
					}
					if (routeOverlay != null) {
						mMapView.getOverlays().remove(routeOverlay);
					}
					final MyRouteOverlay _routeOverlay = new MyRouteOverlay(
							MapViewActivity.this, mMapView);
					_routeOverlay.setData(res.getPlan(0).getRoute(0));
					routeOverlay = _routeOverlay;
					mMapView.getOverlays().add(_routeOverlay);
					mMapView.invalidate();
					mMapView.getController().animateTo(res.getStart().pt);
					_routeOverlay
							.setOnItemClickListener(new MyRouteOverlay.OnItemClickListener() {

								@Override
								public void onItemClick(int index) {
									if ((index == 0 || index == _routeOverlay
											.size() - 1)
											&& routeSearche_layout
													.getVisibility() == View.GONE) {
										routeSearche_layout
												.setVisibility(View.VISIBLE);
									}
								}
							});
				} else {
					Toast.makeText(context, "抱歉，未找到结果，请检查起始位置",
							Toast.LENGTH_SHORT).show();
				}
			}

			// Transit results draw the whole first plan through MyTransitOverlay, with the same
			// endpoint tap rule as driving.
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
				searchRoute_ibtn.setVisibility(View.VISIBLE);
				progress_msg.setVisibility(View.GONE);
				// 返回公交搜索结果
				if (error == 0 && res != null) {
					if (routeSearche_layout.getVisibility() == View.VISIBLE) {
						routeSearche_layout.setVisibility(View.GONE);
					}
					if (routeOverlay != null) {
						mMapView.getOverlays().remove(routeOverlay);
					}
					final MyTransitOverlay _routeOverlay = new MyTransitOverlay(
							MapViewActivity.this, mMapView);
					_routeOverlay.setData(res.getPlan(0));
					routeOverlay = _routeOverlay;
					mMapView.getOverlays().add(_routeOverlay);
					mMapView.invalidate();
					mMapView.getController().animateTo(res.getStart().pt);
					_routeOverlay
							.setOnItemClickListener(new MyTransitOverlay.OnItemClickListener() {

								@Override
								public void onItemClick(int index) {
									if ((index == 0 || index == _routeOverlay
											.size() - 1)
											&& routeSearche_layout
													.getVisibility() == View.GONE) {
										routeSearche_layout
												.setVisibility(View.VISIBLE);
									}
								}
							});
				} else {
					Toast.makeText(context, "抱歉，未找到结果，请检查起始位置",
							Toast.LENGTH_SHORT).show();
				}
			}

			// Walking results are handled exactly like driving results.
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
				searchRoute_ibtn.setVisibility(View.VISIBLE);
				progress_msg.setVisibility(View.GONE);
				// 返回步行搜索结果
				if (error == 0 && res != null) {
					if (routeSearche_layout.getVisibility() == View.VISIBLE) {
						routeSearche_layout.setVisibility(View.GONE);
					}
					if (routeOverlay != null) {
						mMapView.getOverlays().remove(routeOverlay);
					}
					final MyRouteOverlay _routeOverlay = new MyRouteOverlay(
							MapViewActivity.this, mMapView);
					_routeOverlay.setData(res.getPlan(0).getRoute(0));
					routeOverlay = _routeOverlay;
					mMapView.getOverlays().add(_routeOverlay);
					mMapView.invalidate();
					mMapView.getController().animateTo(res.getStart().pt);
					_routeOverlay
							.setOnItemClickListener(new MyRouteOverlay.OnItemClickListener() {

								@Override
								public void onItemClick(int index) {
									if ((index == 0 || index == _routeOverlay
											.size() - 1)
											&& routeSearche_layout
													.getVisibility() == View.GONE) {
										routeSearche_layout
												.setVisibility(View.VISIBLE);
									}
								}
							});
				} else {
					Toast.makeText(context, "抱歉，未找到结果，请检查起始位置",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {

			}
		});
	}

	/**
	 * Returning false from the touch listener lets the map still pan and zoom. The first touch on
	 * a dialog-style page enlarges the window to full height.
	 */
	protected void setEvent() {
		mMapView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (dialogStyle) {
					dialogStyle = false;
					setDialogStyle();
				}
				routeSearche_layout.setVisibility(View.GONE);
				return false;
			}
		});
		showRoute_ibtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				routeSearche_layout.setVisibility(View.VISIBLE);
			}
		});
		// searchType 2 sends the place search result to the pick-and-pin dialog.
		searchPosition_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable postion = position_autoText.getText();
				if (TextUtils.isEmpty(postion)) {
					Toast.makeText(context, "请输入查询信息", Toast.LENGTH_SHORT)
							.show();
				} else {
					searchType = 2;
					mSearch.poiSearchInCity(globalApplication.cityName,
							postion.toString());
				}
			}
		});
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				globalApplication.stopSound();
				finish();
			}
		});
		home_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				globalApplication.stopSound();
				globalApplication.skipMain();
				finish();
			}
		});
		// Recentres on mCenterPoint, the payload point or the stored location fixed at start-up.
		auto_pos_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.setCenter(mCenterPoint);
			}
		});
	}

	/**
	 * 初始化地图
	 */
	protected void initMap() {
		// A single BMapManager is kept on the application object and created only the first time
		// any page needs it; onResume and onPause start and stop it.
		if (globalApplication.bMapManager == null) {
			globalApplication.bMapManager = new BMapManager(getApplication());
			globalApplication.bMapManager.init(
					getResources().getString(R.string.baidumap_key),
					globalApplication.new MyGeneralListener());
		}
		super.initMapActivity(globalApplication.bMapManager);
		mMapView.setBuiltInZoomControls(false);
		mMapController = mMapView.getController();
		// 显示地图的等级
		mMapController.setZoom(16);
		// 使mMapView在缩放时实时重绘
		mMapView.setDrawOverlayWhenZooming(true);
		// On ACTION_DOWN any expanded popup is collapsed and its references cleared, so the next
		// tap on a pin expands it again.
		mMapView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 点击地图时隐藏打开的pop
					if (routeSearche_layout.getVisibility() == View.VISIBLE) {
						routeSearche_layout.setVisibility(View.GONE);
					}
					if (_pop_layout != null) {// 如果原来有打开的，需要关闭
						_pop_layout.setTag(null);
						_routeSearch_ibtn.setVisibility(View.GONE);
						_rimSearch_ibtn.setVisibility(View.GONE);
						_pop_bg.setBackgroundDrawable(null);
						_pop_layout = null;
						_routeSearch_ibtn = null;
						_rimSearch_ibtn = null;
						_pop_bg = null;
					}
				}
				return false;
			}
		});

	}

	/**
	 * 显示当前页面的坐标点
	 */
	protected void showNowPageMapPoint() {
		// Clears every overlay before rebuilding: the centre dot first, then the result pins, then
		// the polyline.
		mMapController.setCenter(mCenterPoint);
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(
				new MapCenterItemOverlay(context, markerCenter,
						new OverlayItem(mCenterPoint, "中心点", "中心点")));
		List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		int i;
		GeoPoint geoPoint;
		if (points != null && points.length() > 0) {
			for (i = 0; i < points.length(); i++) {
				try {
					JSONObject jobj = points.getJSONObject(i);
					// A point missing "wd" or "jd" falls back to the application's stored
					// coordinate, for example a missing "wd" with stored "30.5" gives latitude
					// 30500000.
					geoPoint = new GeoPoint(
							(int) (Double
									.parseDouble((jobj.has("wd")) ? jobj
											.getString("wd") : globalApplication.wd) * 1E6),
							(int) (Double
									.parseDouble((jobj.has("jd")) ? jobj
											.getString("jd") : globalApplication.jd) * 1E6));
					// The snippet is the point's index as text, "0", "1" and so on; the popup
					// starts with it as its tag.
					mGeoList.add(new OverlayItem(geoPoint,
							(jobj.has("descHeader")) ? jobj.getString(
									"descHeader").trim() : "中心点", i + ""));
					// A lone pin without coordinates gets the stored location written back into
					// its JSON, so its popup's route and nearby buttons can read "jd" and "wd".
					if (points.length() == 1 && (!jobj.has("wd") || !jobj.has("jd"))) {// 不存在坐标，需手动添加中心点的坐标
						jobj.put("jd", globalApplication.jd);
						jobj.put("wd", globalApplication.wd);
						jobj.put("descHeader", "中心点");
					}
				} catch (Exception e) {
				}
			}
			// 结果坐标点图标
			mMapView.getOverlays().add(
					new MyItemOverlay(markerLocationNail, mGeoList, points));
		}
		// mGeoList is reused, so ItemOverlayLine receives the result pins followed by the polyline
		// points.
		if (polyPoints != null && polyPoints.length() > 0) {
			for (i = 0; i < polyPoints.length(); i++) {
				try {
					JSONObject jobj = polyPoints.getJSONObject(i);
					geoPoint = new GeoPoint((int) (Double.parseDouble(jobj
							.getString("wd")) * 1E6),
							(int) (Double.parseDouble(jobj.getString("jd")) * 1E6));
					mGeoList.add(new OverlayItem(geoPoint, "i".trim(), "i"));
				} catch (Exception e) {
				}
			}
			mMapView.getOverlays().add(
					new ItemOverlayLine(context, mMapView, markerLocationNail,
							mGeoList));
		}
		mMapView.invalidate();
	}

	/**
	 * 增加单个坐标点显示
	 * 
	 * @param geoPoint
	 * @param desc
	 */
	private void installOnePoint(GeoPoint geoPoint, String desc) {
		// Builds a one-element array in the same "jd"/"wd"/"descHeader" form as points, so the
		// popup handlers read it the same way; for example longitudeE6 116400000 becomes 116.4.
		JSONArray jarr = new JSONArray();
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("jd", geoPoint.getLongitudeE6() / 1E6);
			jobj.put("wd", geoPoint.getLatitudeE6() / 1E6);
			jobj.put("descHeader", desc);
		} catch (JSONException e) {
			return;
		}
		jarr.put(jobj);

		List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		mGeoList.add(new OverlayItem(geoPoint, desc, desc));
		// Added on top of the existing overlays, so earlier pins stay visible.
		mMapView.getOverlays().add(new MyItemOverlay(markerLocationNail,
				mGeoList, jarr));
		mMapView.invalidate();
	}

	/**
	 * The window background resource id comes from the application's "currentWindowBg" value;
	 * onResume calls this only when that value is positive.
	 */
	protected void setWindowBg() {
		getWindow()
				.setBackgroundDrawableResource(
						globalApplication.getInt("currentWindowBg"));
	}

	/**
	 * Anchors the window to the screen bottom. In dialog style, with a 1300 px screen, the offset
	 * is 130 px and the height 1300 * 8 / 13 = 800 px with the top bar hidden; otherwise the
	 * height is the screen minus the status bar and the top bar shows.
	 */
	protected void setDialogStyle() {
		Window window = getWindow();
		LayoutParams layoutParams = getWindow().getAttributes();
		window.setGravity(Gravity.BOTTOM);
		if (dialogStyle) {
			layoutParams.y = (int) (globalApplication.screenHPx * 0.1);
			extraHeight = layoutParams.y;
			// 高度
			window.setLayout(globalApplication.screenWPx,
					globalApplication.screenHPx * 8 / 13);
		} else {
			layoutParams.y = 0;
			extraHeight = layoutParams.y;
			// 高度
			window.setLayout(globalApplication.screenWPx,
					globalApplication.screenHPx
							- globalApplication.statusBarHeight);
		}
		if (dialogStyle) {
			if (top_bar != null) {
				top_bar.setVisibility(View.GONE);
			}
		} else {
			if (top_bar != null) {
				top_bar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press records its time and calls serverThread on the application object.
		globalApplication.saveByStore("lastKeyUpTime",
				System.currentTimeMillis());
		globalApplication.serverThread();
		// Back first closes an open route panel and consumes the key; otherwise the default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& routeSearche_layout.getVisibility() == View.VISIBLE) {
			routeSearche_layout.setVisibility(View.GONE);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void finish() {
		globalApplication.stopSound();
		mMapView.removeAllViews();
		String className = getClass().getName();
		globalApplication.removeActivity(className);
		super.finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// isExcuteSearch is set only in initPage and cleared here, so the route search runs
		// once, the first time the window gains focus.
		if (hasFocus && isExcuteSearch) {
			isExcuteSearch = false;
			searchRoute();
		}
	}

	/**
	 * Outside dialog style, touches reaching the activity are consumed. In dialog style a touch
	 * above the window closes to the main page, one inside the window enlarges it, and one below
	 * the window's height is mapped to screen coordinates and tested against the main page's
	 * button rectangles.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dialogStyle) {
			return true;
		}
		int y = (int) event.getY();
		if (y < 0) {// 弹出框范围以外，则执行关闭动作
			globalApplication.stopSound();
			globalApplication.skipMain();
			finish();
			return true;
		} else {
			int x = (int) event.getX();
			// leny is the dialog window height set in setDialogStyle.
			int leny = globalApplication.screenHPx * 8 / 13;
			if (y > leny) {// 检查点击了哪个按钮，主页通过对应关系重新创建
				// Adds the window's top position on screen, 0.9 of the screen height minus the
				// window height; with a 1300 px screen the top is 1170 - 800 = 370, so y = 850
				// maps to 1220.
				int tmpy = y
						+ (int) (globalApplication.screenHPx * 0.9 - leny);
				if (globalApplication.imageSpeechRect != null
						&& globalApplication.imageSpeechRect.contains(x, tmpy)) {
					// The matched button name is stored under "mainExcute" for the main page; with
					// no match the page still returns to the main page.
					globalApplication.put("mainExcute", "imageSpeech");
				} else if (globalApplication.btn_SpeechRect != null
						&& globalApplication.btn_SpeechRect
								.contains(x, tmpy)) {
					globalApplication.put("mainExcute", "btn_Speech");
				} else if (globalApplication.camera_ivRect != null
						&& globalApplication.camera_ivRect.contains(x, tmpy)) {
					globalApplication.put("mainExcute", "camera_iv");
				} else if (globalApplication.ivComposerRect != null
						&& globalApplication.ivComposerRect.contains(x, tmpy)) {
					globalApplication.put("mainExcute", "ivComposer");
				}
				globalApplication.stopSound();
				globalApplication.skipMain();
				finish();
			} else {
				dialogStyle = false;
				setDialogStyle();
			}
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onResume() {
		// Restarting the shared map manager here pairs with the stop in onPause.
		globalApplication.saveByStore("lastKeyUpTime",
				System.currentTimeMillis());
		globalApplication.serverThread();
		if (globalApplication.bMapManager != null) {
			globalApplication.bMapManager.start();
		}
		if (globalApplication.getInt("currentWindowBg") > 0) {
			setWindowBg();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (globalApplication.bMapManager != null) {
			globalApplication.bMapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Pins whose items are matched by index to the JSON objects in points. createItem, called by
	 * populate, inflates a popup for each pin and anchors it to the map at the pin's point, so the
	 * popups serve as the visible labels. The first tap on a popup expands it with a grey
	 * background and route and nearby buttons, and a second tap opens the detail page when
	 * canClick allows.
	 */
	protected class MyItemOverlay extends ItemizedOverlay<OverlayItem>
			implements GestureDetector.OnGestureListener {
		private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
		private Drawable marker;
		private JSONArray points;

		/**
		 * Leaves the item list empty and points null, so populate creates no items.
		 */
		public MyItemOverlay(Drawable marker, OverlayItem overlayItem) {
			super(boundCenterBottom(marker));
			this.marker = marker;
			populate();
		}

		/**
		 * geoList and points must share ordering, since createItem reads points by the item's
		 * index.
		 */
		public MyItemOverlay(Drawable marker, List<OverlayItem> geoList,
				JSONArray points) {
			super(boundCenterBottom(marker));
			this.marker = marker;
			mGeoList = geoList;
			this.points = points;
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
			boundCenterBottom(marker);
		}

		@Override
		protected OverlayItem createItem(final int i) {
			final View mPopView = LayoutInflater.from(context).inflate(
					R.layout.util_popview, null);

			final LinearLayout pop_layout = (LinearLayout) mPopView
					.findViewById(R.id.pop_layout);
			TextView resultTV = (TextView) mPopView
					.findViewById(R.id.resultTV);
			final ImageButton routeSearch_ibtn = (ImageButton) mPopView
					.findViewById(R.id.routeSearch_ibtn);
			final ImageButton rimSearch_ibtn = (ImageButton) mPopView
					.findViewById(R.id.rimSearch_ibtn);
			final View pop_bg = mPopView.findViewById(R.id.pop_bg);

			final OverlayItem overlayItem = mGeoList.get(i);
			resultTV.setText(overlayItem.getTitle());
			// The tag starts as the index text, which parses as false, so the first tap expands;
			// true marks the expanded state and a collapse resets it to null.
			pop_layout.setTag(overlayItem.getSnippet());
			pop_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a different pin collapses the one recorded in the activity's _pop_*
					// fields and records this popup instead.
					if (_pop_layout != pop_layout) {
						if (_pop_layout != null) {// 如果原来有打开的，需要关闭
							_pop_layout.setTag(null);
						}
						if (_routeSearch_ibtn != null) {
							_routeSearch_ibtn.setVisibility(View.GONE);
						}
						if (_rimSearch_ibtn != null) {
							_rimSearch_ibtn.setVisibility(View.GONE);
						}
						if (_pop_bg != null) {
							_pop_bg.setBackgroundDrawable(null);
						}
						_pop_layout = pop_layout;
						_routeSearch_ibtn = routeSearch_ibtn;
						_rimSearch_ibtn = rimSearch_ibtn;
						_pop_bg = pop_bg;
					}
					JSONObject _jobj = null;
					try {
						// The JSON object with the same index as this item; stays null when points
						// has no such entry.
						_jobj = points.getJSONObject(i);
					} catch (JSONException e2) {
					}
					final JSONObject jobj = _jobj;
					Object t = pop_layout.getTag();
					if (t != null && Boolean.parseBoolean(t.toString())) {
						// 已展开时再次点击，进入详情
						if (canClick) {
							IntentUtil.startIntentBySkip(context,
									jobj.toString());
						}
					} else {
						pop_layout.setTag(true);
						routeSearch_ibtn.setVisibility(View.VISIBLE);
						rimSearch_ibtn.setVisibility(View.VISIBLE);
						pop_bg.setBackgroundColor(Color.GRAY);
						// 设置路线查询事件
						routeSearch_ibtn
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The first press opens the panel; when the payload
										// prefilled the route, the press stops there and keeps the
										// given start and end.
										if (routeSearche_layout.getVisibility() == View.GONE) {
											routeSearche_layout
													.setVisibility(View.VISIBLE);
											if (isSESearch) {
												return;
											}
										}
										boolean isStartNode = false;
										try {
											if (TextUtils
													.isEmpty(globalApplication.jd)
													|| TextUtils
															.isEmpty(globalApplication.wd)) {
												// Without a stored location the start field gets the
												// stored address text with no tag, so searchRoute
												// will look it up.
												startPosition_et
														.setText(globalApplication.address);
											} else {
												MKPlanNode startNode = new MKPlanNode();
												startNode.pt = new GeoPoint(
														(int) (Float
																.parseFloat(globalApplication.wd) * 1E6),
														(int) (Float
																.parseFloat(globalApplication.jd) * 1E6));
												startPosition_et
														.setTag(startNode);
												startPosition_et
														.setText("当前位置");
												isStartNode = true;
											}
											// The end coordinates come from this pin's JSON, and
											// its "address" is preferred over "descHeader" as the
											// shown text.
											MKPlanNode endNode = new MKPlanNode();
											endNode.pt = new GeoPoint(
													(int) (Float
															.parseFloat(jobj
																	.getString("wd")) * 1E6),
													(int) (Float
															.parseFloat(jobj
																	.getString("jd")) * 1E6));
											endPosition_et.setTag(endNode);
											endPosition_et
													.setText(jobj
															.has("address") ? jobj
															.getString("address")
															: jobj.getString("descHeader"));
										} catch (Exception e) {
											e.printStackTrace();
										}

										// When the start is the current location, the travel mode
										// is preselected by distance from ComUtil.getDistatce:
										// below 1 walking, above 100 driving, otherwise bus; for
										// example 0.5 selects walking, 20 bus and 150 driving.
										if (isStartNode) {
											try {
												double distatce = ComUtil
														.getDistatce(
																Double.parseDouble(globalApplication.wd),
																Double.parseDouble(globalApplication.jd),
																Double.parseDouble(jobj
																		.getString("wd")),
																Double.parseDouble(jobj
																		.getString("jd")));
												if (distatce < 1) {
													carRoute_iv
															.setBackgroundDrawable(null);
													carRoute_iv.setTag(false);
													busRoute_iv
															.setBackgroundDrawable(null);
													busRoute_iv.setTag(false);
													footRoute_iv
															.setBackgroundColor(Color.GRAY);
													footRoute_iv.setTag(true);
												} else if (distatce > 100) {
													footRoute_iv
															.setBackgroundDrawable(null);
													footRoute_iv.setTag(false);
													busRoute_iv
															.setBackgroundDrawable(null);
													busRoute_iv.setTag(false);
													carRoute_iv
															.setBackgroundColor(Color.GRAY);
													carRoute_iv.setTag(true);
												} else {
													footRoute_iv
															.setBackgroundDrawable(null);
													footRoute_iv.setTag(false);
													carRoute_iv
															.setBackgroundDrawable(null);
													carRoute_iv.setTag(false);
													busRoute_iv
															.setBackgroundColor(Color.GRAY);
													busRoute_iv.setTag(true);
												}
											} catch (NumberFormatException e) {
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
						// 设置周边查询事件
						rimSearch_ibtn
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Sends the pin's coordinates and city (the pin's own
										// "cityName" or the stored one) as the condition of a
										// "pubgpsinfo" request; a JSON failure leaves the
										// condition partly filled.
										JSONObject condition = null;
										try {
											condition = new JSONObject();
											condition.put("jd",
													jobj.getDouble("jd"));
											condition.put("wd",
													jobj.getDouble("wd"));
											condition
													.put("cityName",
															jobj.has("cityName") ? jobj
																	.getString("cityName")
																	: globalApplication.cityName);
										} catch (JSONException e1) {
											e1.printStackTrace();
										}

										JSONObject reqJson = globalApplication
												.getComReqJson("pubgpsinfo",
														"aibang", "", condition,
														"keyword");
										HashMap<String, Object> params = new HashMap<String, Object>();
										params.put("reqJson", reqJson);
										SearchReqTask task = new SearchReqTask(
												"common/generalPage.action",
												context, params);
										// Runs asynchronously; a non-empty reply's "resJson"
										// string is passed to IntentUtil.startIntentBySkip.
										task.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

											@Override
											public void loadComplete(
													String jsonResult) {
												if (TextUtils
														.isEmpty(jsonResult)) {
													Toast.makeText(context,
															"返回结果为空!",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													try {
														JSONObject jobj = new JSONObject(
																jsonResult);
														IntentUtil
																.startIntentBySkip(
																		context,
																		jobj.getString("resJson"));
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}

										});
										task.execute();
									}
								});
					}
				}
			});
			// The popup is added first and then repositioned so it sits bottom-centre on the pin's
			// map point.
			mMapView.addView(mPopView, new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
			mMapView.updateViewLayout(
					mPopView,
					new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, overlayItem.getPoint(),
							MapView.LayoutParams.BOTTOM_CENTER));
			return mGeoList.get(i);
		}

		@Override
		public int size() {
			return mGeoList.size();
		}

		/**
		 * Marker taps are not handled; clicks are handled by the popup views.
		 */
		@Override
		protected boolean onTap(int i) {
			return false;
		}

		@Override
		public boolean onTap(GeoPoint arg0, MapView arg1) {
			return super.onTap(arg0, arg1);
		}

		/**
		 * Every touch goes to the gesture detector, whose callbacks below all return false, so the
		 * overlay does not consume touches and the map keeps receiving them.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent me, MapView mapView) {
			return gestureDetector.onTouchEvent(me);
		}

		private GestureDetector gestureDetector = new GestureDetector(this);

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}
	}

}
