/*
 * Ends the app in one call: it stops PlayMusicService when asked, calls GlobalApplication.exit,
 * then finishes the caller if it is an activity.
 */
package com.dalmelio.paipaikan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.service.PlayMusicService;

public class DialogUtil {

	/**
	 * Leaves the app without asking. The activity passed in is finished too, since IndexActivity
	 * is not tracked by the application. isExitAll is set only by the menu's exit item; it also
	 * stops the music service, which otherwise keeps playing after its activity is gone.
	 */
	public static void exitHomeNoTip(Context context, GlobalApplication globalApplication, boolean isExitAll) {
		if (isExitAll) {
			context.stopService(new Intent(context, PlayMusicService.class));
		}
		globalApplication.exit();
		// A context that is not an Activity, such as a service, is left as it is after exit.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
