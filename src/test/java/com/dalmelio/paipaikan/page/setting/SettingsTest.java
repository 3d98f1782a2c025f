/*
 * Tests the settings pages under Robolectric against a StubServer started fresh for each test:
 * choosing a role and downloading its action frames, the start-up background download on Wi-Fi,
 * common settings saved to the server and read back at log-on, the settings hub and about links,
 * the update offer, and cache clearing. setUp only starts the server, prepares the device and
 * takes the application; each test launches the pages it needs. press clicks a dialog button and
 * then runs the main looper, so the button's effects are visible before the next assertion. frame
 * gives the file path a downloaded frame is stored at, which the download tests poll.
 */
package com.dalmelio.paipaikan.page.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmelio.cusview.ImagePlayView;
import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmListActivity;
import com.dalmelio.paipaikan.page.user.MyInfoActivity;
import com.dalmelio.paipaikan.page.user.PersonInfoActivity;
import com.dalmelio.paipaikan.service.DownloadService;
import com.dalmelio.paipaikan.util.ComUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The five actions every role must have; choosing role 002 must leave frames 0 to 2 of each,
	 * and roleActions then holds 5 entries.
	 */
	private static final String[] KEYS = { "normal", "speek", "thinking", "welcome", "readylisten" };

	/**
	 * Rebuilt for every test, so config and settings changes do not carry into the next one.
	 */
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

	/** A dialog button's listener runs from the main looper, as on a device. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The listener's work is posted to the main looper, so idling it here makes its effects
		// visible before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where ImagePlayView reads frame n of a downloaded role action. */
	private File frame(String roleNum, String key, int n) {
		// frame("002", "normal", 1) names "002_normal_00001.jpg" and returns
		// rootPath/role/002/002_normal/ followed by the MD5 of that name; n is appended after
		// "0000", so only 0 to 9 give five digits.
		String name = roleNum + "_" + key + "_0000" + n + ".jpg";
		return new File(app.rootPath + "/role/" + roleNum + "/" + roleNum + "_" + key + "/" + ComUtil.getMD5(name));
	}

	private RecommendRoleSetActivity roles() throws Exception {
		RecommendRoleSetActivity page = AppHost.launch(new Intent(app, RecommendRoleSetActivity.class));
		GridView grid = page.findViewById(R.id.gridView);
		// Waits until the grid is filled with all three roles the server offers.
		assertTrue(AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getCount() == 3));
		return page;
	}

	@Test
	public void choosingARoleDownloadsItsActionsForTheHomeScreen() throws Exception {
		RecommendRoleSetActivity page = roles();
		GridView grid = page.findViewById(R.id.gridView);
		// Position 1 is role 002; its actions are downloaded and unpacked, and the wait polls
		// until every frame exists.
		grid.performItemClick(null, 1, 1);
		assertTrue(AppHost.idleUntil(() -> {
			for (String key : KEYS) {
				for (int n = 0; n <= 2; n++) {
					if (!frame("002", key, n).exists()) {
						return false;
					}
				}
			}
			return true;
		}));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("002", app.roleNum);
		assertEquals("002", app.roleInfo.getString("roleNum"));
		assertEquals(5, app.roleActions.length());
		// The zip is deleted once its frames are unpacked.
		assertFalse(new File(app.rootPath + "/role/002/002_normal.zip").exists());

		// Off Wi-Fi the background download is declined; a second choice then leaves no dialog up.
		assertTrue(AppHost.idleUntil(() -> "后台下载?".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		// Declining the background download closes the dialog; choosing role 001 next must not
		// raise another that stays up.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		grid.performItemClick(null, 0, 0);
		assertTrue(AppHost.idleUntil(() -> "001".equals(app.roleInfo.optString("roleNum"))));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aLockedRoleIsRefused() throws Exception {
		RecommendRoleSetActivity page = roles();
		GridView grid = page.findViewById(R.id.gridView);
		// Position 2 is role 003, which needs more points: it is refused with a toast, and nothing
		// is set or downloaded.
		grid.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("此角色需要更多积分才能下载!", ShadowToast.getTextOfLatestToast());
		assertFalse("003".equals(app.roleNum));
		assertFalse(new File(app.rootPath + "/role/003").exists());
	}

	@Test
	public void onWifiTheStartUpFetchesTheRoleActionsInTheBackground() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network, which makes start-up start the background download.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The start-up's first started activity is consumed and ignored; only the started service
		// matters here.
		AppHost.nextStarted(AppHost.launchApp());
		Intent[] started = new Intent[1];
		assertTrue(AppHost.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null));
		assertEquals(DownloadService.class.getName(), started[0].getComponent().getClassName());

		// The service is built from the started intent and given start id 1.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started[0]).create().startCommand(0, 1);
		// The download runs off the main thread, so real time is polled for up to 10 seconds until
		// frame 9 of two actions exists and the last zip is gone.
		long deadline = System.currentTimeMillis() + 10000;
		while (!(frame("001", "touchHead", 9).exists() && frame("001", "smile", 9).exists()
				&& !new File(app.rootPath + "/role/001/001_smile.zip").exists()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs main-looper tasks one at a time until the first notification appears, so its
		// RemoteViews are caught before later tasks cancel it.
		while (shadowOf(nm).getAllNotifications().isEmpty() && !shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		RemoteViews shown = shadowOf(nm).getAllNotifications().get(0).contentView;
		assertEquals(R.layout.download_notif, shown.getLayoutId());
		// Idling runs the remaining queued updates into the kept RemoteViews before they are
		// rendered.
		shadowOf(Looper.getMainLooper()).idle();
		// The last progress shown, queued after every download had ended, is the last file's 100.
		assertEquals(100, ((ProgressBar) shown.apply(app, null).findViewById(R.update_id.pbDownload)).getProgress());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// After every download the notification is cancelled and the service stops itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void changedSettingsAreSavedAndReadBackAfterLogOn() throws Exception {
		AppHost.logOn("laowang01", "1234");
		String user = app.target;
		CommonSetActivity page = AppHost.launch(new Intent(app, CommonSetActivity.class));
		// Each click flips one switch from its starting state; together with the mute period they
		// give the five flags checked below as true.
		for (int id : new int[] { R.id.mute_cb, R.id.openSoftRing_cb, R.id.auto_reply_cb, R.id.auto_remind_cb }) {
			page.findViewById(id).performClick();
		}
		page.findViewById(R.id.muteTimeSection_layout).performClick();
		// The mute period opens two pickers in turn: the start, set to 22:00, then the end, set to
		// 07:30, each the latest dialog once the previous one is confirmed.
		for (int[] time : new int[][] { { 22, 0 }, { 7, 30 } }) {
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateTime(time[0], time[1]);
			press(picker, DialogInterface.BUTTON_POSITIVE);
		}
		page.findViewById(R.id.searchEngine_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		page.findViewById(R.id.promptWay_layout).performClick();
		// Item 2 of the prompt choice is saved as msgTipsType 3 and read back below as its label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		for (int id : new int[] { R.id.defaultCity_layout, R.id.hello_text_layout }) {
			page.findViewById(id).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(id == R.id.defaultCity_layout ? "北京" : "老王");
			press(dialog, DialogInterface.BUTTON_NEUTRAL);
		}
		page.findViewById(R.id.home_btn).performClick();
		// Saving sends the settings to the server; the toast shows it succeeded.
		assertTrue(AppHost.idleUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));

		JSONObject saved = server.store.setting(user);
		for (String key : new String[] { "isMute", "isTimeMute", "isStartRing", "isKeepAsk", "isRemind" }) {
			assertTrue(key, saved.getBoolean(key));
		}
		assertEquals("22:00-07:30", saved.getString("muteStartTime") + "-" + saved.getString("muteEndTime"));
		assertEquals("搜狗", saved.getString("mainSearch"));
		assertEquals(3, saved.getInt("msgTipsType"));
		assertEquals("老王", saved.getString("callMe"));
		// The greeting ImagePlayView builds starts with the name saved as callMe.
		assertTrue(new ImagePlayView(page, null).getHellos().startsWith("老王"));
		assertEquals("北京", app.cityName);

		// A change kept only on the device gives way to the saved settings at the next log-on.
		page.findViewById(R.id.mute_cb).performClick();
		// This click changes only the device's copy; the next logOn replaces it with the settings
		// saved on the server.
		assertFalse(app.setObj.getBoolean("isMute"));
		AppHost.logOn("laowang01", "1234");
		CommonSetActivity again = AppHost.launch(new Intent(app, CommonSetActivity.class));
		assertTrue(((ToggleButton) again.findViewById(R.id.mute_cb)).isChecked());
		assertEquals("22:00-07:30", ((TextView) again.findViewById(R.id.muteTimeSection_tv)).getText().toString());
		assertEquals("老王", ((TextView) again.findViewById(R.id.hello_text_tv)).getText().toString());
		assertEquals("只有振动", ((TextView) again.findViewById(R.id.promptWay_tv)).getText().toString());
	}

	@Test
	public void theSettingsHubOpensItsPages() throws Exception {
		HomeSettingActivity hub = AppHost.launch(new Intent(app, HomeSettingActivity.class));
		// rows and pages are paired by index: each row must start the page at the same position.
		int[] rows = { R.id.remind_layout, R.id.set_layout, R.id.role_layout, R.id.personInfo_layout };
		Class<?>[] pages = { AlarmListActivity.class, CommonSetActivity.class, RecommendRoleSetActivity.class, PersonInfoActivity.class };
		for (int i = 0; i < rows.length; i++) {
			hub.findViewById(rows[i]).performClick();
			assertEquals(pages[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheLinks() throws Exception {
		AboutUsActivity about = AppHost.launch(new Intent(app, AboutUsActivity.class));
		assertEquals("版本  1.0", ((TextView) about.findViewById(R.id.versions_tv)).getText().toString());
		int[] links = { R.id.company_url_tv, R.id.sina_weibo_url_tv, R.id.QQ_weibo_url_tv };
		String[] hosts = { "www.company.example", "weibo.com", "t.qq.com" };
		for (int i = 0; i < links.length; i++) {
			about.findViewById(links[i]).performClick();
			Intent web = shadowOf(about).getNextStartedActivity();
			assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
			assertTrue(new JSONObject(web.getStringExtra("allJsonResult")).getString("resultUrl").startsWith("http://" + hosts[i]));
		}
	}

	@Test
	public void theSoftwareUpdateSaysUpToDate() throws Exception {
		AppHost.logOn("lisi0001", "1234");
		MyInfoActivity info = AppHost.launch(new Intent(app, MyInfoActivity.class));
		info.findViewById(R.id.soft_upgrade_layout).performClick();
		// The server's version is not newer, so the check ends with a toast and no offer.
		assertTrue(AppHost.idleUntil(() -> "当前已经是最新版".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloadedButNotInstalledUnsigned() throws Exception {
		// Raising the server's androidVersionCode to 2 makes start-up go to FunctionInfoActivity
		// and the menu check offer an update.
		server.store.config().put("androidVersionCode", 2);
		assertEquals(FunctionInfoActivity.class.getName(), AppHost.nextStarted(AppHost.launchApp()).getComponent().getClassName());
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		shadowOf(home).clickMenuItem(Menu.FIRST + 4);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("发现有新版本"));
		press(offer, DialogInterface.BUTTON_POSITIVE);
		// The server's file is not signed as the installed app: the client's check refuses it.
		assertTrue(AppHost.idleUntil(() -> "下载出错, 请重试一下".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(new File(app.rootPath + "/update/yide_2.apk").exists());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void clearingTheCacheDeletesItsFilesButKeepsTheRoles() throws Exception {
		// Each file is 1600 KiB, one under cache and one under a role's folder.
		File cached = new File(app.rootPath + "/cache/big.jpg");
		File role = new File(app.rootPath + "/role/002/002_normal/frame");
		for (File f : new File[] { cached, role }) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[1600 * 1024]);
		}
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		// Back on home first asks whether to clear the cache; the neutral button starts the
		// deletion behind a progress dialog.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("缓存过大， 是否清除缓存？", shadowOf(ask).getTitle().toString());
		press(ask, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除", shadowOf(progress).getTitle().toString());
		assertTrue(AppHost.idleUntil(() -> !progress.isShowing()));
		assertFalse(cached.exists());
		// Deletion removes the cache file but leaves role files.
		assertTrue(role.exists());
		// The role left over is no cache: the next Back exits without offering to clear.
		MainActivity again = AppHost.launch(new Intent(app, MainActivity.class));
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With only role files left, Back finishes home without asking.
		assertTrue(again.isFinishing());
	}
}
