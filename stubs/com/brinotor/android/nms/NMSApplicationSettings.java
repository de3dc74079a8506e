// Stand-in for the Brinotor vendor SDK: in-memory product list of the signed-in user.
// There is no server, so the list stays empty. Not the real SDK.
package com.brinotor.android.nms;

import java.util.ArrayList;
import java.util.List;

/** Holds the products of the signed-in user. */
public final class NMSApplicationSettings {

    private static final List<NMSBrinotorProduct> PRODUCTS = new ArrayList<>();

    private NMSApplicationSettings() {
    }

    /** A copy of the signed-in user's products; empty when nobody is signed in, never null. */
    public static List<NMSBrinotorProduct> getProducts() {
        synchronized (PRODUCTS) {
            return new ArrayList<>(PRODUCTS);
        }
    }

    static void clearProducts() {
        synchronized (PRODUCTS) {
            PRODUCTS.clear();
        }
    }
}
