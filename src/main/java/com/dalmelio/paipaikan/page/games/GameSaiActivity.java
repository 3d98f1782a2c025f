/*
 * Runs this user's side of a two-person big-or-small wager game against a peer; the banker_* views
 * always show this user and the player_* views show the peer, whichever role this user holds. It
 * loads the room state from the server and then reacts to type-3 letters: a peer joining, the
 * player's bet, the banker's start, or either side leaving. The start button sends a bet (xjStart)
 * or starts the round (zjStart), and the game animation's end shows the result through handler and
 * lastResult. Two CountDown timers limit waiting on each side.
 */
package com.dalmelio.paipaikan.page.games;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.cusview.GamePlayView;
import com.dalmelio.paipaikan.dao.MusicDao;
import com.dalmelio.paipaikan.page.CommonListActivity;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.view.VerticalSeekBar;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 猜大小
 */
public class GameSaiActivity extends BaseActivity {
	Button back_btn;// 返回
	Button help_btn;// 帮助信息
	GamePlayView gamePlayView;// 游戏界面
	// 闲家信息
	TextView playerResult_tv;// 积分结果
	TextView playerRole_tv;// 庄闲
	ImageView playerImg_iv;// 头像
	TextView playerNickName_tv;// 昵称
	TextView playerJifen_tv;// 积分
	TextView playerClass_tv;// 等级
	TextView playerCountDown_tv;// 闲家倒计时
	TextView playerDesc_tv;// 闲家描述
	ImageView playerProperty_iv;// 闲家积分变化
	ImageView playerBigSmall_iv;// 闲家大小变化
	LinearLayout playerProperty_layout;// 闲家压分滚动条
	TextView playerProperty_tv;// 闲家压分数值
	VerticalSeekBar playerProperty_vSeekbar;// 闲家压分积分
	LinearLayout playerBigSmall_layout;// 闲家大小界面
	ImageView playerBig_iv;// 闲家大猜测
	ImageView playerSmall_iv;// 闲家小猜测
	// 庄家信息
	TextView bankerRole_tv;// 庄闲
	Button start_btn;// 开始
	Button change_btn;// 谁做庄
	ImageView bankerImg_iv;// 头像
	TextView bankerNickName_tv;// 昵称
	TextView bankerJifen_tv;// 积分
	TextView bankerClass_tv;// 等级
	TextView bankerCountDown_tv;// 庄家倒计时
	TextView bankerResult_tv;// 积分结果
	ImageView bankerProperty_iv;// 庄家积分变化
	/**
	 * bankerCountDown times this user's own turn, and the activity finishes when it runs out.
	 * playerCountDown times the wait on the peer, and the peer is cleared through playerOut when
	 * it runs out.
	 */
	CountDown bankerCountDown;
	CountDown playerCountDown;
	/**
	 * Looping background track started in initPage; finish stops and releases it and sets it to
	 * null so a second finish skips it.
	 */
	MediaPlayer loopPlayer = null;
	/**
	 * Kept so that finish can unregister the same listener that initLister registered.
	 */
	GlobalApplication.LetterListener letterListener;

