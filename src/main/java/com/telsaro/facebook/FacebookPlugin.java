/*
 * Implements IFacebookPlugin with two hooks that only log; the page cannot reach it, since the
 * launched app registers no FacebookPlugin interface.
 */
package com.telsaro.facebook;

import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.plugins.IFacebookPlugin;

/**
 * The Facebook bridge: the activity creates it, hands it activity results and destroys it.
 */
public class FacebookPlugin extends AndroidWebViewPlugin implements IFacebookPlugin {
    private static final String TAG = "FacebookPlugin";

    public FacebookPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * MainActivityTest expects this log first among the plugins' result logs, and never after
     * onDestroy.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + ", resultCode - " + resultCode);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }
}
