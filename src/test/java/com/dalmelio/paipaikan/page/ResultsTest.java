/*
 * Exercises the result screens that a skip object opens: generic lists with paging, keyword search
 * and sorting, an image grid, a condition form, web results, the map and the barcode scanner. Most
 * pages are started the way the app starts them, with the skip JSON in the "allJsonResult" extra,
 * and their content comes from a StubServer that each test starts and stops. Several tests chain
 * screens by launching the intent AppHost.nextStarted takes from the previous activity, so each
 * hop also checks the intent the app built. rows waits for a given number of rows, leaving the
 * list footer out of the count.
 */
package com.dalmelio.paipaikan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.page.common.ConditionSearchActivity;
import com.dalmelio.paipaikan.page.common.pImageActivity;
import com.dalmelio.paipaikan.page.position.AddPositionActivity;
import com.dalmelio.paipaikan.page.user.UserLogonActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

	/**
	 * Skip objects shared by several tests; other skip objects are written inline where they are
	 * used.
	 */
	private static final String HOTELS = "{\"skip\":\"utilGenlist\",\"appNum\":\"cxhbwineshopinfo\"}";
	private static final String NEWS = "{\"skip\":\"utilGenlist\",\"appNum\":\"ysylxwnews\"}";

	private StubServer server;
	private GlobalApplication app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The page a skip object opens, started as IntentUtil.startIntentBySkip starts it. */
	private <T extends Activity> T open(Class<T> page, String skip) throws Exception {
		return AppHost.launch(new Intent(app, page).putExtra("allJsonResult", skip));
	}

	/** Waits until the result list shows rows - the footer aside - and returns them. */
	private ListView rows(Activity page, int count) {
		ListView list = page.findViewById(R.id.listview);
		// getCount includes the footer view, so count rows means getCount() - 1 == count; a
		// timeout fails the assertion here.
		assertTrue(AppHost.idleUntil(() -> list.getCount() - 1 == count));
		return list;
	}

	private void clickRow(ListView list, int position) {
		// The position is passed as both position and id; getChildAt covers only visible children,
		// so the row must be on screen.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void functionButtonListsFunctionsAndARowOpensItsResult() throws Exception {
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		home.findViewById(R.id.right_function_btn).performClick();
		Intent next = AppHost.nextStarted(home);
		assertEquals(CommonListActivity.class.getName(), next.getComponent().getClassName());
		CommonListActivity functions = AppHost.launch(next);
		// The function list holds five rows; its first row opens a weather list of four days,
		// whose rows lead nowhere and only show a toast.
		clickRow(rows(functions, 5), 0);
		CommonListActivity weather = AppHost.launch(AppHost.nextStarted(functions));
		ListView days = rows(weather, 4);
		String shown = AppHost.describe(weather);
		assertTrue(shown, shown.contains("天气预报") && shown.contains("星期一") && shown.contains("26℃"));
		clickRow(days, 0);
		assertEquals("没有更多数据了！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstUseAnswerOpensTheFunctionList() throws Exception {
		// Starting the app and taking its first started intent runs the start-up before the home
		// screen is opened.
		AppHost.nextStarted(AppHost.launchApp());
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		View answer = home.findViewById(R.id.answer_layout);
		// The answer view's centre in its parent's coordinates; a down/up pair sent to the parent
		// is what the parent's touch handling reads as a tap.
		float x = answer.getLeft() + answer.getWidth() / 2f;
		float y = answer.getTop() + answer.getHeight() / 2f;
		ViewGroup say = (ViewGroup) answer.getParent();
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		say.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Intent next = AppHost.nextStarted(home);
		assertTrue(next.getBooleanExtra("smallStyle", false));
		CommonListActivity functions = AppHost.launch(next);
		rows(functions, 5);
		assertTrue(AppHost.describe(functions).contains("附近美食"));
	}

	@Test
	public void scrollingToTheFooterLoadsTheNextPage() throws Exception {
		CommonListActivity hotels = open(CommonListActivity.class, HOTELS);
		ListView list = rows(hotels, 5);
		// Selecting the footer loads the next page, 5 rows becoming 7; selecting it again loads
		// nothing more, leaving the progress text cleared and the bar hidden.
		list.setSelection(list.getCount() - 1);
		rows(hotels, 7);
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((TextView) hotels.findViewById(R.id.progressText)).getText().toString());
		assertEquals(View.GONE, hotels.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void keywordSearchThenSortReplaceTheRows() throws Exception {
		CommonListActivity hotels = open(CommonListActivity.class, HOTELS);
		ListView list = rows(hotels, 5);
		// The second page is loaded first, so the search must replace the 7 rows with its 3 rather
		// than append to them.
		list.setSelection(list.getCount() - 1);
		rows(hotels, 7);
		list.setSelection(0);
		hotels.findViewById(R.id.to_condition_search_btn).performClick();
		((EditText) hotels.findViewById(R.id.condition_search_et)).setText("浦东");
		hotels.findViewById(R.id.condition_search_btn).performClick();
		rows(hotels, 3);
		assertEquals("“浦东”共3条结果", ((TextView) hotels.findViewById(R.id.condition_tips)).getText().toString());

		// Tapping the title reveals the sort bar.
		hotels.findViewById(R.id.title).performClick();
		assertEquals(View.VISIBLE, hotels.findViewById(R.id.sort_bar).getVisibility());
		TextView cheapest = hotels.findViewById(R.id.sort_condition_one);
		assertEquals("价格↑", cheapest.getText().toString());
		cheapest.performClick();
		assertTrue(AppHost.idleUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.hotelName)).getText().equals("世纪快捷酒店")));
		assertEquals("东方商务酒店", ((TextView) list.getChildAt(1).findViewById(R.id.hotelName)).getText().toString());
		// The sort keeps the three search results, which with the footer makes four entries.
		assertEquals(4, list.getCount());
	}

	@Test
	public void imageGridLoadsItsNextPageAtTheBottom() throws Exception {
		pImageActivity images = open(pImageActivity.class, "{\"skip\":\"utilPinlist\",\"appNum\":\"pubImage\"}");
		LinearLayout grid = images.findViewById(R.id.images_layout);
		// pictures counts images across all columns; ten is the first page.
		assertTrue(AppHost.idleUntil(() -> pictures(grid) == 10));
		assertTrue(AppHost.describe(images).contains("日出"));
		// A cached image is named by the MD5 of its full URL plus ".png" and stored on external
		// storage under AsyncImageLoader.cachePath.
		String first = ComUtil.getMD5(FunctionUtil.getImageUrl(app, app.serverUrl, "res/images/1.jpg")) + ".png";
		File picture = new File(Environment.getExternalStorageDirectory() + AsyncImageLoader.cachePath, first);
		assertTrue(AppHost.idleUntil(() -> picture.length() > 0));
		ScrollView scroll = images.findViewById(R.id.scrollView);
		// Scrolling to the grid's bottom and then sending a move followed by an up asks for the
		// next page, which adds two images.
		scroll.scrollTo(0, grid.getBottom());
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(AppHost.idleUntil(() -> pictures(grid) == 12));
		assertEquals("加载完成", ((TextView) images.findViewById(R.id.progressText)).getText().toString());
	}

	/**
	 * Sums the children of each column; every child of the grid is assumed to be a ViewGroup, or
	 * the cast fails.
	 */
	private static int pictures(LinearLayout grid) {
		int count = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			count += ((ViewGroup) grid.getChildAt(i)).getChildCount();
		}
		return count;
	}

	@Test
	public void conditionSearchFromTheTipsReachesTheResult() throws Exception {
		CommonListActivity trains = open(CommonListActivity.class, "{\"skip\":\"utilGenlist\",\"appNum\":\"cxhbtrain\"}");
		rows(trains, 5);
		trains.findViewById(R.id.condition_tips).performClick();
		Intent next = AppHost.nextStarted(trains);
		assertEquals(ConditionSearchActivity.class.getName(), next.getComponent().getClassName());
		ConditionSearchActivity search = AppHost.launch(next);
		LinearLayout form = search.findViewById(R.id.condition_layout);
		// The condition form is built only after a server reply, so the test waits for its first
		// row.
		assertTrue(AppHost.idleUntil(() -> form.getChildCount() > 0));

		field(form, "startStation").setText("上海");
		field(form, "finishStation").setText("广州");
		search.findViewById(R.id.search_btn).performClick();
		// A search with no result shows a toast and keeps the form open for another try.
		assertTrue(AppHost.idleUntil(() -> "返回结果为空!".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(search.isFinishing());

		field(form, "finishStation").setText("北京");
		search.findViewById(R.id.search_btn).performClick();
		// A search with results opens the result list and finishes the form.
		CommonListActivity result = AppHost.launch(AppHost.nextStarted(search));
		assertTrue(search.isFinishing());
		rows(result, 3);
		String shown = AppHost.describe(result);
		assertTrue(shown, shown.contains("G2") && shown.contains("D312"));
	}

	/** The input of the condition row whose label carries key. */
	private static EditText field(LinearLayout form, String key) {
		for (int i = 0; i < form.getChildCount(); i++) {
			View row = form.getChildAt(i);
			// Each row's first child carries the field key as its tag and its second child is the
			// input; an unknown key fails with an AssertionError naming it.
			if (row instanceof LinearLayout && key.equals(((LinearLayout) row).getChildAt(0).getTag())) {
				return (EditText) ((LinearLayout) row).getChildAt(1);
			}
		}
		throw new AssertionError(key);
	}

	@Test
	public void webResultGoesBackAndForwardAndCollectAsksToLogOn() throws Exception {
		CommonListActivity news = open(CommonListActivity.class, NEWS);
		clickRow(rows(news, 3), 0);
		WebPageActivity web = AppHost.launch(AppHost.nextStarted(news));
		WebView view = web.findViewById(R.id.webview);
		ShadowWebView engine = shadowOf(view);
		// The URL is set once the page request is built, so the test waits for the first load.
		assertTrue(AppHost.idleUntil(() -> engine.getLastLoadedUrl() != null));
		String first = engine.getLastLoadedUrl();
		assertTrue(first, first.startsWith(server.baseUrl() + "common/resultPage.action?reqJson="));
		// ShadowWebView records loads but keeps no history of its own, so each page is pushed onto
		// the history by hand for back and forward to have entries.
		engine.pushEntryToHistory(first);
		// The page is fetched over HTTP to take its first link: the text between the first href="
		// and the next ">.
		String page = new String(new URL(first).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<h1>本市地铁新线路下月开通</h1>"));
		String link = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">", page.indexOf("href=\"")));
		// The page's client loads the link in the same view rather than handing it to another app.
		engine.getWebViewClient().shouldOverrideUrlLoading(view, link);
		assertEquals(link, engine.getLastLoadedUrl());
		engine.pushEntryToHistory(link);

		// back_ibtn goes back a page and previous_ibtn forward again, as the two URL checks show.
		web.findViewById(R.id.back_ibtn).performClick();
		assertEquals(first, view.getUrl());
		web.findViewById(R.id.previous_ibtn).performClick();
		assertEquals(link, view.getUrl());
		web.findViewById(R.id.collect_ibtn).performClick();
		// Collecting without a logged-on user starts the logon screen.
		assertEquals(UserLogonActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRelativeResultUrlCarriesItsRequestWhole() throws Exception {
		// A keyword with plus signs checks that the request JSON survives being put into the URL:
		// a relative resultUrl is resolved against the server and reqJson is carried unchanged as
		// a query parameter.
		String reqJson = new JSONObject().put("keyword", "C++").toString();
		WebPageActivity web = open(WebPageActivity.class, new JSONObject().put("resultUrl", "common/resultPage.action")
				.put("reqJson", reqJson).toString());
		ShadowWebView engine = shadowOf((WebView) web.findViewById(R.id.webview));
		assertTrue(AppHost.idleUntil(() -> engine.getLastLoadedUrl() != null));
		assertEquals(reqJson, Uri.parse(engine.getLastLoadedUrl()).getQueryParameter("reqJson"));
	}

	@Test
	public void collectAndShareOfAWebResultWhenLoggedOn() throws Exception {
		// With a user logged on, share opens the new-post screen with the URL in its text, and
		// collect succeeds instead of asking to log on.
		AppHost.logOn("resultuser", "secret1");
		CommonListActivity news = open(CommonListActivity.class, NEWS);
		clickRow(rows(news, 3), 1);
		WebPageActivity web = AppHost.launch(AppHost.nextStarted(news));
		ShadowWebView engine = shadowOf((WebView) web.findViewById(R.id.webview));
		assertTrue(AppHost.idleUntil(() -> engine.getLastLoadedUrl() != null));
		String url = engine.getLastLoadedUrl();
		web.findViewById(R.id.share_ibtn).performClick();
		Intent share = shadowOf(web).getNextStartedActivity();
		assertEquals(AddPositionActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("分享了这个链接：" + url, new JSONObject(share.getStringExtra("allJsonResult")).getString("extraContent"));
		web.findViewById(R.id.collect_ibtn).performClick();
		assertTrue(AppHost.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void listOnTheMapFindsNearbyPlacesButNoRoute() throws Exception {
		CommonListActivity hotels = open(CommonListActivity.class, HOTELS);
		rows(hotels, 5);
		Button toMap = hotels.findViewById(R.id.home_btn);
		assertEquals("地图", toMap.getText().toString());
		toMap.performClick();
		MapViewActivity map = AppHost.launch(AppHost.nextStarted(hotels));
		MapView mapView = map.findViewById(R.id.mapview);
		// The map holds one pop-up view per hotel, five in all, the first one for the first row.
		assertEquals(5, mapView.getChildCount());
		View pop = mapView.getChildAt(0);
		assertEquals("江景大酒店", ((TextView) pop.findViewById(R.id.resultTV)).getText().toString());
		pop.findViewById(R.id.pop_layout).performClick();
		// The nearby-search button opens a list of places near that hotel.
		pop.findViewById(R.id.rimSearch_ibtn).performClick();
		CommonListActivity nearby = AppHost.launch(AppHost.nextStarted(map));
		rows(nearby, 3);
		assertTrue(AppHost.describe(nearby).contains("滨江小馆"));

		// The route search fills in the current position as the start and the hotel as the end;
		// the stub offers no route, so a toast appears and the search button stays visible.
		pop.findViewById(R.id.routeSearch_ibtn).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.routeSearche_layout).getVisibility());
		assertEquals("当前位置", ((TextView) map.findViewById(R.id.startPosition_et)).getText().toString());
		assertEquals("江景大酒店", ((TextView) map.findViewById(R.id.endPosition_et)).getText().toString());
		map.findViewById(R.id.searchRoute_ibtn).performClick();
		assertTrue(AppHost.idleUntil(() -> "抱歉，未找到结果，请检查起始位置".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, map.findViewById(R.id.searchRoute_ibtn).getVisibility());

		// A route between two places (lineStyle 1) is searched at once.
		ShadowToast.reset();
		open(MapViewActivity.class, "{\"skip\":\"toolMap\",\"condition\":{\"lineStyle\":1,\"startPlace\":\"江景大酒店\","
				+ "\"sWd\":\"30.25\",\"sJd\":\"120.17\",\"endPlace\":\"滨江小馆\",\"eWd\":\"30.24\",\"eJd\":\"120.18\"}}");
		assertTrue(AppHost.idleUntil(() -> "抱歉，未找到结果，请检查起始位置".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void cameraButtonStartsTheScannerWhichTakesNoPicture() throws Exception {
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		home.findViewById(R.id.camera_iv).performClick();
		Intent scan = AppHost.nextStarted(home);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The camera button starts the zxing scanner in product mode.
		assertEquals("PRODUCT_MODE", scan.getStringExtra("SCAN_MODE"));
		// Set up without a camera, the scanner gives up straight away and leaves RESULT_CANCELED.
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
	}
}
