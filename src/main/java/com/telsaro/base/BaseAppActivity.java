/*
 * Builds a WebView as the whole content view, enables JavaScript, has the subclass register
 * plugins, then loads the bundled index.html.
 */
package com.telsaro.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

/**
 * Shows the page in a WebView that runs scripts, and lets subclasses hand the page their plugins
 * in initPlugins() before the page loads.
 */
public abstract class BaseAppActivity extends Activity {

    private static final String TAG = "BaseAppActivity";

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        // Set before loadUrl, so the page's scripts run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Plugins are registered before the page loads, so its scripts find them from the start.
        initPlugins();
        webView.loadUrl("file:///android_asset/index.html");
    }

    protected void initPlugins() {
        // The base has no plugins of its own.
    }

    /**
     * Logs at error level with the stack trace; MainActivityTest expects this log before any
     * report a subclass adds.
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
