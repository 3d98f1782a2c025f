/*
 * Plays a raw 16-bit mono PCM file through an AudioTrack on a background thread, at 16000 Hz
 * unless another rate is given. startPlay spawns the worker, and stop clears isPlay so the
 * worker's read loop exits at its next check. On any exit, the worker's finally block stops and
 * releases the track and closes the file. It then posts a message whose callback invokes the
 * completion listener.
 */
package com.galranex.speex.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class PcmPlayer {

	private int frequency = 16000;
	private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private final int channelEncoding = AudioFormat.CHANNEL_OUT_MONO;
	private AudioTrack audioTrack;
	private String fileName = null;
	private boolean isPlay = false;
	private DataInputStream buffInStream = null;
	private PcmPlayComplateListener playComplateListener;
	/**
	 * Handler(Callback) binds to the Looper of the thread constructing this player, so the
	 * completion callback runs there, not on the playback thread; that thread must have a Looper.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message arg0) {
			playComplateListener.onPcmPlayComplate();
			return false;
		}
	});

	public PcmPlayer(String fileName) {
		this.fileName = fileName;
	}

	public PcmPlayer(String fileName, int frequency) {
		this.frequency = frequency;
		this.fileName = fileName;
	}
	
	public void setPlayComplateListener(PcmPlayComplateListener playComplateListener) {
		this.playComplateListener = playComplateListener;
	}

	public String getPlayFileName() {
		return fileName;
	}

	public void startPlay() {
		new Thread(new RecordPlayThread()).start();
	}

	public boolean isPlaying() {
		return isPlay;
	}

	public void stop() {
		isPlay = false;
	}

	class RecordPlayThread extends Thread {
		public synchronized void run() {
			AudioTrack track = null;
			try {
				// The minimum size in bytes serves both as the track's buffer and as the file read
				// chunk.
				int bufsize = AudioTrack.getMinBufferSize(frequency, channelEncoding, audioEncoding);

				byte[] buffer = new byte[bufsize];
				track = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelEncoding, audioEncoding, bufsize, AudioTrack.MODE_STREAM);
				audioTrack = track;
				buffInStream = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));

				track.play();
				isPlay = true;
				// Playback ends when the stream reports no more available bytes or stop() has
				// cleared isPlay.
				while (buffInStream.available() > 0 && isPlay) {
					int i = buffInStream.read(buffer);
					track.write(buffer, 0, i);
				}
			} catch (Exception t) {
				t.printStackTrace();
			} finally {
				isPlay = false;
				if (track != null) {
					track.stop();
					track.release();
				}
				audioTrack = null;
				if (buffInStream != null) {
					try {
						buffInStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The message is sent only when a listener is set, because the callback
				// dereferences it without a check.
				if (playComplateListener != null) {
					handler.sendEmptyMessage(0);
				}
			}
		}
	};

	public interface PcmPlayComplateListener {
		void onPcmPlayComplate();
	}

}
