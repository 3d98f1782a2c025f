/*
 * Records 16-bit mono microphone audio on a background AsyncTask. It waits until one frame's level
 * first crosses a threshold, then streams every later frame to a Speex encoder thread that writes
 * a .spx file. While encoding, it posts level readings about every 300 ms to a Handler on the
 * creating thread. That Handler keeps a running average, sets the button's amplitude drawable and
 * may tell the listener that speech has ended. startRecord resets the per-session counters and
 * launches the task, while stopRecord only clears isRecording; the task then stops the encoder and
 * releases the AudioRecord, so the next session rebuilds it.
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
import android.widget.Button;
import android.widget.Toast;

import com.galranex.speex.encode.SpeexEncoderByte;
import com.dalmelio.paipaikan.page.R;

import java.io.File;

/**
 * 录音控制helper类
 */
public class AudioRecordHelper {
	private int frequence = 16000;// 录制频率，可以为8000hz或者11025hz等，不同的频率生成的文件大小不同
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;// 录制通道
	private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;// 录制编码格式
	/**
	 * Static, so the first instance to initialize computes it from its own frequence, and every
	 * later instance reuses that value.
	 */
	private static int bufferSize = 0;// 录制最小buffer大小
	/**
	 * Bytes per read: at 16000 Hz with two-byte mono samples, 320 bytes is 160 samples, about 10
	 * ms of audio.
	 */
	public static int packagesize = 320;// 录制包通大小

	private AudioRecord record = null;

	private SpeexEncoderByte speexEncoder;// speex编码类
	private Context context;
	private Button btn_Speech;

	private File spxFile;
	private boolean isRecording;
	private soundComplateListener actionComplateListener;
	private long start = 0;// 录音开始时间
	private long end = 0;// 录音停止时间
	/**
	 * Elapsed-time mark, in ms since start, that the next level message waits for; it is set to
	 * 300 when voice is detected and raised by 300 after each message.
	 */
	private long nowTime = 500;
	/**
	 * Static, so all instances share it; it turns true once voice has been detected in the current
	 * session.
	 */
	private static boolean isStart;

	/**
	 * Running sum and count (total) of the levels the handler has received, giving the average
	 * that each new level is compared with.
	 */
	private long sumSoundSize = 0;
	private int total = 0;
	private int soundlessCount = 0;
	private int soundCount = 0;
	private boolean hasSound = false;
 
	/**
	 * startRecord resets it to false and nothing in this class sets it true, so the completion
	 * listener fires only after a caller sets it.
	 */
	public boolean hasDown = false;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文对象
	 */
	public AudioRecordHelper(Context context, Button btn_Speech) {
		this.context = context;
		this.btn_Speech = btn_Speech;
		initAudioRecord();
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文对象
	 * @param frequence
	 *            录制频率
	 */
	public AudioRecordHelper(Context context, Button btn_Speech, int frequence) {
		this.frequence = frequence;
		this.context = context;
		this.btn_Speech = btn_Speech;
		initAudioRecord();

	}

	private void initAudioRecord() {
		if (bufferSize == 0) {// 计算录制最小buffer大小，只初始化一次
			bufferSize = AudioRecord.getMinBufferSize(frequence, channelConfig,
					audioEncoding);
		}
		// 构造AudioRecord
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence,
				channelConfig, audioEncoding, bufferSize);
	}

