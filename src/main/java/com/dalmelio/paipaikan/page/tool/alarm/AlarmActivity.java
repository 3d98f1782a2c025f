/*
 * Shows the ringing screen for one alarm. It reads the AlarmVO from the launching intent, plays
 * its ring sound in a loop and vibrates until the user stops or snoozes. onCreate runs
 * getViewFromPage, initPage and setEvent in that order, so the views exist before initData writes
 * the remark and before the listeners are attached. The player and vibrator fields are shared by
 * initPage, both button listeners and finish. Both buttons end in finish, which releases the
 * player and cancels the vibration. A one-shot alarm (non-empty date) is marked unavailable in the
 * database as soon as it is shown.
 */
package com.dalmelio.paipaikan.page.tool.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseActivity;
import com.dalmelio.paipaikan.service.AlarmReceiver;
import com.dalmelio.paipaikan.vo.AlarmVO;

public class AlarmActivity extends BaseActivity {

    private MediaPlayer mMediaPlayer = null;
    private Button pause_btn,// 暂停5分钟
            stop_btn;// 停止
    private TextView remark_tv;//闹钟描述

    private AlarmVO alarmVO = null;
    private AlarmManage alarmManage = null;
    /**
     * Looping window in milliseconds: onCompletion restarts the sound only while less than this 60
     * 000 ms has passed since startTime.
     */
    private long alarmTime = 60 * 1000;// 一分钟
    /**
     * Set when the player becomes ready: right after create() for resource ids, in onPrepared
     * otherwise. It is the reference point for alarmTime.
     */
    private long startTime = 0;
    private Vibrator vibrator = null;

    /* (non-Javadoc)
     * @see com.dalmelio.paipaikan.page.base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);
        isSetBg = false;
        // Views must be looked up first because initData, reached from initPage, writes into
        // remark_tv.
        getViewFromPage();
        initPage();
        setEvent();
    }

    @Override
    protected void initPage() {
        super.initPage();
        alarmManage = new AlarmManage(context);
        if (getIntent().hasExtra("alarmVO")) {//闹钟的基本信息
            alarmVO = (AlarmVO) getIntent().getSerializableExtra("alarmVO");
            // initData also stores a dated alarm as unavailable before the sound starts.
            initData(alarmVO);
        }


        /*实例化和加载音频文件*/
        mMediaPlayer = initMp3(alarmVO.ringPath);
        // initMp3 hands back a player already prepared by create() or prepare(), so start() is
        // called directly.
        mMediaPlayer.start(); //开始播放

        /*启用振动器*/
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Off 0 ms, on 400 ms, off 600 ms; repeating from index 1 loops the buzz and pause until
        // vibrator.cancel() in finish.
        vibrator.vibrate(new long[]{0, 400, 600}, 1);// 模式：等待、震动、停顿，从下标1开始重复
    }

    @Override
    protected void getViewFromPage() {
        pause_btn = (Button) findViewById(R.id.pause_btn);
        stop_btn = (Button) findViewById(R.id.stop_btn);
        remark_tv = (TextView) findViewById(R.id.remark_tv);
    }

    @Override
    protected void setEvent() {
        //停止
        stop_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a dated alarm is cancelled. The PendingIntent is rebuilt with the same
                // receiver class and request code innerId, so AlarmManager matches the registered
                // one; extras are not part of that match.
                if (!TextUtils.isEmpty(alarmVO.date)) {
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(context,
                            AlarmReceiver.class);
                    PendingIntent pi = PendingIntent.getBroadcast(context,
                            alarmVO.innerId, intent, 0);
                    am.cancel(pi);// 取消alarm
                }
                mMediaPlayer.stop();
                finish();
            }
        });
        //暂停 5min
        pause_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMediaPlayer.pause();
                // innerId acts here as both snooze counter and request code. Above 2 it becomes 0
                // and nothing is scheduled; 1 or 2 is incremented and a broadcast carrying the
                // updated alarmVO is set. For example, 1 becomes 2 and is snoozed, 3 becomes 0,
                // and 0 matches neither branch and just closes.
                if (alarmVO.innerId > 2) {// 加入次数判定
                    alarmVO.innerId = 0;
                } else if (alarmVO.innerId > 0 && alarmVO.innerId < 3) {
                    alarmVO.innerId++;
                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(context,
                            AlarmReceiver.class);
                    intent.putExtra("alarmVO", alarmVO);
                    PendingIntent pi = PendingIntent.getBroadcast(context,
                            alarmVO.innerId, intent, 0);
                    // RTC_WAKEUP uses wall-clock time and wakes the device; 5 * 60 * 1000 is 300
                    // 000 ms.
                    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                            + 5 * 60 * 1000, pi);// 稍后5分钟提醒
                }
                finish();
            }
        });
    }

    /*播放mp3*/
    private MediaPlayer initMp3(String musicPath) {

        MediaPlayer mMediaPlayer = null;
        // A path starting with a digit is parsed as a raw resource id with Integer.valueOf;
        // anything else is parsed as a URI.
        if (musicPath.matches("\\d.*")) {
            //加载资源id对应的音频文件
            mMediaPlayer = MediaPlayer.create(context,
                    Integer.valueOf(musicPath).intValue());
            // create() returns an already prepared player, so onPrepared is not called for it.
            startTime = System.currentTimeMillis();
        } else {
            //加载来自SD卡或者手机媒体库的音频文件
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(getApplication(), Uri.parse(musicPath));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        //配置播放器
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                startTime = System.currentTimeMillis();
            }

        });
        final MediaPlayer player = mMediaPlayer;
        // Each completion restarts playback only while inside alarmTime of startTime. A 20-second
        // sound finishes at 20 s and 40 s and restarts both times, then stops at 60 s, since 60
        // 000 is not below 60 000.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // 在播放完毕被回调
                // 播放完重新开始
                if (System.currentTimeMillis() - startTime < alarmTime) {
                    player.start();
                }
            }

        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer go on to call the completion listener after an
                // error.
                return false;
            }
        });
        //准备播放器
        try {
            getAssets().openFd("love");
            // Players from create() are already prepared, so only the URI branch needs prepare().
            if (!musicPath.matches("\\d.*")) {
                mMediaPlayer.prepare();// 准备
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mMediaPlayer;
    }


    @Override
    public void finish() {
        // Clearing the field after release makes a second finish call skip this block.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Without this, the repeating pattern would keep running after the screen closes.
        vibrator.cancel();
        super.finish();
    }

    private void initData(AlarmVO vo) {
        if (vo != null) {
            remark_tv.setText(vo.remark);
            if (!TextUtils.isEmpty(vo.date)) {// 单次提醒才能保存，需屏蔽掉已显示的闹钟
                vo.isAvailable = 0;
                alarmManage.alarmDao.update(vo);
            }
        }
    }
}
