/*
 * Receives a broadcast and takes no action, because onReceive has an empty body.
 */
package com.dalmelio.paipaikan.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootlocalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
