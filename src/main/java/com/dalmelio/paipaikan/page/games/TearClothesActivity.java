/*
 * Runs a tearing game whose TearClothesView gets a front and a back image from the "imageUrl" and
 * "backImagePath" fields of the "allJsonResult" intent extra, while a looping sound plays until
 * finish. Each image is cached under rootPath/cacheImage/ and named by the MD5 of its URL plus
 * ".png". A cached file goes to the view at once; otherwise DownLoadFileTask fetches it, and the
 * view gets the path only if the file exists afterwards. The two images load independently, and
 * showError keeps repeated failures to a single toast.
 */
package com.dalmelio.paipaikan.page.games;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.view.TearClothesView;
import com.dalmelio.task.DownLoadFileTask;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 撕的游戏
 * 
 */
public class TearClothesActivity extends BaseControlActivity {
	TearClothesView tearClothesView;
	Bitmap showBitmap;

	String hiddenImgPath = null;
	MediaPlayer speechEndPlayer = null;
	private boolean hasShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_tear_clothes);
		// The three setup steps are called directly in this order: views must be found before
		// initPage and setEvent use them.
		getViewFromPage();
		initPage();
		setEvent();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		tearClothesView = (TearClothesView) findViewById(R.id.tearClothes_view);
	}

	@Override
	protected void initPage() {
		titleStr = "脱衣服";
		super.initPage();

		// The looping sound starts when the page opens and runs until finish stops and releases
		// it.
		speechEndPlayer = MediaPlayer.create(this, R.raw.tuo);
		speechEndPlayer.setLooping(true);// 循环播放
		speechEndPlayer.start();

		try {
			Intent intent = getIntent();
			// Without this extra nothing is loaded and no error toast is shown.
			if (intent.hasExtra("allJsonResult")) {
				String allJsonResult = intent.getStringExtra("allJsonResult");
				JSONObject resObj = new JSONObject(allJsonResult);
				initData(resObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initData(JSONObject jobj) {
		// Missing keys become "", so the absence of either one leads to the error toast below.
		String showImgUrl = null;
		String hiddenImgUrl = null;
		try {
			if (jobj.has("imageUrl")) {
				showImgUrl = jobj.getString("imageUrl");
			} else {
				showImgUrl = "";
			}
			if (jobj.has("backImagePath")) {
				hiddenImgUrl = jobj.getString("backImagePath");
			} else {
				hiddenImgUrl = "";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(showImgUrl) && !TextUtils.isEmpty(hiddenImgUrl)) {
			// The same URL always maps to the same file, so a later visit reuses the cached image;
			// the same relative path goes to DownLoadFileTask, and the callback then looks for the
			// file at realName.
			String tmpImg = "/cacheImage/" + ComUtil.getMD5(showImgUrl)
					+ ".png";
			final String realName = globalApplication.rootPath + tmpImg;
			String tmpImg1 = "/cacheImage/" + ComUtil.getMD5(hiddenImgUrl)
					+ ".png";
			final String realName1 = globalApplication.rootPath + tmpImg1;

			final File file = new File(realName);
			if (file.exists()) {// 文件存在直接取
				tearClothesView.setFrontBitmaps(realName);
			} else {
				DownLoadFileTask downLoadFileTask = new DownLoadFileTask(
						context, showImgUrl, new HashMap<String, Object>(),
						tmpImg, true);
				downLoadFileTask
						.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {

							@Override
							public void loadComplete(String jsonResult) {
								// Success is decided by whether the file now exists, not by
								// jsonResult.
								if (file.exists()) {
									tearClothesView
											.setFrontBitmaps(realName);
								} else {
									showError();
								}
							}
						});
				downLoadFileTask.execute();
			}

			final File file1 = new File(realName1);
			if (file1.exists()) {// 文件存在直接取
				tearClothesView.setBackBitmaps(realName1);
			} else {
				DownLoadFileTask downLoadFileTask1 = new DownLoadFileTask(
						context, hiddenImgUrl, new HashMap<String, Object>(),
						tmpImg1, true);
				downLoadFileTask1
						.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {

							@Override
							public void loadComplete(String jsonResult) {
								if (file1.exists()) {
									tearClothesView
											.setBackBitmaps(realName1);
								} else {
									showError();
								}
							}
						});
				downLoadFileTask1.execute();
			}

		} else {
			// Reached when either image URL is empty.
			Toast.makeText(context, "初始化出错", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();
	}

	@Override
	public void finish() {
		// Stopping and releasing here ends the looping sound when the page closes.
		if (speechEndPlayer != null) {
			speechEndPlayer.stop();
			speechEndPlayer.release();
			speechEndPlayer = null;
		}
		super.finish();
	}

	private void showError() {
		// hasShow keeps this to one toast even when both downloads fail.
		if (!hasShow) {
			hasShow = true;
			Toast.makeText(context, "初始化出错", Toast.LENGTH_SHORT).show();
		}
	}
}
