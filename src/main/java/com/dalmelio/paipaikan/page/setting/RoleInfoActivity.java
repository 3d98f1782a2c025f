/*
 * Shows one role's picture and description from the "roleJobj" intent extra and lets the user
 * download the file named by its "filePath" into the "role" folder under rootPath, unless a file
 * of the same name is already there. initPage parses the extra into jobj, which both initData and
 * the download button read; the cancel button closes the page.
 */
package com.dalmelio.paipaikan.page.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.AsyncImageLoader;
import com.dalmelio.paipaikan.dialog.DownLoadDailog2;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.base.BaseControlActivity;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.task.DownLoadFileTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class RoleInfoActivity extends BaseControlActivity{
   private ImageView img_iv;
   private TextView roleInfo_tv;
   private Button download_btn,cancel_btn;
   /**
    * This is parsed once in initPage; it stays null when the extra is not valid JSON.
    */
   private JSONObject jobj;
   private AsyncImageLoader asyncImageLoader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_roleinfo);
        setUpViews();
    }

    @Override
    protected void getViewFromPage() {
        super.getViewFromPage();
        img_iv = (ImageView) findViewById(R.id.img_iv);
        roleInfo_tv = (TextView) findViewById(R.id.roleInfo_tv);
        download_btn = (Button) findViewById(R.id.download_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
    }

    @Override
    protected void initPage() {
        super.initPage();
        asyncImageLoader= new AsyncImageLoader(context);
        title.setText("角色信息");
        try {
            jobj = new JSONObject(getIntent().getStringExtra("roleJobj"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initData(jobj);
    }

    @Override
    protected void setEvent() {
        super.setEvent();
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String downLoadUrl = null;
                String fileName = null;
                try {
                    // The local name is the text after the last "/". For example,
                    // "res/roles/role_003.zip" gives "role_003.zip", which is saved as
                    // "role/role_003.zip".
                    downLoadUrl = jobj.getString("filePath");
                    fileName = getFileName(downLoadUrl);
                    // Only files directly inside the role folder count as downloaded.
                    if(isDownloaded(fileName)){
                        Toast.makeText(context,"已经下载",Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DownLoadFileTask downLoadFileTask = new DownLoadFileTask(context,downLoadUrl,
                        null,"role/"+fileName,false);
                // A new dialog is created on every click. quit lets it close once the task has run.
                DownLoadDailog2 dailog2 = new DownLoadDailog2(context,"下载");
                dailog2.addTask(downLoadFileTask);
                dailog2.quit();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               RoleInfoActivity.this.finish();
            }
        });
    }

    private void initData(JSONObject jobj) {
        String roleInfo = null;
        String imagePath= null;
        try {
           imagePath = jobj.getString("imagePath");
           roleInfo = jobj.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
       if(!imagePath.startsWith("http://")){
            imagePath = FunctionUtil.getImageUrl(context,globalApplication.serverUrl,imagePath);
        }
        // loadBitmap may return a bitmap at once, and the callback covers a later load. Either
        // way, a null bitmap shows the default image.
        Bitmap bitmap = asyncImageLoader.loadBitmap(imagePath,
                "", new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap imageBitmap,
                                            String imageTag) {
                        if (imageBitmap == null) {
                            img_iv.setImageResource(R.drawable.default_image);
                        } else {
                            img_iv.setImageBitmap(imageBitmap);
                        }
                    }
                });
        if (bitmap==null) {
            img_iv.setImageResource(R.drawable.default_image);
        }
        else {
            img_iv.setImageBitmap(bitmap);
        }
        roleInfo_tv.setText(roleInfo);
    }
    private String getFileName(String downLoadUrl){
        // A name with no "/" is returned whole.
        if(downLoadUrl.contains("/")){
         return downLoadUrl.substring(downLoadUrl.lastIndexOf("/")+1);
        }
      return downLoadUrl;

    }

    private boolean isDownloaded(String fileName){
        // Compares exact names of plain files in rootPath + "/role" and ignores subfolders. A
        // folder that does not exist means nothing is downloaded yet.
        File roleFile = new File(globalApplication.rootPath+"/role");
        if(roleFile.exists()){
            File[] child = roleFile.listFiles();
            for(int i=0;i<child.length;i++){
                if(child[i].isFile()){
                    if(child[i].getName().equals(fileName)) return true;
                }
            }
            return false;
        }
        return false;
    }
}
