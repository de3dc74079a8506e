/*
 * Checks the acquire dialog's product list under Robolectric. The sku helper wraps a small
 * SkuDetails JSON in a SkuItem. One test sorts such items with AcquireFragment's
 * SkuPriceComparator, and the other binds them through SkuAdapter into a laid-out RecyclerView,
 * checks each row, then clicks buy and reads the BillingManager log.
 */
package com.jalvono.anchoralarm.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.jalvono.anchoralarm.MainActivity;
import com.jalvono.anchoralarm.R;
import com.jalvono.anchoralarm.ServiceHost;
import com.jalvono.anchoralarm.purchase.items.SkuItem;
import com.jalvono.anchoralarm.purchase.items.SkuViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The acquire dialog's product list: order, rows and the buy button.
 */
@RunWith(RobolectricTestRunner.class)
public class SkuListTest {

    /**
     * The JSON is built by plain concatenation with no escaping, so arguments must not contain
     * quotes or backslashes. The description is always "About " plus the id, which the row test
     * reads back.
     */
    private static SkuItem sku(String id, String type, String price, long micros, String title) throws Exception {
        return new SkuItem(new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"title\":\"" + title + "\",\"description\":\"About " + id + "\"}"));
    }

    @Test
    public void skusAreSortedCheapestFirst() throws Exception {
        // Micros are the shown price times 1,000,000, so €9.99 is 9,990,000. premium_1m_aa and
        // same tie at 1,990,000; Collections.sort is stable, so if the comparator ranks them equal
        // they keep this input order, as the expected string needs.
        List<SkuItem> items = new ArrayList<>(Arrays.asList(sku("premium_lifetime", "inapp", "€19.99", 19_990_000, "L"),
                sku("premium_1m_aa", "subs", "€1.99", 1_990_000, "M"), sku("premium_1y_aa", "subs", "€9.99", 9_990_000, "Y"),
                sku("same", "subs", "€1.99", 1_990_000, "S")));
        // SkuPriceComparator is an inner class, so it needs an enclosing AcquireFragment instance.
        Collections.sort(items, new AcquireFragment().new SkuPriceComparator());
        String order = "";
        for (SkuItem item : items) {
            // Every id is followed by a space, so the expected string ends with one.
            order += item.getSkuDetails().getSku() + " ";
        }
        assertEquals("premium_1m_aa same premium_1y_aa premium_lifetime ", order);
    }

    @Test
    public void rowsShowTitleCutAtParenthesisPriceAndLabelAndBuyStartsThePurchaseFlow() throws Exception {
        new ServiceHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SkuAdapter adapter = new SkuAdapter(main);
        adapter.setSkus(Arrays.asList(sku("premium_1y_aa", "subs", "€9.99", 9_990_000, "Premium (Anchor Alarm)"),
                sku("premium_lifetime", "inapp", "€19.99", 19_990_000, "Lifetime")));
        // A RecyclerView creates and binds view holders only during layout, so without the measure
        // and layout below, findViewHolderForAdapterPosition would return null. The 1600-pixel
        // height leaves room for both rows.
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        SkuViewHolder subscription = (SkuViewHolder) list.findViewHolderForAdapterPosition(0);
        // The title "Premium (Anchor Alarm)" is cut before "(", which leaves "Premium " with its
        // trailing space; the space before the price makes two. "Lifetime" has no parenthesis, so
        // its row has one space.
        assertEquals("Premium  €9.99", subscription.titleText.getText().toString());
        assertEquals("About premium_1y_aa", subscription.descriptionText.getText().toString());
        // The subs product gets the subscribe label and the inapp product the buy label.
        assertEquals(main.getString(R.string.button_subscribe), subscription.buyButton.getText().toString());
        SkuViewHolder lifetime = (SkuViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("Lifetime €19.99", lifetime.titleText.getText().toString());
        assertEquals(main.getString(R.string.button_buy), lifetime.buyButton.getText().toString());

        // With no store the real billing client refuses the flow and reports it as a purchase update.
        assertFalse(ShadowLog.getLogsForTag("BillingManager").toString().contains("Purchases updated"));
        subscription.buyButton.performClick();
        // Idling the main looper runs the queued billing work, so the log line exists before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("BillingManager").toString().contains("Purchases updated: -1"));
    }
}
