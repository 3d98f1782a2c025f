/*
 * Lists the saved alarms or reminders of the current target from AlarmDao and lets the user add,
 * open or delete them. alarmType selects the kind: with 1, a clicked item opens in
 * AlarmSetActiity; with 2, it goes to IntentUtil.skipByAlarmVo. Each onResume loads the list into
 * a new adapter. When AlarmSetActiity returns RESULT_OK for request code 1, the list is refreshed
 * in place. A long press asks for confirmation, then removes the row through the adapter and
 * deletes the alarm through YZLAlarmManage. show_noalarm_iv gets the empty image whenever one of
 * these steps leaves the list empty.
 */
package com.dalmelio.paipaikan.page.tool.alarm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmelio.paipaikan.adapter.tool.AlarmAdapter;
import com.dalmelio.paipaikan.dao.AlarmDao;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.paipaikan.vo.AlarmVO;

import java.io.Serializable;
import java.util.ArrayList;

public class AlarmListActivity extends BaseControlActivity {

    private ListView listview;
    private ImageView show_noalarm_iv;
    private AlarmDao alarmDao;
    /**
     * Defaults to 1 here and is overwritten from the launching intent in onCreate.
     */
    private int alarmType = 1;//闹钟的还是预测提醒
    private AlarmAdapter alarmAdapter;

    /* (non-Javadoc)
     * @see com.dalmelio.paipaikan.page.base.BaseControlActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_list);
        getViewFromPage();
        initPage();
        setEvent();
        // Read after setEvent, but the listeners only look at alarmType when clicked. onResume
        // runs after onCreate, so its first query already uses the intent's value.
        alarmType = getIntent().getIntExtra("alarmType", 1);//1闹铃  2提醒
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return to this screen, so edits made through the item
        // click, which is started without a result, are picked up here.
        ArrayList<AlarmVO> data = alarmDao.findAlarmByType(globalApplication.target, alarmType);
        alarmAdapter = new AlarmAdapter(context, alarmDao, data);//查询该用户下的闹钟
        listview.setAdapter(alarmAdapter);
        // A non-empty list leaves the background as it was; only onActivityResult sets it back to
        // transparent.
        if (data == null || data.size() == 0) {
            show_noalarm_iv.setBackgroundResource(R.drawable.noalarm);
        }
    }

    /* (non-Javadoc)
     * @see com.dalmelio.paipaikan.page.base.BaseActivity#initPage()
     */
    @Override
    protected void initPage() {
        super.initPage();
        title.setText("备忘提醒");

        // Created here so it exists before onResume first queries it.
        alarmDao = new AlarmDao(context);
    }

    /* (non-Javadoc)
     * @see com.dalmelio.paipaikan.page.base.BaseActivity#getViewFromPage()
     */
    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        listview = (ListView) findViewById(R.id.listview);
        show_noalarm_iv = (ImageView) findViewById(R.id.show_noalarm_iv);
    }

    /* (non-Javadoc)
     * @see com.dalmelio.paipaikan.page.base.BaseControlActivity#setEvent()
     */
    @Override
    protected void setEvent() {
        super.setEvent();
        setTopOperateEvent(1, getString(R.string.btn_new), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 1 is what onActivityResult checks before reloading the list.
                startActivityForResult(new Intent(context, AlarmSetActiity.class), 1);
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes the adapter's current data list, the same list whose rows are
                // shown.
                if (alarmType == 1) {//闹钟
                    Intent intent = new Intent(context, AlarmSetActiity.class);
                    intent.putExtra("dialogStyle", true);
                    // The AlarmVO goes as a Serializable extra under the key alarmVO, together
                    // with dialogStyle set to true.
                    intent.putExtra("alarmVO", (Serializable) alarmAdapter.getData().get(position));
                    startActivity(intent);
                } else if (alarmType == 2) {//预测提醒,跳转到结果页
                    IntentUtil.skipByAlarmVo(alarmAdapter.getData().get(position), context,
                            globalApplication);
                }
            }

        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                //长按确认删除闹铃
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setMessage("确认删除闹铃").setTitle("闹铃删除")
                        .setCancelable(false)
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The id returned by alarmAdapter.delete is what deleteAlarm
                                // receives. The size check afterwards shows the empty image once
                                // the last row is gone.
                                int alarmId = alarmAdapter.delete(position);
                                YZLAlarmManage.getAlarmManage(context).deleteAlarm(alarmId);
                                if (alarmAdapter.getData().size() == 0) {
                                    show_noalarm_iv.setBackgroundResource(R.drawable.noalarm);
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
                // Returning true consumes the long press, so the item click does not fire as well.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the new-alarm button's request code together with RESULT_OK reloads; a cancelled
        // screen leaves the list as it is.
        if (resultCode == RESULT_OK && requestCode == 1) {//从AlarmSetActivity返回来
            //更新数据

            ArrayList<AlarmVO> alarms = alarmDao.findAlarmByType(globalApplication.target, alarmType);
            // Updates the existing adapter instead of replacing it as onResume does, so the item
            // and long-click listeners keep reading the refreshed data.
            alarmAdapter.updateData(alarms);
            if (alarmAdapter.getData().size() == 0) {//判断是否有数据
                show_noalarm_iv.setBackgroundResource(R.drawable.noalarm);
            } else {
                show_noalarm_iv.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

}
