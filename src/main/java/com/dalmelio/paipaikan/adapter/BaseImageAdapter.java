/*
 * Base for JSON-row adapters that show an image. initImage resolves a row's image path to a URL
 * and shows the file from rootPath/cacheImage if it exists. Otherwise it starts a DownLoadFileTask
 * and, on completion, updates the view still tagged with that row's position. A URL with a
 * download in flight is marked with 1 in the GlobalApplication store, so repeated binds while
 * scrolling don't start it again; completion removes the mark.
 */
package com.dalmelio.paipaikan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.task.DownLoadFileTask;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseImageAdapter extends BaseJsonAdapter 
{
	protected AsyncImageLoader asyncImageLoader;
	protected boolean supportImage = true;
	/**
	 * Hides the same-named field of BaseJsonAdapter, which these constructors leave unset;
	 * initImage uses this one to find views by tag.
	 */
	protected AdapterView<?> adapterView;

	public BaseImageAdapter(Context context, JSONArray data,
			AdapterView<?> adapterView) {
		super(context, data);
		this.adapterView = adapterView;
		asyncImageLoader = new AsyncImageLoader(context);
	}

	/**
	 * @param context
	 * @param data
	 * @param adapterView
	 * @param width 图片最大宽度
	 * @param height 图片最大长度
	 */
	public BaseImageAdapter(Context context, JSONArray data,
			AdapterView<?> adapterView, int width, int height) {
		super(context, data);
		this.adapterView = adapterView;
		asyncImageLoader = new AsyncImageLoader(context, width, height);
	}

	public void setWH(int width,int height)
	{
		asyncImageLoader.setWH(width, height);
	}

	/**初始化图片，包括缓存和下载
	 * @param position
	 * @param imageView
	 * @param jobj
	 * @param pathkey 存有图片地址在json中的key值
	 * @throws JSONException
	 */
	protected void initImage(int position, ImageView imageView,
			JSONObject jobj, String pathkey) throws JSONException 
	{
		if (TextUtils.isEmpty(pathkey)) 
		{
			pathkey = "imageUrl";
		}

		// A missing or JSON-null key, or an empty URL, clears the view's tag and shows the
		// no-image logo, so a recycled view no longer matches a late download.
		if (jobj.has(pathkey) && !jobj.isNull(pathkey)) 
		{
			String imageUrl = jobj.getString(pathkey);

			if (TextUtils.isEmpty(imageUrl)) 
			{
				imageView.setTag(null);
				imageView.setImageResource(R.drawable.logo_no_image);
			} 
			else if (!TextUtils.isEmpty(pathkey)) 
			{
				// The tag ties the view to this row; once the view is recycled and retagged, a
				// download for the old row finds no view and is dropped.
				final String imageTag = "image" + position;
				imageView.setTag(imageTag);

				if (!imageUrl.startsWith("http://")) 
				{
					imageUrl = FunctionUtil.getImageUrl(context,
							globalApplication.serverUrl,
							imageUrl);
				}

				String tmpGw = imageUrl;

				// tmpImg is passed to the download task and realName is read back afterwards, so
				// both must name the same file.
				final String tmpImg = "/cacheImage/"
						+ ComUtil.getMD5(imageUrl) + ".png";
				final String realName = globalApplication.rootPath
						+ tmpImg;
				File fp = new File(realName);
				if (fp.exists()) 
				{
					Bitmap bitmap = BitmapUtil.getImageFromSDcard(realName);
					// A cached file that fails to decode shows default_image rather than the
					// no-image logo.
					if (bitmap == null) 
					{
						imageView.setImageResource(R.drawable.default_image);
					} 
					else
					{
						imageView.setImageBitmap(bitmap);
					}
				} 
				else 
				{
					// A download for this URL is already running. This view then gets that image
					// only if it carries the tag of the row that started the download.
					if (globalApplication.getInt(tmpGw) == 1)
					{
						return;
					}

					final String tmpGw2 = tmpGw;
					globalApplication.put(tmpGw, 1);

					DownLoadFileTask task = new DownLoadFileTask(context,
							tmpGw, new HashMap<String, Object>(), tmpImg,
							false);
					task.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() 
					{
						@Override
						public void loadComplete(String s) 
						{
							// The mark is cleared before anything else, so a later bind can try
							// the URL again even when this download failed.
							globalApplication.remove(tmpGw2);

							// The view is looked up again by tag because the original may now show
							// another row.
							ImageView v = (ImageView) adapterView.findViewWithTag(imageTag);
							Bitmap bitmap = BitmapUtil.getImageFromSDcard(realName);
							if (v != null && bitmap != null) 
							{
								v.setImageBitmap(bitmap);
							} 
							else if (v != null) 
							{
								// No decodable file after the download shows the no-image logo
								// instead.
								v.setImageResource(R.drawable.logo_no_image);
							}
						}
					});
					task.execute();
				}
			}
		} 
		else 
		{
			imageView.setTag(null);
			imageView.setImageResource(R.drawable.logo_no_image);
		}
	}
}
