// Stand-in for the Sina Weibo SDK's RequestListener: the answer to a Weibo API call.
package com.weibo.sina.sdk.android.net;

import java.io.IOException;

import com.weibo.sina.sdk.android.WeiboException;

public interface RequestListener {

	/** response is the JSON text the service answered. */
	public void onComplete(String response);

	public void onIOException(IOException e);

	public void onError(WeiboException e);
}
