/*
 * Lets the user pick or type a phone number and places a call to it. Contacts come from
 * globalApplication.linkmanList. When that list is empty, initPage loads it on a worker thread,
 * and the handler builds the list adapter on the main thread afterwards. An optional JSON extra
 * holds a contact name and number under "condition". These prefill the search field and narrow the
 * list, matching by name first and by number only when the name finds nothing. Typing filters the
 * list, and a row tap or the dial button goes through callPhone, which accepts only digit strings
 * and finishes the activity once the call intent starts.
 */
package com.dalmelio.paipaikan.page.tool;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.tool.CallPhoneAdapter;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.LinkManUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CallPhoneActivity extends BaseControlActivity {

    private ListView listview;
    private Button dial_btn;
    private EditText search_et;
    /**
     * Stays null until contacts are loaded. The text watcher, initView and the dial button check
     * for null, while the row click listener can only fire once rows exist.
     */
    private CallPhoneAdapter adapter;

    /**
     * Hold the prefilled name and number from the extra so the handler can apply the same filter
     * after a deferred load. Both stay empty when no extra is given, which skips that filter.
     */
    private String name = "";
    private String phoneNnm = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.util_tool_callphone);
        setUpViews();
    }

    @Override
    protected void initPage() {
        super.initPage();
        title.setText("拨打电话");
        // Contacts are already cached, so the adapter is built now and initView below can filter
        // it at once.
        if (globalApplication.linkmanList != null && globalApplication.linkmanList.size() > 0) {
            adapter = new CallPhoneAdapter(context, LinkManUtil.getAllLinkman(globalApplication), false);
            listview.setAdapter(adapter);
        } else if (globalApplication.linkmanList == null || globalApplication.linkmanList.size() == 0) {
            // Loading runs off the main thread, and the empty message then hands control to the
            // handler, which owns the view updates.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LinkManUtil.getLinkMans(context);
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }
        // The handler is bound to the thread that created the activity, so if initPage runs on
        // that thread, as lifecycle code does, the message is handled only after this method
        // returns, when name and phoneNnm are already set.
        String allJsonResult = getIntent().getStringExtra("allJsonResult");
        if (!TextUtils.isEmpty(allJsonResult)) {
            try {
                JSONObject judgeResult = new JSONObject(allJsonResult);
                JSONObject condition = judgeResult.getJSONObject("condition");
                this.initView(condition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        listview = (ListView) findViewById(R.id.listview);
        search_et = (EditText) findViewById(R.id.search_et);
        dial_btn = (Button) findViewById(R.id.dial_btn);
    }

    @Override
    protected void setEvent() {
        super.setEvent();
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering is skipped until contacts are loaded and the adapter has been built.
                if (adapter != null && globalApplication.linkmanList != null && globalApplication.linkmanList.size() > 0) {
                    if (TextUtils.isEmpty(s)) {
                        adapter.update(LinkManUtil.getAllLinkman(globalApplication));
                    } else {
                        adapter.update(LinkManUtil.searchLinkman(globalApplication, s.toString()));
                    }
                }
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is a String[] whose index 1 is the dialled number, and position indexes
                // the adapter's current, possibly filtered, list.
                String[] data = adapter.getData().get(position);
                callPhone(data[1]);
            }
        });
        dial_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable text = search_et.getText();
                // Only a digits-only entry is dialled directly. Text such as a prefilled "Li
                // 12345" fails isAllNum, so the user is asked to pick a listed number if rows are
                // shown, or to check the input if the list is empty.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(context, "请输入电话号码", Toast.LENGTH_SHORT).show();
                } else if (!isAllNum(text.toString())) {
                    if (adapter != null && adapter.getData() != null && adapter.getData().size() != 0) {
                        Toast.makeText(context, "请选择下面的号码拨打", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "请检查输入的号码", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    callPhone(text.toString());
                }
            }
        });
    }

    private void initView(JSONObject condition) throws JSONException {
        String telLink = "";// 电话联系人
        if (condition.has("telLink")) {
            telLink = condition.getString("telLink");
        }

        String telNum = "";// 电话号码
        if (condition.has("telNum")) {
            telNum = condition.getString("telNum");
        }

        name = telLink;
        phoneNnm = telNum;

        // The adapter exists here only when initPage found the contacts already loaded. Otherwise
        // the handler applies the same filter once it has built the adapter.
        if (adapter != null) {
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(phoneNnm)) {
                // Example: with telLink "Li" and telNum "12345", rows matching "Li" are shown, and
                // only if none match is the list filtered by "12345".
                ArrayList<String[]> data = LinkManUtil.searchLinkman(globalApplication, telLink);
                if (data == null || data.size() == 0) {
                    data = LinkManUtil.searchLinkman(globalApplication, telNum);
                }
                adapter.update(data);
            }
        }

        // When both values are present they are joined with three spaces, so the field holds text
        // that isAllNum rejects until the user edits it.
        if (!TextUtils.isEmpty(telLink) && !TextUtils.isEmpty(telNum)) {
            search_et.setText(telLink + "   " + telNum);
        } else if (!TextUtils.isEmpty(telLink)) {
            search_et.setText(telLink);
        } else if (!TextUtils.isEmpty(telNum)) {
            search_et.setText(telNum);
        }
    }

    /**
     * Created as a field, it is tied to the looper of the thread that constructs the activity, so
     * handleMessage can set the adapter and list view after the worker thread finishes.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any message rebuilds the adapter from the freshly loaded contacts, and the message's
            // what value is ignored.
            adapter = new CallPhoneAdapter(context, LinkManUtil.getAllLinkman(globalApplication), false);
            listview.setAdapter(adapter);
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(phoneNnm)) {
                ArrayList<String[]> data = LinkManUtil.searchLinkman(globalApplication, name);
                if (data == null || data.size() == 0) {
                    data = LinkManUtil.searchLinkman(globalApplication, phoneNnm);
                }
                adapter.update(data);
            }
            return false;
        }
    });

    // 拨打电话
    private void callPhone(String phoneNum) {
        // An empty number does nothing and shows no message.
        if (!TextUtils.isEmpty(phoneNum)) {
            if (!isAllNum(phoneNum)) {
                Toast.makeText(context, "请检查输入的号码", Toast.LENGTH_SHORT).show();
            } else if (!ComUtil.isCanUseSim(context)) {
                Toast.makeText(context, "sim卡不可用", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Intent intent = new Intent();
                    // ACTION_CALL places the call directly instead of opening a dialer. finish
                    // runs only if startActivity returns normally, and any exception becomes a
                    // "拨打失败" toast.
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + phoneNum));
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(context, "拨打失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 是否全部是数字
    private boolean isAllNum(String phoneNum) {
        if (phoneNum == null || phoneNum.equals("")) {
            return false;
        } else {
            for (int i = 0; i < phoneNum.length(); i++) {
                // Only ASCII 0-9 pass: "12a" fails at 'a', and "+8612" or "123-45" fail as well,
                // so formatted numbers are never dialled.
                if (phoneNum.charAt(i) < '0' || phoneNum.charAt(i) > '9') {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void finish() {
        // Sound is stopped through globalApplication on every route out, including right after a
        // call starts.
        globalApplication.stopSound();
        super.finish();
    }
}
