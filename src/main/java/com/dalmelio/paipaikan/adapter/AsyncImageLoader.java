/*
 * Loads bitmaps by URL through a file cache on external storage, naming each file by
 * ComUtil.getMD5 of the URL. A cached file is decoded at once and returned; on a miss a new thread
 * downloads the file into the cache, decodes it scaled to the bounds, and posts the bitmap through
 * a Handler to the caller's ImageCallback. The Handler is created in loadBitmap, so that method
 * must be called on a thread with a Looper, and the callback runs on that thread. The cache folder
 * is cachePath under the external storage root unless setCacheImgPath changes it before loading.
 */
package com.dalmelio.paipaikan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalmelio.paipaikan.util.ComUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步下载图片显示
 */
@SuppressLint("HandlerLeak")
public class AsyncImageLoader
{
	/**
	 * Both bounds stay 0 with the one-argument constructor until setWH is called.
	 */
	private int reqWidth;//对图片压缩的最大宽度
	private int reqHeight;//对图片压缩的最大长度

	private String cacheImgPath;
	/**
	 * Appended straight to the external storage root path, which is why it starts with a slash.
	 */
	public static final String cachePath = "/yunzhuli/recommend";

	private Context context = null;

	/**
	 * Runs on the thread that called loadBitmap and gets back the tag passed in, so the caller can
	 * find the view that still wants the image.
	 */
	public interface ImageCallback
	{
		public void imageLoaded(Bitmap imageBitmap, String imageTag);
	}

	public interface ImageLoadComplate
	{
		public void onImageLoadComplate(Bitmap bitmap);
	}

	public AsyncImageLoader(Context context)
	{
		this.context = context;
		cacheImgPath = cachePath;
	}

	/**
	 * @param context
	 * @param width  图片最大宽度
	 * @param height 图片最大长度
	 */
	public AsyncImageLoader(Context context, int width, int height)
	{
		this.context = context;
		this.cacheImgPath = cachePath;
		this.reqWidth = width;
		this.reqHeight = height;
	}

	/**
	 * A download thread already running reads these fields only when it decodes, so it may use the
	 * new values.
	 */
	public void setWH(int width, int height)
	{
		reqWidth = width;
		reqHeight = height;
	}

	/**
	 * Both getImageFromSDcard and saveImageTOSDcard append this to the storage root, so it should
	 * start with a separator; files cached under an earlier folder are no longer found.
	 */
	public void setCacheImgPath(String cacheImgPath)
	{
		this.cacheImgPath = cacheImgPath;
	}

