/*
 * Scales, saves, loads and measures bitmaps, and fills an ImageView from a cached server image.
 * initImageView joins the others: it derives a cache file from the image URL and shows it through
 * getImageFromSDcard if it decodes. Otherwise it starts a DownLoadFileTask whose listener loads
 * the same file again when the task completes.
 */
package com.dalmelio.paipaikan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.task.DownLoadFileTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class BitmapUtil {

	/**
	 * Scales src so its longer side is size dip. A null src gives null.
	 */
	public static Bitmap createBitmapThumbnail(Context context, Bitmap src, int size) {
		if (src == null) {
			return null;
		}
		int px = ComUtil.convertDip2Px(context, size);
		// The longer side decides the scale: with px 200 and an 800x400 source, scale is 0.25 and
		// the result is 200x100. A smaller source is scaled up the same way.
		float scale = (float) px / Math.max(src.getWidth(), src.getHeight());
		// At least 1 pixel per side, since createScaledBitmap throws for a zero size: 1000x2
		// scaled to 100 px gives 0.2 high, which rounds to 0 and is kept as 1.
		int width = Math.max(1, Math.round(src.getWidth() * scale));
		int height = Math.max(1, Math.round(src.getHeight() * scale));
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Writes the bitmap as PNG to path, creating its folder first. A null bitmap writes nothing.
	 */
	public static void saveBitmapToSDcard(Context context, Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap decodeSampledBitmapFromFile(String file, int reqWidth, int reqHeight) {
		return AsyncImageLoader.decodeSampledBitmapFromFile(file, reqWidth, reqHeight);
	}

	/**
	 * Null when the file is missing or cannot be decoded.
	 */
	public static Bitmap getImageFromSDcard(String absolutePath) {
		return BitmapFactory.decodeFile(absolutePath);
	}

	/**
	 * {width, height} of a drawable resource, read without decoding its pixels.
	 */
	public static int[] getBitmapWidthHeight(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds the call returns null and only fills outWidth and outHeight.
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	public static void initImageView(Context context, String rootPath, String serverUrl, String path, ImageView iv) {
		initImageView(context, rootPath, serverUrl, path, iv, R.drawable.default_image);
	}

	/**
	 * Shows a server image in iv. The cached copy under rootPath/cacheImage is used when it
	 * decodes; otherwise iv shows defaultResId while the image is downloaded, and keeps it if the
	 * download gives nothing. The view's tag is left alone, since callers keep their own data there.
	 */
	public static void initImageView(Context context, String rootPath, String serverUrl, String path, final ImageView iv,
			int defaultResId) {
		String imageUrl = FunctionUtil.getImageUrl(context, serverUrl, path);
		// Same cache name as BaseImageAdapter, so both share the downloaded file.
		String cacheName = "/cacheImage/" + ComUtil.getMD5(imageUrl) + ".png";
		// The full path the listener reads later; the task itself is given only cacheName.
		final String realName = rootPath + cacheName;
		Bitmap bitmap = getImageFromSDcard(realName);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}
		iv.setImageResource(defaultResId);
		DownLoadFileTask task = new DownLoadFileTask(context, imageUrl, new HashMap<String, Object>(), cacheName, false);
		// The listener is set before execute, so it is in place however quickly the task finishes.
		task.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {
			@Override
			public void loadComplete(String result) {
				// The result string is not used. The download counts as done only if the cached
				// file now decodes; otherwise iv keeps defaultResId.
				Bitmap bitmap = getImageFromSDcard(realName);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
			}
		});
		task.execute();
	}
}
