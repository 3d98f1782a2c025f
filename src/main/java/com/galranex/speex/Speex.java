/*
 * Lazily creates one shared instance that loads the speex_jni native library and exposes two
 * native calls converting files between PCM and Speex, each returning an int.
 */
package com.galranex.speex;

public class Speex {
	private static Speex speex = null;

	private Speex() {
		init();
	}

	private void init() {
		try {
			System.loadLibrary("speex_jni");
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public static Speex getInstance() {
		if (speex == null) {
			speex = new Speex();
		}
		return speex;
	}

	public native int pcmToSpx(int mode, String filePathIn, String filePathOut);

	public native int spxToPcm(String filePathIn, String filePathOut);
	
}
