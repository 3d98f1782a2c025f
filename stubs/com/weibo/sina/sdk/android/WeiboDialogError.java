// Stand-in for the Sina Weibo SDK's WeiboDialogError: the sign-in page failed.
package com.weibo.sina.sdk.android;

public class WeiboDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
