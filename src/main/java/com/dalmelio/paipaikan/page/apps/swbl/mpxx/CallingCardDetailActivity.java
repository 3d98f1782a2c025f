/*
 * Shows one business card fetched from the server by its innerId and lets the user copy it into
 * the device contacts or open it for editing. initPage reads innerId from the intent. onResume
 * then requests the card each time the screen comes to the front and hands the JSON to initDate,
 * which fills the text views and loads the picture. The add_linkman button offers either writing a
 * new raw contact at once through updateLinkman or opening CallingCardAddAndEditActivity with the
 * displayed values. The update button opens the edit screen the same way, and the "upload" flag in
 * globalApplication is checked on each resume.
 */
package com.dalmelio.paipaikan.page.apps.swbl.mpxx;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CallingCardDetailActivity extends BaseControlActivity{
	
	private ImageView imageIV;
	/**
	 * Returns a cached bitmap at once or null, delivering the bitmap later through the callback.
	 * It is created in initPage, so initDate must not run before that.
	 */
	private AsyncImageLoader asyncImageLoader;
	private TextView company_TV;
	/**
	 * The String fields hold the last loaded card and stay null until the first load completes;
	 * updateLinkman reads several of them directly.
	 */
	private String company;
	private TextView name_TV;
	private String name;
	private TextView postion_TV;
	private String postion;
	private TextView address_TV;
	private String address;
	private TextView mobilePhone_TV;
	private String mobilePhone;
	private TextView telephone_TV;
	private String telephone;
	private TextView email_TV;
	private String email;
	private TextView website_TV;
	private String website;
	private String imagePath;
	private String fax;
	private TextView fax_TV;
	private Button update_mp_btn;
	/**
	 * Card id sent with each request; it is 0 when the intent carries none.
	 */
	private int innerId;
	private Button add_linkman;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置布局文件
		setContentView(R.layout.swbl_callingcard_detail);
		setUpViews();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// After a saved edit the notice shows once; the card is fetched again either way.
		if(globalApplication.opBoolean("upload")){
			Toast.makeText(context, "数据已经上传！", Toast.LENGTH_LONG).show();
		}
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// The request carries only innerId, which initPage has already read from the intent.
		hashMap.put("innerId", innerId);
		//获取数据
		SearchReqTask task = new SearchReqTask("swbl/mpxx/findCallingCardDetail.action", context, hashMap);
		task.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

			public void loadComplete(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);

					// The card may come wrapped: if "callingCardJObj" holds a value, its string
					// form is parsed as the card, otherwise the top-level object is the card. For
					// example, {"callingCardJObj":{"name":"Li"}} yields {"name":"Li"}.
					if(!jsonObject.isNull("callingCardJObj")){
						jsonObject = new JSONObject(jsonObject.getString("callingCardJObj"));
					}
					initDate(jsonObject);
				} catch (Exception e) {
					// Malformed JSON or a card without name lands here, and the views keep
					// whatever they showed before.
					Toast.makeText(context, "数据加载出错！", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		task.execute();
	}
	
	@Override
	protected void initPage() {
		super.initPage();
		
		asyncImageLoader = new AsyncImageLoader(context);
		
		
		innerId = getIntent().getIntExtra("innerId",0);
		
		
	}
	
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		
		update_mp_btn = (Button) findViewById(R.id.update_mp_btn);
		
		imageIV = (ImageView) findViewById(R.id.image_IV);
		
		company_TV = (TextView) findViewById(R.id.company_TV);
		
		name_TV = (TextView) findViewById(R.id.name_TV);
		
		postion_TV = (TextView) findViewById(R.id.postion_TV);
		
		address_TV = (TextView) findViewById(R.id.address_TV);
		
		mobilePhone_TV = (TextView) findViewById(R.id.mobilePhone_TV);
		
		telephone_TV = (TextView) findViewById(R.id.telephone_TV);
		
		email_TV = (TextView) findViewById(R.id.email_TV);
		
		website_TV = (TextView) findViewById(R.id.website_TV);
		
		add_linkman = (Button) findViewById(R.id.add_linkman);
		
		fax_TV = (TextView) findViewById(R.id.fax_TV);
		
	}
	
	/**
	 * Every key except name falls back to an empty string when it is missing or JSON null. name
	 * uses getString, so a card without it throws before any view is set and the caller shows the
	 * error toast. The website comes from the key "webSite".
	 */
	private void initDate(JSONObject jsonObject) throws JSONException {
		
		company = !jsonObject.isNull("company") ? jsonObject.getString("company") : "";
		name = jsonObject.getString("name"); 
		postion = !jsonObject.isNull("postion") ? jsonObject.getString("postion") : "";
		address = !jsonObject.isNull("address") ? jsonObject.getString("address") : "";
		mobilePhone = !jsonObject.isNull("mobilePhone") ? jsonObject.getString("mobilePhone") : "";
		telephone = !jsonObject.isNull("telephone") ? jsonObject.getString("telephone") : "";
		email = !jsonObject.isNull("email") ? jsonObject.getString("email") : "";
		website = !jsonObject.isNull("webSite") ? jsonObject.getString("webSite") : "";
		fax = !jsonObject.isNull("fax") ? (jsonObject.getString("fax")) : "";
		imagePath = !jsonObject.isNull("imagePath") ? jsonObject.getString("imagePath") : "";
		
		company_TV.setText(company);
		name_TV.setText(name);
		// An empty position hides its view entirely instead of leaving a blank line.
		if(TextUtils.isEmpty(postion)){
			postion_TV.setVisibility(View.GONE);
		}else{
			postion_TV.setText(postion);
			postion_TV.setVisibility(View.VISIBLE);
		}
		
		address_TV.setText(address);
		mobilePhone_TV.setText(mobilePhone);
		telephone_TV.setText(telephone);
		fax_TV.setText(fax);
		email_TV.setText(email);
		website_TV.setText(website);
		if(!TextUtils.isEmpty(imagePath)){
			// The stored path is combined with the server address into the URL that the loader
			// fetches.
			imagePath = FunctionUtil.getImageUrl(context, globalApplication.serverUrl, imagePath);
			Bitmap cacheImage = asyncImageLoader.loadBitmap(imagePath, "", new AsyncImageLoader.ImageCallback() {
				
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					if(imageBitmap!=null){
						imageIV.setImageBitmap(imageBitmap);
					}
					
				}
			});
			// Null means the bitmap was not cached. The default picture shows until the callback
			// sets the loaded bitmap, and it stays if that load yields null.
			if(cacheImage==null){
				imageIV.setBackgroundResource(R.drawable.default_image);
			}else{
				imageIV.setImageBitmap(cacheImage);
			}
		}else{
			imageIV.setBackgroundResource(R.drawable.default_image);
		}
		
	}
	
	/**
	 * Always inserts a new raw contact and attaches six data rows: given name, mobile number, work
	 * email, company, work website and work address. Name, mobile, website and address come from
	 * the parameters, while email and company are read from the fields; telephone, fax and
	 * position are not written. Each row carries RAW_CONTACT_ID and MIMETYPE so the provider knows
	 * which contact and which kind of data it belongs to.
	 */
	private void updateLinkman(String userName, String mobile, String webSite, String wordAddress){
		ContentValues values = new ContentValues();
		Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);
		// values is reused for every row, so it is cleared each time; otherwise the columns of one
		// data kind would carry into the next insert.
		values.clear();
		
		values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, userName);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		
		values.put(Phone.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, mobile);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		
		values.put(Email.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		values.put(Email.DATA, email);
		values.put(Email.TYPE, Email.TYPE_WORK);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		
		values.put(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactId);
		values.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
		values.put(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY, company);
		values.put(android.provider.ContactsContract.CommonDataKinds.Organization.TYPE, android.provider.ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		
		values.put(Website.RAW_CONTACT_ID, rawContactId);
		values.put(Website.MIMETYPE, Website.CONTENT_ITEM_TYPE);
		values.put(Website.URL, webSite);
		values.put(Website.TYPE, Website.TYPE_WORK);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		
		values.put(StructuredPostal.RAW_CONTACT_ID, rawContactId);
		values.put(StructuredPostal.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		values.put(StructuredPostal.FORMATTED_ADDRESS, wordAddress);
		values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
		context.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		
	}
	
	@Override
	protected void setEvent() {
		super.setEvent();
		
		add_linkman.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Choosing an item acts at once, with no confirm button, and index 0 starts
				// preselected.
				CharSequence[] seq = new String[]{"更新联系人","新建联系人"};
				
				new AlertDialog.Builder(context)
					.setSingleChoiceItems(seq, 0, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// Passes the parsed fields, which are still null if the card has
								// not loaded yet.
								updateLinkman(name, mobilePhone, website, address);
								break;
							// Prefills the add/edit form from the displayed text, not from the
							// parsed fields.
							case 1:{
								Intent intent = new Intent(context, CallingCardAddAndEditActivity.class);
								// These keys match those CallingCardAddAndEditActivity reads, and
								// since no allJsonResult extra is sent, it takes its per-field
								// prefill path.
								intent.putExtra("innerId", innerId);
								intent.putExtra("company", company_TV.getText());
								intent.putExtra("name", name_TV.getText());
								intent.putExtra("postion", postion_TV.getText());
								intent.putExtra("address", address_TV.getText());
								intent.putExtra("mobilePhone", mobilePhone_TV.getText());
								intent.putExtra("telephone",telephone_TV.getText());
								intent.putExtra("email",email_TV.getText());
								intent.putExtra("website",website_TV.getText());
								intent.putExtra("fax",fax_TV.getText());
								context.startActivity(intent);
							}
								break;
							default:
								break;
							}
							dialog.cancel();
						}
					}).create().show();
				
			}
		});
		// Opens the edit screen with the displayed values. Changes show up on return because
		// onResume fetches again.
		update_mp_btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				//传递数据
				Intent intent = new Intent(context,CallingCardDetailEditActivity.class);
				intent.putExtra("innerId", innerId);
				intent.putExtra("company", company_TV.getText());
				intent.putExtra("name", name_TV.getText());
				intent.putExtra("postion", postion_TV.getText());
				intent.putExtra("address", address_TV.getText());
				intent.putExtra("mobilePhone", mobilePhone_TV.getText());
				intent.putExtra("telephone",telephone_TV.getText());
				intent.putExtra("email",email_TV.getText());
				intent.putExtra("website",website_TV.getText());
				intent.putExtra("fax",fax_TV.getText());
				startActivity(intent);
			}
		});
	}
}
