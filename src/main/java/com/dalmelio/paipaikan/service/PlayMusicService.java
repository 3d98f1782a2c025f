/*
 * Plays music from a JSON list for other components through the IPlayMusicService binder returned
 * by onBind. A client first passes the list to initMusics and then calls play with an index. Later
 * calls such as pause, start, seekTo and stop act on the one MediaPlayer created in onCreate and
 * released in onDestroy. The flags isPlaying and isPlayOneSong track player state inside the
 * service, and playing state is also copied into the application's isPlayMusic field.
 */
package com.dalmelio.paipaikan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.IPlayMusicService;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.HttpUrlConnUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayMusicService extends Service {

	private Context context;
	private GlobalApplication globalApplication;
	private int currPlayIndex;
	private JSONArray musicJarr;
	/**
	 * Set only by a successful initMusics; play refuses every index until it is true.
	 */
	private boolean isInitSucess = false;
	private boolean isPlaying = false;
	private MediaPlayer mMediaPlayer;
	private boolean isLoop = false;
	private boolean isPlayOneSong = false;
	/**
	 * Duration in milliseconds, cached by the prepared listener; getDuration returns 0 until it
	 * has been set.
	 */
	private int totalTime = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private IPlayMusicService.Stub mBinder = new IPlayMusicService.Stub() {
		@Override
		public String getMusicsJarr() throws RemoteException {
			String musicJarrStr = null;
			if (musicJarr != null) {
				musicJarrStr = musicJarr.toString();
			}
			return musicJarrStr;
		}

		@Override
		public int getCurrPlayIndex() throws RemoteException {
			return currPlayIndex;
		}

		@Override
		public boolean play(int index) throws RemoteException {
			Log.e("--------", "service play: " + index + "_" + musicJarr);
			if (!isInitSucess) {
				return false;
			}
			// While a track is playing, play returns true without switching to the requested
			// index, so pause or stop must come first.
			if (isPlaying) {
				return true;
			}
			int musicCount = musicJarr.length();
			// Valid indexes run from 0 to the count minus 1: with three tracks, index 3 fails
			// because 3 + 1 > 3.
			if (index + 1 > musicCount || index < 0) {// 索引越界时不播放
				return false;
			}
			String musicPath = null;
			try {
				musicPath = musicJarr.getJSONObject(index).getString("musicUrl");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			if (!musicPath.startsWith("http://")) {
				if (!FileUtils.isFileExsit(musicPath)) {
					musicPath = FunctionUtil.getImageUrl(context,
							globalApplication.serverUrl, musicPath);
					if (!HttpUrlConnUtil.checkConn(context,
							globalApplication.serverUrl, musicPath)) {
						return false;
					}
				}
			}

			// reset returns the player to its idle state, which MediaPlayer requires before a new
			// data source can be set.
			mMediaPlayer.reset();
			try {
				mMediaPlayer.setDataSource(context, Uri.parse(musicPath));
				// prepare blocks the calling thread until the source is ready; a failure in this
				// block returns false and leaves the previous index and flags unchanged.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				currPlayIndex = index;
				isPlayOneSong = true;
				isPlaying = true;
				globalApplication.isPlayMusic = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean initMusics(String musicJarrStr) throws RemoteException {
			Log.e("--------", "service initMusics");
			// An empty string or invalid JSON marks the service uninitialised, while a list from
			// an earlier successful call stays in musicJarr.
			if (TextUtils.isEmpty(musicJarrStr)) {
				isInitSucess = false;
				return false;
			}
			try {
				musicJarr = new JSONArray(musicJarrStr);
			} catch (JSONException e) {
				isInitSucess = false;
				return false;
			}
			isInitSucess = true;
			return true;
		}

		@Override
		public boolean setPlayModal(int modal) throws RemoteException {
			return false;
		}

		@Override
		public boolean start() throws RemoteException {
			if (!isPlaying) {
				mMediaPlayer.start();
			}
			globalApplication.isPlayMusic = true;
			isPlaying = true;
			return false;
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return mMediaPlayer.isPlaying();
		}

		@Override
		public int getCurrentPosition() throws RemoteException {
			int currentPostion = 0;
			// Before any successful play, or after stop, the player is not queried and 0 is
			// returned.
			if (isPlayOneSong) {
				currentPostion = mMediaPlayer.getCurrentPosition();
			}
			return currentPostion;
		}

		@Override
		public int getDuration() throws RemoteException {
			return totalTime;
		}

		@Override
		public boolean seekTo(int seek) throws RemoteException {
			Log.e("--------", "service seekTo");
			// If the player is not playing after the seek, it is started.
			mMediaPlayer.seekTo(seek);
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
			return true;
		}

		@Override
		public boolean stop() throws RemoteException {
			if (isPlayOneSong) {
				mMediaPlayer.stop();
				isPlaying = false;
			}
			globalApplication.isPlayMusic = false;
			isPlayOneSong = false;
			return true;
		}

		@Override
		public boolean pause() throws RemoteException {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
			isPlaying = false;
			// Pause keeps isPlayMusic true, unlike stop and track completion, which both clear it.
			globalApplication.isPlayMusic = true;
			return true;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("--------", "service create");
		context = getApplicationContext();
		globalApplication = (GlobalApplication) getApplicationContext();
		OnPreparedListener prepareListener = new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				totalTime = mMediaPlayer.getDuration();
			}
		};
		OnErrorListener errorListener = new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				globalApplication.isPlayMusic = false;
				Toast.makeText(context, "播放出错！", Toast.LENGTH_SHORT).show();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		};
		OnCompletionListener completionListener = new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// At the end of a track isPlaying is cleared, so the next play call can start
				// another index; isPlayOneSong stays set.
				isPlaying = false;
				globalApplication.isPlayMusic = false;
			}
		};

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(prepareListener);
		mMediaPlayer.setOnCompletionListener(completionListener);
		mMediaPlayer.setOnErrorListener(errorListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			// release frees the player's native resources; the field is set to null because the
			// player cannot be used after release.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

}
