/*
 * Walks the app screen by screen: it prints each screen, clicks through any help gallery item by
 * item, then launches the activity that screen starts. The walk ends when a screen starts nothing
 * within idleUntil's limit, and the stub server is stopped even if a launch throws.
 */
package com.dalmelio.paipaikan;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start command (see README): starts the stub server, launches the app from the manifest's
 * launcher in Robolectric, follows it to the home screen and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		AppHost.setUpDevice();
		try {
			Activity screen = AppHost.launchApp();
			while (screen != null) {
				System.out.println(AppHost.describe(screen));
				Gallery help = screen.findViewById(com.dalmelio.paipaikan.page.R.id.gallery);
				if (help != null) {
					for (int i = 0; i < help.getCount(); i++) {
						help.performItemClick(null, i, i);
					}
				}
				Intent next = AppHost.nextStarted(screen);
				// A null intent means no further screen was started in time, which ends the loop.
				screen = next == null ? null : AppHost.launch(next);
			}
		} finally {
			server.stop();
		}
	}
}
