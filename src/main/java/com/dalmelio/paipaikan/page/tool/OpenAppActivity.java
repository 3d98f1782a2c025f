/*
 * Finds installed apps whose names match the entered text and opens one of them. The JSON extra
 * supplies an initial app name under "condition", which fills the input and the first match list
 * from AppsUtil.getAppInfoByAppNameIn. Every later edit replaces the adapter with a fresh query.
 * The button opens an app only when exactly one match is listed, a row tap opens that row's app,
 * and both pass elements 2 and 3 of the row to AppsUtil.openApp.
 */
package com.dalmelio.paipaikan.page.tool;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.tool.AppAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.AppsUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenAppActivity extends BaseControlActivity {

    private EditText appName_tv;
    private Button openApp_btn;
    private ListView listview;
    private AppAdapter appAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_openapp);

        // Views must be found before initPage writes to them. The watcher is attached only
        // afterwards, so setting the prefilled name does not run the query a second time.
        getViewFromPage();
        initPage();
        setEvent();
    }

    @Override
    protected void initPage() {
        super.initPage();
        title.setText("打开应用");
        try {
            // All setup shares one try block, so a JSONException, for example from a missing
            // "condition", skips filling the field and building the adapter and leaves appAdapter
            // null until the user types.
            String allJsonResult = getIntent().getStringExtra("allJsonResult");
            JSONObject judgeResult = new JSONObject(allJsonResult);
            JSONObject condition = judgeResult.getJSONObject("condition");
            String appName = "";// 应用
            if (condition.has("appName")) {
                appName = condition.getString("appName");
            }
            appName_tv.setText(appName);
            ArrayList<Object[]> data = AppsUtil.getAppInfoByAppNameIn(context, appName);
            appAdapter = new AppAdapter(context, data);
            listview.setAdapter(appAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        appName_tv = (EditText) findViewById(R.id.appName_tv);
        openApp_btn = (Button) findViewById(R.id.openApp_btn);
        listview = (ListView) findViewById(R.id.listview);
    }

    @Override
    protected void setEvent() {
        super.setEvent();
        appName_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A new adapter is built on every edit and replaces appAdapter, so the button and
                // row clicks always read the list currently shown. Clearing the field queries with
                // an empty string.
                ArrayList<Object[]> data = AppsUtil.getAppInfoByAppNameIn(context, s.toString());
                appAdapter = new AppAdapter(context, data);
                listview.setAdapter(appAdapter);
            }
        });
        openApp_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null adapter or no results means there is nothing to open. With more than one
                // match the user is asked to choose a row.
                if (appAdapter == null || appAdapter.getData() == null || appAdapter.getData().size() == 0) {
                    Toast.makeText(context, "没有对应的应用", Toast.LENGTH_SHORT).show();
                } else if (appAdapter.getData().size() == 1) {
                    Object[] data = appAdapter.getData().get(0);
                    AppsUtil.openApp(context, String.valueOf(data[2]), String.valueOf(data[3]));
                } else {
                    Toast.makeText(context, "请选择应用", Toast.LENGTH_SHORT).show();
                }
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are Object arrays, and String.valueOf turns a null element 2 or 3 into the
                // text "null".
                Object[] data = appAdapter.getData().get(position);
                AppsUtil.openApp(context, String.valueOf(data[2]), String.valueOf(data[3]));
            }
        });
    }

    @Override
    public void finish() {
        // Sound is stopped through globalApplication before the activity closes.
        globalApplication.stopSound();
        super.finish();
    }
}
