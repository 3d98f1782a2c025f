// Stand-in for the Sina Weibo SDK's UsersAPI: a user's profile; this build has no Weibo service, so every call answers onError.
package com.weibo.sina.api;

import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

public class UsersAPI {

	private Oauth2AccessToken accessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void show(long uid, RequestListener listener) {
		listener.onError(new WeiboException("This build has no Weibo service: users/show is not available"));
	}
}
