/*
 * Helpers that let a test drive the app's screens through Robolectric as a user would: launching
 * activities from intents, idling the main looper while background work finishes, logging a user
 * on, answering pickers, feeding the microphone and listing what a screen shows. The waiting
 * helpers all go through idleUntil and share its 30 second limit; when that runs out, nextStarted
 * yields null and logOn throws.
 */
package com.dalmelio.paipaikan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.user.UserLogonActivity;
import com.dalmelio.paipaikan.page.user.UserRegisterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host side of a run: drives the app's activities under Robolectric the way a device would,
 * letting the main looper and the app's background tasks (requests to the stub server) progress.
 */
public class AppHost {

	/**
	 * The device: its media player knows every sound the app plays (one second long), its
	 * external storage is mounted, and a missing or broken picture file decodes to no bitmap.
	 */
	public static void setUpDevice() {
		// Every data source gets a one-second duration and no preparation delay, so a sound
		// completes a second after it starts.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/** Launches the activity an intent names, through onCreate, onStart, onResume and window focus. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// The class is loaded by name from the intent's component, so the intent must name its
		// activity explicitly.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through its lifecycle to resumed and visible; window focus is
		// then given explicitly.
		return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
	}

	/** The launcher activity of the manifest. */
	public static Activity launchApp() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return launch(intent);
	}

	/**
	 * Runs the main looper and waits for background work until the condition holds (30 s at
	 * most). The looper's clock moves on with the real one, so delayed messages and media
	 * completions come due as on a device.
	 */
	public static boolean idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// Each pass idles 20 ms of looper time and sleeps 20 ms of real time, which keeps the
			// two clocks roughly in step. The condition is checked before the deadline, so one
			// that comes true on the last pass still counts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for the activity to start another one and returns its intent, or null. */
	public static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda; getNextStartedActivity also
		// takes the intent off the queue it returns it from.
		idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Gets a user logged on through the app's own screens: registers userName (nickname the same)
	 * on UserRegisterActivity, where a name already taken is refused, then logs on with it on
	 * UserLogonActivity. Afterwards the app is logged on as that user; throws if it is not.
	 */
	public static void logOn(String userName, String password) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity register = launch(new Intent(app, UserRegisterActivity.class));
		((TextView) register.findViewById(R.id.userName_et)).setText(userName);
		((TextView) register.findViewById(R.id.password_et)).setText(password);
		((TextView) register.findViewById(R.id.nickName_et)).setText(userName);
		((CheckBox) register.findViewById(R.id.agreement_cbox)).setChecked(true);
		// The count is taken before the click, so the wait below ends on a toast shown after it
		// and not on an earlier one.
		int toasts = ShadowToast.shownToastCount();
		register.findViewById(R.id.home_btn).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() > toasts);
		// Declines the offer to log on straight away, which closes the register screen.
		Dialog offer = ShadowDialog.getLatestDialog();
		// If no showing AlertDialog is found, this step is skipped and the log-on below decides
		// success.
		if (offer instanceof AlertDialog && offer.isShowing()) {
			((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		Activity logon = launch(new Intent(app, UserLogonActivity.class));
		((TextView) logon.findViewById(R.id.userName_et)).setText(userName);
		((TextView) logon.findViewById(R.id.password_et)).setText(password);
		logon.findViewById(R.id.logon_btn).performClick();
		// Success is judged only by the log-on screen finishing; the latest toast goes into the
		// message to show why it did not.
		if (!idleUntil(logon::isFinishing)) {
			throw new IllegalStateException("log-on failed: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Waits for the page's next dialog. */
	public static AlertDialog latestDialog() {
		Object[] shown = new Object[1];
		// Waits for a showing AlertDialog; on timeout whatever dialog was last seen is returned,
		// which may be null or already closed.
		idleUntil(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && ((AlertDialog) shown[0]).isShowing());
		return (AlertDialog) shown[0];
	}

	/** A photo the device holds on its external storage. */
	public static File picture(String path) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Missing folders on the path are created first so the stream below can open the file; the
		// picture is a 120x90 single-colour JPEG.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3a6ea5);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Picks the "相册" source of the open picker; the gallery answers with picked. Returns the picker's intent. */
	public static Intent pickFromGallery(Activity page, Uri picked) {
		// Item 0 of the picker dialog is taken as the gallery source, and the page must then have
		// started an activity for a result.
		shadowOf(latestDialog()).clickOnItem(0);
		IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
		// The result goes back with the same intent the page sent, so the page's onActivityResult
		// sees its own request code.
		shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		return chooser.intent;
	}

	/** Picks the "相册" source of the open picker; the gallery answers with the picture's media row. */
	public static Intent pickFromGallery(Activity page, File picture) {
		MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		row.addRow(new Object[] { picture.getAbsolutePath() });
		// Registered under the authority media, the provider answers the content URI below, so
		// reading column DATA from it gives the file's path; the query's arguments are ignored, so
		// the row number in the URI is never checked.
		ShadowContentResolver.registerProviderInternal("media", provider(row));
		return pickFromGallery(page, Uri.parse("content://media/external/images/media/1"));
	}

	/** A content provider answering every query with the rows. */
	public static ContentProvider provider(Cursor rows) {
		// query returns the same cursor object for every call, whatever the arguments; the writing
		// operations change nothing and report no URI or 0 rows.
		return new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return rows;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
	}

	/** How loud the microphone's 440 Hz tone is at a sample, for the recording's sample rate. */
	public interface Loudness {
		double at(int sample, int rate);
	}

	/** From now on the microphone hears a 440 Hz tone as loud as loudness says, as fast as a real one delivers it. */
	public static void hear(Loudness loudness) {
		// heard counts samples across every read of every recorder made after this call, so the
		// tone and its loudness carry on from where the last read stopped.
		int[] heard = { 0 };
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int rate = record.getSampleRate();
				for (int i = 0; i < size / 2; i++, heard[0]++) {
					short s = (short) (loudness.at(heard[0], rate) * Math.sin(2 * Math.PI * 440 * heard[0] / rate));
					// Each 16-bit sample is stored low byte first, as little-endian PCM.
					data[offset + 2 * i] = (byte) s;
					data[offset + 2 * i + 1] = (byte) (s >> 8);
				}
				// Sleeping for the length of the audio just produced paces the reads like a
				// microphone: 320 bytes at 8000 Hz are 160 samples, a 20 ms sleep.
				SystemClock.sleep(size / 2 * 1000L / rate);
				return size;
			}
		});
	}

	/** Holds a record button for millis while the microphone hears a swelling tone. */
	public static void record(View button, long millis) {
		// The loudness starts at 400 and doubles every 0.3 s worth of samples, up to 20000: at
		// 8000 Hz sample 2400 has 800, and the cap is reached after about 1.7 s.
		hear((n, rate) -> Math.min(20000, 400 * Math.pow(2, n / (rate * 0.3))));
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The hold is timed on the looper's clock, which idleUntil moves on; both events share the
		// down time, so the view sees one gesture.
		idleUntil(() -> SystemClock.uptimeMillis() - down > millis);
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** What a screen shows: the texts of its visible text views and buttons, one a line. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		describe(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb) {
		// An invisible or gone view is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so they are listed; views with empty text are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("  ").append(view.getClass().getSimpleName()).append(": ")
					.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), sb);
			}
		}
	}
}
