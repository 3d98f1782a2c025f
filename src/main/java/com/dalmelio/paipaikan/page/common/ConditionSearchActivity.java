/*
 * Builds a search form whose condition rows come from server configuration, then submits the
 * filled-in conditions. The caller's intent carries a JSON string with the app number, website
 * number, keyword and earlier conditions. initPage parses that string, then asks
 * common/initWebSite.action for the website list and for each site's row and dropdown
 * configuration. Selecting a site in the spinner rebuilds the rows; each row is a LinearLayout of
 * a label tagged with its condition key, a value box and an icon, with divider views between rows.
 * The shared condition object is updated by dropdown picks and text focus changes and reread from
 * every box by getCondition when the search button posts to common/generalPage.action.
 */
package com.dalmelio.paipaikan.page.common;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.task.SearchReqTask;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditionSearchActivity extends BaseControlActivity {
	// 网站号下拉列表
	private Spinner webSite_spinner;
	
	// 动态条件布局
	private LinearLayout condition_layout;
	
	// 搜索按钮
	private Button search_btn;
	
	// 关键字输入框
	private EditText keyword_et;
	
	// 关键字初始化内容
	String keyword = "";
	
	// 每行条件右侧图标的模板
	private ImageView tag_iv;
	
	/*
	 *  父页面传来的数据
	 */
	private String appNum;
	/**
	 * Starts as the caller's website number and is overwritten by initConditionView on each site
	 * selection; getReqJson sends whatever value it holds at click time.
	 */
	private String webSiteNum;
	/**
	 * Null when the intent has no allJsonResult or parsing fails before it is set; rows then show
	 * their initValue and getCondition returns null. Otherwise it is mutated by the row widgets
	 * and by getCondition.
	 */
	private JSONObject condition;
	/*
	 * 从服务器获取初始化的数据
	 */
	private JSONObject webSiteNums;
	/**
	 * Keyed by appNum, then webSiteNum, to a string holding a JSON array of row configs with
	 * control, conditionName, initValue, conditionKey and an optional state.
	 */
	private JSONObject conditionConfigs;
	/**
	 * Null when the selected site has no entry, in which case getWebSiteSpinnerData returns null
	 * for every key.
	 */
	private JSONObject webSiteJobj;  // 当前应用下当前网站的下拉数据配置
	/**
	 * Keyed by appNum, then webSiteNum, to an object mapping condition keys to arrays of choices
	 * that each carry realText; webSiteJobj is taken from it.
	 */
	private JSONObject conditionConfigText;
	
	// 时间控件
	private Calendar c;
	
	// 设置默认网站编号位置
	private int defalutWebSitePosition = 0;
	
	/**
	 * Parsed intent payload; the local of the same name inside the initAppNumConfig callback
	 * shadows it and holds the server reply instead.
	 */
	private JSONObject resObj = new JSONObject();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before setUpViews because findViewById in getViewFromPage finds
		// nothing until a content view exists.
		setContentView(R.layout.common_conditionsearch);
		setUpViews();
	}

	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		webSite_spinner = (Spinner) findViewById(R.id.webSite_spinner);
		condition_layout = (LinearLayout) findViewById(R.id.condition_layout);
		search_btn = (Button) findViewById(R.id.search_btn);
		keyword_et = (EditText) findViewById(R.id.keyword_et);
		// Used only as a template: each row copies its layout params and drawable into a new
		// ImageView.
		tag_iv = (ImageView) findViewById(R.id.tag_iv);
	}

	@Override
	protected void initPage() {
		super.initPage();
		title.setText("条件查询");
		// One Calendar is shared by the date and time pickers, and each resets it to the current
		// time before use.
		c = Calendar.getInstance();
		// initData must run first, because the request sends appNum and its callback reads
		// webSiteNum, keyword and condition.
		initData();  // 初始化传递的数据
		initAppNumConfig(); // 客户端向服务器请求数据，数据结构包含3个json对象，都是key-value形式
	}

	// 解析父页面传来的数据
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// Without allJsonResult every field keeps its initial value: appNum, webSiteNum and
		// condition stay null and keyword stays empty.
		if (bundle.containsKey("allJsonResult")) {
			try {
				String allJsonResult = bundle.getString("allJsonResult");
				resObj = new JSONObject(allJsonResult);
				appNum = resObj.getString("appNum");
				webSiteNum = resObj.getString("webSiteNum");
				keyword = resObj.has("keyword") ? resObj.getString("keyword") : "";
				// A missing condition becomes an empty object rather than null, so rows then start
				// blank instead of showing their initValue.
				condition = resObj.has("condition") ? resObj.getJSONObject("condition") : new JSONObject();
			} catch (Exception e) {
			}
		}
	}

	// 向服务器请求网站列表及条件配置
	private void initAppNumConfig() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appNum", appNum);
		SearchReqTask task = new SearchReqTask("common/initWebSite.action", context, params, true);
		task.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {			
			@Override
			public void loadComplete(String jsonResult) {
				// 解析json
				try {
					JSONObject jobj = new JSONObject(jsonResult);
					// resultJson arrives as a string holding JSON, so it is parsed again;
					// conditionConfig and conditionConfigText are also strings, while webSiteNums
					// is read as an object.
					JSONObject resObj = new JSONObject(jobj.getString("resultJson"));
					webSiteNums = resObj.getJSONObject("webSiteNums");	
					conditionConfigs = new JSONObject(resObj.getString("conditionConfig"));
					conditionConfigText = new JSONObject(resObj.getString("conditionConfigText"));
					// Also sets defalutWebSitePosition to the index of the caller's website within
					// the list.
					String[][] webSites = getWebSiteNumsByAppNum(appNum, webSiteNums, webSiteNum);
					JSONObject appNumConditionConfig = conditionConfigText.getJSONObject(appNum);
					webSiteJobj = appNumConditionConfig.has(webSiteNum) ? appNumConditionConfig.getJSONObject(webSiteNum) : null;
					initWebSiteAndKeyword(webSites, keyword);  
				} catch (JSONException e) {
					// Any key missing from the reply lands here before the spinner is filled, so
					// the form stays empty.
					Toast.makeText(context, "初始化数据出错", Toast.LENGTH_SHORT).show();
				}					
			}
		});
		task.execute();
	}

	@Override
	protected void setEvent() {
		super.setEvent();
		search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> params= new HashMap<String, Object>();
				// The request is built at click time so it reflects the current boxes and the
				// selected site.
				params.put("reqJson", getReqJson().toString());
 				final SearchReqTask task = new SearchReqTask("common/generalPage.action", context, params);
				task.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {					
					@Override
					public void loadComplete(String jsonResult) {
						if (TextUtils.isEmpty(jsonResult)) {
							Toast.makeText(context, "返回结果为空!", Toast.LENGTH_LONG).show();
						} else {
							try {
								JSONObject jobj = new JSONObject(jsonResult);
								// The returned resJson string is handed to
								// IntentUtil.startIntentBySkip, and this activity finishes so it
								// leaves the back stack.
								IntentUtil.startIntentBySkip(context, jobj.getString("resJson"));
								finish();
							} catch (JSONException e) {
								// A parse failure only logs; the form stays open.
								e.printStackTrace();
							}
						}
					}
				});
				task.execute();
			}
		});	
	}
	
	// 根据条件key获取下拉数据
	private String[] getWebSiteSpinnerData(String key) throws JSONException {
		// Returns the realText of each choice, in array order, for one condition key; null when
		// the current site has no dropdown config or no entry for the key, which the row builders
		// turn into an empty list.
		if (webSiteJobj != null && webSiteJobj.has(key)) {
			JSONArray jarr = webSiteJobj.getJSONArray(key);
			int count = jarr.length();
			String[] result = new String[count];
			for(int i = 0; i < count; i++) {
				result[i] = jarr.getJSONObject(i).getString("realText");
			}
			return result;
		}
		return null;
	}

	// 初始化页面
	private void initWebSiteAndKeyword(final String[][] webSite, String keyword) {
		// 关键字赋值
		if (!TextUtils.isEmpty(keyword)) {
			keyword_et.setText(keyword);
		}
		// 网站编号spinner赋值
		if (webSite != null) {
			// Shows only the site names; the numbers stay in webSite and are looked up by
			// position.
			webSite_spinner.setAdapter(getSimpleAdapter(webSite));	
			webSite_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Spinner positions match the rows of webSite because getSimpleAdapter keeps
					// their order, so column 1 gives the selected site number.
					String webSiteNum = webSite[position][1];
					webSite_spinner.setTag(webSiteNum);
					try {
						// 先取所选网站的下拉数据配置
						JSONObject appNumConditionConfig = conditionConfigText.getJSONObject(appNum);
						// webSiteJobj must be refreshed before initConditionView, since dropdown
						// and auto rows read their choices from it while being built.
						webSiteJobj = appNumConditionConfig.has(webSiteNum) ? appNumConditionConfig.getJSONObject(webSiteNum) : null;
						// The same condition object serves every site, so values entered for an
						// earlier site stay in it unless the new form has a row with the same key.
						initConditionView(appNum, webSiteNum, conditionConfigs, condition);  // 生成所选网站的条件界面
					} catch (JSONException e) {
						e.printStackTrace();
					}															
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});	
			// Selects the caller's site; the listener registered above then builds that site's
			// rows.
			webSite_spinner.setSelection(defalutWebSitePosition);
		}
	}

	// 生成请求参数
	private JSONObject getReqJson() {
		String keyword = keyword_et.getText().toString();
		JSONObject condition = null;
		try {
			// On a JSON error condition stays null and null is passed on as the conditions.
			condition = getCondition();
		} catch (JSONException e) {
		}
		JSONObject reqJson = globalApplication.getComReqJson(appNum, webSiteNum, keyword, condition, "keyword");
		return reqJson;
	}
	
	// 把界面上填写的值放入条件json对象
	private JSONObject getCondition() throws JSONException {
		if (condition != null) {
			int count = condition_layout.getChildCount();
			for(int i = 0; i < count; i++) {
				View child = condition_layout.getChildAt(i);
				// Divider views from createLinear are plain Views, fail this check and are
				// skipped.
				if (child instanceof LinearLayout) {
					LinearLayout item = (LinearLayout)child;
					// Child 0 is the label, whose tag createLable set to the condition key; child
					// 1 is the value box.
					String key = (String)item.getChildAt(0).getTag();
					View valueView = item.getChildAt(1);
					String value = "";
				    // AutoCompleteTextView extends EditText, so auto rows are read here too; every
				    // other row type also uses an EditText.
				    if (valueView instanceof EditText) {
				    	value = String.valueOf(((EditText)valueView).getText());
				    }
				    // An empty box removes its key, so a cleared filter is no longer sent.
				    if (!TextUtils.isEmpty(value)) {
				         condition.put(key, value);
				    } else {
				         condition.remove(key);
				    }
				}
			}
			// Returns the shared field itself, so the edits made here persist for later searches.
			return condition;
		}
		return null;
	}
	
	// 根据条件生成个性化条件搜索界面
	private void initConditionView(String appNum, String webSiteNum,
			JSONObject conditionConfigs, JSONObject condition)
			throws JSONException {
		// Storing the site here is what getReqJson later sends.
		this.webSiteNum = webSiteNum;
		JSONObject webJSONObject = conditionConfigs.getJSONObject(appNum);
		// getString throws when the app or site has no entry, and the spinner listener catches it,
		// leaving the previous rows in place.
		String conditionConfigStr = webJSONObject.getString(webSiteNum);
		if (!TextUtils.isEmpty(conditionConfigStr)) {
			JSONArray conditionConfigJarr = new JSONArray(conditionConfigStr);
			int count = conditionConfigJarr.length();
			// Rows are cleared only after the config string parsed as an array, so an unparsable
			// config keeps the previous form.
			condition_layout.removeAllViews();
			for(int i = 0; i < count; i++) {
				JSONObject configJobj = conditionConfigJarr.getJSONObject(i);
				String viewType = configJobj.getString("control");  // 获取控件类型
				String lable = configJobj.getString("conditionName");  // 获取控件的标签名
				String hint = configJobj.getString("initValue"); // 获取控件的hint信息
				String conditionKey = configJobj.getString("conditionKey");
				// state defaults to 1, and only -1 hides a row.
				int state = configJobj.has("state") ? configJobj.getInt("state") : 1;
				String defalutValue;
				// Example: with condition holding city = A, a row keyed city starts with A and
				// every other row starts blank; with condition null every row starts with its
				// initValue as text.
				if (condition != null) {
					defalutValue = condition.has(conditionKey) ? condition.getString(conditionKey) : "";
				} else {
					defalutValue = hint;
				}
				// A control value other than the five handled here adds no row.
				if ("text".equals(viewType) && state != -1) {
					condition_layout.addView(createEditText(lable, conditionKey, defalutValue));
				} else if ("dropdown".equals(viewType) && state != -1) {
					condition_layout.addView(createSpinner(lable, conditionKey, getWebSiteSpinnerData(conditionKey), defalutValue));
				} else if ("date".equals(viewType) && state != -1) {
					condition_layout.addView(createClockDate(lable, conditionKey, defalutValue));
				} else if ("clock".equals(viewType) && state != -1) {
					condition_layout.addView(createClockTime(lable, conditionKey, defalutValue));
				} else if ("auto".equals(viewType) && state != -1) {
					condition_layout.addView(createAutoText(lable, conditionKey, getWebSiteSpinnerData(conditionKey), defalutValue));
				}
				// The divider depends only on the entry's position, so hidden or unknown entries
				// still get one; three entries give two dividers.
				if (i < count - 1) {
					condition_layout.addView(createLinear());
				}
			}
		} 
	}

	/**
	 * 获取应用下的网站列表，每项为{网站名, 网站编号}，并记录默认网站的位置
	 */
	private String[][] getWebSiteNumsByAppNum(String appNum, JSONObject webSiteNums, String defalutWebsiteNum) throws JSONException {
		// Returns null for an empty appNum or a missing list, and initWebSiteAndKeyword then
		// leaves the spinner without an adapter.
		if (!TextUtils.isEmpty(appNum) && webSiteNums != null) {
			// The value for appNum is a string holding a JSON array of objects with webSiteName
			// and webSiteNum.
			String webSiteNumStr = webSiteNums.getString(appNum);
			if (!TextUtils.isEmpty(webSiteNumStr)) {
				JSONArray webSiteJarr = new JSONArray(webSiteNumStr);
				int count = webSiteJarr.length();
				String[][] result = new String[count][2];
				for(int i = 0; i < count; i++) {
					JSONObject jobj = webSiteJarr.getJSONObject(i);
					result[i][0] = jobj.getString("webSiteName");
					result[i][1] = jobj.getString("webSiteNum");
					// With no match the position keeps its earlier value, 0 at first; with
					// duplicate numbers the last match wins.
					if (result[i][1].equals(defalutWebsiteNum)) {
						defalutWebSitePosition = i;
					}
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * 创建文本输入框
	 * @param lable 标签
	 * @param searchKey 搜索key
	 */
	private LinearLayout createEditText(final String lable, final String searchKey, String defaultValue) {		
		LinearLayout linearLayout = createLinearLayout();
		TextView textView = createLable(lable, searchKey);
		final EditText editText = new EditText(context);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		editText.setText(defaultValue);
		editText.setBackgroundDrawable(null);
		editText.setGravity(Gravity.RIGHT);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			String tempStr;
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tempStr = String.valueOf(((EditText)v).getText());
				} else {
					// On focus loss the trimmed text is stored only if it changed since focus was
					// gained. getCondition rereads the box at search time and replaces it with the
					// untrimmed text, or removes it when the box is empty.
					String str = String.valueOf(((EditText)v).getText()).trim();
					// tempStr holds the untrimmed text from focus gain, so padding alone counts as
					// a change: " ab" before and after leaves "ab", which differs and is stored.
					if (!tempStr.equals(str)) {
						try {
							condition.put(searchKey, str);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(tag_iv.getLayoutParams());
		imageView.setImageDrawable(tag_iv.getDrawable());
		
		linearLayout.addView(textView);
		linearLayout.addView(editText);
		linearLayout.addView(imageView);
		return linearLayout;
	}
	
	/**
	 * 创建下拉列表
	 * @param lable 标签
	 * @param searchKey 搜索key
	 * @param data 下拉列表数据
	 */
	private LinearLayout createSpinner(final String lable, final String searchKey, String[] data, String defaultValue) {
		LinearLayout linearLayout = createLinearLayout();
		// A null choice list becomes an empty array so the adapter can be built; the dialog then
		// lists nothing and offers only Cancel.
		final String[] spinnerData = data == null ? new String[]{} : data;
		TextView textView = createLable(lable, searchKey);
		final EditText editText = new EditText(context);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		editText.setText(defaultValue);
		// Not focusable, so a tap opens the choice dialog instead of the keyboard and the text
		// changes only through a pick.
		editText.setFocusable(false);
		editText.setBackgroundDrawable(null);
		editText.setGravity(Gravity.RIGHT);
		editText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setAdapter(getSimpleAdapter2(spinnerData), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog ,int which) {
						// The pick goes to both the box and condition; getCondition later reads
						// the same text back from the box.
						editText.setText(spinnerData[which]);
						try {
							condition.put(searchKey, spinnerData[which]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消",null).setTitle(lable).show();
			}
		});
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(tag_iv.getLayoutParams());
		imageView.setImageDrawable(tag_iv.getDrawable());
		
		linearLayout.addView(textView);
		linearLayout.addView(editText);
		linearLayout.addView(imageView);
		return linearLayout;
	}
	
	/**
	 * 创建日期选择框
	 * @return
	 */
	private LinearLayout createClockDate(final String lable, final String searchKey, String defaultValue) {
		LinearLayout linearLayout = createLinearLayout();
		TextView textView = createLable(lable, searchKey);
		final EditText editText = new EditText(context);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		editText.setText(defaultValue);
		editText.setFocusable(false);
		editText.setBackgroundDrawable(null);
		editText.setGravity(Gravity.RIGHT);
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int month, int dayOfMonth) {
								// DatePicker months are 0-based, hence the +1; single digits get a
								// leading zero, so month 0 and day 5 give 01 and 05.
								String monthStr =  String.valueOf(month + 1);
								String dayOfMonthStr = String.valueOf(dayOfMonth);
								if (monthStr.length() == 1) {
									monthStr = "0" + monthStr;
								}
								if (dayOfMonthStr.length() == 1) {
									dayOfMonthStr = "0" + dayOfMonthStr;
								}
							// Only the box changes here; the date reaches condition when
							// getCondition reads the box at search time.
							editText.setText(year + "-" + monthStr + "-" + dayOfMonthStr);
						}
					};				
					// The picker always opens on today's date, not on the date already in the box.
					c.setTimeInMillis(System.currentTimeMillis());
					new DatePickerDialog(context, dateListener, c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();

			}
		});
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(tag_iv.getLayoutParams());
		imageView.setImageDrawable(tag_iv.getDrawable());
		
		linearLayout.addView(textView);
		linearLayout.addView(editText);
		linearLayout.addView(imageView);
		return linearLayout;
	}

	/**
	 * 创建时间选择框
	 * @return
	 */
	private LinearLayout createClockTime(final String lable, final String searchKey, String defaultValue) {
		LinearLayout linearLayout = createLinearLayout();
		TextView textView = createLable(lable, searchKey);
		final EditText editText = new EditText(context);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		editText.setText(defaultValue);
		editText.setFocusable(false);
		editText.setBackgroundDrawable(null);
		editText.setGravity(Gravity.RIGHT);
		editText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				c.setTimeInMillis(System.currentTimeMillis());
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				// The final false asks for a 12-hour display, but onTimeSet receives hourOfDay
				// from 0 to 23, so the text is written in 24-hour form.
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {				
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						c.setTimeInMillis(System.currentTimeMillis());
						c.set(Calendar.HOUR_OF_DAY, hourOfDay);
						c.set(Calendar.MINUTE, minute);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);		
						String hourOfDayStr = new StringBuilder().append(hourOfDay).toString();
						String minuteStr = new StringBuilder().append(minute).toString();
						// Example: 9 and 5 become 09:05, while 14 and 30 stay 14:30.
						if (hourOfDay >= 0 && hourOfDay <=9) {
							hourOfDayStr = "0" + hourOfDayStr;
						}
						if (minute >= 0 && minute <=9) {
							minuteStr = "0" + minuteStr;
						}
						editText.setText(new StringBuilder().append(hourOfDayStr).append(":").append(minuteStr).toString());
					}
				}, hour, minute, false).show();
			}
		});
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(tag_iv.getLayoutParams());
		imageView.setImageDrawable(tag_iv.getDrawable());
		
		linearLayout.addView(textView);
		linearLayout.addView(editText);
		linearLayout.addView(imageView);
		return linearLayout;
	}

	/**
	 * 创建自动完成文本框
	 * @return
	 */
	private LinearLayout createAutoText(String lable, final String searchKey, String[] data, String defaultValue) {
		LinearLayout linearLayout = createLinearLayout();
		String[] spinnerData = data == null ? new String[]{} : data;
		TextView textView = createLable(lable, searchKey);
		final AutoCompleteTextView autoText_actv = new AutoCompleteTextView(context);
		autoText_actv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The adapter offers the configured realText values as suggestions while typing.
		autoText_actv.setAdapter(getSimpleAdapter2(spinnerData));
		// No listener is attached: typed or picked text reaches condition only through
		// getCondition.
		autoText_actv.setText(defaultValue);
		autoText_actv.setBackgroundDrawable(null);
		autoText_actv.setGravity(Gravity.RIGHT);
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(tag_iv.getLayoutParams());
		imageView.setImageDrawable(tag_iv.getDrawable());
		
		linearLayout.addView(textView);
		linearLayout.addView(autoText_actv);
		linearLayout.addView(imageView);
		return linearLayout;
	}
	
	private TextView createLable(String lable, String searchKey) {
		TextView textView = new TextView(context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(17);			
		// Appends a full-width colon unless the label already contains a full-width or ASCII
		// colon, so Name becomes Name：.
		textView.setText(lable.contains("：") || lable.contains(":") ? lable : (lable + "："));
		// getCondition reads this tag to know which condition key the row's value belongs to.
		textView.setTag(searchKey);
		return textView;
	}
	
	private View createLinear() {
		// A one-pixel-high, full-width black line placed between rows.
		View view = new View(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		view.setBackgroundColor(Color.BLACK);
		return view;
	}
	
	/**
	 * 获取通用下拉列表
	 * @param data 列表数据
	 * @return
	 */
	private ArrayAdapter<String> getSimpleAdapter2(final String[] data) {
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.simpleItem_tv, data);
		return adapter;
	}
	
	/**
	 * 获取通用下拉列表
	 * @param data 每项为{显示文本, 编号}
	 * @return
	 */
	private ArrayAdapter<String> getSimpleAdapter(final String[][] data) {
		// Only display names go to the adapter; indices stay aligned with data so the spinner
		// listener can look up the number by position.
		String[] adapterData = new String[data.length];
		for(int i = 0; i < data.length; i++) {
			adapterData[i] = data[i][0];
		}
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.simpleItem_tv, adapterData);
		return adapter;
	}
	
	/**
	 * 创建容器linearlayout
	 * @return
	 */
	private LinearLayout createLinearLayout() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Rows get 5 dp above and below and 10 dp on each side, converted to pixels by
		// ComUtil.convertDip2Px.
		layoutParams.topMargin =  ComUtil.convertDip2Px(context, 5);
		layoutParams.bottomMargin =  ComUtil.convertDip2Px(context, 5);
		layoutParams.leftMargin =  ComUtil.convertDip2Px(context, 10);
		layoutParams.rightMargin =  ComUtil.convertDip2Px(context, 10);

		LinearLayout  linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		return linearLayout;
	}
}
