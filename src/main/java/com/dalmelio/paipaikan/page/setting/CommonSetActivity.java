/*
 * Shows and edits the user's app settings, such as muting, a timed mute range, ringing, auto
 * replies, reminders, the greeting name, the default city, the search engine and the alert mode,
 * and can upload them to a server. onCreate binds the views, then initData copies values from the
 * shared globalApplication.setObj JSON into toggles and labels, then setEvent attaches listeners.
 * Most listeners write one key back into setObj and at once pass the whole serialized object to
 * saveByStore under "setObj". The top save action instead sends the whole setObj to the server in
 * one request.
 */
package com.dalmelio.paipaikan.page.setting;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.Constant;
import com.dalmelio.task.SearchReqTask;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSetActivity extends BaseControlActivity{
	/**
	 * Switches that mirror boolean settings; each checked-change listener writes its own key,
	 * except place_cb, which is only set from the interval picker.
	 */
	private ToggleButton mute_cb,muteTimeSection_cb,openSoftRing_cb,auto_reply_cb,auto_remind_cb,place_cb;
	/**
	 * Tappable rows that open the dialogs for the settings shown in the matching TextViews.
	 */
	private LinearLayout muteTimeSection_layout,hello_text_layout,defaultCity_layout,searchEngine_layout,promptWay_layout,privacyMsg_layout,place_layout;
	/**
	 * Labels for the current values; initData also copies each shown value into the view's tag.
	 */
	private TextView muteTimeSection_tv,searchEngine_tv,hello_text_tv,defaultCity_tv,promptWay_tv,privacyMsg_tv,recoder_time_tv;
	/**
	 * Text that pre-fills the city dialog; it starts empty and only changes after a city is
	 * confirmed in this activity, so the first dialog opens blank even when defaultCity_tv shows a
	 * city.
	 */
	String cityName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: views are bound before initData reads them, and the setChecked calls
		// in initData run before setEvent attaches listeners, so loading the screen writes nothing
		// back to setObj.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_commonset);
		isSetBg=true;
		getViewFromPage();
		initPage();
		setEvent();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		
		mute_cb = (ToggleButton)findViewById(R.id.mute_cb);
		muteTimeSection_layout = (LinearLayout)findViewById(R.id.muteTimeSection_layout);
		muteTimeSection_tv = (TextView)findViewById(R.id.muteTimeSection_tv);
		muteTimeSection_cb = (ToggleButton)findViewById(R.id.muteTimeSection_cb);
		
		openSoftRing_cb = (ToggleButton)findViewById(R.id.openSoftRing_cb);
		defaultCity_layout = (LinearLayout)findViewById(R.id.defaultCity_layout);
		defaultCity_tv = (TextView)findViewById(R.id.defaultCity_tv);
		searchEngine_layout = (LinearLayout)findViewById(R.id.searchEngine_layout);
		searchEngine_tv = (TextView)findViewById(R.id.searchEngine_tv);
		auto_reply_cb = (ToggleButton)findViewById(R.id.auto_reply_cb);
		auto_remind_cb = (ToggleButton)findViewById(R.id.auto_remind_cb);
		place_layout = (LinearLayout)findViewById(R.id.place_layout);
		recoder_time_tv = (TextView)findViewById(R.id.recoder_time_tv);
		place_cb = (ToggleButton)findViewById(R.id.place_cb);
		hello_text_layout = (LinearLayout)findViewById(R.id.hello_text_layout);
		hello_text_tv = (TextView)findViewById(R.id.hello_text_tv);
		privacyMsg_layout = (LinearLayout)findViewById(R.id.privacyMsg_layout);
		privacyMsg_tv = (TextView)findViewById(R.id.privacyMsg_tv);
		promptWay_layout= (LinearLayout)findViewById(R.id.promptWay_layout);
		promptWay_tv = (TextView)findViewById(R.id.promptWay_tv);
	}

	@Override
	protected void initPage() {
		super.initPage();
		title.setText("我的设置");

		initData();
	}
	
	/**
	 * Each key is read only if setObj has it, and a JSONException is swallowed, so an absent or
	 * unreadable value leaves the local default (false, "", the default engine or 1) on screen.
	 */
	private void initData(){
		boolean isMute = false;
		String callMe = "";
		try {
			if(globalApplication.setObj.has("callMe")){
				callMe = globalApplication.setObj.getString("callMe");
			}
		} catch (JSONException e1) {}
		// An empty or absent callMe falls back to the stored nickName, so a greeting cleared by
		// the long press shows the nickname again the next time the screen opens.
		if(TextUtils.isEmpty(callMe)){
			callMe = globalApplication.getByStore("nickName");
		}
		hello_text_tv.setTag(callMe);
		hello_text_tv.setText(callMe);
		try {
			if(globalApplication.setObj.has("isMute")){
				isMute = globalApplication.setObj.getBoolean("isMute");
			}else{
				isMute = false;
			}
		} catch (JSONException e) {
		}
		mute_cb.setChecked(isMute);
		mute_cb.setTag(isMute);
		boolean isTimeMute = false;
		try {
			if(globalApplication.setObj.has("isTimeMute")){
				isTimeMute = globalApplication.setObj.getBoolean("isTimeMute");
			}else{
				isTimeMute = false;
			}
		} catch (JSONException e) {
		}
		muteTimeSection_cb.setChecked(isTimeMute);
		muteTimeSection_cb.setTag(isTimeMute);
		// A disabled timed mute is drawn with strike-through. setFlags replaces every paint flag
		// rather than adding one.
		if(!isTimeMute){//相当于设置删除线
			muteTimeSection_tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		String muteStartTime = "";
		try {
			if(globalApplication.setObj.has("muteStartTime")){
				muteStartTime = globalApplication.setObj.getString("muteStartTime");
			}
		} catch (JSONException e) {
		}
		String muteEndTime = "";
		try {
			if(globalApplication.setObj.has("muteEndTime")){
				muteEndTime = globalApplication.setObj.getString("muteEndTime");
			}
		} catch (JSONException e) {
		}
		// The range is shown only when both ends are present, as "start-end", for example
		// "22:00-07:00". Otherwise the label is empty, which the toggle listener reads as "no
		// range set yet".
		if(TextUtils.isEmpty(muteStartTime) || TextUtils.isEmpty(muteEndTime)){
			muteTimeSection_tv.setText("");
			muteTimeSection_tv.setTag("");
		}else{
			muteTimeSection_tv.setText(muteStartTime+"-"+muteEndTime);
			muteTimeSection_tv.setTag(muteStartTime+"-"+muteEndTime);
		}
		boolean isStartRing = false;
		try {
			if(globalApplication.setObj.has("isStartRing")){
				isStartRing = globalApplication.setObj.getBoolean("isStartRing");
			}else{
				isStartRing = false;
			}
		} catch (JSONException e) {
		}
		openSoftRing_cb.setChecked(isStartRing);
		openSoftRing_cb.setTag(isStartRing);
		boolean isKeepAsk = false;
		try {
			if(globalApplication.setObj.has("isKeepAsk")){
				isKeepAsk = globalApplication.setObj.getBoolean("isKeepAsk");
			}else{
				isKeepAsk = false;
			}
		} catch (JSONException e) {
		}
		auto_reply_cb.setChecked(isKeepAsk);
		auto_reply_cb.setTag(isKeepAsk);
		boolean isRemind = false;
		try {
			if(globalApplication.setObj.has("isRemind")){
				isRemind = globalApplication.setObj.getBoolean("isRemind");
			}else{
				isRemind = false;
			}
		} catch (JSONException e) {
		}
		auto_remind_cb.setChecked(isRemind);
		auto_remind_cb.setTag(isRemind);
		
		// The city comes from globalApplication.cityName, not from setObj; the city dialog saves
		// it under its own "cityName" key.
		defaultCity_tv.setText(globalApplication.cityName);
		defaultCity_tv.setTag(globalApplication.cityName);
		String mainSearch = "百度";
		try {
			if(globalApplication.setObj.has("mainSearch")){
				mainSearch = globalApplication.setObj.getString("mainSearch");
			}
		} catch (JSONException e) {
		}
		searchEngine_tv.setText(mainSearch);
		searchEngine_tv.setTag(mainSearch);
		int msgTipsType = 1;
		try {
			if(globalApplication.setObj.has("msgTipsType")){
				msgTipsType = globalApplication.setObj.getInt("msgTipsType");
			}else{
				msgTipsType = 1;
			}
		} catch (JSONException e) {
		}
		// Stored codes 1 to 4 match the order of the options in the alert-mode dialog. Any other
		// number leaves the label with its layout text.
		if(msgTipsType == 1){
			promptWay_tv.setText("铃声和振动");
		}else if(msgTipsType == 2){
			promptWay_tv.setText("只有铃声");
		}else if(msgTipsType == 3){
			promptWay_tv.setText("只有振动");
		}else if(msgTipsType == 4){
			promptWay_tv.setText("不进行提示");
		}
		place_cb.setChecked(false);
		place_cb.setTag(false);
		// The interval is in milliseconds: 900000 is 15 × 60 × 1000, so this value always takes
		// the first case and shows the 15-minute label.
		int recoderTime = 900000;
		switch(recoderTime){
			case 900000:
				recoder_time_tv.setText("15分钟");
				recoder_time_tv.setTag("15分钟");
				break;
			case 1800000:
				recoder_time_tv.setText("30分钟");
				recoder_time_tv.setTag("30分钟");
				break;
			case 3600000:
				recoder_time_tv.setText("60分钟");
				recoder_time_tv.setTag("60分钟");
				break;
			case 5400000:
				recoder_time_tv.setText("90分钟");
				recoder_time_tv.setTag("90分钟");
				break;
			default:
				recoder_time_tv.setText("");
				recoder_time_tv.setTag("");
				break;
		}
	}

	@Override
	protected void setEvent() {
		super.setEvent();
		promptWay_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The array order defines the stored code: picking index which saves which+1, so
				// the first option is saved as 1, which initData maps back to the same label.
				final String[] ways = new String[]{"铃声和振动","只有铃声","只有振动","不进行提示"};
				new AlertDialog.Builder(context)
		        .setAdapter(getSimpleAdapter2(ways), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	try {
							globalApplication.setObj.put("msgTipsType", which+1);
						} catch (JSONException e) {
						}
						globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
		            	promptWay_tv.setText(ways[which]);
		            	// Unlike initData, which sets no tag here, this tag holds the numeric code
		            	// rather than the label.
		            	promptWay_tv.setTag(which+1);
		            	dialog.dismiss();
		            }
		        }).setNegativeButton("取消", null)
		        .setTitle("消息提示方式").show();
			}
		});
		privacyMsg_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target page is passed as a JSON string under "allJsonResult", with its
				// address under "resultUrl" built from serverUrl and a fixed path.
				JSONObject allJsonResult = new JSONObject();
				try {
					allJsonResult.put("resultUrl", globalApplication.serverUrl+"home/user/mobileHelp.jsp");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Intent intent = new Intent(context,WebPageActivity.class);
		        Bundle bundle = new Bundle();
			    bundle.putString("allJsonResult", allJsonResult.toString());
			    intent.putExtras(bundle);
			    startActivity(intent);
			}
		});
		hello_text_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is pre-filled from the label's current text; an empty confirm only
				// shows a toast and keeps the old value.
				CharSequence helloText = hello_text_tv.getText();
				final EditText editText = new EditText(context);
				editText.setText(helloText==null?"":helloText);
				ViewGroup.LayoutParams layparams = new ViewGroup.LayoutParams(
						ComUtil.convertDip2Px(context, 400),
						ViewGroup.LayoutParams.WRAP_CONTENT);
				editText.setLayoutParams(layparams);
				// The EditText width is 400 dp converted to pixels for this screen's density.
				new AlertDialog.Builder(context).setView(editText)
				.setIcon(R.drawable.icon)
				.setTitle("小云叫我")
				.setNegativeButton("取消", null)
				.setNeutralButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(TextUtils.isEmpty(editText.getText())){
							Toast.makeText(context, "不能为空", Toast.LENGTH_SHORT).show();
						}else{
							String callMe = editText.getText().toString();
							try {
								globalApplication.setObj.put("callMe", callMe);
							} catch (JSONException e) {
							}
							globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
							hello_text_tv.setText(callMe);
							hello_text_tv.setTag(callMe);
						}
					}})
				.show();
			}
		});
		hello_text_layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true below consumes the long press, so the normal click dialog does
				// not open as well.
				new AlertDialog.Builder(context)
				.setTitle("是否清除小云问候")
				.setIcon(R.drawable.icon)
				.setNeutralButton("确认", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								try {
									// Stores an empty greeting rather than removing the key;
									// initData treats empty the same as absent and falls back to
									// the nickname.
									globalApplication.setObj.put("callMe","");
								} catch (JSONException e) {}
								globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
								hello_text_tv.setText("");
								hello_text_tv.setTag("");
							}
				})
				.setNegativeButton("取消", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
					}).show();
				return true;
			}
		});
		place_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any of the four intervals turns place_cb on and shows the chosen label.
				final String[] data = new String[]{"15分钟","30分钟","60分钟","90分钟"};
				new AlertDialog.Builder(context)
			      .setAdapter(getSimpleAdapter2(data), new DialogInterface.OnClickListener() {
			          @Override
			          public void onClick(DialogInterface dialog, int which) {
			          		if(which == 0){
						          place_cb.setChecked(true);
						      }else if(which == 1){
							      	place_cb.setChecked(true);
							}else if(which == 2){
							      place_cb.setChecked(true);
							}else{
							      place_cb.setChecked(true);
							}
							recoder_time_tv.setText(data[which]);
							dialog.dismiss();
			          }
			      }).setNegativeButton("取消", null)
			      .setTitle("时间间隔").show();
			}
		});
		
		place_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		// The checked state is written under "isKeepAsk" and saved at once on every change, with
		// no confirmation.
		auto_reply_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					globalApplication.setObj.put("isKeepAsk", isChecked);
				} catch (JSONException e) {
				}
				globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
			}
		});
		// Saved at once under "isMute", the key initData reads back for this switch.
		mute_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					globalApplication.setObj.put("isMute", isChecked);
				} catch (JSONException e) {
				}
				globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
			}
		});
		// Saved at once under "isStartRing".
		openSoftRing_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					globalApplication.setObj.put("isStartRing", isChecked);
				} catch (JSONException e) {
				}
				globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
			}
		});
		//静音时间段
		muteTimeSection_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// With no range shown, turning the switch on first opens the time pickers through
				// setMuteTimeSection; when that returns false, the toggle is set to the opposite
				// of isChecked, which fires this listener again.
				if(TextUtils.isEmpty(muteTimeSection_tv.getText())){
					if(!setMuteTimeSection()){
						muteTimeSection_cb.setChecked(isChecked?false:true);
					}
				}else{
					if(isChecked){
						// ANTI_ALIAS_FLAG replaces the strike-through flag, and setting the same
						// text again makes the label redraw with the new paint.
						muteTimeSection_tv.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
						muteTimeSection_tv.setText(muteTimeSection_tv.getText());
					}else{
						muteTimeSection_tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						muteTimeSection_tv.setText(muteTimeSection_tv.getText());
					}
					try {
						// Only the flag is saved here; the start and end times stay as they were
						// in setObj.
						globalApplication.setObj.put("isTimeMute", isChecked);
					} catch (JSONException e) {
					}
					globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
				}
			}
		});
		muteTimeSection_layout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Confirming clears the flag and both times, then empties the label, so a later
				// toggle on sees an empty range and asks for the times again.
				new AlertDialog.Builder(context)
				.setTitle("是否取消自动静音时间")
				.setIcon(R.drawable.icon)
				.setNeutralButton("确认", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								try {
									globalApplication.setObj.put("isTimeMute", false);
									globalApplication.setObj.put("muteStartTime","");
									globalApplication.setObj.put("muteEndTime","");
								} catch (JSONException e) {}
								globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
								muteTimeSection_tv.setText("");
							}
				})
				.setNegativeButton("取消", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
					}).show();
				return true;
			}
		});
		// A short tap always asks for a new range, whether or not one is already set.
		muteTimeSection_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMuteTimeSection();
			}
		});
		defaultCity_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is pre-filled from the cityName field, not from the shown label.
				final EditText editText = new EditText(context);
				editText.setText(cityName);
				ViewGroup.LayoutParams layparams = new ViewGroup.LayoutParams(
						ComUtil.convertDip2Px(context, 400),
						ViewGroup.LayoutParams.WRAP_CONTENT);
				editText.setLayoutParams(layparams);
				new AlertDialog.Builder(context)
				.setView(editText)
				.setTitle("默认城市")
				.setIcon(R.drawable.icon)
				.setNegativeButton("取消", null)
				.setNeutralButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(TextUtils.isEmpty(editText.getText())){
							Toast.makeText(context, "城市为空", Toast.LENGTH_SHORT).show();
						}else{
							// Updates the global city, this activity's field and the stored
							// "cityName" entry in one step; an empty entry only shows a toast.
							globalApplication.cityName = cityName = editText.getText().toString();
							globalApplication.saveByStore("cityName", editText.getText().toString());
							defaultCity_tv.setText(editText.getText());
						}
					}
				}).show();
			}
		});
		searchEngine_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same index which picks both the stored name and the shown label from
				// Constant.searchEngine, so they always match.
				new AlertDialog.Builder(context)
			      .setAdapter(getSimpleAdapter2(Constant.searchEngine), new DialogInterface.OnClickListener() {
			          @Override
			          public void onClick(DialogInterface dialog, int which) {
							try {
								globalApplication.setObj.put("mainSearch", Constant.searchEngine[which]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
			              searchEngine_tv.setText(Constant.searchEngine[which]);
			              dialog.dismiss();
			          }
			      }).setNegativeButton("取消", null)
			      .setTitle("默认搜索引擎").show();
			}
		});
		// Saved at once under "isRemind".
		auto_remind_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					globalApplication.setObj.put("isRemind", isChecked);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
			}
		});
		// save() runs only from this top action; the listeners above only hand settings to
		// saveByStore.
		setTopOperateEvent(1 , "保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	
	//res 作为函数返回值
	boolean res = false;
	/**
	 * 设置静音时间段
	 */
	private boolean setMuteTimeSection(){
		// Reset on each call; only the end-time callback sets it to true.
		res = false;
		// Both pickers open at the current hour and minute. The final false asks for a 12-hour
		// picker, but hourOfDay still arrives as 0 to 23.
		final Date date = new Date();
		TimePickerDialog startTimeDialog = new TimePickerDialog(context, 
				new TimePickerDialog.OnTimeSetListener(){
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						String startHourOfDayStr = hourOfDay+"";
						String startMinuteStr = minute+"";
						// Zero-padding keeps every value in "HH:mm" form; for example, 7 and 5
						// become "07:05".
						if(hourOfDay>=0 && hourOfDay <= 9){
							startHourOfDayStr = "0"+startHourOfDayStr;
						}
						if(minute>=0 && minute <= 9){
							startMinuteStr = "0"+startMinuteStr;
						}
						final String _startHourOfDayStr = startHourOfDayStr;
						final String _startMinuteStr = startMinuteStr;
						// The end picker is built only after a start time is chosen, and it keeps
						// the padded start parts in final copies for its own callback.
						TimePickerDialog endTimeDialog = new TimePickerDialog(CommonSetActivity.this.context, 
								new TimePickerDialog.OnTimeSetListener(){
									@Override
									public void onTimeSet(TimePicker view,int hourOfDay, int minute) {
										String endHourOfDayStr = hourOfDay+"";
										String endMinuteStr = minute+"";
										if(hourOfDay>=0 && hourOfDay <= 9){
											endHourOfDayStr = "0"+endHourOfDayStr;
										}
										if(minute>=0 && minute <= 9){
											endMinuteStr = "0"+endMinuteStr;
										}
										String start = _startHourOfDayStr+":"+_startMinuteStr;
										String end = endHourOfDayStr+":"+endMinuteStr;
										// Only identical times are rejected. A start after the
										// end, such as "22:00" to "07:00", is accepted, so the
										// range may cross midnight.
										if(start.compareTo(end) == 0){
											Toast.makeText(CommonSetActivity.this.context, "开始和结束时间不能相同", Toast.LENGTH_SHORT).show();
										}else{
											try {
												globalApplication.setObj.put("isTimeMute", true);
												globalApplication.setObj.put("muteStartTime", start);
												globalApplication.setObj.put("muteEndTime", end);
											} catch (JSONException e) {}
											globalApplication.saveByStore("setObj", globalApplication.setObj.toString());
											muteTimeSection_tv.setText(start+"-"+end);
											// If the toggle was off, this fires its listener,
											// which now sees a non-empty label, so it clears the
											// strike-through and saves isTimeMute again.
											muteTimeSection_cb.setChecked(true);
											res = true;
										}
									}
								},date.getHours(),date.getMinutes(),false);
						endTimeDialog.setTitle("结束时间");
						endTimeDialog.show();
					}
				},date.getHours(),date.getMinutes(),false);
		startTimeDialog.setTitle("开始时间");
		startTimeDialog.show();
		return res;
	}
	
	private ArrayAdapter<String> getSimpleAdapter2(String[] datas){
		// Each string is shown in the simpleItem_tv view of one simple_list_item row; the
		// alert-mode, interval and search-engine dialogs all use it.
		ArrayAdapter<String> adapters = new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.simpleItem_tv, datas);
		return adapters;
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	private void save(){
		// The live setObj is sent as the request condition, so every setting edited on this screen
		// so far is uploaded, not only unsaved changes.
		JSONObject condition = globalApplication.setObj;
		HashMap<String,Object> accessParams = new HashMap<String,Object>();
		JSONObject reqJson = globalApplication.getComReqJson("", "","", condition, "");
		try {
			// "reqWay" is set to "saveSetting", which the netWrite.action endpoint receives inside
			// the serialized request.
			reqJson.put("reqWay", "saveSetting");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		accessParams.put("reqJson", reqJson.toString());
		SearchReqTask searchReqTask = new SearchReqTask(context, "common/netWrite.action", null,accessParams, true);
		searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
			@Override
			public void loadComplete(String jsonResult) {
				// A null or empty reply shows nothing. The reply's "resJson" member is itself a
				// JSON string and is parsed a second time.
				if(!TextUtils.isEmpty(jsonResult)){
					try {
						JSONObject jsonObject = new JSONObject(jsonResult);
						if(jsonObject.has("resJson")){
							jsonObject = new JSONObject(jsonObject.getString("resJson"));
						}else{
							// Without "resJson", the empty object has no "state", so getBoolean
							// throws and the catch shows its fixed toast.
							jsonObject = new JSONObject();
						}
						boolean state = jsonObject.getBoolean("state");
						String errorMsg = "";
						if(jsonObject.has("errorMsg")){
							errorMsg = jsonObject.getString("errorMsg");
						}
						// A server "errorMsg" replaces the default success or failure toast text
						// when it is not empty.
						if(state){	
							if(TextUtils.isEmpty(errorMsg)){
								errorMsg = "保存成功";
							}
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}else{
							if(TextUtils.isEmpty(errorMsg)){
								errorMsg = "保存失败";
							}
							Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(context, "注册失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		searchReqTask.execute();
	}
	
}
