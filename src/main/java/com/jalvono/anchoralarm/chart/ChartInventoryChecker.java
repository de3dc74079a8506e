/*
 * Marks each chart product as owned or not by matching its sku against the owned items list from
 * OwnedItemsReader. It updates both the product object and the database. The products are read
 * once in the constructor with an empty query, so checkInventory works on that list. All the
 * database updates run inside one transaction.
 */
package com.jalvono.anchoralarm.chart;

import android.util.Log;

import com.jalvono.anchoralarm.JalvoNoApp;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ChartInventoryChecker {

    private static Logger logger = Logger.getLogger(ChartInventoryChecker.class);

    private static final String TAG = "a";

    private ArrayList<ChartProduct> products;
    private ChartDatabase store;

    public ChartInventoryChecker(boolean offlineStore) {
        JalvoNoApp.getAppContext();

        store = new ChartDatabase(offlineStore);
        products = store.queryCharts("");
    }

    public void checkInventory() {
        // Read the purchases

        OwnedItemsReader reader = new OwnedItemsReader();
        ArrayList<String> ownedItems = reader.loadOwnedItems();

        // Check if items are on the inventory
        store.beginTransaction();
        for (int i = 0; i < products.size(); i++) {

            // check item only if id is not empty
            if (products.get(i).getSku().length() > 0) {

                boolean owned = false;
                // The match is an exact, case-sensitive sku comparison, and the scan stops at the
                // first hit.
                for (int j = 0; j < ownedItems.size(); j++) {
                    if (products.get(i).getSku().equals(ownedItems.get(j))) {
                        owned = true;
                        break;
                    }
                }
                products.get(i).setOwned(owned);
                // The database stores ownership as 1 or 0.
                store.setOwned(products.get(i).getSku(), owned ? 1 : 0);
                Log.i(TAG, "Inventory file: chart " + products.get(i).getSku() + ((owned) ? " is owned" : " not owned"));
                logger.info("Inventory file: chart with sku " + products.get(i).getSku() + ((owned) ? " is owned" : " not owned"));
            }
        }
        store.commitTransaction();
        Log.i(TAG, "Finished reading inventory file");
        logger.info("Finished reading inventory file");
    }
}
