/*
 * Shows recommended roles from a JSON array, each row an image and an optional description header.
 * getView reuses rows through ViewCache, and initImage loads each image through an
 * AsyncImageLoader. A bitmap returned at once is shown directly; otherwise a default picture shows
 * until the callback delivers one. The callback finds its target by tag within adapterView, so a
 * late bitmap reaches only a view still tagged for that position.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FunctionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐角色列表适配器
 * 
 */
public class RecommendRoleAdapter extends BaseJsonAdapter {

	/**
	 * 默认logo图片
	 */
	private int defRoleImgId;

	/**
	 * 异步加载图片的一个实用工具类
	 */
	private AsyncImageLoader asyncImageLoader;

	/**
	 * defRoleImgId is the fallback picture; zero or less selects R.drawable.logo_no_image.
	 */
	public RecommendRoleAdapter(Context context, JSONArray data, AdapterView<?> adapterView, int defRoleImgId) {
		super(context, data, adapterView);
		this.defRoleImgId = defRoleImgId;
		
		// The loader is given half the screen width and height.
		asyncImageLoader = new AsyncImageLoader(context,globalApplication.screenWPx / 2,globalApplication.screenHPx / 2);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.recommend_role_list_item, null);
			viewCache.recommend_role_iv = (ImageView) convertView.findViewById(R.id.recommend_role_iv);
			viewCache.role_desc_tv = (TextView) convertView.findViewById(R.id.role_desc_tv);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		try {
			JSONObject item = data.getJSONObject(position);
			
			// imageUrl is required: if it is missing, the JSONException is caught and the row
			// keeps what its views already showed; descHeader is optional.
			String roleUrl = item.getString("imageUrl");
			String t = item.has("descHeader") ? item.getString("descHeader") : "";

			// Tags are built as role_image plus position*1000+1, so row 3 uses role_image3001.
			int imgPosition = position * 1000 + 1;
			initImage(imgPosition,roleUrl,viewCache.recommend_role_iv);
			
			if(TextUtils.isEmpty(t)){
				viewCache.role_desc_tv.setVisibility(View.GONE);				
			}else{
				viewCache.role_desc_tv.setVisibility(View.VISIBLE);
				viewCache.role_desc_tv.setText(t);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * @功能描述 初始化图片
	 * 
	 * @param position ImageView的Tag
	 * @param url 图片路径
	 * @param imageView 图片
	 */
	private void initImage(int position,String url,ImageView imageView){
		if(TextUtils.isEmpty(url)){
			// Clearing the tag means no pending callback can find this view by tag.
			imageView.setTag(null);
			imageView.setImageResource(defRoleImgId > 0 ? defRoleImgId : R.drawable.logo_no_image);
		}else{
			// 获取图片路径地址
			String imageUrl = FunctionUtil.getImageUrl(context, globalApplication.serverUrl, url);
			
			// 设置图片标签
			String roleOneimageTag = "role_image" + position;
			imageView.setTag(roleOneimageTag);

			Bitmap bitmap = asyncImageLoader.loadBitmap(imageUrl, roleOneimageTag, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Bitmap imageBitmap, String imageTag) {
					// 获取 需要设
					// 置的ImageView 控件
					ImageView imageViewByTag = (ImageView) adapterView.findViewWithTag(imageTag);
					if (imageViewByTag != null && imageBitmap != null) {
						// 把新下载的图片 显示在imageView 上
						imageViewByTag.setImageBitmap(imageBitmap);
					}
				}
			});
			// With no bitmap available yet, the default picture stays until the callback finds the
			// tagged view.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(defRoleImgId > 0 ? defRoleImgId : R.drawable.logo_no_image);
			}
		}
	}
	
	/**
	 * Holds one row's image and description views, kept as the row's tag.
	 */
	class ViewCache{
		public ImageView recommend_role_iv;
		public TextView role_desc_tv;
	}

	
}
