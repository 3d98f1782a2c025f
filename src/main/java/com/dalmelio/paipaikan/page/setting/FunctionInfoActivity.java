/*
 * Shows a Gallery of help images that the user steps through by tapping. When
 * globalApplication.useTimes equals 1, an extra final image is added, and tapping that image opens
 * MainActivity with CLEAR_TOP and closes this screen. In the same case the top bar is hidden
 * unless the activity is dialog-styled. The back button is always hidden.
 */
package com.dalmelio.paipaikan.page.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;

import java.util.ArrayList;

public class FunctionInfoActivity extends BaseControlActivity {
	private Gallery gallery;
	/**
	 * Built in initPage and handed to the adapter. The click listener also reads its size to find
	 * the last position.
	 */
	ArrayList<Integer> data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_function_info_index);
		
		isSetBg=true;
		setUpViews();
	}
	@Override
	protected void setEvent() {
		super.setEvent();
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With useTimes 1 the list holds six images, so a tap on position 5 leaves. With
				// any other value it holds five, and a tap on position 4, the last, does nothing.
				if (position == data.size() - 1 && 1 == globalApplication.useTimes) {
					Intent intent =new Intent(context, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					if (position < data.size() - 1){
						// The true argument animates the move to the next image.
						gallery.setSelection(position + 1, true);
					}
				}
			}
			
		});
	}
	@Override
	protected void initPage() {
		super.initPage();
		title.setText("功能介绍");
		back_btn.setVisibility(View.GONE);
		if(!isDialogStyle() && 1 == globalApplication.useTimes){
			top_bar.setVisibility(View.GONE);
		}
		data = new ArrayList<Integer>();
		data.add(R.drawable.help1);
		data.add(R.drawable.help2);
		data.add(R.drawable.help3);
		data.add(R.drawable.help4);
		data.add(R.drawable.help5);
		if (1 == globalApplication.useTimes) {
			data.add(R.drawable.index_open);
		}
		MyAdapter adapter = new MyAdapter(data);

		gallery.setAdapter(adapter);
		gallery.setSelection(0);
	}
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		gallery = (Gallery) findViewById(R.id.gallery);
	}
	
	private class MyAdapter extends BaseAdapter{
		
		private ArrayList<Integer> data;
		
		public MyAdapter(ArrayList<Integer> data){
			this.data = data;
		}

		@Override
		public int getCount() {
			// A null list yields an empty gallery rather than an exception.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the drawable id; callers needing the image must
			// index data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public  View getView(int position, View convertView, ViewGroup parent) {
			ViewCache viewCache;
			// Inflates help_item only when no recycled view is offered. The ViewCache stored in
			// the tag spares a findViewById lookup on reuse.
			if(convertView == null){
				viewCache = new ViewCache();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.help_item, null);
				viewCache.img = (ImageView) convertView.findViewById(R.id.help_item);
				
				convertView.setTag(viewCache);
			}else{
				viewCache = (ViewCache) convertView.getTag();
			}
			// Each position maps straight to a drawable resource id held in data.
			viewCache.img.setImageResource(data.get(position));
			
			return convertView;
		}
		
		private class ViewCache{
			public ImageView img;
		}
		
	}

}
