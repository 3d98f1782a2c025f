/*
 * Shows a pager of app entries with a back button and a history button. onCreate inflates the
 * layout first, then calls getViewFromPage, initPage and setEvent in that order. The order
 * matters: the pager and buttons must be looked up before the adapter is set and before the
 * listeners are attached.
 */
package com.dalmelio.paipaikan.page.position;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.dalmelio.paipaikan.adapter.common.AppsPagerAdapter_;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseActivity;

import java.util.ArrayList;

public class ShareAppsActivity extends BaseActivity{
	private ViewPager viewPager;
	private Button back_btn;
	private Button history_btn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_dialog);
		getViewFromPage();
		initPage();
		setEvent();
	}
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		back_btn = (Button) findViewById(R.id.back_btn);
		history_btn = (Button) findViewById(R.id.history_btn);
	}
	@Override
	protected void initPage() {
		super.initPage();
		
		initApps();
	}
	@Override
	protected void setEvent() {
		super.setEvent();
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this screen without opening anything else.
				finish();
			}
		});
		history_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replaces this screen with the positions history screen instead of stacking the
				// history screen on top of it.
				finish();
				startActivity(new Intent(context,PositionsHistoryActivity.class));
			}
		});
	}
	
	/**
	 * Builds the pager data as fifty references to one shared three-element array (label, numeric
	 * string, key), so every entry is identical. The adapter also receives the pager itself.
	 */
	private void initApps() {
		ArrayList<String[]>apps=new ArrayList<String[]>();
		String[] mapApp=new String[] { "地图", "2130837672", "pubMapInfo"};
		for(int i=0;i<50;i++){
			apps.add(mapApp);
		}
		viewPager.setAdapter(new AppsPagerAdapter_(context, viewPager, apps));
	}

}
