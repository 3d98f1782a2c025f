/*
 * Full-screen image viewer that reads the image array, start position, goods name and price from
 * the launching intent. initPage fills the gallery and a position counter in the title, and
 * setEvent keeps that counter in step with the gallery as the user swipes.
 */
package com.dalmelio.paipaikan.page.apps.gwxd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.DetailImageAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowGoodsImageActivity extends BaseControlActivity {

	private JSONArray images;
	/**
	 * Zero-based position of the image being shown; the title displays it one-based.
	 */
	private int index;

	private TextView title;
	private Gallery images_gallery;
	private TextView goodsName_tv;
	private TextView price_tv;
	
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.gwxd_spss_goodsimage);

		setUpViews();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		title = (TextView) findViewById(R.id.title);
		images_gallery = (Gallery) findViewById(R.id.images_gallery);
		goodsName_tv = (TextView) findViewById(R.id.goodsName_tv);
		price_tv = (TextView) findViewById(R.id.price_tv);
	}

	@Override
	protected void initPage() {
		super.initPage();
		Intent intent = getIntent();
		try {
			images = new JSONArray(intent.getStringExtra("images"));
			index = intent.getIntExtra("index", 0);
			// The counter is one-based, so index 2 of five images shows "3/5".
			title.setText(new StringBuilder().append((index+1)).append("/").append(images.length()).toString());
			goodsName_tv.setText(intent.getStringExtra("goodsName"));
			// The price defaults to 0 when the extra is absent and is appended in Java's double
			// form, e.g. 99 shows as ￥99.0.
			price_tv.setText("￥"+intent.getDoubleExtra("price", 0));
			if (images != null) {
				images_gallery.setAdapter(new DetailImageAdapter(context, images, images_gallery, ""));
				// Opens the gallery on the image that was tapped on the detail page.
				images_gallery.setSelection(index);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();
		images_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps index in step with the swipe so the counter matches the centred image.
				index = position;
				title.setText(new StringBuilder().append((index+1)).append("/").append(images.length()).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

}
