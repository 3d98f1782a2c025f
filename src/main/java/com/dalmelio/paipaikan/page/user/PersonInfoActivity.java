/*
 * Shows and edits the current user's profile: nickname, sex, signature and avatar. On start it
 * loads the profile from the server when the network is up, and otherwise from the "personInfo"
 * entry in the application store. Either way, initPageView fills the fields and stores each loaded
 * value as that view's tag. Saving merges the field values into _personInfo and writes them to the
 * store. They are sent to the server only when isUpdate finds a field that differs from its tag. A
 * picked avatar goes through onActivityResult, which makes a thumbnail, caches it, uploads it and
 * records its path in both _personInfo and the store.
 */
package com.dalmelio.paipaikan.page.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.task.SearchReqTask;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoActivity extends BaseControlActivity {

    private TextView nickName_et, sex_et,autograph_et;
    private ImageView userImg_iv;
    private RelativeLayout userImage_layout;

    /**提交给服务器端的人员信息*/
    private JSONObject _personInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_person_info);

        isSetBg = true;// 设置body窗口背景色
        // The views must be looked up before initPage and setEvent run, because both dereference
        // them.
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
        title.setText("我的信息");

        // 初始化联系人信息
        if (ComUtil.netWorkStatus(context)) {
            initDataFromServer();
        } else {
            initDataFromClient();
        }

    }

    /**
     * Reads the JSON string saved under "personInfo"; malformed JSON is only logged. This path
     * never sets _personInfo, so a save after an offline load starts from a new object holding
     * only the three text fields.
     */
    private void initDataFromClient() {
        String personInfoStr = globalApplication.getByStore("personInfo");
        if (!TextUtils.isEmpty(personInfoStr)) {
            try {
                initPageView(new JSONObject(personInfoStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initDataFromServer() {// 从服务器端获取个人信息

        JSONObject condition = new JSONObject();
        try {
            // The query name goes into the condition object, which getComReqJson wraps together
            // with "pubUserInfo" and "keyword" into the request sent as reqJson.
            condition.put("getWhat", "getUserdetailByTarget");
        } catch (JSONException e1) {}
        JSONObject keywords = new JSONObject();
        JSONObject reqObj = globalApplication.getComReqJson("pubUserInfo", "", "", condition, "keyword");

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reqJson", reqObj.toString());
        // 返回结果：返回个人个人的相关信息
        SearchReqTask searchReqTask = new SearchReqTask("common/generalPage.action", context, params, true);
        searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
            @Override
            public void loadComplete(String result) {
                // An empty reply falls back to the stored copy. A reply without a parseable
                // "resJson" string is only logged and leaves the page unchanged.
                if (TextUtils.isEmpty(result)) {
                    initDataFromClient();// 从客户端缓存中获取数据
                } else {
                    try {
                        JSONObject resobj = new JSONObject(result);
                        // The profile arrives as a JSON string nested under "resJson", so it is
                        // parsed a second time; the result becomes the base object for later
                        // saves.
                        _personInfo = new JSONObject(resobj.getString("resJson"));
                        initPageView(_personInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        searchReqTask.execute();
    }

    /**
     * Returns _personInfo itself when it exists, so the puts below change the shared object;
     * otherwise returns a new object with only these three keys. The signature is stored under
     * "showTitle", the same key initPageView reads.
     */
    private JSONObject getPersonInfoFromView() {
        JSONObject personInfo;
        if (_personInfo == null) {
            personInfo = new JSONObject();
        } else {
            personInfo = _personInfo;
        }
        // 1.从页面上获取信息
        String nickName = nickName_et.getText().toString();
        String sex = sex_et.getText().toString();
        String autograph = autograph_et.getText().toString();

        // 2.写入人员信息对象
        try {
            personInfo.put("nickName", nickName);
            personInfo.put("sex", sex);
            personInfo.put("showTitle", autograph);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return personInfo;
    }

    /**
     * For each key, a missing key is skipped. For the text fields, an empty value or the literal
     * text "null" leaves the view untouched. Each shown text is also set as the view's tag, the
     * baseline that isUpdate compares against.
     */
    private void initPageView(JSONObject personInfoJobj) throws JSONException {

        if (personInfoJobj == null) {
            return;
        }
        // 个人头像
        if (personInfoJobj.has("imagePath")) {
            String _personImgPath = personInfoJobj.getString("imagePath");
            if (!TextUtils.isEmpty(_personImgPath)) {
                // Paths under rootPath are decoded as local files, but only if the file exists;
                // any other path is handed to BitmapUtil.initImageView along with rootPath and
                // serverUrl.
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
        // 个人昵称
        if (personInfoJobj.has("nickName")) {
            String nickName = personInfoJobj.getString("nickName");
            // With Android's org.json, getString on a JSON null returns the text "null", so that
            // text is filtered out as well as empty strings.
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
    }

    // 事件初始化
    @Override
    protected void setEvent() {
        super.setEvent();
        // Saving requires network. The merged profile is written to the store first, a "saveUser"
        // request is sent only if isUpdate sees a change, and the page then closes whether or not
        // anything was sent.
        setTopOperateEvent(1, "保 存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 网络不可用时提示
                if (!ComUtil.netWorkStatus(context)) {
                    Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject perJobj = getPersonInfoFromView();

                // 保存在客户端缓存中
                globalApplication.saveByStore("personInfo", perJobj.toString());

                if (isUpdate()) {
                    HashMap<String, Object> accessParams = new HashMap<String, Object>();
                    // The profile object fills the data slot of getComReqJson, and "reqWay" is
                    // then set to "saveUser". The request is posted to "common/netWrite.action"
                    // with a null file and no completion listener, so its reply is not examined.
                    JSONObject reqJson = globalApplication.getComReqJson("", "", "", perJobj, "");
                    try {
                        reqJson.put("reqWay", "saveUser");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    accessParams.put("reqJson", reqJson.toString());
                    SearchReqTask searchReqTask = new SearchReqTask(context, "common/netWrite.action", null, accessParams, false);
                    searchReqTask.execute();
                    // 移除个人信息
                    globalApplication.getAndRemove("personInfo");
                }
                // Closes without waiting for the request to finish.
                PersonInfoActivity.this.finish();
            }
        });
        // 头像选择
        userImage_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picked image is uploaded at once in onActivityResult, so selection is
                // blocked while offline.
                if (!ComUtil.netWorkStatus(context)) {
                    Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
                    return;
                }
                IntentUtil.skipSelectPic(PersonInfoActivity.this);
            }
        });
        // 选择性别
        sex_et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog index maps to this array: 0 sets "男" and 1 sets "女". The tag is left
                // unchanged, so isUpdate counts the pick as an edit when it differs from the
                // loaded value.
                final String[] data = { "男", "女" };
                new AlertDialog.Builder(context).setAdapter(getSimpleAdapter2(data), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            sex_et.setText("男");
                        } else if (which == 1) {
                            sex_et.setText("女");
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", null).setTitle("性别").show();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no data leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String path = null;
            // Code 0 carries a Uri. A "file" Uri gives its path directly; otherwise the MediaStore
            // DATA column is queried, and a null cursor or empty result ends the method. Code 1
            // carries the path in the "imagePath" extra. Any other code leaves path null.
            if (requestCode == 0) {

                Uri uri = data.getData();
                if (uri.toString().startsWith("file")) {
                    path = uri.getPath();
                } else {
                    String[] proj = { MediaStore.Images.Media.DATA };
                    // 查询图片的文件路径
                    Cursor cursor = managedQuery(uri, proj, null, null, null);
                    if (cursor == null) {
                        return;
                    }
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    // 将光标移至开头
                    if (!cursor.moveToFirst()) {
                        return;
                    }
                    // 根据索引值获取图片路径
                    path = cursor.getString(column_index);
                }

            } else if (requestCode == 1) {
                path = data.getStringExtra("imagePath");
            }

            // Only an existing file is processed. After the thumbnail is made, path is reassigned
            // to the cache location named by R.string.cache_recommend, so every step below uses
            // the cached copy, not the picked file.
            if (FileUtils.isFileExsit(path)) {
                Bitmap _new = BitmapUtil.createBitmapThumbnail(context, BitmapFactory.decodeFile(path), 60);
                path = ComUtil.getRemindImgPath(context, R.string.cache_recommend);
                if (_new != null) {
                    BitmapUtil.saveBitmapToSDcard(context, _new, path);
                    userImg_iv.setImageBitmap(_new);
                    userImg_iv.setTag(path);
                    userImg_iv.setBackgroundResource(R.drawable.shap_bg);
                    // savePersonImg records the local cache path now. uploadUserImg's callback
                    // replaces it with the server's path when the reply carries one.
                    uploadUserImg(path);
                    savePersonImg(path);
                    globalApplication.put("updateUserImg", "yes");
                } else {
                    // A null thumbnail shows "上传失败", and nothing is cached or uploaded.
                    Toast.makeText(context, "上传失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // 获取一个SimpleAdapter
    private ArrayAdapter<String> getSimpleAdapter2(String[] data) {

        // Each item is drawn with simple_list_item, with its text in simpleItem_tv.
        return new ArrayAdapter<String>(context, R.layout.simple_list_item, R.id.simpleItem_tv, data);
    }

    // --------------------------------工具函数--------------------------------------

    // 是否更新数据
    private boolean isUpdate() {
        // True when any field's text differs from its tag, with a missing tag counting as "".
        // Example: nickname loaded as "A" (tag "A"), then sex picked as "女" with no tag; "女"
        // differs from "", so the result is true. If nothing was loaded and all fields stay empty,
        // every comparison is equal and no save request is sent.
        return !nickName_et.getText().toString().equals(nickName_et.getTag() == null ? "" : nickName_et.getTag().toString()) ? true
                : !sex_et.getText().toString().equals(sex_et.getTag() == null ? "" : sex_et.getTag().toString()) ? true
                        : !autograph_et.getText().toString().equals(autograph_et.getTag() == null ? "" : autograph_et.getTag().toString());
    }

    /**
     * Sends the cached thumbnail as a file, with reqWay "uploadUserImg" and an empty data object.
     * When the reply has a non-empty "imagePath", that path replaces the one in _personInfo, and
     * the whole _personInfo is written to the store under "personInfo".
     */
    private void uploadUserImg(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        HashMap<String, Object> accessParams = new HashMap<String, Object>();
        JSONObject reqJson = globalApplication.getComReqJson("", "", "", new JSONObject(), "");
        try {
            reqJson.put("reqWay", "uploadUserImg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accessParams.put("reqJson", reqJson.toString());
        SearchReqTask searchReqTask = new SearchReqTask(context, "common/netWrite.action", new File(filePath), accessParams, false);
        searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {
            @Override
            public void loadComplete(String jsonResult) {
                // Created here if needed, so the server path is kept even when no profile was ever
                // loaded.
                if (_personInfo == null) {
                    _personInfo = new JSONObject();
                }
                if (!TextUtils.isEmpty(jsonResult)) {
                    try {
                        JSONObject jobj = new JSONObject(jsonResult);
                        String string = "";
                        if (jobj.has("imagePath")) {
                            string = jobj.getString("imagePath");
                        }
                        if (!TextUtils.isEmpty(string)) {// 将服务器返回的图片路径存储在人员信息中
                            _personInfo.put("imagePath", string);
                            globalApplication.saveByStore("personInfo", _personInfo.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        searchReqTask.execute();
    }

    /**
     * Reads the stored copy, sets imagePath and saves it back, so its other keys are kept. If the
     * stored string is malformed, it is replaced by an object holding only imagePath. _personInfo
     * receives the same path separately.
     */
    private void savePersonImg(String personImgPath) {
        if (!TextUtils.isEmpty(personImgPath)) {
            JSONObject personInfo = new JSONObject();
            String personInfoStr = globalApplication.getByStore("personInfo");
            if (!TextUtils.isEmpty(personInfoStr)) {
                try {
                    personInfo = new JSONObject(personInfoStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                personInfo.put("imagePath", personImgPath);
                if (_personInfo == null) {
                    _personInfo = new JSONObject();
                }
                _personInfo.put("imagePath", personImgPath);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            globalApplication.saveByStore("personInfo", personInfo.toString());
        }
    }
}
