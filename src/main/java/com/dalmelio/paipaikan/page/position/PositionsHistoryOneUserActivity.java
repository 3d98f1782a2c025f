/*
 * Shows one user's shared posts as a paged pull-to-refresh list under a profile header (nickname,
 * sex icon, avatar, follow and fan counts), with a bottom bar of social actions such as follow,
 * quiet follow, blacklist, add friend and private letter. onCreate runs getViewFromPage, initPage
 * and setEvent in that order, and initPage ends in initData, which either asks the server for page
 * 1 or renders JSON passed in the launching intent. Every server reply goes through loadOverEvent
 * into initListAll, which sets the header and relationship flags and then lets initList replace or
 * extend the adapter data. The flags isAttention, isFriend, isLetter, isQQAttention and isLaHei
 * are shared by the reply parser and the click handlers, which flip them and redraw buttons
 * through the small setX helpers.
 */
package com.dalmelio.paipaikan.page.position;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.common.PositionAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseListActivity;
import com.dalmelio.paipaikan.page.user.PersonMoreInfoActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.util.UserGuanzhuOption;
import com.dalmelio.paipaikan.view.PullListView;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionsHistoryOneUserActivity extends BaseListActivity {
	private PullListView listView;
	private TextView nickName_tv,attention_tv,fans_tv;
	private ImageButton refresh_btn;
	private ImageView sex_iv,userImg_iv;
	private PositionAdapter jsonAdapter;
	/**
	 * currTarget identifies the profile being shown; compared with globalApplication.target it
	 * decides whether this is the signed-in user's own page, which hides the social actions.
	 */
	private String currTarget,currNickName,currUserImg;
	private LinearLayout bottomOption,moreOption_layout;
	private Button quietlyGuanzhu_btn,pullBlack_btn,plusHe,attention,
	privateLetter,addFriend_btn,moreOption_btn;
	/**
	 * Relationship flags filled from each reply and flipped by the action handlers; all start
	 * false, so the buttons begin in their "not yet" state.
	 */
	private boolean isAttention = false,isLetter =false,isFriend = false,
	isQQAttention = false,isLaHei = false;
	private UserGuanzhuOption guanzhuOption;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.positions_oneuser_history);
		getViewFromPage();
		initPage();
		// setEvent must run after initPage: initPage reaches initData, which sets currTarget, and
		// setEvent compares currTarget with the signed-in target to decide which listeners to
		// install.
		setEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Either global flag being true (follow or fan changes, or a new post added elsewhere)
		// makes the list reload from page 1 when the screen returns to the foreground.
		if(globalApplication.opBoolean("isUpdateGuanzhuFans") || globalApplication.opBoolean("positionAdd")){
			refresh();
		}
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		listView = (PullListView) findViewById(R.id.listview);
		nickName_tv = (TextView) findViewById(R.id.nickName_tv);
		sex_iv = (ImageView) findViewById(R.id.sex_iv);
		userImg_iv = (ImageView) findViewById(R.id.userImg_iv);
		refresh_btn = (ImageButton) findViewById(R.id.refresh_btn);
		attention_tv = (TextView) findViewById(R.id.attention_tv);
		fans_tv = (TextView) findViewById(R.id.fans_tv);
		bottomOption = (LinearLayout) findViewById(R.id.bottomOption);
		quietlyGuanzhu_btn = (Button) findViewById(R.id.quietlyGuanzhu_btn);
		pullBlack_btn = (Button) findViewById(R.id.pullBlack_btn);
		plusHe =(Button) findViewById(R.id.plusHe);
		moreOption_layout = (LinearLayout) findViewById(R.id.moreOption_layout);
		addFriend_btn = (Button) findViewById(R.id.addFriend_btn);
		moreOption_btn = (Button) findViewById(R.id.moreOption_btn);
		
		attention =(Button) findViewById(R.id.attention);
		privateLetter=(Button) findViewById(R.id.privateLetter);
		// Default labels and zero counts shown until a reply supplies real numbers.
		plusHe.setText("@她");
		attention_tv.setText("0\n关注");
		fans_tv.setText("0\n粉丝");
	}

	@Override
	protected void initPage() {
		// Assigned before super.initPage() so the title is already in place when the base setup
		// runs; a reply's pageTitle can replace it later.
		titleStr = "个人分享";
		super.initPage();
		condition_bar.setVisibility(View.GONE);
		// The follow count stays hidden until a reply includes guanzhuCount.
		attention_tv.setVisibility(View.GONE);
		guanzhuOption = new UserGuanzhuOption(context);
		// init listview
		jsonAdapter = new PositionAdapter(context, null,listView);
		listView.setAdapter(jsonAdapter);

		initData();
	}

	/**
	 * Each setX helper below only redraws one button's text or icon from the flag it is given;
	 * callers update the matching field first.
	 */
	private void setGuanzhu(boolean isGuanzhu){
		if(isGuanzhu){
			attention.setText("取消关注");
		}else{
			attention.setText("加关注");
		}
	}
	
	private void setFriend(boolean isFriend){
		if(isFriend){
			addFriend_btn.setText("是好友");
			addFriend_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.add_friend_has, 0, 0);
		}else{
			addFriend_btn.setText("加好友");
			addFriend_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.add_friend_white, 0, 0);
		}
	}

	private void setLetter(boolean isLetter){
		if(isLetter){
			privateLetter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.private_letter_white, 0, 0);
		}else{
			privateLetter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.private_letter_no, 0, 0);
		}
	}
	private void setQQAttention(boolean isQQAttention){
		if(isQQAttention){
			quietlyGuanzhu_btn.setText("取消悄悄关注");
		}else{
			quietlyGuanzhu_btn.setText("悄悄关注");
		}
	}

	private void setLaHei(boolean isLaHei){
		if(isLaHei){
			pullBlack_btn.setText("取消拉黑");
		}else{
			pullBlack_btn.setText("拉黑");
		}
	}
	
	private void initData() {
		// The intent carries a JSON string. For example
		// {"target":"u1","nickName":"n","isLoad":false,"json":[...]} is rendered directly, while
		// omitting isLoad triggers a server request.
		String allJsonResult = getIntent().getStringExtra("allJsonResult");
		boolean isLoad = true;
		try {
			// A missing extra or malformed JSON throws here and is swallowed, so isLoad stays true
			// and refresh() runs with whatever currTarget holds.
			resObj = new JSONObject(allJsonResult);
			currTarget = resObj.has("target") ? resObj.getString("target")
					: "";
			currNickName = resObj.has("nickName") ? resObj
					.getString("nickName") : "";
           // isLoad defaults to true, so only an explicit false skips the network request.
           isLoad = resObj.has("isLoad") ? resObj.getBoolean("isLoad")
           		: true;
		} catch (Exception e) {
		}

		// Either branch ends in initListAll: refresh() gets there through loadOverEvent when the
		// reply arrives, the other branch calls it at once with the intent JSON.
		if(isLoad){
			refresh();
		}else{
			initListAll(allJsonResult);
		}
	}
	
	private void initListAll(String resJson){
		try {
			resObj = new JSONObject(resJson);
			
			// A non-empty pageTitle in the reply overrides the fixed title both in titleStr and on
			// screen.
			String pageTitle = resObj.has("pageTitle") ? resObj.getString("pageTitle") : "";
			if (!TextUtils.isEmpty(pageTitle)) {
				titleStr = pageTitle;
				title.setText(pageTitle);
			}
			
			// Header and relationship fields are read from condition, not from resObj; resObj is
			// only used for pageTitle and the list.
			currNickName = condition.has("nickName") ? condition
					.getString("nickName") : "";
			currTarget = condition.getString("target");
			nickName_tv.setText(currNickName);
			
			// On the signed-in user's own profile the whole bottom action bar is hidden.
			if(globalApplication.target.equals(currTarget)){
				bottomOption.setVisibility(View.GONE);
			}
			String sex = condition.has("sex") ? condition.getString("sex") : "";
			// Only the value "女" (female) changes the sex icon; any other value keeps the layout's
			// default image.
			if("女".equals(sex)){
				sex_iv.setImageResource(R.drawable.sex_big_woman);
			}
			// Counts are shown only when present, otherwise the "0" defaults set in
			// getViewFromPage remain.
			if(condition.has("guanzhuCount")){
				int guanzhuCount = condition.getInt("guanzhuCount");
				attention_tv.setVisibility(View.VISIBLE);
				attention_tv.setText(guanzhuCount+"\n关注");
			}
			
			if(condition.has("fansCount")){
				int fansCount = condition.getInt("fansCount");
				fans_tv.setText(fansCount+"\n粉丝");
			}
			
			currUserImg = condition.has("userImageUrl") ? condition
					.getString("userImageUrl") : "";
			if (!TextUtils.isEmpty(currUserImg)) {
				BitmapUtil.initImageView(context, globalApplication.rootPath,
						globalApplication.serverUrl, currUserImg, userImg_iv);
			}
			
			if (condition.has("userBackPath")) {
				listView.setHeaderBg(condition.getString("userBackPath"));
			}			
			// Each relationship flag falls back to false when its key is missing.
			isLetter = condition.has("isLetter") ? condition
					.getBoolean("isLetter") : false;
					
			setLetter(isLetter);
			isAttention = condition.has("isGuanzhu") ? condition
					.getBoolean("isGuanzhu") : false;

			if (isAttention) {
				attention.setText("取消关注");
			} else {
				attention.setText("关注");
			}

			isQQAttention = condition.has("isQQguanzhu") ? condition
					.getBoolean("isQQguanzhu") : false;
			// Quiet follow, blacklist and friend only redraw when true; a false value leaves the
			// button as the layout or an earlier reply left it.
			if (isQQAttention) {
				quietlyGuanzhu_btn.setText("取消悄悄关注");
			}
			
			isLaHei = condition.has("isLaHei") ? condition
					.getBoolean("isLaHei") : false;
			if (isLaHei) {
				pullBlack_btn.setText("取消拉黑");
			}
			
			isFriend = condition.has("isFriend") ? condition
					.getBoolean("isFriend") : false;
			
			if (isFriend) {
				setFriend(isFriend);
			}
		
		} catch (Exception e) {
			
		}
		// Reached even when header parsing throws part-way, so the post list is still filled and
		// the top/bottom views still receive resObj.
		initList();
		initTopBottomView(resObj);
	}
	
	private void initList() {
		JSONArray jsonList = null;
		try {
			// A missing "json" key throws here and leaves jsonList null, which the empty check
			// below treats as an empty page.
			jsonList = resObj.getJSONArray("json");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// An empty or missing "json" array sets currentPageCount to 0, which stops the scroll
		// listener from asking for more pages; as a first response it also empties the list.
		if(jsonList == null || jsonList.length() == 0){
			currentPageCount = 0;
			if (bFirstLoad) {
				jsonAdapter.updateData(new JSONArray());
			}
			return;
		}
		
		// currentPageCount is the size of the page just received; the scroll listener asks for
		// another page only while it is at least pageCount. For example, with pageCount 10, a page
		// of 10 items allows page 2, while a page of 7 ends paging.
		currentPageCount = jsonList == null ? 0 : jsonList.length();
		// The first page of a load replaces the adapter's data; later pages are appended to it.
		if (bFirstLoad == true) {
			jsonAdapter.updateData(jsonList);
		} else {
			jsonAdapter.addData(jsonList);
		}

	}

	@Override
	public void finish() {
		 super.finish();
	}

	private void refresh(){
		// Resetting bFirstLoad and pageIndex makes the coming reply replace the list rather than
		// append to it.
		bFirstLoad = true;
		pageIndex = 1;
		appNum = "pubUserInfo";
		// A fresh condition holds only getWhat, target and nickName, so any orderBy or pageIndex
		// added by sortEvent or searchEvent is dropped on refresh.
		condition = new JSONObject();
		try {
			condition.put("getWhat", "getShareByCondition");
			condition.put("target", currTarget);
			condition.put("nickName", currNickName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getDataFromServer(appNum, webSiteNum, keyword, condition);
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
		
		pullBlack_btn.setOnClickListener(new View.OnClickListener() {
			// Per-listener flag that ignores taps while a blacklist request is running; the reply
			// callback clears it.
			boolean isProgress = false;
			@Override
			public void onClick(View v) {
				if (!isProgress) {
					isProgress = true;
					JSONObject reqObj = null;
					HashMap<String, Object> params = null;
					try {
						JSONObject condition = new JSONObject();
						condition.put("peerTarget", currTarget);
						reqObj = new JSONObject();
						reqObj = globalApplication.getComReqJson("pubUserInfo", "", "", condition, "keyword");
						params = new HashMap<String, Object>();
					
						// The same reqWay "addLaHei" is sent whether blacklisting or removing a
						// blacklist; the local isLaHei flag flips only when the server reports
						// success.
						reqObj.put("reqWay", "addLaHei");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					params.put("reqJson", reqObj.toString());
					SearchReqTask searchReqTask = new SearchReqTask(
							"common/netWrite.action", context, params, true);
					searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
						@Override
						public void loadComplete(String result) {
							isProgress = false;
							try {
								JSONObject jobj = new JSONObject(result);
								JSONObject resJson = new JSONObject(jobj
										.getString("resJson"));
								boolean state = resJson.getBoolean("state");
								if (state == true) {
									isLaHei = !isLaHei;
									setLaHei(isLaHei);
									moreOption_layout.setVisibility(View.GONE);
									// 拉黑状态变化后更新私信权限
									if(isLaHei == true){ 
										isLetter = false;
										setLetter(isLetter);
									}else if(isFriend == true){
										isLetter = true;
										setLetter(isLetter);
									}
									
								} else {
									// The failure message depends on which way the toggle was
									// going, read from isLaHei, which has not been flipped on
									// failure.
									if (isLaHei == true) {
										Toast.makeText(context, "取消拉黑失败",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(context, "拉黑失败",
												Toast.LENGTH_SHORT).show();
									}
								}
							} catch (Exception e) {
								Toast.makeText(context, "拉黑失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
					searchReqTask.execute();

				}
			}
		});
		
		quietlyGuanzhu_btn.setOnClickListener(new View.OnClickListener() {
			boolean isProgress = false;
			
			@Override
			public void onClick(View v) {
				if (!isProgress) {
					isProgress = true;
					// One call serves both adding and cancelling a quiet follow; on success
					// isQQAttention is inverted and the more-options panel closes.
					guanzhuOption.addQuietlyGuanzhu(
							globalApplication.target, currTarget,
							new UserGuanzhuOption.OptionComplateListener() {

								@Override
								public void onOptionComplate(boolean isSucess) {
									isProgress = false;
									if (isSucess) {
										isQQAttention = !isQQAttention;
										setQQAttention(isQQAttention);
										moreOption_layout
												.setVisibility(View.GONE);
									} else {
										if (isQQAttention == true) {
											Toast.makeText(context, "取消悄悄关注失败",
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(context, "悄悄关注失败",
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							});

				}
			}

		});
		
		// Opens a generic list screen via IntentUtil.startIntentBySkip with skip "utilGenlist" and
		// getWhat "getGuanzhuByCondition" for this user; the fans handler below differs only in
		// getWhat.
		attention_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject reqObj = new JSONObject();
				JSONObject condition = new JSONObject();
				try {
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getGuanzhuByCondition");
					condition.put("target", currTarget);
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilGenlist");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});
		fans_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject reqObj = new JSONObject();
				JSONObject condition = new JSONObject();
				try {
					reqObj.put("appNum", "pubUserInfo");
					condition.put("getWhat", "getFansByCondition");
					condition.put("target", currTarget);
					reqObj.put("condition", condition);
					reqObj.put("skip", "utilGenlist");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				IntentUtil.startIntentBySkip(context, reqObj.toString());
			}
		});
		refresh_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// The "新 建" (new) top button that opens AddPositionActivity is installed only on the
		// user's own profile.
		if (globalApplication.target.equals(currTarget)) {
			setTopOperateEvent(1, "新 建", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							AddPositionActivity.class);
					intent.putExtra("dialogStyle", isDialogStyle());
					startActivity(intent);
				}
			});
		}
		userImg_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonMoreInfoActivity.class);
				intent.putExtra("dialogStyle", isDialogStyle());
				// PersonMoreInfoActivity receives the target wrapped in an allJsonResult JSON
				// string, the same extra name this activity reads in initData.
				JSONObject resObj = new JSONObject();
				try {
					resObj.put("target", currTarget);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("allJsonResult", resObj.toString());
				startActivity(intent);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JSONObject jobj;
				try {
					// The list's click position is one ahead of the adapter data, so one is
					// subtracted; position 0 gives index -1, whose JSONException shows the
					// "详细页面出错" (detail page error) toast instead of opening anything.
					jobj = jsonAdapter.getData().getJSONObject(position -1);
					IntentUtil.startIntentBySkip(context, jobj.toString());
				} catch (JSONException e) {
					Toast.makeText(context,"详细页面出错",Toast.LENGTH_SHORT).show();
				}
			}
		});

		showCondition_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the small show button brings back the bottom bar and marks it shown, so
				// the touch listener below may hide it again.
				isconditionBarShow = true;
				showCondition_btn.setVisibility(View.GONE);
				bottomOption.setVisibility(View.VISIBLE);
			}
		});
		// Installed only for other users' profiles, which are the only ones where the bottom bar
		// is visible.
		if(!globalApplication.target.equals(currTarget)){
			listView.setOnTouchListener(new View.OnTouchListener() {

				private float startY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (isconditionBarShow == true) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							startY = event.getY();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// A vertical movement of more than 10 pixels between press and release
							// hides the bar. For example, down at y=200 and up at y=215 gives 15
							// and hides it, while up at y=205 gives 5 and keeps it.
							if (event.getY() - startY > 10.0F
									|| event.getY() - startY < -10.0F) {
								isconditionBarShow = false;
								showCondition_btn.setVisibility(View.VISIBLE);
								bottomOption.setVisibility(View.GONE);
								moreOption_layout.setVisibility(View.GONE);
							}
						}
					}
	
					// Returning false lets the list still handle the touch, so scrolling and item
					// clicks work as usual.
					return false;
				}
			});
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is on screen and no load is already marked as running;
				// isLoadding is set before the check below, including when no request is sent.
				if ((firstVisibleItem + visibleItemCount == totalItemCount)
						&& !isLoadding) {
					isLoadding = true;
					// Another page is requested only when the last page was full (see initList);
					// pageIndex is written into the shared condition so the next request asks for
					// that page.
					if (currentPageCount != -1 && currentPageCount >= pageCount) {
						pageIndex++;

						try {
							condition.put("pageIndex", pageIndex);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						getDataFromServer(appNum, webSiteNum, keyword,
								condition);
					}
				}

			}
		});
		plusHe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddPositionActivity.class);
				JSONObject allJsonResult=new JSONObject();
				try{
					// Pre-fills the new-post screen with a mention of this user, e.g. nickname
					// "abc" gives "@abc,".
					allJsonResult.put("extraContent", "@"+currNickName+",");
					intent.putExtra("allJsonResult",allJsonResult.toString());
					startActivity(intent);
				}catch (Exception e) {
					Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
			}
		});
		moreOption_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the more-options panel; success of quiet follow or blacklist also closes
				// it.
				if (moreOption_layout.getVisibility() == View.VISIBLE) {
					moreOption_layout.setVisibility(View.GONE);
				} else {
					moreOption_layout.setVisibility(View.VISIBLE);
				}

			}
		});
		addFriend_btn.setOnClickListener(new View.OnClickListener() {
			boolean progress = false;
			@Override
			public void onClick(View v) {
				// An existing friend only gets a toast; no dialog is opened.
				if (isFriend == true) {
					Toast.makeText(context, "已经加好友",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Set before the dialog opens and cleared when the server replies or the dialog is
				// cancelled, so a second tap cannot open another request.
				if(!progress){
				progress = true;
				final String nickName = (String) nickName_tv.getText();
				LinearLayout linearLayout = new LinearLayout(context);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				linearLayout.setLayoutParams(params);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				// The entered text becomes reqRemark, sent with the friend request.
				final EditText editText = new EditText(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 10;
				lp.rightMargin = 10;
				editText.setLayoutParams(lp);
				linearLayout.addView(editText);
				new AlertDialog.Builder(context)
				.setView(linearLayout)
				.setIcon(R.drawable.icon)
				.setTitle(
						"添加'" + nickName
								+ "'为好友")
				.setMessage("请输入加入好友的备注")
				.setNegativeButton(
						R.string.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								progress = false;
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						progress = false;
					}
				})
				.setNeutralButton(
						R.string.btn_affirm,
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Built only when the affirm button is pressed, so currTarget and
								// the remark are read at that moment.
								JSONObject condition = new JSONObject();
								try {
									condition.put(
											"peerTarget",
											currTarget);
									condition
											.put("reqRemark",
													editText.getText() != null ? editText
															.getText().toString()
															: "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								HashMap<String, Object> accessParams = new HashMap<String, Object>();
								JSONObject reqJson = globalApplication
										.getComReqJson("", "",
												"", condition,
												"");
								try {
									reqJson.put("reqWay",
											"addUserFriend");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								accessParams.put(
										"reqJson",
										reqJson.toString());
								SearchReqTask searchReqTask = new SearchReqTask(
										"common/netWrite.action",
										globalApplication,
										accessParams, true);
								searchReqTask
									.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
	
										@Override
										public void loadComplete(
												String jsonResult) {
											// Cleared before the reply is checked, so an empty
											// reply also allows a new attempt, though it shows no
											// message.
											progress = false;
											if (!TextUtils
													.isEmpty(jsonResult)) {
												try {
													JSONObject jobj = new JSONObject(
															jsonResult);
													JSONObject jobj1 = new JSONObject(
															jobj.getString("resJson"));
													boolean state = jobj1
															.getBoolean("state");
													// On failure the server's errorMsg is shown, or the
													// fallback "加好友出错" (add friend error) when that text
													// is empty.
													if (state == false) {
														String errorMsg = jobj1
																.getString("errorMsg");
														if (TextUtils
																.isEmpty(errorMsg)) {
															errorMsg = "加好友出错";
														}
														Toast.makeText(
																context,
																errorMsg,
																Toast.LENGTH_SHORT)
																.show();
													} else {
														// On success the reply decides both flags; a friend
														// is also treated as followed, while a pending
														// request only shows the "好友信息已发送" (friend request
														// sent) toast.
														isFriend = jobj1
																.has("isFriend") ? jobj1
																.getBoolean("isFriend")
																: false;
	
														
														isLetter = jobj1.has("isLetter") ? jobj1.getBoolean("isLetter") : false;
														setLetter(isLetter);
	
														if (isFriend) {
															isAttention = true;
															setGuanzhu(isAttention);
															setFriend(isFriend);
														} else {
															Toast.makeText(
																	context,
																	"好友信息已发送",
																	Toast.LENGTH_SHORT)
																	.show();
														}
	
													}
												} catch (JSONException e) {
													Toast.makeText(
															context,
															"加好友出错",
															Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
	
									});
								searchReqTask.execute();
	
							}
						}).show();
			}
			}
		});
		privateLetter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without the private-letter right the tap does nothing.
				if(isLetter == true){
					final String nickName = (String) nickName_tv.getText();
					Intent intent = new Intent(context,
							PrivateLetterActivity.class);
					intent.putExtra("peerTarget", currTarget);
					intent.putExtra("peerNickName", nickName);
					intent.putExtra("peerUserImg", currUserImg);
					startActivity(intent);
				}
			}
		});
		attention.setOnClickListener(new View.OnClickListener() {
			boolean progress = false;
			@Override
			public void onClick(View v) {
				// Ignores taps when no target is known or the target is the signed-in user, and
				// while an earlier follow request is pending.
				if (TextUtils.isEmpty(currTarget)) {
					return;
				}
				// 如果去关注自己
				if (currTarget.equals(globalApplication.target)) {
					return;
				}
				
				if(progress){
					return;
				}
				progress = true;
				// The current isAttention picks unfollow or follow; the flag changes only when the
				// callback reports success.
				if (isAttention) {
					guanzhuOption.cancelGuanzhu(globalApplication.target,
							currTarget, new UserGuanzhuOption.OptionComplateListener() {

								@Override
								public void onOptionComplate(boolean isSucess) {
									progress = false;
									if (isSucess) {
										isAttention = false;
										setGuanzhu(isAttention);
										
										// Unfollowing also clears the friend state and redraws the
										// friend button.
										if (isFriend) {
											isFriend = false;
											setFriend(isFriend);
										}
									}
								}
							});
				} else {
					guanzhuOption.addGuanzhu(globalApplication.target,
							currTarget, new UserGuanzhuOption.OptionComplateListener() {

								@Override
								public void onOptionComplate(boolean isSucess) {
									progress = false;
									if (isSucess) {
										isAttention = true;
										setGuanzhu(isAttention);
									}
								}
							});
				}
			}
		});

		
	}

	@Override
	protected void loadOverEvent(String resJson) {
		super.loadOverEvent(resJson);
		// Every reply, first page or later, runs through initListAll; bFirstLoad is cleared only
		// afterwards because initList reads it to choose replace or append.
		initListAll(resJson);
		bFirstLoad = false;
	}

	@Override
	protected void sortEvent(String sortName) {
		// Sorting restarts at page 1 with a replacing load and adds pageCount and orderBy to the
		// existing condition, which refresh() later discards.
		bFirstLoad = true;
		pageIndex = 1;
		try {
			condition.put("pageIndex", pageIndex);
			condition.put("pageCount", pageCount);
			condition.put("orderBy", sortName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getDataFromServer(appNum, webSiteNum, keyword, condition);

	}

	@Override
	protected void searchEvent(String keyword) {
		bFirstLoad = true;
		// The keyword is kept on the activity so later page requests from the scroll listener send
		// it too.
		this.keyword = keyword;
		pageIndex = 1;
		try {
			condition.put("pageIndex", pageIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getDataFromServer(appNum, webSiteNum, keyword, condition);
	}

}
