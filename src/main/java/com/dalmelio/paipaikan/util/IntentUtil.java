/*
 * Turns a JSON item's "skip" key into navigation inside the app. getIntentBySkip maps each known
 * key to an Intent for an app page or the stock browser. startIntentBySkip parses the item,
 * handles the "alert", empty and "excute" cases, then adds the smallStyle flag and the whole item
 * as the "allJsonResult" extra before starting the activity. skipByAlarmVo and startSinaWeibo both
 * feed that same dispatch: the first either asks the server for an item or opens a web address
 * directly, the second wraps an OAuth authorize URL as a "toolWap" item. skipSelectPic lets the
 * user choose a gallery or camera image, with the result returned to the calling Activity under
 * request code 0 or 1.
 */
package com.dalmelio.paipaikan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.dalmelio.paipaikan.page.CommonListActivity;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MapViewActivity;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.apps.swbl.mpxx.CallingCardAddAndEditActivity;
import com.dalmelio.paipaikan.page.common.ConditionSearchActivity;
import com.dalmelio.paipaikan.page.common.WeiboInviteActivity;
import com.dalmelio.paipaikan.page.common.pImageActivity;
import com.dalmelio.paipaikan.page.games.GameSaiActivity;
import com.dalmelio.paipaikan.page.games.GamesActivity;
import com.dalmelio.paipaikan.page.games.TearClothesActivity;
import com.dalmelio.paipaikan.page.position.AddPositionActivity;
import com.dalmelio.paipaikan.page.position.PositionDetailActivity;
import com.dalmelio.paipaikan.page.position.PositionsHistoryActivity;
import com.dalmelio.paipaikan.page.position.PositionsHistoryOneUserActivity;
import com.dalmelio.paipaikan.page.position.PrivateLetterActivity;
import com.dalmelio.paipaikan.page.setting.AboutUsActivity;
import com.dalmelio.paipaikan.page.setting.CommonSetActivity;
import com.dalmelio.paipaikan.page.setting.HomeSettingActivity;
import com.dalmelio.paipaikan.page.setting.RecommendRoleSetActivity;
import com.dalmelio.paipaikan.page.tool.CallPhoneActivity;
import com.dalmelio.paipaikan.page.tool.OpenAppActivity;
import com.dalmelio.paipaikan.page.tool.PlayMusicActivity;
import com.dalmelio.paipaikan.page.tool.PlayVideoActivity;
import com.dalmelio.paipaikan.page.tool.SendMessageActivity;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmListActivity;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmSetActiity;
import com.dalmelio.paipaikan.page.user.MyInfoActivity;
import com.dalmelio.paipaikan.page.user.UserRegisterActivity;
import com.dalmelio.paipaikan.vo.AlarmVO;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现跳转的帮助类
 * 解析返回的数据，根据跳转字段跳转应用
 */
public class IntentUtil {

