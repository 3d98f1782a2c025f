/*
 * Fetches list data from the server and keeps the query that came back (app number, site number,
 * keyword and filter condition) in fields, so later requests can repeat it. getDataFromServer
 * builds a request JSON, sends it as the "reqJson" parameter to "common/generalPage.action"
 * through a SearchReqTask, and passes the reply's "resJson" string to loadOverEvent. loadOverEvent
 * parses that string into resObj and the query fields, then hands resObj to initTopBottomView. A
 * subclass that overrides loadOverEvent without calling it leaves these fields unset.
 */
package com.dalmelio.paipaikan.page.base;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseListActivity extends BaseTopBottomActivity{
	
	protected int pageIndex=1;
	protected int pageCount=10;
	protected int currentPageCount=-1;
	protected boolean isLoadding=false;
	protected boolean bFirstLoad=false;
	
	protected JSONObject resObj=new JSONObject();
	
	protected String appNum="";
	protected String webSiteNum="";
	protected String keyword="";
	protected JSONObject condition=new JSONObject();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void getViewFromPage() {		
		super.getViewFromPage();
	}
	
	@Override
	protected void initPage() {		
		super.initPage();
	}
	
	protected void getDataFromServer(String appNum,String webSiteNum,String keyword,JSONObject condition){
		JSONObject reqObj=new JSONObject();
		try {
			// If building the request throws, reqObj keeps the empty object from the line above,
			// so an empty "{}" request is still sent.
			reqObj=globalApplication.getComReqJson(appNum, webSiteNum, keyword, condition, "keyword");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		HashMap<String,Object> params=new HashMap<String,Object>();
		params.put("reqJson", reqObj.toString());
		SearchReqTask searchReqTask=new SearchReqTask("common/generalPage.action",context,params,false);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener(){
			@Override
			public void loadComplete(String result) {
				// The flag is cleared before the reply is checked, so an empty or malformed reply
				// still allows the next load.
				isLoadding=false;
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject jobj=new JSONObject(result);					
						// A reply without "resJson" throws here, is only logged, and loadOverEvent
						// is not reached.
						loadOverEvent(jobj.getString("resJson"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		searchReqTask.execute();		
	}
	protected void loadOverEvent(String resJson){
		try {
			// If resJson does not parse, resObj keeps its previous value, and that old value is
			// what initTopBottomView receives below.
			this.resObj=new JSONObject(resJson);			
			// "appNum" is required. If it is missing, the exception skips every field after it,
			// including pageCount, but initTopBottomView still runs.
			this.appNum=this.resObj.getString("appNum");
			this.webSiteNum=this.resObj.has("webSiteNum")?this.resObj.getString("webSiteNum"):"";
			this.keyword=this.resObj.has("keyword")?this.resObj.getString("keyword"):"";
			this.condition=this.resObj.has("condition")?this.resObj.getJSONObject("condition"):new JSONObject();
			
			// When the condition has no "pageCount", the default is 5 rather than the field's
			// initial 10.
			this.pageCount=condition.has("pageCount")?condition.getInt("pageCount"):5;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initTopBottomView(this.resObj);	
		
	}	

}
