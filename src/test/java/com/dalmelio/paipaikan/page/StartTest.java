/*
 * Robolectric tests of the app start against a StubServer started for each test. They launch
 * through AppHost.launchApp and check what the start leaves in GlobalApplication's fields and
 * store, the help gallery that leads to home, the path without network, and leaving home by the
 * back key.
 */
package com.dalmelio.paipaikan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.Gallery;

import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.page.setting.FunctionInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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

	@Test
	public void firstStartStoresTheServerReplyAndHelpPagesLeadHome() throws Exception {
		Activity index = AppHost.launchApp();
		assertTrue(index instanceof IndexActivity);
		Intent next = AppHost.nextStarted(index);
		assertEquals(FunctionInfoActivity.class.getName(), next.getComponent().getClassName());
		// The first start fills target, stores the same value under "target", and points serverUrl
		// at the stub server.
		assertFalse(app.target.isEmpty());
		assertEquals(app.target, app.getByStore("target"));
		assertEquals(server.baseUrl(), app.serverUrl);
		assertEquals("001", app.roleNum);
		assertTrue(app.roleActions.length() > 0);

		FunctionInfoActivity help = AppHost.launch(next);
		Gallery gallery = help.findViewById(R.id.gallery);
		int last = gallery.getCount() - 1;
		// Each click before the last moves the selection on by one; clicking the last item starts
		// home.
		for (int i = 0; i < last; i++) {
			gallery.performItemClick(null, i, i);
		}
		assertEquals(last, gallery.getSelectedItemPosition());
		gallery.performItemClick(null, last, last);
		Intent home = shadowOf(help).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertNotNull(AppHost.launch(home));
	}

	@Test
	public void withoutNetworkTheDialogCancelGoesOnWithoutServer() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the start show its network dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity index = AppHost.launchApp();
		// From 22:00 to 07:00 the start also shows its quiet-hours notice, so the dialog is looked
		// for among those shown.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> "网络不可用".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).findFirst().orElse(null);
		assertNotNull(dialog);
		// The negative button goes on without the server: the help page still follows and target
		// stays empty.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = AppHost.nextStarted(index);
		assertEquals(FunctionInfoActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(app.target.isEmpty());
	}

	@Test
	public void backOnTheHomeScreenExits() throws Exception {
		MainActivity home = AppHost.launch(new Intent(app, MainActivity.class));
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
		// Leaving home also clears bMapManager.
		assertTrue(app.bMapManager == null);

		// A new start in the same process polls the server again, and again.
		AppHost.nextStarted(AppHost.launchApp());
		// lastReqTime in the store turns non-zero after the first poll and must then grow, so the
		// polling repeats.
		assertTrue(AppHost.idleUntil(() -> app.getLongByStore("lastReqTime") != 0));
		long first = app.getLongByStore("lastReqTime");
		assertTrue(AppHost.idleUntil(() -> app.getLongByStore("lastReqTime") > first));
	}
}
