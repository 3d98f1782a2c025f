/*
 * Collects a business card's fields in a form and writes them into the device contacts, either
 * into a contact the user picks from those with the same name or into a newly created raw contact.
 * initPage prefills the form from one of two intent sources: a JSON string under "allJsonResult"
 * that supplies only the name and the phone numbers, or one extra per field. The add button copies
 * the form into the String fields and hands them to add, which searches contacts by name and then
 * either shows a chooser or inserts directly. Each successful save queues a task through
 * updateLinkman and closes the screen.
 */
package com.dalmelio.paipaikan.page.apps.swbl.mpxx;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.LinkManUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CallingCardAddAndEditActivity extends BaseControlActivity{
	/**
	 * Each String holds a value and the matching EditText shows it; the Strings are filled from
	 * the intent for prefill and overwritten from the EditTexts when the user saves.
	 */
	private String company ;
	private EditText company_TV;
	private String name ;
	private EditText name_TV;
	private String postion;
	private EditText postion_TV ;
	private String address ;
	private EditText address_TV ;
	private String mobilePhone;
	private EditText mobilePhone_TV ;
	private String telephone ;
	private EditText telephone_TV ;
	private String email;
	private EditText email_TV ;
	private String website;
	private EditText website_TV ;
	private String fax;
	private EditText fax_TV ;
	private CheckBox moreInfo_cb;
	private LinearLayout moreInfo_layout;
	private Button addLinman_btn;
	/**
	 * Set only in the per-field prefill path; it stays 0 when the prefill comes from
	 * allJsonResult.
	 */
	private int innerId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swbl_callingcard_add_edit);
		setUpViews();

	}
	
	@Override
	protected void initPage() {
		// Fills the EditTexts, so getViewFromPage must already have bound them.
		super.initPage();
		
		// Resetting "upload" here keeps the detail screen from showing its uploaded notice.
		globalApplication.put("upload", false);
		title.setText("新建联系人");
		String allJsonResult = getIntent().getStringExtra("allJsonResult");
		// JSON path: only name and the two phone numbers are prefilled. A missing "condition"
		// object or key gives an empty string, and a parse error leaves the value null, which
		// shows as an empty box.
		if(!TextUtils.isEmpty(allJsonResult)){
			try {
				JSONObject  jsonObject = new JSONObject(allJsonResult);
				JSONObject condition = null;
				if(jsonObject.has("condition")){
					condition = jsonObject.getJSONObject("condition");
				}
				// For {"condition":{"LinkName":"Li"}} this gives name "Li" and empty mobile and
				// telephone values.
				this.name =  condition !=null&&condition.has("LinkName") ?condition.getString("LinkName"):"";
				this.mobilePhone = condition !=null&&condition.has("mobilePhone") ? condition.getString("mobilePhone"):"";
				this.telephone =  condition !=null&&condition.has("telePhone")?condition.getString("telePhone"):"";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// Per-field path: an absent extra yields null and its box stays empty, while innerId
			// falls back to 0.
			innerId = getIntent().getIntExtra("innerId",0);
			company =  getIntent().getStringExtra("company");
			name = getIntent().getStringExtra("name");
			postion = getIntent().getStringExtra("postion");
			address = getIntent().getStringExtra("address");
			mobilePhone = getIntent().getStringExtra("mobilePhone");
			telephone = getIntent().getStringExtra("telephone");
			email = getIntent().getStringExtra("email");
			website = getIntent().getStringExtra("website");
			fax =  getIntent().getStringExtra("fax");
		}
		//company
		company_TV.setText(company);
		//name
		name_TV.setText(name);
		//postion
		postion_TV.setText(postion);
		//address
		address_TV.setText(address);
		//mobilePhone
		mobilePhone_TV.setText(mobilePhone);
		//telephone
		telephone_TV.setText(telephone);
		//email
		email_TV.setText(email);
		//website
		website_TV.setText(website);
		//fax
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
		
		addLinman_btn = (Button) findViewById(R.id.addLinman_btn);
		
		fax_TV = (EditText) findViewById(R.id.fax_TV);
		moreInfo_cb = (CheckBox) findViewById(R.id.moreInfo_cb);
		moreInfo_layout = (LinearLayout) findViewById(R.id.moreInfo_layout);
		
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
		moreInfo_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					moreInfo_layout.setVisibility(View.VISIBLE);
				} else {
					// GONE rather than INVISIBLE, so the hidden fields take no space in the
					// layout.
					moreInfo_layout.setVisibility(View.GONE);
				}
			}
		});
		addLinman_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Blocks repeat taps while saving. The finally block re-enables the button as soon
				// as add returns, which happens before the user has chosen in the chooser dialog
				// when one is shown.
				addLinman_btn.setClickable(false);
				try {
					company = company_TV.getText().toString();
					name = name_TV.getText().toString();
					postion = postion_TV.getText().toString();
					address = address_TV.getText().toString();
					mobilePhone = mobilePhone_TV.getText().toString();
					telephone = telephone_TV.getText().toString();
					email = email_TV.getText().toString();
					website = website_TV.getText().toString();
					fax = fax_TV.getText().toString();
					// Only these seven values go to add, so postion and fax stay in the fields.
					add(context,name, telephone, mobilePhone,
							website, address, email, company);
					
				} catch (Exception e) {
					// Any exception while reading the form or writing contacts ends here; the
					// screen stays open so the user can retry.
					Toast.makeText(context, "添加失败！", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				} finally {
					addLinman_btn.setClickable(true);
				}
			}
		});
	}
	/**
	 * With matches on userName, the user chooses which contact receives the data; with none, an
	 * empty raw contact is created and the data is written to it. Both success paths show a toast,
	 * queue the task and finish.
	 */
	private void add(final Context context, final String userName, final String telephone,
									 final String mobilePhone, final String webSite, final String wordAddress,
									 final String email, final String company) {
		// Stays empty: it only serves to insert a blank raw contact whose id the data rows then
		// attach to.
		ContentValues values = new ContentValues();
		final ArrayList<String[]>list = LinkManUtil.searchLinkman(globalApplication, userName);
		
		

		// For example, two matches give a two-item chooser, and index which in the dialog
		// addresses the same entry in list.
		if(list.size()!=0){
			int size = list.size();
			String[] linkMan = new String[size];
			// entries are of the form "displayName_rawContactId"
			for(int i=0;i<size;i++){
				linkMan[i] = LinkManUtil.getLinkmanName(list.get(i)[0]);
			}
			//显示有关联系人让用户选择
			new AlertDialog.Builder(context)
				.setTitle("将信息添加到指定联系人中")
				.setItems(linkMan, new DialogInterface.OnClickListener() {
					// The raw contact id is the part after the last "_". For example, "Li_42" gives 42.
					public void onClick(DialogInterface dialog, int which) {
						// 更新联系人信息
						LinkManUtil.addLinkman(context, Long.valueOf(list.get(which)[0].substring(list.get(which)[0].lastIndexOf("_") + 1)), userName,
								telephone, mobilePhone, webSite, wordAddress, email, company);
						Toast.makeText(context, "添加成功！", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						//需要提交后台联系人更新
						updateLinkman();
						finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
					// Cancel only closes the chooser: nothing is written, no task is queued and
					// the form stays open.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				})
				.show();
		}else{
			// The URI returned for the new row ends in its id, which ContentUris.parseId extracts
			// for addLinkman.
			Uri rawContractUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
			LinkManUtil.addLinkman(context, ContentUris.parseId(rawContractUri)
					, userName,telephone, mobilePhone, webSite, wordAddress, email, company);


			Toast.makeText(context, "添加成功！", Toast.LENGTH_SHORT).show();
			//需要提交后台联系人更新
			updateLinkman();
			finish();
		}
		
	}
	/**
	 * Appends the JSON task {"what":1} to the shared globalApplication.tasks list; nothing here
	 * waits for it to run.
	 */
	private void updateLinkman( ) {

		//需要提交后台联系人更新
		JSONObject task = new JSONObject();
		try {
			task.put("what", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		globalApplication.tasks.add(task);
		
	}
}
