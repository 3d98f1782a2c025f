/*
 * Collects one feedback entry (a type from a spinner, free text and a link) and sends it to the
 * common/saveCustomAdvice.action endpoint through SearchReqTask. A tap on the save button runs
 * validate first. validate copies the widget values into the typeStr, contentStr and linkStr
 * fields, and only if it passes does saveAdvise send those three fields. The reply text decides
 * whether a failure or a success toast is shown.
 */
package com.dalmelio.paipaikan.page.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

public class AdviseActivity extends BaseControlActivity{
	private TextView title;
	private Spinner type;
	private EditText content;
	private EditText link;
	private Button saveAdviseBtn;
	private String typeStr;
	private String contentStr;
	private String linkStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_advise);
		setUpViews();
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
		saveAdviseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(validate()){
					saveAdvise(typeStr,contentStr,linkStr);
				}
			}
		});
	}
	
	/**
	 * Reads its varargs by position: type, content, link. Calling it with fewer than three values
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void saveAdvise(String ...param){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", param[0]);
		params.put("content", param[1]);
		params.put("link", param[2]);
		SearchReqTask searchReqTask = new SearchReqTask("common/saveCustomAdvice.action",context,params);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String result) {
				// An empty reply, or one containing the text false anywhere, counts as failure.
				// For example, {"ok":false} fails and {"ok":true} succeeds.
				if(TextUtils.isEmpty(result) || result.contains("false")){
					Toast.makeText(context, "意见反馈出错！", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, "意见反馈成功！", Toast.LENGTH_LONG).show();
				}
			}
		});
		searchReqTask.execute();
	}
	
	private boolean validate(){
		boolean flag = true;
		contentStr = this.content.getText().toString();
		// Only a completely empty string is rejected; content made of spaces passes. The link is
		// never checked, so an empty link is sent as "".
		if("".equals(contentStr)){
			Toast.makeText(context, "反馈内容不能为空", Toast.LENGTH_LONG).show();
			flag = false;
		}else{
			// Type and link are captured only after the content passes, so on failure they keep
			// whatever an earlier attempt stored.
			typeStr = this.type.getSelectedItem().toString();
			linkStr = this.link.getText().toString();
		}
		
		return flag;
	}
	
	@Override
	protected void initPage() {
		super.initPage();
		title.setText("意见反馈");
	}
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		title = (TextView) findViewById(R.id.title);
		type = (Spinner) findViewById(R.id.type);
		content = (EditText) findViewById(R.id.content);
		link = (EditText) findViewById(R.id.link);
		saveAdviseBtn = (Button) findViewById(R.id.saveAdviseBtn);
	}
}
