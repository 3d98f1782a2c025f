/*
 * Runs a talk-back game screen. The user's speech is recorded to a .spx file, and a recording with
 * sound is played back while GamePlayView shows the tom image and animates; a silent one is
 * deleted. initPage creates the recorder once in initTom, then reStartTom pauses the view and
 * starts recording. Each playback completion calls reStartTom again, so recording and playback
 * alternate until the page closes. finish tears down the view, the shared media player and the
 * recorder before the activity closes.
 */
package com.dalmelio.paipaikan.page.games;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.galranex.speex.encode.SpxPlayer;
import com.dalmelio.cusview.GamePlayView;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseActivity;
import com.dalmelio.paipaikan.util.AudioRecordHelper;
import com.dalmelio.paipaikan.util.FileUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * 卡通游戏页面
 * 
 */
public class GamesActivity extends BaseActivity {

	protected GamePlayView videoPlayView;

	protected ImageView game_close;
	protected Button btn_Speech;// 录音按钮
	/**
	 * Created once in initTom and set to null in finish, which is why the callbacks check it for
	 * null.
	 */
	private AudioRecordHelper audioRecordTmm = null;// 录音＋语音合成处理相关类
	private SpxPlayer spxPlayer = null;
	private boolean isFinish = false;

	JSONObject resObj = new JSONObject();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_home);

		setUpViews();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();

		videoPlayView = (GamePlayView) findViewById(R.id.video_playView);
		game_close = (ImageView) findViewById(R.id.right_close);
		btn_Speech = (Button) findViewById(R.id.btn_speech);

	}

	@Override
	protected void initPage() {
		super.initPage();

		globalApplication.gameKey = "kidTom";
		initTom();
		// initTom must run first, because reStartTom starts no recording while the recorder is
		// null.
		reStartTom();

	}

	// 重启公仔
	private void reStartTom() {

		if (videoPlayView != null) {
			videoPlayView.pause();
		}
		if (audioRecordTmm != null) {
			// Every recording goes to this one path under rootPath, and the file is deleted after
			// playback or when it held no sound.
			String spxFilePath = globalApplication.rootPath + File.separator
					+ "recommend/abc.spx";
			audioRecordTmm.startRecord(spxFilePath);
			audioRecordTmm.hasDown = true;
		}

	}

	// 加载公仔
	private void initTom() {
		// 初始化主界面录音
		if (audioRecordTmm == null) {
			// The null check makes this a one-time setup; the listener registered here drives the
			// record and play cycle.
			audioRecordTmm = new AudioRecordHelper(context, btn_Speech);
			audioRecordTmm
					.setSoundComplateListener(new AudioRecordHelper.soundComplateListener() {

						@Override
						public void onRoleActionComplate() {
							if (audioRecordTmm != null) {
								audioRecordTmm.stopRecord();
							}
							// 检查是否有声音产生
							if (audioRecordTmm != null
									&& !(audioRecordTmm.isSound())) {
								// No sound detected: the file is discarded and recording starts
								// again without playing anything.
								FileUtils.deleteFile(audioRecordTmm
										.getSpxRecordPath());
								reStartTom();
								return;
							} else if (audioRecordTmm != null) {

								// Plays back the recording that just finished.
								spxPlayer = new SpxPlayer(
										audioRecordTmm.getSpxRecordPath(), 22000);
								spxPlayer.startPlay();

								// The tom image and animation run while the recording plays.
								videoPlayView.pauseAndShowImg(BitmapFactory
										.decodeResource(getResources(),
												R.drawable.tom));
								videoPlayView.start();
								spxPlayer
										.setSpxPlayComplateListener(new SpxPlayer.SpxPlayComplateListener() {

											@Override
											public void onSpxPlayComplate() {
												// After playback the played file is deleted and a
												// new recording starts, which closes the cycle.
												FileUtils
														.deleteFile(spxPlayer
																.getPlayFileName());
												reStartTom();
											}
										});
							}

						}
					});

		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();

		game_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		videoPlayView
				.setActionComplateListener(new GamePlayView.RoleActionComplateListener() {

					@Override
					public void onRoleActionComplate() {
						// 如果已经点击关闭按钮退出页面,则不再触发任何动作
						if (isFinish) {
						} else {
						}
					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps 1 to 6 onto the six sai images; any other value falls back to sai_1.
	 */
	protected int getSaiImgResid(int rand) {
		int imgResId = R.drawable.sai_1;
		switch (rand) {
		case 1:
			imgResId = R.drawable.sai_1;
			break;
		case 2:
			imgResId = R.drawable.sai_2;
			break;
		case 3:
			imgResId = R.drawable.sai_3;
			break;
		case 4:
			imgResId = R.drawable.sai_4;
			break;
		case 5:
			imgResId = R.drawable.sai_5;
			break;
		case 6:
			imgResId = R.drawable.sai_6;
			break;
		}
		return imgResId;
	}

	@Override
	public void finish() {
		// The view is stopped first; the application-wide mediaPlayerSound is then stopped,
		// released and cleared so nothing reuses it, and the recorder is stopped and released.
		videoPlayView.quit();
		if (globalApplication.mediaPlayerSound != null) {
			if (globalApplication.mediaPlayerSound.isPlaying()) {
				globalApplication.mediaPlayerSound.stop();
			}
			globalApplication.mediaPlayerSound.release();
			globalApplication.mediaPlayerSound = null;
		}
		if (audioRecordTmm != null) {
			if (audioRecordTmm.isRecording()) {
				audioRecordTmm.stopRecord();
			}
			audioRecordTmm.releaseRecord();
			audioRecordTmm = null;
		}
		isFinish = true;
		super.finish();
	}
}
