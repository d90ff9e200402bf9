/*
 * Connects a WebView page to Google Play Billing: the page calls the @JavascriptInterface methods,
 * and results go back as script strings passed to postJavascript, which call optional or required
 * callbacks on the page's payments object. The constructor reads a product catalogue and an RSA
 * public key from a JSON config. connect() must finish before refresh() can cache SkuDetails by
 * SKU, and purchase() and restore() rely on those cached details. purchase() stores the SKU in
 * flight in purchaseSku, which onPurchasesUpdated matches and clears; restore() stays out while
 * that field is set or while any consume or acknowledge request is awaiting its response.
 */
package com.telsaro.android.plugins;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the BillingClient's purchase listener in connect(), so onPurchasesUpdated receives
 * the outcome of flows launched by purchase().
 */
public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {
    private static final String TAG = "PurchasesPlugin";

    /**
     * One catalogue entry from the config: the name the page uses, the store SKU, and a type
     * constant; initIAP assigns SUBSCRIPTION when the config type is "subscription" and CONSUMABLE
     * otherwise.
     */
    private class IAPProduct {
        public static final int CONSUMABLE = 0;
        public static final int NON_CONSUMABLE = 1;
        public static final int SUBSCRIPTION = 2;

        public final String name;
        public final String sku;
        public final int type;

        private IAPProduct(String name, String sku, int type) {
            this.name = name;
            this.sku = sku;
            this.type = type;
        }
    }

    /**
     * Built on the UI thread by the first connect() call and reused afterwards; purchase(),
     * restore() and refreshSubscriptionsTokens() test it for null and readiness before use.
     */
    private BillingClient client = null;
    /**
     * Holds the raw code and debug message of the last failed setup or disconnect, reset to empty
     * on a successful setup, and is appended to "not ready" errors sent to the page.
     */
    private String clientError = "";
    /**
     * Base64 text of an X.509-encoded RSA public key, read from iap.key in the config and decoded
     * on each verifyPurchaseSignature call.
     */
    private String publicKey = null;
    /**
     * productMap is keyed by product name and skuProductMap by SKU, both holding the same
     * IAPProduct objects; if two names share a SKU, skuProductMap keeps the one put last.
     */
    private Map<String, IAPProduct> productMap = new ConcurrentHashMap<>();
    private Map<String, IAPProduct> skuProductMap = new ConcurrentHashMap<>();
    /**
     * Filled only by successful refresh() queries and never pruned, so purchase(), isConsumable
     * and isSubscription treat a SKU that was never refreshed as unknown.
     */
    private Map<String, SkuDetails> skuDetailsMap = new ConcurrentHashMap<>();

    /**
     * SKU of the billing flow in progress, or empty when there is none; set just before
     * launchBillingFlow and cleared when the launch fails or onPurchasesUpdated reports a result
     * for that SKU.
     */
    private String purchaseSku = "";

    /**
     * Order ids with a consume or acknowledge request awaiting its response; the value is always
     * true and only key presence is tested. consumedPurchases keeps order ids consumed with an OK
     * response, so restore() skips them.
     */
    private Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
    private Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();

    /**
     * A malformed config, or one missing android, iap, items or key, raises JSONException in
     * initIAP, which is rethrown unchecked so construction fails.
     */
    public PurchasesPlugin(final WebView webView, final BaseAppActivity activity) {
        super(webView, activity);

        try {
            initIAP();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void connect() {
        // The client is created and started on the UI thread; when it is already ready, the page
        // is told true at once and no new connection is started.
        activity.runOnUiThread(() -> {
            if (client == null) {
                client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            }

            if (client.isReady()) {
                // The "onConnectResult &&" prefix makes the page callback optional: the script
                // does nothing if the page has not defined it.
                postJavascript("telsaro.payments.onConnectResult && telsaro.payments.onConnectResult(true)");
                return;
            }

            Log.d(TAG, "BillingClient: Start connection...");

            // Setup is asynchronous; the outcome reaches the page through one of the two listener
            // methods below.
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int code = billingResult.getResponseCode();
                    String message = billingResult.getDebugMessage();
                    Log.d(TAG, "onBillingSetupFinished: code=" + code + "; message=" + message);
                    if (code == BillingClient.BillingResponseCode.OK) {
                        clientError = "";
                        postJavascript("telsaro.payments.onConnectResult && telsaro.payments.onConnectResult(true)");
                    } else {
                        // The page gets the short text from getDescriptionOfError, while
                        // clientError keeps the numeric code and debug message for later "not
                        // ready" errors.
                        String descriptionOfError = getDescriptionOfError(billingResult);
                        clientError = "onBillingSetupFinished: code=" + code + "; message=" + message;
                        postJavascript("telsaro.payments.onConnectResult && telsaro.payments.onConnectResult(false, '" +
                                       descriptionOfError + "')");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Nothing reconnects here; a later connect() sees isReady() false and calls
                    // startConnection again on the same client.
                    Log.d(TAG, "onBillingServiceDisconected");
                    clientError = "onBillingServiceDisconected";
                    postJavascript("telsaro.payments.onConnectResult && telsaro.payments.onConnectResult(false)");
                }
            });
        });
    }

    @JavascriptInterface
    public void refresh(String productType) {
        Log.d(TAG, "refresh - " + productType);
        try {
            // Only the exact string "subscription" selects SUBSCRIPTION products and the SUBS
            // type; any other value, for example "consumable" or "abc", selects CONSUMABLE
            // products and INAPP, and the callbacks echo the argument as given.
            List<String> skuList = getSkuList(TextUtils.equals("subscription", productType) ? IAPProduct.SUBSCRIPTION : IAPProduct.CONSUMABLE);
            // With no configured SKUs of that type the client is not queried, and the page
            // receives success with an encoded empty array "[]".
            if (skuList.isEmpty()) {
                notifyProductRequestSuccess(productType, new ArrayList<>());
                return;
            } else {
                SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(TextUtils.equals("subscription", productType) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                        .build();

                // Results are merged into skuDetailsMap before the page is told, so a purchase()
                // issued from the success callback finds the details.
                client.querySkuDetailsAsync(skuDetailsParams, (billingResult, skuDetailsList) -> {
                    Log.d(TAG, "querySkuDetailsAsync " + productType + "response code = " + billingResult.getResponseCode() + "; message = " + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails details: skuDetailsList) {
                            skuDetailsMap.put(details.getSku(), details);
                        }
                        notifyProductRequestSuccess(productType, skuDetailsList);
                    } else {
                        // Failure arguments are: status, the product type, undefined in place of
                        // the product list, the short error text, and the encoded debug message.
                        postJavascript("telsaro.payments.onRefreshResult && telsaro.payments.onRefreshResult('failure', '" +
                                       productType + "', undefined, '" + getDescriptionOfError(billingResult) + "', '" + encode(billingResult.getDebugMessage()) + "')");
                    }
                });
            }

            // Runs right after the query is issued, without waiting for it; consumePurchase
            // acknowledges any SKU that has no INAPP details, so acknowledging subscriptions does
            // not depend on this query's results.
            if (TextUtils.equals("subscription", productType)) {
                consumeSubscriptions();
            }
        } catch (Exception e) {
            // Any exception here is only recorded to Crashlytics; the page receives no refresh
            // callback.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @JavascriptInterface
    public void refreshSubscriptionsTokens() throws JSONException {
        Log.d(TAG, "refreshSubscriptionsTokens start");
        if (client == null || !client.isReady()) {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, "refreshSubscriptionsTokens " + error);
            postJavascript("telsaro.payments.onRefreshSubscriptionsTokensResult('failure', undefined, '" + encode(error) + "')");
            return;
        }

        Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
        // A null list with an OK code also counts as failure; getDescriptionOfError then returns
        // "" for the OK code, so the page receives an encoded empty message.
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
            Log.d(TAG, "refreshSubscriptionsTokens length " + purchasesResult.getPurchasesList().size());

            List<Purchase> purchasesList = purchasesResult.getPurchasesList();
            JSONArray purchaseArray = new JSONArray();
            for (Purchase purchase : purchasesList) {
                Log.d(TAG, "refreshSubscriptionsTokens purchase " + purchase.getOriginalJson());

                String sku = getSku(purchase);
                // Purchases without any SKU are left out of the array rather than sent with a null
                // productId.
                if (!TextUtils.isEmpty(sku)) {
                    JSONObject js = new JSONObject();
                    js.put("name", getProductName(sku));
                    js.put("purchaseToken", purchase.getPurchaseToken());
                    js.put("productId", sku);
                    js.put("packageName", purchase.getPackageName());
                    purchaseArray.put(js);
                }
            }

            postJavascript("telsaro.payments.onRefreshSubscriptionsTokensResult('success', '" + encode(purchaseArray.toString()) + "')");
        } else {
            postJavascript("telsaro.payments.onRefreshSubscriptionsTokensResult('failure', undefined, '" + encode(getDescriptionOfError(purchasesResult.getBillingResult())) + "')");
        }
    }

    /**
     * Identifies a purchase by the first entry of its SKU list, returning null when that list is
     * empty; callers that test the result use TextUtils.isEmpty, which counts null as empty.
     */
    private String getSku(Purchase purchase) {
        List<String> skus = purchase.getSkus();
        Log.d(TAG, "getSku - " + skus.toString());
        return !skus.isEmpty() ? skus.get(0) : null;
    }

    /**
     * Checks only the config catalogue; a product can be known here while purchase() still fails
     * because refresh() has not cached its details.
     */
    @JavascriptInterface
    public boolean hasProductByName(String productName) {
        return productMap.containsKey(productName);
    }

    /**
     * Each array entry is the store's original details JSON with a "name" field added, empty when
     * the SKU is not in the config, and the whole array is encoded before being embedded in the
     * script.
     */
    private void notifyProductRequestSuccess(String productType, List<SkuDetails> skuDetailsList) {
        try {
            JSONArray result = new JSONArray();

            for (SkuDetails details : skuDetailsList) {
                JSONObject object = new JSONObject(details.getOriginalJson());
                object.put("name", getProductName(details.getSku()));
                result.put(object);
                Log.d(TAG, "details = " + object.toString());
            }

            Log.d(TAG, "notifyProductRequestSuccess - " + productType);
            postJavascript("telsaro.payments.onRefreshResult && telsaro.payments.onRefreshResult('success', '" +
                           productType + "', '" + encode(result.toString()) + "')");
        } catch (JSONException e) {
            // Reached only when a details JSON string does not parse; the page then receives no
            // refresh callback.
            Log.e(TAG, "notifyProductRequestSuccess " + productType + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Three checks run in order, each ending the call with a failure callback: a ready client, a
     * configured product for the name, and cached details for its SKU.
     */
    @JavascriptInterface
    public void purchase(String productName) {
        if (client == null || !client.isReady()) {
            String error = "client is null or not ready - " + (client == null ? "null" : clientError);
            Log.e(TAG, error);
            postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, '" + error + "')");
        } else {
            IAPProduct product = productMap.get(productName);
            if (product == null) {
                String error = "cant find product:" + productName;
                Log.e(TAG, error);
                postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, '" + error + "')");
                return;
            }

            String sku = product.sku;
            SkuDetails details = skuDetailsMap.get(sku);
            if (details == null) {
                String error = "cant find sku details:" + sku;
                Log.e(TAG, error);
                postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, '" + error + "')");
                return;
            }

            // Set before the flow launches so that onPurchasesUpdated can match the returned
            // purchase to it, and so that restore() stays out while the flow is open.
            purchaseSku = sku;

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();
            BillingResult result = client.launchBillingFlow(activity, flowParams);
            Log.d(TAG, "launchBillingFlow result code:" + result.getResponseCode() + "; message=" + result.getDebugMessage());

            // An already owned subscription gets any unacknowledged subscriptions acknowledged;
            // the page is still sent a failure below, because the code is not OK.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
                    isSubscription(sku)) {
                consumeSubscriptions();
            }

            // An OK launch only means the flow was shown; its outcome arrives later in
            // onPurchasesUpdated.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                purchaseSku = "";

                postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, '" + getDescriptionOfError(result) + "')");
            }
        }
    }

    @JavascriptInterface
    public synchronized void restore() throws JSONException {
        Log.d(TAG, "restore start");
        if (client == null || !client.isReady()) {
            Log.d(TAG, "restore error - client is null or not ready");
            return;
        }

        if (!TextUtils.isEmpty(purchaseSku)) {
            Log.d(TAG, "restore error - purchasing now");
            return;
        }

        // Any consume or acknowledge still in flight blocks the whole restore, not only its own
        // order id.
        if (!consumePurchaseProcessing.isEmpty()) {
            Log.d(TAG, "restore error - consume now");
            return;
        }

        Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "restore error - get purchases list error " + getDescriptionOfError(purchasesResult.getBillingResult()));
            return;
        }

        Log.d(TAG, "restore purchases list length - " + purchasesResult.getPurchasesList().size());

        Purchase foundPurchase = null;
        String purchaseJson = "";

        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            // Pending and other non-purchased states are skipped.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                Log.d(TAG, "restore " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                continue;
            }

            String sku = getSku(purchase);
            if (TextUtils.isEmpty(sku)) {
                continue;
            }

            boolean consuming = consumePurchaseProcessing.containsKey(purchase.getOrderId());
            boolean justConsumedNow = consumedPurchases.containsKey(purchase.getOrderId());
            // A purchase is skipped when it belongs to the SKU being bought, when its SKU has no
            // cached INAPP details, when its order is being or has been consumed, when it has no
            // token, or when the signature check fails.
            if (purchaseSku.equals(sku) ||
                !isConsumable(sku) ||
                consuming ||
                justConsumedNow ||
                TextUtils.isEmpty(purchase.getPurchaseToken()) ||
                !verifyPurchaseSignature(purchase)) {
                continue;
            }

            // A purchase whose JSON cannot be built is skipped and the loop moves on to the next
            // one.
            try {
                JSONObject json = convertPurchaseToJson(purchase);
                foundPurchase = purchase;
                purchaseJson = json.toString();
                break;
            } catch (JSONException e) {
                Log.e(TAG, "restore json error", e);
            }
        }

        // Nothing qualified; purchaseJson is still "" and the page is not called.
        if (foundPurchase == null) {
            Log.d(TAG, "restore result - '" + purchaseJson + "'");
            return;
        }

        Log.d(TAG, "restore result - '" + purchaseJson + "'");

        postJavascript("telsaro.payments.onRestoreResult('" +
                       encode(purchaseJson) + "')");
    }

    /**
     * Verifies a SHA1withRSA signature over the UTF-8 bytes of the purchase's original JSON, using
     * the config key; a missing or malformed key, bad Base64 or any other exception gives false,
     * so that purchase is rejected.
     */
    private boolean verifyPurchaseSignature(Purchase purchase) {
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "verifyPurchaseSignature error", e);
            return false;
        }
    }

    /**
     * True only when the cached details report INAPP; a SKU that was never refreshed counts as
     * neither consumable nor subscription.
     */
    private boolean isConsumable(String sku) {
        SkuDetails details = skuDetailsMap.get(sku);
        return details != null && BillingClient.SkuType.INAPP.equals(details.getType());
    }

    private boolean isSubscription(String sku) {
        SkuDetails details = skuDetailsMap.get(sku);
        return details != null && BillingClient.SkuType.SUBS.equals(details.getType());
    }

    /**
     * Maps a response code to short text for the page: OK gives "", ERROR and any code without a
     * case give "error code N", so a code 42 would yield "error code 42".
     */
    private String getDescriptionOfError(BillingResult billingResult) {
        String descriptionOfError;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                descriptionOfError = "";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                descriptionOfError = "user canceled";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                descriptionOfError = "service unavailable";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                descriptionOfError = "billing unavailable";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                descriptionOfError = "item unavailable";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                descriptionOfError = "developer error";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                descriptionOfError = "error code " + billingResult.getResponseCode();
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                descriptionOfError = "item already owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                descriptionOfError = "item not owned";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                descriptionOfError = "service disconnected";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                descriptionOfError = "feature not support";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                descriptionOfError = "service timeout";
                break;
            default:
                descriptionOfError = "error code " + billingResult.getResponseCode();
                break;
        }
        return descriptionOfError;
    }

    /**
     * Expects android.iap.items as an object of name to {"id": sku, optional "type"}, plus
     * android.iap.key. For example "vip" with type "subscription" becomes a SUBSCRIPTION, while
     * "coins" with no type, or with any other type string, becomes CONSUMABLE.
     */
    private void initIAP() throws JSONException {
        final String text = Utils.loadSDKBoxConfig(activity);
        productMap.clear();

        JSONObject obj = new JSONObject(text);
        JSONObject iapInfo = obj.getJSONObject("android").getJSONObject("iap");
        JSONObject items = iapInfo.getJSONObject("items");

        // names() returns null for an empty items object, so the loop is skipped, but the key is
        // still required below.
        if (items.names() != null) {
            for (int i = 0; i < items.names().length(); i++) {
                String name = items.names().getString(i);

                JSONObject item = items.getJSONObject(name);
                String sku = item.getString("id");

                int type = IAPProduct.CONSUMABLE;
                if (item.has("type")) {
                    if ("subscription".equals(item.getString("type"))) {
                        type = IAPProduct.SUBSCRIPTION;
                    }
                }

                IAPProduct product = new IAPProduct(name, sku, type);
                productMap.put(name, product);
                skuProductMap.put(sku, product);
            }
        }

        publicKey = iapInfo.getString("key");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + code + "; message=" + billingResult.getDebugMessage());

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated purchase - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
            }
        }

        if (BillingClient.BillingResponseCode.USER_CANCELED == code) {
            // Handle an error caused by a user canceling the purchase flow.
            Log.d(TAG, "User canceled the purchase");
            postJavascript("telsaro.payments.onPurchaseResult('cancel')");

            purchaseSku = "";
            return;
        } else if (BillingClient.BillingResponseCode.OK != code) {
            postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, '" + getDescriptionOfError(billingResult) + "')");

            purchaseSku = "";
            return;
        } else if (purchases == null) {
            postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, 'purchase failed')");

            purchaseSku = "";
            return;
        }

        for (Purchase purchase : purchases) {
            Log.d(TAG, "onPurchasesUpdated - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
            // A match needs the PURCHASED state and purchaseSku among the purchase's SKUs;
            // purchases of other SKUs in the same update are passed over.
            if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() && purchase.getSkus().contains(purchaseSku)) {
                if (!verifyPurchaseSignature(purchase)) {
                    Log.e(TAG, "purchase signature verification failed - " + purchase.getOrderId());
                    postJavascript("telsaro.payments.onPurchaseResult('failure', undefined, 'purchase verification failed')");

                    purchaseSku = "";
                    return;
                }

                Log.d(TAG, "purchase success");
                // Nothing is consumed or acknowledged here; consumePurchase(String) is the exposed
                // way to consume the item afterwards.
                notifyPurchaseSuccess(purchase);

                purchaseSku = "";
                return;
            }
        }

        // A not yet completed purchase of the requested product is reported as pending
        for (Purchase purchase : purchases) {
            // If building the pending JSON fails, the loop goes on to the next purchase and
            // purchaseSku stays set.
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState() &&
                    purchase.getSkus().contains(purchaseSku)) {
                Log.d(TAG, "onPurchasesUpdated pending - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                try {
                    postJavascript("telsaro.payments.onPurchaseResult('pending', '" + encode(convertPurchaseToJson(purchase).toString()) + "')");

                    purchaseSku = "";
                    return;
                } catch (JSONException e) {
                    Log.e(TAG, "onPurchasePending error", e);
                }
            }
        }

        // Example: with purchaseSku empty and one PURCHASED INAPP purchase in the list, the page's
        // restoreThrottled is called once. If purchaseSku is still set here, nothing is posted and
        // it stays set.
        if (TextUtils.isEmpty(purchaseSku)) {
            for (Purchase purchase : purchases) {
                if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() && isConsumable(getSku(purchase))) {
                    Log.d(TAG, "found purchased - " + purchase.getOrderId() + ", start restore");
                    postJavascript("telsaro.payments.restoreThrottled()");
                    break;
                }
            }
        }
    }

    /**
     * Collects the SKUs of products with the given type constant, in the iteration order of
     * productMap rather than config order.
     */
    private List<String> getSkuList(int skuType) {
        List<String> result = new ArrayList<>();

        for (IAPProduct product : productMap.values()) {
            if (product.type == skuType) {
                result.add(product.sku);
            }
        }

        return result;
    }

    /**
     * Starts from the cached details JSON, or an empty object when none is cached, adds the
     * product name when known, then orderId, purchaseState and the parsed original purchase JSON
     * under "receipt"; malformed purchase JSON throws.
     */
    private JSONObject convertPurchaseToJson(Purchase purchase) throws JSONException {
        String sku = getSku(purchase);
        SkuDetails details = skuDetailsMap.get(sku);
        String productName = getProductName(sku);
        JSONObject json = details == null ? new JSONObject() : new JSONObject(details.getOriginalJson());
        if (!TextUtils.isEmpty(productName)) {
            json.put("name", productName);
        }
        json.put("orderId", purchase.getOrderId());
        json.put("purchaseState", purchase.getPurchaseState());
        json.put("receipt", new JSONObject(purchase.getOriginalJson()));

        return json;
    }

    /**
     * On a JSON error the page gets no purchase result, while the caller still clears purchaseSku.
     */
    private void notifyPurchaseSuccess(Purchase purchase) {
        try {
            JSONObject json = convertPurchaseToJson(purchase);
            postJavascript("telsaro.payments.onPurchaseResult('success', '" + encode(json.toString()) + "')");
            Log.d(TAG, "notifyPurchaseSuccess " + json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "notifyPurchaseSuccess error", e);
        }
    }

    /**
     * Returns "" for SKUs missing from the config; refresh results and token lists include that
     * empty name, while convertPurchaseToJson omits it.
     */
    private String getProductName(String sku) {
        IAPProduct product = skuProductMap.get(sku);
        return product != null ? product.name : "";
    }

    /**
     * Each purchased, unacknowledged subscription goes to consumePurchase(Purchase), which
     * acknowledges it because its SKU has no INAPP details; the nested synchronized call is
     * allowed because Java monitors are reentrant.
     */
    private synchronized void consumeSubscriptions() {
        Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchasesResult.getPurchasesList() == null) {
            Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(purchasesResult.getBillingResult()));
            return;
        }

        Log.d(TAG, "consumeSubscriptions " + purchasesResult.getPurchasesList().size());

        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                consumePurchase(purchase);
            }
        }
    }

    @JavascriptInterface
    public void consumePurchase(final String orderId) {
        Log.d(TAG, "consumePurchase - " + orderId);
        final Purchase.PurchasesResult purchasesResult = client.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "consumePurchase - get purchases list error " + getDescriptionOfError(purchasesResult.getBillingResult()));
            return;
        }

        Log.d(TAG, "consumePurchase purchases list length - " + purchasesResult.getPurchasesList().size());

        for (Purchase purchase : purchasesResult.getPurchasesList()) {
            if (TextUtils.equals(purchase.getOrderId(), orderId)) {
                consumePurchase(purchase);
            }
        }
    }

    /**
     * Marks the order id in consumePurchaseProcessing before the asynchronous request, so repeated
     * calls and restore() skip it until the response arrives.
     */
    private synchronized void consumePurchase(final Purchase purchase) {
        String sku = getSku(purchase);
        final String purchaseToken = purchase.getPurchaseToken();
        final String orderId = purchase.getOrderId();

        // Purchases without a SKU or token, already in flight, or not yet PURCHASED are ignored.
        if (TextUtils.isEmpty(sku) ||
                TextUtils.isEmpty(purchaseToken) ||
                consumePurchaseProcessing.containsKey(orderId) ||
                purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (isConsumable(sku)) {
            consumePurchaseProcessing.put(orderId, true);
            Log.d(TAG, "consumePurchase to consume product " + orderId);

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    // The marker is removed on any response, so a failed consume can be retried by
                    // a later call; only an OK response records the order in consumedPurchases.
                    consumePurchaseProcessing.remove(orderId);
                    Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        consumedPurchases.put(orderId, true);
                    }
                }
            });
        } else {
            // This branch covers subscriptions and any SKU whose INAPP details are not cached; an
            // already acknowledged purchase causes no request.
            Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                consumePurchaseProcessing.put(orderId, true);
                Log.d(TAG, "to consume subscription " + orderId);
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // No result reaches the page and nothing is added to consumedPurchases for an
                // acknowledgement.
                client.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // The marker is cleared on any response, as for a consume: the guards
                        // test only key presence, so a kept entry would block restore() for good.
                        consumePurchaseProcessing.remove(orderId);
                        Log.d(TAG, "consume subscription response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }
}
