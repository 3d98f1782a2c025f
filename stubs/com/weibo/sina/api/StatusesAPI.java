// Stand-in for the Sina Weibo SDK's StatusesAPI: posting statuses; this build has no Weibo service, so every call answers onError.
package com.weibo.sina.api;

import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

public class StatusesAPI {

	private Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		listener.onError(new WeiboException("This build has no Weibo service: the status is not posted"));
	}

	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		listener.onError(new WeiboException("This build has no Weibo service: the status and picture are not posted"));
	}
}