	/**
	 * Peer's target value, sent with each game request as zjTarget or xjTarget; set in playerIn
	 * and set back to null in playerOut.
	 */
	String peerTarget;
	JSONObject personInfo = new JSONObject();
	/**
	 * Read from the launching intent and sent with the getRoomUser request; it stays 0 when the
	 * extra lacks it.
	 */
	int scoreArea = 0;
	/**
	 * Upper bound of the wager slider; when it is 0 the slider can only read 0, so the player
	 * cannot place a bet.
	 */
	int maxScore = 0;// 闲家最大可用积分
	int peerScore = 0;// 对方持有积分
	int myScore = 0;// 自己持有的积分
	/**
	 * True while this user is banker. It is set from myState in server replies and notices, and
	 * playerIn, setNowState, the start button and finish read it to pick their branch.
	 */
	boolean isBanker = true;
	int wagerCount = 0;// 压分积分
	/**
	 * Signed change of this user's score in the last round; lastResult uses its sign, e.g. 30
	 * shows +30 here and -30 for the peer.
	 */
	int myChange = 0;// 本局自己的积分变化
	/**
	 * Defaults to false, so a player who never taps Big or Small bets small.
	 */
	boolean isBig = false;// 是否压大

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_sai);

		// View lookup must come first because initPage and setEvent both use the fields it fills.
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		// Until a round's scores arrive and gamePlayView.start is called, the game view is only
		// given the gamesai_bg bitmap through pauseAndShowImg.
		gamePlayView = (GamePlayView) findViewById(R.id.video_playView);
		gamePlayView.pauseAndShowImg(BitmapFactory.decodeResource(
				getResources(), R.drawable.gamesai_bg));
		back_btn = (Button) findViewById(R.id.back_btn);
		help_btn = (Button) findViewById(R.id.help_btn);
		// 闲家信息
		playerResult_tv = (TextView) findViewById(R.id.playerResult_tv);
		playerRole_tv = (TextView) findViewById(R.id.playerRole_tv);
		playerImg_iv = (ImageView) findViewById(R.id.playerImg_iv);
		playerNickName_tv = (TextView) findViewById(R.id.playerNickName_tv);
		playerJifen_tv = (TextView) findViewById(R.id.playerJifen_tv);
		playerClass_tv = (TextView) findViewById(R.id.playerClass_tv);
		playerCountDown_tv = (TextView) findViewById(R.id.playerCountDown_tv);
		playerDesc_tv = (TextView) findViewById(R.id.playerDesc_tv);
		playerProperty_iv = (ImageView) findViewById(R.id.playerProperty_iv);
		playerBigSmall_iv = (ImageView) findViewById(R.id.playerBigSmall_iv);
		// 庄家信息
		change_btn = (Button) findViewById(R.id.bankerChange_btn);
		bankerRole_tv = (TextView) findViewById(R.id.bankerRole_tv);
		start_btn = (Button) findViewById(R.id.bankerRight_btn);
		bankerImg_iv = (ImageView) findViewById(R.id.bankerImg_iv);
		bankerNickName_tv = (TextView) findViewById(R.id.bankerNickName_tv);
		bankerJifen_tv = (TextView) findViewById(R.id.bankerJifen_tv);
		bankerClass_tv = (TextView) findViewById(R.id.bankerClass_tv);
		bankerCountDown_tv = (TextView) findViewById(R.id.bankerCountDown_tv);
		bankerResult_tv = (TextView) findViewById(R.id.bankerResult_tv);
		bankerProperty_iv = (ImageView) findViewById(R.id.bankerProperty_iv);

		playerBigSmall_layout = (LinearLayout) findViewById(R.id.playerBigSmall_layout);
		playerBig_iv = (ImageView) findViewById(R.id.playerBig_iv);
		playerSmall_iv = (ImageView) findViewById(R.id.playerSmall_iv);

		playerProperty_layout = (LinearLayout) findViewById(R.id.playerProperty_layout);
		playerProperty_tv = (TextView) findViewById(R.id.playerProperty_tv);
		playerProperty_vSeekbar = (VerticalSeekBar) findViewById(R.id.playerProperty_vSeekbar);
		
		// Both timers are created here so that setEvent can attach their completion listeners.
		playerCountDown = new CountDown(playerCountDown_tv);
		bankerCountDown = new CountDown(bankerCountDown_tv);
	}
	/**
	 * Shows a four-entry menu; the tapped index picks the screen to open, and the dialog is
	 * dismissed after any choice.
	 */
	private void initHelp() {
		String[] data = new String[] { "使用帮助", "本地音乐", "网络音乐", "积分排行" };
		ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(context,
				R.layout.simple_list_item, R.id.simpleItem_tv, data);
		new AlertDialog.Builder(context)
				.setAdapter(simpleAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 opens the game help page on the configured server in
						// WebPageActivity, passing the URL inside a JSON string extra.
						if (which == 0) {
							JSONObject allJsonResult = new JSONObject();
							try {
								allJsonResult.put(
										"resultUrl",
										globalApplication.serverUrl
												+ "home/user/gameHelp.jsp");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Intent intent = new Intent(context,
									WebPageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("allJsonResult", allJsonResult
									.toString());
							intent.putExtras(bundle);
							startActivity(intent);
						} else if (which == 1) {
							// Index 1 lists locally stored music: every entry from MusicDao gets a
							// skip value before the list is handed to CommonListActivity.
							try {
								JSONObject allJsonResult = new JSONObject();
								allJsonResult.put("isLoad", false);
								allJsonResult.put("webSiteNum", "yide");
								MusicDao musicDao = new MusicDao(context);
								JSONArray jsonArray = musicDao.getAllMusics();
								for (int i = 0; i < jsonArray.length(); i++) {
									jsonArray.getJSONObject(i).put("skip",
											"toolMusic");
								}
								allJsonResult.put("json", jsonArray);
								// 赋值用何种插件打开播放音乐
								allJsonResult.put("appNum", "ysylrwmusic");
								Intent intent = new Intent(context,
										CommonListActivity.class);
								intent.putExtra("allJsonResult", allJsonResult
										.toString());
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if (which == 2) {
							// Index 2 sends CommonListActivity a request condition instead of a
							// ready list; a JSON error is ignored and the intent is still started.
							JSONObject allJsonResult = new JSONObject();
							JSONObject condition = new JSONObject();
							try {
								condition.put("getWhat", "getRecMusic");
								allJsonResult.put("appNum", "ysylrwmusic");
								allJsonResult.put("condition", condition);
							} catch (JSONException e) {
							}
							
							Intent intent = new Intent(context,
									CommonListActivity.class);
							intent.putExtra("allJsonResult", allJsonResult
									.toString());
							startActivity(intent);
						} else if (which == 3) {
							// Index 3 opens the top-score ranking through IntentUtil, which
							// receives the request as a JSON string.
							JSONObject reqObj = new JSONObject();
							JSONObject condition = new JSONObject();
							try {
								reqObj.put("appNum", "pubUserInfo");
								condition.put("getWhat", "getTopScoreUser");
								reqObj.put("condition", condition);
								reqObj.put("skip", "utilGenlist");
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							IntentUtil.startIntentBySkip(context, reqObj
									.toString());
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取  消", null).setTitle("更多").show();
	}

	@Override
	protected void setEvent() {
		super.setEvent();
		// The peer's timer runs while this user waits on the peer; if it expires the peer is
		// treated as gone.
		playerCountDown.setCountDownComplateListener(new CountDownComplateListener() {
			@Override
			public void onCountDownComplate() {
				playerOut();
			}
		});
		
		// This user's own turn timer: not acting in time closes the game, and finish sends the end
		// notice to the server.
		bankerCountDown.setCountDownComplateListener(new CountDownComplateListener() {
			@Override
			public void onCountDownComplate() {
				finish();
			}
		});
		
		// When the animation ends, the view is paused and a message is posted to handler, so the
		// result is shown on the thread that owns handler.
		gamePlayView
				.setActionComplateListener(new GamePlayView.RoleActionComplateListener() {
					@Override
					public void onRoleActionComplate() {
						gamePlayView.pause();
						handler.sendEmptyMessage(0);
					}
				});
		start_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As player, a bet needs a nonzero wager from the slider; as banker, the round can
				// be started at once.
				if (!isBanker) {
					if (wagerCount == 0)
						Toast.makeText(context, "请押分", Toast.LENGTH_SHORT).show();
					else
						xjStart(isBig, wagerCount);
				} else {
					zjStart();
				}
			}
		});
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		help_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initHelp();
			}
		});
		change_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initBankerPlayer();
			}
		});
		// The slider value is the wager itself; setNowState sets its range to 0..maxScore.
		playerProperty_vSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				wagerCount = progress;
				playerProperty_tv.setText(progress + "");
			}
		});
		playerBig_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playerSetBigSmall(true);
			}
		});
		playerSmall_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playerSetBigSmall(false);
			}
		});

	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void initPage() {
		super.initPage();
		globalApplication.gameKey = "gameSai";
		// The launching intent carries a JSON string; a missing or bad scoreArea leaves the field
		// at 0.
		String resJson = getIntent().getStringExtra("allJsonResult");
		try {
			JSONObject resObj = new JSONObject(resJson);
			scoreArea = resObj.has("scoreArea") ? resObj.getInt("scoreArea") : 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		loopPlayer = MediaPlayer.create(this, R.raw.sai);
		loopPlayer.setLooping(true);
		loopPlayer.start();
		// initView resets the UI before the asynchronous room lookup in initBankerPlayer can fill
		// in a peer, and the letter listener is registered right after so later notices are
		// caught.
		initView();
		initBankerPlayer();
		initLister();
		initPersonInfo();
	}
	/**
	 * Fills the banker_* views with this user's stored profile. Any missing key silently skips the
	 * rest, while a non-numeric score only leaves myScore at 0 and carries on.
	 */
	private void initPersonInfo(){
		String personInfoStr = globalApplication.getByStore("personInfo");
		if (TextUtils.isEmpty(personInfoStr))
			return;
		try {
			personInfo = new JSONObject(personInfoStr);
			// ** 用户名
			String myNickName = personInfo.getString("nickName");
			bankerNickName_tv.setText(myNickName);
			// ** 用户积分
			String myUserScore = personInfo.getString("userScore");
			try{myScore = Integer.parseInt(myUserScore);}catch(NumberFormatException e){e.printStackTrace();}
			// ** 用户等级
			String myUserClass = personInfo.getString("userClass");
			bankerJifen_tv.setText("积分：" + myScore);
			bankerClass_tv.setText("等级：" + myUserClass);
			// ** 用户头像
			String myPersonImgPath = personInfo.getString("imagePath");
			if(!TextUtils.isEmpty(myPersonImgPath))
				BitmapUtil.initImageView(context, globalApplication.rootPath,
						globalApplication.serverUrl, myPersonImgPath, bankerImg_iv);
		} catch (JSONException e) {}
	}
	private void initLister() {
		letterListener = new GlobalApplication.LetterListener() {
			@Override
			public void onLetterListener(int type, JSONObject resJson) {
				// Only type-3 letters are game notices; others are ignored. A missing notifyHeader
				// becomes the empty key, whose lookup throws and is swallowed, so the notice is
				// dropped.
				if (type == 3) {
					try {
						String notifyHeader = resJson.has("notifyHeader") ? resJson
								.getString("notifyHeader")
								: "";
						JSONObject jobj = resJson.getJSONObject(notifyHeader);
						
						// A peer joining makes this user banker, and isBanker is set first because
						// playerIn uses it to read xjTarget.
						if ("gameSaiRoomIn".equals(notifyHeader)) {// 玩家进入房间
							isBanker = true;
							playerIn(jobj);
						} else if ("gameSaiXjStart".equals(notifyHeader)) {// 闲家押分
							// The peer's bet: the side arrives as the text 大 or 小, and any value
							// other than 大 counts as small.
							String xjdx = jobj.getString("xjdx");
							wagerCount = jobj.getInt("xjScore");
							if("大".equals(xjdx))isBig = true; else isBig = false;
							playerWager(isBig, wagerCount);
						} else if ("gameSaiZjStart".equals(notifyHeader)) {// 庄家开始游戏，更新双方积分
							// On the player side the round result arrives here: xjScore is this
							// user's change and zjScore the peer's. E.g. xjScore 40 and zjScore
							// -40 raise myScore by 40 and lower peerScore by 40. The new score is
							// saved to the stored profile.
							myChange = jobj.getInt("xjScore");
							myScore += myChange;
							personInfo.put("userScore", myScore);
							globalApplication.saveByStore("personInfo", personInfo.toString());
							peerScore += jobj.getInt("zjScore");
							// A missing myState counts as 0, making this user player for the next
							// round.
							int myState = jobj.has("myState") ? jobj.getInt("myState") : 0;
							if (myState == 0) {
								isBanker = false;
							} else {
								isBanker = true;
							}
							maxScore = jobj.getInt("maxScore");
							// The wait on the banker ends here; the animation then runs and its
							// end leads to lastResult.
							playerCountDown.stop();
							playerCountDown_tv.setVisibility(View.GONE);
							playerDesc_tv.setVisibility(View.GONE);
							gamePlayView.start();
						} else if ("gameSaiXjEnd".equals(notifyHeader)|| "gameSaiZjEnd".equals(notifyHeader)) {// 玩家退出
							// Either end notice puts this user back as banker, waiting for a new
							// peer.
							isBanker = true;
							playerOut();
						}
	
					} catch (JSONException e) {
					}
				}
			}
		};
		globalApplication.setLetterListener(letterListener);
	}
	/**
	 * 点击谁做庄
	 */
	private void initBankerPlayer() {
		// Asks the server who is in the room for scoreArea; condition.myState in the reply decides
		// the role.
		JSONObject reqObj = new JSONObject();
		JSONObject condition = new JSONObject();
		try {
			condition.put("getWhat", "getRoomUser");
			condition.put("scoreArea", scoreArea);
			reqObj = globalApplication.getComReqJson("ysylyxinfo", "", "",
					condition, "keyword");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask searchReqTask = new SearchReqTask(
				"common/generalPage.action", context, params, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String result) {
				// An empty reply or any parse error only shows a toast and leaves the role
				// unchanged.
				if (TextUtils.isEmpty(result))
					Toast.makeText(context, "游戏初始化出错", Toast.LENGTH_SHORT).show();
				else {
					try {
						JSONObject jobj = new JSONObject(result);
						JSONObject condition = new JSONObject(jobj
								.getString("resJson")).getJSONObject("condition");
						// Here a missing myState means 1 (banker, waiting), unlike the notices,
						// where it means 0. With 0 a banker is already present and condition holds
						// that peer's details for playerIn.
						int myState = condition.has("myState") ? condition
								.getInt("myState") : 1;
						if (myState == 0) {
							isBanker = false;
							playerIn(condition);
						} else if (myState == 1) {
							isBanker = true;
						}
					} catch (Exception e) {
						Toast.makeText(context, "游戏初始化出错", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		});
		searchReqTask.execute();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// 庄家信息初始化
		bankerNickName_tv.setText("");
		// Blank state before any peer: the peer and result views are hidden and the description
		// says it is waiting for a player.
		bankerJifen_tv.setText("");
		bankerClass_tv.setText("");

		playerRole_tv.setText("");
		playerRole_tv.setVisibility(View.INVISIBLE);
		playerDesc_tv.setText("等待闲家进入...");
		playerDesc_tv.setVisibility(View.VISIBLE);
		// 闲家信息初始化
		playerProperty_iv.setVisibility(View.GONE);
		playerBigSmall_iv.setVisibility(View.GONE);
		playerCountDown_tv.setVisibility(View.GONE);
		playerResult_tv.setVisibility(View.GONE);
		playerImg_iv.setImageResource(R.drawable.icon);
		playerNickName_tv.setText("");
		playerJifen_tv.setText("");
		playerClass_tv.setText("");

		bankerRole_tv.setText("");
		bankerCountDown_tv.setVisibility(View.GONE);
		bankerResult_tv.setVisibility(View.GONE);
		bankerProperty_iv.setVisibility(View.GONE);

		playerBigSmall_layout.setVisibility(View.GONE);
		playerProperty_layout.setVisibility(View.GONE);

		// Start stays disabled until setNowState or playerWager enables it.
		start_btn.setBackgroundResource(R.drawable.panel_normal_bg);
		start_btn.setEnabled(false);
		start_btn.setText("开 始");
	}

	/**
	 * 设置大小猜测
	 * @param isBig
	 */
	private void playerSetBigSmall(boolean isBig) {
		// Stores the choice for xjStart and highlights only the chosen image in red.
		this.isBig = isBig;
		if (isBig) {
			playerBig_iv.setBackgroundColor(Color.RED);
			playerSmall_iv.setBackgroundColor(Color.TRANSPARENT);
			playerBig_iv.setTag(true);
			playerSmall_iv.setTag(false);
		} else {
			playerBig_iv.setBackgroundColor(Color.TRANSPARENT);
			playerSmall_iv.setBackgroundColor(Color.RED);
			playerBig_iv.setTag(false);
			playerSmall_iv.setTag(true);
		}
	}

	/**
	 * 游戏开始
	 */
	private void xjStart(boolean isBig, int wagerCount) {
		// Sends this user's bet as player. The bet panel is hidden, the wager is shown in
		// bankerResult_tv at once, and this user's turn timer stops because the turn has been
		// used.
		playerProperty_layout.setVisibility(View.GONE);
		playerBigSmall_layout.setVisibility(View.GONE);

		bankerResult_tv.setVisibility(View.VISIBLE);
		bankerProperty_iv.setVisibility(View.VISIBLE);
		bankerResult_tv.setText(wagerCount + "");
		
		bankerCountDown.stop();
		bankerCountDown_tv.setVisibility(View.GONE);
		
		start_btn.setEnabled(false);
		start_btn.setBackgroundResource(R.drawable.panel_normal_bg);
		start_btn.setText("等 待");
		
		JSONObject reqObj = new JSONObject();
		JSONObject condition = new JSONObject();
		try {
			condition.put("getWhat", "gameSaiXjStart");
			condition.put("zjTarget", peerTarget);
			condition.put("xjScore", wagerCount + "");
			if(isBig)condition.put("xjdx", "大"); else condition.put("xjdx", "小");
			reqObj = globalApplication.getComReqJson("ysylyxinfo", "", "",
					condition, "keyword");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask searchReqTask = new SearchReqTask(
				"common/generalPage.action", context, params, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String result) {
				// An empty reply turns the button back into the bet button so the player can
				// retry; otherwise a 15 second wait on the banker starts, and playerOut clears the
				// peer if it runs out.
				if (TextUtils.isEmpty(result)) {
					start_btn.setEnabled(true);
					start_btn.setBackgroundResource(R.drawable.common_btn_bg);
					start_btn.setText("押 分");
				} else {
					playerCountDown_tv.setVisibility(View.VISIBLE);
					playerCountDown.start(15);
				}
			}
		});
		searchReqTask.execute();
	}

	/*******************************************************************************
	 ***************************** 可用方法 *****************************************
	 ********************************************************************************/
	private void setNowState() {
		// Sets the UI up for a new round from isBanker; role labels show the peer's role on the
		// player_* views and this user's on the banker_* views. As player, this user gets the
		// slider, the Big/Small choice, an enabled bet button and a 15 second turn timer. As
		// banker, the button is disabled and the peer is shown as betting.
		if (!isBanker) {// 闲家
			playerProperty_iv.setVisibility(View.GONE);
			playerBigSmall_iv.setVisibility(View.GONE);
			playerResult_tv.setVisibility(View.GONE);
			playerCountDown_tv.setVisibility(View.GONE);
			playerDesc_tv.setText("已经就绪");
			playerRole_tv.setText("庄家");
			
			playerProperty_tv.setText("0");
			// setMax comes before setProgress so the progress is not clamped by an older, smaller
			// max. The slider starts at the full maxScore; when that changes the progress, the
			// listener also updates wagerCount and the label.
			playerProperty_vSeekbar.setMax(maxScore);
			playerProperty_vSeekbar.setProgress(maxScore);
			playerProperty_layout.setVisibility(View.VISIBLE);
			playerBigSmall_layout.setVisibility(View.VISIBLE);
			playerCountDown_tv.setVisibility(View.GONE);
			playerCountDown.stop();
			
			bankerRole_tv.setText("闲家");
			bankerResult_tv.setVisibility(View.GONE);
			bankerProperty_iv.setVisibility(View.GONE);
			
			bankerCountDown_tv.setVisibility(View.VISIBLE);
			// This user now has 15 seconds to bet, or the activity finishes.
			bankerCountDown.start(15);
			
			start_btn.setText("押 分");
			start_btn.setEnabled(true);
			start_btn.setBackgroundResource(R.drawable.common_btn_bg);
		} else {// 庄家
			playerRole_tv.setText("闲家");
			playerRole_tv.setVisibility(View.INVISIBLE);
			playerDesc_tv.setText("闲家正在压分...");
			playerDesc_tv.setVisibility(View.VISIBLE);
			playerProperty_iv.setVisibility(View.GONE);
			playerBigSmall_iv.setVisibility(View.GONE);
			playerCountDown_tv.setVisibility(View.GONE);
			playerResult_tv.setVisibility(View.GONE);

			bankerRole_tv.setText("庄家");
			bankerCountDown_tv.setVisibility(View.GONE);
			bankerResult_tv.setVisibility(View.GONE);
			bankerProperty_iv.setVisibility(View.GONE);
			
			playerBigSmall_layout.setVisibility(View.GONE);
			playerProperty_layout.setVisibility(View.GONE);
			
			start_btn.setText("就 绪");
			start_btn.setEnabled(false);
			start_btn.setBackgroundResource(R.drawable.panel_normal_bg);
		}

	}

	/**
	 * Shows a joining or existing peer and sets up a round. isBanker must already be set, because
	 * it picks whether the peer's target is read from xjTarget or zjTarget. Any missing key other
	 * than maxScore throws to the caller before a view changes; a missing maxScore becomes 0.
	 */
	private void playerIn(JSONObject obj) throws JSONException {
		String pearClass = obj.getString("pearClass");
		String nowPearScore = obj.getString("pearScore");
		try{peerScore = Integer.parseInt(nowPearScore);}catch(NumberFormatException e){e.printStackTrace();}
		
		String pearName = obj.getString("pearName");
		String peerImagePath = obj.getString("peerImagePath");
		// 对方联系目标
		if (isBanker)
			peerTarget = obj.getString("xjTarget");
		else
			peerTarget = obj.getString("zjTarget");
		playerRole_tv.setVisibility(View.VISIBLE);
		playerDesc_tv.setVisibility(View.VISIBLE);
		playerNickName_tv.setText(pearName);
		playerJifen_tv.setText("积分：" + peerScore);
		playerClass_tv.setText("等级：" + pearClass);
		// Without an image path, the default icon is shown.
		if(TextUtils.isEmpty(peerImagePath))
			playerImg_iv.setImageResource(R.drawable.icon);
		else
			BitmapUtil.initImageView(context, globalApplication.rootPath, globalApplication.serverUrl, peerImagePath,playerImg_iv);
		maxScore = obj.has("maxScore") ? obj.getInt("maxScore") : 0;
		setNowState();
	}

	/**
	 * Clears the peer and returns to the banker waiting state with both timers stopped. peerTarget
	 * becomes null, so a later finish sends its end notice without a target value.
	 */
	private void playerOut() {
		peerTarget = null;
		playerRole_tv.setText("闲家");
		playerRole_tv.setVisibility(View.VISIBLE);
		playerImg_iv.setImageResource(R.drawable.icon);
		playerNickName_tv.setText("");
		playerJifen_tv.setText("");
		playerClass_tv.setText("");
		
		playerDesc_tv.setText("等待闲家进入...");
		playerDesc_tv.setVisibility(View.VISIBLE);
		playerResult_tv.setVisibility(View.INVISIBLE);
		
		playerProperty_iv.setVisibility(View.INVISIBLE);
		playerBigSmall_iv.setVisibility(View.INVISIBLE);
		playerCountDown_tv.setVisibility(View.INVISIBLE);
		playerCountDown.stop();
		
		bankerRole_tv.setText("庄家");
		bankerResult_tv.setVisibility(View.GONE);
		bankerProperty_iv.setVisibility(View.GONE);
		
		playerBigSmall_layout.setVisibility(View.GONE);
		playerProperty_layout.setVisibility(View.GONE);
		
		bankerCountDown_tv.setVisibility(View.INVISIBLE);
		bankerCountDown.stop();
		
		start_btn.setText("就 绪");
		start_btn.setEnabled(false);
		start_btn.setBackgroundResource(R.drawable.panel_normal_bg);
	}

	/**
	 * 闲家压分后的处理方法
	 * 
	 * @param isBig
	 *            是否压大
	 * @param wagerCount
	 *            压分积分
	 */
	private void playerWager(boolean isBig, int wagerCount) {
		// Shows the peer's bet amount and side, then hands the turn to this user as banker: the
		// peer's timer stops and this user's 15 second timer starts.
		playerResult_tv.setVisibility(View.GONE);
		playerProperty_iv.setVisibility(View.GONE);
		
		bankerResult_tv.setVisibility(View.GONE);
		bankerProperty_iv.setVisibility(View.GONE);
		
		playerDesc_tv.setVisibility(View.INVISIBLE);
		playerResult_tv.setVisibility(View.VISIBLE);
		playerProperty_iv.setVisibility(View.VISIBLE);
		playerBigSmall_iv.setVisibility(View.VISIBLE);
		playerResult_tv.setText(wagerCount + "");
		if(!isBig) {
			playerBigSmall_iv.setImageResource(R.drawable.gamble_small);
		}else{
			playerBigSmall_iv.setImageResource(R.drawable.gamble_big);
		}
		
		playerCountDown_tv.setVisibility(View.GONE);
		playerCountDown.stop();
		
		bankerCountDown_tv.setVisibility(View.VISIBLE);
		bankerCountDown.start(15);
		
		// Start is now enabled, and tapping it runs zjStart.
		start_btn.setEnabled(true);
		start_btn.setBackgroundResource(R.drawable.common_btn_bg);
		start_btn.setText("开 始");
	}
	/*******************************************************************************
	 ***************************** 庄家控制 *****************************************
	 ********************************************************************************/
	
	private void zjStart() {
		// Starts the round as banker: the turn timer stops and the button waits for the reply.
		bankerCountDown.stop();
		bankerCountDown_tv.setVisibility(View.GONE);
		
		start_btn.setEnabled(false);
		start_btn.setBackgroundResource(R.drawable.panel_normal_bg);
		start_btn.setText("等 待");
		
		JSONObject reqObj = new JSONObject();
		JSONObject condition = new JSONObject();
		try {
			condition.put("getWhat", "gameSaiZjStart");
			condition.put("xjTarget", peerTarget);
			reqObj = globalApplication.getComReqJson("ysylyxinfo", "", "",
					condition, "keyword");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask searchReqTask = new SearchReqTask("common/generalPage.action", context, params, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String jsonResult) {
				// An empty reply re-enables the start button for a retry.
				if (TextUtils.isEmpty(jsonResult)){
					start_btn.setEnabled(true);
					start_btn.setBackgroundResource(R.drawable.common_btn_bg);
					start_btn.setText("开  始");
				}
				else {
					try {
						JSONObject jobj = new JSONObject(jsonResult);
						// The reply's resJson holds the result: zjScore is this user's change,
						// xjScore the peer's, and maxScore the next bet limit. E.g. zjScore 50 and
						// xjScore -50 raise myScore by 50 and lower peerScore by 50. A missing
						// myState makes this user player next round.
						JSONObject jobj1 = new JSONObject(jobj.getString("resJson"));
						myChange = jobj1.getInt("zjScore");
						myScore += myChange;
						personInfo.put("userScore", myScore);
						globalApplication.saveByStore("personInfo", personInfo.toString());
						peerScore += jobj1.getInt("xjScore");
						// 闲家最大可用积分
						maxScore = jobj1.getInt("maxScore");
						int myState = jobj1.has("myState") ? jobj1.getInt("myState") : 0;
						if (myState == 0) {
							isBanker = false;
						} else {
							isBanker = true;
						}
						// The animation's end leads to lastResult, which shows these numbers.
						gamePlayView.start();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		searchReqTask.execute();
	}
	/*
	 * 游戏动画结束后显示结果
	 */
	Handler handler = new Handler(new Handler.Callback() {
		// The Handler is created along with the activity on the main thread, so lastResult and its
		// view updates run there even when the animation callback posts from elsewhere.
		public boolean handleMessage(Message msg) {
			lastResult();
			return false;
		}
	});
	
	/**
	 * With myChange 0 the round counts as a loss: the fail sound plays and the labels read +0 for
	 * the peer and -0 here.
	 */
	private void lastResult() {
		// This user's score change in the round picks the sound and the signs: the banker_* views
		// (this user) show it, the player_* views (the peer) the opposite.
		if (myChange > 0) {
			// 欢呼声
			MediaPlayer okPlayer = MediaPlayer.create(this,
					R.raw.emhappiness);
			okPlayer.start();
		} else {
			// 失败声
			MediaPlayer failPlayer = MediaPlayer.create(this,
					R.raw.emquestion);
			failPlayer.start();
		}
		
		// setNowState hides the result views, so they are made visible again after it to keep the
		// result on screen over the next round's layout.
		setNowState();
		playerResult_tv.setVisibility(View.VISIBLE);
		playerProperty_iv.setVisibility(View.VISIBLE);
		bankerResult_tv.setVisibility(View.VISIBLE);
		bankerProperty_iv.setVisibility(View.VISIBLE);
		if (myChange > 0) {
			playerResult_tv.setText("-" + myChange);
			bankerResult_tv.setText("+" + myChange);
			bankerResult_tv.setTextColor(Color.RED);
		} else {
			// For a loss the magnitude is negated: myChange -20 shows +20 for the peer and -20
			// here, with the peer's text in red.
			playerResult_tv.setText("+" + (0-myChange));
			bankerResult_tv.setText("-" + (0-myChange));
			playerResult_tv.setTextColor(Color.RED);
		}
		bankerJifen_tv.setText("积分：" + myScore);
		playerJifen_tv.setText("积分：" + peerScore);
	}
	
	/**
	 * 自定义倒计时
	 */
	private class CountDown {
		/**
		 * Counts seconds down on one TextView from a background thread; isRun is shared between
		 * that thread and the Handler, and stop uses it to end the count.
		 */
		private TextView textView;
		private CountDownComplateListener countDownComplateListener;
		/**
		 * The thread checks this flag before each tick, and the Handler blanks the text for any
		 * tick already queued after stop.
		 */
		private boolean isRun = true;

		public CountDown(TextView textView) {
			this.textView = textView;
		}

		/**
		 * 设置倒计时结束后的动作
		 * 
		 * @param listener
		 */
		public void setCountDownComplateListener(
				CountDownComplateListener listener) {
			this.countDownComplateListener = listener;
		}

		/**
		 * 开始倒计时
		 * 
		 * @param totalCount
		 *            倒计时长度
		 */
		public void start(int totalCount) {
			// Resetting the flag lets a stopped timer be started again.
			isRun = true;
			countDown(textView, totalCount);
		}
		/**
		 * 停止倒计时
		 */
		public void stop(){
			isRun = false;
		}
		/**
		 * 倒计时方法
		 * 
		 * @param textView
		 *            保存倒计时数值的控件
		 * @param countDown
		 *            倒计时长度
		 */
		private void countDown(final TextView textView, final int countDown) {
			// The Handler binds to the calling thread's looper, so countDown must be called on a
			// thread with a looper; each tick reaches it as msg.what.
			textView.setText("");
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (!isRun) {
						textView.setText("");
					} else {
						// Tick 0 is the last message: it blanks the text and fires the listener,
						// so start(15) shows 15 down to 1 and completes about 15 seconds later.
						if (msg.what <= 0) {
							textView.setText("");
							if (countDownComplateListener != null)
								countDownComplateListener.onCountDownComplate();
						} else {
							// Each visible number plays the large_anim2 animation.
							textView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.large_anim2));
							textView.setText(msg.what + "");
						}
					}
					return false;
				}
			});
			new Thread(new Runnable() {
				@Override
				public void run() {
					int curr = countDown;
					// Counts from totalCount down to 0 inclusive, one message per second, and ends
					// early once isRun is false.
					while (curr >= 0) {
						if (!isRun) {
							break;
						}
						handler.sendEmptyMessage(curr);
						curr--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 倒计时完成后的动作的监听器
	 *
	 */
	public interface CountDownComplateListener {
		void onCountDownComplate();
	}

	/**
	 * 停止循环音乐并通知对方退出
	 */
	@Override
	public void finish() {
		// The loop player is released and set to null first, so a repeated finish does not touch a
		// released player.
		if (loopPlayer != null) {
			loopPlayer.stop();
			loopPlayer.release();
			loopPlayer = null;
		}
		// The listener is removed before the end notice, so no later letters update this closing
		// screen.
		globalApplication.removeLetterListener(letterListener);
		JSONObject reqObj = new JSONObject();
		try {
			JSONObject condition = new JSONObject();
			// The end notice is named by this user's role and carries the peer's target under the
			// matching key; its reply is ignored.
			if (isBanker) {// 做庄
				condition.put("getWhat", "gameSaiZjEnd");
				condition.put("xjTarget", peerTarget);
			} else {
				condition.put("getWhat", "gameSaiXjEnd");
				condition.put("zjTarget", peerTarget);
			}
			reqObj = globalApplication.getComReqJson("ysylyxinfo", "", "",condition, "keyword");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask searchReqTask = new SearchReqTask("common/generalPage.action", context, params, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String result) {
			}
		});
		searchReqTask.execute();
		// super.finish runs right after the request is started, without waiting for the reply.
		super.finish();
	}
}
