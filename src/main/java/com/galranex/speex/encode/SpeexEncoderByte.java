/*
 * Queues PCM chunks from producers and, on the thread running run(), encodes each queued chunk
 * with speex.encode and appends it to an output file. putData accepts shorts directly or
 * little-endian byte pairs. An odd trailing byte is carried over to the next byte call.
 * setRecording(true) must be called before the thread starts, since run returns once the flag is
 * false. stop clears the flag and closes the encoder under the mutex, then closes the file.
 */
package com.galranex.speex.encode;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SpeexEncoderByte implements Runnable {

	private static Speex speex = new Speex();
	private volatile boolean isRecording;
	private final Object mutex = new Object();
	/**
	 * Static and overwritten by every constructor; each ReadData allocates its array from the
	 * value current at creation, so putData sizes must not exceed it.
	 */
	public static int encoder_packagesize = 1024;
	// 编码后的数据
	private byte[] processedData = null;
	// 上次输入剩下的奇数字节，hasPendingByte 为 false 表示没有
	private byte pendingByte = -1;
	private boolean hasPendingByte = false;
	List<ReadData> list = null;
	private DataOutputStream spxOut;
	private short[] tempShorts;

	class ReadData {
		private short[] ready = new short[encoder_packagesize];
		private int size;
	}

	public SpeexEncoderByte(String spxFilePath, int minSize) {
		encoder_packagesize = minSize;
		tempShorts = new short[encoder_packagesize];
		processedData = new byte[encoder_packagesize];
		speex.init();
		list = Collections.synchronizedList(new LinkedList<ReadData>());
		try {
			spxOut = new DataOutputStream(new FileOutputStream(spxFilePath));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Cannot open output file: " + spxFilePath, e);
		}
	}

	/**
	 * Encodes queued PCM data and writes each frame, prefixed by its little-endian size, to the output file while recording.
	 */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (isRecording()) {
			// An empty queue is polled every 20 ms instead of blocking.
			if (list.size() == 0) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if (list.size() > 0) {
				int getSize = 0;
				synchronized (mutex) {
					// Rechecking under the mutex ensures encode never runs after stop() has closed
					// the encoder while holding the same lock.
					if (!isRecording) {
						break;
					}
					ReadData rawdata;
					rawdata = list.remove(0);					
					
					getSize = speex.encode(rawdata.ready, 0, processedData, rawdata.size);
				}
				if (getSize > 0) {
					try {
						// writeInt is big-endian, so reversing first yields little-endian: a
						// 38-byte frame is preceded by 26 00 00 00.
						spxOut.writeInt(Integer.reverseBytes(getSize));
						spxOut.write(processedData, 0, getSize);
					} catch (IOException e) {

					}
				}
			}
		}
	}

	public void putData(short[] data, int size) {
		ReadData rd = new ReadData();
		synchronized (mutex) {
			rd.size = size;
			// size counts shorts and must fit both data and rd.ready.
			System.arraycopy(data, 0, rd.ready, 0, size);
			list.add(rd);
		}
	}

	public void putData(byte[] data, int size) {
		ReadData rd = new ReadData();
		synchronized (mutex) {
			if (size == 0) {
				return;
			}
			int index = 0;
			// The byte held from the last call becomes the low byte of the first sample, so pairs
			// in data start at index 1. Example: pending p with data d0 d1 d2 (size 3) gives
			// (p,d0),(d1,d2), and size is bumped to 4 so the loop bound 4/2 covers the second
			// pair.
			if (hasPendingByte) {
				tempShorts[index] = byteToShort(pendingByte, data[0]);
				index++;
				if ((size - 1) % 2 == 1) {
					pendingByte = data[size - 1];
					hasPendingByte = true;
				} else {
					pendingByte = -1;
					hasPendingByte = false;
					size++;
				}
				for (int i = index; i < size / 2; i++) {
					byte b1 = data[i * 2 - 1];
					byte b2 = data[i * 2];
					tempShorts[index] = byteToShort(b1, b2);
					index++;
				}
			} else {
				// Example: size 5 gives samples (d0,d1),(d2,d3) and keeps d4 pending.
				if (size % 2 == 1) {
					pendingByte = data[size - 1];
					hasPendingByte = true;
				} else {
					pendingByte = -1;
					hasPendingByte = false;
				}
				for (int i = index; i < size / 2; i++) {
					byte b1 = data[i * 2];
					byte b2 = data[i * 2 + 1];
					tempShorts[index] = byteToShort(b1, b2);
					index++;
				}
			}
			  // rd.size is the sample count, half the bytes consumed.
			  rd.size = index;
			  System.arraycopy(tempShorts, 0, rd.ready, 0, index);
			  list.add(rd);
		}
	}

	/** 2个byte装成一个short **/
	private short byteToShort(byte b1, byte b2) {
		// The first byte is the low byte: 0x34, 0x12 gives 0x1234. Masking with 0xff stops a
		// negative byte such as 0xFF from sign-extending into the high byte.
		short st1 = b1;
		short st2 = b2;
		st1 = (short) (st1 & 0x00ff);
		st2 = (short) (st2 & 0x00ff);
		st2 = (short) (st2 << 8);
		return (short) (st1 | st2);
	}

	/**
	 * Sets the recording state
	 * 
	 * @param pIsRecording
	 *            the recording state to set
	 */
	public void setRecording(boolean pIsRecording) {
		synchronized (mutex) {
			isRecording = pIsRecording;
		}
	}

	/**
	 * Returns the recording state
	 * 
	 * @return the recording state
	 */
	private boolean isRecording() {
		synchronized (mutex) {
			return isRecording;
		}
	}

	public void stop() {
		synchronized (mutex) {
			// setRecording locks the same mutex again; Java monitors are reentrant, so this nested
			// acquire does not deadlock.
			setRecording(false);
			speex.close();
		}
		if (spxOut != null) {
			try {
				spxOut.close();
			} catch (IOException e) {

			}
		}
	}
}
