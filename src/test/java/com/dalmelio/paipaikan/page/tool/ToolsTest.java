/*
 * Robolectric tests for the tool screens that a server answer's skip object opens: the music
 * player, video, calling, SMS, opening an installed app and saving a contact card. Each test
 * builds a skip JSON and hands it to IntentUtil.startIntentBySkip from a plain activity. It
 * launches the intent that activity recorded, then clicks views and checks the started intents,
 * toasts, music-service state and provider rows. Robolectric lacks a contacts provider and an SMS
 * service, so two nested classes supply them: an in-memory SQLite provider and an SMS shadow. A
 * fresh stub server and device setup come up before every test and go down after it.
 */
package com.dalmelio.paipaikan.page.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telephony.ISms;
import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.dao.MusicDao;
import com.dalmelio.paipaikan.page.CommonListActivity;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.IPlayMusicService;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.apps.swbl.mpxx.CallingCardAddAndEditActivity;
import com.dalmelio.paipaikan.page.position.AddPositionActivity;
import com.dalmelio.paipaikan.service.PlayMusicService;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.util.LinkManUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.ToolOps;

/**
 * The DeviceSms shadow is installed for every test in the class, so any SmsManager use in the app
 * reaches its proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolsTest.DeviceSms.class)
public class ToolsTest {

	/**
	 * Started fresh for each test and stopped in tearDown; its store holds the music files and
	 * other content the app downloads.
	 */
	private StubServer server;
	private GlobalApplication app;
	private AddressBook addressBook;
	/** The screen that follows a skip object, as the home screen or a list does. */
	private Activity caller;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
		// Registering under ContactsContract.AUTHORITY sends every contacts query and insert from
		// the app and the helpers to this provider; tearDown shuts it down to close its database.
		addressBook = Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// A set-up activity whose shadow records startActivity calls, which is how open() finds
		// the screen a skip object starts.
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		addressBook.shutdown();
	}

	@Test
	public void playsTheNetworkListWithItsControlsAndSharesASong() throws Exception {
		// Bind before the player opens, so the player's bindService receives this same binder and
		// the test watches the instance the screen controls.
		IPlayMusicService service = bindMusicService();
		ActivityController<PlayMusicActivity> player = playFromNetworkList();
		PlayMusicActivity music = player.get();
		assertEquals("清晨", text(music, R.id.desc1_tv));
		assertTrue(service.isPlaying());

		// The user drags the bar to its middle once the song's length is known: half a second.
		assertTrue(AppHost.idleUntil(() -> "00:01".equals(text(music, R.id.totalTime_tv))));
		SeekBar bar = music.findViewById(R.id.time_bar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Start tracking, set progress, stop tracking is the sequence a finger drag gives the
		// listener; idling the looper runs the posted work before the position is read.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(bar.getMax() / 2);
		drag.onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, service.getCurrentPosition());

		music.findViewById(R.id.play_pause_ib).performClick();
		assertFalse(service.isPlaying());
		music.findViewById(R.id.play_pause_ib).performClick();
		assertTrue(service.isPlaying());

		// Next moves from index 0 to 1; the two presses of the previous button then go 1 to 0 and
		// wrap from 0 to 2, the last of three songs.
		music.findViewById(R.id.play_next_ib).performClick();
		assertEquals("海风", text(music, R.id.desc1_tv));
		assertEquals(1, service.getCurrPlayIndex());
		music.findViewById(R.id.play_before_ib).performClick();
		music.findViewById(R.id.play_before_ib).performClick();
		assertEquals("夜曲", text(music, R.id.desc1_tv));
		assertEquals(2, service.getCurrPlayIndex());

		// The list button's network list; picking its second song plays that one.
		music.findViewById(R.id.toList_ib).performClick();
		// Item 2 of the list dialog opens the network list; the download test picks item 1, the
		// local list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		CommonListActivity list = AppHost.launch(shadowOf(music).getNextStartedActivity());
		// The picked row's intent targets the player; deliver routes it to the running single-task
		// player's onNewIntent instead of creating a second player.
		deliver(player, pick(list, 1));
		assertEquals("海风", text(music, R.id.desc1_tv));
		assertEquals(1, service.getCurrPlayIndex());
		assertTrue(service.isPlaying());

		music.findViewById(R.id.zf_ibtn).performClick();
		// Sharing opens AddPositionActivity with a JSON extra whose extraContent holds the song
		// title and its server-relative path.
		Intent share = shadowOf(music).getNextStartedActivity();
		assertEquals(AddPositionActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("分享了一首歌'海风'：res/music/2.wav",
				new JSONObject(share.getStringExtra("allJsonResult")).getString("extraContent"));
	}

	@Test
	public void downloadsASongAndPlaysItFromTheLocalList() throws Exception {
		IPlayMusicService service = bindMusicService();
		ActivityController<PlayMusicActivity> player = playFromNetworkList();
		PlayMusicActivity music = player.get();
		// The download button is taken as finished once it is shown again; the DAO then holds one
		// row whose path lies under the external-storage music folder and whose file size equals
		// the stub file's bytes.
		music.findViewById(R.id.download_ib).performClick();
		assertTrue(AppHost.idleUntil(() -> music.findViewById(R.id.download_ib).isShown()));
		JSONArray saved = new MusicDao(app).getAllMusics();
		assertEquals(1, saved.length());
		String path = saved.getJSONObject(0).getString("musicUrl");
		assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/yunzhuli/music/"));
		assertEquals(server.store.file("res/music/1.wav").data.length, new File(path).length());

		music.findViewById(R.id.toList_ib).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		CommonListActivity local = AppHost.launch(shadowOf(music).getNextStartedActivity());
		// Row 0 of the local list is the downloaded song, so the service's list now carries the
		// local path instead of the server one.
		deliver(player, pick(local, 0));
		assertEquals("清晨", text(music, R.id.desc1_tv));
		assertTrue(service.isPlaying());
		assertEquals(path, new JSONArray(service.getMusicsJarr()).getJSONObject(0).getString("musicUrl"));
	}

	@Test
	public void hiddenMusicKeepsPlayingAndTheHomeButtonReturnsToIt() throws Exception {
		// The app has started, so the home screen knows its role and shows its buttons.
		AppHost.nextStarted(AppHost.launchApp());
		IPlayMusicService service = bindMusicService();
		PlayMusicActivity music = playFromNetworkList().get();
		// The home button finishes the player but leaves the service playing, which is what makes
		// the home screen offer its return button.
		music.findViewById(R.id.home_btn).performClick();
		assertTrue(music.isFinishing());
		assertTrue(service.isPlaying());

		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		assertTrue(home.findViewById(R.id.toMusic_btn).isShown());
		home.findViewById(R.id.toMusic_btn).performClick();
		// Returning shows the song still playing, not a restart from another pick.
		PlayMusicActivity back = AppHost.launch(shadowOf(home).getNextStartedActivity());
		assertEquals("清晨", text(back, R.id.desc1_tv));
	}

	@Test
	public void playsTheVideoTheAnswerNames() throws Exception {
		String url = server.baseUrl() + ToolOps.VIDEO;
		// The VideoView must hold the answer's URL and be in the started state; the 200 check
		// confirms the stub server really serves that address.
		PlayVideoActivity video = open(skip("toolMovie", "vedioUrl", url));
		VideoView view = video.findViewById(R.id.videoview);
		assertEquals(url, shadowOf(view).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		// An answer without an address plays the configured server's sample.
		VideoView fallback = this.<PlayVideoActivity>open(skip("toolMovie")).findViewById(R.id.videoview);
		assertEquals(url, shadowOf(fallback).getVideoURIString());
	}

	@Test
	public void callsAContactFoundBySearch() throws Exception {
		addContact("张伟", "13800001111");
		addContact("李娜", "13900002222");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM is marked ready before the call screen opens.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// A name that finds nothing falls back to the number.
		CallPhoneActivity call = open(skip("mobileTel", "telLink", "陌生人", "telNum", "13900002222"));
		ListView list = call.findViewById(R.id.listview);
		assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getCount() == 1));

		((EditText) call.findViewById(R.id.search_et)).setText("138");
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13800001111", dial.getDataString());
		assertTrue(call.isFinishing());
	}

	@Test
	public void sendsAnSmsToAPickedContactAndKeepsACopy() throws Exception {
		// The contact is stored with dashes; the sent address and the saved copy are both the
		// digits alone.
		addContact("王芳", "137-0000-3333");
		// Thirty repeats of a four-character string give 120 characters, too long for one Unicode
		// SMS part, so the message is split.
		String text = "明天见，".repeat(30);// two parts
		SendMessageActivity sms = open(skip("mobileMsg", "telLink", "陌生人", "telNum", "137-0000-3333", "telContent", text));
		ListView list = sms.findViewById(R.id.listview);
		assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getCount() == 1));
		list.performItemClick(null, 0, 0);
		sms.findViewById(R.id.send_imgbtn).performClick();

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13700003333", sent.getDestinationAddress());
		// The shadow keeps only the last part sent, so its text is a shorter tail of the whole
		// message.
		assertTrue(text.endsWith(sent.getText()) && sent.getText().length() < text.length());
		ContentValues[] copies = shadowOf(app.getContentResolver()).getInsertStatements().stream()
				.filter(insert -> "content://sms".equals(insert.getUri().toString())).map(insert -> insert.getContentValues())
				.toArray(ContentValues[]::new);
		assertEquals(1, copies.length);
		ContentValues copy = copies[0];
		assertEquals("13700003333", copy.getAsString("address"));
		assertEquals(text, copy.getAsString("body"));
		// The radio reports the message sent.
		sent.getSentIntent().send(app, Activity.RESULT_OK, null);
		assertTrue(AppHost.idleUntil(sms::isFinishing));
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsGoesToTheNumberTheAnswerNames() throws Exception {
		// No contacts exist here, so the answer's number is used as given.
		SendMessageActivity sms = open(skip("mobileMsg", "telLink", "王芳", "telNum", "13700003333", "telContent", "明天见"));
		sms.findViewById(R.id.send_imgbtn).performClick();
		assertEquals("13700003333", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void smsWithoutNumberOrTextIsRefused() throws Exception {
		// The answer has no telNum, so the first press is refused and the button keeps its label.
		SendMessageActivity sms = open(skip("mobileMsg", "telLink", "王芳", "telContent", "明天见"));
		TextView send = sms.findViewById(R.id.send_imgbtn);
		send.performClick();
		assertEquals("号码或短信内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals("发    送", send.getText().toString());

		((EditText) sms.findViewById(R.id.search_et)).setText("王芳 /13700003333");
		((EditText) sms.findViewById(R.id.messagecontent_et)).setText("");
		// Resetting before each press makes each assertion see a new toast, not the previous one.
		ShadowToast.reset();
		send.performClick();
		assertEquals("号码或短信内容不能为空！", ShadowToast.getTextOfLatestToast());
		// A typed number without text is refused the same way.
		((EditText) sms.findViewById(R.id.search_et)).setText("13700003333");
		ShadowToast.reset();
		send.performClick();
		assertEquals("号码或短信内容不能为空！", ShadowToast.getTextOfLatestToast());
		// After all three refusals nothing was sent, the button still works and the screen stays
		// open.
		assertTrue(send.isClickable());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertFalse(sms.isFinishing());
	}

	@Test
	public void opensTheInstalledAppNamedInTheAnswer() throws Exception {
		// Two launchable apps; the answer's lower-case notes matches only the label Notes, so the
		// list has one row.
		install(new ComponentName("org.example.notes", "org.example.notes.Main"), "Notes");
		install(new ComponentName("org.example.maps", "org.example.maps.Main"), "Maps");
		OpenAppActivity open = open(skip("mobileApp", "appName", "notes"));
		assertEquals(1, ((ListView) open.findViewById(R.id.listview)).getCount());
		open.findViewById(R.id.openApp_btn).performClick();
		Intent launch = shadowOf(open).getNextStartedActivity();
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), launch.getComponent());
	}

	@Test
	public void savesACardAsANewContact() throws Exception {
		// The card arrives with a name and two numbers; the company is typed in by hand.
		CallingCardAddAndEditActivity card = open(skip("mobileLink", "LinkName", "赵磊",
				"mobilePhone", "13600004444", "telePhone", "02160000000"));
		((EditText) card.findViewById(R.id.company_TV)).setText("云科技");
		card.findViewById(R.id.addLinman_btn).performClick();
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(card.isFinishing());

		// Both numbers are saved under the same new name; the test checks only the name's prefix
		// before the underscore.
		ArrayList<String[]> phones = LinkManUtil.getLinkMans(app);
		assertEquals(2, phones.size());
		for (String[] phone : phones) {
			assertTrue(phone[0].startsWith("赵磊_"));
			assertTrue("13600004444".equals(phone[1]) || "02160000000".equals(phone[1]));
		}
		// The company is read straight from the data table by its Organization mimetype.
		Cursor company = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Organization.COMPANY },
				Data.MIMETYPE + "=?", new String[] { Organization.CONTENT_ITEM_TYPE }, null);
		assertTrue(company.moveToFirst());
		assertEquals("云科技", company.getString(0));
		company.close();
	}

	@Test
	public void addsACardToTheContactOfItsNameOnlyWhatItLacks() throws Exception {
		// A contact with the same name and mobile already exists, so adding asks which contact to
		// extend instead of creating one.
		addContact("赵磊", "13600004444");
		CallingCardAddAndEditActivity card = open(skip("mobileLink", "LinkName", "赵磊",
				"mobilePhone", "13600004444", "telePhone", "02160000000"));
		card.findViewById(R.id.addLinman_btn).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("将信息添加到指定联系人中", shadowOf(pick).getTitle().toString());
		shadowOf(pick).clickOnItem(0);
		// One name and the two numbers, all on the contact that was there.
		ArrayList<String[]> phones = LinkManUtil.getLinkMans(app);
		assertEquals(2, phones.size());
		assertEquals(phones.get(0)[0], phones.get(1)[0]);
	}

	/** A skip object as the server sends it: skip code and condition pairs. */
	private static JSONObject skip(String skip, String... condition) throws Exception {
		// Arguments alternate key and value; an odd count throws at condition[i + 1].
		JSONObject cond = new JSONObject();
		for (int i = 0; i < condition.length; i += 2) {
			cond.put(condition[i], condition[i + 1]);
		}
		return new JSONObject().put("skip", skip).put("condition", cond);
	}

	/** Follows a skip object as the app does and opens the screen it names. */
	private <T extends Activity> T open(JSONObject item) throws Exception {
		// The call must report that it started something; the started intent is then launched as a
		// real activity.
		assertTrue(IntentUtil.startIntentBySkip(caller, item.toString()));
		return AppHost.launch(shadowOf(caller).getNextStartedActivity());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The system's side of bindService: the app's music service is created and handed out. */
	private IPlayMusicService bindMusicService() {
		ComponentName cn = new ComponentName(app, PlayMusicService.class);
		// Robolectric creates the real service and its onBind is called directly; registering the
		// binder makes the shadow app return it for bindService on that component.
		IBinder binder = Robolectric.buildService(PlayMusicService.class).create().get().onBind(new Intent().setComponent(cn));
		shadowOf(app).setComponentNameAndServiceForBindService(cn, binder);
		// For an in-process binder, asInterface returns the stub itself, so calls go straight to
		// the service object.
		return IPlayMusicService.Stub.asInterface(binder);
	}

	/** Opens the server's music list (as the player's network list does) and plays its first song. */
	private ActivityController<PlayMusicActivity> playFromNetworkList() throws Exception {
		// A list skip for the music list; row 0 of its rows is the first song.
		JSONObject list = new JSONObject().put("skip", "utilGenlist").put("appNum", "ysylrwmusic")
				.put("condition", new JSONObject().put("getWhat", "getRecMusic"));
		Intent intent = pick(open(list), 0);
		ActivityController<PlayMusicActivity> player = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup();
		// The player is built with the picked intent, and the wait lasts until the application's
		// playing flag is set.
		assertTrue(AppHost.idleUntil(() -> app.isPlayMusic));
		return player;
	}

	/** Waits for a music list's rows and taps one; returns the intent it starts. */
	private static Intent pick(CommonListActivity list, int row) {
		ListView rows = list.findViewById(R.id.listview);
		// The wait needs more than row + 1 rows; for row 1 that means at least three rows.
		assertTrue(AppHost.idleUntil(() -> rows.getAdapter() != null && rows.getCount() > row + 1));
		rows.performItemClick(null, row, row);
		return shadowOf(list).getNextStartedActivity();
	}

	/** The system hands an intent for a running single-task activity to its onNewIntent. */
	private void deliver(ActivityController<? extends Activity> running, Intent intent) throws Exception {
		// The manifest must declare the player single-task and the intent must name the running
		// activity, otherwise onNewIntent would not be the system's path.
		ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
		assertEquals(running.get().getComponentName(), intent.getComponent());
		running.newIntent(intent);
	}

	/** An app installed on the host, with a launcher activity. */
	private void install(ComponentName cn, String label) {
		// The label is stored as nonLocalizedLabel, which is the name the app search matches.
		PackageInfo pi = new PackageInfo();
		pi.packageName = cn.getPackageName();
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = cn.getPackageName();
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(pi);
		// Adding the activity with a MAIN/LAUNCHER filter lets a launcher-intent query find it.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, launcher);
	}

	/** A contact in the host's address book. */
	private void addContact(String name, String number) {
		ContentResolver cr = app.getContentResolver();
		// One raw contact, then a name row and a phone row in the data table, both linked by
		// RAW_CONTACT_ID.
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, id);
		row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, row);
		// The ContentValues is reused; StructuredName.DISPLAY_NAME and Phone.NUMBER are both
		// data1, so the number overwrites the name in that column.
		row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, number);
		cr.insert(Data.CONTENT_URI, row);
	}

	/**
	 * The host's address book (Robolectric has no contacts provider): raw contacts and their data
	 * rows; phones are read with their contact's name.
	 */
	public static class AddressBook extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// Passing null creates an in-memory database, which is lost when shutdown closes it.
			db = SQLiteDatabase.create(null);
			// Table and view names equal the last path segment of the contacts URIs: raw_contacts,
			// data and phones.
			db.execSQL("create table raw_contacts (_id integer primary key autoincrement)");
			db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text,"
					+ " data1 text, data2 integer)");
			// Each phone row is joined to its raw contact's name row, so a phone query can read
			// display_name; data2 holds the phone type.
			db.execSQL("create view phones as select p.raw_contact_id, p.data1, p.data2, n.data1 as display_name"
					+ " from data p left join data n on n.raw_contact_id = p.raw_contact_id and n.mimetype = '"
					+ StructuredName.CONTENT_ITEM_TYPE + "' where p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The URI's last segment is the table name; a URI ending in a row id would name no
			// table and the query would fail.
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the URI with the new row id appended; a failed insert appends -1.
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), "_id", values));
		}

		@Override
		public void shutdown() {
			db.close();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete always throw, so any app path that changes or removes contacts
			// fails the test.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The device has an SMS service (Robolectric has none), answering with its defaults. */
	@Implements(SmsManager.class)
	public static class DeviceSms extends ShadowSmsManager {
		@Implementation
		protected static ISms getISmsServiceOrThrow() {
			// Every method of the null proxy returns its type's default, so SmsManager's calls
			// into the service proceed without a real radio.
			return ReflectionHelpers.createNullProxy(ISms.class);
		}
	}
}
