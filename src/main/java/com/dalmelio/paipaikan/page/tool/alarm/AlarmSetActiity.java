/*
 * Edits a single alarm. Its date, time, remark and repeat days are filled from the intent extras,
 * then changed through a date picker, a time picker and a weekday dialog. Pressing save turns the
 * on-screen state into an AlarmVO through getAlarmVO. AlarmDao inserts or updates the row, and
 * YZLAlarmManage.setAlarm then schedules it; its result code decides whether the screen closes.
 * The chosen weekdays travel as a digit string kept in the tag of repeatWeek_tv, not in its text.
 * Both picker dialogs share the Calendar c.
 */
package com.dalmelio.paipaikan.page.tool.alarm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.tool.CheckAdapter;
import com.dalmelio.paipaikan.dao.AlarmDao;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.vo.AlarmVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置闹铃页面
 */
public class AlarmSetActiity extends BaseControlActivity {

	// 控件
	private EditText showTime_tv;
	private LinearLayout repeatWeek_layout;
	private Button setComplete_btn, cancel_btn;
	private EditText showDate_tv;
	private TextView remark_tv, repeatWeek_tv;
	
	/**
	 * Shared by both picker listeners; each one resets it to the current moment before reading
	 * from it.
	 */
	private Calendar c = null;
	private AlarmDao alarmDao;// 操作数据库的类
	/**
	 * Stays 0 until an alarm is passed in or saved, and 0 makes the save button insert a new row
	 * instead of updating one.
	 */
	private int alarmId;// 标识
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_set);

		// Views must be looked up first, because initPage writes into them and setEvent attaches
		// listeners to them.
		getViewFromPage();
		initPage();
		setEvent();
	}

	/**
	 * 初始化页面
	 */
	@Override
	protected void initPage() {
		super.initPage();
		title.setText("闹铃设置");
		
		alarmDao=new AlarmDao(context);
		
		c = Calendar.getInstance();
		showTime_tv.setText(DateUtil.dateToString(new Date(), "HH:mm"));// 初始显示当前时间
		
		// The JSON extra is applied first, so when both extras are present the stored alarmVO
		// overwrites these fields and also supplies alarmId.
		if (getIntent().hasExtra("allJsonResult")) {// 从allJsonResult中获取condition中的数据
			String allJsonResult = getIntent().getStringExtra("allJsonResult");
			try {
				JSONObject jObj = new JSONObject(allJsonResult);
				initData(jObj.has("condition") ? jObj
						.getJSONObject("condition") : new JSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// 从数据库闹铃按表里获取数据
		if (getIntent().hasExtra("alarmVO")) {
			initData((AlarmVO) getIntent().getSerializableExtra("alarmVO"));
		}

	}

	/**
	 * 从页面获取控件
	 */
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		
		showTime_tv = (EditText) findViewById(R.id.showTime_tv);
		setComplete_btn = (Button) findViewById(R.id.setComplete_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		showDate_tv = (EditText) findViewById(R.id.showDate_tv);
		remark_tv = (TextView) findViewById(R.id.remark_tv);
		repeatWeek_layout = (LinearLayout) findViewById(R.id.repeatWeek_layout);
		repeatWeek_tv = (TextView) findViewById(R.id.repeatWeek_tv);
	}

	@Override
	protected void setEvent() {
		super.setEvent();
		// 重复
		repeatWeek_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ArrayList<String> data = new ArrayList<String>();
				data.add("星期一");
				data.add("星期二");
				data.add("星期三");
				data.add("星期四");
				data.add("星期五");
				data.add("星期六");
				data.add("星期日");
				final CheckAdapter adapter = new CheckAdapter(context, data);
				new AlertDialog.Builder(context)
						.setAdapter(adapter, null)
						.setNegativeButton("取消", null)
						.setNeutralButton("确认",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Selected positions are 0 to 6 for Monday to Sunday. With
										// nothing selected, the existing tag and label stay as
										// they were.
										ArrayList<Integer> s = adapter
												.getSelected();
										if (s == null || s.size() == 0)
											return;
										String repWeek = "";
										String show = "星期 ";
										for (int j = 0; j < s.size(); j++) {
											// Each position is stored as a 1-based digit.
											// Selecting 0, 2 and 6 gives "137" and the label "星期
											// 一、三、日", after the trailing 、 is cut off.
											repWeek += (s.get(j) + 1);
											switch (s.get(j)) {
											case 0:
												show += "一、";
												break;
											case 1:
												show += "二、";
												break;
											case 2:
												show += "三、";
												break;
											case 3:
												show += "四、";
												break;
											case 4:
												show += "五、";
												break;
											case 5:
												show += "六、";
												break;
											case 6:
												show += "日、";
												break;
											}
										}
										// getAlarmVO reads the digits from the tag, and
										// initData(AlarmVO) rebuilds the same label from them.
										repeatWeek_tv.setTag(repWeek);
										repeatWeek_tv
												.setText(show.substring(
														0,
														show.length() - 1));
										// Clearing the date matters because setAlarm schedules a
										// one-shot alarm whenever the date is non-empty, and only
										// falls back to the daily repeat when it is empty.
										showDate_tv.setText("");
										dialog.dismiss();
									}
								}).setTitle("重复").show();
			}

		});

		// 日期
		showDate_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int dayOfMonth) {
						// The picker's month is 0-based, so month 2 with day 5 is shown as
						// "-03-05", matching the yyyy-MM-dd part that setAlarm parses.
						String monthStr = (month + 1) + "";
						String dayOfMonthStr = dayOfMonth + "";
						if ((month + 1) >= 0 && (month + 1) <= 9) {
							monthStr = "0" + monthStr;
						}
						if (dayOfMonth >= 0 && dayOfMonth <= 9) {
							dayOfMonthStr = "0" + dayOfMonthStr;
						}
						showDate_tv.setText(year + "-" + monthStr + "-"
								+ dayOfMonthStr);
						// 把重复清空
						repeatWeek_tv.setText("不重复");
					}
				};

				// 初始化时间
				c.setTimeInMillis(System.currentTimeMillis());
				// The dialog always opens on today's date, not on the date already shown.
				new DatePickerDialog(context, dateListener,
						c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();

			}
		});

		// 设置时间
		showTime_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				c.setTimeInMillis(System.currentTimeMillis());
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);

				new TimePickerDialog(context,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
								c.setTimeInMillis(System.currentTimeMillis());
								c.set(Calendar.HOUR_OF_DAY, hourOfDay);
								c.set(Calendar.MINUTE, minute);
								c.set(Calendar.SECOND, 0);
								c.set(Calendar.MILLISECOND, 0);

								String hourOfDayStr = hourOfDay + "";
								String minuteStr = minute + "";
								// Zero-padding makes 7:05 read "07:05", which fits the "HH:mm"
								// pattern used when scheduling. The picker's 12-hour display does
								// not change this 24-hour text.
								if (hourOfDay >= 0 && hourOfDay <= 9) {
									hourOfDayStr = "0" + hourOfDayStr;
								}
								if (minute >= 0 && minute <= 9) {
									minuteStr = "0" + minuteStr;
								}
								showTime_tv.setText(hourOfDayStr + ":"
										+ minuteStr);
							}
						}, hour, minute, false).show();

			}
		});

		// 设置完成
		setComplete_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlarmVO vo = getAlarmVO();
				// Time and remark are required; the date and repeat days may both be empty.
				if (TextUtils.isEmpty(vo.time)) {
					Toast.makeText(context, "请输入时间", Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(vo.remark)) {
					Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show();
					return;
				}
				// A new alarm takes the global target, and the row id returned by save becomes
				// alarmId. A second tap after a failed scheduling therefore updates that row
				// instead of inserting another one.
				if(vo.innerId<=0){
					vo.target=globalApplication.target;
					long innerId=alarmDao.save(vo);
					vo.innerId=(int) innerId;
					alarmId=vo.innerId;
				}else{
					alarmDao.update(vo);
				}
				// Results 1 and 2 close the screen with RESULT_OK. Results 0 and -1 keep it open,
				// but the row has already been written by then.
				int r = YZLAlarmManage.getAlarmManage(context).setAlarm(vo);
				if (r == 1) {
					Toast.makeText(context, "设置完成", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else if (r == 0) {
					Toast.makeText(context, "您所选的日期小于当前日期",
							Toast.LENGTH_SHORT).show();
				} else if (r == -1) {
					Toast.makeText(context, "设置闹铃出错", Toast.LENGTH_SHORT)
							.show();
				}else if(r==2){
					Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT)
					.show();
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		// 取消
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Builds a fresh AlarmVO from the current views. The ring path is the resource id of
	 * R.raw.alarm written as a string, and a missing tag gives an empty repeatWeek.
	 */
	private AlarmVO getAlarmVO(){
		AlarmVO vo=new AlarmVO();
		vo.innerId=alarmId;
		vo.date=String.valueOf(showDate_tv.getText());
		vo.time=String.valueOf(showTime_tv.getText());
		vo.ringPath=String.valueOf(R.raw.alarm);
		vo.remark=String.valueOf(remark_tv.getText());
		vo.repeatWeek=String.valueOf(repeatWeek_tv.getTag()==null?"":repeatWeek_tv.getTag());
		return vo;
	}
	
	/**
	 * The date, time, remark and repeat tag are restored, and the repeat text as the repeat
	 * dialog writes it.
	 */
	private void initData(AlarmVO vo){
		alarmId=vo.innerId;
		showDate_tv.setText(vo.date);
		showTime_tv.setText(vo.time);
		remark_tv.setText(vo.remark);
		repeatWeek_tv.setTag(vo.repeatWeek);
		if (!TextUtils.isEmpty(vo.repeatWeek)) {
			String show = "星期 ";
			// Each digit from '1' to '7' selects its weekday character, so "15" shows as "星期 一、五";
			// any other character would fall outside the seven-character string.
			for (char day : vo.repeatWeek.toCharArray())
				show += "一二三四五六日".charAt(day - '1') + "、";
			repeatWeek_tv.setText(show.substring(0, show.length() - 1));
		}
	}
	
	/**
	 * Absent clockDate, clockTime or clockContent keys leave those fields empty. alarmId stays 0,
	 * so saving creates a new alarm.
	 */
	private void initData(JSONObject condition) throws JSONException{
		String date="", time="";
		if (condition.has("clockDate"))
			date = condition.getString("clockDate");
		if (condition.has("clockTime"))
			time = condition.getString("clockTime");
		showDate_tv.setText(date);
		showTime_tv.setText(time);
		remark_tv.setText(condition.has("clockContent") ? condition
				.getString("clockContent") : "");
	}

	@Override
	public void finish() {
		// Overridden so that every way out, cancel and a successful save included, stops the sound
		// held by globalApplication.
		globalApplication.stopSound();
		super.finish();
	}

}
