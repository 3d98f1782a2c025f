// Stand-in for the Sina Weibo SDK's AccountAPI: the account's uid; this build has no Weibo service, so every call answers onError.
package com.weibo.sina.api;

import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

public class AccountAPI {

	private Oauth2AccessToken accessToken;

	public AccountAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void getUid(RequestListener listener) {
		listener.onError(new WeiboException("This build has no Weibo service: getUid is not available"));
	}
}
