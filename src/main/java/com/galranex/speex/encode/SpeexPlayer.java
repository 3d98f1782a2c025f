/*
 * Decodes a Speex file with speex.decode and streams the resulting 16-bit samples to an 8000 Hz
 * mono AudioTrack on a thread started by startPlay. The file is read in chunks of the track's
 * minimum buffer size rather than at frame boundaries, and playback runs until end of file.
 */
package com.galranex.speex.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class SpeexPlayer {

	private AudioTrack audioTrack;
	private String fileName = null;

	private Speex speex = new Speex();

	private BufferedInputStream buffInStream = null;

	boolean isPlay = true;

	public SpeexPlayer(String fileName) {
		this.fileName = fileName;
		speex.init();
	}

	public void startPlay() {
		RecordPlayThread rpt = new RecordPlayThread();
		Thread th = new Thread(rpt);
		th.start();
	}

	class RecordPlayThread extends Thread {
		public void run() {
			try {
				int frequence = 8000;
				int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

				int bufsize = AudioTrack.getMinBufferSize(frequence, channelConfig, audioEncoding);

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequence, channelConfig, audioEncoding, bufsize, AudioTrack.MODE_STREAM);

				byte[] buffer = new byte[bufsize];
				audioTrack.play();
				buffInStream = new BufferedInputStream(new FileInputStream(fileName));

				// read returns -1 at end of file, which ends the loop; a short final read yields a
				// shorter chunk.
				int size = buffInStream.read(buffer);
				while (size != -1) {
					// The output array gets one short per input byte read, and all of it is
					// written to the track.
					short[] tempBuffer = new short[size];
					speex.decode(buffer, tempBuffer, size);
					audioTrack.write(tempBuffer, 0, tempBuffer.length);

					size = buffInStream.read(buffer);
				}

			} catch (Exception t) {
				t.printStackTrace();
			} finally {
				// Stops the track whether decoding finished or threw, then closes the file if it
				// was opened.
				audioTrack.stop();

				if (buffInStream != null) {
					try {
						buffInStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
}
