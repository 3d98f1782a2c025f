// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: a token and the time it expires.
package com.weibo.sina.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

	private String token = "";

	/** Epoch milliseconds. */
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	/**
	 * expiresIn is the lifetime in seconds, counted from now.
	 */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}
}
