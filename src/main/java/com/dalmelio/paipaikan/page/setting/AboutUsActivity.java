/*
 * Shows the app version and three link-styled text rows. A tap on any row opens WebPageActivity
 * for a fixed address. Each listener wraps the address in a JSON object under the single key
 * resultUrl and passes its string form as the allJsonResult extra. initPage reads the version from
 * the package manager and fills the row texts. getViewFromPage supplies the TextViews that both
 * initPage and setEvent use.
 */
package com.dalmelio.paipaikan.page.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutUsActivity extends BaseControlActivity{
	private TextView versions_tv, company_url_tv,sina_weibo_url_tv,QQ_weibo_url_tv;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.setting_aboutus);
			//设置背景
			isSetBg=true;
			setUpViews();
		}
		
		@Override
		protected void setEvent() {
			super.setEvent();
			company_url_tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							WebPageActivity.class);
					JSONObject allJsonResult = new JSONObject();
					try {
						allJsonResult.put("resultUrl",
								"http://www.company.example");
					} catch (JSONException e) {
					}
					// The address travels as JSON text inside a string extra, so the receiving
					// screen has to parse it back out rather than reading a plain URL extra.
					intent.putExtra("allJsonResult",
							allJsonResult.toString());
					startActivity(intent);
				}
			});
			// Same flow as the company row, differing only in the address put under resultUrl.
			sina_weibo_url_tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							WebPageActivity.class);
					JSONObject allJsonResult = new JSONObject();
					try {
						allJsonResult.put("resultUrl",
								"http://weibo.com/u/1234567890?from=otherprofile&wvr=4&loc=infweihao");
					} catch (JSONException e) {
					}
					intent.putExtra("allJsonResult",
							allJsonResult.toString());
					startActivity(intent);
				}
			});
			// Same flow again, differing only in the address.
			QQ_weibo_url_tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							WebPageActivity.class);
					JSONObject allJsonResult = new JSONObject();
					try {
						allJsonResult.put("resultUrl",
								"http://t.qq.com/exampleuser");
					} catch (JSONException e) {
						
					}
					intent.putExtra("allJsonResult",
							allJsonResult.toString());
					startActivity(intent);
				}
			});
		}
		
		@Override
		protected void initPage() {
			super.initPage();
			// title is not declared here, so it is assumed to come from BaseControlActivity.
			title.setText("关于我们");
			PackageInfo info=null;
			try {
				// Flags of 0 request only the basic PackageInfo, which already includes
				// versionName.
				info= getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			versions_tv.setText("版本  "+info.versionName);
			// Html.fromHtml makes the text look like a link. No movement method is set, so the '#'
			// anchor is not followed, and taps reach the row's click listener from setEvent.
			company_url_tv.setText(Html.fromHtml("官方网站：<a href=\"#\">进入网站</a>"));
			sina_weibo_url_tv.setText(Html.fromHtml("新浪微博：<a href=\"#\">云助理</a>"));
			QQ_weibo_url_tv.setText(Html.fromHtml("腾讯微博：<a href=\"#\">云助理</a>"));
		}
		@Override
		protected void getViewFromPage() {
			super.getViewFromPage();
			versions_tv = (TextView) findViewById(R.id.versions_tv);
			company_url_tv = (TextView) findViewById(R.id.company_url_tv);
			sina_weibo_url_tv=(TextView) findViewById(R.id.sina_weibo_url_tv);
			QQ_weibo_url_tv=(TextView) findViewById(R.id.QQ_weibo_url_tv);
		}
	}
