/*
 * Shows one picture in a dialog that closes on an outside tap or the inherited close button. The
 * picture is either a Drawable with optional minimum sizes or an image decoded from a file path.
 * onCreate sets the layout, then runs the base setup sequence, which here finds the image view and
 * loads the picture.
 */
package com.dalmelio.paipaikan.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalmelio.paipaikan.page.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 显示图片对话框
 */
public class ShowImageDailog extends BaseDailog
 {

	private ImageView imageView;
	private String filePath; //需要显示的图片文件路径
	private Drawable drawable = null;//需要显示的图片
	/**
	 * Passed unchanged to setMinimumWidth, which takes pixels; zero or less sets no minimum. Only
	 * the Drawable constructor assigns it.
	 */
	private int minDipWidth;//最小宽度
	private int minDipHeight;//最小高度
	
	
	public ShowImageDailog(Context context, Drawable drawable,int minDipWidth,int minDipHeight) {
		super(context);
		this.drawable = drawable;
		this.minDipWidth=minDipWidth;
		this.minDipHeight=minDipHeight;
		init();
	}
	
	public ShowImageDailog(Context context,String filePath) {
		super(context);
		this.filePath = filePath;
		init();
	}

	private void init() {
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.util_show_img);
		// setUpViews must follow setContentView, because getViewFromPage looks the views up in
		// this layout.
		setUpViews();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		imageView = (ImageView) findViewById(R.id.img_iv);
	}

	@Override
	protected void initPage() {
		super.initPage();
		if (minDipWidth>0) {
			imageView.setMinimumWidth(minDipWidth);
		}
		if (minDipHeight>0) {
			imageView.setMinimumHeight(minDipHeight);
		}
		// A non-empty file path wins; with the path constructor, drawable stays null. A missing
		// file is caught and ignored, leaving the view empty.
		if (!TextUtils.isEmpty(filePath)) {
			try {
				imageView.setImageBitmap(BitmapFactory
						.decodeStream(new FileInputStream(new File(filePath))));
			} catch (FileNotFoundException e) {
			}
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();
	}

}
