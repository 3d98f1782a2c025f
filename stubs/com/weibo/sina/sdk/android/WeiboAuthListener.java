// Stand-in for the Sina Weibo SDK's WeiboAuthListener: the outcome of Weibo.authorize.
package com.weibo.sina.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/** values holds "access_token" and "expires_in" (seconds). */
	public void onComplete(Bundle values);

	public void onError(WeiboDialogError e);

	public void onCancel();

	public void onWeiboException(WeiboException e);
}
