/*
 * Checks that purchases reaching MainActivity's PremiumManager set its flags, the stored premium
 * preferences and expiry, and the premium drawer switches. Without purchases, the switches must
 * stay off and open the acquire dialog. No billing connection runs: load() reads the private
 * premiumManager field and calls its purchase listener with Purchase objects that purchase()
 * builds from JSON. Each load() hands over the whole current list, so a later call replaces what
 * an earlier one set and an empty call clears it. start() must come first, since load() reads the
 * field from the activity start() builds.
 */
package com.jalvono.anchoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.jalvono.anchoralarm.purchase.AcquireFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A fixed screen size and density give the drawer and dialog the same layout, and the saved
 * screenshots the same size, on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class PremiumTest {
    private static final int[] PREMIUM_SWITCHES = {R.id.nav_send_sms, R.id.nav_geofence_polygon, R.id.nav_monitor_battery};
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity main;

    private void start() {
        // Built only for its constructor, which registers the service binder; nothing here needs
        // its start commands.
        new ServiceHost();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NavigationView nav() {
        return main.findViewById(R.id.nav_view);
    }

    private CompoundButton toggle(int itemId) {
        // Each premium switch is the action view of its drawer item.
        return (CompoundButton) MenuItemCompat.getActionView(nav().getMenu().findItem(itemId));
    }

    private AcquireFragment acquire() {
        return (AcquireFragment) main.getSupportFragmentManager().findFragmentByTag("acquire");
    }

    /**
     * purchaseTime is the given instant in epoch milliseconds; the token and the "sig" signature
     * are fixed strings.
     */
    static Purchase purchase(String sku, String time, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseTime\":" + Instant.parse(time).toEpochMilli()
                + ",\"purchaseToken\":\"t\",\"acknowledged\":" + acknowledged + "}", "sig");
    }

    /** Hands purchases to the PremiumManager's listener, as the billing connection would. */
    static PremiumManager load(MainActivity main, Purchase... purchases) throws Exception {
        // Read by reflection because the field is private; the listener is then called directly
        // with the whole list.
        Field field = MainActivity.class.getDeclaredField("premiumManager");
        field.setAccessible(true);
        PremiumManager manager = (PremiumManager) field.get(main);
        manager.getPurchaseListener().onPurchasesLoaded(Arrays.asList(purchases));
        return manager;
    }

    private long expiry() {
        // -1 means no expiry was ever stored; a lifetime purchase stores 0.
        return prefs.getLong("mPremiumExpiryDateTimeMillis", -1);
    }

    @Test
    public void withoutBillingThePremiumSwitchesStayOffAndOpenTheAcquireDialog() {
        // Set true beforehand: without premium the drawer ignores these stored values and shows
        // every switch off.
        prefs.edit().putBoolean("send_sms_on_alarm", true).putBoolean("geofence_polygon", true)
                .putBoolean("monitor_battery", true).commit();
        start();
        for (int id : PREMIUM_SWITCHES) {
            assertFalse(toggle(id).isChecked());
        }
        assertNull(acquire());

        for (int id : PREMIUM_SWITCHES) {
            // Each press leaves its switch off, writes false to its preference and opens the
            // acquire dialog.
            toggle(id).performClick();
            idle();
            assertFalse(toggle(id).isChecked());
        }
        assertFalse(prefs.getBoolean("send_sms_on_alarm", true));
        assertFalse(prefs.getBoolean("geofence_polygon", true));
        assertFalse(prefs.getBoolean("monitor_battery", true));
        assertTrue(acquire().getDialog().isShowing());
    }

    @Test
    public void purchasesSetFlagsExpiryAndPreferencesAndUnlockTheSwitches() throws Exception {
        start();
        // A monthly purchase on the last day of a 31-day month is expected to end on the last day
        // of the next, shorter month, at the same time of day. The subscribe item is hidden once
        // premium.
        PremiumManager manager = load(main, purchase("premium_1m_aa", "2021-01-31T10:00:00Z", true));
        assertTrue(manager.isPremiumMonthly() && manager.isPremiumSubscribed() && manager.isPremium());
        assertFalse(manager.isPremiumYearly() || manager.isPremiumPurchased());
        assertTrue(prefs.getBoolean("isPremium", false) && prefs.getBoolean("isPremiumSubscribed", false));
        assertFalse(prefs.getBoolean("isPremiumPurchased", true));
        assertEquals(Instant.parse("2021-02-28T10:00:00Z").toEpochMilli(), expiry());
        assertFalse(nav().getMenu().findItem(R.id.nav_premium_subscribe).isVisible());
        // Once premium, a press turns the switch on and stores it, with no dialog.
        toggle(R.id.nav_send_sms).performClick();
        idle();
        assertTrue(toggle(R.id.nav_send_sms).isChecked());
        assertTrue(prefs.getBoolean("send_sms_on_alarm", false));
        assertNull(acquire());

        // This list holds only a yearly purchase made on a leap day, so the monthly flag goes. A
        // year later that day doesn't exist, and the end falls on the last day of that month, the
        // same instant as before.
        load(main, purchase("premium_1y_aa", "2020-02-29T10:00:00Z", true));
        assertTrue(manager.isPremiumYearly() && !manager.isPremiumMonthly() && manager.isPremiumSubscribed());
        assertEquals(Instant.parse("2021-02-28T10:00:00Z").toEpochMilli(), expiry());

        // A lifetime purchase counts as purchased but not subscribed and stores expiry 0; the SMS
        // switch keeps its state.
        load(main, purchase("premium_lifetime", "2021-01-31T10:00:00Z", true));
        assertTrue(manager.isPremiumPurchased() && !manager.isPremiumSubscribed());
        assertTrue(prefs.getBoolean("isPremiumPurchased", false) && prefs.getBoolean("isPremium", false));
        assertFalse(prefs.getBoolean("isPremiumSubscribed", true));
        assertEquals(0, expiry());
        assertTrue(toggle(R.id.nav_send_sms).isChecked());

        // An empty list ends premium: the subscribe item shows again, and the SMS switch and its
        // preference go off.
        load(main);
        assertFalse(manager.isPremium());
        assertFalse(prefs.getBoolean("isPremium", true) || prefs.getBoolean("isPremiumPurchased", true));
        assertTrue(nav().getMenu().findItem(R.id.nav_premium_subscribe).isVisible());
        assertFalse(toggle(R.id.nav_send_sms).isChecked());
        assertFalse(prefs.getBoolean("send_sms_on_alarm", true));
    }

    @Test
    public void expiryIsTheLatestAcrossPurchasesAndSkus() throws Exception {
        start();
        // The expiry is the latest end over all purchases. The yearly purchase ends a year after
        // it was made, later than the monthly one's end a month after its purchase, and the
        // lifetime purchase doesn't lower it.
        load(main, purchase("premium_1y_aa", "2020-01-10T00:00:00Z", true),
                purchase("premium_1m_aa", "2020-06-15T00:00:00Z", true),
                purchase("premium_lifetime", "2020-09-01T00:00:00Z", true));
        assertEquals(Instant.parse("2021-01-10T00:00:00Z").toEpochMilli(), expiry());

        // Here the yearly purchase is older, so its end comes before the monthly end, and the
        // monthly end wins.
        load(main, purchase("premium_1m_aa", "2020-06-15T00:00:00Z", true),
                purchase("premium_1y_aa", "2019-01-10T00:00:00Z", true));
        assertEquals(Instant.parse("2020-07-15T00:00:00Z").toEpochMilli(), expiry());

        // One purchase can list several productIds. It sets both flags, ignores "other", and its
        // expiry is the yearly end, a year after purchaseTime.
        PremiumManager manager = load(main, new Purchase("{\"productIds\":[\"premium_1m_aa\",\"premium_1y_aa\",\"other\"],"
                + "\"purchaseTime\":" + Instant.parse("2020-03-01T00:00:00Z").toEpochMilli() + ",\"purchaseToken\":\"t\"}", "sig"));
        assertTrue(manager.isPremiumMonthly() && manager.isPremiumYearly());
        assertEquals(Instant.parse("2021-03-01T00:00:00Z").toEpochMilli(), expiry());
    }

    @Test
    public void anUnacknowledgedPurchaseIsAcknowledgedThroughBilling() throws Exception {
        start();
        // Only the purchase built with acknowledged false is acknowledged, as the BillingManager
        // log shows; idle() lets that work finish before the log is read.
        load(main, purchase("premium_1y_aa", "2021-01-01T00:00:00Z", false),
                purchase("premium_1m_aa", "2021-01-01T00:00:00Z", true));
        idle();
        String log = ShadowLog.getLogsForTag("BillingManager").toString();
        assertTrue(log, log.contains("Acknowledged [premium_1y_aa]"));
        assertFalse(log, log.contains("Acknowledged [premium_1m_aa]"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerItemOpensTheAcquireDialogWithPagingPicturesAndWaitScreen() throws Exception {
        start();
        // Opened from the drawer item. With no billing, the wait screen shows and the list stays
        // hidden, while the pager already holds three pictures.
        nav().getMenu().performIdentifierAction(R.id.nav_premium_subscribe, 0);
        idle();
        AcquireFragment fragment = acquire();
        assertTrue(fragment.getDialog().isShowing());
        View view = fragment.getView();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.button_purchase), toolbar.getTitle());
        assertEquals(View.VISIBLE, view.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.list).getVisibility());
        ViewPager pager = view.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        Screens.save(fragment.getDialog().getWindow().getDecorView(), "premium-acquire-dialog");

        // The pager's timer runs on its own thread (first slide after 1 s, then every 3 s) and
        // posts each slide to the main looper.
        Set<Integer> pages = new HashSet<>();
        // The timer thread needs real time, so the loop sleeps 250 ms and idles to run what the
        // thread posted. It stops after 8 s or as soon as two different pages have been seen.
        for (long end = System.currentTimeMillis() + 8000; pages.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(250);
            idle();
            pages.add(pager.getCurrentItem());
        }
        assertEquals(2, pages.size());

        // The toolbar's first child is taken as its navigation button; pressing it removes the
        // fragment and closes its dialog.
        toolbar.getChildAt(0).performClick();
        idle();
        assertNull(acquire());
        assertFalse(fragment.getDialog() != null && fragment.getDialog().isShowing());
    }
}
