/*
 * Shows another user's profile in the same layout as the editable page. initPage reads the
 * "target" field from the JSON string in the "allJsonResult" intent extra. Only when the network
 * is up does it ask the server for that user's details, which initPageView then shows as nickname,
 * sex, signature and avatar. Nothing is stored or sent back, and setEvent attaches only an empty
 * click handler to the avatar row.
 */
package com.dalmelio.paipaikan.page.user;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.task.SearchReqTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonMoreInfoActivity extends BaseControlActivity {

    private TextView nickName_et, sex_et,autograph_et;
    private ImageView userImg_iv;
    private RelativeLayout userImage_layout;

    /**
     * Stays "" when the extra is missing or lacks "target"; the request then carries no target
     * field.
     */
    private String nowTarget = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_person_info);

        isSetBg = true;// 设置body窗口背景色
        getViewFromPage();// 初始化实例化控件
        initPage();// 初始化页面内容
        setEvent();// 事件初始化
    }

    // ------------------重载函数--------------------------------------

    // 初始化实例化控件
    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        userImg_iv = (ImageView) findViewById(R.id.userImg_iv);
        userImage_layout = (RelativeLayout) findViewById(R.id.userImage_layout);
        nickName_et = (TextView) findViewById(R.id.name_et);
        sex_et = (TextView) findViewById(R.id.sex_et);
        autograph_et = (TextView) findViewById(R.id.autograph_et);
    }

    // 初始化页面内容
    @Override
    protected void initPage() {
        super.initPage();
        title.setText("用户信息");
        // Any exception here, such as a missing extra, invalid JSON or no "target" key, is
        // swallowed and leaves nowTarget as "".
        try {
            String resJson = getIntent().getStringExtra("allJsonResult");
            nowTarget = new JSONObject(resJson).getString("target");
        } catch (Exception e) {}
        // 初始化联系人信息
        if (ComUtil.netWorkStatus(context)) {
            initDataFromServer();
        }
    }

    private void initDataFromServer() {// 从服务器端获取个人信息

        JSONObject condition = new JSONObject();
        try {
            condition.put("getWhat", "getUserdetailByTarget");
        } catch (JSONException e1) {}
        JSONObject keywords = new JSONObject();
        JSONObject reqObj = globalApplication.getComReqJson("pubUserInfo", "", "", condition, "keyword");
        try {
            // The target is added at the top level of the request, and only when it is known.
            if (!TextUtils.isEmpty(nowTarget)) {
                reqObj.put("target", nowTarget);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reqJson", reqObj.toString());
        // 返回结果：返回个人个人的相关信息
        SearchReqTask searchReqTask = new SearchReqTask("common/generalPage.action", context, params, true);
        searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
            @Override
            public void loadComplete(String result) {
                // There is no empty-reply check here, so an empty or unparseable reply raises
                // JSONException, which is logged and leaves the fields as laid out.
                try {
                    JSONObject resobj = new JSONObject(result);
                    // The parsed profile is only displayed, not kept in a field.
                    JSONObject _personInfo = new JSONObject(resobj.getString("resJson"));
                    initPageView(_personInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        searchReqTask.execute();
    }

    /**
     * Missing keys, empty values and the text "null" leave a field untouched. Tags are set, but
     * nothing in this class reads them. An avatar path under rootPath is decoded locally if the
     * file exists; any other path goes to BitmapUtil.initImageView.
     */
    private void initPageView(JSONObject personInfoJobj) throws JSONException {

        if (personInfoJobj == null) {
            return;
        }
        // 个人昵称
        if (personInfoJobj.has("nickName")) {
            String nickName = personInfoJobj.getString("nickName");
            if (!TextUtils.isEmpty(nickName) && !"null".equals(nickName)) {
                nickName_et.setText(nickName);
                nickName_et.setTag(nickName);
            }
        }

        // 个人性别
        if (personInfoJobj.has("sex")) {
            String sex = personInfoJobj.getString("sex");
            if (!TextUtils.isEmpty(sex) && !"null".equals(sex)) {
                sex_et.setText(sex);
                sex_et.setTag(sex);
            }
        }
        // 个人的个性签名
        if (personInfoJobj.has("showTitle")) {
            String showTitle = personInfoJobj.getString("showTitle");
            if (!TextUtils.isEmpty(showTitle) && !"null".equals(showTitle)) {
                autograph_et.setText(showTitle);
                autograph_et.setTag(showTitle);
            }
        }
        // 个人头像
        String _personImgPath = "";
        if (personInfoJobj.has("imagePath")) {
            _personImgPath = personInfoJobj.getString("imagePath");
        }
        if (!TextUtils.isEmpty(_personImgPath)) {
            if (_personImgPath.startsWith(globalApplication.rootPath)) {
                if (FileUtils.isFileExsit(_personImgPath)) {
                    userImg_iv.setImageBitmap(BitmapFactory.decodeFile(_personImgPath));
                    userImg_iv.setBackgroundResource(R.drawable.shap_bg);
                }
            } else {
                BitmapUtil.initImageView(context, globalApplication.rootPath, globalApplication.serverUrl, _personImgPath, userImg_iv);
            }
        }

    }

    // 事件初始化
    @Override
    protected void setEvent() {
        super.setEvent();
        // 头像选择
        userImage_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }
}