	/**下载图片并显示
	 * @param imageUrl
	 * @param imageTag
	 * @param imageCallback
	 * @return
	 */
	public Bitmap loadBitmap(final String imageUrl, final String imageTag,
			final ImageCallback imageCallback)
	{
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("http://"))
		{
			// The hashed URL is the cache file's base name, so one URL always maps to one file.
			final String encodeUrl = ComUtil.getMD5(imageUrl);
			File pngFile = getImageFromSDcard(encodeUrl);
			if (pngFile != null)
			{
				bitmap = decodeSampledBitmapFromFile(pngFile.toString(),
						reqWidth, reqHeight);
			} 
			else
			{
				// Bound to the caller's Looper; handleMessage passes msg.obj, the decoded bitmap,
				// to the callback on that thread.
				final Handler handler = new Handler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						imageCallback.imageLoaded((Bitmap) msg.obj, imageTag);
					}
				};
				// Network and file work run on a new thread for each cache miss, off the caller's
				// thread.
				new Thread()
				{
					public void run()
					{
						File imageFile = loadImageFromUrl(imageUrl, encodeUrl);
						// no file when external storage is unavailable
						if (imageFile == null)
						{
							return;
						}
						Bitmap bitmap = decodeSampledBitmapFromFile(imageFile
								.toString(), reqWidth, reqHeight);
						if (bitmap != null)
						{
							// The what value 0 is not read by handleMessage; the bitmap travels as
							// msg.obj.
							Message msg = handler.obtainMessage(0, bitmap);
							handler.sendMessage(msg);
						}
					}
				}.start();
			}
		}

		return bitmap;
	}

	/**
	 * Prepares the cache file first, then streams the HTTP body into it in 512-byte chunks. The
	 * result is null when storage is unavailable or the file could not be made.
	 */
	private File loadImageFromUrl(String imageUrl, String encodeUrl)
	{
		File saveImgFile = null;
		File imageFile = saveImageTOSDcard(encodeUrl);
		if (imageFile != null && imageFile.exists())
		{
			InputStream is = null;
			FileOutputStream fos = null;
			HttpURLConnection conn = null;
			boolean completed = false;
			try
			{
				fos = new FileOutputStream(imageFile);
				URL mImageUrl = new URL(imageUrl);
				conn = (HttpURLConnection) mImageUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				// The body is copied unless the server reports an empty body; an unknown length
				// is read until the stream ends.
				if (conn.getContentLength() != 0)
				{
					byte[] temp = new byte[512];
					for (int len = 0; (len = is.read(temp)) > 0;)
					{
						fos.write(temp, 0, len);
					}
				}
				completed = true;
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				// Streams are closed before the connection is dropped; a close failure is only
				// logged and leaves completed as it was.
				try
				{
					if (is != null)
						is.close();
					if (fos != null)
						fos.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				if (conn != null)
					conn.disconnect();
			}
			// Returned only when the copy completed; a failed copy is removed.
			if (completed)
				saveImgFile = imageFile;
			else
				imageFile.delete();
		}
		return saveImgFile;
	}

	/**
	 * Only prepares the target path <root><cacheImgPath>/<hash>.png, creating the folder if
	 * needed. The result is null when storage is not mounted or createNewFile throws. An existing
	 * file is kept, and FileOutputStream later truncates it.
	 */
	private File saveImageTOSDcard(String encodeUrl)
	{
		File pngFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			pngFile = null;
			File saveDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ cacheImgPath);

			if (!saveDir.exists())
			{
				// The result of mkdirs is ignored; if the folder is still missing, createNewFile
				// throws IOException and null is returned.
				saveDir.mkdirs();
			}
			pngFile = new File(saveDir, encodeUrl + ".png");
			if (!pngFile.exists())
			{
				pngFile.delete();
			}
			try
			{
				pngFile.createNewFile();
			} catch (IOException e)
			{
				pngFile = null;
			}
		}
		return pngFile;
	}

	/**
	 * Builds the same path as saveImageTOSDcard and returns the file only if it exists; an
	 * unmounted card counts as a miss.
	 */
	private File getImageFromSDcard(String encodeUrl)
	{
		File pngFile = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String imageUrl = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ cacheImgPath + "/" + encodeUrl + ".png";
			pngFile = new File(imageUrl);
			if (!pngFile.exists())
			{
				pngFile = null;
			}
		}
		return pngFile;
	}

	/**进行高频率的解析获得图片,可以返回一个经过压缩处理的图片
	 * @param filename
	 * @param reqWidth 图片最大宽度
	 * @param reqHeight 最大长度
	 * @return
	 */
	public static synchronized Bitmap decodeSampledBitmapFromFile(
			String filename, int reqWidth, int reqHeight)
	{
		// Decodes in two passes. With inJustDecodeBounds set, only outWidth and outHeight are
		// filled and no pixels are allocated; the second pass decodes at the computed sample size.
		// Static synchronized, so decodes from every loader run one at a time. A file that can't
		// be decoded gives null.
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**计算位图的压缩比
	 * @param options
	 * @param reqWidth  最大宽度
	 * @param reqHeight 最大长度
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight)
	{
		// Starts from the shorter side's ratio, then raises the sample until the pixel count fits
		// within twice the requested area. Example: 3000x1000 with a 200x200 bound gives
		// round(1000/200)=5, and the cap is 80000. 3000000/25=120000 and 3000000/36≈83333 both
		// exceed it, 3000000/49≈61224 does not, so the result is 7.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth)
		{
			if (width > height)
			{
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else
			{
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

			final float totalPixels = width * height;

			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
			{
				inSampleSize++;
			}

		}

		return inSampleSize;
	}
}
