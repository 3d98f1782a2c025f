/*
 * Turns server responses into JSON arrays or objects. The overloads that take params send them to
 * baseUrl plus the relative url through HttpUrlConnUtil. The single-argument overloads take
 * response text the caller already holds, despite the parameter name. getJsonList and
 * getJsonObject unwrap a single-key wrapper by cutting everything up to the first colon and the
 * final character. Every overload replaces each "null" substring with '' before parsing. One
 * instance is created lazily from the first context passed.
 */
package com.dalmelio.paipaikan.manager;

import android.content.Context;

import com.dalmelio.paipaikan.util.HttpUrlConnUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonManager extends BaseManager {

    private static CommonManager commonManager;

    private CommonManager(Context context) {
        super(context);
    }

    public static CommonManager getInstance(Context context) {
        if (commonManager == null) {
            commonManager = new CommonManager(context);
        }
        return commonManager;
    }

    public JSONArray getJsonList(Map<String, Object> params, String url)
            throws Exception {
        String resultContent = HttpUrlConnUtil.accessUrlReturnString(mContext,
                params, baseUrl + url);
        JSONArray jsonArray = null;
        // Text without ":[" yields null rather than an exception, so callers must check the
        // result.
        if (resultContent != null && resultContent.contains(":[")) {
            // Worked example: for {"list":[{"id":1,"name":null}]}, start falls just past the first
            // colon and end drops the closing brace, giving [{"id":1,"name":''}] after the
            // replacement.
            int start = resultContent.indexOf(":") + 1;
            int end = resultContent.length() - 1;
            resultContent = resultContent.substring(start, end).replaceAll(
                    "null", "''");
            jsonArray = new JSONArray(resultContent);
        }
        return jsonArray;
    }

    public JSONArray getJsonList(String url) throws Exception {
        JSONArray jsonArray = null;
        // Same unwrapping as the fetching overload, applied to response text the caller supplies.
        if (url != null && url.contains(":[")) {
            int start = url.indexOf(":") + 1;
            int end = url.length() - 1;
            url = url.substring(start, end).replaceAll("null", "''");
            jsonArray = new JSONArray(url);
        }
        return jsonArray;
    }

    public JSONObject getJsonObject(Map<String, Object> params, String url)
            throws Exception {
        String resultContent = HttpUrlConnUtil.accessUrlReturnString(mContext,
                params, baseUrl + url);
        JSONObject jsonObject = null;
        // Requires ":{" instead, so a wrapper whose value is an object is unwrapped the same way.
        if (resultContent != null && resultContent.contains(":{")) {
            int start = resultContent.indexOf(":") + 1;
            int end = resultContent.length() - 1;
            resultContent = resultContent.substring(start, end).replaceAll(
                    "null", "''");
            jsonObject = new JSONObject(resultContent);
        }
        return jsonObject;
    }

    public JSONObject getJsonObject(String url) throws JSONException {
        JSONObject jsonObject = null;
        if (url != null && url.contains(":{")) {
            int begin = url.indexOf(":") + 1;
            int end = url.length() - 1;
            url = url.substring(begin, end).replaceAll("null", "''");
            jsonObject = new JSONObject(url);
        }
        return jsonObject;
    }

    public JSONObject getJsonObject1(Map<String, Object> params, String url)
            throws Exception {
        String resultContent = HttpUrlConnUtil.accessUrlReturnString(mContext,
                params, baseUrl + url);
        // No wrapper is removed here; the whole response must itself be one JSON object.
        if (resultContent != null) {
            resultContent = resultContent.replaceAll("null", "''");
        }
        return new JSONObject(resultContent);
    }

    public JSONObject getJsonObject1(String url) throws Exception {
        if (url != null) {
            url = url.replaceAll("null", "''");
        }
        return new JSONObject(url);
    }
}
