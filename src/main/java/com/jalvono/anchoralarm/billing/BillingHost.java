/*
 * Lets purchase screens reach the activity's single shared BillingManager.
 */
package com.jalvono.anchoralarm.billing;

/**
 * An activity that owns the BillingManager and hands it to the purchase screens.
 */
public interface BillingHost {
    BillingManager getBillingManager();
}
