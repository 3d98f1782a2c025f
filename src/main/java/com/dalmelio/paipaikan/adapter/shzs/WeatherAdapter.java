/*
 * Binds each object of a JSON weather forecast array to a row showing the weekday, the day and
 * night temperature and weather, and the date. The row layout is inflated once, and its six text
 * views are cached in a ViewCache stored as the view's tag, so recycled rows are refilled without
 * lookups. The data and context come from BaseImageAdapter, which also receives the adapter view.
 */
package com.dalmelio.paipaikan.adapter.shzs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.page.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *天气预报  适配器
 */
public class WeatherAdapter extends BaseImageAdapter {

    /**
     * The adapter view is only passed on to BaseImageAdapter.
     */
    public WeatherAdapter(Context context, JSONArray data, AdapterView adapterView) {
        super(context, data, adapterView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewCache viewCache = null;
        if (convertView == null) {
            viewCache = new ViewCache();
            convertView = LayoutInflater.from(context).inflate(R.layout.weather_list_item, null);
            viewCache.week_tv = (TextView) convertView.findViewById(R.id.week_tv);
            viewCache.temperature_day_tv = (TextView) convertView.findViewById(R.id.temperature_day_tv);
            viewCache.weather_day_tv = (TextView) convertView.findViewById(R.id.weather_day_tv);
            viewCache.temperature_night_tv = (TextView) convertView.findViewById(R.id.temperature_night_tv);
            viewCache.weather_night_tv = (TextView) convertView.findViewById(R.id.weather_night_tv);
            viewCache.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }

        // Every value is read with getString, so a missing key throws JSONException. The exception
        // is printed, and that field and the ones after it keep the recycled row's old text.
        try {
            JSONObject obj = data.getJSONObject(position);
            viewCache.week_tv.setText(obj.getString("week"));
            viewCache.temperature_day_tv.setText(obj.getString("temperature_day"));
            viewCache.weather_day_tv.setText(obj.getString("weather_day"));
            viewCache.temperature_night_tv.setText(obj.getString("temperature_night"));
            viewCache.weather_night_tv.setText(obj.getString("weather_night"));
            viewCache.date.setText(obj.getString("date"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the six text views found at inflation, so each rebind skips findViewById.
     */
    private class ViewCache {
        /** 星期 */
        public TextView week_tv;
        /** 温度日 */
        public TextView temperature_day_tv;
        /** 天气日*/
        public TextView weather_day_tv;
        /** 温度夜 */
        public TextView temperature_night_tv;
        /** 天气夜*/
        public TextView weather_night_tv;
        /** 日期 */
        public TextView date;
    }

}
