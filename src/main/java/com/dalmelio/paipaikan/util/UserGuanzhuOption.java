/*
 * Sends follow and unfollow requests for another user to the server and reports the outcome
 * through OptionComplateListener. Each of the three public methods puts peerTarget into a
 * condition object and has GlobalApplication build the common request JSON. It then adds its own
 * reqWay value and posts the result as the reqJson parameter to common/netWrite.action through a
 * SearchReqTask. When the response's resJson carries state true, the handler sets the
 * isUpdateGuanzhuFans flag and removes the cached personInfo entry in the shared GlobalApplication
 * store. Every response, good or bad, ends with the listener being told whether it worked.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注、取消关注用户 操作
 */
public class UserGuanzhuOption {

	Context context;
	GlobalApplication globalApplication;

	public UserGuanzhuOption(Context context) {
		super();
		this.context = context;
		// The application context must be a GlobalApplication; any other type makes this cast
		// throw ClassCastException when the object is built.
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
	}



	// 添加QQ关注 无关注
	public void addQuietlyGuanzhu(final String target, String peerTarget, final OptionComplateListener optionComplateListener) {

		HashMap<String, Object> accessParams = new HashMap<String, Object>();

		JSONObject condition = new JSONObject();
		try {
			condition.put("peerTarget", peerTarget);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The request has the same shape as the one in addGuanzhu; only the reqWay value
		// addqqGuanzhu differs, so the server tells the two apart by that field alone.
		JSONObject reqJson = globalApplication.getComReqJson("pubUserInfo", "", "", condition, "");
		try {
			// reqWay is added after getComReqJson returns, so it sits beside whatever common
			// fields that method fills in.
			reqJson.put("reqWay", "addqqGuanzhu");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		accessParams.put("reqJson", reqJson.toString());

		// The request does not run until execute is called at the end of the method; loadComplete
		// then receives the raw response text.
		SearchReqTask searchReqTask = new SearchReqTask("common/netWrite.action", context, accessParams, false);

		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String json) {
				boolean isSucess = false;
				try {
					JSONObject jobj = new JSONObject(json);
					// The payload is nested as a string under resJson, so it is parsed twice:
					// first the outer object, then that string as its own object.
					jobj = new JSONObject(jobj.getString("resJson"));

					// 是否添加关注成功
					if (jobj.getBoolean("state")) {
						// 需要刷新关注粉丝页面

						globalApplication.put("isUpdateGuanzhuFans", true);
						// 需要清除个人信息缓存
						globalApplication.getAndRemove("personInfo");
						isSucess = true;
					}

				} catch (JSONException e) {}
				// A malformed response, or one missing resJson or state, lands in the empty catch
				// and leaves isSucess false, so the listener still hears about the failure.
				if (optionComplateListener != null) {
					optionComplateListener.onOptionComplate(isSucess);
				}
			}
		});
		searchReqTask.execute();
	}

	// 添加关注
	public void addGuanzhu(final String target, String peerTarget, final OptionComplateListener optionComplateListener) {
		HashMap<String, Object> accessParams = new HashMap<String, Object>();

		JSONObject condition = new JSONObject();
		try {
			condition.put("peerTarget", peerTarget);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject reqJson = globalApplication.getComReqJson("pubUserInfo", "", "", condition, "");
		try {
			reqJson.put("reqWay", "addGuanzhu");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		accessParams.put("reqJson", reqJson.toString());

		SearchReqTask searchReqTask = new SearchReqTask("common/netWrite.action", context, accessParams, false);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String json) {
				boolean isSucess = false;
				try {
					JSONObject jobj = new JSONObject(json);
					jobj = new JSONObject(jobj.getString("resJson"));

					// 是否添加关注成功
					if (jobj.getBoolean("state")) {
						// 需要刷新关注粉丝页面
						globalApplication.put("isUpdateGuanzhuFans", true);
						// 需要清除个人信息缓存
						globalApplication.getAndRemove("personInfo");
						isSucess = true;
					}
				} catch (JSONException e) {}
				if (optionComplateListener != null) {
					optionComplateListener.onOptionComplate(isSucess);
				}
			}
		});
		searchReqTask.execute();
	}

	// 取消关注
	public void cancelGuanzhu(final String target, String peerTarget, final OptionComplateListener optionComplateListener) {
		HashMap<String, Object> accessParams = new HashMap<String, Object>();

		JSONObject condition = new JSONObject();
		try {
			condition.put("peerTarget", peerTarget);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Unlike the two add methods, this passes an empty string as the first argument instead of
		// pubUserInfo.
		JSONObject reqJson = globalApplication.getComReqJson("", "", "", condition, "");
		try {
			reqJson.put("reqWay", "cancelGuanzhu");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		accessParams.put("reqJson", reqJson.toString());

		SearchReqTask searchReqTask = new SearchReqTask("common/netWrite.action", context, accessParams, false);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String json) {
				boolean isSucess = false;
				try {
					JSONObject jobj = new JSONObject(json);
					jobj = new JSONObject(jobj.getString("resJson"));
					// 是否取消关注成功
					if (jobj.getBoolean("state")) {
						// 需要刷新关注粉丝页面
						globalApplication.put("isUpdateGuanzhuFans", true);
						// 需要清除个人信息缓存
						globalApplication.getAndRemove("personInfo");
						isSucess = true;
					}

				} catch (JSONException e) {}
				if (optionComplateListener != null) {
					optionComplateListener.onOptionComplate(isSucess);
				}

			}
		});
		searchReqTask.execute();
	}

	// 完成关注取消关注操作后 调用方法
	public interface OptionComplateListener {
		/**
		 * Called once per request, with true only when the server reported state true; the same
		 * callback serves adds and cancels.
		 */
		public void onOptionComplate(boolean cancelSucess);
	}
}
