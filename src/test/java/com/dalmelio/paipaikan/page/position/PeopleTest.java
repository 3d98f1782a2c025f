/*
 * Checks the social features with two clients against one StubServer: the app under Robolectric,
 * logged on through AppHost, and Device objects that register further users and speak the same
 * HTTP protocol directly. A Device can write actions, send letters, poll for letters addressed to
 * it and fetch uploaded files, so a test can both see what the app sent and make letters arrive
 * for the app's own polling to pick up. setUp runs the app start-up, which starts that polling,
 * and aMinuteLater advances the main looper past the app's pause in polling so that new letters
 * appear. Follower counts are read straight from server.store.
 */
package com.dalmelio.paipaikan.page.position;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dalmelio.paipaikan.AppHost.latestDialog;
import static com.dalmelio.paipaikan.AppHost.pickFromGallery;
import static com.dalmelio.paipaikan.AppHost.picture;
import static com.dalmelio.paipaikan.AppHost.provider;
import static com.dalmelio.paipaikan.AppHost.record;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.dao.MsgsDao;
import com.dalmelio.paipaikan.page.CommonListActivity;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.common.WeiboInviteActivity;
import com.dalmelio.paipaikan.page.user.MyInfoActivity;
import com.dalmelio.paipaikan.page.user.PersonMoreInfoActivity;
import com.dalmelio.paipaikan.util.Constant;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** People and letters: another user's page, follower lists, private letters, inviting and picking friends. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * Started in setUp and stopped in tearDown; Device and the store checks use it too.
	 */
	private StubServer server;
	private GlobalApplication app;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
		// The start-up, which also starts polling the server.
		AppHost.nextStarted(AppHost.launchApp());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void onAUsersPageFollowUnfollowQuietlyFollowAndBlock() throws Exception {
		// The other user registers before the app logs on, and its nickname equals its user name,
		// which userPage waits for.
		Device amy = new Device("amy001");
		AppHost.logOn("bob001", "pass");
		PositionsHistoryOneUserActivity page = userPage(amy, "amy001");
		// Each button's label names the action now available: after following, it offers to
		// unfollow, and the server's fan count follows each toggle.
		click(page, R.id.attention, R.id.attention, "取消关注");
		assertEquals(1, fans(amy.target));
		click(page, R.id.attention, R.id.attention, "加关注");
		assertEquals(0, fans(amy.target));
		// The more-options button reveals the quiet-follow and block buttons, so it must be
		// pressed before each of them.
		page.findViewById(R.id.moreOption_btn).performClick();
		click(page, R.id.quietlyGuanzhu_btn, R.id.quietlyGuanzhu_btn, "取消悄悄关注");
		page.findViewById(R.id.moreOption_btn).performClick();
		click(page, R.id.pullBlack_btn, R.id.pullBlack_btn, "取消拉黑");

		// The server keeps them for the page opened again, and refuses amy's letters to bob.
		PositionsHistoryOneUserActivity again = userPage(amy, "amy001");
		// On a fresh load the follow button reads "关注", not the "加关注" the toggle shows; the block
		// also makes the server refuse letters sent to the app's user.
		assertTrue(AppHost.idleUntil(() -> "取消拉黑".equals(text(again, R.id.pullBlack_btn))));
		assertEquals("取消悄悄关注", text(again, R.id.quietlyGuanzhu_btn));
		assertEquals("关注", text(again, R.id.attention));
		assertFalse(amy.send(app.target, "你好", 0).getBoolean("state"));
	}

	@Test
	public void askAsFriendAndOnceAcceptedOpenALetter() throws Exception {
		Device amy = new Device("amy002");
		AppHost.logOn("bob002", "pass");
		PositionsHistoryOneUserActivity page = userPage(amy, "amy002");
		page.findViewById(R.id.privateLetter).performClick();
		// Before the two are friends the letter button starts nothing.
		assertNull(shadowOf(page).getNextStartedActivity());
		page.findViewById(R.id.addFriend_btn).performClick();
		AlertDialog ask = latestDialog();
		((EditText) ((android.view.ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("我是bob");
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.idleUntil(() -> "好友信息已发送".equals(ShadowToast.getTextOfLatestToast())));
		JSONObject request = amy.letter();
		assertEquals(app.target, request.getString("target"));
		assertEquals("请求加你为好友：我是bob", request.getString("msgContent"));

		// amy asks back, which makes them friends who follow each other.
		assertTrue(amy.write("addUserFriend", new JSONObject().put("peerTarget", app.target)).getBoolean("isFriend"));
		click(page, R.id.refresh_btn, R.id.addFriend_btn, "是好友");
		assertEquals("取消关注", text(page, R.id.attention));
		page.findViewById(R.id.privateLetter).performClick();
		Intent chat = AppHost.nextStarted(page);
		assertEquals(PrivateLetterActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is opened with the other user's id in peerTarget.
		assertEquals(amy.target, chat.getStringExtra("peerTarget"));
	}

	@Test
	public void theUsersProfileDetails() throws Exception {
		Device amy = new Device("amy003");
		// The saved profile replaces the nickname, so the page is awaited under the new name, not
		// the user name.
		amy.write("saveUser", new JSONObject().put("nickName", "艾米").put("sex", "女").put("showTitle", "今天很开心"));
		AppHost.logOn("bob003", "pass");
		PositionsHistoryOneUserActivity page = userPage(amy, "艾米");
		// Tapping the avatar opens the detailed profile, filled from the server after it starts.
		page.findViewById(R.id.userImg_iv).performClick();
		PersonMoreInfoActivity info = AppHost.launch(AppHost.nextStarted(page));
		assertTrue(AppHost.idleUntil(() -> "艾米".equals(text(info, R.id.name_et))));
		assertEquals("女", text(info, R.id.sex_et));
		assertEquals("今天很开心", text(info, R.id.autograph_et));
	}

	@Test
	public void aNewFanShowsInTheFansListAndIsFollowedBack() throws Exception {
		// The app logs on first, so the follow below lands on its user.
		AppHost.logOn("bob004", "pass");
		Device amy = new Device("amy004");
		assertTrue(amy.write("addGuanzhu", new JSONObject().put("peerTarget", app.target)).getBoolean("state"));
		assertEquals(1, server.store.newFans(app.target));
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		home.findViewById(R.id.personInfo_btn).performClick();
		MyInfoActivity info = AppHost.launch(AppHost.nextStarted(home));
		// The button shows the count and its label on two lines.
		assertTrue(AppHost.idleUntil(() -> "1\n粉丝".equals(text(info, R.id.fansCount_btn))));
		info.findViewById(R.id.fansCount_btn).performClick();
		CommonListActivity fans = AppHost.launch(AppHost.nextStarted(info));
		ListView list = fans.findViewById(R.id.listview);
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 1));
		View row = list.getChildAt(0);
		assertEquals("amy004", ((TextView) row.findViewById(R.id.msgTitle)).getText().toString());
		// Opening the fans list clears the server's new-fan counter.
		assertEquals(0, server.store.newFans(app.target));
		ToggleButton back = row.findViewById(R.id.fans_guanzhu_tbtn);
		// The toggle starts unchecked because the app's user does not follow the fan yet; checking
		// it follows back, which raises the fan's own count.
		assertFalse(back.isChecked());
		back.performClick();
		assertTrue(AppHost.idleUntil(() -> fans(amy.target) == 1));
		list.performItemClick(row, 0, 0);
		// A row opens the fan's page with the fan's id in allJsonResult.
		assertEquals(amy.target, new JSONObject(AppHost.nextStarted(fans).getStringExtra("allJsonResult")).getString("target"));
	}

	@Test
	public void lettersBothWaysWhileTheChatIsOpenThenHistoryAndClearing() throws Exception {
		Device amy = new Device("amy005");
		AppHost.logOn("bob005", "pass");
		PrivateLetterActivity chat = chatWith(amy);
		type(chat, "你好");
		// Letters carry the sender's id in target, so a letter from the app carries the app user's
		// id.
		JSONObject got = amy.letter();
		assertEquals(app.target, got.getString("target"));
		assertEquals("你好", got.getString("msgContent"));
		assertTrue(amy.send(app.target, "收到了", 0).getBoolean("state"));
		// Without this wait the reply would sit until the app's paused polling resumes.
		aMinuteLater();
		assertTrue(AppHost.idleUntil(() -> shown(chat).contains("收到了")));
		chat.finish();

		// The reopened chat lists both letters from the local store, with no new poll needed.
		PrivateLetterActivity again = chatWith(amy);
		assertTrue(shown(again).contains("你好") && shown(again).contains("收到了"));
		again.findViewById(R.id.home_btn).performClick();
		// The menu's second item clears the conversation both on screen and in the local store,
		// where no rows gives null rather than an empty array.
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals(0, ((ListView) again.findViewById(R.id.listView)).getAdapter().getCount());
		assertNull(new MsgsDao(app).getTopMsgs(app.target, amy.target, 1, 100));
	}

	@Test
	public void aLetterHoldingUnderscoresIsCopiedWhole() throws Exception {
		Device amy = new Device("amy011");
		AppHost.logOn("bob011", "pass");
		PrivateLetterActivity chat = chatWith(amy);
		type(chat, "a_b_c");
		ListView list = chat.findViewById(R.id.listView);
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 0));
		// Long-pressing the newest letter's bubble opens a menu whose first item copies the text.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ask_layout).performLongClick();
		shadowOf(latestDialog()).clickOnItem(0);
		assertEquals("a_b_c", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void aPhotoAndAVoiceClipReachTheOtherSide() throws Exception {
		Device amy = new Device("amy006");
		AppHost.logOn("bob006", "pass");
		PrivateLetterActivity chat = chatWith(amy);
		chat.findViewById(R.id.camera_iv).performClick();
		// The camera button offers a picture source; the gallery pick sends the photo as a type 2
		// letter, and the bytes the server holds must match the copy the app kept.
		pickFromGallery(chat, picture("DCIM/letter.jpg"));
		JSONObject photo = amy.letter();
		assertEquals(2, photo.getInt("type"));
		assertArrayEquals(Files.readAllBytes(new File(lastSent(amy).getString("filePath")).toPath()), amy.fetch(photo.getString("filePath")));

		// Holding the speech button for 2.5 seconds sends a type 3 letter with a recorded length
		// and a non-empty clip.
		record(chat.findViewById(R.id.btn_speech), 2500);
		JSONObject voice = amy.letter();
		assertEquals(3, voice.getInt("type"));
		assertFalse(voice.getString("audioTime").isEmpty());
		byte[] clip = Files.readAllBytes(new File(lastSent(amy).getString("filePath")).toPath());
		assertTrue(clip.length > 0);
		assertArrayEquals(clip, amy.fetch(voice.getString("filePath")));
	}

	@Test
	public void theMessageCenterUpdatesWhenALetterArrives() throws Exception {
		AppHost.logOn("bob007", "pass");
		Device amy = new Device("amy007");
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		home.findViewById(R.id.places_btn).performClick();
		// Built with a controller so the list can be paused and resumed, which stands for
		// returning from the chat.
		ActivityController<CommonListActivity> center = Robolectric.buildActivity(CommonListActivity.class, AppHost.nextStarted(home)).setup();
		ListView list = center.get().findViewById(R.id.listview);
		assertTrue(AppHost.idleUntil(() -> text(center.get(), R.id.title).equals("私信")));
		amy.send(app.target, "在吗", 0);
		aMinuteLater();
		// A letter from a known sender raises that conversation's unread badge to 1.
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 1 && "1".equals(badge(list))));
		assertTrue(AppHost.describe(center.get()).contains("在吗"));

		// Reading the conversation, a letter read in the open chat too, clears its count; the next letter counts again.
		list.performItemClick(list.getChildAt(0), 0, 0);
		PrivateLetterActivity chat = AppHost.launch(AppHost.nextStarted(center.get()));
		assertTrue(shown(chat).contains("在吗"));
		// Each letter's time is moved one more second along so the app keeps every one; a letter
		// with the same second as an earlier one would be dropped.
		amy.send(app.target, "还在", 1000);
		aMinuteLater();
		assertTrue(AppHost.idleUntil(() -> shown(chat).contains("还在")));
		chat.finish();
		center.pause().resume();
		// After the chat closes, resuming the list shows the newest letter and no badge.
		assertTrue(AppHost.idleUntil(() -> AppHost.describe(center.get()).contains("还在") && badge(list) == null));
		amy.send(app.target, "晚上见", 2000);
		aMinuteLater();
		assertTrue(AppHost.idleUntil(() -> "1".equals(badge(list))));
		// Two letters in one poll from someone without a row reload the list once; each conversation shows once.
		Device cat = new Device("cat007");
		// Without idling, the poll in flight ends and the next one waits for the main looper, so both letters come in one poll.
		Thread.sleep(1500);
		cat.send(app.target, "周末打球吗", 2000);
		cat.send(app.target, "带上球拍", 3000);
		aMinuteLater();
		assertTrue(AppHost.idleUntil(() -> AppHost.describe(center.get()).contains("带上球拍")));
		aMinuteLater();
		// Both letters from the new sender fold into one row, so two conversations remain besides
		// the footer.
		assertEquals(2, list.getAdapter().getCount() - 1);
	}

	@Test
	public void anEmptyLetterIsRefused() throws Exception {
		Device amy = new Device("amy008");
		AppHost.logOn("bob008", "pass");
		PrivateLetterActivity chat = chatWith(amy);
		String kept = shown(chat);
		// Text of only spaces is refused before sending: the toast shows, nothing reaches the
		// other user and the chat list stays as it was.
		type(chat, "   ");
		assertEquals("请输入一点内容吧！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, amy.poll().getJSONArray("msgs").length());
		assertEquals(kept, shown(chat));
	}

	@Test
	public void inviteFriendsFromTheContactsBySms() throws Exception {
		// The columns the invite screen reads from the contacts provider, with two rows standing
		// in for the phone book.
		MatrixCursor contacts = new MatrixCursor(new String[] { "display_name", "raw_contact_id", "data1" });
		contacts.addRow(new Object[] { "张三", 1, "13900000001" });
		contacts.addRow(new Object[] { "李四", 2, "13900000002" });
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider(contacts));
		// As the skip object userGetLink opens it.
		WeiboInviteActivity invite = AppHost.launch(new Intent(app, WeiboInviteActivity.class).putExtra("dataFrom", 3));
		// The dialog that comes up at start is confirmed before the contact rows are listed.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ListView list = invite.findViewById(R.id.listView);
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 2));
		// Only the second contact is ticked, so only that number goes into the SMS address,
		// followed by a semicolon.
		list.getChildAt(1).findViewById(R.id.checkBox_cb).performClick();
		invite.findViewById(R.id.home_btn).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent sms = AppHost.nextStarted(invite);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000002;", sms.getDataString());
		assertEquals(Constant.weiboContent + ",你也试试吧", sms.getStringExtra("sms_body"));
	}

	@Test
	public void pickFollowedFriendsToMention() throws Exception {
		Device amy = new Device("amy010");
		AppHost.logOn("bob010", "pass");
		PositionsHistoryOneUserActivity page = userPage(amy, "amy010");
		// Following the user first puts it in the followed tab the invite screen opens with.
		click(page, R.id.attention, R.id.attention, "取消关注");
		// As the new share page opens it.
		WeiboInviteActivity invite = AppHost.launch(new Intent(app, WeiboInviteActivity.class).putExtra("topOption", 2));
		ListView list = invite.findViewById(R.id.listView);
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 1));
		// A tick does not carry over to another tab or back.
		list.getChildAt(0).findViewById(R.id.checkBox_cb).performClick();
		invite.findViewById(R.id.sort_condition_three).performClick();
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() < 2));
		invite.findViewById(R.id.sort_condition_one).performClick();
		assertTrue(AppHost.idleUntil(() -> list.getChildCount() > 1));
		list.getChildAt(0).findViewById(R.id.checkBox_cb).performClick();
		invite.findViewById(R.id.home_btn).performClick();
		assertTrue(invite.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
		Intent result = shadowOf(invite).getResultIntent();
		// The mention text ends with a comma after each name, and friendsStr lists each picked
		// user with its id and type.
		assertEquals("@amy010,", result.getStringExtra("result"));
		JSONObject friend = new JSONArray(result.getStringExtra("friendsStr")).getJSONObject(0);
		assertEquals(amy.target, friend.getString("target"));
		assertEquals(1, friend.getInt("type"));
	}

	@Test
	public void theSinaTabShowsTheWeiboRefusal() throws Exception {
		// As the skip object userGetSina opens it.
		WeiboInviteActivity invite = AppHost.launch(new Intent(app, WeiboInviteActivity.class).putExtra("dataFrom", 2));
		// The weibo tab fails to open: a toast, the tab title, no adapter on the list and the
		// loading dialog closed.
		assertTrue(AppHost.idleUntil(() -> "打开失败".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("新浪微博", text(invite, R.id.title));
		assertNull(((ListView) invite.findViewById(R.id.listView)).getAdapter());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void contactsRefusedOnceShowAnEmptyTabWithoutASpinner() throws Exception {
		WeiboInviteActivity invite = AppHost.launch(new Intent(app, WeiboInviteActivity.class).putExtra("topOption", 2));
		// The followed tab loads first; the wait lets its loading dialog close before the contacts
		// tab is chosen.
		assertTrue(AppHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
		invite.findViewById(R.id.sort_condition_two).performClick();
		// Refusing the contacts prompt once leaves the tab empty; a second tap on it then leaves
		// no dialog showing.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		invite.findViewById(R.id.sort_condition_two).performClick();
		assertEquals("通讯录好友▽", text(invite, R.id.title));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The user's page as a letter's avatar opens it, once it shows the user's name. */
	private PositionsHistoryOneUserActivity userPage(Device who, String nickName) throws Exception {
		// The user's id travels in the allJsonResult extra, as a skip object would pass it.
		Intent intent = new Intent(app, PositionsHistoryOneUserActivity.class)
				.putExtra("allJsonResult", new JSONObject().put("target", who.target).toString());
		PositionsHistoryOneUserActivity page = AppHost.launch(intent);
		// Waiting for the nickname makes sure the server's reply has reached the page before any
		// button is used.
		assertTrue(AppHost.idleUntil(() -> nickName.equals(text(page, R.id.nickName_tv))));
		return page;
	}

	/** The chat the user page's letter button opens. */
	private PrivateLetterActivity chatWith(Device who) throws Exception {
		// The nickname extra is the user name, which the Device constructor also uses as the
		// nickname.
		return AppHost.launch(new Intent(app, PrivateLetterActivity.class).putExtra("peerTarget", who.target)
				.putExtra("peerNickName", who.userName));
	}

	/** The newest letter the app keeps of those sent to who. */
	private JSONObject lastSent(Device who) throws Exception {
		JSONArray rows = new MsgsDao(app).getTopMsgs(app.target, who.target, 1, 100);
		// Walks from the end of the rows back and takes the newest row whose target is the app
		// user's own, which marks a letter the app sent.
		for (int i = rows.length() - 1; i >= 0; i--) {
			if (rows.getJSONObject(i).getString("target").equals(app.target)) {
				return rows.getJSONObject(i);
			}
		}
		throw new AssertionError("nothing sent");
	}

	/** The letters a chat lists. */
	private static String shown(PrivateLetterActivity chat) {
		// String.valueOf turns a null data list into "null" instead of throwing.
		return String.valueOf(((BaseJsonAdapter) ((ListView) chat.findViewById(R.id.listView)).getAdapter()).getData());
	}

	/** Switches the chat to typing and sends the text. */
	private static void type(PrivateLetterActivity chat, String text) {
		// The chat starts in voice input; this button switches it to typing first.
		chat.findViewById(R.id.ivAnswerTips).performClick();
		((TextView) chat.findViewById(R.id.ask_ev)).setText(text);
		chat.findViewById(R.id.submit_btn).performClick();
	}

	/**
	 * The app pauses its polling for a minute after a burst of requests less than a second apart:
	 * a quiet second, then a minute passes.
	 */
	private static void aMinuteLater() {
		// The quiet second is real time, because the app measures the gap between requests with
		// the wall clock; idleUntil's result is ignored, so this wait never fails.
		long quiet = System.currentTimeMillis() + 1100;
		AppHost.idleUntil(() -> System.currentTimeMillis() > quiet);
		// The minute is then passed on the main looper's fake clock, which lets the paused polling
		// run again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
	}

	/** Clicks a view and waits for another one to read label. */
	private static void click(Activity page, int clicked, int shown, String label) {
		page.findViewById(clicked).performClick();
		// The expected label serves as the failure message when the wait times out.
		assertTrue(label, AppHost.idleUntil(() -> label.equals(text(page, shown))));
	}

	private int fans(String target) {
		try {
			// Reads the user's fansCount from the server's store; checked exceptions become
			// AssertionError so the method can be used inside lambdas.
			return server.store.user(target).getInt("fansCount");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The unread count of the first conversation, or null when it shows none. */
	private static String badge(ListView list) {
		// Fewer than two children means no conversation row besides the footer.
		TextView count = list.getChildCount() < 2 ? null : list.getChildAt(0).findViewById(R.id.itemMsgCount_tv);
		// A badge that is hidden counts as none, the same as a missing one.
		return count == null || count.getVisibility() != View.VISIBLE ? null : count.getText().toString();
	}

	/** Another device: a second client speaking the app's protocol to the server over plain HTTP. */
	private class Device {
		final String userName;
		/**
		 * The server-assigned user id, taken from the log-on reply; letters and follow actions
		 * address users by it.
		 */
		final String target;

		/** Registers userName and logs on with it. */
		Device(String userName) throws Exception {
			this.userName = userName;
			// Every Device uses the same password, and its nickname starts out as its user name.
			JSONObject account = new JSONObject().put("userName", userName).put("password", "pass").put("nickName", userName).put("sex", "女");
			post("common/netWrite.action", new JSONObject().put("reqWay", "userRegister").put("condition", account));
			// The account object gets getWhat added only after registration was sent, and is then
			// reused as the log-on condition.
			target = post("common/generalPage.action", new JSONObject().put("appNum", "pubUserInfo")
					.put("condition", account.put("getWhat", "getLogInfo"))).getString("target");
		}

		JSONObject write(String reqWay, JSONObject condition) throws Exception {
			// Each write carries the Device's own id together with the action name and its
			// condition.
			return post("common/netWrite.action", new JSONObject().put("target", target).put("reqWay", reqWay).put("condition", condition));
		}

		/** A text letter, its time moved on by millis (the app keeps one letter per sender and second). */
		JSONObject send(String peer, String text, long millis) throws Exception {
			// The time is formatted to the second in the local time zone, so without the millis
			// offset two letters sent within one second would share a timestamp.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + millis));
			return write("addUserMsg", new JSONObject().put("userName", userName).put("peerTarget", peer).put("msgTime", time)
					.put("type", 1).put("msgContent", text));
		}

		JSONObject poll() throws Exception {
			// A poll with an empty condition returns the letters waiting for this Device under
			// msgs.
			return post("common/netReq.action", new JSONObject().put("target", target).put("condition", new JSONObject()));
		}

		/** Polls until a letter comes. */
		JSONObject letter() throws Exception {
			// Up to ten polls with no pause between them; the first letter of the first non-empty
			// reply is returned, otherwise the test fails.
			for (int i = 0; i < 10; i++) {
				JSONArray msgs = poll().getJSONArray("msgs");
				if (msgs.length() > 0) {
					return msgs.getJSONObject(0);
				}
			}
			throw new AssertionError("no letter");
		}

		byte[] fetch(String path) throws Exception {
			try (InputStream in = new URL(server.baseUrl() + "common/getImage.action?imagePath=" + path).openStream()) {
				return in.readAllBytes();
			}
		}

		private JSONObject post(String action, JSONObject reqJson) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + action).openConnection();
			// Setting output makes the request a POST; the body is a form field reqJson holding
			// the URL-encoded JSON.
			conn.setDoOutput(true);
			conn.getOutputStream().write(("reqJson=" + URLEncoder.encode(reqJson.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
			try (InputStream in = conn.getInputStream()) {
				// The reply wraps its JSON as a string in resJson, so it is parsed twice.
				return new JSONObject(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("resJson"));
			}
		}
	}
}
