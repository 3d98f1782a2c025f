/*
 * Binds a JSON array of chat messages to list rows. Each row shows either the current user's side
 * (ask) or the peer's side (answer), as text, an image or a speex audio clip. getView wires the
 * click and long-click listeners once per inflated view. Each bind then writes a tag string on the
 * visible side layout, and those listeners parse it to learn the row's kind, index and payload.
 * updateData and addData both run setDateShow, which sets the showTime flags that decide whether
 * getView shows a timestamp header. One SpxPlayer and prePlayPos are shared by all rows, and a
 * long-press delete goes through MsgsDao and then reloads via updateLetter.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.encode.SpxPlayer;
import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.dao.MsgsDao;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.image.ImageShowActivity;
import com.dalmelio.paipaikan.page.position.PositionsHistoryOneUserActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.task.DownLoadFileTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterAdapter extends BaseImageAdapter {
	
	/**
	 * Id of the other party, used by the peer avatar click and as the second key when updateLetter
	 * reloads messages from MsgsDao.
	 */
	private String peerTarget;
	
	/**
	 * Copied into every peer row's JSON under the key "peerImgUrl" so initImage can read the peer
	 * avatar from the item like any other field.
	 */
	private String peerImgUrl;

	private MsgsDao msgsDao;
	
	/**
	 * Created on the first image tap and then reused; each tap only overwrites its "imgPath" extra
	 * before starting the activity.
	 */
	private Intent imgIntent;
	
	/**
	 * Set once at construction from the stored profile; stays null when the profile is absent,
	 * empty, unparsable or has no "imagePath", and then own-side avatars are never loaded.
	 */
	private String currUserImg;
	
	private SpxPlayer spxPlayer;
	
	/**
	 * Row index of the clip started last, shared by both sides; it starts at 0 and decides whether
	 * a tap stops playback or switches clips.
	 */
	private int prePlayPos;
	
	public LetterAdapter(Context context, JSONArray data, AdapterView<?> adapterView,String peerTarget,String peerImgUrl,MsgsDao msgsDao){
		super(context, data, adapterView);
		this.setWH(globalApplication.screenWPx / 3, globalApplication.screenHPx / 3);
		this.peerTarget = peerTarget;
		this.peerImgUrl = peerImgUrl;
		this.msgsDao = msgsDao;
		// Runs after super so the base class state is ready, and before any getView call so
		// currUserImg is known when the first row binds.
		this.initDataFromClient();
	}
	
	/**
	 * Reads the "personInfo" string from the application store and keeps only its "imagePath"; a
	 * JSON error is printed and swallowed, leaving currUserImg unchanged.
	 */
	private void initDataFromClient(){
		String personInfoStr = globalApplication.getByStore("personInfo");
		if (!TextUtils.isEmpty(personInfoStr)) {
			try {
				JSONObject personInfoJobj = new JSONObject(personInfoStr);
				if (personInfoJobj.has("imagePath")) {
					this.currUserImg = personInfoJobj.getString("imagePath");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * A new view gets its children looked up and its listeners attached once; a recycled view
	 * reuses both through the ViewCache in its tag. Only the content, visibility and tag strings
	 * below change per row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewCache viewCache;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.position_private_letter_item, null);
			
			viewCache.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			
			viewCache.ask_tv = (TextView) convertView.findViewById(R.id.ask_tv);
			viewCache.answer_tv = (TextView) convertView.findViewById(R.id.answer_tv);
			
			viewCache.ask_layout = (LinearLayout) convertView.findViewById(R.id.ask_layout);
			viewCache.ask_layout.setClickable(true);
			viewCache.ask_layout.setLongClickable(true);
			
			viewCache.answer_layout = (LinearLayout) convertView.findViewById(R.id.answer_layout);
			viewCache.answer_layout.setClickable(true);
			viewCache.answer_layout.setLongClickable(true);
			
			viewCache.ask_user = (ImageView) convertView.findViewById(R.id.ask_user);
			viewCache.answer_user = (ImageView) convertView.findViewById(R.id.answer_user);
			viewCache.answer_send_img = (ImageView) convertView.findViewById(R.id.answer_send_img);
			viewCache.ask_send_audio = (ImageView) convertView.findViewById(R.id.ask_send_audio);
			viewCache.answer_send_audio = (ImageView) convertView.findViewById(R.id.answer_send_audio);
			viewCache.ask_send_img = (ImageView) convertView.findViewById(R.id.ask_send_img);
			viewCache.ask_send_img_layout = (RelativeLayout) convertView.findViewById(R.id.ask_send_img_layout);
			viewCache.ask_send_img_progress = (ProgressBar) convertView.findViewById(R.id.ask_send_img_progress);
			viewCache.answer_send_img_layout = (RelativeLayout) convertView.findViewById(R.id.answer_send_img_layout);
			viewCache.answer_send_img_progress = (ProgressBar) convertView.findViewById(R.id.answer_send_img_progress);
			viewCache.answer_send_audio_time = (TextView) convertView.findViewById(R.id.answer_send_audio_time);
			viewCache.answer_send_audio_layout = (RelativeLayout) convertView.findViewById(R.id.answer_send_audio_layout);
			viewCache.ask_send_audio_time = (TextView) convertView.findViewById(R.id.ask_send_audio_time);
			viewCache.ask_send_audio_layout = (RelativeLayout) convertView.findViewById(R.id.ask_send_audio_layout);
			
			// Opens the history screen for the logged-in user, reading globalApplication.target at
			// tap time rather than from the row.
			viewCache.ask_user.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						JSONObject allJsonResult=new JSONObject();
						allJsonResult.put("target", globalApplication.target);
						
						Intent intent = new Intent(context, PositionsHistoryOneUserActivity.class);
						intent.putExtra("allJsonResult", allJsonResult.toString());
						context.startActivity(intent);
					}catch(JSONException e){
						Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
			
			
			// Same as the own avatar, but always for peerTarget, since every answer row belongs to
			// the peer.
			viewCache.answer_user.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						JSONObject allJsonResult=new JSONObject();
						allJsonResult.put("target", peerTarget);
						
						Intent intent = new Intent(context, PositionsHistoryOneUserActivity.class);
						intent.putExtra("allJsonResult", allJsonResult.toString());
						context.startActivity(intent);
					}catch(JSONException e){
						Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
			
			// Listeners are attached once, but recycled views get new tags, so every handler reads
			// the tag at tap time to act on the row now shown.
			final ViewCache cache = viewCache;
			// Layout tags have the form "<kind>_<position>_<payload>"
			viewCache.ask_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String tag = (String) cache.ask_layout.getTag();
					if(!TextUtils.isEmpty(tag)){
						String[] imfos = tag.split("_", 3);
						// The tag splits into at most three parts, so the payload may hold "_". The
						// middle part is the row index into data.
						if(imfos!=null&&imfos.length==3){
							// The payload here is a local file path written by the own-side image
							// bind.
							if("image".equals(imfos[0])){
								if(imgIntent==null){
									imgIntent = new Intent(context,ImageShowActivity.class);
								}
								imgIntent.putExtra("imgPath", imfos[2]);
								context.startActivity(imgIntent);
							}else if("audio".equals(imfos[0])){
								
								// The middle tag part is always a decimal row index because
								// getView builds it from position.
								final int currPos = Integer.parseInt(imfos[1]);
								// The icon is found inside the layout by its view tag, not by id.
								final ImageView askAudio_iv = (ImageView) cache.ask_layout.findViewWithTag("askAudio_iv");
								
								// Toggle rule: with row 4 playing, tapping row 4 stops it and
								// returns, while tapping row 7 stops row 4 and starts row 7. With
								// nothing playing, tapping row 4 again replays it.
								if(spxPlayer!=null&&spxPlayer.isPlaying()){
									spxPlayer.stop();
									if(currPos==prePlayPos){
										return;
									}
								}
								
								prePlayPos = currPos;
								
								// Own clips are played straight from the local filePath in the
								// tag, with no download.
								spxPlayer = new SpxPlayer(imfos[2], 8000);
								
								// The icon shows ask_speech5 while playing and goes back to
								// ask_speech4 when the player reports completion.
								spxPlayer.setSpxPlayComplateListener(new SpxPlayer.SpxPlayComplateListener() {
									@Override
									public void onSpxPlayComplate() {
										askAudio_iv.setImageResource(R.drawable.ask_speech4);
									}
								});
								askAudio_iv.setImageResource(R.drawable.ask_speech5);
								spxPlayer.startPlay();
									
							}else{
								// Text rows, and any other kind, pass the whole row JSON to
								// IntentUtil.startIntentBySkip; any failure, including a bad
								// index, is ignored.
								try{
									JSONObject item = data.getJSONObject(Integer.parseInt(imfos[1]));
									IntentUtil.startIntentBySkip(context, item.toString());
								}catch(Exception e){}
							}
						}
					}
				}
			});
			
			viewCache.answer_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String tag = (String) cache.answer_layout.getTag();
					if(!TextUtils.isEmpty(tag)){
						String[] imfos = tag.split("_", 3);
						if(imfos!=null&&imfos.length==3){
							if("image".equals(imfos[0])){
								if(imgIntent==null){
									imgIntent = new Intent(context,ImageShowActivity.class);
								}
								imgIntent.putExtra("imgPath", imfos[2]);
								context.startActivity(imgIntent);
							}else if("audio".equals(imfos[0])){
								
								final int currPos = Integer.parseInt(imfos[1]);
								final ImageView answerAudio_iv = (ImageView) cache.answer_layout.findViewWithTag("answerAudio_iv");
								
								if(spxPlayer!=null&&spxPlayer.isPlaying()){
									spxPlayer.stop();
									if(currPos==prePlayPos){
										return;
									}
								}
								
								prePlayPos = currPos;
								
								// For peer clips the payload is a server path. It is expanded to a
								// full URL, and the MD5 of that URL names the cached copy under
								// "/recommend/" relative to rootPath.
								String downLoadUrl = imfos[2];
								downLoadUrl = FunctionUtil.getImageUrl(context, globalApplication.serverUrl, downLoadUrl);
								final String spxFile = "/recommend/" + ComUtil.getMD5(downLoadUrl) + ".spx";
								// Play the cached file if present, otherwise download it first
								if (FileUtils.isFileExsit(globalApplication.rootPath + spxFile)) {
									
									spxPlayer = new SpxPlayer(globalApplication.rootPath + spxFile, 8000);
									spxPlayer.setSpxPlayComplateListener(new SpxPlayer.SpxPlayComplateListener() {
										@Override
										public void onSpxPlayComplate() {
											answerAudio_iv.setImageResource(R.drawable.ask_speech2);
										}
									});
									answerAudio_iv.setImageResource(R.drawable.ask_speech);
									spxPlayer.startPlay();
									
								}else{
									downLoadUrl += "&apikey=" + Constant.apikey + "&type="+"speech"+"&mobileType=android";
									// The download is given the relative name spxFile, and the
									// completion callback plays rootPath plus that same name. That
									// shared name is the only link between download and playback.
									DownLoadFileTask downLoadFileTask = new DownLoadFileTask(context, downLoadUrl, null, spxFile, false);
									downLoadFileTask.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {
										@Override
										public void loadComplete(String jsonResult) {
											
											// The player is created only when the download reports
											// completion, but prePlayPos was already updated at
											// the tap, so a second tap during the download counts
											// as the same row.
											spxPlayer = new SpxPlayer(globalApplication.rootPath + spxFile, 8000);
											spxPlayer.setSpxPlayComplateListener(new SpxPlayer.SpxPlayComplateListener() {
												@Override
												public void onSpxPlayComplate() {
													answerAudio_iv.setImageResource(R.drawable.ask_speech2);
												}
											});
											answerAudio_iv.setImageResource(R.drawable.ask_speech);
											spxPlayer.startPlay();
										}
									});
									downLoadFileTask.execute();
								}
								
							}else{
								// Same fallback as the own side: open the row's JSON through
								// IntentUtil and swallow any error.
								try{
									JSONObject item = data.getJSONObject(Integer.parseInt(imfos[1]));
									IntentUtil.startIntentBySkip(context, item.toString());
								}catch(Exception e){
								}
							}
						}
					}
				}
			});
			
			// Offers copy and delete. Copy puts the payload on the clipboard: message text, file
			// path or server path, depending on kind. Delete looks up the row's "innerId", removes
			// it through MsgsDao and reloads the list.
			viewCache.ask_layout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					String tag = (String) cache.ask_layout.getTag();
					if(!TextUtils.isEmpty(tag)){
						final String[] imfos = tag.split("_", 3);
						if(imfos!=null&&imfos.length==3){
							String[] items = { "复制", "删除"};
							AlertDialog.Builder builder = new AlertDialog.Builder(context)
									.setTitle("操作").setItems(items,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog, int which) {
													switch(which){
														case 0:
															ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
															cm.setText(imfos[2]);
															break;
														case 1:
															try{
																JSONObject jobj = data.getJSONObject(Integer.parseInt(imfos[1]));
																int innerId = jobj.getInt("innerId");
																msgsDao.delMsg(innerId);
																
																// Reloading replaces the whole data array, so the
																// row indices in every tag are rebuilt on the next
																// bind.
																updateLetter();
															}catch(JSONException e){
																e.printStackTrace();
															}
															break;
													}
												}
											});
							builder.create().show();
						}
					}
					// Returning true consumes the long press, even when the tag is empty, so a
					// normal click does not fire as well.
					return true;
				}
			});
			
			// Mirror of the own-side long press, reading the answer layout's tag instead.
			viewCache.answer_layout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					String tag = (String) cache.answer_layout.getTag();
					if(!TextUtils.isEmpty(tag)){
						final String[] imfos = tag.split("_", 3);
						if(imfos!=null&&imfos.length==3){
							String[] items = { "复制", "删除"};
							AlertDialog.Builder builder = new AlertDialog.Builder(context)
									.setTitle("操作").setItems(items,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog, int which) {
													switch(which){
														case 0:
															ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
															cm.setText(imfos[2]);
															break;
														case 1:
															try{
																JSONObject jobj = data.getJSONObject(Integer.parseInt(imfos[1]));
																int innerId = jobj.getInt("innerId");
																msgsDao.delMsg(innerId);
																
																updateLetter();
															}catch(JSONException e){
																e.printStackTrace();
															}
															break;
													}
												}
											});
							builder.create().show();
						}
					}
					return true;
				}
			});
			
			// Stores the holder so a recycled view skips the lookups and listener setup above.
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		try{
			JSONObject item = data.getJSONObject(position);
			
			// showTime is set by setDateShow; rows without the flag hide the header.
			boolean showTime = false;
			if(item.has("showTime")){
				showTime = item.getBoolean("showTime");
			}
			if(showTime){
				viewCache.time_tv.setVisibility(View.VISIBLE);
				String msgTime = item.getString("msgTime");
				// Characters 5 to 15 are kept, so a 19-character value shaped like yyyy-MM-dd
				// HH:mm:ss shows as MM-dd HH:mm; shorter strings are shown whole.
				if(msgTime.length()>16){
					viewCache.time_tv.setText(msgTime.subSequence(5, 16));
				}else{
					viewCache.time_tv.setText(msgTime);
				}
			}else{
				viewCache.time_tv.setVisibility(View.GONE);
			}
			
			String target = item.getString("target");
			int type = item.getInt("type");
			
			// A message whose target equals the logged-in user's is drawn on the ask side, and
			// anything else on the answer side. Both layouts are set every bind because the view
			// may have shown the other side before.
			if(globalApplication.target.equals(target)){
				viewCache.ask_layout.setVisibility(View.VISIBLE);
				viewCache.answer_layout.setVisibility(View.GONE);
				
				if(!TextUtils.isEmpty(currUserImg)){
					// The avatar path is written into the item so initImage can read it by key,
					// with the row position as its first argument.
					item.put("currUserImg", currUserImg);
					initImage(position,viewCache.ask_user, item, "currUserImg");
				}
				if(type==1){
					viewCache.ask_tv.setVisibility(View.VISIBLE);
					viewCache.ask_send_img_layout.setVisibility(View.GONE);
					viewCache.ask_send_audio_layout.setVisibility(View.GONE);
					viewCache.ask_tv.setText(item.getString("msgContent"));
					// The tag keeps the full message text, which long-press copy uses; since the
					// split allows three parts, underscores in the text stay in the payload.
					viewCache.ask_layout.setTag(new StringBuilder("text_").append(position).append("_").append(item.getString("msgContent")).toString());
				}else if(type==2){
					viewCache.ask_tv.setVisibility(View.GONE);
					viewCache.ask_send_img_layout.setVisibility(View.VISIBLE);
					viewCache.ask_send_audio_layout.setVisibility(View.GONE);
					
					String imagePath = item.getString("filePath");
					viewCache.ask_layout.setTag(new StringBuilder("image_").append(position).append("_").append(imagePath).toString());
					// Own images are decoded from the local file at full size; if the file is
					// gone, the default image is shown.
					if(FileUtils.isFileExsit(imagePath)){
						viewCache.ask_send_img.setImageBitmap(BitmapFactory.decodeFile(imagePath));
					}else{
						viewCache.ask_send_img.setImageResource(R.drawable.default_image);
					}
					
					// "uploading" is optional; when it is absent the progress bar is hidden.
					boolean uploading = false;
					if(item.has("uploading")){
						uploading = item.getBoolean("uploading");
					}
					if(uploading){
						viewCache.ask_send_img_progress.setVisibility(View.VISIBLE);
					}else{
						viewCache.ask_send_img_progress.setVisibility(View.GONE);
					}
				}else if(type==3){
					viewCache.ask_tv.setVisibility(View.GONE);
					viewCache.ask_send_img_layout.setVisibility(View.GONE);
					viewCache.ask_send_audio_layout.setVisibility(View.VISIBLE);
					
					// Duration defaults to "0" and gets an apostrophe appended, so "12" displays
					// as 12'.
					String audioTime = "0";
					if(item.has("audioTime")){
						audioTime = item.getString("audioTime");
					}
					audioTime = new StringBuilder(audioTime).append("'").toString();
					viewCache.ask_send_audio_time.setText(audioTime);
					
					// The payload is a local path, which the own-side click handler plays
					// directly.
					viewCache.ask_layout.setTag(new StringBuilder("audio_").append(position).append("_").append(item.getString("filePath")).toString());
				}
			}else{
				viewCache.ask_layout.setVisibility(View.GONE);
				viewCache.answer_layout.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(peerImgUrl)){
					item.put("peerImgUrl", peerImgUrl);
					// Peer images pass position*1000 and position*1000+1 to initImage: row 3 gives
					// 3000 for the avatar and 3001 for the picture.
					initImage(position*1000,viewCache.answer_user, item, "peerImgUrl");
				}
				if(type==1){
					viewCache.answer_tv.setVisibility(View.VISIBLE);
					viewCache.answer_send_img_layout.setVisibility(View.GONE);
					viewCache.answer_send_audio_layout.setVisibility(View.GONE);
					viewCache.answer_tv.setText(item.getString("msgContent"));
					viewCache.answer_layout.setTag(new StringBuilder("text_").append(position).append("_").append(item.getString("msgContent")).toString());
				}else if(type==2){
					viewCache.answer_tv.setVisibility(View.GONE);
					viewCache.answer_send_img_layout.setVisibility(View.VISIBLE);
					viewCache.answer_send_audio_layout.setVisibility(View.GONE);
					initImage(position*1000+1,viewCache.answer_send_img, item, "filePath");
					String imageUrl = item.getString("filePath");
					viewCache.answer_layout.setTag(new StringBuilder("image_").append(position).append("_").append(imageUrl).toString());
				}else if(type==3){
					viewCache.answer_tv.setVisibility(View.GONE);
					viewCache.answer_send_img_layout.setVisibility(View.GONE);
					viewCache.answer_send_audio_layout.setVisibility(View.VISIBLE);
					
					String audioTime = "0";
					if(item.has("audioTime")){
						audioTime = item.getString("audioTime");
					}
					
					audioTime = new StringBuilder(audioTime).append("'").toString();
					viewCache.answer_send_audio_time.setText(audioTime);
					
					// Unlike the own side, this payload is a server path, which the click handler
					// turns into a URL and caches locally before playing.
					viewCache.answer_layout.setTag(new StringBuilder("audio_").append(position).append("_").append(item.getString("filePath")).toString());
				}
			}
		}catch (JSONException e) {
			// A missing required key such as target, type, msgContent or filePath stops binding at
			// that point, leaving the rest of the row as last set.
			e.printStackTrace();
		}
		return convertView;
	}
	
	
	/**
	 * Reloads this conversation from MsgsDao.getTopMsgs with the arguments 1 and 100, passes it
	 * through updateData and scrolls to the last row.
	 */
	private void updateLetter(){
		updateData(msgsDao.getTopMsgs(globalApplication.target, peerTarget, 1, 100));
		adapterView.setSelection(getCount() - 1);
	}
	
	/**
	 * Recomputes timestamp flags from index 0 over the whole array before handing it to the base
	 * class.
	 */
	@Override
	public void updateData(JSONArray data) {
		JSONArray items = setDateShow(data, 0);
		super.updateData(items);
	}
	
	/**
	 * Appends new messages to the current array, then flags only the new range. For example, with
	 * 20 rows and 5 new ones, updateIndex is 20, so setDateShow looks back from 20 for the last
	 * shown time and checks rows 20 to 24. A null newData does nothing.
	 */
	@Override
	public void addData(JSONArray newData){
		if(newData!=null){
			int updateIndex = 0;
			if(this.data!=null){
				updateIndex = this.data.length();
			}
			
			JSONArray data = this.getData();
			if(data==null){
				data = new JSONArray();
			}
			
			for(int i=0;i<newData.length();i++){
				try{
					// A non-object entry in newData is skipped silently.
					data.put(newData.getJSONObject(i));
				}catch(JSONException e){}
			}
			
			super.updateData(setDateShow(data, updateIndex));
		}
	}
	
	// Marks messages whose time is more than two minutes after the last shown time
	private JSONArray setDateShow(JSONArray data,int index){
		// Returns the array untouched when it is null or index is past its last element.
		if(data!=null&&data.length()-1>=index){
			long preShowTime = 0;
			// When resuming at a later index, the latest earlier row already flagged sets the
			// baseline. If none is found, preShowTime stays 0, so any parseable time that is not
			// near the epoch gets a header.
			if(index>0){
				for(int i=index;i>=0;i--){
					try{
						JSONObject jobj = data.getJSONObject(i);
						if(jobj.has("showTime")&&jobj.getBoolean("showTime")){
							preShowTime = DateUtil.stringToDate(jobj.getString("msgTime")).getTime();
							break;
						}
					}catch(JSONException e){}
				}
			}
			// Row 0 always shows its time. Other rows show it only when strictly more than 120000
			// ms after the last shown time, not the previous message: 10:00, 10:01 and 10:03:30
			// flag the first and third, and exactly 10:02:00 would not. Rows with an empty msgTime
			// are never flagged, and existing true flags are never cleared.
			for(int i = index;i<data.length();i++){
				try{
					JSONObject jobj = data.getJSONObject(i);
					String msgTime = jobj.getString("msgTime");
					if(!TextUtils.isEmpty(msgTime)){
						if(i==0){
							preShowTime = DateUtil.stringToDate(msgTime).getTime();
							jobj.put("showTime", true);
						}else{
							long currTime = DateUtil.stringToDate(msgTime).getTime();
							if((currTime-preShowTime)>2*60*1000){
								preShowTime = currTime;
								jobj.put("showTime", true);
							}
						}
					}
				}catch(JSONException e){}
			}
		}
		return data;
	}
	
	
	/**
	 * Holds the child views found once per inflated row; it is kept as the row view's tag and
	 * captured by the listeners.
	 */
	class ViewCache{
		public TextView time_tv;
		public TextView ask_tv;
		public TextView answer_tv;
		public LinearLayout ask_layout;
		public LinearLayout answer_layout;
		public ImageView ask_user;
		public ImageView answer_user;
		public ImageView ask_send_img;
		public ImageView answer_send_img;
		public ImageView ask_send_audio;
		public ImageView answer_send_audio;
		public RelativeLayout ask_send_img_layout;
		public ProgressBar ask_send_img_progress;
		public RelativeLayout answer_send_img_layout;
		public ProgressBar answer_send_img_progress;
		public TextView answer_send_audio_time;
		public RelativeLayout answer_send_audio_layout;
		public TextView ask_send_audio_time;
		public RelativeLayout ask_send_audio_layout;
	}
	
	

}
