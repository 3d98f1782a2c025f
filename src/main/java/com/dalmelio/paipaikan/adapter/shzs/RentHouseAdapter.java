/*
 * Binds each JSON object in a rental listing array to a list row showing an image, a
 * source-and-title line, area and community, layout, rent and publish date. getView inflates a row
 * once, caches its child views in a ViewCache kept as the row's tag, and on every call refills
 * them from data at that position. Images go through AsyncImageLoader. A bitmap it returns at once
 * is set directly. Otherwise a placeholder is shown, and the callback later looks up the row's
 * ImageView in listView by a per-position tag.
 */
package com.dalmelio.paipaikan.adapter.shzs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FunctionUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 租房适配器
 */
public class RentHouseAdapter extends BaseJsonAdapter {

    /**
     * One instance serves every row, so all loadBitmap calls made by getView go through it.
     */
    private AsyncImageLoader asyncImageLoader;// 异步加载图片
    /**
     * The image callback searches this view with findViewWithTag, so it must be the list these
     * rows are shown in.
     */
    private ListView listView;// 当前listView外层
    
    public RentHouseAdapter(Context context, JSONArray data, ListView listView) {
        super(context, data);
        this.listView = listView;
        asyncImageLoader = new AsyncImageLoader(context);// 获得一个异步加载类
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewCache viewCache = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.shzs_renthouse_list_item, null);
            // 用于存放子项元素
            viewCache = new ViewCache();
            // findViewById找到各个控件
            viewCache.renthouseImage = (ImageView) convertView
                    .findViewById(R.id.renthouseImage);// 租房图片
            viewCache.title = (TextView) convertView.findViewById(R.id.title);// 标题
            viewCache.businessArea = (TextView) convertView.findViewById(R.id.businessArea); // 区域-小区
            viewCache.huxing = (TextView) convertView.findViewById(R.id.huxing);// 户型
            viewCache.rental = (TextView) convertView.findViewById(R.id.rental); // 租金
            viewCache.publishDate = (TextView) convertView.findViewById(R.id.publishDate);// 发布时间
            // 将ViewCache存储在View中,即将控件的引用添加到一个View里面去
            convertView.setTag(viewCache);
        } else {
            // 从当前视图中获得子项数据
            viewCache = (ViewCache) convertView.getTag();
        }
        // Any failure, such as a missing key that makes getString or getDouble throw, is printed
        // and skipped; the fields after the failing one keep what the recycled view last showed.
        try {
            JSONObject jobj = data.getJSONObject(position);
            String imageUrl = jobj.getString("photoPath");
            if(imageUrl!=null && !imageUrl.equals("")){
                imageUrl = FunctionUtil.getImageUrl(context, globalApplication.serverUrl, imageUrl);
                // The tag ties the ImageView to this position. If the view is recycled for another
                // row before the callback runs, its tag changes, so findViewWithTag no longer
                // finds it under the old tag and the late bitmap is not drawn into the wrong row.
                String imageTag = "image" + position;
                viewCache.renthouseImage.setTag(imageTag);
                Bitmap bitmap = asyncImageLoader.loadBitmap(imageUrl, imageTag, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap imageBitmap, String imageTag) {
                        ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageTag);
                        if (imageViewByTag != null) {
                            imageViewByTag.setImageBitmap(imageBitmap);
                        }
                    }
                });
                // A null return means no bitmap is ready yet, so the default image is shown and
                // the callback may replace it later.
                if(bitmap==null){
                    viewCache.renthouseImage.setImageResource(R.drawable.default_image);
                }else{
                    viewCache.renthouseImage.setImageBitmap(bitmap);
                }
            }else{
                // Clearing the tag keeps a pending callback from an earlier position of this
                // recycled view from finding it.
                viewCache.renthouseImage.setTag(null);
                viewCache.renthouseImage.setImageResource(R.drawable.logo_no_image);
            }
            // For webSiteName "A" and title "B" this shows "[A]B".
            viewCache.title.setText("["+jobj.getString("webSiteName")+"]"+jobj.getString("title"));
            viewCache.businessArea.setText(jobj.getString("businessArea")+"-"+jobj.getString("community"));
            viewCache.huxing.setText(jobj.getString("huxing"));
            // Appending an empty string prints the double as is, so a rental of 1500 shows as
            // "1500.0".
            viewCache.rental.setText(jobj.getDouble("rental")+"");
            viewCache.publishDate.setText(jobj.getString("publishDate"));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewCache {
        /** 租房图片 */
        public ImageView renthouseImage;
        /** 标题 */
        public TextView title;
        /** 区域-小区 */
        public TextView businessArea;
        /** 户型 */
        public TextView huxing;
        /** 租金 */
        public TextView rental;
        /** 发布日期 */
        public TextView publishDate;

    }
}
