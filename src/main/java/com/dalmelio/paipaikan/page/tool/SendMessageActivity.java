/*
 * Lets the user pick a contact and send a text message, then records it in the system SMS store.
 * Contacts come from the application's cached linkmanList, or from a background load that posts to
 * handler, which then builds the adapter on the main thread. The search box filters that list, and
 * a tapped row fills the box with "name /number". The send button turns the box into a number and
 * sends the divided text with a broadcast PendingIntent. SMSReceiver then closes the page on
 * success or re-enables the button on failure. An optional "condition" object in the intent
 * prefills name, number and content.
 */
package com.dalmelio.paipaikan.page.tool;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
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
import com.dalmelio.paipaikan.util.LinkManUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageActivity extends BaseControlActivity {

    private EditText messagecontent_et;
    private EditText search_et;
    private ListView listview;
    private Button send_imgbtn;

    // 发送短信的Action，用于判断短信是否发送成功
    private static final String ACTION_SMS_SEND = "yide.sms.send";
    /**
     * Registered in initPage and unregistered in onDestroy; it listens for the same action string
     * that sendMessage puts on the PendingIntent, so the two must stay equal.
     */
    private SMSReceiver sendReceiver;

    /**
     * Null until contacts are available; the text watcher and initView check it before filtering.
     */
    private CallPhoneAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.util_tool_sendmessage);
        setUpViews();
    }

    @Override
    protected void initPage() {
        super.initPage();

        // 注册一个Receiver监听发短信广播
        sendReceiver = new SMSReceiver();
        this.registerReceiver(sendReceiver, new IntentFilter(ACTION_SMS_SEND));

        title.setText("发送短信");

        // The adapter is created here, or in handler after a background load.
        if (globalApplication.linkmanList != null && globalApplication.linkmanList.size() > 0) {
            adapter = new CallPhoneAdapter(context, LinkManUtil.getAllLinkman(globalApplication));
            listview.setAdapter(adapter);
        } else if (globalApplication.linkmanList == null || globalApplication.linkmanList.size() == 0) {
            // Loads contacts off the main thread; the empty message only wakes handler, which
            // reads the result from globalApplication.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LinkManUtil.getLinkMans(context);
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }

        // initView runs after the adapter step, so with cached contacts it filters at once, and
        // otherwise it leaves name and phoneNnm for handler.
        String allJsonResult = getIntent().getStringExtra("allJsonResult");
        if (!TextUtils.isEmpty(allJsonResult)) {
            try {
                JSONObject obj = new JSONObject(allJsonResult);
                JSONObject messageItemObj = obj.getJSONObject("condition");
                initView(messageItemObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.unregisterReceiver(sendReceiver);
    }

    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        messagecontent_et = (EditText) findViewById(R.id.messagecontent_et);
        search_et = (EditText) findViewById(R.id.search_et);
        send_imgbtn = (Button) findViewById(R.id.send_imgbtn);
        listview = (ListView) findViewById(R.id.listview);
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
                    // An emptied box restores the full list instead of searching for an empty
                    // text.
                    if (TextUtils.isEmpty(s)) {
                        adapter.update(LinkManUtil.getAllLinkman(globalApplication));
                    } else {
                        adapter.update(LinkManUtil.searchLinkman(globalApplication, s.toString()));
                    }
                }
            }
        });

        send_imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_imgbtn.setClickable(false);//点击后不能再点了，防止短时间内多次点击
                send_imgbtn.setText("发 送 中 ...");

                String sendToNum = search_et.getText().toString();
                String messageContent = String.valueOf(messagecontent_et.getText());

                // 纯数字视为号码；否则取“/”后面的部分作为号码
                boolean as = sendToNum.matches("[0-9]+");
                String num = "";
                // Worked cases: "13800001111" with text is used as is; "Alice /138-0000-1111"
                // takes the part after the first "/" and drops the dashes to give "13800001111".
                // Empty text, or non-digit input without "/", shows the toast and restores the
                // button.
                if (as && !TextUtils.isEmpty(messageContent)) {
                    num = sendToNum;
                } else {
                    if (!sendToNum.contains("/") || TextUtils.isEmpty(messageContent)) {
                        Toast.makeText(context, "号码或短信内容不能为空！", Toast.LENGTH_SHORT).show();
                        send_imgbtn.setClickable(true);
                        send_imgbtn.setText("发    送");
                        return;
                    } else {
                        num = sendToNum.substring(sendToNum.indexOf("/") + 1);
                        if (num.contains("-")) {
                            num = num.replaceAll("-", "");
                        }
                    }
                }

                // 发送短信给目标号码
                sendMessage(num, messageContent);
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Writes "name /number", the form the send button splits at the first "/". The
                // name is the part of field 0 before the last "_".
                search_et.setText(LinkManUtil.getLinkmanName(adapter.getData().get(position)[0]) + " /" + adapter.getData().get(position)[1]);
            }
        });
    }

    /**
     * Contact name and number from the intent, kept in fields so handler can apply the same filter
     * when it builds the adapter later.
     */
    private String name = "";
    private String phoneNnm = "";

    /**
     * getString can throw JSONException, which initPage catches, so fields set before the failure
     * stay set.
     */
    private void initView(JSONObject condition) throws JSONException {

        if (condition.has("telLink")) {
            name = condition.getString("telLink");
        }
        if (condition.has("telNum")) {
            phoneNnm = condition.getString("telNum");
        }
        if (condition.has("telContent")) {
            messagecontent_et.setText(condition.getString("telContent"));
        }

        // Without an adapter yet, the handler applies this filter once it has built one.
        if (adapter != null) {
            if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(phoneNnm)) {
                // Searches by name first and falls back to the number only when the name finds
                // nothing.
                ArrayList<String[]> data = LinkManUtil.searchLinkman(globalApplication, name);
                if (data == null || data.size() == 0) {
                    data = LinkManUtil.searchLinkman(globalApplication, phoneNnm);
                }
                adapter.update(data);
            }
        }

        // Fills the box in the form the send button parses, e.g. "Bob" and "139" give "Bob /139".
        // A lone number passes the digits check; a lone name does not.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phoneNnm)) {
            search_et.setText(name + " /" + phoneNnm);
        } else if (!TextUtils.isEmpty(name)) {
            search_et.setText(name);
        } else if (!TextUtils.isEmpty(phoneNnm)) {
            search_et.setText(phoneNnm);
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views; it treats every message the same way.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Replaces any adapter made earlier, then reapplies the intent filter held in name and
            // phoneNnm.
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

    /**
     * 发送短信
     *
     * @param phoneNum       手机号码
     * @param messageContent 短信内容
     */
    private void sendMessage(String phoneNum, String messageContent) {
        // 获取短信管理器
        SmsManager smsManager = SmsManager.getDefault();
        Intent sendIntent = new Intent(ACTION_SMS_SEND);
        // One PendingIntent serves every part, so a long message can produce one result broadcast
        // per part.
        PendingIntent sendPi = PendingIntent.getBroadcast(context, 0, sendIntent, 0);

        // 拆分短信内容（手机短信长度限制）
        ArrayList<String> divideContents = smsManager.divideMessage(messageContent);
        for (String sms : divideContents) {
            smsManager.sendTextMessage(phoneNum, null, sms, sendPi, null);
        }
        // The record is written once with the whole text, right after the parts are queued and
        // before any result arrives.
        insertSMS(phoneNum, messageContent);
    }

    private void insertSMS(String phone, String content) {
        // 创建内容解析者
        ContentResolver resolver = getContentResolver();

        // 存放系统短信的Uri
        Uri uri = Uri.parse("content://sms");
        // 创建内部存储空间对象
        ContentValues values = new ContentValues();
        // 设置发送地址
        values.put("address", phone);
        // 设置发送时间
        values.put("date", String.valueOf(System.currentTimeMillis()));
        // 设置给值为（默认）1，表示已阅读
        values.put("read", 1);
        // 短信状态默认为-1
        values.put("status", -1);
        // 短信类型为2，表示已发送
        values.put("type", 2);
        // 短信内容
        values.put("body", content);
        // 向系统中插入短信
        resolver.insert(uri, values);
    }

    /**
     * An inner class, so it can reach finish and send_imgbtn of this activity; getResultCode
     * carries the status SmsManager attached to the broadcast.
     */
    public class SMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            int resultCode = getResultCode();
            if (ACTION_SMS_SEND.equals(actionName)) {
                switch (resultCode) {
                    // Success closes the page through the overridden finish; any other code counts
                    // as failure and lets the user retry.
                    case android.app.Activity.RESULT_OK:
                        Toast.makeText(context, "发送成功！", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    default:
                        Toast.makeText(context, "发送失败！", Toast.LENGTH_SHORT).show();
                        send_imgbtn.setClickable(true);
                        send_imgbtn.setText("发    送");
                        break;

                }
            }
        }
    }

    /**
     * Every close, including the one after a successful send, first stops the application's sound.
     */
    @Override
    public void finish() {
        globalApplication.stopSound();
        super.finish();
    }
}