	/**
	 * Tests the key against exact, case-sensitive string literals in order, and the first match
	 * wins. For null, an unknown key or "toolRecord", the result stays null. Most branches only
	 * name the target class, and the caller adds the extras.
	 */
	private static Intent getIntentBySkip(Context context,String skip){
		Intent intent = null;
		if("toolWeb".equals(skip)){
			// No data is set here; startIntentBySkip attaches resultUrl as the Intent data when it
			// is present.
			intent = new Intent(Intent.ACTION_VIEW);
			//指定包名，应用跳转到内置浏览器
			intent.setClassName("com.android.browser",
			"com.android.browser.BrowserActivity");
		}else if ("toolWap".equals(skip)) {
			intent = new Intent(context,WebPageActivity.class);
		}else if("toolMap".equals(skip)){
			intent = new Intent(context,MapViewActivity.class);
		}else if("toolCamera".equals(skip)){
			intent = new Intent(context,CaptureActivity.class);
		}else if("toolRecord".equals(skip)){	//录音
			
		}else if("toolMovie".equals(skip)){
			intent = new Intent(context,PlayVideoActivity.class);
		}else if("toolMusic".equals(skip)){
			intent = new Intent(context,PlayMusicActivity.class);
		}else if("utilGenlist".equals(skip)){
			intent = new Intent(context,CommonListActivity.class);
		}else if("utilPinlist".equals(skip)){
			intent = new Intent(context,pImageActivity.class);
		}else if("utilCondition".equals(skip)){
			intent = new Intent(context,ConditionSearchActivity.class);
		}else if("mobileMsg".equals(skip)){
			intent = new Intent(context,SendMessageActivity.class);
		}else if("mobileTel".equals(skip)){
			intent = new Intent(context,CallPhoneActivity.class);
		}else if("mobileApp".equals(skip)){
			intent = new Intent(context,OpenAppActivity.class);
		}else if("mobileLink".equals(skip)){
			intent = new Intent(context,CallingCardAddAndEditActivity.class);
		}else if("mobileClock".equals(skip)){
			intent = new Intent(context,AlarmSetActiity.class);
		}else if("mobileHomeSetting".equals(skip)){
			intent = new Intent(context,HomeSettingActivity.class);
		}else if("mobileMySetting".equals(skip)){
			intent = new Intent(context,CommonSetActivity.class); //个人设置
		}else if("mobileRoles".equals(skip)){
			intent = new Intent(context,RecommendRoleSetActivity.class);
		}else if("mobileClocks".equals(skip)){
			intent = new Intent(context,AlarmListActivity.class);
		}else if("mobileReg".equals(skip)){
			intent = new Intent(context,UserRegisterActivity.class);
		}else if("mobileMyCount".equals(skip)){
			intent = new Intent(context,MyInfoActivity.class);
		}else if("mobileAboutUs".equals(skip)){
			intent = new Intent(context,AboutUsActivity.class);
		}else if("gameTuo".equals(skip)){
			intent = new Intent(context,TearClothesActivity.class);
		}else if("gamePlay".equals(skip)){
			intent = new Intent(context,GamesActivity.class);
		}else if("gameSai".equals(skip)){
			intent = new Intent(context,GameSaiActivity.class);
		}else if("userInfoDetail".equals(skip)){
			intent = new Intent(context,PositionsHistoryOneUserActivity.class);
		}else if("utilSharelist".equals(skip)){
			intent = new Intent(context,PositionsHistoryActivity.class);
		}else if("userShareDetail".equals(skip)){
			intent = new Intent(context,PositionDetailActivity.class);
		}else if("userAddShare".equals(skip)){
			intent = new Intent(context,AddPositionActivity.class);
		}else if("toolMusic".equals(skip)){
			intent = new Intent(context,PlayMusicActivity.class);
		}else if("userGetSina".equals(skip)){
			intent = new Intent(context,WeiboInviteActivity.class);
			// "userGetSina" and "userGetLink" open the same activity and differ only in the
			// dataFrom extra, 2 versus 3.
			intent.putExtra("dataFrom", 2);
		}else if("userGetLink".equals(skip)){
			intent = new Intent(context,WeiboInviteActivity.class);
			intent.putExtra("dataFrom", 3);
		}else if("userChat".equals(skip)){
			intent = new Intent(context,PrivateLetterActivity.class);
		}else if("utilDoulist".equals(skip)){
			// Resolves to the same activity as "mobileRoles".
			intent = new Intent(context,RecommendRoleSetActivity.class);
		}
		return intent;
		
	}
	
