/*
 * Lets the user write a comment on a share, made of text, an optional recorded voice clip and
 * tagged friends, and posts it to the server. initPage reads the intent extras: "allJsonResult"
 * pre-fills a reply to one user, and "shareId" selects the share being commented on. Pressing and
 * holding the audio button records a clip. The clip's path is kept in the button's tag and in
 * filesJobj, and a tap or long press then offers playback or deletion. Friends picked in
 * WeiboInviteActivity are appended to the text and merged into a JSON list on the EditText's tag
 * R.id.tag_second, which addShareComment sends as friendsStr. The recorder exists only between
 * onResume and onPause.
 */
package com.dalmelio.paipaikan.page.position;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.galranex.speex.encode.SpxPlayer;
import com.dalmelio.paipaikan.dialog.AudioDialog;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.page.common.WeiboInviteActivity;
import com.dalmelio.paipaikan.util.AudioRecordHelper2;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.task.SearchReqTask;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加评论
 */
public class PositionAddCommentActivity extends BaseControlActivity{
    
    /**
     * 选择好友
     */
    private final int SELECT_FRIENDS = 2;
    
    /**
     * Read from the "shareId" extra, which defaults to 0; a value of 0 or below only shows an
     * error toast.
     */
    private int shareId;
    
    private ImageView peerUserImg;
    
    private ImageButton together_ibtn;
    private ImageButton audio_ibtn;
    private EditText commentContent_et;
 
    /**
     * Created only in initPage when shareId is positive. The touch listener shows it while
     * recording, and the recorder's level callback updates it.
     */
    private AudioDialog audioToast;
    /**
     * A new helper is created in every onResume and released and set to null in onPause.
     */
    private AudioRecordHelper2 audioRecordHandHelper;
    /**
     * Kept between calls so that playSpx can stop the clip that is still playing before it starts
     * another.
     */
    private SpxPlayer spxPlayer;
    
    /**
     * After a recording with sound, this holds "audioPath" and "audioTime". Deleting a clip clears
     * only the button tag, but the submit button and addShareComment both re-check that the file
     * exists, so a deleted clip is never uploaded.
     */
    private JSONObject filesJobj = new JSONObject();
    private JSONArray togetherJarr = new JSONArray();
    
