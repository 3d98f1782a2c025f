package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.encode.SpxPlayer;
import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.image.ImageShowActivity;
import com.dalmelio.paipaikan.page.position.PositionDetailActivity;
import com.dalmelio.paipaikan.page.position.PositionsHistoryOneUserActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.vo.PositionVO;
import com.dalmelio.task.DownLoadFileTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @功能描述 帖子列表适配器
 *
 */
public class PositionAdapter extends BaseImageAdapter{

	/**
	 * spx播放器
	 */
	private SpxPlayer spxPlayer;
	
	/**
	 * Everything goes to the base adapter; data is the array getView reads by position.
	 */
	public PositionAdapter(Context context, JSONArray data,AdapterView<?> adapterView) {
		super(context, data,adapterView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.positions_history_item, null);
			viewCache.userImg_iv = (ImageView)convertView.findViewById(R.id.userImg_iv);
			viewCache.appImg_iv = (ImageView)convertView.findViewById(R.id.appImg_iv);
			viewCache.placeDesc_tv = (TextView)convertView.findViewById(R.id.placeDesc_tv);
			viewCache.audioIV  = (TextView)convertView.findViewById(R.id.audioIV);
			viewCache.audio_layout = (RelativeLayout)convertView.findViewById(R.id.audio_layout);
			
			viewCache.zf_tv = (TextView)convertView.findViewById(R.id.zf_tv);
			viewCache.zfImg1_iv = (ImageView)convertView.findViewById(R.id.zfImg1_iv);
			viewCache.zfAudioIV = (TextView)convertView.findViewById(R.id.zfAudioIV);
			viewCache.zfAudio_layout = (RelativeLayout)convertView.findViewById(R.id.zfAudio_layout);
			viewCache.zf_layout = (LinearLayout)convertView.findViewById(R.id.zf_layout);
			viewCache.detailTime_tv = (TextView)convertView.findViewById(R.id.detailTime_tv);
			viewCache.from_tv = (TextView)convertView.findViewById(R.id.from_tv);
			viewCache.count_tv = (TextView)convertView.findViewById(R.id.count_tv);
			viewCache.placeTitle_tv = (TextView)convertView.findViewById(R.id.placeTitle_tv);
			viewCache.img1_iv = (ImageView)convertView.findViewById(R.id.img1_iv);
			viewCache.place_iv = (ImageView)convertView.findViewById(R.id.place_iv);
			// The listeners below are created only for a freshly inflated row and survive its
			// reuse for other positions, so they read the captured cache's tags when clicked
			// rather than any value from this call.
			final ViewCache cache = viewCache;
			
			viewCache.zf_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						// The tag holds the whole item's JSON string, written at the end of
						// getView only when the forwarded block is visible; a missing or
						// non-positive zfId shows an error toast instead of opening the detail
						// page with innerId.
						JSONObject item = new JSONObject(cache.zf_layout.getTag().toString());
						int zfId = item.has("zfId") ? item.getInt("zfId") : 0;
						if(zfId <= 0){
							Toast.makeText(context, "数据获取出错", Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject allJsonResult = new JSONObject();
						allJsonResult.put("innerId", zfId);
						
						Intent intent = new Intent(context,PositionDetailActivity.class);
						intent.putExtra("allJsonResult", allJsonResult.toString());
						context.startActivity(intent);
					}catch (JSONException e) {
					}
				}
			});
			viewCache.audioIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is the audio path stored while binding; an empty or absent tag means
					// this row has no playable clip.
					String spxPath = (String)cache.audioIV.getTag();
					if(TextUtils.isEmpty(spxPath)){
						Toast.makeText(context, "声音路径出错", Toast.LENGTH_SHORT).show();
						return ;
					}
  				  	// Stopping first keeps at most one clip playing through the shared field.
  				  	if(spxPlayer != null && spxPlayer.isPlaying()){
  				  		spxPlayer.stop();
  				  	}
					// Paths under rootPath are local files played in place; any other path counts
					// as remote and is cached as rootPath/recommend/<MD5 of the path>.spx, so a
					// clip played once is read from disk on the next click.
					if(spxPath.startsWith(globalApplication.rootPath)){
						if(FileUtils.isFileExsit(spxPath)){
							spxPlayer = new SpxPlayer(spxPath,8000);
				  			spxPlayer.startPlay();
						}else{
							Toast.makeText(context, "声音路径出错", Toast.LENGTH_SHORT).show();
						}
					}else{
	  				  	String saveSpxPath = "recommend/"+ ComUtil.getMD5(spxPath) + ".spx";
	  				  	if(FileUtils.isFileExsit(globalApplication.rootPath+"/"+saveSpxPath)){
	  				  		spxPlayer = new SpxPlayer(globalApplication.rootPath+"/"+saveSpxPath,8000);
				  			spxPlayer.startPlay();
	  				  	}else{
	  				  		// No cached copy exists yet, so it is downloaded to saveSpxPath, which
	  				  		// is relative to rootPath, and played when done.
	  				  		downloadAndPlaySpx(spxPath,saveSpxPath);
	  				  	}
					}
				}
			});
			viewCache.img1_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// tag_first holds the image path stored while binding; without it the click
					// does nothing.
					Object imgPathObj = cache.img1_iv.getTag(R.id.tag_first);
					if(imgPathObj != null){
	  					Intent intent = new Intent(context,ImageShowActivity.class);
	  					intent.putExtra("imgPath", imgPathObj.toString()) ;
	  					context.startActivity(intent);
					}
				}
			});
			viewCache.zfImg1_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Object imgPathObj = cache.zfImg1_iv.getTag(R.id.tag_first);
					if(imgPathObj != null){
	  					Intent intent = new Intent(context,ImageShowActivity.class);
	  					intent.putExtra("imgPath", imgPathObj.toString()) ;
	  					context.startActivity(intent);
					}
				}
			});
			viewCache.userImg_iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// placeDesc_tv's tag carries the row position, rewritten on every bind; it
						// selects the item whose full JSON goes to the user's history page.
						int position = (Integer) cache.placeDesc_tv.getTag();
	  					Intent intent = new Intent(context,PositionsHistoryOneUserActivity.class);
	  					intent.putExtra("allJsonResult", data.getJSONObject(position).toString()) ;
	  					context.startActivity(intent);
					} catch (JSONException e) {
						Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
			// The cache travels as the row's tag, so a recycled convertView skips inflation,
			// lookups and listener setup.
			convertView.setTag(viewCache);
		}else{
			viewCache = (ViewCache)convertView.getTag();
		}
		JSONObject item = null;
		// Each field defaults to an empty string when its key is absent.
		String content = null,place=null,filesStr=null,date=null,time=null,fromTips=null
				,tailTips=null,ZfTips=null,zfFileStr=null,nickName=null;
		try {
			item = data.getJSONObject(position);
			viewCache.placeDesc_tv.setTag(position);
			// Image IDs are position*1000 plus a slot (1 avatar, 2 post image, 3 app image, 4
			// forwarded image), so every image in a row gets its own ID; row 7 uses 7001 to 7004.
			initImage(position * 1000 + 1, viewCache.userImg_iv, item, "userImageUrl");
			content = item.has("content") ? item.getString("content") : "";
			place = item.has("place") ? item.getString("place") : "";
			filesStr = item.has("filesStr") ? item.getString("filesStr") : "";
			date = item.has("date") ? item.getString("date") : "";
			time = item.has("time") ? item.getString("time") : "";
			fromTips = item.has("fromTips") ? item.getString("fromTips") : "";
			tailTips = item.has("tailTips") ? item.getString("tailTips") : "";
			ZfTips = item.has("zfTips") ? item.getString("zfTips") : "";
			zfFileStr = item.has("zfFileStr") ? item.getString("zfFileStr") : "";
			nickName = item.has("nickName") ? item.getString("nickName") : "";
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// PositionVO.getDesc merges content and place into the text that setTextClick turns into
		// links.
		setTextClick(viewCache.placeDesc_tv,PositionVO.getDesc(content, place));
		// INVISIBLE rather than GONE keeps the place icon's space in the layout.
		if(!TextUtils.isEmpty(place)){
			viewCache.place_iv.setVisibility(View.VISIBLE);
		}else{
			viewCache.place_iv.setVisibility(View.INVISIBLE);
		}
		if(!TextUtils.isEmpty(filesStr)){
			try {
				// filesStr is itself a JSON string with optional imagePath, audioPath and
				// audioTime keys; a parse failure is caught and changes no visibility.
				JSONObject filesJobj = new JSONObject(filesStr);
				if(filesJobj.has("imagePath")){
					viewCache.img1_iv.setVisibility(View.VISIBLE);
					int imgPosition = position * 1000 + 2;
					initImage(imgPosition, viewCache.img1_iv, filesJobj, "imagePath");
					String imagePath = filesJobj.getString("imagePath");
					// Stored under tag_first so the click listener can open the full image.
					viewCache.img1_iv.setTag(R.id.tag_first,imagePath);
				}else{
					viewCache.img1_iv.setVisibility(View.GONE);
				}
				if(filesJobj.has("audioPath")){
					String audioTime = filesJobj.has("audioTime") ? filesJobj.getString("audioTime") : "";
					String audioPath = filesJobj.getString("audioPath");
					if(TextUtils.isEmpty(audioPath)){
						viewCache.audio_layout.setVisibility(View.GONE);
					}else{
						// A local clip is shown only if its file exists and is labelled with ″; a
						// remote clip is shown without a check, labelled with ', and fetched on
						// click.
						if(audioPath.startsWith(globalApplication.rootPath)){
							if(FileUtils.isFileExsit(audioPath)){
								viewCache.audio_layout.setVisibility(View.VISIBLE);
								viewCache.audioIV.setText(audioTime+"″");
								viewCache.audioIV.setTag(audioPath);
							}else{
								viewCache.audio_layout.setVisibility(View.GONE);
							}
						}else{
							viewCache.audio_layout.setVisibility(View.VISIBLE);
							viewCache.audioIV.setTag(audioPath);
							viewCache.audioIV.setText(audioTime+"'");
						}
					}
				}else{
					viewCache.audio_layout.setVisibility(View.GONE);
				}
			} catch (JSONException e1) {
			}
		}else{
			viewCache.img1_iv.setVisibility(View.GONE);
			viewCache.audio_layout.setVisibility(View.GONE);
		}
		int imgPosition = position * 1000 + 3;
		try {
			initImage(imgPosition, viewCache.appImg_iv, item, "appNumImagePath");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Drops the first five characters, so a value shaped YYYY-MM-DD shows as MM-DD; a value of
		// five characters or fewer is kept whole.
		if(date.length() > 5){
			date = date.substring(5);
		}
		viewCache.detailTime_tv.setText(date+" "+time);
		viewCache.from_tv.setText(fromTips);
		viewCache.count_tv.setText(tailTips);
		viewCache.placeTitle_tv.setText(nickName);
		
		// Forwarded text shows only when zfTips is non-empty and goes through the same link
		// handling as the main text.
		if(TextUtils.isEmpty(ZfTips)){
			viewCache.zf_tv.setVisibility(View.GONE);
		}else{
			viewCache.zf_tv.setVisibility(View.VISIBLE);
			setTextClick(viewCache.zf_tv,ZfTips);
		}
		if(!TextUtils.isEmpty(zfFileStr)){
			try {
				// Parsed exactly like filesStr, but fills the forwarded views and uses image slot
				// 4.
				JSONObject filesJobj = new JSONObject(zfFileStr);
				if(filesJobj.has("imagePath")){
					viewCache.zfImg1_iv.setVisibility(View.VISIBLE);
					imgPosition = position * 1000 + 4;
					initImage(imgPosition, viewCache.zfImg1_iv, filesJobj, "imagePath");
					String imagePath = filesJobj.getString("imagePath");
					viewCache.zfImg1_iv.setTag(R.id.tag_first,imagePath);
				}else{
					viewCache.zfImg1_iv.setVisibility(View.GONE);
				}
				if(filesJobj.has("audioPath")){
					String audioTime = filesJobj.has("audioTime") ? filesJobj.getString("audioTime") : "";
					String audioPath = filesJobj.getString("audioPath");
					if(TextUtils.isEmpty(audioPath)){
						viewCache.zfAudio_layout.setVisibility(View.GONE);
					}else{
						if(audioPath.startsWith(globalApplication.rootPath)){
							if(FileUtils.isFileExsit(audioPath)){
			  					viewCache.zfAudio_layout.setVisibility(View.VISIBLE);
			  					viewCache.zfAudioIV.setTag(audioPath);
								viewCache.zfAudioIV.setText(audioTime+"″");
							}else{
								viewCache.zfAudio_layout.setVisibility(View.GONE);
							}
						}else{
							viewCache.zfAudio_layout.setVisibility(View.VISIBLE);
							viewCache.zfAudioIV.setText(audioTime+"'");
							viewCache.zfAudioIV.setTag(audioPath);
						}
					}
				}else{
					viewCache.zfAudio_layout.setVisibility(View.GONE);
				}
			} catch (JSONException e1) {
			}
		}else{
			viewCache.zfImg1_iv.setVisibility(View.GONE);
			viewCache.zfAudio_layout.setVisibility(View.GONE);
		}
		// The forwarded block hides only when its text, image and clip are all GONE; otherwise it
		// shows and gets the item JSON that its click handler parses for zfId.
		if(viewCache.zfImg1_iv.getVisibility() == View.GONE 
				&& viewCache.zf_tv.getVisibility() == View.GONE
				&& viewCache.zfAudio_layout.getVisibility() == View.GONE
				){
			viewCache.zf_layout.setVisibility(View.GONE);
		}else{
			viewCache.zf_layout.setVisibility(View.VISIBLE);
			viewCache.zf_layout.setTag(item.toString());
		}
		return convertView;
	}
	
	/**
	 * @功能描述 获取帖子列表包含url的正则
	 * 
	 * @param content 原始内容
	 * @return 返回替换后的内容
	 */
	private String getUrlContent(String content){
		String tmp = content;
		// 获取@
		String regexStr = "@(.*?)(:|：|、|。|,|，| |\\z|//)";
		int flags = Pattern.DOTALL;
		Pattern regex = Pattern.compile(regexStr, flags);
		Matcher regexRes = regex.matcher(content);
		while (regexRes.find()) {
			String hrefName = regexRes.group(1);
			String href = "<a href='" + hrefName + "' >" + "@" + hrefName
					+ "</a>";
			// replaceAll wraps every occurrence at once, so a repeated name fails the contains
			// check instead of being wrapped twice; quote and quoteReplacement keep regex
			// characters in the name literal.
			if (!tmp.contains(href)) {
				tmp = tmp.replaceAll("@(" + Pattern.quote(hrefName) + ")", Matcher.quoteReplacement(href));
			}
		}
		
		// 获取http
		regexStr = "http://(.*?)(。|,|，| |\\z|//)";
		flags = Pattern.DOTALL;
		regex = Pattern.compile(regexStr, flags);
		regexRes = regex.matcher(tmp);
		while (regexRes.find()) {
			String hrefName = regexRes.group(1);
			String href = "<a href='http://" + hrefName + "'>http://" + hrefName
					+ "</a>";
			if(!tmp.contains(href)){
				tmp = tmp.replaceAll("http://"+Pattern.quote(hrefName), Matcher.quoteReplacement(href));
			}
		}
		return tmp;
	}
	
	/**
	 * @功能描述 文本添加跳转链接
	 * 
	 * @param textView 内容控件
	 * @param content 内容
	 */
	private void setTextClick(TextView textView,String content){
		// Html.fromHtml turns the anchors into URLSpans, which are then replaced by MyURLSpan so
		// clicks open in-app pages instead of URLSpan's own handling.
		String resultDesc = this.getUrlContent(content);
		textView.setText(Html.fromHtml(resultDesc));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// Resets the focusability that setting a movement method turns on.
		textView.setFocusable(false);
		CharSequence text = textView.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) textView.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans removes every copied span, including any formatting fromHtml produced, so
			// only the new MyURLSpans remain, each at its original start and end.
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(context,url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			textView.setText(style);
		}
	}
	
	/**
	 * Link span drawn blue with no underline; its click picks the target page from the URL text.
	 */
	private static class MyURLSpan extends ClickableSpan {
		  
		  private String mUrl;
		  private Context context;
		  
		  public MyURLSpan(Context context,String url) {
		   mUrl = url;
		   this.context = context;
		  }
		  
		  @Override
		  public void updateDrawState(TextPaint ds) {
		   ds.setColor(Color.BLUE);
		   ds.setUnderlineText(false);
		  }
		  
		  @Override
		  public void onClick(View widget) {
			  try {
				  	if(mUrl.startsWith("http://")){
				  		JSONObject allJsonResult = new JSONObject();
						 try {
							 allJsonResult.put("resultUrl", mUrl);
						 } catch (JSONException e) {
							 e.printStackTrace();
						 }
						 Intent intent = new Intent(context,WebPageActivity.class);
						 Bundle bundle = new Bundle();
						 bundle.putString("allJsonResult", allJsonResult.toString());
						 intent.putExtras(bundle);
						 context.startActivity(intent);
				  	}else{
				  		JSONObject allJsonResult = new JSONObject();
						allJsonResult.put("nickName", mUrl);
						Intent intent = new Intent(context,PositionsHistoryOneUserActivity.class);
						intent.putExtra("allJsonResult", allJsonResult.toString()) ;
						context.startActivity(intent);
				  	}
			  } catch (JSONException e) {
					Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
			  }
		  }
		 }
	
	/**
	 * @功能描述 下载并播放spx文件
	 * 
	 * @param spxUrl 网络路径
	 * @param saveSpxPath spx文件保存路径
	 */
	private void downloadAndPlaySpx(String spxUrl,String saveSpxPath){
		if(!spxUrl.startsWith("http://")){
			spxUrl = FunctionUtil.getImageUrl(context, globalApplication.serverUrl,spxUrl);
		}
		
		// The parameters are appended with &, so the URL must already carry a query string.
		spxUrl = spxUrl + "&apikey="+Constant.apikey + "&type=speech&mobileType=android";
		// 下载并播放spx文件
		final DownLoadFileTask downLoadFileTask = new DownLoadFileTask(context, spxUrl, null,saveSpxPath,false);
		downLoadFileTask.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {
			@Override
			public void loadComplete(String jsonResult) {
				// The player is built from the path the task reports and assigned to the shared
				// field, so a later click can stop it.
				spxPlayer = new SpxPlayer(downLoadFileTask.getDownLoadFilePath(),8000);
	  			spxPlayer.startPlay();
			}
		});
		downLoadFileTask.execute();
	}
	
	/**
	 * Holds one row's child views, found once at inflation and kept as the row's tag.
	 */
	private class ViewCache{
		ImageView userImg_iv = null;
		ImageView appImg_iv = null;
		TextView placeDesc_tv = null;
		TextView audioIV;
		RelativeLayout audio_layout;
		TextView zf_tv;
		ImageView zfImg1_iv;
		TextView zfAudioIV;
		RelativeLayout zfAudio_layout;
		LinearLayout zf_layout;
		TextView detailTime_tv = null;
  		TextView from_tv  = null;
  		TextView count_tv  = null;
  		TextView placeTitle_tv  = null;
  		ImageView img1_iv;
  		ImageView place_iv;
	}
}