	/**
	 * 根据跳转参数开始应用跳转
	 * @param context 上下文
	 * @param itemJson 跳转参数
	 * @param smallStyle 是否是小样式
	 * @return
	 */
	public static boolean startIntentBySkip(Context context,String itemJson,boolean smallStyle){
		// Malformed JSON, and any runtime exception while building or starting the Intent, are
		// caught below and become a false return.
		try {
			JSONObject jobj = new JSONObject(itemJson);
			// Defaults to empty, so an item with no "skip" key reaches the empty-check toast
			// below.
			String skip = "";
			if(jobj.has("skip")){
				skip = jobj.getString("skip");
			}
			
			// An "alert" item only shows its alertTips text and returns false. If alertTips is
			// absent, getString throws and the catch also yields false.
			if("alert".equals(skip)){
				Toast.makeText(context,jobj.getString("alertTips"), Toast.LENGTH_SHORT).show();
				return false;
			}
			
			if(TextUtils.isEmpty(skip)){
				Toast.makeText(context,"没有更多数据了！",Toast.LENGTH_SHORT).show();
				return false;
			}
			
			// "excute" items never reach getIntentBySkip; the result of excuteAll is returned as
			// is.
			if("excute".equals(skip)){
				return excuteAll(context,jobj);
			}
			
			Intent intent =  getIntentBySkip(context,skip);
			intent.putExtra("smallStyle", smallStyle);
			if("toolWeb".equals(skip)||"toolWap".equals(skip)){
				if(intent != null){
					// The whole item JSON is passed on so the target page can parse its own
					// parameters, such as resultUrl, from it; the browser (toolWeb) gets resultUrl
					// as the intent's data.
					intent.putExtra("allJsonResult", jobj.toString());
					// optString returns an empty string instead of throwing when resultUrl is
					// missing, so the browser is then started with no data.
					String resultUrl = jobj.optString("resultUrl");
					if("toolWeb".equals(skip) && !TextUtils.isEmpty(resultUrl)){
						intent.setData(Uri.parse(resultUrl));
					}
					context.startActivity(intent);
					return true;
				}
			}else{
				if(intent != null){
					// Every other target gets the same allJsonResult extra and reads its own
					// fields from it.
					intent.putExtra("allJsonResult", jobj.toString());
					context.startActivity(intent);
					return true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Every exception above ends here, so a false result does not tell a parse error apart
		// from a failed start.
		return false;
	}
	
	/**
	 * Appends the client key and redirect URI to a token-type, mobile-display authorize URL, wraps
	 * it as a "toolWap" item, and opens it in the in-app web page through startIntentBySkip.
	 */
	public static boolean startSinaWeibo(Context context,String sinaKey,String redirect_uri,String scret){
		String url = "https://open.weibo.cn/oauth2/authorize?response_type=token&display=mobile";
		url += "&client_id="+sinaKey;
		url += "&redirect_uri="+redirect_uri;
		JSONObject allJsonResult = new JSONObject();
		try {
			// JSONObject.put throws only for a null key or a non-finite number, and neither can
			// happen with these string values.
			allJsonResult.put("skip","toolWap");
			allJsonResult.put("resultUrl",url);
		} catch (JSONException e) {
		}
		Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
		
		// Returns true only once the web page activity has been started.
		return startIntentBySkip(context, allJsonResult.toString());
	}
	/**
	 * 根据跳转参数开始应用跳转
	 * @param context 上下文
	 * @param itemJson 跳转参数
	 * @return
	 */
	public static boolean startIntentBySkip(Context context,String itemJson){
		// Same dispatch with smallStyle fixed to false.
		return IntentUtil.startIntentBySkip(context, itemJson,false);
	}
	
	public static boolean excuteAll(Context context,JSONObject jobj){
		return false;
	}
	
	public static void skipByAlarmVo(AlarmVO vo,final Context context,GlobalApplication globalApplication){
		if(TextUtils.isEmpty(vo.resultUrl) 
				|| (!vo.resultUrl.startsWith("http://")
						&& !vo.resultUrl.startsWith("https://")
						&& !vo.resultUrl.startsWith("www"))){
			HashMap<String, Object> params = new HashMap<String, Object>();
			JSONObject condition = null;
			try {
				// An empty yideCondition passes a null condition to getComReqJson. Malformed JSON
				// throws before the put, so the request is then sent with no reqJson entry.
				if(!TextUtils.isEmpty(vo.yideCondition)){
					condition = new JSONObject(vo.yideCondition);
				}
				params.put("reqJson",
						globalApplication.getComReqJson(vo.appNum, vo.webSiteNum, vo.keyWord, condition,"keyword").toString());
			} catch (JSONException e1) {
				}
			// Navigation happens only when the listener below receives the reply.
			SearchReqTask searchReqTask = new SearchReqTask("common/generalPage.action", context, params, false);
	    	searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
				@Override
				public void loadComplete(String result) {
					String resJson = null;
					try {
						// An empty reply does nothing. A reply that is not JSON or has no resJson
						// shows the error toast instead.
						if(!TextUtils.isEmpty(result)){
							JSONObject jobj;
							jobj = new JSONObject(result);
							resJson = jobj.getString("resJson");
							// resJson is itself an item JSON string, so it goes through the same
							// skip dispatch; the boolean result is not used.
							startIntentBySkip(context,resJson);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(context, "跳转出错", Toast.LENGTH_SHORT).show();
					}
				}
		});
	    searchReqTask.execute();
		}else{
			// Skips getIntentBySkip and goes straight to the web page with a minimal allJsonResult
			// holding only resultUrl, the same extra a "toolWap" item carries; no smallStyle extra
			// is set.
			Intent intent = new Intent(context, WebPageActivity.class);
			JSONObject allJsonResult = new JSONObject();
			try {
				allJsonResult.put("resultUrl",vo.resultUrl);
			} catch (JSONException e1) {
			}
			intent.putExtra("allJsonResult", allJsonResult.toString());
			context.startActivity(intent);
		}
	}

	/**
	 * Needs an Activity rather than a Context because both choices start with
	 * startActivityForResult. The chosen index selects which request runs.
	 */
	public static void skipSelectPic(final Activity context){
		CharSequence[] items = {"相册","相机","取消"};
		new AlertDialog.Builder(context)
		.setTitle("图片来源")
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0, the first entry: a chooser over ACTION_GET_CONTENT for openable images,
				// sent with request code 0.
				if(which == 0){
					Intent intent = new Intent();
					/* 开启Pictures画面Type设定为image */
					intent.addCategory ( Intent.CATEGORY_OPENABLE );
					intent.setType("image/*"); 
					/* 使用Intent.ACTION_GET_CONTENT这个Action */
					intent.setAction(Intent.ACTION_GET_CONTENT); 
					/* 取得相片后返回本画面 */  
					context.startActivityForResult(Intent.createChooser(intent ,"选择图片"), 0);
				}else if(which == 1){
					// Index 1: the capture activity with cameraModel set to 2, sent with request
					// code 1. The caller's onActivityResult tells the two sources apart by these
					// codes.
					Intent intent = new Intent(context, CaptureActivity.class);
					intent.putExtra("cameraModel", 2);
					context.startActivityForResult(intent, 1);
				}else{
			    	// Index 2, the cancel entry, only closes the dialog.
			    	dialog.dismiss();
				}
			}
		})
		.create().show();
	}
}
