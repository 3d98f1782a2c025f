/*
 * Robolectric tests for the alarm screens: creating and editing alarms with the real pickers, the
 * list's switch and long-press delete, ringing, snooze, repeat days and server reminders. Results
 * are read back through AlarmDao rows for the app's target and through ShadowAlarmManager's
 * schedule. setUp clears two static singletons and sets the system clock to wall time with
 * auto-scheduling on. Moving the main looper forward then fires due alarms as real broadcasts,
 * whose started screens the tests launch and inspect. Trigger times come from Calendar wall-clock
 * values, so they are compared against elapsedRealtime.
 */
package com.dalmelio.paipaikan.page.tool.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.dao.AlarmDao;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.setting.CommonSetActivity;
import com.dalmelio.paipaikan.util.DatabaseHelper;
import com.dalmelio.paipaikan.vo.AlarmVO;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The device speaks Chinese; AlarmReceiver names the weekday in Chinese whatever the device speaks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AlarmTest {

	/**
	 * Milliseconds in one minute.
	 */
	private static final long MINUTE = 60000;

	private StubServer server;
	private GlobalApplication app;
	private ShadowAlarmManager alarms;
	private AlarmDao dao;

	@Before
	public void setUp() throws Exception {
		// Each test is a fresh process: the app's process-wide helpers start over.
		for (Field f : new Field[] { YZLAlarmManage.class.getDeclaredField("yzlAlarmManage"),
				DatabaseHelper.class.getDeclaredField("databaseHelper") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
		// The alarm clock counts from the wall time; alarms go off when it is run to them.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		// With auto-scheduling, the shadow manager fires each alarm's PendingIntent once the
		// looper clock passes its trigger time.
		ShadowAlarmManager.setAutoSchedule(true);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		dao = new AlarmDao(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void setAnAlarmSchedulesItAndTheListShowsIt() throws Exception {
		AlarmListActivity list = list();
		Calendar at = soon();
		// Type 1 holds user alarms; the saved row must carry the remark and the picked date.
		Intent setIntent = newAlarm(list, at, "开会");
		AlarmVO vo = dao.findAlarmByType(app.target, 1).get(0);
		assertEquals("开会", vo.remark);
		assertEquals(day(at), vo.date);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
		// The scheduled PendingIntent carries the saved alarm as an alarmVO extra, matched by
		// innerId.
		assertEquals(vo.innerId, ((AlarmVO) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("alarmVO")).innerId);

		// Returning the set page's result to the list makes it reload, after which the new time
		// and remark appear.
		shadowOf(list).receiveResult(setIntent, Activity.RESULT_OK, null);
		idle();
		assertTrue(AppHost.describe(list).contains(vo.time));
		assertTrue(AppHost.describe(list).contains("开会"));
	}

	@Test
	public void tappingARowEditsTheAlarm() throws Exception {
		// With repeat days no date is picked, so the alarm repeats on today's weekday.
		newAlarm(list(), soon(), "开会", today());
		AlarmListActivity list = list();
		ListView listview = list.findViewById(R.id.listview);
		listview.performItemClick(listview.getChildAt(0), 0, 0);
		AlarmSetActiity set = AppHost.launch(shadowOf(list).getNextStartedActivity());
		assertEquals("开会", ((TextView) set.findViewById(R.id.remark_tv)).getText().toString());
		// The label is the weekday character at index today - 1, so Monday (1) gives the first
		// character.
		assertEquals("星期 " + "一二三四五六日".charAt(today() - 1), ((TextView) set.findViewById(R.id.repeatWeek_tv)).getText().toString());
		Calendar later = soon();
		later.add(Calendar.HOUR_OF_DAY, 1);
		pick(set, later, false);
		((TextView) set.findViewById(R.id.remark_tv)).setText("改到下午开会");
		set.findViewById(R.id.setComplete_btn).performClick();
		assertTrue(set.isFinishing());

		// Editing updates the one row and replaces its schedule instead of adding a second alarm.
		assertEquals(1, dao.findAlarmByType(app.target, 1).size());
		assertEquals("改到下午开会", dao.findAlarmByType(app.target, 1).get(0).remark);
		assertEquals(String.valueOf(today()), dao.findAlarmByType(app.target, 1).get(0).repeatWeek);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(later.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void aPastDateIsRefusedAndTheCorrectedAlarmSavedOnce() throws Exception {
		AlarmListActivity list = list();
		// The list's home_btn opens a blank set page.
		list.findViewById(R.id.home_btn).performClick();
		AlarmSetActiity set = AppHost.launch(shadowOf(list).getNextStartedActivity());
		Calendar yesterday = soon();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		pick(set, yesterday, true);
		((TextView) set.findViewById(R.id.remark_tv)).setText("交房租");
		set.findViewById(R.id.setComplete_btn).performClick();
		// A date in the past is refused and the page stays open, with nothing saved.
		assertFalse(set.isFinishing());
		pick(set, soon(), true);
		set.findViewById(R.id.setComplete_btn).performClick();
		assertTrue(set.isFinishing());
		assertEquals(1, dao.findAlarmByType(app.target, 1).size());
	}

	@Test
	public void theSwitchDisablesAndEnablesTheAlarm() throws Exception {
		newAlarm(list(), soon(), "开会");
		AlarmListActivity list = list();
		// The switch is tapped with touch events as a finger would be, not with performClick.
		tap(((ListView) list.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.alarmAvailable_cb));
		assertEquals(0, dao.findAlarmByType(app.target, 1).get(0).isAvailable);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// A fresh list is opened to get a row that reflects the switched-off state before
		// switching it back on.
		list = list();
		View toggle = ((ListView) list.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.alarmAvailable_cb);
		tap(toggle);
		assertTrue(((ToggleButton) toggle).isChecked());
		assertEquals(1, dao.findAlarmByType(app.target, 1).get(0).isAvailable);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void aLongPressDeletesTheAlarmAndItsSchedule() throws Exception {
		newAlarm(list(), soon(), "开会");
		AlarmListActivity list = list();
		ListView listview = list.findViewById(R.id.listview);
		// The long-click listener is called directly on the first row; the confirming button
		// deletes the row and cancels its schedule.
		listview.getOnItemLongClickListener().onItemLongClick(listview, listview.getChildAt(0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(dao.findAlarmByType(app.target, 1).isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, listview.getAdapter().getCount());
	}

	@Test
	public void onARepeatDayItRingsUntilStopped() throws Exception {
		newAlarm(list(), soon(), "吃药", today());
		long first = alarms.peekNextScheduledAlarm().triggerAtTime;
		AlarmActivity alarm = runToAlarm(AlarmActivity.class);
		assertEquals("吃药", ((TextView) alarm.findViewById(R.id.remark_tv)).getText().toString());
		assertTrue(player(alarm).isPlaying());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		alarm.findViewById(R.id.stop_btn).performClick();
		assertTrue(alarm.isFinishing());
		assertNull(player(alarm));
		assertTrue(shadowOf(vibrator).isCancelled());
		// A repeating alarm stays set for the next day.
		assertEquals(first + 24 * 60 * MINUTE, alarms.peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void onARepeatDayItRingsOnADeviceInEnglishToo() throws Exception {
		newAlarm(list(), soon(), "吃药", today());
		assertTrue(player(runToAlarm(AlarmActivity.class)).isPlaying());
	}

	@Test
	public void snoozeRingsAgainFiveMinutesLater() throws Exception {
		newAlarm(list(), soon(), "起床");
		AlarmActivity alarm = runToAlarm(AlarmActivity.class);
		// A shown one-off alarm is switched off in the list.
		assertEquals(0, dao.findAlarmByType(app.target, 1).get(0).isAvailable);
		alarm.findViewById(R.id.pause_btn).performClick();
		assertTrue(alarm.isFinishing());
		// The one-second tolerance allows for time passing between the click and this read.
		assertEquals(System.currentTimeMillis() + 5 * MINUTE, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);

		AlarmActivity again = runToAlarm(AlarmActivity.class);
		assertEquals("起床", ((TextView) again.findViewById(R.id.remark_tv)).getText().toString());
		assertTrue(player(again).isPlaying());
	}

	@Test
	public void onADayNotChosenTheAlarmStaysQuiet() throws Exception {
		// The six weekdays other than today; on a Wednesday (3) that is 1, 2, 4, 5, 6, 7.
		int[] days = new int[6];
		for (int d = 1, i = 0; d <= 7; d++) {
			if (d != today()) {
				days[i++] = d;
			}
		}
		newAlarm(list(), soon(), "跑步", days);
		String repeat = dao.findAlarmByType(app.target, 1).get(0).repeatWeek;
		assertEquals(6, repeat.length());
		assertFalse(repeat.contains(String.valueOf(today())));
		runTo(alarms.peekNextScheduledAlarm());
		// The alarm's own broadcast is the only one; the receiver then starts no screen because
		// today is not chosen.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void serverRemindersArriveEverySixHoursAndSkipOpensTheirContent() throws Exception {
		// Turning on auto reminders and starting the app make it schedule the server fetch.
		AppHost.launch(new Intent(app, CommonSetActivity.class)).findViewById(R.id.auto_remind_cb).performClick();
		AppHost.nextStarted(AppHost.launchApp());
		Calendar at = soon();
		at.add(Calendar.HOUR_OF_DAY, 6);
		String url = server.baseUrl() + "clock/1.jsp";
		// A type-2 clock six hours after soon(), so it comes due after the fetch has stored it.
		server.store.addClock(new JSONObject().put("clockDate", day(at)).put("clockTime", time(at))
				.put("clockContent", "看天气预报").put("state", 1).put("type", 2).put("appNum", "")
				.put("webSiteNum", "").put("keyWord", "").put("yideCondition", "").put("resultUrl", url));

		// The start set the six-hourly fetch.
		ScheduledAlarm fetch = alarms.peekNextScheduledAlarm();
		// The first scheduled alarm is the fetch, marked by its isSoftServer extra.
		assertTrue(shadowOf(fetch.operation).getSavedIntent().getBooleanExtra("isSoftServer", false));
		runTo(fetch);
		assertTrue(AppHost.idleUntil(() -> dao.findAlarmByType(app.target, 2).size() == 1));
		assertEquals("看天气预报", dao.findAlarmByType(app.target, 2).get(0).remark);

		AlarmTipsActivity tips = runToAlarm(AlarmTipsActivity.class);
		assertEquals("看天气预报", ((TextView) tips.findViewById(R.id.remark_tv)).getText().toString());
		// MainActivity is launched before pressing skip.
		AppHost.launch(new Intent(app, MainActivity.class));
		tips.findViewById(R.id.skip_btn).performClick();
		Intent web = shadowOf(tips).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, new JSONObject(web.getStringExtra("allJsonResult")).getString("resultUrl"));
		// A shown one-off reminder is gone.
		assertTrue(dao.findAlarmByType(app.target, 2).isEmpty());
	}

	/** Next full minute at least a minute ahead. */
	private static Calendar soon() {
		Calendar c = Calendar.getInstance();
		// Integer division drops the seconds and two minutes are added: at 10:30:45 this gives
		// 10:32:00, always between 60 and 120 seconds ahead.
		c.setTimeInMillis((System.currentTimeMillis() / MINUTE + 2) * MINUTE);
		return c;
	}

	private static String day(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static String time(Calendar c) {
		return new SimpleDateFormat("HH:mm").format(c.getTime());
	}

	/** Today as the weekday list numbers it: 1 for Monday .. 7 for Sunday. */
	private static int today() {
		// Calendar numbers Sunday 1 to Saturday 7; (d + 5) % 7 + 1 maps Monday 2 to 1, Saturday 7
		// to 6 and Sunday 1 to 7.
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	private AlarmListActivity list() throws Exception {
		return AppHost.launch(new Intent(app, AlarmListActivity.class));
	}

	/**
	 * 新建 on the list, then the alarm page filled as a user would: a date (unless repeat days are
	 * given) and a time through the pickers, the days through the weekday list, the text typed.
	 */
	private Intent newAlarm(AlarmListActivity list, Calendar at, String text, int... days) throws Exception {
		list.findViewById(R.id.home_btn).performClick();
		// The starting intent is returned so a test can feed the page's result back to the list.
		Intent intent = shadowOf(list).getNextStartedActivity();
		AlarmSetActiity set = AppHost.launch(intent);
		// A date is picked only for a one-off alarm; with repeat days the date picker is not used.
		pick(set, at, days.length == 0);
		if (days.length > 0) {
			set.findViewById(R.id.repeatWeek_layout).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView weekdays = dialog.getListView();
			for (int d : days) {
				// Scrolling the day into view and idling lays out its row; the child index is then
				// taken relative to the first visible row.
				weekdays.setSelection(d - 1);
				idle();
				weekdays.getChildAt(d - 1 - weekdays.getFirstVisiblePosition()).findViewById(R.id.checkBox_cb).performClick();
			}
			// The weekday dialog is confirmed with its neutral button.
			press(dialog, DialogInterface.BUTTON_NEUTRAL);
		}
		((TextView) set.findViewById(R.id.remark_tv)).setText(text);
		set.findViewById(R.id.setComplete_btn).performClick();
		// RESULT_OK shows that the alarm was accepted and saved.
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		return intent;
	}

	private static void pick(AlarmSetActiity set, Calendar at, boolean withDate) {
		if (withDate) {
			set.findViewById(R.id.showDate_tv).performClick();
			DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// The pickers' values are applied only when their positive button is pressed.
			dp.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
			press(dp, DialogInterface.BUTTON_POSITIVE);
		}
		set.findViewById(R.id.showTime_tv).performClick();
		TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
		tp.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		press(tp, DialogInterface.BUTTON_POSITIVE);
	}

	/** Runs the clock to the next alarm and launches the screen it starts. */
	private <T extends Activity> T runToAlarm(Class<T> screen) throws Exception {
		runTo(alarms.peekNextScheduledAlarm());
		Intent started = shadowOf(app).getNextStartedActivity();
		// The fired alarm must have started the expected screen before it is launched.
		assertNotNull(started);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return AppHost.launch(started);
	}

	private static void runTo(ScheduledAlarm alarm) {
		// The looper is advanced by the time left to the trigger, which fires the alarm under
		// auto-scheduling; the following idle runs the work it posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
		idle();
	}

	/** A finger put down on the view and lifted. */
	private static void tap(View v) {
		// Down at time 0 and up 10 ms later at the same point make a single tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MediaPlayer player(AlarmActivity alarm) throws Exception {
		// Reads the private mMediaPlayer field, which becomes null once the alarm is stopped.
		Field f = AlarmActivity.class.getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(alarm);
	}
}
