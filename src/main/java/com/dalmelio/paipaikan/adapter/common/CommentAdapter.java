/*
 * Shows a JSON array of comments, each with a user image, header, tip text, send time and an
 * optional voice clip. Click listeners are attached once per inflated row and read values that
 * getView stores in view tags, so a recycled row acts on the entry it currently shows. Tapping the
 * clip stops any clip already playing, then plays a cached file named by the MD5 of the clip path,
 * or downloads that file first when it is absent. Tapping the user image opens
 * PositionsHistoryOneUserActivity with the entry's JSON. One SpxPlayer field is shared by every
 * row.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.encode.SpxPlayer;
import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.position.PositionsHistoryOneUserActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.task.DownLoadFileTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表适配器
 */
public class CommentAdapter extends BaseImageAdapter {

	public CommentAdapter(Context context, JSONArray data,
			AdapterView<?> adapterView) {
		super(context, data, adapterView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.positions_detail_comment_item, null);
			viewCache.userImg_iv = (ImageView) convertView
					.findViewById(R.id.userImg_iv);
			viewCache.commentTitle = (TextView) convertView
					.findViewById(R.id.commentTitle);
			viewCache.commentContent = (TextView) convertView
					.findViewById(R.id.commentContent);
			viewCache.commentTime = (TextView) convertView
					.findViewById(R.id.commentTime);

			viewCache.audio_layout = (RelativeLayout) convertView
					.findViewById(R.id.audio_layout);

			viewCache.audioIV = (TextView) convertView
					.findViewById(R.id.audioIV);

			// The listeners capture this cache and read its tags at click time, so they see
			// whatever the latest getView bound, not the row at inflation.
			final ViewCache cache = viewCache;

			// 点击播放声音
			viewCache.audioIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Set from "filesStr" in getView; a tag that was never set is null, which
					// isEmpty treats as empty and so the toast is shown.
					String audioPath = (String) cache.audioIV.getTag();
					if (TextUtils.isEmpty(audioPath)) {
						Toast.makeText(context, "声音路径出错", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (spxPlayer != null && spxPlayer.isPlaying()) {
							spxPlayer.stop();
						}

						// The cache name comes only from the clip path, so the same path reuses
						// the same file under rootPath/recommend.
						String saveSpxPath = "recommend/"
								+ ComUtil.getMD5(audioPath) + ".spx";
						if (FileUtils.isFileExsit(globalApplication.rootPath
								+ "/" + saveSpxPath)) {
							spxPlayer = new SpxPlayer(
									globalApplication.rootPath + "/"
											+ saveSpxPath, 8000);
							spxPlayer.startPlay();
						} else {
							downloadAndPlaySpx(audioPath, saveSpxPath);
						}
					}
				}
			});

			// 查看简介人名片
			viewCache.userImg_iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Reads the row position that getView stores under tag_first.
						int position = (Integer) cache.userImg_iv
								.getTag(R.id.tag_first);
						Intent intent = new Intent(context,
								PositionsHistoryOneUserActivity.class);
						// Passes the whole entry as JSON text under "allJsonResult"; an index with
						// no entry throws JSONException, which shows the toast.
						intent.putExtra("allJsonResult",
								data.getJSONObject(position).toString());

						context.startActivity(intent);
					} catch (JSONException e) {
						Toast.makeText(context, "获取信息出错", Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
					}
				}
			});

			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		try {
			JSONObject jobj = data.getJSONObject(position);

			this.initImage(position, viewCache.userImg_iv, jobj, null);
			// The position goes under tag_first for the image click handler to read.
			viewCache.userImg_iv.setTag(R.id.tag_first, position);

			// 标题
			String commentTitle = "";
			if (jobj.has("descHeader")) {
				commentTitle = jobj.getString("descHeader");
			}
			viewCache.commentTitle.setText(commentTitle);

			// 内容
			String commentContent = "";
			if (jobj.has("itemTips")) {
				commentContent = jobj.getString("itemTips");
			}
			viewCache.commentContent.setText(commentContent);

			// 发布时间
			String commentTime = "";
			if (jobj.has("sendTime")) {
				commentTime = jobj.getString("sendTime");
			}
			viewCache.commentTime.setText(commentTime);

			// 录音文件
			String filesStr = "";
			if (jobj.has("filesStr"))
				filesStr = jobj.getString("filesStr");

			// A missing or empty "filesStr" hides the whole audio area, so its click handler
			// cannot be reached for this row.
			if (TextUtils.isEmpty(filesStr)) {
				viewCache.audio_layout.setVisibility(View.GONE);
			} else {
				viewCache.audio_layout.setVisibility(View.VISIBLE);
				viewCache.audioIV.setTag(filesStr); // 先保存声音路径 filesStr
				String audioTime = "";
				if (jobj.has("audioTime"))
					audioTime = jobj.getString("audioTime");
				// The duration is shown with an apostrophe suffix, e.g. "12" shows as 12'; a
				// missing "audioTime" shows only the apostrophe.
				viewCache.audioIV.setText(audioTime + "'");
			}
		} catch (JSONException e) {
			// A JSON error is printed, and the fields bound before it keep their new values.
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewCache {
		ImageView userImg_iv;
		TextView commentTitle;
		TextView commentContent;
		TextView commentTime;
		RelativeLayout audio_layout;
		TextView audioIV;
	}

	/**
	 * Null until the first playback; each new clip replaces it.
	 */
	private SpxPlayer spxPlayer;

	/**
	 * 下载并播放录音
	 */
	private void downloadAndPlaySpx(final String spxUrl, final String saveSpxPath) {
		// The download URL is built from the server URL and clip path, then apikey, type=speech
		// and mobileType=android are appended as query parameters.
		final String imageUrl = FunctionUtil.getImageUrl(context,
				globalApplication.serverUrl, spxUrl);
		String url = imageUrl + "&apikey=" + Constant.apikey
				+ "&type=speech&mobileType=android";
		final DownLoadFileTask downLoadFileTask = new DownLoadFileTask(context,
				url, null, saveSpxPath, false);
		downLoadFileTask
				.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {

					@Override
					public void loadComplete(String jsonResult) {
						// Plays from the path the task reports, which is read only after the
						// download completes.
						spxPlayer = new SpxPlayer(downLoadFileTask.getDownLoadFilePath(), 8000);
						spxPlayer.startPlay();
					}
				});
		downLoadFileTask.execute();
	}
}
