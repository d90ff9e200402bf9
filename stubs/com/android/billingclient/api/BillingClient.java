/*
 * Stand-in for Google Play Billing 4.0.0: the client and the Play Store's billing service in one,
 * because the real client only talks to that service, which can't run here. It has only the
 * members the app calls, with 4.0.0's signatures and constants, and answers unpaid: the store
 * holds no purchase and every purchase flow ends canceled, until a test's own call puts purchases
 * into it (holdPurchases) or gives the next flow its purchases (setNextFlowPurchases). Callbacks
 * come on the main thread, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with any listener, even null; the real build() throws when the context or
         * listener is missing or enablePendingPurchases() was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** The store, shared like the one billing service of a device: the purchases it holds by sku type. */
    private static final Map<String, List<Purchase>> held = new HashMap<>();
    /** The clients whose connection is set up; the store tells them of the purchases it gets. */
    private static final List<BillingClient> connected = new ArrayList<>();
    private static List<Purchase> nextFlowPurchases;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the store holds these purchases now and tells each connected client of them. */
    public static void holdPurchases(String skuType, List<Purchase> purchases) {
        held.computeIfAbsent(skuType, type -> new ArrayList<>()).addAll(purchases);
        for (BillingClient client : new ArrayList<>(connected)) {
            post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        }
    }

    /** Test hook: the next purchase flow ends with these purchases, which the store then holds. */
    public static void setNextFlowPurchases(List<Purchase> purchases) {
        nextFlowPurchases = purchases;
    }

    /** Test hook: the store as at first, holding nothing, with no client connected. */
    public static void resetStore() {
        held.clear();
        connected.clear();
        nextFlowPurchases = null;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds and never disconnects, where the real client can report a setup failure or a
     * lost service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            connected.add(this);
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /**
     * Makes details for every sku asked, holding only productId and type; the real client returns
     * details only for products Play knows, with price and title.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> detailsList = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject().put("productId", sku).put("type", params.getSkuType());
                detailsList.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), detailsList));
    }

    /**
     * Returns OK at once and shows no purchase screen; the real client opens the Play purchase UI
     * over the activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = nextFlowPurchases;
        nextFlowPurchases = null;
        if (purchases == null) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            holdPurchases(params.getSkuDetails().getType(), purchases);
        }
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>(held.getOrDefault(skuType, new ArrayList<>()));
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        List<Purchase> purchases = held.getOrDefault(SkuType.INAPP, new ArrayList<>());
        boolean owned = purchases.removeIf(purchase -> token.equals(purchase.getPurchaseToken()));
        int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> responseListener.onConsumeResponse(result(code), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (List<Purchase> purchases : held.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                if (params.getPurchaseToken().equals(purchases.get(i).getPurchaseToken())) {
                    purchases.set(i, purchases.get(i).acknowledged());
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult billingResult = result(code);
        post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in store: code " + code);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