    /**
     * 单个评论
     */
    private boolean commentPluse = false;
    private String commentnickName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.positions_add_comment);
        getViewFromPage();
        initPage();
        setEvent();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The same 8000 is passed to SpxPlayer in playSpx, so recording and playback use one
        // setting.
        audioRecordHandHelper = new AudioRecordHelper2(context, 8000);
        audioRecordHandHelper.setSoundSizeListener(new AudioRecordHelper2.SoundSizeListener() {
            @Override
            public void onSoundSize(int voice) {
                // Forwards each level reading to the dialog so it can show the current loudness
                // while the button is held.
                audioToast.setVoice(voice);
            }
        });
    }
    
    @Override
        protected void onPause() {
            super.onPause();
            // Any recording in progress is stopped before the helper is released. The field is
            // then set to null, which makes the ACTION_UP handler's null check skip stopping it.
            if(audioRecordHandHelper.isRecording()){
                audioRecordHandHelper.stopRecord();
            }
            audioRecordHandHelper.releaseRecord();
            audioRecordHandHelper = null;
        }
    
    /**
     * 播放录音
     * @param auduiPath
     */
    private void playSpx(String auduiPath){
        // Only one clip plays at a time. A new player is built for each call, even when the same
        // file is played again.
        if(spxPlayer != null && spxPlayer.isPlaying()){
            spxPlayer.stop();
        }
        
        spxPlayer = new SpxPlayer(auduiPath,8000);
        spxPlayer.startPlay();
    }
    
    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        
        peerUserImg = (ImageView)findViewById(R.id.peerUserImg);
        
        together_ibtn = (ImageButton)findViewById(R.id.together_ibtn);
        audio_ibtn = (ImageButton)findViewById(R.id.audio_ibtn);
        commentContent_et = (EditText)findViewById(R.id.commentContent_et);
    }
    
    @Override
    protected void initPage() {
        titleStr = "分享评论";
        super.initPage();
        
        //打开输入框
        openSoftInput(commentContent_et);
        
        //再次评论
        String temp = getIntent().getStringExtra("allJsonResult");
        // An empty or missing extra means a new comment rather than a reply, and the text box
        // starts empty.
        if(!TextUtils.isEmpty(temp)){
            try {
                JSONObject allJsonResult = new JSONObject(temp);
                initView(allJsonResult);
                // This is set only if initView and the JSON parse both succeed; a malformed extra
                // leaves the page in new-comment mode.
                commentPluse = true;
                
                String imageUrl;
                // "imageUrl" is optional. When it is absent or empty, peerUserImg keeps the
                // visibility set in the layout.
                if(allJsonResult.has("imageUrl")){
                    imageUrl = allJsonResult.getString("imageUrl");
                }else{
                    imageUrl = "";
                }
                if(!TextUtils.isEmpty(imageUrl)){
                    peerUserImg.setVisibility(View.VISIBLE);
                    BitmapUtil.initImageView(context, globalApplication.rootPath, globalApplication.serverUrl, imageUrl, peerUserImg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        //评论信息
        shareId = getIntent().getIntExtra("shareId", 0);
        // The toast does not close the page, and audioToast is left unset in this case.
        if(shareId <= 0){
            Toast.makeText(context, "评论出错", Toast.LENGTH_SHORT).show();
        }else{
            audioToast = new AudioDialog(context);
        }
    }
    
    /**
     * 再次评论显示初始
     * @param jobj
     */
    private void initView(JSONObject jobj){
        // Builds a one-element friends array of {target, nickName, type:1}. It stores the array as
        // a string on tag R.id.tag_second, fills the box with "@" + nickName + ",", and moves the
        // cursor to the end; for nickName "abc" the text becomes "@abc,". If either key is
        // missing, the JSONException leaves the text and the tag untouched.
        try {
            String target,nickName;
            target = jobj.getString("target");
            nickName = jobj.getString("nickName");
            
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("target", target);
            item.put("nickName", nickName);
            item.put("type", 1);
            array.put(item);
            
            commentnickName = nickName;
            commentContent_et.setText("@"+nickName+",");
            commentContent_et.setSelection(commentContent_et.getText().length());
            // This tag is the friends list that onActivityResult later extends and addShareComment
            // sends as friendsStr.
            commentContent_et.setTag(R.id.tag_second,array.toString());
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void setEvent() {
        super.setEvent();
        
        setTopOperateEvent(1, "提交", new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The comment can be sent if it has text, an audio file that still exists, or
                // both. With empty text and a deleted clip, only the prompt toast is shown.
                String commentContent = commentContent_et.getText().toString();
                boolean hasAudio = false;
                if(filesJobj.has("audioPath")){
                    String audioPath = null;
                    try {
                        audioPath = filesJobj.getString("audioPath");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(FileUtils.isFileExsit(audioPath)){
                        hasAudio = true;
                    }
                }
                if(!TextUtils.isEmpty(commentContent) || hasAudio){
                    addShareComment(shareId,commentContent,togetherJarr,filesJobj);
                }else{
                    Toast.makeText(context, "请输入评论内容或语音", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        //一起
        together_ibtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The picker's result comes back to onActivityResult under the request code
                // SELECT_FRIENDS.
                Intent intent = new Intent(context,WeiboInviteActivity.class);
                intent.putExtra("topOption", 2);
                startActivityForResult(intent, SELECT_FRIENDS);
            }
        });
        
        //添加音频长按
        audio_ibtn.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View arg0) {
                // Acts only when the tag names an existing file. Returning true consumes the long
                // press, so the tap menu below does not also open.
                final Object audioPath = audio_ibtn.getTag();
                if(audioPath != null && FileUtils.isFileExsit(audioPath.toString())){
                    new AlertDialog.Builder(context).setNegativeButton("取消", null).setNeutralButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            // The tag is cleared first so that the next press records a new clip
                            // instead of being treated as an existing one.
                            audio_ibtn.setTag(null);
                            FileUtils.deleteFile(audioPath.toString());
                            audio_ibtn.setImageResource(R.drawable.audio);
                        }
                    }).setTitle("删除录音").show();
                }
                return true;
            }
        });
        
        //添加音频
        audio_ibtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With no clip saved, a tap does nothing here; recording is handled by the touch
                // listener below.
                final Object audioPath = audio_ibtn.getTag();
                if(audioPath != null && FileUtils.isFileExsit(audioPath.toString())){
                    final CharSequence[] items = {"播放录音","删除录音"};
                    new AlertDialog.Builder(context).setTitle("操作").setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == 0){
                                playSpx(audioPath.toString());
                            }else if(which == 1){
                                // Same deletion steps as the long-press dialog: clear the tag,
                                // delete the file, and restore the empty audio icon.
                                audio_ibtn.setTag(null);
                                FileUtils.deleteFile(audioPath.toString());
                                audio_ibtn.setImageResource(R.drawable.audio);
                            }
                        }
                    }).create().show();
                }
            }
        });
        
        //录音
        audio_ibtn.setOnTouchListener(new View.OnTouchListener() {
            // Remembers from ACTION_DOWN to ACTION_UP that the press began with a saved clip, so
            // ACTION_UP does not try to stop a recorder that never started.
            private boolean hasAudio;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Object audioPath = audio_ibtn.getTag();
                    // A press over a saved clip does not record, which leaves that press free to
                    // become a tap or a long press.
                    if(audioPath != null && FileUtils.isFileExsit(audioPath.toString())){
                        hasAudio = true;
                    }else{
                        audioToast.show();
                        // Each recording gets a new file name from the current time in
                        // milliseconds under rootPath/recommend. The path that gets stored is the
                        // one returned by getRecordPath.
                        String pcmFilePath = globalApplication.rootPath+"/recommend/"+System.currentTimeMillis()+".pcm";
                        audioRecordHandHelper.startRecord(pcmFilePath);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(!hasAudio){
                        audioToast.dismiss();
                        // The helper is null after onPause, and in that case the release ends with
                        // no stop call and nothing is saved.
                        if(audioRecordHandHelper != null){
                            audioRecordHandHelper.stopRecord();
                            // A clip is kept only when the helper detected sound. The tag and
                            // filesJobj then point to it, and the icon changes to show that a clip
                            // exists.
                            if(audioRecordHandHelper.isSound()){
                                audio_ibtn.setTag(audioRecordHandHelper.getRecordPath());
                                try {
                                    filesJobj.put("audioPath", audioRecordHandHelper.getRecordPath());
                                    filesJobj.put("audioTime", audioRecordHandHelper.getSecond());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                audio_ibtn.setImageResource(R.drawable.has_audio);
                            }else{
                                Toast.makeText(context, "没有声音，请按住说话", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else{
                        // Cleared here so the next press is judged again from the current tag.
                        hasAudio = false;
                    }
                    break;
                default:
                    break;
                }
                // Returning false lets the button go on handling the event itself, which is how
                // the tap and long-press listeners above still fire.
                return false;
            }
        });
    }
    
    /**
     * 添加分享评论
     * @param shareId
     * @param commentContent
     * @param togetherJarr
     * @param filesJobj
     */
    private void addShareComment(int shareId,String commentContent,JSONArray togetherJarr,JSONObject filesJobj){
        // Stays null unless filesJobj names an audio file that exists, in which case only the text
        // and fields are posted with no file.
        File audioFile = null;
        if(filesJobj != null && filesJobj.has("audioPath")){
            String audioPath = null;
            try {
                audioPath = filesJobj.getString("audioPath");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(FileUtils.isFileExsit(audioPath)){
                audioFile = new File(audioPath);
            }
        }
        
        HashMap<String,Object> accessParams = new HashMap<String, Object>();
        JSONObject condition = new JSONObject();
        try {
            condition.put("userName", globalApplication.username);
            condition.put("commentContent", commentContent);
            condition.put("togetherJarr", togetherJarr);
            condition.put("shareId", shareId);
            // The tag is null when no friend was picked or pre-filled. org.json's put removes the
            // key for a null value, so friendsStr is then left out of the request.
            condition.put("friendsStr",commentContent_et.getTag(R.id.tag_second));
            if(audioFile != null){
                // audioTime is sent only together with the file, since "audioTime" is read only
                // when audioFile was found.
                condition.put("audioTime", filesJobj.getString("audioTime"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject reqJson = globalApplication.getComReqJson("pubUserInfo", "", "", condition, "");
        try {
            // These two keys are added after getComReqJson builds the common request, so they are
            // set on the returned object.
            reqJson.put("reqWay", "addShareComment");
            reqJson.put("fileType", "audio");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accessParams.put("reqJson", reqJson.toString());
        
        // The optional audio file and the serialized reqJson are passed to SearchReqTask for
        // "common/netWrite.action".
        SearchReqTask searchReqTask = new SearchReqTask(context, "common/netWrite.action", audioFile, accessParams, true);
        searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

            @Override
            public void loadComplete(String jsonResult) {
                // An empty response does nothing, so the page stays open and the user can submit
                // again.
                if(!TextUtils.isEmpty(jsonResult)){
                    try {
                        JSONObject jobj = new JSONObject(jsonResult);
                        JSONObject jobj1 = new JSONObject(jobj.getString("resJson"));
                        // When "state" is true, the "commentAdd" flag is set on globalApplication,
                        // and the server's errorMsg, if any, replaces the success text before the
                        // page closes. A false state or any parse failure falls through to the
                        // error toast, and the page closes anyway.
                        if(jobj1.getBoolean("state")){
                            globalApplication.put("commentAdd", true);
                            String s = "评论成功";
                            if(jobj1.has("errorMsg")){
                                s = jobj1.getString("errorMsg");
                            }
                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                            
                            finish();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    Toast.makeText(context, "评论出错", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
        
        searchReqTask.execute();
    }
    
    /**
    * 打开软键盘
    * @param editText
    */
    private void openSoftInput(EditText editText){
        // Called from initPage, so the keyboard is requested for the comment box as the page
        // opens.
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 2);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick changes nothing.
        if(resultCode != Activity.RESULT_OK){
            return;
        }
        
        if(data != null && requestCode == SELECT_FRIENDS){
            String result = data.getStringExtra("result");
            
            if(!TextUtils.isEmpty(result)){
                // The picked result is appended after the current text, and the cursor is moved to
                // the end; for example, "@abc," followed by a result of " @def" becomes "@abc,
                // @def".
                commentContent_et.setText((commentContent_et.getText() == null ? "" : commentContent_et.getText())+result);
                Editable editable = commentContent_et.getText();
                commentContent_et.setSelection(editable != null ? editable.length() : 0);
                
                String friendsStr = (String)commentContent_et.getTag(R.id.tag_second);
                String newFriendsStr = data.getStringExtra("friendsStr");
                // With no existing list, the new list replaces the tag. Otherwise each new object
                // is appended, so a 1-entry reply list plus 2 picked friends gives 3 entries. A
                // parse failure leaves the tag as it was.
                if(TextUtils.isEmpty(friendsStr)){
                    commentContent_et.setTag(R.id.tag_second, newFriendsStr);
                }else{
                    try {
                        JSONArray friendsjarr = new JSONArray(friendsStr);
                        JSONArray newFriendsjarr = new JSONArray(newFriendsStr);
                        for(int i=0;i<newFriendsjarr.length();i++){
                            friendsjarr.put(newFriendsjarr.getJSONObject(i));
                        }
                        commentContent_et.setTag(R.id.tag_second, friendsjarr.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
