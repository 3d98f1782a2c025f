// Stand-in for the Sina Weibo SDK's Weibo entry point: this build has no Weibo sign-in, so authorize always fails.
package com.weibo.sina.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Weibo {

	private static Weibo instance;

	public Oauth2AccessToken accessToken;

	/**
	 * Both arguments are ignored here; the SDK's Weibo keeps them for sign-in.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/**
	 * Nothing signs in: the listener gets onError on the main looper.
	 */
	public void authorize(Context context, final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onError(new WeiboDialogError("This build has no Weibo service, sign-in is not available"));
			}
		});
	}
}
