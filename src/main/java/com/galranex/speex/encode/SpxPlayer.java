/*
 * Plays a Speex file by converting it with the native spxToPcm into a sibling file, then handing
 * that file to a PcmPlayer. When PcmPlayer reports completion, the temporary PCM file is deleted
 * and the caller's listener, if set, is notified. isPlaying and stop delegate to the current
 * PcmPlayer.
 */
package com.galranex.speex.encode;

import com.dalmelio.paipaikan.util.FileUtils;

public class SpxPlayer {

	private String spxPath;
	private String pcmPath;
	private PcmPlayer pcmPlayer;
	private int frequency;
	private SpxPlayComplateListener spxPlayComplateListener;

	public SpxPlayer(String spxFileName) {
		this.spxPath = spxFileName;
		// Example: a.spx converts to a.spx.pcm next to it.
		this.pcmPath = spxFileName + ".pcm";
	}

	public SpxPlayer(String spxFileName, int frequency) {
		this.spxPath = spxFileName;
		this.pcmPath = spxFileName + ".pcm";
		this.frequency = frequency;
	}

	public void startPlay() {
		if (FileUtils.isFileExsit(spxPath)) {
			// Conversion runs synchronously on the caller's thread. Playback proceeds only if the
			// .pcm file exists afterwards, and the returned int is not checked.
			spxToPcm(spxPath, pcmPath);
			if (FileUtils.isFileExsit(pcmPath)) {
				// The one-argument constructor leaves frequency at 0, which selects PcmPlayer's
				// 16000 Hz default.
				if (frequency > 0) {
					// Built on the caller's thread, so PcmPlayer's completion handler, and thus
					// this listener, runs on that thread's Looper.
					pcmPlayer = new PcmPlayer(pcmPath, frequency);
				} else {
					pcmPlayer = new PcmPlayer(pcmPath);
				}
				pcmPlayer.setPlayComplateListener(new PcmPlayer.PcmPlayComplateListener() {

					@Override
					public void onPcmPlayComplate() {
						FileUtils.deleteFile(pcmPath);
						if (spxPlayComplateListener != null) {
							spxPlayComplateListener.onSpxPlayComplate();
						}
					}
				});
				pcmPlayer.startPlay();
			}
		}

	}

	public String getPlayFileName() {
		return spxPath;
	}

	public boolean isPlaying() {
		// Returns false before startPlay, or when no PcmPlayer was created because either file was
		// missing.
		return pcmPlayer == null ? false : pcmPlayer.isPlaying();
	}

	public void stop() {
		if (pcmPlayer != null) {
			pcmPlayer.stop();
		}
	}

	private int spxToPcm(String spxPath, String pcmPath) {
		com.galranex.speex.Speex speex = com.galranex.speex.Speex.getInstance();
		int ret = speex.spxToPcm(spxPath, pcmPath);
		return ret;
	}

	public void setSpxPlayComplateListener(SpxPlayComplateListener spxPlayComplateListener) {
		this.spxPlayComplateListener = spxPlayComplateListener;
	}

	public interface SpxPlayComplateListener {
		void onSpxPlayComplate();
	}

}
