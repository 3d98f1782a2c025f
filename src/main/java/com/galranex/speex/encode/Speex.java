/*
 * Wraps one JSpeex encoder and decoder pair behind init, encode, decode and close. init must come
 * first. Both codecs are built with the same mode, rate and a single channel, so this class can
 * read back the packets it makes.
 */
package com.galranex.speex.encode;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Narrowband Speex (8000 Hz, mono) done by JSpeex. The native spxToPcm decodes the same mode and
 * quality.
 */
public class Speex {

	private static final int MODE_NARROWBAND = 0;
	private static final int QUALITY = 8;
	private static final int SAMPLE_RATE = 8000;

	private SpeexEncoder encoder;
	private SpeexDecoder decoder;

	/** Opens a fresh encoder and decoder, so it can be called again after close(). */
	public void init() {
		encoder = new SpeexEncoder();
		encoder.init(MODE_NARROWBAND, QUALITY, SAMPLE_RATE, 1);
		decoder = new SpeexDecoder();
		decoder.init(MODE_NARROWBAND, SAMPLE_RATE, 1, true);
	}

	/**
	 * Encodes every whole frame (160 samples) of lin[offset, offset + size) into one packet; a
	 * shorter rest is dropped. Returns the number of bytes written to encoded, 0 if there was no
	 * whole frame.
	 */
	public int encode(short[] lin, int offset, byte[] encoded, int size) {
		int frameSize = encoder.getFrameSize();
		// Example: size 400 encodes the frames starting at 0 and 160; at i = 320, 320 + 160
		// exceeds 400, so the last 80 samples are dropped.
		for (int i = 0; i + frameSize <= size; i += frameSize) {
			encoder.processData(lin, offset + i, frameSize);
		}
		return encoder.getProcessedData(encoded, 0);
	}

	/** Decodes the first frame of the packet encoded[0, size) into lin and returns the sample count. */
	public int decode(byte[] encoded, short[] lin, int size) throws StreamCorruptedException {
		decoder.processData(encoded, 0, size);
		return decoder.getProcessedData(lin, 0);
	}

	public void close() {
		encoder = null;
		decoder = null;
	}
}
