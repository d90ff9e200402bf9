/*
 * Starts the app from its manifest launcher intent under Robolectric and checks the wiring: the
 * page URL, JavaScript, the plugins reachable by name, and how lifecycle calls and activity
 * results reach the plugins. Most checks read ShadowLog, so they pin the exact log text and tags
 * of the plugins and BaseAppActivity. launch() and webViewOf() are shared with
 * PurchasesPluginTest.
 */
package com.telsaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: the manifest's launch intent and its activity. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The test starts whatever activity the manifest marks as launcher, not a class it names
        // itself.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names no launcher activity", intent);
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the plugins are
        // registered and the page is loaded before the caller looks.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** The page's WebView, the activity's content. */
    public static WebView webViewOf(Activity activity) {
        // BaseAppActivity makes the WebView the whole content view, so it is child 0 of
        // android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the given tags logged, in order, as "tag: message". */
    private static List<String> logs(String... tags) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only exact tag matches count; logs under other tags, such as the framework's, are
            // dropped.
            if (List.of(tags).contains(item.tag)) {
                lines.add(item.tag + ": " + item.msg);
            }
        }
        return lines;
    }

    @Test
    public void launcherShowsThePageAndRegistersThePlugins() throws Exception {
        Activity activity = launch().get();
        WebView webView = webViewOf(activity);
        ShadowWebView page = shadowOf(webView);

        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        String[] names = {"AdjustPlugin", "FirebasePlugin", "MessagesPlugin", "ReviewPlugin",
                "AdverstingPlugin", "AdMobPlugin", "PurchasesPlugin", "YooKassaPlugin",
                "AndroidSocialPlugin", "YandexAdsPlugin", "MyTargetPlugin"};
        // Each name must be registered, and the object found must have exactly that simple class
        // name.
        for (String name : names) {
            Object plugin = page.getJavascriptInterface(name);
            assertNotNull(name + " is not registered", plugin);
            assertEquals(name, plugin.getClass().getSimpleName());
        }
        // FacebookPlugin gets lifecycle calls from the activity but is never exposed to page
        // scripts.
        assertNull(page.getJavascriptInterface("FacebookPlugin"));
    }

    @Test
    public void activityResultsReachThePluginsInOrderAndSkipFacebookAfterDestroy() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        MainActivity activity = (MainActivity) controller.get();

        // Activity.RESULT_OK is -1, which is why the expected text ends in -1.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        String result = "onActivityResult requestCode - 7, resultCode - -1";
        assertEquals(List.of("FacebookPlugin: " + result, "MessagesPlugin: " + result,
                "AndroidSocialPlugin: " + result),
                logs("FacebookPlugin", "MessagesPlugin", "AndroidSocialPlugin"));

        // Cleared so only logs from the destroy and the second result are compared.
        ShadowLog.clear();
        controller.pause().stop().destroy();
        activity.onActivityResult(8, Activity.RESULT_CANCELED, null);
        result = "onActivityResult requestCode - 8, resultCode - 0";
        // After destroy, Facebook logs only onDestroy and gets no result, while the other two
        // still do; RESULT_CANCELED is 0.
        assertEquals(List.of("FacebookPlugin: onDestroy", "MessagesPlugin: " + result,
                "AndroidSocialPlugin: " + result),
                logs("FacebookPlugin", "MessagesPlugin", "AndroidSocialPlugin"));
    }

    @Test
    public void startAndResumeReachYooKassa() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        assertEquals(List.of("YooKassaPlugin: onMainActivityStart", "YooKassaPlugin: onMainActivityResume"),
                logs("YooKassaPlugin"));

        ShadowLog.clear();
        // After a stop, restart must bring start and resume again, so every start is passed on,
        // not only the first.
        controller.pause().stop().restart().resume();
        assertEquals(List.of("YooKassaPlugin: onMainActivityStart", "YooKassaPlugin: onMainActivityResume"),
                logs("YooKassaPlugin"));
    }

    @Test
    public void recordExceptionReachesTheBaseThenCrashlytics() throws Exception {
        MainActivity activity = (MainActivity) launch().get();
        IllegalStateException failure = new IllegalStateException("boom");
        ShadowLog.clear();

        activity.recordException(failure);

        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        // Exactly two logs, the base's first; a second log under FirebaseCrashlytics carries the
        // same throwable.
        assertEquals(2, items.size());
        assertEquals("BaseAppActivity", items.get(0).tag);
        assertEquals(failure, items.get(0).throwable);
        assertEquals("FirebaseCrashlytics", items.get(1).tag);
        assertEquals(failure, items.get(1).throwable);
    }
}
