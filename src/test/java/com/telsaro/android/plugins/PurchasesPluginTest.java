/*
 * Each test starts the app on an empty billing store, calls PurchasesPlugin's methods on the main
 * thread and compares the script it runs in the page word for word. Calls must keep the plugin's
 * order: connect first, then a refresh of a type before purchases of its products. The expected
 * JSON pins the shipped config: coins is com.telsaro.coins (inapp) and premium is
 * com.telsaro.premium (subs).
 */
package com.telsaro.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.telsaro.android.MainActivityTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Drives the purchases bridge as page scripts do, through the object the started app registers
 * as "PurchasesPlugin", against the billing stand-in and the shipped sdkbox_config.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesPluginTest {
    private static final String INAPP = BillingClient.SkuType.INAPP;
    private static final String SUBS = BillingClient.SkuType.SUBS;
    /**
     * The && guard lets the page ignore the answer when it defines no onConnectResult.
     */
    private static final String CONNECTED = "telsaro.payments.onConnectResult && telsaro.payments.onConnectResult(true)";

    private WebView webView;
    private PurchasesPlugin purchases;

    @Before
    public void startApp() throws Exception {
        // The store and its connected clients are static, so without this reset one test's
        // purchases and clients would reach the next.
        BillingClient.resetStore();
        webView = MainActivityTest.webViewOf(MainActivityTest.launch().get());
        purchases = (PurchasesPlugin) shadowOf(webView).getJavascriptInterface("PurchasesPlugin");
    }

    /** The last script the plugin ran in the page once the main thread is idle, "" for none. */
    private String answer() {
        // Runs the billing callbacks and UI-thread posts queued on the main looper, so the answer
        // has been sent.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Evaluating an empty script replaces the last one, so a later answer() with nothing new
        // returns "" instead of repeating this script.
        webView.evaluateJavascript("", null);
        return script;
    }

    private static Purchase purchase(String orderId, String sku, int state) throws Exception {
        // The token is built from the order id, so GPA.1 gets token-GPA.1, the value
        // refreshSubscriptionsTokens is expected to return.
        JSONObject json = new JSONObject().put("orderId", orderId).put("packageName", "com.telsaro.android")
                .put("productId", sku).put("purchaseToken", "token-" + orderId).put("purchaseState", state);
        return new Purchase(json.toString(), "c2lnbmF0dXJl");
    }

    /** What the store holds of that type, asked through a client of the test's own. */
    private static List<Purchase> held(String skuType) {
        // Needs no connection: queryPurchases reads the shared store directly, so it sees what the
        // plugin's client acknowledged or consumed.
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build()
                .queryPurchases(skuType).getPurchasesList();
    }

    private void connectAndRefresh(String... types) {
        purchases.connect();
        assertEquals(CONNECTED, answer());
        for (String type : types) {
            purchases.refresh(type);
            // Only the prefix is checked: the answer must be a success for that very type.
            assertTrue(answer().startsWith("telsaro.payments.onRefreshResult && telsaro.payments.onRefreshResult('success', '" + type));
        }
    }

    @Test
    public void connectAnswersAndReusesAReadyClient() {
        purchases.connect();
        assertEquals(CONNECTED, answer());
        // A second connect still answers, but the log shows the connection started only once, so a
        // ready client is reused.
        purchases.connect();
        assertEquals(CONNECTED, answer());

        long starts = ShadowLog.getLogsForTag("PurchasesPlugin").stream()
                .filter(item -> item.msg.equals("BillingClient: Start connection...")).count();
        assertEquals(1, starts);
    }

    @Test
    public void refreshAnswersTheConfigNamesAndAcknowledgesHeldSubscriptions() throws Exception {
        connectAndRefresh();
        // Held while connected, so the store tells the plugin's client; answer() runs that update
        // and drops whatever it sent.
        BillingClient.holdPurchases(SUBS, List.of(purchase("GPA.1", "com.telsaro.premium", Purchase.PurchaseState.PURCHASED)));
        answer();

        purchases.refresh("consumable");
        // The consumable refresh answers the config product coins as inapp and leaves the held
        // subscription unacknowledged.
        assertEquals("telsaro.payments.onRefreshResult && telsaro.payments.onRefreshResult('success', 'consumable', "
                + "'[{\"productId\":\"com.telsaro.coins\",\"type\":\"inapp\",\"name\":\"coins\"}]')", answer());
        assertFalse(held(SUBS).get(0).isAcknowledged());

        purchases.refresh("subscription");
        assertEquals("telsaro.payments.onRefreshResult && telsaro.payments.onRefreshResult('success', 'subscription', "
                + "'[{\"productId\":\"com.telsaro.premium\",\"type\":\"subs\",\"name\":\"premium\"}]')", answer());
        // Refreshing subscriptions acknowledges the held ones; the store records this at once,
        // before its callback runs.
        assertTrue(held(SUBS).get(0).isAcknowledged());
    }

    @Test
    public void hasProductByNameKnowsTheConfigNames() {
        assertTrue(purchases.hasProductByName("coins"));
        assertTrue(purchases.hasProductByName("premium"));
        assertFalse(purchases.hasProductByName("com.telsaro.coins"));
    }

    @Test
    public void purchaseFailsUntilTheClientAndTheProductAreReady() {
        // undefined takes the place of a purchase in every failure answer.
        String failure = "telsaro.payments.onPurchaseResult('failure', undefined, '";
        purchases.purchase("coins");
        assertEquals(failure + "client is null or not ready - null')", answer());

        connectAndRefresh();
        purchases.purchase("gold");
        assertEquals(failure + "cant find product:gold')", answer());
        purchases.purchase("coins");
        // A known name still fails while its type has not been refreshed, since no sku details
        // were loaded.
        assertEquals(failure + "cant find sku details:com.telsaro.coins')", answer());
    }

    @Test
    public void purchaseEndsAsTheStoreAnswers() throws Exception {
        connectAndRefresh("consumable");
        purchases.purchase("coins");
        // With no purchases set for the flow, the store ends it as canceled by the user, and the
        // page gets 'cancel'.
        assertEquals("telsaro.payments.onPurchaseResult('cancel')", answer());

        BillingClient.setNextFlowPurchases(List.of(purchase("GPA.1", "com.telsaro.coins", Purchase.PurchaseState.PENDING)));
        purchases.purchase("coins");
        String pending = answer();
        assertTrue(pending, pending.startsWith("telsaro.payments.onPurchaseResult('pending', '{\"productId\":\"com.telsaro.coins\""));
        // A pending purchase is answered with its JSON joined with the config name, and a
        // purchaseState of 2.
        assertTrue(pending, pending.contains("\"name\":\"coins\",\"orderId\":\"GPA.1\",\"purchaseState\":2,\"receipt\":{"));

        // The shipped config has no Play key, so the signature check refuses every purchase.
        BillingClient.setNextFlowPurchases(List.of(purchase("GPA.2", "com.telsaro.coins", Purchase.PurchaseState.PURCHASED)));
        purchases.purchase("coins");
        assertEquals("telsaro.payments.onPurchaseResult('failure', undefined, 'purchase verification failed')", answer());

        BillingClient.holdPurchases(INAPP, List.of(purchase("GPA.3", "com.telsaro.coins", Purchase.PurchaseState.PURCHASED)));
        // A purchase appearing in the store while connected makes the plugin ask the page to
        // restore rather than answer it directly.
        assertEquals("telsaro.payments.restoreThrottled()", answer());
    }

    @Test
    public void restoreSkipsUntilReadyWhilePurchasingOrAcknowledgingAndUnverifiedPurchases() throws Exception {
        purchases.restore();
        connectAndRefresh("consumable");
        purchases.purchase("coins");
        purchases.restore();
        assertEquals("telsaro.payments.onPurchaseResult('cancel')", answer());

        BillingClient.holdPurchases(INAPP, List.of(purchase("GPA.1", "com.telsaro.coins", Purchase.PurchaseState.PURCHASED)));
        answer();
        purchases.restore();
        assertEquals("", answer());

        // An acknowledgement holds restore back only until the store has answered it.
        BillingClient.holdPurchases(SUBS, List.of(purchase("GPA.2", "com.telsaro.premium", Purchase.PurchaseState.PURCHASED)));
        // Starts acknowledging the held subscription; the restore right after comes before the
        // store's answer has run.
        purchases.refresh("subscription");
        purchases.restore();
        answer();
        purchases.restore();

        // Each restore adds a start line and one outcome: refused before connect, refused during a
        // purchase, one held purchase giving an empty result, refused while acknowledging, then
        // the same held purchase again.
        List<String> restoreLogs = ShadowLog.getLogsForTag("PurchasesPlugin").stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith("restore ")).toList();
        assertEquals(List.of("restore start", "restore error - client is null or not ready",
                "restore start", "restore error - purchasing now",
                "restore start", "restore purchases list length - 1", "restore result - ''",
                "restore start", "restore error - consume now",
                "restore start", "restore purchases list length - 1", "restore result - ''"), restoreLogs);
    }

    @Test
    public void consumePurchaseConsumesOnlyTheHeldOrder() throws Exception {
        connectAndRefresh("consumable");
        BillingClient.holdPurchases(INAPP, List.of(purchase("GPA.1", "com.telsaro.coins", Purchase.PurchaseState.PURCHASED)));
        answer();

        // GPA.9 is not held, so the store keeps its one purchase.
        purchases.consumePurchase("GPA.9");
        answer();
        assertEquals(1, held(INAPP).size());

        // Consuming by the held order id removes that purchase from the store.
        purchases.consumePurchase("GPA.1");
        answer();
        assertEquals(0, held(INAPP).size());
    }

    @Test
    public void refreshSubscriptionsTokensAnswersTheHeldSubscriptions() throws Exception {
        purchases.refreshSubscriptionsTokens();
        assertEquals("telsaro.payments.onRefreshSubscriptionsTokensResult('failure', undefined, "
                + "'client is null or not ready - null')", answer());

        connectAndRefresh();
        BillingClient.holdPurchases(SUBS, List.of(purchase("GPA.1", "com.telsaro.premium", Purchase.PurchaseState.PURCHASED)));
        purchases.refreshSubscriptionsTokens();
        // Each held subscription is answered with its config name, token, product id and package
        // name.
        assertEquals("telsaro.payments.onRefreshSubscriptionsTokensResult('success', '[{\"name\":\"premium\","
                + "\"purchaseToken\":\"token-GPA.1\",\"productId\":\"com.telsaro.premium\","
                + "\"packageName\":\"com.telsaro.android\"}]')", answer());
    }
}
