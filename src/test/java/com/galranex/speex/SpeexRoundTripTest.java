/*
 * Encodes a generated tone chunk by chunk with SpeexEncoderByte on its own thread, then decodes
 * the file with Speex. It checks that the decoded PCM holds exactly as many samples as were fed
 * in. All chunks are queued before the thread starts. The output file's record count is polled so
 * the encoder is stopped only once all of them are written.
 */
package com.galranex.speex;

import static org.junit.Assert.assertEquals;

import com.galranex.speex.encode.SpeexEncoderByte;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// SpeexEncoderByte.run() calls android.os.Process, so this runs under Robolectric.
@RunWith(RobolectricTestRunner.class)
public class SpeexRoundTripTest {

	/**
	 * One chunk is 160 samples, so the 25 chunks make 4000 samples, half a second at the 8000 Hz
	 * rate used below.
	 */
	private static final int FRAME = 160;
	private static final int FRAMES = 25;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordedChunksDecodeToTheSameSampleCount() throws Exception {
		File spx = tmp.newFile("voice.spx");
		File pcm = new File(spx.getPath() + ".pcm");
		SpeexEncoderByte encoder = new SpeexEncoderByte(spx.getPath(), 640);
		encoder.setRecording(true);
		short[] chunk = new short[FRAME];
		for (int f = 0; f < FRAMES; f++) {
			for (int i = 0; i < FRAME; i++) {
				// This is a 440 Hz sine of amplitude 8000; indexing by f * FRAME + i keeps the
				// phase running on across chunk boundaries.
				chunk[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * FRAME + i) / 8000.0));
			}
			encoder.putData(chunk, FRAME);
		}
		Thread thread = new Thread(encoder);
		thread.start();
		// stop() drops queued chunks, so wait until every chunk is in the file as a record.
		long deadline = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to ten seconds.
		while (countRecords(spx) < FRAMES && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		encoder.stop();
		thread.join();

		Speex.getInstance().spxToPcm(spx.getPath(), pcm.getPath());
		// Each decoded sample is two bytes, so the file must hold 25 × 160 × 2 = 8000 bytes.
		assertEquals(FRAMES * FRAME * 2, pcm.length());
	}

	/** Counts the complete records: a 4-byte little-endian length, then that many bytes. */
	private static int countRecords(File spx) throws IOException {
		byte[] b = Files.readAllBytes(spx.toPath());
		int count = 0;
		int p = 0;
		while (p + 4 <= b.length) {
			// For example, the bytes 26 00 00 00 give a length of 38.
			int len = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
			// A record whose bytes are not all written yet is not counted.
			if (p + 4 + len > b.length) {
				break;
			}
			p += 4 + len;
			count++;
		}
		return count;
	}
}
