/*
 * Adds nothing to AndroidWebViewPlugin: it only passes the WebView and activity on, and the page
 * finds it under its class name.
 */
package com.telsaro.android.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's Yandex ads bridge: the activity only creates it and registers it.
 */
public class YandexAdsPlugin extends AndroidWebViewPlugin {
    public YandexAdsPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }
}
