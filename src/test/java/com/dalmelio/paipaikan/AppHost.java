package com.dalmelio.paipaikan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.user.UserLogonActivity;
import com.dalmelio.paipaikan.page.user.UserRegisterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host side of a run: drives the app's activities under Robolectric the way a device would,
 * letting the main looper and the app's background tasks (requests to the stub server) progress.
 */
public class AppHost {

	/** The device's media player knows every sound the app plays: one second long. */
	public static void setUpDevice() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Launches the activity an intent names, through onCreate, onStart, onResume and window focus. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
	}

	/** The launcher activity of the manifest. */
	public static Activity launchApp() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return launch(intent);
	}

	/**
	 * Runs the main looper and waits for background work until the condition holds (10 s at
	 * most). The looper's clock moves on with the real one, so delayed messages and media
	 * completions come due as on a device.
	 */
	public static boolean idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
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
		int toasts = ShadowToast.shownToastCount();
		register.findViewById(R.id.home_btn).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() > toasts);
		// Declines the offer to log on straight away, which closes the register screen.
		Dialog offer = ShadowDialog.getLatestDialog();
		if (offer instanceof AlertDialog && offer.isShowing()) {
			((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		Activity logon = launch(new Intent(app, UserLogonActivity.class));
		((TextView) logon.findViewById(R.id.userName_et)).setText(userName);
		((TextView) logon.findViewById(R.id.password_et)).setText(password);
		logon.findViewById(R.id.logon_btn).performClick();
		if (!idleUntil(logon::isFinishing)) {
			throw new IllegalStateException("log-on failed: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** What a screen shows: the texts of its visible text views and buttons, one a line. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		describe(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void describe(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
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
