/*
 * Adds nothing to AndroidWebViewPlugin beyond passing on the WebView and activity; the page
 * reaches it by its class name.
 */
package com.telsaro.mytarget;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's myTarget ads bridge: the activity only creates it and registers it.
 */
public class MyTargetPlugin extends AndroidWebViewPlugin {
    public MyTargetPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
