/*
 * Shows a result page in a WebView, built from the "allJsonResult" JSON in the launching intent's
 * extras, with a bottom toolbar to move through history, refresh, save and share the page.
 * onCreate calls getViewFromPage, initPage and setEvent in that order. initPage configures the
 * WebView and derives url, appNum and content from the JSON, then hands the load to LoadTask so
 * the WebView is driven from onPostExecute. content keeps the starting URL and is what the save
 * and share buttons send, while url is overwritten by each finished page. A vertical drag of more
 * than 10 pixels hides the condition bar, and showCondition_btn brings it back.
 */
package com.dalmelio.paipaikan.page;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.page.position.AddPositionActivity;
import com.dalmelio.paipaikan.page.user.UserLogonActivity;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.task.SearchReqTask;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPageActivity extends BaseControlActivity{
	
	/**
	 * Starts as the resolved result URL, then is replaced in onPageFinished by the URL of each
	 * page that finishes loading.
	 */
	private String url;
	/**
	 * Taken from the result JSON, falling back to "ppkpubweb" when that key is missing or empty;
	 * sent with each save request.
	 */
	private String appNum;
	/**
	 * Set once in initPage to the resolved starting URL, so later navigation inside the WebView
	 * does not change what is saved or shared.
	 */
	private String content;
	/**
	 * Parsed from the stored "personInfo" string on the first save click and reused on later
	 * clicks; stays null if nothing is stored or the parse fails.
	 */
	private JSONObject userInfoJobj;
	
	private ImageButton back_ibtn;
	private ImageButton previous_ibtn;
	private ImageButton collect_ibtn;
	private ImageButton share_ibtn;
	private ImageButton refresh_ibtn;
	
	/**
	 * dispatchTouchEvent only looks for drags while this is true.
	 */
	protected boolean isconditionBarShow = true;
	
	protected LinearLayout condition_bar;
	/** 显示查询条件的按钮 **/
	private ImageButton showCondition_btn;
	/** 条件说明 tips **/
	private TextView condition_tips;
	
	private ProgressBar progress;

	private WebView webView;
	private WebSettings ws;
	
	/**
	 * Replaced by the parsed "allJsonResult" extra; the map button's listener reads it when
	 * clicked.
	 */
	private JSONObject resObj = new JSONObject();
	
	// 坐标
	private float startY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of the calls below matters: initPage and setEvent use the views that
		// getViewFromPage looks up.
		setContentView(R.layout.util_webview_new);
		// 从页面获取控件
		getViewFromPage();
		// 初始化页面
		initPage();
		// 设置事件
		setEvent();
	}
	
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		
		webView = (WebView) findViewById(R.id.webview);
		progress = (ProgressBar) findViewById(R.id.progress_bar);
		condition_bar = (LinearLayout) findViewById(R.id.condition_bar);
		if (condition_bar != null) {
			condition_bar.setBackgroundResource(R.drawable.store_item_bg);
		}
		condition_tips = (TextView) findViewById(R.id.condition_tips);
		back_ibtn = (ImageButton) findViewById(R.id.back_ibtn);
		previous_ibtn = (ImageButton) findViewById(R.id.previous_ibtn);
		collect_ibtn = (ImageButton) findViewById(R.id.collect_ibtn);
		share_ibtn = (ImageButton) findViewById(R.id.share_ibtn);
		refresh_ibtn = (ImageButton) findViewById(R.id.refresh_ibtn);
		showCondition_btn = (ImageButton) findViewById(R.id.showCondition_btn);
	}
	
	private void setStyle() {
		// Dialog style starts with both the condition bar and its show button hidden.
		if (dialogStyle) {
			isconditionBarShow = false;
			showCondition_btn.setVisibility(View.GONE);
			condition_bar.setVisibility(View.GONE);
		}
	}
		
	@SuppressWarnings("deprecation")
	@Override
	protected void initPage() {
		super.initPage();		
		setStyle();
		title.setText("结果页面");
		
		ws = webView.getSettings();

		ws.setAllowFileAccess(true);// 设置允许访问文件数据
		// File access stays on, but from API 16 on, scripts in file: pages cannot read other files
		// or other origins.
		if (Build.VERSION.SDK_INT >= 16) {
			ws.setAllowFileAccessFromFileURLs(false);
			ws.setAllowUniversalAccessFromFileURLs(false);
		}

		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(true);// 支持缩放
		ws.setBuiltInZoomControls(true);// 设置内置的缩放控件
		ws.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。
		ws.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
		
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// Below API 11 the built-in zoom buttons are hidden by reflection; any exception is
		// ignored, so the page still loads with the buttons visible.
		if (Build.VERSION.SDK_INT < 11) {
			try {
				setZoomControlGone(webView);
			} catch (Exception e) {

			}
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http and https links stay in this WebView; any other scheme goes to the system
				// as an ACTION_VIEW intent, and the click is ignored if nothing handles it.
				// Returning true in both cases keeps the WebView from loading the link by itself.
				if (isWebUrl(url)) {
					webView.loadUrl(url);// 防止点击链接时用系统浏览器处理
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					} catch (RuntimeException e) {
					}
				}
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress bar is shown when each page starts and hidden again in
				// onPageFinished.
				if (progress != null && !progress.isShown()) {
					progress.setVisibility(View.VISIBLE);
				}
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, WebPageActivity.this.url);
				
				// Redirects and followed links update url here, so it tracks the page on screen.
				WebPageActivity.this.url = url;
				if (progress != null && progress.isShown()) {
					progress.setVisibility(View.GONE);
				}
			}

		});
		
		// Nothing is loaded unless the extras contain "allJsonResult".
		Bundle bundle = this.getIntent().getExtras();
		if (bundle.containsKey("allJsonResult")) {
			// Any exception here, such as a missing "resultUrl", is swallowed; url then keeps its
			// prior value (null on first creation) and is still passed to loadUrl below.
			try {
				String allJsonResult = bundle.getString("allJsonResult");
				resObj = new JSONObject(allJsonResult);
				String _appNum = null;
				if (resObj.has("appNum")) {
					_appNum = resObj.getString("appNum");
				}
				if (TextUtils.isEmpty(_appNum)) {
					appNum = "ppkpubweb";
				} else {
					appNum = _appNum;
				}
				String mapStyle = "";
				if (resObj.has("mapStyle")) {
					mapStyle = resObj.getString("mapStyle");
				}
				// A non-empty "mapStyle" adds a top button that opens MapViewActivity with the
				// same JSON.
				if (!TextUtils.isEmpty(mapStyle)) {// 跳转到地图查看查询结果
					setTopOperateEvent(1, "地图", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									MapViewActivity.class);
							intent.putExtra("allJsonResult",
									resObj.toString());
							startActivity(intent);
						}
					});
				}

				url = resObj.getString("resultUrl");
				if (!url.startsWith("http:") && !url.startsWith("https:")) {
					// A relative resultUrl is resolved against the server and given the request
					// parameters. For example, "a/b.jsp" becomes serverUrl +
					// "a/b.jsp?reqJson=<URL-encoded reqJson>&apikey=<apikey>". Absolute http/https
					// urls are used unchanged.
					url = globalApplication.serverUrl + url + "?reqJson="+ URLEncoder.encode(resObj.getString("reqJson"), "UTF-8") + "&apikey=" + Constant.apikey;
				}
				this.content = url;
				
				condition_tips.setText(resObj.has("tips") ? resObj.getString("tips") : "");
			} catch (Exception e) {
			}
			// postData is read only when a method extra is present; with no method it stays "" and
			// LoadTask does a plain load.
			String method = bundle.getString("method");
			String postData = "";
			if (!TextUtils.isEmpty(method)) {
				postData = bundle.getString("postData");
			}
			this.loadUrl(this.webView, url, method, postData);
		}

	}
	
	/**
	 * Defers the load to LoadTask so the WebView call runs in onPostExecute on the UI thread.
	 */
	private void loadUrl(WebView webView, String url, String method, String postData) {
		new LoadTask().execute(url, method, postData);
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * 自定义下载监听器
	 * 将下载链接交给系统打开
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {  
	      
        @Override  
        public void onDownloadStart(String url, String userAgent,  
                String contentDisposition, String mimetype, long contentLength) {  
            Uri uri = Uri.parse(url);  
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
            startActivity(intent);  
              
        }  
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Drags are tracked only outside dialog style while the bar is shown. ACTION_DOWN records
		// startY and ACTION_UP compares against it: down at 300 and up at 315 gives 15, above 10,
		// so the bar hides and showCondition_btn appears, while up at 305 gives 5 and nothing
		// changes.
		if (dialogStyle) {
			
		} else {			
			if (isconditionBarShow) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					startY = ev.getY();
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					if (ev.getY() - startY > 10 || ev.getY() - startY < -10) { // 有相对移动
						isconditionBarShow = false;
						showCondition_btn.setVisibility(View.VISIBLE);
						condition_bar.setVisibility(View.GONE);		
					}
				}
			}
		}
		// In dialog style each touch keeps the show button hidden and sets the condition bar
		// visible, so the bar that setStyle hid appears on the first touch.
		if (dialogStyle) {
			isconditionBarShow = false;
			showCondition_btn.setVisibility(View.GONE);
			condition_bar.setVisibility(View.VISIBLE);
		}
		// Every event still goes to super, so scrolling and clicks in the WebView work whatever
		// happened above.
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
		showCondition_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isconditionBarShow = true;
				showCondition_btn.setVisibility(View.GONE);
				condition_bar.setVisibility(View.VISIBLE);
			}
		});
		// The title-bar back button steps back through WebView history first and closes the
		// activity only when there is none.
		back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
		
		back_ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		
		previous_ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// previous_ibtn moves forward in history, not back.
				webView.goForward();
			}
		});
		
		collect_ibtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When not logged in this opens UserLogonActivity instead of saving, and the user
				// must click again afterwards.
				if(!globalApplication.isLogon){
					startActivity(new Intent(context, UserLogonActivity.class));
				}else {
					HashMap<String, Object> accessParams = new HashMap<String, Object>();
					JSONObject condition = new JSONObject();
					try{
						if (userInfoJobj == null) {
							String personInfoStr = globalApplication.getByStore("personInfo");
							if (!TextUtils.isEmpty(personInfoStr)) {
								try {
									userInfoJobj = new JSONObject(personInfoStr);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						// One Date supplies both shareDate and shareTime, so the two parts come
						// from the same instant.
						Date date = new Date();
						// nickName falls back to "" when no user info could be loaded.
						condition.put("userName", userInfoJobj!=null && userInfoJobj.has("nickName") ? userInfoJobj.getString("nickName") : "");
						condition.put("shareDate", DateUtil.dateToString(date, "yyyy-MM-dd"));
						condition.put("shareTime", DateUtil.dateToString(date, "HH:mm:ss"));
						condition.put("shareContent", content);
						condition.put("stayTime", 0);
						condition.put("place", "");
						condition.put("state", 1);
						condition.put("appNum", appNum);
						condition.put("friendsStr", "");//分享好友
						condition.put("lookPer", "仅个人可见");//可见权限
					}catch (JSONException e) {
						e.printStackTrace();
					}
					// The condition is wrapped in the common request JSON, reqWay "addUserShare"
					// selects the server operation, and the whole object is posted as the single
					// "reqJson" parameter to common/netWrite.action.
					JSONObject reqJson = globalApplication.getComReqJson("pubUserInfo", "", "", condition, "");
					try {
						reqJson.put("reqWay", "addUserShare");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					accessParams.put("reqJson", reqJson.toString());
					SearchReqTask searchReqTask = new SearchReqTask(context, "common/netWrite.action", null, accessParams, true);
					searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
						@Override
						public void loadComplete(String jsonResult) {
							// An empty response counts as failure; otherwise resJson is itself a
							// JSON string parsed a second time, and a shareId above 0 means saved.
							// A parse error or missing shareId shows "分享失败" rather than "收藏失败".
							if (TextUtils.isEmpty(jsonResult)) {
								Toast.makeText(context, "收藏失败", Toast.LENGTH_SHORT).show();
							} else {
								try {
									JSONObject jobj = new JSONObject(jsonResult);
									JSONObject resjObj = new JSONObject(jobj.getString("resJson"));
									int shareId = resjObj.getInt("shareId");
									if (shareId > 0) {
										Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(context, "收藏失败", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					searchReqTask.execute();
				}
			}
		});
		
		share_ibtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!globalApplication.isLogon){
					startActivity(new Intent(context, UserLogonActivity.class));
				}else {
					// Nothing is posted here: AddPositionActivity receives a JSON whose
					// extraContent is the prefixed text plus content.
					final JSONObject allJsonResult = new JSONObject();
					try {
						allJsonResult.put("extraContent", "分享了这个链接：" + content);
					} catch (JSONException e) {
					}
					Intent intent = new Intent(context,AddPositionActivity.class);
					intent.putExtra("allJsonResult", allJsonResult.toString());
					startActivity(intent);
				}
			}
		});
		
		refresh_ibtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		// The WebView is hidden and destroyed before super.onDestroy, and any exception from that
		// is ignored.
		destoryWebview();
		super.onDestroy();
	}

	private void destoryWebview() {
		try {
			if (webView != null) {
				webView.setVisibility(View.GONE);
				webView.destroy();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * params holds url, method and postData in that order. A non-empty method selects postUrl;
	 * otherwise loadUrl is used. The WebView is called on the UI thread, in onPostExecute.
	 */
	private class LoadTask extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			// Returns params unchanged; the background step does no work, and the actual load
			// happens in onPostExecute.
			return params;
		}

		@Override
		protected void onPostExecute(String[] params) {
			if (TextUtils.isEmpty(params[1])) {
				webView.loadUrl(params[0]);
			} else {
				webView.postUrl(params[0], EncodingUtils.getBytes(params[2], "BASE64"));
			}
		}
	}
	
	/**
	 * 隐藏自带缩放按钮
	 *
	 * @param view
	 */
	@SuppressWarnings("all")
	private static void setZoomControlGone(WebView view) {
		Field field;
		try {
			// Replaces WebView's private mZoomButtonsController field with a new controller whose
			// zoom controls are hidden; if the field is absent or cannot be set, the exception is
			// printed and nothing changes.
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
					view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				field.set(view, mZoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
}
