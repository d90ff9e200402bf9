/*
 * A bare AndroidWebViewPlugin subclass: the constructor only hands on the WebView and activity,
 * and there is nothing else.
 */
package com.telsaro.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's Adjust bridge: the activity only creates it and registers it.
 */
public class AdjustPlugin extends AndroidWebViewPlugin {
    public AdjustPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
