/*
 * Turns the billing library's purchase list into premium flags and a latest subscription end time.
 * It stores them in default shared preferences and asks the activity to refresh its premium state.
 * The billing layer gets the PurchaseListener from getPurchaseListener. Each onPurchasesLoaded
 * call rebuilds every flag from scratch, so the getters read false until the first load and
 * afterwards reflect only the latest list. Purchases found unacknowledged are passed to the
 * activity.
 */
package com.jalvono.anchoralarm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.jalvono.anchoralarm.billing.BillingManager;

import java.util.List;
import java.util.Locale;

public class PremiumManager {

    private static final String TAG = "j";

    org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");
    SharedPreferences prefs;
    /**
     * One editor is taken in the constructor and reused for every save.
     */
    SharedPreferences.Editor prefsEditor;

    private final PurchaseListener purchaseListener = new PurchaseListener();
    private boolean isPremiumMonthly;
    private boolean isPremiumYearly;
    private boolean isPremiumPurchasedFlag;
    private boolean purchasesLoaded;
    /**
     * Latest subscription end in epoch milliseconds. It is 0 when no monthly or yearly purchase is
     * present; a lifetime purchase does not set it.
     */
    private long premiumExpiryMillis;
    private MainActivity activity;

    public PremiumManager(MainActivity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();

    }

    public PurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    public boolean isPremium() {
        return isPremiumMonthly() || isPremiumYearly() || isPremiumPurchased();
    }

    public boolean isPremiumMonthly() {
        return isPremiumMonthly;
    }

    public boolean isPremiumPurchased() {
        return isPremiumPurchasedFlag;
    }

    /**
     * Same check as isPremium, minus the lifetime purchase.
     */
    public boolean isPremiumSubscribed() {
        return isPremiumMonthly() || isPremiumYearly();
    }

    public boolean isPremiumYearly() {
        return isPremiumYearly;
    }

    class PurchaseListener implements BillingManager.BillingCallback {
        private PurchaseListener() {
        }

        @Override
        public void onBillingUnavailable() {
            // Only the activity is told; the premium flags keep their last values.
            activity.notifyAcquireDialog();
        }

        @Override
        public void onPurchasesLoaded(List<Purchase> purchases) {
            // The reset makes a purchase missing from this list stop granting premium. Expiry
            // restarts at epoch 0 so Math.max keeps the latest end.
            isPremiumMonthly = false;
            isPremiumYearly = false;
            isPremiumPurchasedFlag = false;
            premiumExpiryMillis = new org.joda.time.DateTime(0L).getMillis();

            for (final Purchase purchase : purchases) {
                // Purchase time is taken in UTC, so the month arithmetic below doesn't depend on
                // the device zone. A purchase may carry several SKUs, and each one is checked.
                org.joda.time.DateTime ofEpochMilli = new org.joda.time.DateTime(purchase.getPurchaseTime(), org.joda.time.DateTimeZone.UTC);
                for (String sku : purchase.getSkus()) {
                    switch (sku) {
                        case "premium_1m_aa":
                            isPremiumMonthly = true;

                            // Joda's plusMonths clamps to the month's last day: a purchase on 31
                            // January ends on 28 or 29 February.
                            org.joda.time.DateTime expiryDate = ofEpochMilli.plusMonths(1);

                            premiumExpiryMillis = Math.max(premiumExpiryMillis,
                                    new org.joda.time.DateTime(expiryDate, org.joda.time.DateTimeZone.UTC).getMillis());

                            Log.d(TAG, "premium_1m expires on " + dateFormatter.withLocale(Locale.US)
                                    .withZone(org.joda.time.DateTimeZone.UTC).print(ofEpochMilli.plusMonths(1)));
                            Log.d(TAG, "premium_1m_12.5 isAcknowledged: " + purchase.isAcknowledged());

                            // This break leaves only the switch, so the loop moves on to the next
                            // SKU. Only unacknowledged purchases reach onPurchaseUpdated.
                            if (purchase.isAcknowledged())
                                break;

                            activity.onPurchaseUpdated(purchase);
                            Log.d(TAG, "Billing - acknowledging a purchase that was left not acknowledged");

                            break;
                        case "premium_1y_aa":
                            isPremiumYearly = true;

                            // The yearly end is 12 calendar months on; with both subscriptions
                            // present, the later end wins.
                            expiryDate = ofEpochMilli.plusMonths(12);
                            premiumExpiryMillis = Math.max(premiumExpiryMillis,
                                    new org.joda.time.DateTime(expiryDate, org.joda.time.DateTimeZone.UTC).getMillis());

                            Log.d(TAG, "premium_1y expires on " + dateFormatter.withLocale(Locale.US)
                                    .withZone(org.joda.time.DateTimeZone.UTC).print(ofEpochMilli.plusMonths(12)));

                            if (purchase.isAcknowledged())
                                break;

                            activity.onPurchaseUpdated(purchase);
                            Log.d(TAG, "Billing - acknowledging a purchase that was left not acknowledged");
                            break;
                        case "premium_lifetime":
                            isPremiumPurchasedFlag = true;
                            Log.d(TAG, "premium_lifetime purchased");

                            if (purchase.isAcknowledged())
                                break;

                            activity.onPurchaseUpdated(purchase);
                            Log.d(TAG, "Billing - acknowledging a purchase that was left not acknowledged");

                            break;

                    }
                }
            }

            purchasesLoaded = true;

            prefsEditor.putBoolean("isPremiumPurchased", isPremiumPurchased());
            prefsEditor.putBoolean("isPremiumSubscribed", isPremiumSubscribed());
            prefsEditor.putBoolean("isPremium", isPremium());
            prefsEditor.putLong("mPremiumExpiryDateTimeMillis", premiumExpiryMillis);
            // commit writes synchronously, so the stored flags are saved before
            // updatePremiumStatus runs.
            prefsEditor.commit();

            activity.updatePremiumStatus();


        }
    }
}