	// 判断手机SD卡是否插入
	private boolean checkSDCard() {
		String stare = Environment.getExternalStorageState();
		if (stare.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 开始录音
	 * 
	 * @param pcmFilePath
	 *            录音文件路径，扩展名会被替换为.spx
	 */
	public void startRecord(String pcmFilePath) {
		if (!checkSDCard()) {
			Toast.makeText(context, "请插入SDcard", Toast.LENGTH_LONG).show();
			return;
		}
		hasDown = false;
		start = System.currentTimeMillis();
		isStart = false;
		// The path must contain a '.', because lastIndexOf otherwise returns -1 and substring
		// throws; for example rec.pcm becomes rec.spx.
		String path = pcmFilePath.substring(0, pcmFilePath.lastIndexOf("."));
		spxFile = new File(path + ".spx");

		// 开启录制任务
		isRecording = true;
		// The empty file exists from the start, and the task deletes it if no frame ever reaches
		// the start threshold.
		FileUtils.CreatEmpityFile(spxFile.getAbsolutePath());
		sumSoundSize = 0;
		total = 0;
		soundlessCount = 0;
		soundCount = 0;
		hasSound = false;
		new RecordTask().execute();
	}

	// 录制任务
	private class RecordTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// record is null after a finished session released it, so a second startRecord
				// recreates it here.
				if (record == null) {
					initAudioRecord();
				}
				byte[] buffer = new byte[packagesize];
				record.startRecording();
				while (isRecording) {
					int bufferReadResult = record.read(buffer, 0, packagesize);
					// Half the bytes read, since each sample is two bytes.
					short[] sBuf = byteArrToShortArr(buffer, bufferReadResult / 2);
					double sumVolume = 0.0;
					for (int j = 0; j < bufferReadResult / 2; j++) {
						sumVolume += sBuf[j] * sBuf[j];
					}
					// Root of the summed squares divided by the byte count, which is twice the
					// sample count: 160 samples all of value 200 give 6,400,000 / 320 = 20,000,
					// whose root is about 141, above the start threshold of 100.
					int db = (int) Math.sqrt(sumVolume / bufferReadResult);
					if (db > 100 && !isStart) {// 录音开启条件
						isStart = true;
						nowTime = 300;
						// The encoder is created only at the first loud frame, so quiet audio
						// before it is never written.
						speexEncoder = new SpeexEncoderByte(
								spxFile.getAbsolutePath(), bufferSize);
						speexEncoder.setRecording(true);
						new Thread(speexEncoder).start();
					}
					if (isStart) {
						
						speexEncoder.putData(sBuf, bufferReadResult / 2);
						
						long endtime = System.currentTimeMillis();
						// Elapsed time counts from start, not from detection, so if voice is first
						// detected well after 300 ms this holds on successive reads, sending one
						// message per read until nowTime catches up.
						if (endtime - start > nowTime) {
							nowTime += 300;// 每隔300ms获取一次分贝值，显示麦克风声量效果
							Message msg = new Message();
							msg.arg1 = db;
							handlerSpeech.sendMessage(msg);
						}
					}
				}
				if (speexEncoder != null) {
					speexEncoder.stop();
				}
				// Reached only after stopRecord clears isRecording, once the loop has finished its
				// current read.
				record.stop();
				record.release();
				record = null;
				if (!isStart) {// 没检测到声音就停止录制了，删掉空文件
					spxFile.delete();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				if (speexEncoder != null) {
					speexEncoder.stop();
				}
				releaseRecord();
			}
			return null;
		}
	}

	// 将接收的值(byte[])转化为short类型值
	private short[] byteArrToShortArr(byte[] byteValue, int size)
			throws Exception {
		short[] shortBuffer = new short[byteValue.length / 2];
		for (int i = 0; i < size; i++) {
			shortBuffer[i] = byteToShort(byteValue[i * 2],
					byteValue[(i * 2) + 1]);
		}
		return shortBuffer;
	}

	/* byte转化为short */
	private short byteToShort(byte b1, byte b2) {
		// Little-endian: b1 is the low byte and b2 the high byte, so 0x34 and 0x12 give 0x1234;
		// the 0xff masks stop sign extension.
		short shortl = (short) (b1 & 0xff);
		short shorth = (short) (b2 & 0xff);
		shorth = (short) (shorth << 8);
		return (short) (shortl | shorth);
	}

