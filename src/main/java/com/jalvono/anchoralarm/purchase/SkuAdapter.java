/*
 * Binds SkuItem product details to RecyclerView rows and starts the store purchase flow when a
 * row's button is clicked. The fragment hands it the sorted item list through setSkus, and until
 * then it reports no rows. Each view holder gets the adapter as its click listener, so a click
 * comes back to onSkuClick with the row position. That position is looked up in the same list, and
 * the item is passed to the billing manager of the host given at construction.
 */
package com.jalvono.anchoralarm.purchase;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.jalvono.anchoralarm.R;
import com.jalvono.anchoralarm.JalvoNoApp;
import com.jalvono.anchoralarm.billing.BillingHost;
import com.jalvono.anchoralarm.purchase.items.SkuItem;
import com.jalvono.anchoralarm.purchase.items.SkuViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class that shows purchase item
 * 1-. Set list of SKUs details on the app and assigns it to the specific titleText and descriptionText
 *
 */

public class SkuAdapter extends RecyclerView.Adapter<SkuViewHolder> implements SkuViewHolder.SkuClickListener {

    private List<SkuItem> skus;

    private static final String TAG = "b";
    private String[] productIds = JalvoNoApp.getProductIds();

    private BillingHost billingHost;

    public SkuAdapter(BillingHost billingHost) {
        this.billingHost = billingHost;
    }

    /**
     * Returns null only before setSkus has run; an out-of-range index still throws from List.get.
     */
    private SkuItem getSku(int whichOne) {
        if (skus == null) {
            return null;
        }
        return skus.get(whichOne);
    }

    @Override
    public void onSkuClick(int whichOne) {
        SkuItem skuItem = getSku(whichOne);

        List<String> ownedSKUs = new ArrayList<>();
        if (skuItem.getSkuDetails().getType().equals(BillingClient.SkuType.SUBS)) {
            List<Purchase> purchases = billingHost.getBillingManager().getPurchases();

            for (Purchase p : purchases) {
                for (String sku : p.getSkus()) {
                    if (!sku.equals(skuItem.getSkuDetails().getSku()) & p.isAutoRenewing() & Arrays.asList(productIds).contains(sku)) {
                        ownedSKUs.add(sku);
                    }
                }
            }
            ownedSKUs.size();
        }
        // The flow starts with the clicked item's details, for subscriptions and in-app products
        // alike.
        billingHost.getBillingManager().startPurchaseFlow(skuItem.getSkuDetails());
    }

    @Override
    public int getItemCount() {
        // Reports zero rows until setSkus supplies a list.
        return skus == null ? 0 : skus.size();
    }

    @Override
    public void onBindViewHolder(SkuViewHolder holder, int position) {
        SkuItem skuItem = getSku(position);
        if (skuItem != null) {

            String titulo = "";
            try {
                // Cuts the title at the first "(", so "Gold (X)" becomes "Gold ". With no "(" in
                // the title, indexOf gives -1, substring throws, and the catch falls back to the
                // full title.
                titulo = skuItem.getSkuDetails().getTitle().substring(0, skuItem.getSkuDetails().getTitle().indexOf("("));

            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
                titulo = skuItem.getSkuDetails().getTitle();
            }

            holder.titleText.setText(titulo + " " + skuItem.getSkuDetails().getPrice());
            holder.descriptionText.setText(skuItem.getSkuDetails().getDescription());
            // Holders are reused, so the button's enabled state and label are set again on every
            // bind.
            holder.buyButton.setEnabled(true);
            if (skuItem.getSkuDetails().getType().equals(BillingClient.SkuType.SUBS)) {
                holder.buyButton.setText(JalvoNoApp.getAppContext().getString(R.string.button_subscribe));
            } else {
                holder.buyButton.setText(JalvoNoApp.getAppContext().getString(R.string.button_buy));
            }
        }
        switch (skuItem.getSkuDetails().getSku()) {
            case "gas":
                break;
            case "premium":
                break;
            case "gold_yearly":
                break;
            case "gold_monthly":
                break;

        }
    }


    @Override
    public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int itemViewLayoutId = R.layout.sku_details_row_sg;
        View v = LayoutInflater.from(parent.getContext()).inflate(itemViewLayoutId, parent, false);
        // Passing this as the listener routes row clicks back to onSkuClick.
        return new SkuViewHolder(v, this);
    }


    void setSkus(List<SkuItem> skuItems) {
        // The list is kept by reference, and every row is redrawn.
        this.skus = skuItems;
        this.notifyDataSetChanged();
    }

}
