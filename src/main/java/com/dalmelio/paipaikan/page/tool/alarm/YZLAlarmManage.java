/*
 * Single shared wrapper around AlarmManager. It schedules broadcasts to AlarmReceiver that carry
 * the AlarmVO, using the alarm's innerId as the request code so deleteAlarm can cancel the same
 * one. An alarm with a date becomes a one-shot alarm, and one with repeat days becomes a 24-hour
 * repeat. The Context and AlarmManager come from the first getAlarmManage call and are kept
 * statically.
 */
package com.dalmelio.paipaikan.page.tool.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalmelio.paipaikan.service.AlarmReceiver;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.vo.AlarmVO;

import java.util.Date;

public class YZLAlarmManage {

	private static Context context;
	private static AlarmManager am;
	private static YZLAlarmManage yzlAlarmManage = null;

	private YZLAlarmManage() {
	}

	/**
	 * Only the first caller's context is kept; contexts passed in later calls are ignored.
	 */
	public static YZLAlarmManage getAlarmManage(Context _context) {
		if (yzlAlarmManage == null) {
			context = _context;
			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			yzlAlarmManage = new YZLAlarmManage();
		}
		return yzlAlarmManage;
	}

	/**
	 * 设置闹钟
	 * @param vo
	 * @return -1 数据异常  1 设置成功  2 设置了，但是不生效  0 日期小于当前日期
	 */
	public int setAlarm(AlarmVO vo) {
		// If both date and repeatWeek are empty, nothing is scheduled and 1 is still returned.
		int result = 1;
		if (vo == null || vo.isAvailable == 0)
			return 2;

		int alarmId = vo.innerId;
		// An unsaved alarm has no id usable as a request code, so -1 is returned.
		if (alarmId <= 0)
			return -1;
		Date currentDate = new Date();
		long currentDateMillis = currentDate.getTime();
		if (!TextUtils.isEmpty(vo.date)) {
			long alarmTimeInMillis = dateStringToMillis(vo.date, vo.time);
			if (currentDateMillis >= alarmTimeInMillis)
				return 0;
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra("alarmVO", vo);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
			// id, so rescheduling carries the new AlarmVO.
			PendingIntent pi = PendingIntent.getBroadcast(context, alarmId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC_WAKEUP, alarmTimeInMillis, pi);
			result = 1;
		} else if (!TextUtils.isEmpty(vo.repeatWeek)) {
			// Today's date is combined with the alarm time. If 07:30 has already passed, the first
			// trigger moves to 07:30 tomorrow and then repeats every 86400000 ms; the individual
			// weekday digits are not read here.
			long alarmTimeInMillis = dateStringToMillis(
					DateUtil.dateToString2(currentDate), vo.time);
			// 今天的时间已过，则从明天开始每天重复
			if (currentDateMillis >= alarmTimeInMillis)
				alarmTimeInMillis += 86400000L;
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.putExtra("alarmVO", vo);
			PendingIntent pi = PendingIntent.getBroadcast(context, alarmId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeInMillis,
					86400000L, pi);
			result = 1;
		}

		return result;
	}

	/**
	 * 删除闹钟
	 * 
	 * @param alarmId
	 */
	public void deleteAlarm(int alarmId) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Matching uses the receiver class and request code alone, so neither flags nor extras are
		// needed to find the alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, intent,
				0);
		am.cancel(pi);
	}

	/**
	 * 设置系统内部的定时服务
	 */
	public void setAlarmServer() {
		// Request code 0 cannot clash with an alarm, because setAlarm refuses ids of 0 or less.
		// The first trigger comes after 21600000 ms, six hours, and repeats at that interval.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("isSoftServer", true);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ 21600000L, 21600000L, pi);
	}

	private long dateStringToMillis(String date, String time) {
		// The date must be yyyy-MM-dd and the time HH:mm, as the set screen's pickers produce
		// them.
		Date date2 = DateUtil.stringToDate(date + " " + time, "yyyy-MM-dd HH:mm");
		return date2.getTime();
	}
}
