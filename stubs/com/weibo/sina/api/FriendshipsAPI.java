// Stand-in for the Sina Weibo SDK's FriendshipsAPI: the users a user follows; this build has no Weibo service, so every call answers onError.
package com.weibo.sina.api;

import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

public class FriendshipsAPI {

	private Oauth2AccessToken accessToken;

	public FriendshipsAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void friends(long uid, int count, int cursor, boolean trimStatus, RequestListener listener) {
		listener.onError(new WeiboException("This build has no Weibo service: friendships/friends is not available"));
	}
}
