/*
 * Builds the shared set of native plugins on top of the base activity and exposes most of them to
 * the page script in the web view under fixed names. The plugin fields are filled only in
 * initPlugins, so the lifecycle callbacks check them for null before forwarding activity results
 * and teardown. Recorded exceptions go to both the base handler and Crashlytics.
 */
package com.telsaro;

import android.content.Intent;
import android.util.Log;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.facebook.FacebookPlugin;
import com.telsaro.plugins.AdMobPlugin;
import com.telsaro.plugins.AdjustPlugin;
import com.telsaro.plugins.AdverstingPlugin;
import com.telsaro.plugins.FirebasePlugin;
import com.telsaro.plugins.IFacebookPlugin;
import com.telsaro.plugins.MessagesPlugin;
import com.telsaro.plugins.ReviewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class AppActivity extends BaseAppActivity {

    private static final String TAG = "AppActivity";

    private IFacebookPlugin facebook;
    protected AdjustPlugin adjust;
    private FirebasePlugin firebase;
    private MessagesPlugin messages;
    private ReviewPlugin review;
    private AdverstingPlugin advertising;
    private AdMobPlugin adMob;

    protected void initPlugins() {
        super.initPlugins();

        // The Facebook plugin is kept for result and teardown forwarding and is not added as a
        // JavaScript interface in this method.
        facebook = new FacebookPlugin(webView, this);
        adjust = new AdjustPlugin(webView, this);
        firebase = new FirebasePlugin(webView, this);
        messages = new MessagesPlugin(webView, this);
        review = new ReviewPlugin(webView, this);
        advertising = new AdverstingPlugin(webView, this);
        adMob = new AdMobPlugin(webView, this);

        // Each name becomes the global object that page script calls, so renaming one breaks the
        // matching script calls.
        webView.addJavascriptInterface(adjust, "AdjustPlugin");
        webView.addJavascriptInterface(firebase, "FirebasePlugin");
        webView.addJavascriptInterface(messages, "MessagesPlugin");
        webView.addJavascriptInterface(review, "ReviewPlugin");
        webView.addJavascriptInterface(advertising, "AdverstingPlugin");
        webView.addJavascriptInterface(adMob, "AdMobPlugin");
    }

    public void recordException(Throwable throwable) {
        super.recordException(throwable);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode - " + requestCode + ", resultCode - " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // These fields are null until initPlugins runs.
        if (facebook != null) {
            facebook.onActivityResult(requestCode, resultCode, data);
        }
        if (messages != null) {
            messages.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (facebook != null) {
            facebook.onDestroy();
            // Cleared so that a later onActivityResult skips the destroyed plugin.
            facebook = null;
        }
        // Base teardown runs last, after the plugin's own onDestroy.
        super.onDestroy();
    }
}
