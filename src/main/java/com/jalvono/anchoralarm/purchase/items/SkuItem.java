/*
 * Wraps one Play Billing SkuDetails unchanged; the field is final, so a row keeps the same product
 * for its whole life.
 */
package com.jalvono.anchoralarm.purchase.items;

import com.android.billingclient.api.SkuDetails;

/**
 * One row of the acquire dialog's product list.
 */
public class SkuItem {
    private final SkuDetails skuDetails;

    public SkuItem(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
