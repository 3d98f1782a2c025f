/*
 * Settings hub whose four rows each open another screen: personal info, common settings,
 * recommended role settings and the alarm list. setEvent attaches its listeners to the layouts
 * that getViewFromPage looks up, so getViewFromPage must run first. initPage only sets the title.
 */
package com.dalmelio.paipaikan.page.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.page.tool.alarm.AlarmListActivity;
import com.dalmelio.paipaikan.page.user.PersonInfoActivity;

public class HomeSettingActivity extends BaseControlActivity {
	private LinearLayout remind_layout, set_layout, role_layout,
			personInfo_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_backpic);
		isSetBg=true;
		setUpViews();
	}
	@Override
	protected void initPage() {
		super.initPage();
		title.setText("系统设置");
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		remind_layout = (LinearLayout) findViewById(R.id.remind_layout);
		set_layout= (LinearLayout) findViewById(R.id.set_layout);
		role_layout=(LinearLayout) findViewById(R.id.role_layout);
		personInfo_layout=(LinearLayout) findViewById(R.id.personInfo_layout);
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
		
		// Every row starts its target on top of this screen without calling finish, so pressing
		// Back returns here.
		personInfo_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(context,PersonInfoActivity.class);
				startActivity(intent);
			}
		});
		
		set_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,CommonSetActivity.class));
			}
		});
		role_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,RecommendRoleSetActivity.class));
			}
		});
		// Opens the alarm list screen from the tool package.
		remind_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,AlarmListActivity.class);
				startActivity(intent);
			}
		});
	}

}
