/*
 * Shows calling cards as a paged list. loadData requests swbl/mpxx/findCallingCardList.action with
 * the page index, page size and the application's target value. The first page that returns cards
 * creates the adapter, and later pages are appended to it. Tapping a row opens
 * CallingCardDetailActivity with that card's innerId. The gallery arrow handlers are attached only
 * when the gallery view exists.
 */
package com.dalmelio.paipaikan.page.apps.swbl.mpxx;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.common.CallingCardAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseSimpleListActivity;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片人脉
 */
public class CallingCardListActivity extends BaseSimpleListActivity {

	private TextView title; 
	/**
	 * Private and never assigned in this class, so it stays null; every use checks for null first.
	 */
	private Gallery user_gallery;
	private ImageView gallery_left_arrow;
	private ImageView gallery_right_arrow;
	/**
	 * Created from the first page that returns cards, then reused so later pages are appended.
	 */
	private CallingCardAdapter callingCardAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swbl_callingcard_list);
		
		setUpViews();
	}

	@Override
	protected void initPage() {
		super.initPage();
		title.setText("名片人脉");

		// initPage runs after getViewFromPage, so listview already exists when the first response
		// arrives.
		loadData();
	}

	@Override
	protected void getViewFromPage() {
		listview = (ListView) findViewById(R.id.listview);
		super.getViewFromPage();
		title = (TextView) findViewById(R.id.title);
	}


	@Override
	protected void setEvent() {
		super.setEvent();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent(context, CallingCardDetailActivity.class);
				try {
					// If the row has no innerId, the exception is only logged and the detail
					// screen still opens without that extra.
					intent.putExtra("innerId", callingCardAdapter.getData().getJSONObject(position).getInt("innerId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}				
				startActivity(intent);
			}
		});
		
		//gallery左右按钮监听，实现轮卡
		// The layout holds no carousel (R has no ids for it), so these views stay null.
		if (user_gallery == null) {
			return;
		}
		gallery_left_arrow.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				user_gallery.setSelection(user_gallery.getSelectedItemPosition()-1);
			}
		});
		
		gallery_right_arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				user_gallery.setSelection(user_gallery.getSelectedItemPosition()+1);				
			}
		});	

	}
	
	
	@Override
	protected void loadData(Object... params) {
		HashMap<String, Object> accessParams = new HashMap<String, Object>();
		accessParams.put("pageIndex", pageIndex);
		accessParams.put("pageCount", pageCount);
		accessParams.put("target", globalApplication.target);
		SearchReqTask searchReqTask =new SearchReqTask("swbl/mpxx/findCallingCardList.action", context, accessParams);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			
			@Override
			public void loadComplete(String resultJsonStr) {				
				// Cleared first, so every path below, including the early return and the catch
				// block, leaves it false.
				isLoadding = false;
				try{
					if(TextUtils.isEmpty(resultJsonStr)){
		    	    	Toast.makeText(context, "没有查询到名片信息！", Toast.LENGTH_SHORT).show();
		    	    	return;
					}
					// Every null substring becomes a single-quoted empty string, which org.json
					// reads as "": {"fax":null} parses with fax equal to "".
					resultJsonStr=resultJsonStr.replace("null", "''");
					JSONObject jsonobj=new JSONObject(resultJsonStr);
					//轮卡
	    	        JSONArray rectUserlist=new JSONArray(jsonobj.getString("rectUserList"));
		    		// rectUserList must be present: if it is missing, getString throws and the
		    		// catch shows the load error, so no cards are shown. Selection moves to index
		    		// 2 only with three or more entries.
		    		if(user_gallery!=null && rectUserlist!=null && rectUserlist.length()>2)
		    			user_gallery.setSelection(2);
		    		
	    	        // A missing key, a JSON null or a literal empty array all count as no cards,
	    	        // and the adapter is left as it was.
	    	        if(!jsonobj.has("callingCardJArr") || jsonobj.isNull("callingCardJArr") || "[]".equals(jsonobj.getString("callingCardJArr"))){
	    	        	Toast.makeText(context, "没有查询到名片信息！", Toast.LENGTH_SHORT).show();
	    	        }else{
	    	        	JSONArray array = new JSONArray(jsonobj.getString("callingCardJArr"));
	    				
	    				// Records how many cards this page returned.
	    				currentPageCount = array.length();
	    				if (callingCardAdapter == null) {
	    					callingCardAdapter=new CallingCardAdapter(context, array, listview);
	    					listview.setAdapter(callingCardAdapter);
	    				} else {
	    					callingCardAdapter.addData(array);
	    				}
	    	        }	    	        
				}catch(Exception ex){
					Toast.makeText(context, "数据加载出错！", Toast.LENGTH_LONG).show();
					ex.printStackTrace();
	    	    }
				
			}
		});
		searchReqTask.execute();
	}
}
