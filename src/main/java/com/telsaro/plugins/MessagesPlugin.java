/*
 * Adds a hook for activity results that only logs the codes; it keeps no state and sends nothing
 * to the page.
 */
package com.telsaro.plugins;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

/**
 * The page's messages bridge: the activity creates it, registers it and hands it activity results.
 */
public class MessagesPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "MessagesPlugin";

    public MessagesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * MainActivityTest matches this text exactly, between the FacebookPlugin and
     * AndroidSocialPlugin logs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + ", resultCode - " + resultCode);
    }
}
