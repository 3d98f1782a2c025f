/*
 * Sends one request to the application's server on an AsyncTask worker and hands the response
 * string to an ILoadDataListener. The constructors pick the payload: a byte array goes out as an
 * uploaded file, a File as an uploaded video, and otherwise only accessParams are sent. The path
 * defaults to the image-and-sound action unless a URL or method name is given. onPreExecute
 * records the activity time and shows a cancellable dialog if one was built, doInBackground picks
 * the request type, and onPostExecute closes the dialog, shows error toasts unless noToast is set,
 * and calls the listener.
 */
package com.dalmelio.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.HttpUrlConnUtil;
import com.dalmelio.paipaikan.util.ImageHttpRequest;

import java.io.File;
import java.util.HashMap;

public class SearchReqTask extends AsyncTask<Void, Void, String> {
    protected GlobalApplication globalApplication;

    /**
     * 是否异常
     */
    private boolean isException = false;
    /**
     * 网络是否断开
     */
    private boolean isAccess = true;
    private HashMap<String, Object> accessParams;
    private Context context;
    private String url = "common/generalImageSound.action";
    private byte[] fileData;
    private File file;
    /**
     * Defaults to true, so constructors without a flag always build the dialog.
     */
    private boolean isShowBar = true;
    private ILoadDataListener loadLisneter;
    private Dialog dialog;
    private boolean noToast = false;

    /**
     * A byte payload makes doInBackground choose postFile under the "uploadFile" field.
     */
    public SearchReqTask(byte[] data, Context context, HashMap<String, Object> accessParams) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.fileData = data;
        this.accessParams = accessParams;
        this.file = null;
        if (this.isShowBar) {
            initBar();
        }
    }

    /**
     * The flag decides only whether initBar runs; the field keeps its default true. Whether a
     * dialog appears therefore depends on the dialog having been built.
     */
    public SearchReqTask(byte[] data, Context context, HashMap<String, Object> accessParams, boolean isShowBar) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.fileData = data;
        this.accessParams = accessParams;
        this.file = null;
        if (isShowBar) {
            initBar();
        }
    }

    /**
     * A File payload makes doInBackground choose postVideo under the "uploadFile" field.
     */
    public SearchReqTask(Context context, File file, HashMap<String, Object> accessParams) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.file = file;
        this.fileData = null;
        this.accessParams = accessParams;
        if (this.isShowBar) {
            initBar();
        }
    }

    public SearchReqTask(Context context, File file, HashMap<String, Object> accessParams, boolean isShowBar) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.file = file;
        this.accessParams = accessParams;
        this.fileData = null;
        this.accessParams = accessParams;
        if (isShowBar) {
            initBar();
        }
    }

    public SearchReqTask(Context context, String url, File file, HashMap<String, Object> accessParams, boolean isShowBar) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.file = file;
        this.accessParams = accessParams;
        this.fileData = null;
        this.accessParams = accessParams;
        this.url = url;
        if (isShowBar) {
            initBar();
        }
    }

    /**
     * methodName replaces the default path and is appended to serverUrl. The byte payload still
     * selects postFile.
     */
    public SearchReqTask(Context context, String methodName, HashMap<String, Object> accessParams, byte[] data) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.url = methodName;
        this.accessParams = accessParams;
        this.fileData = data;
        this.file = null;
        if (this.isShowBar) {
            initBar();
        }
    }

    /**
     * With neither a File nor bytes set, doInBackground sends only accessParams through
     * accessUrlReturnString.
     */
    public SearchReqTask(String serverUrl, Context context, HashMap<String, Object> accessParams) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.url = serverUrl;
        this.accessParams = accessParams;
        if (this.isShowBar) {
            initBar();
        }
    }

    public SearchReqTask(String serverUrl, Context context, HashMap<String, Object> accessParams, boolean isShowBar) {
        this.context = context;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.url = serverUrl;
        this.accessParams = accessParams;
        this.isShowBar = isShowBar;
        if (this.isShowBar) {
            initBar();
        }
    }

    /**
     * noToast silences the network, error and empty-result toasts but does not change the dialog
     * or the listener call.
     */
    public SearchReqTask(String serverUrl, Context context, HashMap<String, Object> accessParams, boolean isShowBar, boolean noToast) {
        this.context = context;
        this.noToast = noToast;
        this.globalApplication = (GlobalApplication) context.getApplicationContext();
        this.url = serverUrl;
        this.accessParams = accessParams;
        this.isShowBar = isShowBar;
        if (this.isShowBar) {
            initBar();
        }
    }

    public void setLoadDataComplete(ILoadDataListener dataComplete) {
        this.loadLisneter = dataComplete;
    }

    /**
     * Builds a custom-styled dialog. The back key closes it and cancels the task, and a cancelled
     * AsyncTask skips onPostExecute, so the listener is not called.
     */
    private void initBar() {
        dialog = new Dialog(context, R.style.progress);
        dialog.setContentView(R.layout.util_progress);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    SearchReqTask.this.cancel(true);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onPreExecute() {
        // The condition holds when url is not a substring of "common/netReq.action". For any other
        // path the key time is stored and serverThread is called before the request starts.
        if (!"common/netReq.action".contains(this.url)) {
            globalApplication.saveByStore("lastKeyUpTime", System.currentTimeMillis());
            globalApplication.serverThread();
        }
        if (this.isShowBar && (dialog != null) && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... args) {
        String result = null;
        if (!ComUtil.netWorkStatus(this.context)) {
            isAccess = false;
            return result;
        }
        try {
            // Ensures exactly one "/" joins the base and the relative url. For example, a base
            // ending in ".com" becomes ".com/" before "common/..." is appended.
            if ((globalApplication.serverUrl == null) || !globalApplication.serverUrl.endsWith("/")) {
                globalApplication.serverUrl = globalApplication.serverUrl + "/";
            }
            // fileData takes priority over file, and a plain request is sent only when both are
            // null.
            if (this.fileData != null) {
                result = ImageHttpRequest.postFile(this.globalApplication.serverUrl + this.url, this.accessParams, "uploadFile", this.fileData);
            } else if (this.file != null) {
                result = ImageHttpRequest.postVideo(this.globalApplication.serverUrl + this.url, this.accessParams, "uploadFile", this.file);
            } else {
                result = HttpUrlConnUtil.accessUrlReturnString(context, this.accessParams, this.globalApplication.serverUrl + this.url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the no-network case, isAccess stays true here, so onPostExecute shows the
            // "submit error" toast instead of the network toast.
            isException = true;
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The network toast can be followed by the "no data" toast, because result is null on that
        // path.
        if (!isAccess && !noToast) {
            Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
        if (this.isShowBar && (dialog != null) && dialog.isShowing()) {
            // If dismiss throws, the method returns at once, so neither the toasts below nor the
            // listener call happen.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                return;
            }
        }
        // The error toast takes precedence; the empty-result toast covers both null and ""
        // responses.
        if (isException && !noToast) {
            Toast.makeText(context, "提交数据出错！", Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(result) && !noToast) {
            Toast.makeText(context, "没有加载到数据！", Toast.LENGTH_SHORT).show();
        }
        // The listener is called last, after any toast, and receives null on network loss or an
        // exception.
        if (loadLisneter != null) {
            loadLisneter.loadComplete(result);
        }
    }

    public interface ILoadDataListener {
        public void loadComplete(String result);
    }

}
