/*
 * Shows a full-screen purchase dialog that lists the store's products with prices under an
 * auto-scrolling image carousel. onCreateView binds the views and shows the wait screen. It then
 * takes the host activity as the billing source, which queries subscription and in-app product
 * details and fills the list, sorted by price, as responses arrive. A Timer thread wakes every few
 * seconds and posts a page change to a main-thread Handler. A running flag, set in onStart and
 * cleared in onDestroyView, gates those posts, while onPause cancels the timer task and any
 * pending slide.
 */
package com.jalvono.anchoralarm.purchase;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalvono.anchoralarm.R;
import com.jalvono.anchoralarm.JalvoNoApp;
import com.jalvono.anchoralarm.billing.BillingHost;
import com.jalvono.anchoralarm.purchase.items.SkuItem;
import com.jalvono.anchoralarm.util.ImagePagerAdapter;
import com.jalvono.anchoralarm.util.PageTransformer;
import com.jalvono.anchoralarm.util.ViewPagerScroller;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AcquireFragment extends DialogFragment {

    private SkuAdapter skuAdapter;
    private RecyclerView skuList;
    private View waitScreen;
    private TextView errorText;
    private BillingHost billingHost;
    /**
     * Subscriptions are listed only when their sku appears in these product ids; in-app products
     * are listed whatever their sku.
     */
    private String[] productIds = JalvoNoApp.getProductIds();

    private View rootView;
    /**
     * The first slide runs 1000 ms after setupPager, then one every 3000 ms.
     */
    private static long AUTO_SCROLL_PERIOD = 3000;
    private static long AUTO_SCROLL_DELAY = 1000;
    /**
     * Static, so the pager and page index are shared by every instance of this fragment and
     * outlive a single view; currentPage is the next page to show, not the one on screen.
     */
    private static ViewPager pager;
    private static int currentPage = 0;
    private ArrayList<Integer> pageImgList = new ArrayList<Integer>();
    private static final Integer[] pageImages = {
            R.drawable.inapp_hexagonal_swinging,
            R.drawable.inapp_sms,
            R.drawable.inapp_battery
    };
    private Handler handler;
    private Runnable slideRunnable;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Written on the main thread and read on the Timer thread; while false the timer task still
     * fires but posts nothing.
     */
    private boolean running = true;


    /**
     * When the host activity is gone or finishing, no views are touched. Otherwise the wait screen
     * is swapped for the error text, and the list keeps whatever visibility setLoading last gave
     * it.
     */
    private void showError() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            waitScreen.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getText(R.string.error_no_sku_found));
        } else {
            Log.i("AcquireFragment", "No need to show an error - activity is finishing already");
        }
    }

    /**
     * Both queries share one listener and one items list, so each response appends to what earlier
     * responses added; the combined list is then re-sorted and handed to the adapter.
     */
    private void loadSkus() {
        final List<SkuItem> items = new ArrayList<>();
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {

            @Override

            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList)
            {
                // A failed or null response adds nothing and returns, leaving the wait screen up
                // without showing the error.
                if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK || skuDetailsList == null)
                {
                    return;
                }

                for (SkuDetails details : skuDetailsList) {
                    // Keeps every in-app product, and subscriptions only when their sku is one of
                    // productIds.
                    if (Arrays.asList(productIds).contains(details.getSku()) || details.getType().equals(BillingClient.SkuType.INAPP)) {
                        Log.i("AcquireFragment", "Found sku: " + details);
                        items.add(new SkuItem(details));
                    }
                }
                // Checked after each response against the combined list, so the error shows only
                // if no response so far has added an item.
                if (items.size() == 0) {
                    showError();
                }
                else
                {
                    Collections.sort(items, new SkuPriceComparator());
                    skuAdapter.setSkus(items);
                    setLoading(false);

                }
            }
        };

        // Needs billingHost to be set; attachBilling assigns it before calling here.
        List<String> subSkus = billingHost.getBillingManager().getSkus(BillingClient.SkuType.SUBS);
        billingHost.getBillingManager().querySkuDetails(BillingClient.SkuType.SUBS, subSkus, listener);

        List<String> inAppSkus = billingHost.getBillingManager().getSkus(BillingClient.SkuType.INAPP);
        billingHost.getBillingManager().querySkuDetails(BillingClient.SkuType.INAPP, inAppSkus, listener);
    }

    private void setupPager() {

        // Copies the three drawable ids into the list that the image adapter pages through.
        for (int i = 0; i < pageImages.length; i++)
            pageImgList.add(pageImages[i]);

        pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(getActivity(), pageImgList));
        pager.setPageTransformer(true, new PageTransformer());

        try {
            Field mScroller;
            // Replaces the pager's private scroller field "mScroller" so page changes use an accelerating
            // interpolator. If the field is missing or cannot be set, the default scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            ViewPagerScroller scroller = new ViewPagerScroller(pager.getContext(), interpolator);
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // Created on the thread running onCreateView, the main thread, so the posted slides run
        // where view changes are allowed.
        handler = new Handler();
        slideRunnable = new Runnable() {
            public void run() {

                // Wraps after the last page. With three images the runnable shows 0, 1, 2, then
                // finds currentPage == 3, resets it to 0 and shows page 0 again.
                if (currentPage == pageImages.length) {
                    currentPage = 0;
                }
                pager.setCurrentItem(currentPage++, true);
                Log.d("AcquireFragment", "currentPage: " + currentPage);
            }
        };

        /*
         * this timer will update the main UI thread
         */

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (running) {
                    Log.d("AcquireFragment", "handler.post(Update) has been called.");

                    // The Timer thread never touches the pager; it only hands slideRunnable to the
                    // main-thread handler.
                    handler.post(slideRunnable);
                }
            }

        };
        timer.schedule(timerTask, AUTO_SCROLL_DELAY, AUTO_SCROLL_PERIOD);
    }

    /**
     * Toggles between the product list and the wait screen, so exactly one of them is visible
     * afterwards.
     */
    private void setLoading(boolean loading) {
        skuList.setVisibility(loading ? View.GONE : View.VISIBLE);
        waitScreen.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.acquire_fragment_ll, container, false);
        errorText = rootView.findViewById(R.id.error_textview);
        skuList = rootView.findViewById(R.id.list);
        waitScreen = rootView.findViewById(R.id.screen_wait);
        Log.d("AcquireFragment", "FragmentA.onCreateView() has been called.");
        Toolbar myToolbar = rootView.findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_up);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AcquireFragment.this.dismiss();
            }
        });
        myToolbar.setTitle(R.string.button_purchase);
        // The wait screen stays until a product response fills the list or the error text replaces
        // it.
        setLoading(true);
        // The host activity must implement BillingHost, or this cast throws ClassCastException.
        // The views are bound above so that attachBilling can set the adapter and start loading.
        attachBilling((BillingHost) getActivity());
        setupPager();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer task from posting further slides. Because handler is nulled too, onPause
        // skips removeCallbacks once the view is gone.
        running = false;
        handler = null;
        slideRunnable = null;
        Log.d("AcquireFragment", "FragmentA.onDestroyView() has been called.");
    }


    /**
     * Framework callback when the activity is paused (even if it is because the owner activity is going to be destroyed)
     */
    @Override
    public void onPause() {
        super.onPause();

        if (handler != null & slideRunnable != null) {
            // Drops a slide that was posted but has not run yet.
            handler.removeCallbacks(slideRunnable);
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        FragmentManager fm = getFragmentManager();

        // When pausing, looks up a fragment in the container with the subscribe id and, if one is
        // there, removes it in a new transaction.
        AcquireFragment fragment = (AcquireFragment) fm.findFragmentById(R.id.nav_premium_subscribe);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fm.findFragmentById(R.id.nav_premium_subscribe));
            ft.commit();
        }


    }

    /**
     * Framework callback when the activity is ready to be seen by the user. It is called always after the activity is created,
     * and after the activity is restored from back stack (when another activity from the back stack that was on top is destroyed)
     */
    @Override
    public void onStart() {
        super.onStart();
        // Lets the timer task post slides again.
        running = true;
        Log.d("AcquireFragment", "FragmentA.onStart() has been called.");
    }

    /**
     * Only stores the host until skuList is bound. After that, it builds an adapter for the host,
     * attaches it with a vertical layout manager only if the list has no adapter yet, and starts
     * loading products.
     */
    public void attachBilling(BillingHost host) {
        this.billingHost = host;
        if (skuList != null) {
            skuAdapter = new SkuAdapter(billingHost);
            if (skuList.getAdapter() == null) {
                skuList.setAdapter(skuAdapter);
                skuList.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            loadSkus();
        }
    }

    /**
     * Orders items by price in micros, cheapest first: 990000 (0.99) sorts before 4990000 (4.99).
     * Equal prices compare as 0, and Collections.sort is stable, so those items keep their
     * response order.
     */
    public class SkuPriceComparator implements Comparator<SkuItem> {
        @Override
        public int compare(SkuItem skuItem, SkuItem other) {
            if (skuItem.getSkuDetails().getPriceAmountMicros() < other.getSkuDetails().getPriceAmountMicros()) {
                return -1;
            } else if (skuItem.getSkuDetails().getPriceAmountMicros() > other.getSkuDetails().getPriceAmountMicros()) {
                return 1;
            } else {
                return 0;
            }

        }
    }
}
