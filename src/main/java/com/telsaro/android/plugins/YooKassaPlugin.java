/*
 * Adds two lifecycle hooks to AndroidWebViewPlugin that only log; nothing reaches the page and no
 * state is kept.
 */
package com.telsaro.android.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's YooKassa payments bridge: the activity creates it, registers it and tells it when it
 * starts and resumes.
 */
public class YooKassaPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "YooKassaPlugin";

    public YooKassaPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * MainActivityTest expects this line before onMainActivityResume on every start, including
     * after a restart.
     */
    public void onMainActivityStart() {
        Log.d(TAG, "onMainActivityStart");
    }

    public void onMainActivityResume() {
        Log.d(TAG, "onMainActivityResume");
    }
}
