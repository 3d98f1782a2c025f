/*
 * Drives the home screen's question and answer flow end to end against the stub server: typed and
 * spoken questions, their display in the gallery popup and in the list, and deleting them. The
 * helpers read both the application's live message list and the database rows for app.target, so
 * each test checks both views of the same messages.
 */
package com.dalmelio.paipaikan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.dao.MessageDao;
import com.dalmelio.paipaikan.vo.MessageVO;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The assistant on the home screen. Rows other tests left in the app's database may show up as
 * history, so counts are taken relative to the start.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

	private StubServer server;
	private GlobalApplication app;
	private MainActivity home;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
		// The launcher screen runs until it starts its next activity, whose intent is dropped; the
		// home screen is then launched directly.
		AppHost.nextStarted(AppHost.launchApp());
		home = AppHost.launch(new Intent(app, MainActivity.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void askByTyping(String text) {
		home.findViewById(R.id.ask_ev).performClick();
		((TextView) home.findViewById(R.id.ask_ev)).setText(text);
		home.findViewById(R.id.submit_btn).performClick();
	}

	/** Waits for the newest message to be answered and returns it. */
	private MessageVO answered(int count) {
		List<MessageVO> msgs = app.getMessageVOs();
		// msgs is the app's own list and is read again on each pass. A response status of "0"
		// marks the newest message as answered, and the assertion fails if that does not happen
		// within idleUntil's limit.
		assertTrue(AppHost.idleUntil(() -> msgs.size() == count && "0".equals(msgs.get(count - 1).getResponseStatus())));
		return msgs.get(count - 1);
	}

	private MessageVO stored(MessageVO msg) {
		for (MessageVO row : new MessageDao(app).getMessageList(app.target)) {
			// Rows are matched on the local message number, so a message deleted from the database
			// gives null.
			if (row.getLocalMsgNum().equals(msg.getLocalMsgNum())) {
				return row;
			}
		}
		return null;
	}

	private Gallery gallery() {
		// The answer gallery lives in the latest popup window the app has shown, which must still
		// be open.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(R.id.gallery);
	}

	@Test
	public void typedQuestionIsAnsweredShownAndStored() {
		int count = app.getMessageVOs().size() + 1;
		askByTyping("明天天气怎么样");
		MessageVO msg = answered(count);
		assertEquals("你问的是：明天天气怎么样", msg.getAnswer());
		Gallery gallery = gallery();
		// The newest answer is selected: with two older messages, count is 3 and the selection is
		// position 2.
		assertEquals(count - 1, gallery.getSelectedItemPosition());
		assertEquals(msg.getAnswer(), ((TextView) gallery.getSelectedView().findViewById(R.id.answer_tv)).getText().toString());
		MessageVO row = stored(msg);
		assertEquals("明天天气怎么样", row.getAsk());
		assertEquals(msg.getAnswer(), row.getAnswer());
	}

	@Test
	public void blankTextIsRefused() {
		int count = app.getMessageVOs().size();
		int rows = new MessageDao(app).getMessageList(app.target).size();
		askByTyping("   ");
		// The refusal is checked without idling, so it happens on the click itself; neither the
		// message list nor the stored rows grow.
		assertEquals("请输入一点内容吧！", ShadowToast.getTextOfLatestToast());
		assertEquals(count, app.getMessageVOs().size());
		assertEquals(rows, new MessageDao(app).getMessageList(app.target).size());
	}

	@Test
	public void spokenQuestionIsUploadedAsSpeexAnsweredAndReplayed() {
		// The microphone hears a tone getting louder, as fast as a real one delivers it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The loudness starts at 1000 and rises by one every four samples.
		AppHost.hear((n, rate) -> 1000 + n / 4);
		int count = app.getMessageVOs().size() + 1;
		View speech = home.findViewById(R.id.btn_speech);
		long down = SystemClock.uptimeMillis();
		speech.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The start chime plays, then the recording runs while the button is held.
		assertTrue(AppHost.idleUntil(() -> "speech".equals(speech.getTag())));
		long held = SystemClock.uptimeMillis();
		// The button is held for a little over 1.5 s of looper time before it is released.
		AppHost.idleUntil(() -> SystemClock.uptimeMillis() - held > 1500);
		speech.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

		MessageVO msg = answered(count);
		assertEquals("speech", msg.getSearchWay());
		// Each record of the file is a 4-byte length and one 38-byte frame, 160 samples of 16000 Hz: 10 ms.
		long frames = new File(msg.getLocalPath()).length() / 42;
		assertTrue(frames > 0);
		// Example: a file of 6300 bytes holds 150 frames, so the answer must give 1.5 seconds.
		assertEquals(String.format(Locale.ROOT, "收到你%.1f秒的语音", frames * 0.01), msg.getAnswer());
		assertEquals(msg.getAnswer(), stored(msg).getAnswer());

		// In the list view, tapping the question plays the recording back: 160 samples a frame.
		AtomicInteger played = new AtomicInteger();
		// Every buffer written to an AudioTrack adds its byte length to played.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
		home.findViewById(R.id.tradition_btn).performClick();
		ListView list = home.findViewById(R.id.quest_answer_lv);
		// The list is ready once its last visible row is the newest message, so the last child is
		// that message's row.
		assertTrue(AppHost.idleUntil(() -> list.getLastVisiblePosition() == count - 1));
		View row = list.getChildAt(list.getChildCount() - 1);
		assertEquals(msg.getAsk(), ((TextView) row.findViewById(R.id.ask_tv)).getText().toString());
		row.findViewById(R.id.ask_tv).performClick();
		// Each frame decodes to 160 16-bit samples, 320 bytes, so 150 frames play as 48000 bytes;
		// the wait ends only on an exact match.
		assertTrue(AppHost.idleUntil(() -> played.get() == frames * 320));
	}

	@Test
	public void aTurnLeftForAnotherScreenIsDroppedAndThePressAfterStartsANewOne() {
		AppHost.hear((n, rate) -> 1000 + n / 4);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		View speech = main.get().findViewById(R.id.btn_speech);
		long down = SystemClock.uptimeMillis();
		speech.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(AppHost.idleUntil(() -> "speech".equals(speech.getTag())));
		// Pausing and resuming in the middle of a recording must reset the button at once, so the
		// tag is checked without idling.
		main.pause().resume();
		assertEquals("normal", speech.getTag());
		// The second press reuses the old down time; all that matters is that the button starts
		// recording again.
		speech.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(AppHost.idleUntil(() -> "speech".equals(speech.getTag())));
	}

	@Test
	public void oneAnswerIsDeletedInTheGalleryThenAllByLongPress() {
		int count = app.getMessageVOs().size() + 2;
		askByTyping("第一个问题");
		MessageVO first = answered(count - 1);
		askByTyping("第二个问题");
		MessageVO second = answered(count);
		// An answer coming within 3 s of the last one waits; the blinking message button shows it.
		home.findViewById(R.id.tradition_btn).performClick();
		Gallery gallery = gallery();
		// The wait covers the held-back answer: both messages must be in the gallery with the
		// newest one selected.
		assertTrue(AppHost.idleUntil(() -> gallery.getCount() == count && gallery.getSelectedItemPosition() == count - 1));

		// A long press on the answer shown brings up the delete button, which deletes it.
		View item = gallery.getSelectedView();
		int x = item.getLeft() + 20, y = item.getTop() + 20;
		long down = SystemClock.uptimeMillis();
		// The touch lands 20 pixels inside the selected item; holding it while idling lets the
		// long-press timeout pass until the delete button shows.
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		View del = gallery.getRootView().findViewById(R.id.del_btn);
		assertTrue(AppHost.idleUntil(() -> del.getVisibility() == View.VISIBLE));
		// The lift ends the gesture before the delete button is pressed.
		gallery.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		del.performClick();
		// Deleting one answer is synchronous: the toast, the in-memory list and the database are
		// checked without idling, and only the second message is gone.
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(count - 1, app.getMessageVOs().size());
		assertNull(stored(second));
		assertEquals("第一个问题", stored(first).getAsk());

		// A long press on the delete button offers to delete everything.
		del.performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否删除全部", shadowOf(dialog).getTitle().toString());
		// The neutral button confirms; after that both lists empty and the popup closes.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(AppHost.idleUntil(() -> app.getMessageVOs().isEmpty()));
		assertTrue(new MessageDao(app).getMessageList(app.target).isEmpty());
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}
}
