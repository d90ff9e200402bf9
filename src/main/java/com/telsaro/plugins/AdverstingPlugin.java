/*
 * Adds no methods or state to AndroidWebViewPlugin; MainActivityTest finds it registered under the
 * name AdverstingPlugin.
 */
package com.telsaro.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's advertising bridge: the activity only creates it and registers it.
 */
public class AdverstingPlugin extends AndroidWebViewPlugin {
    public AdverstingPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
