/*
 * Drives a user's "my info" page: it shows profile figures (points, level, nickname, sex, avatar,
 * background, follow/fan/favourite/share counts) and links to settings, lists and web pages.
 * onCreate finds the views, fills them and wires the click listeners, in that order. Profile data
 * comes from the server when the network is up, or else from the JSON kept under the store key
 * "personInfo". _personInfo holds the latest profile object and is shared by the render, upload
 * and save paths. Picking an avatar or background image writes a thumbnail to a cache path, shows
 * it, and uploads it; the upload callback writes the returned server path back into the stored
 * profile.
 */
package com.dalmelio.paipaikan.page.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.dialog.ClearDialog;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.page.setting.AboutUsActivity;
import com.dalmelio.paipaikan.page.setting.CommonSetActivity;
import com.dalmelio.paipaikan.page.setting.RecommendRoleSetActivity;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmListActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.util.UserGuanzhuOption;
import com.dalmelio.paipaikan.view.PromptTextView;
import com.dalmelio.task.SearchReqTask;
import com.weibo.sina.SinaWeiboManage;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends BaseControlActivity {
	
	private ImageView userInfoBg_iv;
	private ImageView userImg_iv;//用户头像
	private TextView integral_tv;//积分
	private TextView likeability_tv;//好感
	private ImageView sex_iv;//性别控件
	private TextView userName_tv;//用户昵称
	
	private LinearLayout remind_layout;//提醒编辑
	private LinearLayout set_layout;//设置
	private LinearLayout role_layout;//推荐君角色
	private LinearLayout myInfo_layout;//个人资料
	
	private LinearLayout personInfo_layout;//个人信息
	private LinearLayout clear_all_layout;//一键清除缓存
	private LinearLayout about_we_layout;//关于我们
	private LinearLayout soft_upgrade_layout;//软件升级
	private LinearLayout function_info_layout;//功能简介
	
	private Button logoff_btn;//退出按钮
	//用户指标相关
	private Button attentionCount_btn;//关注
	private PromptTextView fansCount_btn;//粉丝
	private Button collectCount_btn;//收藏
	private Button shareCount_btn;//分享
	
	/**
	 * Latest profile object, set from the server reply or the store and patched by the upload
	 * callbacks; it may still be null when an upload completes, so every writer creates an empty
	 * object first.
	 */
	private JSONObject _personInfo;
	
	/**
	 * Written by the avatar and background click handlers just before the picker opens, and read
	 * in onActivityResult once the result returns, so it must be set before the picker starts; a
	 * value other than 1 or 2 leaves no thumbnail and gives the failure toast.
	 */
	private int uploadImgType;//上传图片的类型  1,头像,2,背景图片
	UserGuanzhuOption guanzhuOption;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_my_info);
		// Flag kept by the base activity, set before the base setup methods below run.
		isSetBg=true;
		// The order matters: views must be found before initPage writes into them and before
		// setEvent attaches listeners, or those calls would hit null fields.
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void onResume() {
		//初始化粉丝新粉丝数提示
		if(globalApplication.newFensiCount>0){
			fansCount_btn.start();
		}
		//判断是否修改关注或粉丝，或重新登录
		if(globalApplication.opBoolean("isUpdateGuanzhuFans") || globalApplication.opBoolean("isLogon")){//如果修改关注或粉丝，或重新登录，则重新获取数据
			initDataFromServer();
		}
		// Only a logged-in session re-renders from the stored profile; only a JSONException from
		// the parse is caught here.
		if(globalApplication.isLogon){
			try {
				_personInfo = new JSONObject(globalApplication.getByStore("personInfo"));
				initPageView(_personInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		super.onResume();
	}
	
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		
		userInfoBg_iv=(ImageView) findViewById(R.id.userInfoBg_iv);
		userImg_iv=(ImageView) findViewById(R.id.userImg_iv);
		integral_tv=(TextView) findViewById(R.id.integral_tv);
		sex_iv=(ImageView) findViewById(R.id.sex_iv);
		userName_tv=(TextView) findViewById(R.id.userName_tv);
		likeability_tv=(TextView) findViewById(R.id.likeability_tv);
		
		
		remind_layout=(LinearLayout) findViewById(R.id.remind_layout);
		
		set_layout=(LinearLayout) findViewById(R.id.set_layout);
		role_layout=(LinearLayout) findViewById(R.id.role_layout);
		myInfo_layout=(LinearLayout) findViewById(R.id.myInfo_layout);
		
		personInfo_layout=(LinearLayout) findViewById(R.id.personInfo_layout);
		clear_all_layout=(LinearLayout) findViewById(R.id.clear_all_layout);
		about_we_layout=(LinearLayout) findViewById(R.id.about_we_layout);
		soft_upgrade_layout=(LinearLayout) findViewById(R.id.soft_upgrade_layout);
		function_info_layout=(LinearLayout) findViewById(R.id.function_info_layout);
		
		logoff_btn=(Button) findViewById(R.id.logoff_btn);
		//用户指标相关
		attentionCount_btn=(Button) findViewById(R.id.attentionCount_btn);
		fansCount_btn=(PromptTextView) findViewById(R.id.fansCount_btn);
		collectCount_btn=(Button) findViewById(R.id.collectCount_btn);
		shareCount_btn=(Button) findViewById(R.id.shareCount_btn);
		
		// Each counter shows the figure above its label; "0" stays on screen until a server reply
		// replaces it, and the offline path never changes these four.
		attentionCount_btn.setText("0\n关注");
		fansCount_btn.setText("0\n粉丝");
		collectCount_btn.setText("0\n收藏");
		shareCount_btn.setText("0\n分享");
		
		// Supplies the drawables the prompt effect uses on the fans button.
		fansCount_btn.setPromptRes(R.drawable.round_prompt_bg, R.drawable.round_bg);
	}
	
	@Override
	protected void initPage() {
		super.initPage();
		title.setText("我的信息");
		
		guanzhuOption=new UserGuanzhuOption(context);
		
		// With a network the server is asked, and a blank reply still falls back to the stored
		// copy; without one only the stored copy is rendered.
		if(ComUtil.netWorkStatus(context)){
			initDataFromServer();
		}else{
			initDataFromClient();
		}
	}
	
	private void initDataFromClient(){
		String personInfoStr=globalApplication.getByStore("personInfo");
		// An empty store value renders nothing, so the layout defaults and the "0" counters
		// remain.
		if(!TextUtils.isEmpty(personInfoStr)){
			try {
				initPageView(new JSONObject(personInfoStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initDataFromServer(){
		//从服务器拿取个人信息
		JSONObject condition=new JSONObject();
		try {
			condition.put("getWhat", "getUserdetailByTarget");
		} catch (JSONException e1) {
		}
		JSONObject _init=new JSONObject();
		// Builds the common request from the app code "pubUserInfo", the condition that asks for
		// the user's detail, and "keyword"; the empty JSONObject created on the line above is
		// replaced by this result.
		_init=globalApplication.getComReqJson("pubUserInfo", "", "", condition, "keyword");
		
		HashMap<String, Object> params=new HashMap<String,Object>();
		params.put("reqJson", _init.toString());
		
		// Posts the request as the single form field "reqJson".
		SearchReqTask searchReqTask=new SearchReqTask("common/generalPage.action",context,params,true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String result) {
				// A blank reply, for example a failed request, falls back to the stored profile so
				// the page is not left empty.
				if(TextUtils.isEmpty(result)){
					initDataFromClient();
				}else{
					try {
						JSONObject resobj=new JSONObject(result);
						// The reply wraps the profile as a JSON string under "resJson", so it is
						// parsed a second time.
						_personInfo=new JSONObject(resobj.getString("resJson"));
						// getInt throws when a count key is missing, which skips the remaining
						// counters and the render below, leaving earlier counters already updated;
						// the server profile is not written to the store here.
						attentionCount_btn.setText(_personInfo.getInt("guanzhuCount") +"\n关注");
						fansCount_btn.setText(_personInfo.getInt("fansCount") +"\n粉丝");
						collectCount_btn.setText(_personInfo.getInt("shouCangCount") +"\n收藏");
						shareCount_btn.setText(_personInfo.getInt("shareCount") +"\n分享");
						initPageView(_personInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		searchReqTask.execute();
	}
	
	/**
	 * 数据填充至页
	 * @param personInfoJobj 
	 * @throws JSONException
	 */
	private void initPageView(JSONObject personInfoJobj) throws JSONException{
		//判断有没有积分，好感度
		if(personInfoJobj!=null){
			// Each field defaults to an empty string when its key is absent, so a partial profile
			// still renders.
			String userScore="";
			if(personInfoJobj.has("userScore")){
				userScore=personInfoJobj.getString("userScore");
			}
			// An empty score shows as "0"; for example a score of "35" displays as "35" above the
			// points label.
			integral_tv.setText((TextUtils.isEmpty(userScore)?"0":userScore)+"\n积分");
			
			String userClass="";
			if(personInfoJobj.has("userClass")){
				userClass=personInfoJobj.getString("userClass");
			}
			
			// An empty level shows as "1", otherwise the server value is shown as is.
			likeability_tv.setText((TextUtils.isEmpty(userClass)?"1":userClass) +"\n"+"等级");
			
			//昵称,性别
			String nickName="";
			if(personInfoJobj.has("nickName")){
				nickName=personInfoJobj.getString("nickName");
			}
			String sex="";
			if(personInfoJobj.has("sex")){
				sex=personInfoJobj.getString("sex");
			}
			// JSONObject.getString turns a JSON null into the text "null", so that text is treated
			// as empty rather than shown.
			nickName="null".equals(nickName)?"":nickName;
			sex="null".equals(sex)?"":sex;
			userName_tv.setText(nickName);
			// Only "女" changes the icon; any other value leaves whatever icon the view already
			// holds.
			if("女".equals(sex)){
				sex_iv.setImageResource(R.drawable.sex_big_woman);
			}
			//用户头像
			String _personImgPath="";
			if(personInfoJobj.has("imagePath")){
				_personImgPath=personInfoJobj.getString("imagePath");
			}
			if(!TextUtils.isEmpty(_personImgPath)){
				// A path beginning with the app's root path is a local file and is shown only if
				// it exists; any other path is handed to BitmapUtil together with the server URL.
				if(_personImgPath.startsWith(globalApplication.rootPath)){
					if(FileUtils.isFileExsit(_personImgPath)){//本地
						userImg_iv.setImageBitmap(BitmapFactory.decodeFile(_personImgPath));
						userImg_iv.setBackgroundResource(R.drawable.shap_bg);
					}
				}else{
					BitmapUtil.initImageView(context, globalApplication.rootPath, globalApplication.serverUrl, _personImgPath, userImg_iv);
				}
			}
			//背景图片
			String userBackPath="";
			if(personInfoJobj.has("userBackPath")){
				userBackPath=personInfoJobj.getString("userBackPath");
			}
			// An empty background path shows the default background drawable, which is also passed
			// to BitmapUtil in the other branch.
			if(!TextUtils.isEmpty(userBackPath)){
				BitmapUtil.initImageView(context, globalApplication.rootPath, globalApplication.serverUrl, userBackPath, userInfoBg_iv,R.drawable.myinfo_bg);
			}else{
				userInfoBg_iv.setBackgroundResource(R.drawable.myinfo_bg);
			}
			
		}
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
		//退出
		logoff_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logging out asks for confirmation first; "取消" simply closes the dialog.
				new AlertDialog.Builder(context).setTitle("温馨提示")
				.setMessage("确定退出程序吗？").setIcon(R.drawable.icon)
				.setNeutralButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						HashMap<String, Object> accessParams = new HashMap<String, Object>();
						JSONObject reqJson = globalApplication.getComReqJson("pubUserInfo", "", "", new JSONObject(), "");
						try {
							// Marks the common request as the "userQuit" write.
							reqJson.put("reqWay", "userQuit");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						accessParams.put("reqJson", reqJson.toString());
						SearchReqTask searchReqTask = new SearchReqTask(context,"common/netWrite.action", null, accessParams,true);
						searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
							@Override
							public void loadComplete(String jsonResult) {
								// Only an empty reply counts as failure: the session is kept and a
								// toast is shown. Any non-empty reply logs out without the content
								// being read.
								if (TextUtils.isEmpty(jsonResult)) {
									Toast.makeText(context, "退出出错", Toast.LENGTH_SHORT).show();
								} else {
									// Clears the in-memory and stored login flags and the Weibo
									// login data, then closes this page.
									globalApplication.isLogon=false;
									globalApplication.saveByStore("saveLogon", false);
									//清除微博登录信息
									SinaWeiboManage.clearWeiboInfo(globalApplication);
									finish();
								}
							}
						});
						searchReqTask.execute();
					}
				}).setNegativeButton("取消", null).show();
			}
		});
		//一键清除缓存
		clear_all_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//显示清除缓存对话框
				new ClearDialog().clearCache(context,true);
			}
		});
		//关于我们
		about_we_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,AboutUsActivity.class));
			}
		});
		//软件升级
		soft_upgrade_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network the check for a new version is not sent.
				if(!ComUtil.netWorkStatus(context)){
					Toast.makeText(context, "没有可用网络", Toast.LENGTH_SHORT).show();
				}else{
					//从服务器获取初始化信息
					JSONObject reqObj=new JSONObject();
					try {
						// Asks the client-init endpoint for its data, sending the current user
						// name.
						reqObj.put("userName", globalApplication.username);
						reqObj.put("apikey","yes");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("reqJson", reqObj.toString());
					SearchReqTask task=new SearchReqTask("common/initClientData.action", context, params,false);
					task.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
						@Override
						public void loadComplete(String jsonResult) {
							if(!TextUtils.isEmpty(jsonResult)){
								try {
									JSONObject resObjAll=new JSONObject(jsonResult);
									// As with the profile, the real payload is a JSON string under
									// "resJson".
									JSONObject resObj=new JSONObject(resObjAll.getString("resJson"));
									//编号
									int androidVersionCode=0;
									// A missing version code stays 0 and a missing tip stays empty
									// before both go to the version check.
									if(resObj.has("androidVersionCode")){
										androidVersionCode=resObj.getInt("androidVersionCode");
									}
									//更新提示语
									String updateTips="";
									if(resObj.has("updateTips")){
										updateTips=resObj.getString("updateTips");
									}
									// checkVersion decides whether a newer build exists and
									// handles the prompt; a false return leads to the "latest
									// version" toast here.
									if(!FunctionUtil.checkVersion(MyInfoActivity.this, globalApplication.serverUrl, androidVersionCode, updateTips, null)){
										//当前是最新版本
										Toast.makeText(context, "当前已经是最新版", Toast.LENGTH_SHORT).show();
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						}});
					
				//执行请求
				task.execute();
				}
			}
		});
		//功能简介
		function_info_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The web page receives a JSON string under the extra "allJsonResult", whose
				// "resultUrl" is the server URL plus the page path; the points and level handlers
				// below use the same pattern.
				JSONObject allJsonResult=new JSONObject();
				try {
					allJsonResult.put("resultUrl", globalApplication.serverUrl+"home/user/mobileHelp.jsp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(context, WebPageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("allJsonResult", allJsonResult.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		//关注
		attentionCount_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//关注列表
				JSONObject reqObj=new JSONObject();
				JSONObject condition=new JSONObject();
				try {
					// The list screen is chosen by "skip" and loaded with this app code and
					// condition; the current user's target selects whose follows are listed.
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getGuanzhuByCondition");
					condition.put("target", globalApplication.target);
					
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilGenlist");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});
		//粉丝
		fansCount_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the fan list ends the new-fan prompt started in onResume.
				fansCount_btn.stop();
				//粉丝列表
				JSONObject reqObj=new JSONObject();
				JSONObject condition=new JSONObject();
				try {
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getFansByCondition");
					condition.put("target", globalApplication.target);
					
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilGenlist");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});
		//个人资料
		myInfo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,PersonInfoActivity.class));
			}
		});
		//设置
		set_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,CommonSetActivity.class));
			}
		});
		//个人信息
		personInfo_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转至个人信息
				boolean isLogon=globalApplication.isLogon;
				startActivity(new Intent(context,UserLogonActivity.class));
			}
		});
		//推荐君角色
		role_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,RecommendRoleSetActivity.class));
			}
		});
		//提醒编辑
		remind_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,AlarmListActivity.class);
				startActivity(intent);
			}
		});
		//背景图片点击
		userInfoBg_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only with a network, because the chosen image is uploaded
				// straight away.
				if(!ComUtil.netWorkStatus(context)){
					Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
				}else{
					// Records that the picked image is the background before the picker opens; the
					// avatar handler below sets 1 instead.
					uploadImgType=2;
					IntentUtil.skipSelectPic(MyInfoActivity.this);
				}
			}
		});
		//头像点击
		userImg_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!ComUtil.netWorkStatus(context)){
					Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
				}else{
					uploadImgType=1;
					IntentUtil.skipSelectPic(MyInfoActivity.this);
				}
			}
		});
		//积分click
		integral_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject allJsonResult=new JSONObject();
				try {
					allJsonResult.put("resultUrl", globalApplication.serverUrl+"home/user/score.jsp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(context, WebPageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("allJsonResult", allJsonResult.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		//好感度
		likeability_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject allJsonResult=new JSONObject();
				try {
					allJsonResult.put("resultUrl", globalApplication.serverUrl+"home/user/class.jsp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(context, WebPageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("allJsonResult", allJsonResult.toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		//收藏
		collectCount_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject reqObj=new JSONObject();
				JSONObject condition=new JSONObject();
				try {
					// Unlike the share list below, this condition carries no target field.
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getCollectShareByCondition");
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilSharelist");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});
		//分享
		shareCount_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject reqObj=new JSONObject();
				JSONObject condition=new JSONObject();
				try {
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getShareByCondition");
					condition.put("target", globalApplication.target);
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilSharelist");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no data, changes nothing.
		if(resultCode==RESULT_OK&&data!=null){
			String filePath=null;
			// Request code 0 is a pick from the system gallery, 1 is the camera page, which
			// returns the file path as the extra "imagePath".
			if(requestCode==0){//系统
				Uri uri = data.getData();
		        String scheme=uri.toString();
		        // A file URI already holds the path; other URIs are looked up through the media
		        // column "_data".
		        if (scheme.startsWith("file")) {
		        	filePath=uri.getPath();
		        } else {
		        	String[] proj = {"_data"};
		            Cursor cursor=managedQuery(uri,proj,null,null,null);
		            // A query that returns nothing ends the handling, so no image is changed.
		            if(cursor==null){//查询不到，直接返回
		            	return;
		            }
		            int column_index = cursor.getColumnIndexOrThrow("_data");
		            // Only the first row is read; an empty cursor ignores the pick.
		            if(!cursor.moveToFirst()){
		            	return;
		            }
		            filePath=cursor.getString(column_index);
				}
			}else if(requestCode==1){//摄像头
				filePath=data.getStringExtra("imagePath");
			}
			//填充图片
			if(FileUtils.isFileExsit(filePath)){
				//从文件获取bitmap
				Bitmap _new=null;
				// The avatar thumbnail is built at size 60 and the background at size 400 through
				// BitmapUtil.createBitmapThumbnail.
				if(uploadImgType==1){
					_new=BitmapUtil.createBitmapThumbnail(context, BitmapFactory.decodeFile(filePath), 60);
				}else if(uploadImgType==2){
					_new=BitmapUtil.createBitmapThumbnail(context, BitmapFactory.decodeFile(filePath), 400);
				}
				// From here on filePath names the cache file the thumbnail is written to, not the
				// picked image, so the display, store and upload all use the scaled copy.
				filePath=ComUtil.getRemindImgPath(context,R.string.cache_recommend);
				// A null thumbnail, such as from an undecodable file or an unset uploadImgType,
				// ends in the failure toast.
				if(_new!=null){
					BitmapUtil.saveBitmapToSDcard(context,_new, filePath);
					if(uploadImgType==1){//显示图片，保存至本地
						userImg_iv.setImageBitmap(_new);
						// The view's tag keeps the cached file path alongside the shown bitmap.
						userImg_iv.setTag(filePath);
						userImg_iv.setBackgroundResource(R.drawable.shap_bg);
						//上传图片置位
						globalApplication.put("updateUserImg", "yes");
						//更新本地
						savePersonImg(filePath);
						//上传图片
						uploadUserImg(filePath);
					}else if(uploadImgType==2){
						userInfoBg_iv.setImageBitmap(_new);
						uploadUserInfoBgImg(filePath);
					}
				}else{
					Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 上传背景图片
	 * @param filePath
	 */
	private void uploadUserInfoBgImg(String filePath){
		if(!TextUtils.isEmpty(filePath)){
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			// The common request is built with empty fields and marked as the "uploadUserBack"
			// write of an image file sent with it.
			JSONObject reqJson = globalApplication.getComReqJson("", "", "", new JSONObject(), "");
			try {
				reqJson.put("reqWay", "uploadUserBack");
				reqJson.put("fileType", "image");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			accessParams.put("reqJson", reqJson.toString());
			SearchReqTask searchReqTask = new SearchReqTask(context,"common/netWrite.action", new File(filePath), accessParams,false);
			searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
				@Override
				public void loadComplete(String jsonResult) {
					// When no profile has been loaded yet, the saved record becomes a new object
					// holding only the returned background path.
					if(_personInfo==null){
						_personInfo=new JSONObject();
					}
					if(!TextUtils.isEmpty(jsonResult)){
						try {
							JSONObject jobj=new JSONObject(jsonResult);
							// The returned path sits inside the "resJson" string; an empty path
							// leaves the stored profile unchanged.
							JSONObject jobj1=new JSONObject(jobj.getString("resJson"));
							String filePath="";
							if(jobj1.has("filePath")){
								filePath=jobj1.getString("filePath");
							}
							if(!TextUtils.isEmpty(filePath)){
								_personInfo.put("userBackPath", filePath);
								// Saves the whole in-memory profile, so it replaces any stored
								// record.
								globalApplication.saveByStore("personInfo", _personInfo.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}});
			
			searchReqTask.execute();
		}
	}
	
	/**
	 * 上传头像
	 * @param filePath
	 */
	private void uploadUserImg(String filePath){
		if(!TextUtils.isEmpty(filePath)){
			HashMap<String, Object> accessParams = new HashMap<String, Object>();
			// Same request shape as the background upload, marked "uploadUserImg" and without a
			// file type.
			JSONObject reqJson = globalApplication.getComReqJson("", "", "", new JSONObject(), "");
			try {
				reqJson.put("reqWay", "uploadUserImg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			accessParams.put("reqJson", reqJson.toString());
			SearchReqTask searchReqTask = new SearchReqTask(context,"common/netWrite.action", new File(filePath), accessParams,false);
			searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
				@Override
				public void loadComplete(String jsonResult) {
					if(_personInfo==null){
						_personInfo=new JSONObject();
					}
					if(!TextUtils.isEmpty(jsonResult)){
						try {
							// Here the reply carries "imagePath" at its top level, not inside
							// "resJson"; a missing or empty value leaves the stored local path in
							// place.
							JSONObject jobj=new JSONObject(jsonResult);
							String filePath="";
							if(jobj.has("imagePath")){
								filePath=jobj.getString("imagePath");
							}
							if(!TextUtils.isEmpty(filePath)){
								_personInfo.put("imagePath", filePath);
								globalApplication.saveByStore("personInfo", _personInfo.toString());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}});
			
			searchReqTask.execute();
		}
	}
	
	/**
	 * 保存头像到本地
	 * @param personImgPath
	 */
	private void savePersonImg(String personImgPath){
		if(!TextUtils.isEmpty(personImgPath)){
			// Starts from the stored record, or an empty object when the store is empty or cannot
			// be parsed, so other stored fields are kept.
			JSONObject personInfo=new JSONObject();
			String personInfoStr=globalApplication.getByStore("personInfo");
			if(!TextUtils.isEmpty(personInfoStr)){
				try {
					personInfo=new JSONObject(personInfoStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				personInfo.put("imagePath", personImgPath);
				if(_personInfo==null){
					_personInfo=new JSONObject();
				}
				// The path is written both into the stored copy and into the in-memory profile, so
				// a later upload callback saving _personInfo keeps it.
				_personInfo.put("imagePath", personImgPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only the merged stored copy is saved here; _personInfo is not written to the store
			// by this method.
			globalApplication.saveByStore("personInfo", personInfo.toString());
		}
	}
}
