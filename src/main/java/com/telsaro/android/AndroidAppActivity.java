/*
 * Adds five more plugins to the shared set and registers each with the web view right after
 * constructing it. Activity results reach the social plugin only after the shared plugins have
 * handled them. Start and resume events are passed to the YooKassa plugin once the base class has
 * processed them. Each forward checks for null because the fields stay empty until initPlugins
 * runs.
 */
package com.telsaro.android;

import android.content.Intent;

import com.telsaro.AppActivity;
import com.telsaro.android.plugins.AndroidSocialPlugin;
import com.telsaro.android.plugins.PurchasesPlugin;
import com.telsaro.android.plugins.YandexAdsPlugin;
import com.telsaro.android.plugins.YooKassaPlugin;
import com.telsaro.mytarget.MyTargetPlugin;

public abstract class AndroidAppActivity extends AppActivity {

    private PurchasesPlugin purchases;
    private YooKassaPlugin yooKassa;
    private AndroidSocialPlugin androidSocial;
    private YandexAdsPlugin yandexAds;
    private MyTargetPlugin myTarget;

    @Override
    protected void initPlugins() {
        // The shared plugins are built and registered before these, so page script can reach both
        // sets.
        super.initPlugins();

        purchases = new PurchasesPlugin(webView, this);
        webView.addJavascriptInterface(purchases, "PurchasesPlugin");

        yooKassa = new YooKassaPlugin(webView, this);
        webView.addJavascriptInterface(yooKassa, "YooKassaPlugin");

        androidSocial = new AndroidSocialPlugin(webView, this);
        webView.addJavascriptInterface(androidSocial, "AndroidSocialPlugin");

        yandexAds = new YandexAdsPlugin(webView, this);
        webView.addJavascriptInterface(yandexAds, "YandexAdsPlugin");

        myTarget = new MyTargetPlugin(webView, this);
        webView.addJavascriptInterface(myTarget, "MyTargetPlugin");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass forwards first, so the Facebook and messages plugins see the result
        // before the social plugin does.
        super.onActivityResult(requestCode, resultCode, data);
        if (androidSocial != null) {
            androidSocial.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is null if the activity resumes before initPlugins has run.
        if (yooKassa != null) {
            yooKassa.onMainActivityResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (yooKassa != null) {
            yooKassa.onMainActivityStart();
        }
    }
}
