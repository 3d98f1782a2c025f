/*
 * Plays one video in a portrait-locked VideoView with a standard MediaController. The address
 * comes from the "vedioUrl" field of a "condition" object in the "allJsonResult" intent extra, and
 * it is parsed once in initPage before the URI is bound to the view. Playback starts in onStart.
 * onPause saves the position and releases the player, and onResume reopens mUri and seeks back.
 */
package com.dalmelio.paipaikan.page.tool;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoActivity extends BaseActivity {

    private VideoView mVideoView;
    /**
     * Milliseconds into the video at the last pause, or -1 when there is nothing to restore;
     * onResume sets it back to -1 after using it.
     */
    private int mPositionWhenPaused = -1;

    private MediaController mMediaController;
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_tool_playvideo);

        // 强制竖屏显示
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Order matters: initPage and setEvent both use mVideoView, which only getViewFromPage
        // assigns.
        getViewFromPage();
        initPage();
        setEvent();
    }

    @Override
    protected void getViewFromPage() {
        mVideoView = (VideoView) findViewById(R.id.videoview);
    }

    @Override
    protected void initPage() {
        super.initPage();

        // Runs first so that mUri is set before setVideoURI reads it.
        initData();

        // 设置多媒体控制器
        mVideoView.setVideoURI(mUri);
        mMediaController = new MediaController(this);
        mVideoView.setMediaController(mMediaController);
    }

    private void initData() {
        // The sample address stays in effect when the extra is present but its JSON cannot be
        // read, for example when "condition" is missing.
        String vedioUrl = globalApplication.serverUrl + "res/sample.mp4";
        String allJsonResult = getIntent().getStringExtra("allJsonResult");
        if (!TextUtils.isEmpty(allJsonResult)) {
            try {
                JSONObject obj = new JSONObject(allJsonResult);
                JSONObject messageItemObj = obj.getJSONObject("condition");
                vedioUrl = messageItemObj.getString("vedioUrl");
            } catch (JSONException e) {
                Toast.makeText(context, "失败了", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(vedioUrl)) {
                mUri = Uri.parse(vedioUrl);
            }
        }
    }

    @Override
    protected void setEvent() {
        // 错误监听
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false lets VideoView run its default error handling and then call the
                // completion listener.
                return false;
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // 播放完毕
            }
        });

        mVideoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 点击时读取当前播放位置
                mVideoView.getCurrentPosition();

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mVideoView.start();// 直接开始播放
    }

    @Override
    public void onPause() {
        // The position is read before stopPlayback, which releases the player and would lose it.
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        super.onPause();
        mVideoView.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPositionWhenPaused >= 0) {
            // stopPlayback in onPause released the player, so open the video again.
            mVideoView.setVideoURI(mUri);
            // For example, pausing 42000 ms in stores 42000, so the reopened video seeks there and
            // plays on.
            mVideoView.seekTo(mPositionWhenPaused);
            mVideoView.start();
            mPositionWhenPaused = -1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
