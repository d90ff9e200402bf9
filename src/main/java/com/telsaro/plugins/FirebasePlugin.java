/*
 * Only passes the WebView and activity to AndroidWebViewPlugin; it is registered for the page
 * under its class name.
 */
package com.telsaro.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's Firebase bridge: the activity only creates it and registers it.
 */
public class FirebasePlugin extends AndroidWebViewPlugin {
    public FirebasePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
