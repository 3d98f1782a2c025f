/*
 * Shows a grid of roles to choose from and, when one is picked, fetches its action list, keeps it
 * in the global application object and fetches the action archives. The list comes from one of
 * three places: the "allJsonResult" intent extra (which holds either the list itself or the fields
 * for a request), a "common/generalPage.action" request, or the cached "rolesResJson" store when
 * there is no network. A tapped role with a "skip" value goes to IntentUtil. Any other tapped role
 * runs downloadRole, then downLoadActionAndVedio, then roleVersions, which unzips archives already
 * on disk and queues missing ones on one shared DownLoadDailog2. initAllSearchData fills appNum,
 * webSiteNum, keyword and condition before initRoleRecommend reads them.
 */
package com.dalmelio.paipaikan.page.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.common.RecommendRoleAdapter;
import com.dalmelio.paipaikan.dialog.DownLoadDailog2;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseTopBottomActivity;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.util.IntentUtil;
import com.dalmelio.task.DownLoadFileTask;
import com.dalmelio.task.SearchReqTask;
import com.dalmelio.task.UzipTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐角色设置
 *
 */
public class RecommendRoleSetActivity extends BaseTopBottomActivity {
    private GridView gridView;
    private RecommendRoleAdapter adapter;
    private ProgressBar progress_bar;
    /**
     * Shared by roleVersions, its completion listener, onKeyDown and downFinish; it stays null
     * until roleVersions meets a missing archive, and roleVersions sets it back to null for each
     * new choice.
     */
    private DownLoadDailog2 downLoadDailog2 = null;

