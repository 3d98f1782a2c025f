/*
 * Edits one calling card: initPage fills the edit fields from intent extras, and a click on
 * update_linkman posts the edited values to swbl/mpxx/updateCallingCard.action through
 * SearchReqTask. The base setUpViews runs getViewFromPage, initPage and setEvent in that order, so
 * the views exist before they are filled or given listeners. The shared upload flag in the global
 * application is reset to false on entry and set to true only when the server reports success.
 * After a success the screen finishes.
 */
package com.dalmelio.paipaikan.page.apps.swbl.mpxx;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CallingCardDetailEditActivity extends BaseControlActivity {
	/**
	 * 标题
	 */
	private TextView title;
	/**
	 * 名片编辑
	 */
	private TextView update_linkman;
	/**
	 * 主键ID
	 */
	private int innerId;
	/**
	 * 名字
	 */
	private EditText name_TV;
	/**
	 * Each String field holds the value of the EditText above it: first the intent extra, then the
	 * text read on each update click.
	 */
	private String name;
	/**
	 * 职位
	 */
	private EditText postion_TV;
	private String postion;
	/**
	 * 公司名称
	 */
	private EditText company_TV;
	private String company;
	/**
	 * 地址
	 */
	private EditText address_TV;
	private String address;
	/**
	 * 手机
	 */
	private EditText mobilePhone_TV;
	private String mobilePhone;
	/**
	 * 电话
	 */
	private EditText telephone_TV;
	private String telephone;
	/**
	 * 邮箱
	 */
	private EditText email_TV;
	private String email;
	/**
	 * 网址
	 */
	private EditText website_TV;
	private String website;
	/**
	 * 传真
	 */
	private EditText fax_TV;
	private String fax;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setUpViews, because getViewFromPage looks up its views by
		// id in it.
		setContentView(R.layout.swbl_callingcard_detail_edit);
		setUpViews();

	}
	@Override
	protected void initPage() {
		// super.initPage first sets the shared title view from the title extra, so the fixed
		// heading set next replaces that text.
		super.initPage();
		globalApplication.put("upload", false);
		title.setText("名片编辑");
		// Without an innerId extra the id defaults to 0 and is sent as 0.
		innerId = getIntent().getIntExtra("innerId", 0);
		company = getIntent().getStringExtra("company");
		name = getIntent().getStringExtra("name");
		postion = getIntent().getStringExtra("postion");
		address = getIntent().getStringExtra("address");
		mobilePhone = getIntent().getStringExtra("mobilePhone");
		telephone = getIntent().getStringExtra("telephone");
		email = getIntent().getStringExtra("email");
		website = getIntent().getStringExtra("website");
		fax = getIntent().getStringExtra("fax");
		company_TV.setText(company);
		name_TV.setText(name);
		postion_TV.setText(postion);
		address_TV.setText(address);
		mobilePhone_TV.setText(mobilePhone);
		telephone_TV.setText(telephone);
		email_TV.setText(email);
		website_TV.setText(website);
		fax_TV.setText(fax);
	}
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		company_TV = (EditText) findViewById(R.id.company_TV);
		name_TV = (EditText) findViewById(R.id.name_TV);
		postion_TV = (EditText) findViewById(R.id.postion_TV);
		address_TV = (EditText) findViewById(R.id.address_TV);
		mobilePhone_TV = (EditText) findViewById(R.id.mobilePhone_TV);
		telephone_TV = (EditText) findViewById(R.id.telephone_TV);
		email_TV = (EditText) findViewById(R.id.email_TV);
		website_TV = (EditText) findViewById(R.id.website_TV);
		update_linkman = (TextView) findViewById(R.id.update_linkman);
		fax_TV = (EditText) findViewById(R.id.fax_TV);
		title= (TextView) findViewById(R.id.title);
	}
	@Override
	protected void setEvent() {
		super.setEvent();
		update_linkman.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click rebuilds the payload from the current field text, so the String
				// fields always hold what was last submitted.
				JSONObject jsonObject = new JSONObject(); 
		        company=company_TV.getText().toString(); 
		        name=name_TV.getText().toString(); 
		        postion=postion_TV.getText().toString(); 
		        address=address_TV.getText().toString(); 
		        mobilePhone=mobilePhone_TV.getText().toString(); 
		        telephone=telephone_TV.getText().toString(); 
		        email=email_TV.getText().toString(); 
		        website=website_TV.getText().toString(); 
		        fax=fax_TV.getText().toString();
		               try { 
		            // The card is sent as one JSON object under the callingCard parameter; the
		            // website value goes out under the key webSite.
		            jsonObject.put("innerId", innerId); 
		            jsonObject.put("company", company); 
		            jsonObject.put("name", name); 
		            jsonObject.put("postion",postion); 
		            jsonObject.put("address", address); 
		            jsonObject.put("mobilePhone", mobilePhone); 
		            jsonObject.put("telephone", telephone); 
		            jsonObject.put("email", email); 
		            jsonObject.put("webSite", website); 
		            jsonObject.put("fax", fax); 
		            HashMap<String, Object> accessParams = new HashMap<String, Object>();
		    		accessParams.put("callingCard", jsonObject);
		    		SearchReqTask searchReqTask =new SearchReqTask("swbl/mpxx/updateCallingCard.action", context, accessParams);
		    		// The listener is attached before execute() is called, so it is in place when
		    		// the task starts.
		    		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
		    			
		    			@Override
		    			public void loadComplete(String resultJsonStr) {
		    				try {
		    					JSONObject jsonobj=new JSONObject(resultJsonStr);
		    					// A reply without a boolean success field throws, and the catch
		    					// below then shows the same failure toast as success=false.
		    					if(jsonobj.getBoolean("success")){
		    						Toast.makeText(context, "更新成功！", Toast.LENGTH_LONG).show();
		    						// The flag is set before finish(), and the screen closes only
		    						// on success; on failure it stays open with the edits kept.
		    						globalApplication.put("upload", true);
		    						finish();
		    					}
		    					else{
		    						Toast.makeText(context, "更新失败！", Toast.LENGTH_LONG).show();
		    					}
		    				} catch (Exception e) {
		    					Toast.makeText(context, "更新失败！", Toast.LENGTH_LONG).show();
		    					e.printStackTrace();
		    				}
		    				          
		    			}
		    		});
		    		searchReqTask.execute();
		            
		        } catch (JSONException e) {
		            // If building the JSON fails, the trace is printed and no request is sent.
		            e.printStackTrace();
		        }   
				
			}
		});
	}
}
