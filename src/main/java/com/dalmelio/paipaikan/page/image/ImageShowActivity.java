/*
 * Shows one image full screen from the "imgPath" intent extra, with no network download. A path
 * under globalApplication.rootPath that exists on disk is decoded directly. Any other value is
 * made into an http URL if needed and looked up in the cacheImage folder under the MD5 of that
 * URL. A toast reports when the extra is empty or no file is found.
 */
package com.dalmelio.paipaikan.page.image;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;

/**
 * 显示图片
 */
public class ImageShowActivity extends BaseControlActivity{
    
    private ImageView imageShow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_show);
		setUpViews();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		
		imageShow = (ImageView)findViewById(R.id.imageShow);
	}
	
	@Override
	protected void initPage() {
		titleStr = "图片";
		super.initPage();
		
		String imgPath = getIntent().getStringExtra("imgPath");
		// A missing extra and an empty string are handled the same way: only the toast is shown
		// and the ImageView stays as laid out.
		if(TextUtils.isEmpty(imgPath)){
			Toast.makeText(context, "图片不存在",Toast.LENGTH_SHORT).show();
		}else{
			// Both tests must pass to decode directly, so a path under rootPath whose file is gone
			// falls through to the cache lookup below.
			if(imgPath.startsWith(globalApplication.rootPath) && FileUtils.isFileExsit(imgPath)){
                imageShow.setImageBitmap(BitmapFactory.decodeFile(imgPath));
            }else{
                if(!imgPath.startsWith("http://")){
                    imgPath = FunctionUtil.getImageUrl(context, globalApplication.serverUrl, imgPath);
                }
                // The cache file name depends only on the full URL, so the same URL always maps to
                // the same "<md5>.png" file under rootPath/cacheImage.
                String lastIconPath = globalApplication.rootPath + "/cacheImage/"+ComUtil.getMD5(imgPath)+".png";
                if(FileUtils.isFileExsit(lastIconPath)){
                    imageShow.setImageBitmap(BitmapFactory.decodeFile(lastIconPath));
                }else{
                    Toast.makeText(context, "图片不存在",Toast.LENGTH_SHORT).show();
                }
            }
		}
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
	}
}
