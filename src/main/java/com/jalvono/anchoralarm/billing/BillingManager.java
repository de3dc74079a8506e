/*
 * Owns one BillingClient for its host activity and reports back through BillingCallback. The
 * constructor starts the connection at once. After a successful setup, the owned subscriptions and
 * in-app purchases are loaded and passed to onPurchasesLoaded; after any other setup result,
 * onBillingUnavailable is called. Every successful purchase update reloads the whole list.
 * Purchase flows launch on the activity given to the constructor.
 */
package com.jalvono.anchoralarm.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalvono.anchoralarm.JalvoNoApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Connects to Play Billing, loads the owned subscriptions and in-app products, and starts purchase
 * flows. Without a store the connection reports billing unavailable.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Answers of the billing connection, on the main thread.
     */
    public interface BillingCallback {
        void onBillingUnavailable();

        void onPurchasesLoaded(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingCallback callback;
    private final BillingClient billingClient;
    /**
     * Replaced rather than changed after each complete load, and empty until the first load
     * finishes.
     */
    private List<Purchase> purchases = new ArrayList<>();

    public BillingManager(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
        // This manager is the listener for purchase updates. enablePendingPurchases is set before
        // build, as the billing library requires.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(TAG, "Billing setup finished: " + billingResult.getResponseCode());
                // Only an OK setup loads purchases. Any other response code goes straight to
                // onBillingUnavailable.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    BillingManager.this.callback.onBillingUnavailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Loads the subscriptions, then the in-app products, and reports both together.
     */
    private void queryPurchases() {
        // The in-app query starts inside the subscription callback, so both results go into one
        // list and the callback fires once.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
            final List<Purchase> loaded = new ArrayList<>();
            // A failed query adds nothing, but it does not stop the other query. For example,
            // failed subscriptions plus one in-app purchase report a list with one item.
            if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                loaded.addAll(subs);
            }
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inApp) -> {
                if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loaded.addAll(inApp);
                }
                // The field is swapped only once both answers are in, so getPurchases never
                // returns a half-filled list.
                purchases = loaded;
                callback.onPurchasesLoaded(loaded);
            });
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> updated) {
        Log.d(TAG, "Purchases updated: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    public void acknowledgePurchase(Purchase purchase) {
        // The purchase is acknowledged by its token, and the outcome is only logged.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, result ->
                Log.d(TAG, "Acknowledged " + purchase.getSkus() + ": " + result.getResponseCode()));
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    /**
     * The app's SKUs of one type: the subscriptions, or the lifetime in-app products.
     */
    public List<String> getSkus(String skuType) {
        // Any type other than SUBS, including INAPP, gets the lifetime SKUs.
        return Arrays.asList(BillingClient.SkuType.SUBS.equals(skuType)
                ? JalvoNoApp.getSubscriptionSkus() : JalvoNoApp.getLifetimeSkus());
    }

    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skus).build();
        // The answer goes straight to the caller's listener.
        billingClient.querySkuDetailsAsync(params, listener);
    }

    public void startPurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The outcome of the flow does not come back here. It arrives through onPurchasesUpdated,
        // which reloads the purchases.
        billingClient.launchBillingFlow(activity, params);
    }
}