    /**
     * These request fields start empty and are filled from the intent JSON; condition stays null
     * until initAllSearchData or initRoleRecommend sets it.
     */
    private String appNum = "";
    private String webSiteNum = "";
    private String keyword = "";
    private JSONObject condition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_recommend_role);
        isSetBg = true;
        // Views are looked up first, because initPage shows progress_bar and setEvent attaches the
        // grid listener.
        getViewFromPage();
        initPage();
        setEvent();
    }

    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        gridView = (GridView) this.findViewById(R.id.gridView);
        progress_bar= (ProgressBar) this.findViewById(R.id.progress_bar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the Android back key; the download dialog is quit before the base class
        // handles the key.
        if (4 == keyCode && downLoadDailog2 != null) {
            downLoadDailog2.quit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initPage() {
        // This is the default title; a "pageTitle" from the intent or from the loaded list
        // replaces it.
        titleStr = "角色选择";
        super.initPage();
        String resJson=getIntent().getStringExtra("allJsonResult");
        initAllSearchData(resJson);
    }

    /**
     * 解析所有参数数据
     * @param resJson
     */
    private void initAllSearchData(String resJson) {
        // A null or empty extra loads the full list with the fixed pubsetting/getRoles request.
        if(TextUtils.isEmpty(resJson)){//没有传进来所有搜索参数，默认情况
            initRoleRecommend(true);//角色选择全部列表
        }else{
            JSONObject resObj=new JSONObject();
            boolean isLoad=true;
            // If the extra is not valid JSON, resObj stays an empty object and isLoad stays true,
            // so the remote request goes out with empty fields.
            try{
                resObj=new JSONObject(resJson);
                if(resObj.has("isLoad")){//是否加载数据 true-加载 false-不加载
                    isLoad=resObj.getBoolean("isLoad");
                }else{
                    isLoad=true;
                }
            }catch(Exception ex){}
            try {
                String pageTitle="";
                if(resObj.has("pageTitle")){//传过来的 要显示的title标题
                    pageTitle=resObj.getString("pageTitle");
                }
                if(!TextUtils.isEmpty(pageTitle)){
                    titleStr = pageTitle;
                    title.setText(pageTitle);
                }
                // A missing key gives an empty string, and a missing condition gives an empty
                // object. If a read throws partway (for example when "condition" is not an
                // object), the fields after it keep their earlier values.
                appNum = resObj.has("appNum")?resObj.getString("appNum"):"";
                webSiteNum = resObj.has("webSiteNum")?resObj.getString("webSiteNum"):"";
                keyword = resObj.has("keyword")?resObj.getString("keyword"):"";
                condition = resObj.has("condition")?resObj.getJSONObject("condition"):new JSONObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // isLoad false means the extra already carries the "json" list, so initResJson parses
            // the extra text as it is.
            if(isLoad){//加载远程数据
                progress_bar.setVisibility(View.VISIBLE);
                initRoleRecommend(false);
            }else{//直接传了 要加载的数据，直接解析数据
                initResJson(resJson);
            }
        }
    }

    /**
     * 角色选择全部列表
     * @param isRoleRecommend 默认调用的get角色
     */
    private void initRoleRecommend(boolean isRoleRecommend){
        //无网络时使用缓存的角色数据
        if (!ComUtil.netWorkStatus(context)) {
            // The cache is only a fallback: if it is empty, the network request is still sent.
            String res=globalApplication.getByStore("rolesResJson");
            if (!TextUtils.isEmpty(res)) {
                initResJson(res);
                return;
            }
        }
        // The default case replaces condition and appNum with the getRoles request but keeps
        // webSiteNum and keyword unchanged.
        if(isRoleRecommend){
            condition=new JSONObject();
            try {
                condition.put("getWhat", "getRoles");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            appNum = "pubsetting";
        }

        JSONObject reqObj = new JSONObject();
        // If building the request throws, the empty reqObj is sent as "{}".
        try {
            reqObj = globalApplication.getComReqJson(appNum,webSiteNum,
                    keyword,condition,"keyword");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reqJson", reqObj.toString());

        SearchReqTask searchReqTask = new SearchReqTask(
                "common/generalPage.action", context, params, false);
        searchReqTask.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

            @Override
            public void loadComplete(String result) {
                // The reply is an object whose "resJson" value is itself JSON text. Only a
                // non-empty resJson is cached, so the offline store keeps the last list that
                // loaded.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(context,"没有可用角色", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        if(!jobj.has("resJson")){
                            Toast.makeText(context,"没有可用角色",
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            String resJson = jobj.getString("resJson");
                            if (!TextUtils.isEmpty(resJson)) {
                                globalApplication.saveByStore("rolesResJson",resJson);
                                initResJson(resJson);
                            } else {
                                Toast.makeText(context, "角色加载数据为空",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        });
        searchReqTask.execute();
    }

    private void initResJson(String resJson) {
        // The progress bar is hidden before parsing, so it also goes away when the text cannot be
        // parsed.
        progress_bar.setVisibility(View.GONE);
        try {
            JSONObject jobj = new JSONObject(resJson);
            // The whole object goes to initTopBottomView before the "json" check, so top and
            // bottom bars are set even when there is no list.
            initTopBottomView(jobj);
            if(!jobj.has("json")){
                Toast.makeText(context, "没有可用角色",
                        Toast.LENGTH_SHORT).show();
            }else{
                String string =jobj.has("pageTitle")?jobj.getString("pageTitle"):"";
                if(!TextUtils.isEmpty(string)){
                    titleStr = string;
                    title.setText(string);
                }
                JSONArray data = jobj.getJSONArray("json");
                // An empty array leaves the grid as it was and shows no toast.
                if (data.length() > 0) {
                    adapter = new RecommendRoleAdapter(
                            RecommendRoleSetActivity.this, data, gridView,0);
                    gridView.setAdapter(adapter);
                    gridView.setSelection(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setEvent() {
        super.setEvent();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                try {
                    // Click positions index straight into the adapter's JSON array; clicks can
                    // only come once initResJson has set an adapter.
                    JSONObject roleJobj=adapter.getData().getJSONObject(position);
                    // A non-empty "skip" value hands the whole role object to IntentUtil instead
                    // of downloading it.
                    String skip = roleJobj.has("skip")?roleJobj.getString("skip"):"";
                    if(!TextUtils.isEmpty(skip)){
                        IntentUtil.startIntentBySkip(context,roleJobj.toString());
                    }else{
                        downloadRole(roleJobj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void downloadRole(JSONObject jobj) {
        try {
            // A missing "state" is read as -1, the same as a locked role. For example,
            // {"roleNum":"003"} only shows the points toast; any other state goes on.
            int roleState=jobj.has("state")?jobj.getInt("state"):-1;
            if(roleState==-1){
                Toast.makeText(context, "此角色需要更多积分才能下载!",
                        Toast.LENGTH_SHORT).show();
            }else{
                // A missing roleNum falls back to "001", so only an explicit empty string shows
                // the error toast.
                String roleNum=jobj.has("roleNum")?jobj.getString("roleNum"):"001";
                if(TextUtils.isEmpty(roleNum)){
                    Toast.makeText(context, "下载角色出错，请重新再试!",
                            Toast.LENGTH_SHORT).show();
                }else{
                    downLoadActionAndVedio(jobj,false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "数据出错",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void downLoadActionAndVedio(JSONObject roleInfo,boolean isFullVersions) throws Exception{
        // Final copies let the anonymous listener below read these values.
        final JSONObject roleInfo_copy = roleInfo;
        String roleNum=roleInfo.has("roleNum")?roleInfo.getString("roleNum"):"001";
        // The local action version goes to the server, or -1 when the role has none.
        int actionVersionCode=roleInfo.has("actionVersionCode")?roleInfo.getInt("actionVersionCode"):-1;
        final String nowRoleNum = roleNum;
        // The global roleNum is set now, before the action request returns.
        globalApplication.roleNum=roleNum;
        JSONObject condition=new JSONObject();
        try {
            condition.put("getWhat", "getRoleAction");
            condition.put("roleNum", roleNum);
            condition.put("actionVersionCode", actionVersionCode);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        JSONObject reqObj = new JSONObject();
        try {
            reqObj = globalApplication.getComReqJson("pubsetting", "",
                    "",condition,"keyword");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reqJson", reqObj.toString());
        SearchReqTask task=new SearchReqTask("common/generalPage.action", context, params, true);
        task.setLoadDataComplete(new SearchReqTask.ILoadDataListener() {

            @Override
            public void loadComplete(String jsonResult) {
                try {
                    JSONObject jobj=new JSONObject(jsonResult);
                    JSONObject resObj=new JSONObject(jobj.getString("resJson"));
                    JSONArray roleActions=resObj.getJSONArray("json");
                    // The server's action version replaces the local one, with 0 when the server
                    // gives none. Any exception in this callback ends the flow quietly: nothing is
                    // stored and no download starts.
                    roleInfo_copy.put("actionVersionCode", resObj.has("actionVersionCode")?resObj.getInt("actionVersionCode"):0);
                    roleVersions(nowRoleNum, roleInfo_copy, roleActions);
                } catch (Exception e) {
                }
            }
        });
        task.execute();
    }

    private void roleVersions(String nowRoleNum, JSONObject roleInfo,JSONArray roleActions) throws Exception{
        // This makes sure the key exists, with 0 as the default.
        roleInfo.put("actionVersionCode", roleInfo.has("actionVersionCode")?roleInfo.getInt("actionVersionCode"):0);
        // The role is kept both in memory and in the store, and its actions are stored under the
        // role number, for example "003_roleActions".
        globalApplication.roleInfo=roleInfo;
        globalApplication.saveByStore("nowRoleInfo", roleInfo.toString());
        globalApplication.roleActions=roleActions;
        globalApplication.saveByStore(roleInfo.getString("roleNum")+"_roleActions", roleActions.toString());
       // The dialog of an earlier choice has quit and its worker stopped; a download makes a new one.
       downLoadDailog2 = null;
        //有网络，下载角色
        if(ComUtil.netWorkStatus(context)){
            final UzipTask uzipTask= new UzipTask(context);
            // A missing "state" on an action means 1 (downloadable), and -1 skips it. Only
            // "longclick" actions have files, and role "001" skips its longclick actions. For role
            // "003" and actionKey "wave", tempName is "003_wave.zip", url is
            // "res/roles/003/003_wave.zip" and fileName is "/role/003/003_wave.zip".
            for(int i=0;i<roleActions.length();i++){
                try {
                    JSONObject roleAction=roleActions.getJSONObject(i);
                    int state=roleAction.has("state")?roleAction.getInt("state"):1;
                    if(-1==state){//判断是否需要积分才能下载 -1:表示需要积分

                    }else{
                       if(!(nowRoleNum.equals("001")&&"longclick".equals(roleAction.getString("actionEvent")))){
                           if("longclick".equals(roleAction.getString("actionEvent"))){
                           final String tempName = nowRoleNum+"_"+roleAction.getString("actionKey")+".zip";
                           String url="res/roles/"+nowRoleNum+"/"+tempName;
                           final String fileName= "/role/"+nowRoleNum+"/"+tempName;

                           // The text before the first "." is the unzipped folder,
                           // "/role/003/003_wave". Folder present without a zip means nothing is
                           // done; zip present means it is unzipped again; otherwise the zip is
                           // downloaded.
                           if(FileUtils.isFileExsit(globalApplication.rootPath+fileName.substring(0, fileName.indexOf(".")))
                            &&!FileUtils.isFileExsit(globalApplication.rootPath+fileName)) {

                           }else if(FileUtils.isFileExsit(globalApplication.rootPath+fileName)){
                               uzipTask.excuteUzip(globalApplication.rootPath+fileName);
                           }else {
                             // One dialog is made for the first missing archive and reused for the
                             // rest of the loop. Its listener checks for Wi-Fi when the downloads
                             // complete.
                             if (downLoadDailog2==null) {
                                 downLoadDailog2 = new DownLoadDailog2(context, "正在下载");
                                 downLoadDailog2.setDownloadCompleteListener(new DownLoadDailog2.DownloadCompleteListener() {
                                     @Override
                                     public void onDownloadComplete() {
                                       // Off Wi-Fi the user is asked first. On Wi-Fi,
                                       // isDownloadRole is stored as true and {"what":2} is added
                                       // to the global task list before finishing.
                                       boolean isWifi = FunctionUtil.isWifiNetWork(context);
                                         if (!isWifi) {
                                             gprsTips();
                                         }
                                         else
                                         {
                                             try {
                                                 globalApplication.saveByStore("isDownloadRole",true);
                                                 JSONObject jobj =new JSONObject();
                                                 jobj.put("what", 2);
                                                 globalApplication.tasks.add(jobj);
                                             } catch (JSONException e) {
                                                 e.printStackTrace();
                                             }
                                             downFinish();


                                         }
                                     }
                                 });
                             }

                               final DownLoadFileTask downLoadFileTask = new DownLoadFileTask(context, url,
                                       null, fileName, false);
                               downLoadFileTask.setLoadDataComplete(new DownLoadFileTask.IDownLoadFileListener() {

                                   @Override
                                   public void loadComplete(String jsonResult) {
                                       // Each downloaded zip is unzipped with the UzipTask shared
                                       // by the whole loop.
                                       uzipTask.excuteUzip(downLoadFileTask.getDownLoadFilePath());
                                   }
                               });
                               downLoadDailog2.addTask(downLoadFileTask);
                           }

                           }
                       }
                    }
                } catch (Exception e) {
                    // An error on one action skips only that action; the loop goes on.
                    e.printStackTrace();
                }
            }
            // downFinish is called as soon as every task has been queued, not when the downloads
            // end.
            downFinish();

        }else{
            // Without a network only the role data is stored; no files are fetched.
            downFinish();

        }
    }

    /**
     * Asks before downloading over mobile data. Cancel stores isDownloadRole as false; Confirm
     * stores true and queues the same {"what":2} task. Both end with downFinish. The message view
     * is 400 dp wide, converted to pixels.
     */
    private void gprsTips() {
        TextView textView=new TextView(context);
        textView.setText("当前不是无线网络,完全版需要30M的流量，是否下载");
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ComUtil.convertDip2Px(context, 400), ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        new AlertDialog.Builder(context).setView(textView).setTitle("后台下载?")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        globalApplication.saveByStore("isDownloadRole",false);
                       downFinish();
                    }
                })
                .setNeutralButton("确认", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            globalApplication.saveByStore("isDownloadRole", true);
                            JSONObject jobj =new JSONObject();
                            jobj.put("what", 2);
                            globalApplication.tasks.add(jobj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        downFinish();

                    }
                }).show();
    }

    /**
     * This can run more than once for one choice: after the loop, and again from the completion
     * listener or the mobile-data dialog.
     */
    private void downFinish() {
        Toast.makeText(context, "设置成功",
                Toast.LENGTH_SHORT).show();

            downLoadDailog2.quit();
    }


}
