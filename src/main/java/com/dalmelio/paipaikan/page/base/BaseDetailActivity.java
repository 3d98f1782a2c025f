/*
 * Base for detail screens. initPage parses the detailResult extra into detailObj, which collect()
 * saves through CollectManager together with appName, appNum, detailNum and theme. It adds the
 * comment and attention areas to the page and attaches click listeners to them.
 */
package com.dalmelio.paipaikan.page.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.manager.CollectManager;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDetailActivity extends BaseControlActivity {
	/**
	 * Shadows BaseActivity's globalApplication and context; onCreate fills these copies too, so
	 * both sets refer to the same objects.
	 */
	protected GlobalApplication globalApplication;
	protected Context context;

	protected String appName;
	protected String appNum = "";
	protected String theme;
	/**
	 * 详情ID（根据具体业务设置ID字段名称或是组合ID字段名称）
	 */
	protected String detailNum;
	/**
	 * 详情json串
	 */
	protected JSONObject detailObj = null;
	

	protected Integer innerId;
	protected String styleId;
	protected String webSiteNum = "";
	/** 当前服务器地址 */
	public String serverUrl = "";

	/**
	 * 评论中使用的　主题 ( 评论分享使用)
	 */
	protected String subject = "";
	/**
	 * 评论中使用的　内容 (评论分享使用)
	 */
	protected String content = "";
	/**
	 * 评论中使用的 网址名称 (评论分享使用)
	 */
	protected String webSiteName = "";
	/**
	 * 评论分享中分享地址中使用的参数(评论分享使用)
	 */
	protected String webSiteUrl = "";
	protected String url;
	protected int tableNum;

	protected TextView title;
	
	private LinearLayout comment_lay;
	private LinearLayout attention_lay;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		globalApplication = (GlobalApplication) getApplication();
		globalApplication.addActivity(this);
		// The server address is copied once at creation.
		serverUrl = globalApplication.serverUrl;

	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();

		title = (TextView) findViewById(R.id.title);
		comment_lay = (LinearLayout) findViewById(R.id.comment_lay);
		attention_lay = (LinearLayout) findViewById(R.id.attention_lay);
	}

	@Override
	protected void initPage() {
		super.initPage();
		// detailResult is a JSON string whose resultJson field is itself a JSON string with the
		// detail. If only that second parse fails, detailObj keeps the outer object instead of
		// staying null.
		String detailResult = getIntent().getStringExtra("detailResult");
		try {
			detailObj = new JSONObject(detailResult);
			detailObj = new JSONObject(detailObj.getString("resultJson"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void initShareInfo() {
	}

	@Override
	protected void setEvent() {
		super.setEvent();
		
		// comment_lay and attention_lay are not null-checked, so every layout using this class
		// must contain both.
		comment_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
		
		attention_lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * 收藏数据
	 */
	protected void collect() {
		// detailObj is null only when the detailResult extra itself could not be parsed; the other
		// arguments are whatever those fields hold at the time of the call.
		if (detailObj != null) {
		    CollectManager.collect(context, appName,
                    appNum, detailNum,
                    theme, detailObj.toString());
		} else {
			Toast.makeText(context, "对不起,收藏失败！", Toast.LENGTH_SHORT)
					.show();
		}

	}
}
