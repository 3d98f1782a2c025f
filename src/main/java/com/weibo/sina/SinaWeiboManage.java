/*
 * Wraps the Sina Weibo SDK to log in through an authorization dialog, post statuses with or
 * without a picture, and log out. The constructor restores any saved token into the static
 * accessToken and sets sinaAccess. A successful login replaces that token and saves it to the
 * application store, so later instances restore it. sendSinaWeibo needs sinaAccess; without it,
 * the call starts a login and the post is dropped. The caller must send again after
 * LogonComplateListener reports success.
 */
package com.weibo.sina;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.util.FileUtils;
import com.weibo.sina.api.StatusesAPI;
import com.weibo.sina.sdk.android.Oauth2AccessToken;
import com.weibo.sina.sdk.android.Weibo;
import com.weibo.sina.sdk.android.WeiboAuthListener;
import com.weibo.sina.sdk.android.WeiboDialogError;
import com.weibo.sina.sdk.android.WeiboException;
import com.weibo.sina.sdk.android.net.RequestListener;

/**
 * 新浪微博的管理
 */
public class SinaWeiboManage {
	
	/**
	 * Static, so each constructor or login replaces the token seen by all instances and by
	 * getOauth2AccessToken.
	 */
	private static Oauth2AccessToken accessToken;
	
	private Weibo mWeibo;
	
	private Activity activity;
	
	protected GlobalApplication globalApplication;
	
	private boolean sinaAccess;
	
	private LogonComplateListener logonComplateListener;
	
	public void setLogonComplateListener(
			LogonComplateListener logonComplateListener) {
		this.logonComplateListener = logonComplateListener;
	}

	public SinaWeiboManage(Activity activity) {
		this.activity = activity;
		globalApplication = (GlobalApplication) activity
				.getApplicationContext();
		
		Oauth2AccessToken oat = new Oauth2AccessToken();
		String toke = globalApplication.getByStore("token");
		if (!TextUtils.isEmpty(toke)) {
			oat.setToken(toke);
			oat.setExpiresTime(globalApplication.getLongByStore("expiresTime"));
		}
		accessToken = oat;
		
		// The app key and callback address come from the store, not from constants.
		final String sinaKey = globalApplication.getByStore("sinaKey");
		final String sinaBackUrl = globalApplication.getByStore("sinaBackUrl");
		mWeibo = Weibo.getInstance(sinaKey, sinaBackUrl);
		
		sinaAccess = checkWeiboValid();
	}

	/**
	 * 新浪登陆
	 */
	public void logoSinaWeibo() {
		mWeibo.authorize(activity, new AuthDialogListener());
	}
	
	/**
	 * 
	 * 清除已保存的Token
	 */
	public void logoff() {
		// The empty token makes the constructor skip restoring. It also makes getOauth2AccessToken
		// fall back to the store, which now holds the empty token as well.
		globalApplication.saveByStore("token", "");
		globalApplication.saveByStore("expiresTime", 0L);
		accessToken.setToken("");
		sinaAccess = false;
		mWeibo.accessToken = null;
		CookieSyncManager.createInstance(activity.getBaseContext());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
	}
	
	/**
	 * 清除已保存的Token
	 */
	public static void clearWeiboInfo(GlobalApplication globalApplication) {
		// Unlike logoff, this leaves the static accessToken untouched, so getOauth2AccessToken
		// keeps returning the in-memory token while it is non-empty.
		CookieSyncManager.createInstance(globalApplication);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
		globalApplication.saveByStore("token", "");
		globalApplication.saveByStore("expiresTime", 0L);
	}
	
	public static Oauth2AccessToken getOauth2AccessToken(GlobalApplication application){
    	// accessToken is null until a SinaWeiboManage has been constructed, so calling this first
    	// throws NullPointerException.
    	String atoken = accessToken.getToken();
        if (!TextUtils.isEmpty(atoken)) {
        	return accessToken;
        }else{
        	Oauth2AccessToken oautk = new Oauth2AccessToken();
        	oautk.setToken(application.getByStore("token"));
        	oautk.setExpiresTime(application.getLongByStore("expiresTime"));
        	return oautk;
        }
	}
	
	/**
	 * 发送新浪微博
	 */
	public void sendSinaWeibo(String mContent, String mPicPath, String jd, String wd, RequestListener requestListener) {
		// Empty content while logged in sends nothing, and requestListener is never called.
		if(!sinaAccess){
			logoSinaWeibo();
		} else if (!TextUtils.isEmpty(mContent)){
    		StatusesAPI api = new StatusesAPI(accessToken);
    		// The picture is attached only when the path is non-empty and the file exists.
    		// Otherwise a text-only update is sent.
    		if (!TextUtils.isEmpty(mPicPath) && FileUtils.isFileExsit(mPicPath)) {
    			api.upload(mContent, mPicPath, wd, jd, requestListener);
    		} else {
    			api.update(mContent, wd, jd, requestListener);
    		}
    	}
	}
	
	public boolean checkWeiboValid() {
		// Re-reads validity from the shared token, so an expired session clears sinaAccess.
		sinaAccess = accessToken.isSessionValid();
		return sinaAccess;
	}

	private class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Builds the token from the SDK's result bundle, then saves it to the store only if it
			// is valid.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				sinaAccess = true;
				globalApplication.saveByStore("token", accessToken.getToken());
				globalApplication.saveByStore("expiresTime", accessToken.getExpiresTime());
				Toast.makeText(activity, "认证成功", Toast.LENGTH_SHORT)
						.show();
				if(logonComplateListener != null){
					logonComplateListener.onLogonComplate(true);
				}
			} else {
				Toast.makeText(activity, "认证失败", Toast.LENGTH_SHORT)
						.show();
				if(logonComplateListener != null){
					logonComplateListener.onLogonComplate(false);
				}
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			// Switches to the activity's UI thread before the toast and the listener call.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, "打开失败", Toast.LENGTH_SHORT)
							.show();
					if(logonComplateListener != null){
						logonComplateListener.onLogonComplate(false);
					}
				}
			});
		}

		/**
		 * Cancelling calls neither a toast nor the listener, so a caller waiting on
		 * LogonComplateListener is never told.
		 */
		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// Only a toast is shown; the listener is not called.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, "运行失败", Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}
	
	public static interface LogonComplateListener{
		public void onLogonComplate(boolean successed);
	}	
}
