/*
 * Drives the app's account pages under Robolectric against a stub HTTP server, covering
 * registering, logging on and off, the my-info page and its edits. Each test starts from the home
 * activity launched in setUp and clicks a home button. It then turns the intent that click started
 * into the next page. It checks both the app's own state (isLogon, target, stored values) and what
 * the server's store received. Background work is awaited with AppHost.idleUntil.
 */
package com.dalmelio.paipaikan.page.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dalmelio.paipaikan.AppHost.latestDialog;
import static com.dalmelio.paipaikan.AppHost.picture;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.page.CommonListActivity;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * A new stub server is started before each test and stopped after it; its store is where the
	 * tests read what the app sent.
	 */
	private StubServer server;
	private GlobalApplication app;
	/**
	 * The page every test starts from; while logged out its buttons lead to the log-on page, and
	 * once logged on they open the real pages.
	 */
	private MainActivity home;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
		home = AppHost.launch(new Intent(app, MainActivity.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registerWithAGalleryPhotoAndLogOnStraightAway() throws Exception {
		// Logged out, the person-info button leads to the log-on page, and that page's own home
		// button then opens registration.
		ActivityController<UserLogonActivity> logon = logonPageFrom(R.id.personInfo_btn);
		logon.get().findViewById(R.id.home_btn).performClick();
		UserRegisterActivity register = AppHost.launch(AppHost.nextStarted(logon.get()));
		fill(register, "abcde", "1234");
		((CheckBox) register.findViewById(R.id.agreement_cbox)).setChecked(true);
		register.findViewById(R.id.home_btn).performClick();
		// The first attempt, with the five-letter name "abcde" and no picture, is refused with the
		// user-name error toast.
		assertEquals(app.getString(R.string.error_userName), ShadowToast.getTextOfLatestToast());

		register.findViewById(R.id.userImage_layout).performClick();
		pickFromGallery(register, picture("DCIM/one.jpg"));
		// The picker leaves the thumbnail's file path in the image view's tag; the byte comparison
		// below checks that this file is what reached the server.
		String thumbnail = (String) register.findViewById(R.id.userImg_iv).getTag();
		assertTrue(new File(thumbnail).isFile());
		fill(register, "abcdef", "1234");
		((TextView) register.findViewById(R.id.nickName_et)).setText("小明");
		register.findViewById(R.id.home_btn).performClick();
		AlertDialog askLogon = latestDialog();
		// In this dialog the negative button accepts logging on at once; register() below presses
		// the neutral one to decline.
		askLogon.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppHost.idleUntil(register::isFinishing));

		// Pausing and resuming the log-on page is what lets it see the new log-on and close
		// itself.
		logon.pause().resume();
		assertTrue(AppHost.idleUntil(logon.get()::isFinishing));
		JSONObject user = server.store.userByName("abcdef");
		assertEquals("小明", user.getString("nickName"));
		assertArrayEquals(Files.readAllBytes(new File(thumbnail).toPath()), server.store.file(user.getString("imagePath")).data);
		assertTrue(app.isLogon);
		// The app must hold the target the server assigned to the new user.
		assertEquals(user.getString("target"), app.target);
		home.findViewById(R.id.personInfo_btn).performClick();
		// Once logged on, the same person-info button opens MyInfoActivity instead of the log-on
		// page.
		assertEquals(MyInfoActivity.class.getName(), AppHost.nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void logOnRefusesAWrongPasswordAndStoresTheUser() throws Exception {
		// Creates the account through the register page while declining the immediate log-on, so
		// the app starts this test logged out.
		register("wangfang", "secret");
		UserLogonActivity logon = logonPageFrom(R.id.places_btn).get();
		fill(logon, "wangfang", "wrong");
		logon.findViewById(R.id.logon_btn).performClick();
		// Waits for the refusal toast; the page must still be open and nobody logged on.
		AppHost.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(logon.isFinishing());
		assertFalse(app.isLogon);

		fill(logon, "wangfang", "secret");
		logon.findViewById(R.id.logon_btn).performClick();
		assertTrue(AppHost.idleUntil(logon::isFinishing));
		String target = server.store.userByName("wangfang").getString("target");
		// A successful log-on keeps the server's target both on its own and inside the stored
		// personInfo JSON.
		assertEquals(target, app.getByStore("target"));
		assertEquals(target, new JSONObject(app.getByStore("personInfo")).getString("target"));
		home.findViewById(R.id.places_btn).performClick();
		// The places button, which led to the log-on page while logged out, now opens the list
		// page.
		assertEquals(CommonListActivity.class.getName(), AppHost.nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void weiboLogOnFailsWithoutAWeiboService() throws Exception {
		UserLogonActivity logon = logonPageFrom(R.id.personInfo_btn).get();
		logon.findViewById(R.id.sina_logon).performClick();
		AppHost.idleUntil(() -> "打开失败".equals(ShadowToast.getTextOfLatestToast()));
		// With no Weibo service the attempt fails with the open-failure toast, and the binding
		// label reads as not bound.
		assertEquals("未绑定", ((TextView) logon.findViewById(R.id.isBinding_tv)).getText().toString());
		assertFalse(app.isLogon);
	}

	@Test
	public void forgottenPasswordOpensThePasswordPage() throws Exception {
		UserLogonActivity logon = logonPageFrom(R.id.personInfo_btn).get();
		logon.findViewById(R.id.retrievePassword_btn).performClick();
		WebPageActivity page = AppHost.launch(AppHost.nextStarted(logon));
		// The page must load the password-recovery path under the stub server's base URL.
		String url = server.baseUrl() + "home/user/getPass.jsp";
		WebView webView = page.findViewById(R.id.webview);
		assertTrue(AppHost.idleUntil(() -> url.equals(shadowOf(webView).getLastLoadedUrl())));
		// Fetching that URL directly confirms the stub server serves the recovery page.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("找回密码"));
		}
	}

	@Test
	public void myAccountPageShowsTheServersDetailsAndCounts() throws Exception {
		AppHost.logOn("lilei01", "pass");
		// One share stored for this user's target must show as 1 in the share count.
		server.store.addShare(new JSONObject().put("target", app.target));
		ActivityController<MyInfoActivity> myInfo = myInfoPage();
		MyInfoActivity info = myInfo.get();
		TextView shares = info.findViewById(R.id.shareCount_btn);
		// The counts come from the server in the background, so the test waits for the share label
		// instead of reading it at once.
		assertTrue(AppHost.idleUntil(() -> "1\n分享".equals(shares.getText().toString())));
		String shown = AppHost.describe(info);
		// The page description is the failure message, so a missing value shows everything the
		// page held.
		assertTrue(shown, shown.contains("lilei01") && shown.contains("0\n积分") && shown.contains("1\n等级") && shown.contains("0\n关注"));
		// Back after logging on as another user, the page shows that user's counts.
		AppHost.logOn("lilei02", "pass");
		myInfo.pause().resume();
		// lilei02 has no shares, so after the resume reloads the page the same label must drop to
		// 0.
		assertTrue(AppHost.idleUntil(() -> "0\n分享".equals(shares.getText().toString())));
		info.findViewById(R.id.integral_tv).performClick();
		// Pages opened from here carry their address as JSON in the allJsonResult extra, under
		// resultUrl.
		String page = new JSONObject(AppHost.nextStarted(info).getStringExtra("allJsonResult")).getString("resultUrl");
		assertEquals(server.baseUrl() + "home/user/score.jsp", page);
		info.findViewById(R.id.function_info_layout).performClick();
		String help = new JSONObject(AppHost.nextStarted(info).getStringExtra("allJsonResult")).getString("resultUrl");
		try (InputStream in = new URL(help).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("使用帮助"));
		}
	}

	@Test
	public void changeAvatarWithTheCameraAndBackgroundFromTheGallery() throws Exception {
		AppHost.logOn("hanmei01", "pass");
		MyInfoActivity info = myInfoPage().get();
		// The returned file is not used; the call only has to happen before the camera page opens.
		picture("yunzhuli/camera.jpg");
		info.findViewById(R.id.userImg_iv).performClick();
		// Item 1 of the avatar dialog is the camera choice, which starts CaptureActivity for a
		// result.
		shadowOf(latestDialog()).clickOnItem(1);
		IntentForResult shot = shadowOf(info).getNextStartedActivityForResult();
		// Creating the camera page is enough for it to set its result, which is then handed back
		// to the info page as the camera's answer.
		Activity camera = Robolectric.buildActivity(CaptureActivity.class, shot.intent).create().get();
		shadowOf(info).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		// The avatar counts as saved once the server and the app's personInfo hold the same
		// non-empty imagePath.
		assertTrue(AppHost.idleUntil(() -> synced("imagePath")));

		info.findViewById(R.id.userInfoBg_iv).performClick();
		pickFromGallery(info, picture("DCIM/two.jpg"));
		assertTrue(AppHost.idleUntil(() -> synced("userBackPath")));
		String backPath = user().optString("userBackPath");
		assertNotNull(server.store.file(backPath));

		// Opening the my-info page again makes it fetch the new background into the image cache.
		myInfoPage();
		// The cache file is named by the MD5 of the full image URL built from serverUrl and
		// backPath, plus ".png", under rootPath/cacheImage.
		File shown = new File(app.rootPath + "/cacheImage/" + ComUtil.getMD5(FunctionUtil.getImageUrl(app, app.serverUrl, backPath)) + ".png");
		assertTrue(AppHost.idleUntil(shown::isFile));
	}

	@Test
	public void editNicknameSexAndSignature() throws Exception {
		AppHost.logOn("zhaolei", "pass");
		ActivityController<MyInfoActivity> myInfo = myInfoPage();
		MyInfoActivity info = myInfo.get();
		info.findViewById(R.id.myInfo_layout).performClick();
		PersonInfoActivity edit = AppHost.launch(AppHost.nextStarted(info));
		TextView name = edit.findViewById(R.id.name_et);
		assertTrue(AppHost.idleUntil(() -> "zhaolei".equals(name.getText().toString())));
		name.setText("老赵");
		edit.findViewById(R.id.sex_et).performClick();
		// Item 1 of the sex dialog is stored as "女", as the assertion below checks.
		shadowOf(latestDialog()).clickOnItem(1);
		((TextView) edit.findViewById(R.id.autograph_et)).setText("你好");
		edit.findViewById(R.id.home_btn).performClick();
		// The edit page closes as soon as save is clicked, but the server update comes later,
		// hence the wait below.
		assertTrue(edit.isFinishing());
		assertTrue(AppHost.idleUntil(() -> "老赵".equals(user().optString("nickName"))));
		assertEquals("女", user().optString("sex"));
		assertEquals("你好", user().optString("showTitle"));
		myInfo.pause().resume();
		assertEquals("老赵", ((TextView) info.findViewById(R.id.userName_tv)).getText().toString());
	}

	@Test
	public void logOffSendsTheUserToLogOnAgain() throws Exception {
		AppHost.logOn("liuyang", "pass");
		MyInfoActivity info = myInfoPage().get();
		info.findViewById(R.id.logoff_btn).performClick();
		// The neutral button confirms logging off.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.idleUntil(info::isFinishing));
		assertFalse(app.isLogon);
		// Logging off also clears the saveLogon flag in the app's store.
		assertFalse(app.getBoolByStore("saveLogon"));
		home.findViewById(R.id.personInfo_btn).performClick();
		assertEquals(UserLogonActivity.class.getName(), AppHost.nextStarted(home).getComponent().getClassName());
	}

	/**
	 * Asserts that the button asked for the log-on page, which holds only while logged out, then
	 * builds that page from the very intent; setup() runs it through create, start and resume.
	 */
	private ActivityController<UserLogonActivity> logonPageFrom(int homeButton) {
		home.findViewById(homeButton).performClick();
		Intent intent = AppHost.nextStarted(home);
		assertEquals(UserLogonActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UserLogonActivity.class, intent).setup();
	}

	/**
	 * Unlike logonPageFrom, this does not check which page the button started, so callers must
	 * already be logged on.
	 */
	private ActivityController<MyInfoActivity> myInfoPage() {
		home.findViewById(R.id.personInfo_btn).performClick();
		return Robolectric.buildActivity(MyInfoActivity.class, AppHost.nextStarted(home)).setup();
	}

	/** Registers on the register page and declines to log on straight away. */
	private void register(String userName, String password) throws Exception {
		// Opened straight from an intent, not through the log-on page.
		UserRegisterActivity register = AppHost.launch(new Intent(app, UserRegisterActivity.class));
		fill(register, userName, password);
		((CheckBox) register.findViewById(R.id.agreement_cbox)).setChecked(true);
		register.findViewById(R.id.home_btn).performClick();
		// Declining leaves the app logged out, so the caller's log-on page starts from a
		// logged-out state.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	private static void fill(Activity page, String userName, String password) {
		((TextView) page.findViewById(R.id.userName_et)).setText(userName);
		((TextView) page.findViewById(R.id.password_et)).setText(password);
	}

	/** Picks the picture from the gallery, which the picker asks for with ACTION_GET_CONTENT. */
	private static void pickFromGallery(Activity page, File picture) {
		// The intent the page started wraps the actual request in EXTRA_INTENT; the assertion
		// checks that inner request's action.
		Intent get = AppHost.pickFromGallery(page, picture).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
	}

	private JSONObject user() {
		try {
			return server.store.user(app.target);
		} catch (Exception e) {
			// Wraps the checked exception so user() can be called from the lambdas given to
			// idleUntil.
			throw new IllegalStateException(e);
		}
	}

	/** Whether the server's user has the field set and the app stored the same in its personInfo. */
	private boolean synced(String field) {
		try {
			String value = user().optString(field);
			// An empty server value never counts. Any failure, such as personInfo not yet stored
			// or not valid JSON, reads as not synced, so idleUntil keeps polling.
			return !value.isEmpty() && value.equals(new JSONObject(app.getByStore("personInfo")).optString(field));
		} catch (Exception e) {
			return false;
		}
	}
}