	/**
	 * Bound to the Looper of the thread that constructs the helper, and messages are handled
	 * there; because it changes the button's background, that thread has to be the UI thread.
	 */
	private Handler handlerSpeech = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;// 消息处理结果，是否成功
			int db = msg.arg1;
			// The mean is an integer mean of all levels so far: levels 90, 100 and 110 give 300 /
			// 3 = 100, and a new level of 130 then gives a sub of 30.
			sumSoundSize += db;// 分贝总值
			total += 1;// 统计刷新分贝次数

			// 算平均值
			long sound = sumSoundSize / total;

			// 算和平均值的差值
			long sub = (db - sound);

			// 可以按情况，调整四分之一
			if (sub > (sound / 4)) {
				// With a mean of 100, a sub of 30 exceeds 100 / 4 = 25, so the frame counts as
				// sound and the silence run resets.
				soundlessCount = 0;// 大于，就不是静音，清空静音计数
				hasSound = true;// 有声音
			} else {
				soundlessCount++;// 小于或等于，就是静音
			}

			// 音量超过平均值五分之一的连续次数大于2，才算有效录入
			if (sub > (sound / 5)) {
				// A sub of 30 also exceeds 20, and three such frames in a row set hasSound here as
				// well.
				soundCount++;
				if (soundCount > 2)
					hasSound = true;
			} else {
				soundCount = 0;// 不大于，清空有效计数
			}
			// 连续静音超过4次且录音段数足够时，通知语音动作完成
			if (soundlessCount > 4 && (total > 10 || (hasSound && total > 7))) {
				// Nothing resets the counters after firing, so the listener is called on every
				// message while these conditions hold.
				if (null != actionComplateListener&&hasDown){
					actionComplateListener.onRoleActionComplate();
				}
			}
			// 声量显示，一共划分了8层
			long yiwu = sound / 5;
			if (!isRecording) {// 已停止录音时恢复默认图标
				btn_Speech.setBackgroundResource(R.drawable.white_soundnormal);
				// Returning false passes the message on to the Handler's own handleMessage, which
				// is not overridden here.
				ret = false;
			} else if ((db - sound) < (yiwu)) {
				btn_Speech.setBackgroundResource(R.drawable.amp0);
			} else if ((db - sound) >= (yiwu) && (db - sound) < (yiwu * 2)) {
				btn_Speech.setBackgroundResource(R.drawable.amp1);
			} else if ((db - sound) >= (yiwu * 2) && (db - sound) < (yiwu * 3)) {
				btn_Speech.setBackgroundResource(R.drawable.amp2);
			} else if ((db - sound) >= (yiwu * 3) && (db - sound) < (yiwu * 4)) {
				btn_Speech.setBackgroundResource(R.drawable.amp3);
			} else if ((db - sound) >= (yiwu * 4) && (db - sound) < (yiwu * 5)) {
				btn_Speech.setBackgroundResource(R.drawable.amp4);
			} else if ((db - sound) >= (yiwu * 5) && (db - sound) < (yiwu * 6)) {
				btn_Speech.setBackgroundResource(R.drawable.amp5);
			} else if ((db - sound) >= (yiwu * 6) && (db - sound) < (yiwu * 7)) {
				btn_Speech.setBackgroundResource(R.drawable.amp6);
			} else {
				btn_Speech.setBackgroundResource(R.drawable.amp7);
			}
			return ret;
		}
	});

	// 设置语音动作完成事件
	public void setSoundComplateListener(soundComplateListener _actionComplateListener) {
		actionComplateListener = _actionComplateListener;
	}

	public interface soundComplateListener {
		void onRoleActionComplate();
	}

	public String getSpxRecordPath() {
		// Returns an empty string before the first recording has started.
		return spxFile != null ? spxFile.getAbsolutePath() : "";
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void stopRecord() {
		// Only signals the task; stopping and releasing happen on the background thread after its
		// loop exits.
		isRecording = false;
		end = System.currentTimeMillis();
	}

	public long getMills() {
		// Milliseconds from startRecord to stopRecord; it is meaningful only after stopRecord, the
		// only place end is set.
		return end - start;
	}

	public void releaseRecord() {

		try {
			if (record != null) {
				record.release(); // 回收资源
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
