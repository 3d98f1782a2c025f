/*
 * Runs the game screens end to end under Robolectric against a local stub server. Each test logs
 * on through AppHost and opens a game by walking from the home screen through the game list, then
 * checks views, sounds and server state. The dice tests pair the app with a Device, a second
 * client posting the app's JSON protocol to the same server, so moves pass between the two sides
 * only through the server and its polling. screenOffAndOn restarts the app's polling after it has
 * paused, and surface fires the SurfaceView callbacks by hand.
 */
package com.dalmelio.paipaikan.page.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmelio.cusview.GamePlayView;
import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.CommonListActivity;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.view.TearClothesView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The runner supplies the Android framework and the shadows used below for dialogs, toasts, media
 * players, audio tracks, canvases and surfaces.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	/**
	 * Started for each test in setUp and stopped in tearDown; Device posts to its baseUrl, and the
	 * assertions read scores straight from its store.
	 */
	private StubServer server;
	/**
	 * The running application; the tests compare its target, gameKey, rootPath and stored
	 * personInfo with what the server and the views show.
	 */
	private GlobalApplication app;

	@Before
	public void setUp() throws Exception {
		// Started before the device is set up, so that every later log-on and request in the test
		// has a server to reach.
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Runs after every test, pass or fail, so each test's server is released.
		server.stop();
	}

	@Test
	public void diceGameAgainstAnotherDevice() throws Exception {
		// The other device starts with 50 points, which the dice assertions below use as the
		// player's total.
		Device bob = new Device("bob001", 50);
		// Registers amy001 and gives it 100 points through a Device that is then dropped, so the
		// app logs on to an account that already holds 100.
		new Device("amy001", 100);
		AppHost.logOn("amy001", "pass");
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		// Records every MediaPlayer the app creates, so the last one tells which sound followed
		// the round.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		// The controller is kept rather than just the activity, so screenOffAndOn can pause and
		// resume this screen later.
		ActivityController<GameSaiActivity> screen = Robolectric.buildActivity(GameSaiActivity.class, gameFromHome("gameSai")).setup();
		GameSaiActivity game = screen.get();
		// The host never creates a surface, so the play view's surfaceCreated callbacks are fired
		// by hand.
		surface(game.findViewById(R.id.video_playView), true);
		// The app finds no banker and waits as one; the other device joins as player.
		Dialog asking = ShadowDialog.getLatestDialog();
		// The dialog shown while the app looks for a banker must close before the other device
		// asks for the room.
		assertTrue(AppHost.idleUntil(() -> !asking.isShowing()));
		// The app may have paused its polling after its burst of start-up requests; resuming the
		// screen starts it again.
		screenOffAndOn(screen);
		// Asking in score area 1, the other device sees myState 0 and the app's target as
		// zjTarget, with the banker's 100 points in pearScore and its own 50 in maxScore.
		JSONObject room = bob.page("getRoomUser", new JSONObject().put("scoreArea", 1)).getJSONObject("condition");
		assertEquals(0, room.getInt("myState"));
		assertEquals(app.target, room.getString("zjTarget"));
		assertEquals(100, room.getInt("pearScore"));
		assertEquals(50, room.getInt("maxScore"));
		// The other device's name shows once the app's polling hears that it joined.
		assertTrue(AppHost.idleUntil(() -> text(game, R.id.playerNickName_tv).equals("bob001")));
		assertEquals("积分：50", text(game, R.id.playerJifen_tv));

		// The other device bets 20 on "大"; only when this reaches the app does the banker's start
		// button enable and the bet read 20.
		bob.page("gameSaiXjStart", new JSONObject().put("zjTarget", app.target).put("xjScore", "20").put("xjdx", "大"));
		View start = game.findViewById(R.id.bankerRight_btn);
		assertTrue(AppHost.idleUntil(start::isEnabled));
		assertEquals("20", text(game, R.id.playerResult_tv));
		// The app, as banker, rolls; the other device then hears gameSaiZjStart, with its own
		// change in xjScore, the opposite in zjScore and its new total in maxScore.
		start.performClick();
		JSONObject rolled = bob.note("gameSaiZjStart");
		// won is either 20 or -20: with won = 20 the player won, so the banker goes 100 → 80 and
		// the player 50 → 70.
		int won = rolled.getInt("xjScore");
		assertEquals(20, Math.abs(won));
		assertEquals(-won, rolled.getInt("zjScore"));
		assertEquals(50 + won, rolled.getInt("maxScore"));
		// The banker's label tracks the app's new total, e.g. "积分：80" when won is 20.
		assertTrue(AppHost.idleUntil(() -> text(game, R.id.bankerJifen_tv).equals("积分：" + (100 - won))));
		assertEquals("积分：" + (50 + won), text(game, R.id.playerJifen_tv));
		// The app's side is marked with its own change, and it cheers only when it won.
		assertEquals((won > 0 ? "-" : "+") + 20, text(game, R.id.bankerResult_tv));
		assertEquals(won > 0 ? R.raw.emquestion : R.raw.emhappiness, sounds.get(sounds.size() - 1).getSourceResId());
		// The new totals are kept on the server for both users and in the app's stored personInfo.
		assertEquals(100 - won, server.store.userByName("amy001").getInt("userScore"));
		assertEquals(50 + won, server.store.userByName("bob001").getInt("userScore"));
		assertEquals(100 - won, new JSONObject(app.getByStore("personInfo")).getInt("userScore"));

		// The score ranking, from the game's menu.
		game.findViewById(R.id.help_btn).performClick();
		// Item 3 of the game's help menu opens the score ranking.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		CommonListActivity ranking = AppHost.launch(AppHost.nextStarted(game));
		JSONArray rows = rows(ranking);
		// The app's account leads: it holds at least 80 points against the other device's at most
		// 70.
		assertEquals("amy001", rows.getJSONObject(0).getString("descHeader"));
		assertTrue(rows.getJSONObject(1).getString("itemTips").startsWith("积分：" + (50 + won)));

		// Asked again who banks, the app joins the other device as its player and bets 10.
		game.findViewById(R.id.bankerChange_btn).performClick();
		// After the change the role label reads "闲家", and the app is now the player.
		assertTrue(AppHost.idleUntil(() -> text(game, R.id.bankerRole_tv).equals("闲家")));
		((SeekBar) game.findViewById(R.id.playerProperty_vSeekbar)).setProgress(10);
		start.performClick();
		// Drains the app's bet notification; then the other device, now banker, rolls, and the
		// xjScore of its answer is the app's change.
		bob.note("gameSaiXjStart");
		int mine = bob.page("gameSaiZjStart", new JSONObject()).getInt("xjScore");
		// The burst of requests may have paused polling again, so the roll's result only arrives
		// after the resume.
		screenOffAndOn(screen);
		// bankerResult_tv stays the app's own side even as player: mine = 10 shows "+10" there and
		// "-10" on the other side.
		assertTrue(AppHost.idleUntil(() -> text(game, R.id.bankerResult_tv).equals((mine > 0 ? "+" : "-") + 10)));
		assertEquals((mine > 0 ? "-" : "+") + 10, text(game, R.id.playerResult_tv));

		// Leaving ends the room; the other device is told.
		game.findViewById(R.id.back_btn).performClick();
		// The back button finishes the game screen.
		assertTrue(game.isFinishing());
		// The window goes, so the surface is destroyed as the device would do.
		surface(game.findViewById(R.id.video_playView), false);
		// Leaving sends gameSaiXjEnd, which the other device must receive within note's ten polls.
		bob.note("gameSaiXjEnd");
	}

	@Test
	public void playerCannotBetMoreThanItsScore() throws Exception {
		Device bob = new Device("bob002", 50);
		// With no room yet, the other device waits as banker: myState 1.
		assertEquals(1, bob.page("getRoomUser", new JSONObject().put("scoreArea", 1)).getJSONObject("condition").getInt("myState"));
		AppHost.logOn("amy002", "pass");
		ActivityController<GameSaiActivity> screen = Robolectric.buildActivity(GameSaiActivity.class, gameFromHome("gameSai")).setup();
		GameSaiActivity game = screen.get();
		// The app finds that banker and joins as player, showing the banker's name.
		assertTrue(AppHost.idleUntil(() -> text(game, R.id.playerNickName_tv).equals("bob002")));
		assertEquals("闲家", text(game, R.id.bankerRole_tv));
		// With no score the wager can't be raised above 0, which the code refuses to send.
		SeekBar wager = game.findViewById(R.id.playerProperty_vSeekbar);
		// amy002 is new and was never given a score, so the wager's maximum is 0.
		assertEquals(0, wager.getMax());
		long now = SystemClock.uptimeMillis();
		// A touch at x = 5 tries to drag the thumb; with a maximum of 0 the progress stays at 0.
		wager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 0, 0));
		wager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 0, 0));
		game.findViewById(R.id.playerBig_iv).performClick();
		// Start is refused with a toast and the button stays enabled.
		game.findViewById(R.id.bankerRight_btn).performClick();
		assertEquals("请押分", ShadowToast.getTextOfLatestToast());
		assertTrue(game.findViewById(R.id.bankerRight_btn).isEnabled());
		// optJSONObject gives null when the poll carries no gameSaiXjStart, so no bet reached the
		// banker.
		assertNull(bob.poll().optJSONObject("gameSaiXjStart"));

		// The banker leaves; the app hears it and waits as banker itself.
		screenOffAndOn(screen);
		// The banker leaves and names the app as the player it leaves behind.
		bob.page("gameSaiZjEnd", new JSONObject().put("xjTarget", app.target));
		// The app turns banker and shows the waiting text.
		assertTrue(AppHost.idleUntil(() -> text(game, R.id.playerDesc_tv).equals("等待闲家进入...")));
		assertEquals("庄家", text(game, R.id.bankerRole_tv));
	}

	@Test
	public void tomRepeatsWhatTheMicrophoneHeardFaster() throws Exception {
		// The microphone hears a tone that gets louder for a second, as fast as a real one.
		AppHost.hear((n, rate) -> n > rate * 7 / 10 && n < rate * 16 / 10 ? 5000 : 1000);
		// Atomics, since the listener runs on whichever thread writes to the AudioTrack.
		AtomicInteger played = new AtomicInteger();
		AtomicInteger rate = new AtomicInteger();
		AtomicBoolean acting = new AtomicBoolean();
		AppHost.logOn("amy003", "pass");
		GamesActivity tom = AppHost.launch(gameFromHome("gamePlay"));
		GamePlayView role = tom.findViewById(R.id.video_playView);
		// The role only gets its surface through this call.
		surface(role, true);
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			played.addAndGet(bytes.length);
			rate.set(format.getSampleRate());
			// compareAndSet only turns the flag from false to true, so one chunk played while the
			// role was running is enough and later chunks never clear it.
			acting.compareAndSet(false, role.isRun());
		});
		// Waits for more than 16000 bytes of playback.
		assertTrue(AppHost.idleUntil(() -> played.get() > 16000));
		// The replay is written at 22000 samples a second.
		assertEquals(22000, rate.get());
		assertTrue(acting.get());
		// When the playback ends, Tom stands still and listens again.
		assertTrue(AppHost.idleUntil(() -> !role.isRun()));
		tom.findViewById(R.id.right_close).performClick();
		assertTrue(tom.isFinishing());
		// The dice game opened next plays its own frames, not Tom's.
		AppHost.launch(gameFromHome("gameSai"));
		// Opening the dice game moves the app's gameKey from Tom's game to "gameSai".
		assertEquals("gameSai", app.gameKey);
	}

	@Test
	public void tearingShowsThePictureBelow() throws Exception {
		AppHost.logOn("amy004", "pass");
		TearClothesActivity tear = AppHost.launch(gameFromHome("gameTuo"));
		TearClothesView view = tear.findViewById(R.id.tearClothes_view);
		// Both pictures are downloaded, each behind its own progress dialog.
		assertTrue(AppHost.idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)));
		// The host has no renderer: a canvas records what the view draws. The back picture lies
		// under a copy of the front one, which the finger will clear.
		List<Bitmap> drawn = new ArrayList<Bitmap>();
		// Only this drawBitmap overload is recorded, in draw order; other drawing calls are
		// ignored.
		view.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(bitmap);
			}
		});
		// Exactly two bitmaps: the back picture first, then the front copy over it.
		assertEquals(2, drawn.size());
		// The back picture is decoded from its cache file, which cached names.
		assertEquals("Bitmap for file:" + cached("res/game/tuo_back.png"), shadowOf(drawn.get(0)).getDescription());
		// The front copy is mutable, so it can be drawn on.
		assertTrue(drawn.get(1).isMutable());

		// The finger's path is cleared from the front picture, in the picture's pixels.
		int y = view.getHeight() / 2;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		// A drag from x = 10 to the middle of the view at the same height.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, view.getWidth() / 2, y, 0));
		// Reads the private frontCanvas field by reflection; renaming that field breaks this test.
		Field front = TearClothesView.class.getDeclaredField("frontCanvas");
		front.setAccessible(true);
		// The first line drawn on the front canvas is the finger's stroke.
		ShadowCanvas.LinePaintHistoryEvent line = shadowOf((Canvas) front.get(view)).getDrawnLine(0);
		// View coordinates are scaled to the picture's 240 by 320 pixels: with a 480-wide view, x
		// = 10 becomes 5.
		assertEquals(10f * 240 / view.getWidth(), line.startX, 0.01);
		assertEquals(view.getWidth() / 2 * 240f / view.getWidth(), line.stopX, 0.01);
		assertEquals(y * 320f / view.getHeight(), line.stopY, 0.01);
		// A PorterDuff transfer mode on the stroke's paint is what clears the front picture's
		// pixels.
		assertTrue(line.paint.getXfermode() instanceof PorterDuffXfermode);
	}

	/** Opens the game list with the home screen's game button and picks the row that skips to skip. */
	private Intent gameFromHome(String skip) throws Exception {
		// The home screen is launched anew for each game opened.
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		home.findViewById(R.id.game_btn).performClick();
		CommonListActivity list = AppHost.launch(AppHost.nextStarted(home));
		JSONArray rows = rows(list);
		// Clicks every row whose skip matches; the child at index i is taken as row i.
		for (int i = 0; i < rows.length(); i++) {
			if (skip.equals(rows.getJSONObject(i).getString("skip"))) {
				ListView listView = list.findViewById(R.id.listview);
				listView.performItemClick(listView.getChildAt(i), i, i);
			}
		}
		// Returns the intent the list started, not an activity, so the caller chooses
		// AppHost.launch or buildActivity.
		return AppHost.nextStarted(list);
	}

	/**
	 * Waits until the list's adapter is the header wrapper, then unwraps it to the JSON adapter's
	 * data array.
	 */
	private static JSONArray rows(CommonListActivity list) {
		ListView listView = list.findViewById(R.id.listview);
		assertTrue(AppHost.idleUntil(() -> listView.getAdapter() instanceof HeaderViewListAdapter));
		return ((BaseJsonAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).getData();
	}

	/**
	 * After a burst of requests the app stops polling the server for a minute; the user turns the
	 * screen off and on again a second later, and polling starts again.
	 */
	private static void screenOffAndOn(ActivityController<?> screen) {
		// 1100 ms puts more than a second between the last request and the resume.
		SystemClock.sleep(1100);
		screen.pause().resume();
	}

	/** The device creates the view's surface when the window shows and destroys it when it goes. */
	private static void surface(SurfaceView view, boolean shown) {
		// Robolectric's fake holder keeps the callbacks the view registered; each is called with
		// that same holder.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (shown) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	/**
	 * Reads the text a TextView of the game screen shows.
	 */
	private static String text(GameSaiActivity game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	/** Where the app keeps a downloaded picture. */
	private String cached(String path) {
		// The cache file name is the MD5 of the picture's relative path, with .png added, under
		// the app's rootPath.
		return app.rootPath + "/cacheImage/" + ComUtil.getMD5(path) + ".png";
	}

	/** Another device: a second client speaking the app's protocol to the server over plain HTTP. */
	private class Device {
		/**
		 * The server's id for this user, returned by log-on and sent with every page and poll
		 * request.
		 */
		final String target;

		/** Registers userName and logs on with it; its score is set as the server would hold it. */
		Device(String userName, int score) throws Exception {
			// The password "pass" matches the one the app logs on with.
			JSONObject account = new JSONObject().put("userName", userName).put("password", "pass").put("nickName", userName).put("sex", "男");
			post("common/netWrite.action", new JSONObject().put("reqWay", "userRegister").put("condition", account));
			// account.put changes the same object, so getWhat is added only after registration was
			// sent.
			target = post("common/generalPage.action", new JSONObject().put("appNum", "pubUserInfo")
					.put("condition", account.put("getWhat", "getLogInfo"))).getString("target");
			// The score is written straight into the server's store rather than through the
			// protocol.
			server.store.updateUser(target, new JSONObject().put("userScore", score));
		}

		/**
		 * Calls the dice game's page; condition is changed in place, as getWhat is put into it.
		 */
		JSONObject page(String getWhat, JSONObject condition) throws Exception {
			return post("common/generalPage.action", new JSONObject().put("appNum", "ysylyxinfo").put("target", target)
					.put("condition", condition.put("getWhat", getWhat)));
		}

		/**
		 * An empty condition; the answer carries any notification waiting for this user.
		 */
		JSONObject poll() throws Exception {
			return post("common/netReq.action", new JSONObject().put("target", target).put("condition", new JSONObject()));
		}

		/** Polls until the server hands on a notification with this header; returns its payload. */
		JSONObject note(String header) throws Exception {
			// At most ten polls; answers with other headers are dropped, and none matching fails
			// the test.
			for (int i = 0; i < 10; i++) {
				JSONObject res = poll();
				if (header.equals(res.optString("notifyHeader"))) {
					return res.getJSONObject(header);
				}
			}
			throw new AssertionError("no " + header);
		}

		/**
		 * Sends reqJson as one URL-encoded form field; a failing HTTP status makes getInputStream
		 * throw.
		 */
		private JSONObject post(String action, JSONObject reqJson) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + action).openConnection();
			conn.setDoOutput(true);
			conn.getOutputStream().write(("reqJson=" + URLEncoder.encode(reqJson.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
			try (InputStream in = conn.getInputStream()) {
				// The reply is JSON whose resJson field is itself a JSON string, so it is parsed
				// twice.
				return new JSONObject(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("resJson"));
			}
		}
	}
}
