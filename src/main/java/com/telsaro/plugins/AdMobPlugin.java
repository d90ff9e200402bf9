/*
 * Passes the WebView and activity to AndroidWebViewPlugin and adds no methods or state of its own.
 */
package com.telsaro.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's AdMob bridge: the activity only creates it and registers it.
 */
public class AdMobPlugin extends AndroidWebViewPlugin {
    public AdMobPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
