/*
 * Base for managers: keeps the caller's context and the application's server URL for subclasses to
 * build requests on.
 */
package com.dalmelio.paipaikan.manager;

import android.content.Context;

import com.dalmelio.paipaikan.page.GlobalApplication;

/**
 * Manager基类
 *
 *
 */
public class BaseManager {
    protected Context mContext;
    protected String baseUrl;

    public BaseManager(Context context) {
        this.mContext = context;
        // Throws ClassCastException unless the application context is a GlobalApplication.
        this.baseUrl = ((GlobalApplication) context.getApplicationContext()).serverUrl;
    }

}
