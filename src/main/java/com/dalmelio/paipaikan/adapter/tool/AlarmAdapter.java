/*
 * Lists AlarmVO items as rows with time, remark and an on/off toggle. A user's toggle schedules or
 * cancels the alarm through YZLAlarmManage and saves the flag through AlarmDao. Toggle listeners
 * are attached once per inflated row and read the alarm from the button's tag, which getView
 * resets on every bind. The isTouche flag is set on touch-down and cleared after handling, which
 * separates user toggles from the setChecked calls made while binding.
 */
package com.dalmelio.paipaikan.adapter.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalmelio.paipaikan.dao.AlarmDao;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.tool.alarm.YZLAlarmManage;
import com.dalmelio.paipaikan.vo.AlarmVO;

import java.util.ArrayList;

public class AlarmAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<AlarmVO> data;

	private AlarmDao alarmDao;
	/**
	 * Only the value 2 changes behaviour: rows inflated while it is 2 get a non-clickable toggle
	 * with no listeners.
	 */
	private int alarmType = 1;
	/**
	 * Shared by all rows, so a touch on any toggle arms it for the next checked-state change.
	 */
	private boolean isTouche = false;

	public AlarmAdapter(Context context, AlarmDao alarmDao, ArrayList<AlarmVO> data) {
		this.data = data;
		this.context = context;
		this.alarmDao = alarmDao;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewCache viewCache = null;
		final AlarmVO vo = data.get(position);
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.alarm_list_item, null);
			viewCache.dataTime_tv = (TextView) convertView.findViewById(R.id.dataTime_tv);
			viewCache.remark_tv = (TextView) convertView.findViewById(R.id.remark_tv);
			viewCache.alarmAvailable_cb = (ToggleButton) convertView.findViewById(R.id.alarmAvailable_cb);
			final ToggleButton _alarmAvailable_cb = viewCache.alarmAvailable_cb;

			// 类型2的闹钟不可手动开关
			if (alarmType != 2) {
				_alarmAvailable_cb.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							isTouche = true;
						}
						// Returning false lets the ToggleButton still receive the touch and flip
						// its state.
						return false;
					}
				});

				_alarmAvailable_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isTouche) {
							// 当前行的闹钟，复用的视图也取到正确的数据
							AlarmVO item = (AlarmVO) buttonView.getTag();
							if (isChecked) {
								item.isAvailable = 1;
								// A result of 1 means the alarm was set, and only then is the
								// enabled flag saved. Otherwise the button is unchecked. Because
								// isTouche is still true, that nested change runs the else branch
								// below, which saves 0, deletes the alarm and clears isTouche.
								if (YZLAlarmManage.getAlarmManage(context).setAlarm(item) == 1) {
									alarmDao.updateAvailable(item.innerId, 1);
								} else {
									_alarmAvailable_cb.setChecked(false);
								}
							} else {
								item.isAvailable = 0;
								alarmDao.updateAvailable(item.innerId, 0);
								YZLAlarmManage.getAlarmManage(context).deleteAlarm(item.innerId);
							}
							isTouche = false;
						}
					}
				});
			} else {
				_alarmAvailable_cb.setClickable(false);
			}
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		viewCache.dataTime_tv.setText(vo.time);
		viewCache.remark_tv.setText(vo.remark);
		// Must be set on every bind so that a recycled toggle's listener acts on the alarm now
		// shown.
		viewCache.alarmAvailable_cb.setTag(vo);
		if (vo.isAvailable > 0) {
			viewCache.alarmAvailable_cb.setChecked(true);
		} else {
			viewCache.alarmAvailable_cb.setChecked(false);
		}
		return convertView;
	}

	public ArrayList<AlarmVO> getData() {
		return data;
	}

	private class ViewCache {
		public TextView dataTime_tv;
		public TextView remark_tv;
		public ToggleButton alarmAvailable_cb;

	}

	/**
	 * Returns the innerId of the removed alarm, or 0 when the DAO delete fails and the list is
	 * left as is. The id is read before remove because removing shifts the later items.
	 */
	public int delete(int position) {
		int result = 0;
		if (!alarmDao.delete(data.get(position).innerId)) {
			Toast.makeText(context, "删除失败！", Toast.LENGTH_SHORT).show();
		} else {
			result = data.get(position).innerId;
			data.remove(position);
			this.notifyDataSetChanged();
		}
		return result;
	}

	public void updateData(ArrayList<AlarmVO> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}
}
