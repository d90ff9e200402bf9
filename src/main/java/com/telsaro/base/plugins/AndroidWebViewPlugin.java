/*
 * Base of every page plugin: it keeps the WebView and activity it was built with and gives
 * subclasses two helpers, one to run a script and one to quote text for it.
 */
package com.telsaro.base.plugins;

import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

/**
 * A bridge between the page and the app: page scripts call the plugin's JavascriptInterface
 * methods, and the plugin answers by running scripts in the page.
 */
public class AndroidWebViewPlugin {
    protected final WebView webView;
    protected final BaseAppActivity activity;

    public AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Runs the script in the page. Script calls arrive on the WebView's own thread, so it is
     * handed to the UI thread, where the WebView may be used.
     */
    protected void postJavascript(final String script) {
        // The null callback discards the script's result.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * The text escaped for a single-quoted script string, so the page reads it unchanged.
     */
    protected String encode(String text) {
        // Backslashes are doubled first, or the ones added before quotes would be doubled again;
        // a'b becomes a\'b, and a line break becomes \n.
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
