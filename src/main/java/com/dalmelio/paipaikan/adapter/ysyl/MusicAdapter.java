/*
 * Binds each music JSON object to a reused row with an image and the song's name, singer and
 * album. getView keeps the row's child views in a ViewCache stored as its tag. It reads the three
 * texts behind has() checks, so absent keys become empty strings instead of throwing. The image
 * view, the object and the key musicImg are handed to initImage from BaseImageAdapter.
 */
package com.dalmelio.paipaikan.adapter.ysyl;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAdapter  extends BaseImageAdapter{

	public MusicAdapter(Context context, JSONArray data,AdapterView<?> adapterView) {
		super(context,data, adapterView);
	}
	/**
	 * Holds the row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewCache {
		TextView musicAlbum_tv,musicName_tv,musicSinger_tv;
		ImageView musicImg_iv;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		JSONObject musicJobj = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ysyl_music_list_item, null);
			viewCache = new ViewCache();
			viewCache.musicAlbum_tv = (TextView) convertView.findViewById(R.id.musicAlbum_tv);
			viewCache.musicImg_iv = (ImageView) convertView.findViewById(R.id.musicImg_iv);
			viewCache.musicName_tv = (TextView) convertView.findViewById(R.id.musicName_tv);
			viewCache.musicSinger_tv = (TextView) convertView.findViewById(R.id.musicSinger_tv);
			convertView.setTag(viewCache);
		}else {
			viewCache = (ViewCache) convertView.getTag();
		}
		try {
			// A failed read here skips to the catch and leaves the row's image and texts as they
			// were.
			musicJobj = data.getJSONObject(position);
			String musicName = "",musicSinger = "",musicAlbum = "";
			if (musicJobj.has("musicName")) {
				musicName = musicJobj.getString("musicName");
			}
			if (musicJobj.has("musicSinger")) {
				musicSinger = musicJobj.getString("musicSinger");
			}
			if (musicJobj.has("musicAlbum")) {
				musicAlbum = musicJobj.getString("musicAlbum");
			}
			//初始化图片
			initImage(position, viewCache.musicImg_iv,musicJobj, "musicImg");
			
			// Empty values clear the view, so a reused row shows no text from its previous item.
			if (!TextUtils.isEmpty(musicSinger)) {
				// The label prefix is added only for a non-empty value, so an empty singer or
				// album never shows a bare label.
				viewCache.musicSinger_tv.setText("演唱："+musicSinger);
			} else {
				viewCache.musicSinger_tv.setText("");
			}
			if (!TextUtils.isEmpty(musicAlbum)) {
				viewCache.musicAlbum_tv.setText("专辑："+musicAlbum);
			} else {
				viewCache.musicAlbum_tv.setText("");
			}
			if (!TextUtils.isEmpty(musicName)) {
				viewCache.musicName_tv.setText(musicName);
			} else {
				viewCache.musicName_tv.setText("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
