/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a .pcm file on an AsyncTask. It writes
 * only from the first chunk whose loudness passes a threshold. About every 300 ms it posts the
 * chunk's loudness to a main-thread Handler. The Handler keeps a running mean, turns the excess
 * over it into a level for SoundRecord, decides whether real sound was heard, and calls
 * soundComplateListener after a run of quiet readings. Call startRecord, then stopRecord to end
 * the loop. The file is deleted if no sound was found, and releaseRecord frees the recorder.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AudioRecordHandHelper {
	private SoundRecord soundRecord;
	private boolean isRecording;// 录音标记
	/**
	 * Lock that makes a second RecordTask wait until the first loop ends, so two recordings never
	 * share the AudioRecord at once.
	 */
	private final Object obj = new Object();
	/**
	 * 320 bytes is 160 samples, which is 10 ms of 16 kHz 16-bit mono audio per read.
	 */
	public static int packagesize = 320;
	private AudioRecord record;
	/**
	 * Static, so the minimum buffer size is computed once and shared by all instances.
	 */
	private static int bufferSize = 0;// 缓冲区大小
	private Context context;
	private int frequence = 16000;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private File pcmFile;
	private static boolean isStart = false;
	private soundComplateListener actionComplateListener;

	private long start = 0;
	private long end = 0;
	/**
	 * The elapsed time since start, in ms, at which the next level message is due. It grows by 300
	 * after each message.
	 */
	private long nowTime = 500L;

	private long sumSoundSize = 0;
	private int total = 0;
	private int soundlessCount = 0;
	private int soundCount = 0;
	private boolean hasSound = false;

	public AudioRecordHandHelper(Context context) {
		this.context = context;
		initAudioRecord();
	}

	public void setSoundRecord(SoundRecord soundRecord) {
		this.soundRecord = soundRecord;
	}

	/**
	 * @Title: initAudioRecord
	 * @Description: 初始化AudioRecord
	 */
	private void initAudioRecord() {
		if (bufferSize == 0) {
			bufferSize = AudioRecord.getMinBufferSize(frequence,
					channelConfig, audioEncoding);
		}
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence,
				channelConfig, audioEncoding, bufferSize);
	}

	/**
	 * @Title: checkSDCard
	 * @Description: 判断SD卡是否存在
	 */
	private boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public void startRecord(String recordAbsPath) {
		if (!checkSDCard()) {
			// Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(this.context, "请插入SDcard", 1).show();
		} else {
			start = System.currentTimeMillis();
			isStart = false;
			// The path must contain a dot: "/a/b.wav" becomes "/a/b.pcm", and without a dot
			// lastIndexOf gives -1 and substring throws.
			String pcmPath = recordAbsPath.substring(0,
					recordAbsPath.lastIndexOf("."))
					+ ".pcm";
			pcmFile = new File(pcmPath);
			isRecording = true;
			FileUtils.CreatEmpityFile(pcmFile.getAbsolutePath());
			// 顺便初始化检测噪音
			sumSoundSize = 0;
			total = 0;
			soundlessCount = 0;
			soundCount = 0;
			hasSound = false;
			new RecordTask().execute();
		}
	}

	private class RecordTask extends AsyncTask<Void, Integer, Void> {
		// 定义录音进程
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (obj) {
				DataOutputStream dos = null;
				try {
					// record is null after releaseRecord, so it is recreated here.
					if (record == null) {
						initAudioRecord();
					}
					dos = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(
									pcmFile)));
					byte[] buffer = new byte[packagesize];
					record.startRecording();
					while (isRecording) {
						int bufferReadResult = record.read(buffer, 0,
								packagesize);
						short[] sBuf = byteArrToShortArr(buffer, bufferReadResult / 2);
						double v = 0;
						for (int i = 0; i < bufferReadResult / 2; i++) {
							v = v + (sBuf[i] * sBuf[i]);
						}
						// The sum of squares is divided by the byte count, not the sample count. A
						// full read of 160 samples all equal to 200 gives 160*40000/320 = 20000,
						// whose square root is about 141, which passes the threshold of 100.
						int soundSize = (int) Math.sqrt(v / bufferReadResult);
						// Chunks before the first loud one are dropped, so leading silence is not
						// saved.
						if (soundSize > 100 && !isStart) {
							isStart = true;
							nowTime = 300;
						}
						if (isStart) {
							dos.write(buffer, 0, bufferReadResult);
							long nowEnd = System.currentTimeMillis();
							// At most one message is sent per chunk. If loud sound starts late,
							// say at 900 ms, several chunks in a row send until nowTime passes the
							// elapsed time.
							if (nowEnd - start > nowTime) {
								nowTime += 300;
								Message message = new Message();
								message.arg1 = soundSize;
								handlerSpeech.sendMessage(message);
							}
						}
					}
					dos.flush();
					dos.close();

					record.stop();

					// hasSound is set only by the handler, so a recording it never judged loud
					// leaves no file.
					if (!hasSound) {
						pcmFile.delete();
					}
				} catch (Exception t) {
					t.printStackTrace();
					// On any failure the loop flag is cleared, the stream and recorder are
					// stopped, and the partial file is removed.
					isRecording = false;
					try {
						if (dos != null) {
							dos.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (record != null) {
							record.stop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (pcmFile != null) {
						pcmFile.delete();
					}
				}
			}
			return null;
		}
	}

	// 将二个字节转换成一个短整型
	private short byteToShort(byte a, byte b) {
		// Little-endian: the first byte is the low half, so 0x34, 0x12 gives 0x1234.
		short low = (short) (a & 0x00FF);
		short high = (short) (b & 0x00FF);
		return (short) (low | (high << 8));
	}

	/**
	 * fromIndex is the number of samples to convert. The rest of dst stays 0.
	 */
	private short[] byteArrToShortArr(byte[] src, int fromIndex) throws Exception {
		short[] dst = new short[src.length / 2];

		for (int i = 0; i < fromIndex; i++) {
			dst[i] = byteToShort(src[2 * i], src[2 * i + 1]);
		}
		return dst;
	}

	public void setSoundComplateListener(
			soundComplateListener actionComplateListener) {
		this.actionComplateListener = actionComplateListener;
	}

	private Handler handlerSpeech = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			int soundSize2 = msg.arg1;
			sumSoundSize += soundSize2;
			total++;
			// A running mean of all readings so far: 100, 100, 200 give 133.
			long staticSound = sumSoundSize / total;
			// A reading more than 25% above the mean counts as loud. With mean 100, a reading of
			// 130 exceeds it by 30 > 25, resets the quiet run and marks sound.
			if (soundSize2 - staticSound > staticSound / 4) {
				soundlessCount = 0;
				hasSound = true;
			} else {
				soundlessCount++;
			}
			// A reading over 20% above the mean on more than two readings in a row also marks
			// sound.
			if(soundSize2 - staticSound > staticSound / 5){
				soundCount++;
				if(soundCount>2){
					hasSound = true;
				}
			}else{
				soundCount = 0;
			}
			// Fires after more than five quiet readings in a row, about 1.8 s, once there are over
			// eight readings or sound was heard. It fires again on each further quiet reading
			// until a loud one resets the count.
			if (soundlessCount > 5 && (total>11 || hasSound||total>8) && actionComplateListener != null) {
				actionComplateListener.onRoleActionComplate();
			}
			int soundSize = 0;
			// Maps the excess over the mean in steps of mean/5 to 20, 40, 60, 80 or 95, and below
			// the mean to 5. With mean 100 and reading 145, the excess 45 lies between 40 and 60,
			// giving 40. An excess under one step, or of six steps or more, leaves 0, and a mean
			// below 5 makes every step 0.
			long check = staticSound / 5;
			if (soundSize2 - staticSound < 0) {
				soundSize = 5;
			} else if (soundSize2 - staticSound >= check
					&& soundSize2 - staticSound < 2 * check) {
				soundSize = 20;
			} else if (soundSize2 - staticSound >= 2 * check
					&& soundSize2 - staticSound < 3 * check) {
				soundSize = 40;
			} else if (soundSize2 - staticSound >= 3 * check
					&& soundSize2 - staticSound < 4 * check) {
				soundSize = 60;
			} else if (soundSize2 - staticSound >= 4 * check
					&& soundSize2 - staticSound < 5 * check) {
				soundSize = 80;
			} else if (soundSize2 - staticSound >= 5 * check
					&& soundSize2 - staticSound < 6 * check) {
				soundSize = 95;
			}
			if (soundRecord != null) {
				soundRecord.onSoundRecord(soundSize);
			}
			return true;
		}
	});

	public interface SoundRecord {
		void onSoundRecord(int soundSize);
	}

	public interface soundComplateListener {
		void onRoleActionComplate();

	}

	public String getRecordPath() {
		return pcmFile != null ? pcmFile.getAbsolutePath() : "";
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void stopRecord() {
		// Only clears the flag: the task finishes its current read, then closes the file and stops
		// the recorder.
		isRecording = false;
		end = System.currentTimeMillis();
	}

	/**
	 * 获取录音的时长
	 */
	public long getMills() {
		// Covers startRecord to stopRecord, including silence before the first loud chunk.
		return (end - start);
	}

	/**
	 * 释放录音功能
	 */
	public void releaseRecord() {
		try {
			if (record != null) {
				record.release();
				record = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSound() {
		return hasSound;
	}

}
