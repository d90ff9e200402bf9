/*
 * Passes the WebView and activity on to AndroidWebViewPlugin and adds nothing; the page finds it
 * by class name.
 */
package com.telsaro.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's in-app review bridge: the activity only creates it and registers it.
 */
public class ReviewPlugin extends AndroidWebViewPlugin {
    public ReviewPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
