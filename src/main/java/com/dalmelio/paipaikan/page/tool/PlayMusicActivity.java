/*
 * Drives a music player screen on top of a separately running playback service, reached through
 * the IPlayMusicService binder. A JSON playlist arrives in the "allJsonResult" intent extra, is
 * parsed into musicsJarr, is pushed to the service once it binds, and is then played by index.
 * When the screen is reopened without a new task, it reads the list and index back from the
 * service instead. A background SeekBarThread polls the service for duration and position and
 * posts them to the handler, which updates the time labels and seek bar on the main thread.
 * totalTime doubles as a state flag shared by these paths: -1 after stop, 0 when a new track still
 * needs its duration, positive once known.
 */
package com.dalmelio.paipaikan.page.tool;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.dao.MusicDao;
import com.dalmelio.paipaikan.page.CommonListActivity;
import com.dalmelio.paipaikan.page.IPlayMusicService;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.page.position.AddPositionActivity;
import com.dalmelio.paipaikan.service.PlayMusicService;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.task.DownLoadFileTask;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayMusicActivity extends BaseControlActivity {
	private ImageView audio_iv; // 图片显示
	private ImageButton play_before_ib; // 上一首
	private ImageButton play_pause_ib; // 播放/暂停
	private ImageButton play_next_ib; // 下一首
	private SeekBar timeBar; // 进度条
	private TextView currentTime_tv; // 当前时间
	private TextView totalTime_tv; // 总共时间
 	private TextView desc1_tv; // 说明文字1
	private TextView desc2_tv; // 说明文字2
	private ProgressBar later_reply_progress;// 正在下载的进度球
	private ImageButton zf_ibtn; // 转发按钮
	private ImageButton toList_ib; // 进入播放列表按钮
	private ImageButton download_ib; // 下载按钮

	/**
	 * When false, onServiceConnected adopts the service's existing playlist and index rather than
	 * replacing them.
	 */
	private boolean isNewTask = true; // 是否是新开始的音乐播放
	/**
	 * Written on the main thread by finish and onDestroy and read by SeekBarThread, hence volatile
	 * so the loop sees the change.
	 */
	private volatile boolean isFinish = false;

	/**
	 * Holds the whole parsed extra; only its "json" array is read here.
	 */
	private JSONObject resObj = null; // 所有的参数
	private JSONArray musicsJarr = null; // 音乐列表
	private int currentMusic = 0; // 当前播放的音乐

	/**
	 * -1 means stopped, so the polling thread skips the duration query; 0 means a track was just
	 * started and its duration is still to be fetched; larger values are milliseconds reported by
	 * the service.
	 */
	private int totalTime = -1;// 总时长
	/**
	 * Cached from timeBar.getMax() in initPlay and used to scale between milliseconds and bar
	 * units in both directions.
	 */
	private int seekBarMax; // 进度条长度
	
	private MusicDao musicDao;

	// 处理修改组件
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 carries the playback position in arg1 from SeekBarThread; message 1 only
			// signals that totalTime now holds the duration.
			switch (msg.what) {
			case 0:
				int currPosition = msg.arg1;
				// Scales the position to bar units, e.g. seekBarMax 100 and position 30000 ms of a
				// 120000 ms track gives 100 * 0.25 = 25.
				int sc = (int) (seekBarMax * ((double) currPosition / totalTime));
				// The millisecond position is wrapped in a Date only so it can be formatted as
				// minutes and seconds.
				currentTime_tv.setText(DateUtil.dateToOnlyTimeString(new Date(
						currPosition), "mm:ss"));
				timeBar.setProgress(sc);

				break;
			case 1:// 总时长
				totalTime_tv.setText(DateUtil.dateToOnlyTimeString(new Date(
						totalTime), "mm:ss"));
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.util_tool_playmusic);

		setUpViews();
	};

	@Override
	protected void initPage() {
		super.initPage();

		title.setText("播放音乐");

		// Binding starts here, but onServiceConnected is delivered later on the main thread, so
		// the playlist parsed below is already in musicsJarr when the service receives it.
		initPlay(); // service的控制

		musicDao = new MusicDao(context);

		// A new task replaces the service's playlist with the one in this intent; otherwise the
		// list comes from the service in onServiceConnected.
		isNewTask = getIntent().getBooleanExtra("isNewTask", true);
		if (isNewTask) {
			String allJsonResult = getIntent().getStringExtra("allJsonResult");
			if (!TextUtils.isEmpty(allJsonResult)) {
				initData(allJsonResult);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Halts the current track and resets the UI before the new playlist is loaded; with no
		// bound service it only shows the error toast.
		stop();

		String allJsonResult = intent.getStringExtra("allJsonResult");

		try {
			JSONObject allJsonResultJobj = new JSONObject(allJsonResult);
			// initData resets currentMusic to 0, so playIndex must be read afterwards to take
			// effect.
			initData(allJsonResult);
			currentMusic = allJsonResultJobj.has("playIndex") ? allJsonResultJobj
					.getInt("playIndex") : 0;

			try {
				// play sends the service only an index, so the service must be given the same list
				// first.
				mIPlayMusicService.initMusics(musicsJarr.toString());
				play(currentMusic);
			} catch (RemoteException e) {
				Toast.makeText(context, "初始化出错", 0).show();
			}
		} catch (JSONException e) {
			Toast.makeText(context, "初始化出错", 0).show();
		}
	}

	/***
	 * 解析出音乐列表
	 * 
	 */
	private void initData(String allJsonResult) {
		// On empty input, or a missing or empty "json" array, musicsJarr stays null or empty, and
		// the playback and button handlers check for this before indexing.
		if (TextUtils.isEmpty(allJsonResult)) {
			Toast.makeText(context, "没有找到要播放的歌曲", 0).show();
		} else {
			try {
				resObj = new JSONObject(allJsonResult);
				// A missing "json" key yields an empty array rather than null.
				musicsJarr = resObj.has("json") ? resObj.getJSONArray("json")
						: new JSONArray();
				if (musicsJarr == null || musicsJarr.length() == 0) {
					Toast.makeText(context, "没有找到要播放的歌曲", 0).show();
				} else {
					currentMusic = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "初始化失败了", 0).show();
			}
		}
	}

	// ************************************
	// 获得界面各控件并注册事件
	// ************************************
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		audio_iv = (ImageView) findViewById(R.id.audio_iv);
		play_before_ib = (ImageButton) findViewById(R.id.play_before_ib);
		play_pause_ib = (ImageButton) findViewById(R.id.play_pause_ib);
		play_next_ib = (ImageButton) findViewById(R.id.play_next_ib);
		timeBar = (SeekBar) findViewById(R.id.time_bar);
		currentTime_tv = (TextView) findViewById(R.id.currentTime_tv);
		totalTime_tv = (TextView) findViewById(R.id.totalTime_tv);
		desc1_tv = (TextView) findViewById(R.id.desc1_tv);
		desc2_tv = (TextView) findViewById(R.id.desc2_tv);
		zf_ibtn = (ImageButton) findViewById(R.id.zf_ibtn);
		
		later_reply_progress = (ProgressBar) findViewById(R.id.later_reply_progress);
		toList_ib = (ImageButton) findViewById(R.id.toList_ib);
		download_ib = (ImageButton) findViewById(R.id.download_ib);
	}

	@Override
	protected void setEvent() {
		super.setEvent();

		// 点击下载按钮
		download_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Downloads the current track into the cache_music folder on external storage, or
				// does nothing if a file already exists for it.
				if(musicsJarr == null){
					return;
				}
				
				if(musicsJarr.length()>currentMusic){
					try {
						final JSONObject musicJobj = musicsJarr.getJSONObject(currentMusic);
						String url = musicJobj.getString("musicUrl");
						if(TextUtils.isEmpty(url)){
							return;
						}
						String musicName = musicJobj.has("musicName")?musicJobj.getString("musicName"):"";
						String musicSinger = musicJobj.has("musicSinger")?musicJobj.getString("musicSinger"):"";
						String musicAlbum = musicJobj.has("musicAlbum")?musicJobj.getString("musicAlbum"):"";
						String musicImg = musicJobj.has("musicImg")?musicJobj.getString("musicImg"):"";
						
						// The name is the MD5 of song name plus singer, so the same song always
						// maps to the same file and the existence check below can detect an
						// earlier download; a missing name or singer contributes an empty string.
						String fileName = ComUtil.getMD5(musicName+musicSinger)+".mp3";
						if(FileUtils.isFileExsit(Environment.getExternalStorageDirectory().getAbsoluteFile()+context.getString(R.string.cache_music)+"/"+fileName)){
							Toast.makeText(context, "音乐已经下载", 0).show();
							return;
						}
						
						// The spinner replaces the button while the download runs, so it cannot be
						// tapped again; loadComplete swaps them back whatever the result.
						later_reply_progress.setVisibility(View.VISIBLE);
						download_ib.setVisibility(View.GONE);
						
						final DownLoadFileTask downLoadFileTask = new DownLoadFileTask(context,url,null,R.string.cache_music,fileName,false);
						downLoadFileTask.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {
							@Override
							public void loadComplete(String jsonResult) {
								later_reply_progress.setVisibility(View.GONE);
								download_ib.setVisibility(View.VISIBLE);
								// Only the result "yes" counts as success.
								if("yes".equals(jsonResult)){
									try {
										// musicJobj is the same object held in musicsJarr, so this
										// also points the in-memory playlist entry at the local
										// file before the entry is stored through musicDao, which
										// the "local music" list reads back.
										musicJobj.put("musicUrl",downLoadFileTask.getDownLoadFilePath());
										musicDao.saveMusic(musicJobj);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
						
						downLoadFileTask.execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		zf_ibtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares the current track by opening AddPositionActivity with prefilled text
				// holding its name and URL; a track missing either key is not shared.
				if (musicsJarr == null || musicsJarr.length() == 0) {
					return;
				}
				JSONObject currMusic = null;
				try {
					currMusic = musicsJarr.getJSONObject(currentMusic);
				} catch (JSONException e) {
					return;
				}
				
				String musicName;
				String musicUrl;
				try {
					musicName = currMusic.getString("musicName");
					musicUrl = currMusic.getString("musicUrl");
				} catch (JSONException e) {
					return;
				}
				
				
				JSONObject allJsonResult = new JSONObject();
				try {
					allJsonResult.put("extraContent","分享了一首歌'"+musicName+"'："+musicUrl);
				} catch (JSONException e) {
				}

				Intent intent = new Intent(context, AddPositionActivity.class);
				intent.putExtra("allJsonResult", allJsonResult.toString());
				startActivity(intent);
			}
		});
		
		
		// 点击弹出列表
		toList_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 该数组中保用于存一些文本数据
				final CharSequence[] items = { "播放列表", "本地音乐", "网络音乐", "取   消" };

				// 创建一个列表构建器
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				// 为列表设置显示标题
				builder.setTitle("列表");
				// 设置每一项列表条目的文本内容，此处为一数组中的数据内容
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Option 0 shows the current playlist, 1 the songs saved through musicDao,
						// and 2 a network list requested with getWhat "getRecMusic"; all three
						// open CommonListActivity with appNum "ysylrwmusic".
						if (which == 0) {//歌曲播放列表
							if (musicsJarr == null
									|| musicsJarr.length() == 0) {
								Toast.makeText(context, "播放列表为空", 0).show();
								return;
							}

							try {
								JSONObject allJsonResult = new JSONObject();
								allJsonResult.put("isLoad", false);
								allJsonResult.put("webSiteNum", "yide");
								// Not a copy: the "skip" tag is written into the live playlist
								// entries themselves.
								JSONArray jsonArray  = musicsJarr;
								for(int i=0;i<jsonArray.length();i++){
									jsonArray.getJSONObject(i).put("skip", "toolMusic");
								}
								allJsonResult.put("json", jsonArray);
								allJsonResult.put("appNum", "ysylrwmusic");
								Intent intent = new Intent(context,
										CommonListActivity.class);
								intent.putExtra("allJsonResult",
										allJsonResult.toString());
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if(which ==1){
							try {
								JSONObject allJsonResult = new JSONObject();
								allJsonResult.put("isLoad", false);
								allJsonResult.put("webSiteNum", "yide");
								JSONArray jsonArray  = musicDao.getAllMusics();
								for(int i=0;i<jsonArray.length();i++){
									jsonArray.getJSONObject(i).put("skip", "toolMusic");
								}
								allJsonResult.put("json", jsonArray);
								allJsonResult.put("appNum", "ysylrwmusic");
								Intent intent = new Intent(context,
										CommonListActivity.class);
								intent.putExtra("allJsonResult",
										allJsonResult.toString());
								startActivity(intent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else if(which==2){//调用网络上的歌曲
							JSONObject allJsonResult = new JSONObject();
							JSONObject condition = new JSONObject();
							try {
								condition.put("getWhat", "getRecMusic");
								allJsonResult.put("appNum", "ysylrwmusic");
								allJsonResult.put("condition", condition);
							} catch (JSONException e1) {
							}

							Intent intent = new Intent(context, CommonListActivity.class);
							intent.putExtra("allJsonResult", allJsonResult.toString());
							startActivity(intent);
						}else{
							// Option 3 is cancel.
							dialog.dismiss();
						}
					}
				});

				// 创建列表对话框
				AlertDialog mAlertDialog = builder.create();
				mAlertDialog.show();

			}
		});

		if (back_btn != null) {
			back_btn.setText("退出");
			back_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlike the hide button, exit stops playback in the service and the
					// application's sound before closing.
					if (mIPlayMusicService != null) {
						try {
							mIPlayMusicService.stop();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					globalApplication.stopSound();
					finish();
				}
			});
		}

		// 隐藏按钮
		setTopOperateEvent(1, "隐 藏", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes only this screen; the service was also started with startService, so it
				// is not stopped here.
				finish();
			}
		});

		// 点击播放上一首
		play_before_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stopping first resets totalTime to -1 and clears the progress display until play
				// sets totalTime to 0 for the new track.
				stop();
				playPrev();
			}
		});

		// 点击播放下一首
		play_next_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stop();
				playNext();
			}
		});

		// 点击播放暂停按钮事件
		play_pause_ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag records what the button currently offers: "pause" while playing, "start"
				// while paused or stopped; an untagged button is treated as playing.
				Object o = play_pause_ib.getTag();
				// 正在播放则暂停，否则继续播放
				if (o == null || "pause".equals(o.toString())) {
					pause();
					play_pause_ib
							.setImageResource(R.drawable.btn_ext_player_play_normal);
					play_pause_ib.setTag("start");

				} else {
					try {
						mIPlayMusicService.start();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					play_pause_ib
							.setImageResource(R.drawable.btn_ext_player_pause_normal);
					play_pause_ib.setTag("pause");
				}
			}
		});

		// 音乐快进事件
		timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// True only between the start and end of a user drag, so the handler's own setProgress
			// calls don't trigger seeks.
			boolean isTouche = false;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isTouche = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isTouche = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (isTouche) {
					if (mIPlayMusicService == null) {
						Toast.makeText(context,
								getString(R.string.error_musicServer), 0)
								.show();
					} else {
						try {
							// Maps bar units back to milliseconds, e.g. progress 50 of max 100 on
							// a 200000 ms track seeks to 200000 * 50 / 100 = 100000; multiplying
							// first keeps integer division from rounding the ratio to zero.
							mIPlayMusicService.seekTo(totalTime * progress
									/ seekBarMax);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	private void initPlay() {
		// 开启服务及绑定服务，方便活动控制服务操作
		Intent i = new Intent(this, PlayMusicService.class);
		// Binding gives this activity the control interface; also starting the service lets it
		// outlive the binding.
		bindService(i, mConnection, BIND_AUTO_CREATE);
		startService(i);

		// timeBar must already be bound by getViewFromPage before this runs.
		seekBarMax = timeBar.getMax();// 初始化进度条最大值

		// 开启进度条线程
		new SeekBarThread().start();
	}

	/**
	 * Shows a track's name and prepares the controls for it without starting playback; used when
	 * reattaching to a service whose track is not playing.
	 */
	private void initPlayInfo(int index) {
		JSONObject musicJobj;
		if (musicsJarr == null || musicsJarr.length() == 0) {
			return;
		}

		// index + 1 > length means index is past the last entry, e.g. index 3 in a 3-entry list
		// returns here.
		if (index + 1 > musicsJarr.length()) {
			return;
		}

		// 取得数据
		try {
			musicJobj = musicsJarr.getJSONObject(index);

			// 歌曲名称
			String musicName = "";
			if (musicJobj.has("musicName")) {
				musicName = musicJobj.getString("musicName");
			}
			desc1_tv.setText(musicName);

			// 播放列表URL
			String musicUrl = "";
			if (musicJobj.has("musicUrl")) {
				musicUrl = musicJobj.getString("musicUrl");
			}
			if (TextUtils.isEmpty(musicUrl)) {
				Toast.makeText(context, "音乐路径不正确", 0).show();
				stop();
				return;
			}
		} catch (JSONException e) {
		}

		if (mIPlayMusicService == null) {
			Toast.makeText(context, getString(R.string.error_musicServer), 0)
					.show();
		} else {
			currentMusic = index;
			// 0 makes SeekBarThread fetch this track's duration on its next pass.
			totalTime = 0;
			// Leaves the button offering "start", so one tap resumes through
			// mIPlayMusicService.start.
			play_pause_ib.setImageResource(R.drawable.btn_ext_player_play_normal);
			play_pause_ib.setTag("start");
		}
	}

	// 通知服务播放音乐
	int sum = 0;

	/**
	 * Shows the track name, then asks the service to play by index. An entry with an empty or
	 * missing URL is skipped: sum counts such skips by this instance and playNext moves on until
	 * sum reaches the list length, then playback stops; e.g. with three entries all lacking URLs,
	 * play(0), play(1) and play(2) raise sum to 3 and the third call stops.
	 */
	private void play(int index) {
		JSONObject musicJobj;
		if (musicsJarr == null || musicsJarr.length() == 0) {
			return;
		}

		if (index + 1 > musicsJarr.length()) {
			return;
		}

		// 取得数据
		try {
			musicJobj = musicsJarr.getJSONObject(index);

			// 歌曲名称
			String musicName = "";
			if (musicJobj.has("musicName")) {
				musicName = musicJobj.getString("musicName");
			}
			desc1_tv.setText(musicName);

			// 播放列表URL
			String musicUrl = "";
			if (musicJobj.has("musicUrl")) {
				musicUrl = musicJobj.getString("musicUrl");
			}
			if (TextUtils.isEmpty(musicUrl)) {
				Toast.makeText(context, "音乐路径不正确", 0).show();
				sum++;
				if (sum < musicsJarr.length()) {
					playNext();
				} else {
					stop();
				}

				return;
			}
		} catch (JSONException e) {
		}

		// A JSONException above is ignored, so the service is still asked to play this index.
		try {
			if (mIPlayMusicService == null) {
				Toast.makeText(context,
						getString(R.string.error_musicServer), 0).show();
			} else {
				mIPlayMusicService.play(index);
				currentMusic = index;
				// Resetting to 0 makes SeekBarThread ask the service for the new track's duration.
				totalTime = 0;
				play_pause_ib
						.setImageResource(R.drawable.btn_ext_player_pause_normal);
				play_pause_ib.setTag("pause");
			}
		} catch (RemoteException e) {
			stop();
			Toast.makeText(context, "播放出错", 0).show();
		}
	}

	// 播放下一首
	private void playNext() {
		if (musicsJarr == null) {
			return;
		}

		int musicCount = musicsJarr.length();
		// Wraps past the end, e.g. index 2 of 3 becomes 0.
		currentMusic = currentMusic + 1 >= musicCount ? 0 : currentMusic + 1;
		totalTime = 0;

		play(currentMusic);
	}

	private void playPrev() {
		if (musicsJarr == null) {
			return;
		}

		int musicCount = musicsJarr.length();
		// Wraps before the start, e.g. index 0 of 3 becomes 2.
		currentMusic = currentMusic <= 0 ? musicCount - 1
				: (currentMusic - 1);
		totalTime = 0;

		play(currentMusic);
	}

	private void pause() {
		if (mIPlayMusicService == null) {
			Toast.makeText(context, getString(R.string.error_musicServer), 0)
					.show();
		} else {
			try {
				mIPlayMusicService.pause();
				play_pause_ib.setImageResource(R.drawable.btn_ext_player_play_normal);
				play_pause_ib.setTag("start");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private IPlayMusicService mIPlayMusicService = null;
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder iservice) {
			// From here on the control methods reach the service; until this callback they only
			// show the server-error toast.
			mIPlayMusicService = IPlayMusicService.Stub.asInterface(iservice);

			// Reattaching: the playlist and index are taken from the service; a playing track goes
			// through play, while a paused or stopped one only has its info shown by initPlayInfo.
			if (!isNewTask) {
				try {
					musicsJarr = new JSONArray(
							mIPlayMusicService.getMusicsJarr());
					currentMusic = mIPlayMusicService.getCurrPlayIndex();
					if (mIPlayMusicService.isPlaying()) {
						play(currentMusic);
					} else {
						initPlayInfo(currentMusic);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// New task: the service gets this screen's list, its current track is stopped,
					// and playback starts at currentMusic; any exception, including one from a
					// null musicsJarr when no playlist was parsed, is only printed.
					mIPlayMusicService.initMusics(musicsJarr.toString());
					mIPlayMusicService.stop();// 否则重新播放一首
					play(currentMusic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mIPlayMusicService = null;
		}
	};

	private void stop() {
		if (mIPlayMusicService == null) {
			Toast.makeText(context, getString(R.string.error_musicServer), 0)
					.show();
		} else {
			try {
				// Set before stopping so SeekBarThread stops querying the duration of the old
				// track.
				totalTime = -1;
				mIPlayMusicService.stop();

				timeBar.setProgress(0);
				currentTime_tv.setText("00:00");
				totalTime_tv.setText("00:00");
				play_pause_ib.setImageResource(R.drawable.btn_ext_player_play_normal);
				play_pause_ib.setTag("start");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 进度条控制线程
	 */
	class SeekBarThread extends Thread {
		@Override
		public void run() {
			// Polls the service every 200 ms until finish or onDestroy sets isFinish. The loop ends within one
			// sleep after that.
			while (!isFinish) {
				if (mIPlayMusicService != null) {
					// The duration is queried once per track, after play or initPlayInfo has reset
					// totalTime to 0.
					if (totalTime == 0) {
						try {
							totalTime = mIPlayMusicService.getDuration();
							// 设置最大值
							handler.sendEmptyMessage(1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					// A fresh Message is built each tick because a sent Message belongs to the
					// handler's queue until it is handled.
					Message m = new Message();
					m.what = 0;
					try {
						m.arg1 = mIPlayMusicService.getCurrentPosition();
						handler.sendMessage(m);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void finish() {
		// Stops SeekBarThread; onDestroy sets the flag too for when the activity is destroyed
		// without finish being called.
		isFinish = true;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		isFinish = true;
		super.onDestroy();
	}
}
