/*
 * Turns server alarm JSON into stored AlarmVO records and scheduled alarms, using AlarmDao and
 * YZLAlarmManage for the current GlobalApplication target. saveAlarmByJArr does nothing unless the
 * isRemind setting in globalApplication.setObj is true. It saves each entry, skips one-shot alarms
 * whose time has passed and entries missing a field, and schedules only enabled ones. The id
 * returned by save becomes innerId before setAlarm receives the record.
 */
package com.dalmelio.paipaikan.page.tool.alarm;

import android.content.Context;
import android.text.TextUtils;

import com.dalmelio.paipaikan.dao.AlarmDao;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.vo.AlarmVO;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManage {
    private GlobalApplication globalApplication;
    YZLAlarmManage alarmManage;
    public AlarmDao alarmDao;

    public AlarmManage(Context context) {
        globalApplication = (GlobalApplication) context.getApplicationContext();
        alarmManage = YZLAlarmManage.getAlarmManage(context);
        alarmDao = new AlarmDao(context);
    }

    //对闹铃数据进行解析存储
    public void saveAlarmByJArr(JSONArray jarr) {
        boolean isRemind = false;
        // A missing key or a value getBoolean cannot read both leave isRemind false, so reminders
        // stay off by default.
        if (globalApplication.setObj.has("isRemind")) {
            try {
                isRemind = globalApplication.setObj.getBoolean("isRemind");
            } catch (JSONException e) {
            }
        }
        if (jarr == null || !isRemind) {
            return;
        }
        for (int i = 0; i < jarr.length(); i++) {
            try {
                // 保存到本地
                AlarmVO vo = new AlarmVO();
                JSONObject item = jarr.getJSONObject(i);
                vo.date = item.has("clockDate") ? item.getString("clockDate")
                        : "";
                vo.time = item.getString("clockTime");
                // Only dated alarms are compared. One whose moment is at or before the current
                // millisecond is skipped; an entry without clockDate is always kept.
                if (!TextUtils.isEmpty(vo.date)) {// 时间未到才接收
                    long current = System.currentTimeMillis();
                    long set = dateStringToMillis(vo.date, vo.time);
                    if (set <= current) {
                        continue;
                    }
                }
                // Any getInt or getString on a missing key throws JSONException, which the catch
                // below turns into skipping just this entry.
                vo.serverInnerId = item.getInt("innerId");
                vo.remark = item.getString("clockContent");
                vo.isAvailable = item.getInt("state");
                vo.alarmType = item.getInt("type");
                vo.appNum = item.getString("appNum");
                vo.webSiteNum = item.getString("webSiteNum");
                vo.keyWord = item.getString("keyWord");
                vo.yideCondition = item.getString("yideCondition");
                vo.resultUrl = item.getString("resultUrl");
                vo.target = globalApplication.target;
                // The row id from save becomes innerId, the value AlarmActivity uses as the
                // PendingIntent request code.
                vo.innerId = (int) alarmDao.save(vo);
                if (vo.isAvailable == 1) {
                    //只设置已开启的闹铃
                    alarmManage.setAlarm(vo);
                }
            } catch (JSONException e) {
                continue;
            }
        }
    }

    /**
     * 注册服务闹钟
     */
    public void setAlarmServer() {
        alarmManage.deleteAlarm(0);
        alarmManage.setAlarmServer();
    }

    private long dateStringToMillis(String date, String time) {
        // Date and time are joined with one space and parsed as yyyy-MM-dd HH:mm, so clockTime
        // must hold hours and minutes only.
        Date date2 = DateUtil.stringToDate(date + " " + time, "yyyy-MM-dd HH:mm");
        return date2.getTime();
    }
}
