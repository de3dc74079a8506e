/*
 * Drives the first-start tutorial and the navigation drawer on a real MainActivity. Tap-target
 * prompts are found as the last child of the window's decor view and dismissed with simulated
 * touches. The tests check the order in which prompts chain, that drawer prompts appear one per
 * opening and resume after a restart, and that none come back once shown. Other tests check the
 * default-radius dialog in metres and feet, and the battery switch after a premium purchase.
 * Preferences are shared across calls to start(), which is what lets a second start show the
 * persisted tutorial state.
 */
package com.jalvono.anchoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Tutorial prompts, and the drawer's default-radius and battery items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class TutorialTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity main;

    private void start() {
        new ServiceHost();
        // setup() runs the activity to resume, and idling afterwards lets the first prompt attach
        // to the window.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NavigationView nav() {
        return main.findViewById(R.id.nav_view);
    }

    /** The prompt the tap-target library puts over the window, or null. */
    private MaterialTapTargetPrompt.PromptView overlay() {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The prompt is added last over the window, so only the top child is checked; any other
        // view there counts as no prompt.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof MaterialTapTargetPrompt.PromptView ? (MaterialTapTargetPrompt.PromptView) last : null;
    }

    /** Primary and secondary text of the prompt on screen, or null. */
    private String prompt() {
        if (overlay() == null) {
            return null;
        }
        PromptOptions<?> options = overlay().getPromptOptions();
        // Formatted the same way as text() so the expected and shown prompts compare with a single
        // assertEquals.
        return options.getPrimaryText() + " / " + options.getSecondaryText();
    }

    private String text(int primary, int secondary) {
        return main.getString(primary) + " / " + main.getString(secondary);
    }

    /** Touches the prompt at the centre of a view, or near the bottom-left corner when null. */
    private void touch(View at) {
        View overlay = overlay();
        int[] o = new int[2];
        overlay.getLocationInWindow(o);
        // The default point is 5 px in from the overlay's bottom-left corner, clear of the targets
        // used in these tests.
        float x = 5;
        float y = overlay.getHeight() - 5;
        if (at != null) {
            int[] t = new int[2];
            at.getLocationInWindow(t);
            // Window coordinates are shifted by the overlay's own origin because the event is
            // dispatched to the overlay in its local coordinates.
            x = t[0] - o[0] + at.getWidth() / 2f;
            y = t[1] - o[1] + at.getHeight() / 2f;
        }
        // Only ACTION_DOWN is sent, and the one-second idle lets the dismiss animation end and the
        // next prompt attach.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartChainsAnchorMyLocationLayerAndMenuPromptsOnce() {
        start();
        assertEquals(text(R.string.prompt_fab_anchor_primary, R.string.prompt_fab_anchor_secondary), prompt());
        Screens.save(main, "tutorial-anchor-prompt");

        touch(main.findViewById(R.id.fab_anchor));
        assertEquals(text(R.string.prompt_fab_my_location_primary, R.string.prompt_fab_my_location_secondary), prompt());
        // Touching away from the my-location target still moves the tutorial on to the layer
        // prompt.
        touch(null);
        assertEquals(text(R.string.prompt_fab_layer_primary, R.string.prompt_fab_layer_secondary), prompt());
        touch(main.findViewById(R.id.fab_layer));
        assertEquals(text(R.string.prompt_menu_title, R.string.prompt_menu_description), prompt());
        touch(null);
        // A touch outside leaves the menu prompt in place; only its own target ends it.
        assertEquals(text(R.string.prompt_menu_title, R.string.prompt_menu_description), prompt());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The touch is aimed at the toolbar's second child, the target of the menu prompt.
        touch(toolbar.getChildAt(1));
        assertNull(prompt());
        assertTrue(prefs.getBoolean("tutorial_shown", false));

        // tutorial_shown is now stored, so a fresh start shows no prompt.
        start();
        assertNull(prompt());
    }

    private void openDrawer() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation lets a single idle show any prompt tied to the drawer.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
    }

    private void closeDrawerAndPrompt() {
        if (prompt() != null) {
            touch(null);
        }
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachDrawerOpeningShowsTheNextSinglePromptOnce() {
        // Setting distance_unit_list to "1" picks the feet wording for the radius prompt's
        // secondary text.
        prefs.edit().putBoolean("tutorial_shown", true).putString("distance_unit_list", "1").commit();
        start();
        assertNull(prompt());
        openDrawer();
        assertEquals(text(R.string.prompt_mi_default_radius_primary, R.string.prompt_mi_default_radius_secondary_feet), prompt());
        Screens.save(main, "tutorial-drawer-radius-prompt");
        closeDrawerAndPrompt();
        openDrawer();
        assertEquals(text(R.string.prompt_mi_hexagon_primary, R.string.prompt_mi_hexagon_secondary), prompt());
        closeDrawerAndPrompt();

        // After a restart the drawer prompts go on with the next one instead of repeating the
        // first two, so the progress is kept across starts.
        start();
        int[][] next = {{R.string.prompt_mi_sms_primary, R.string.prompt_mi_sms_secondary},
                {R.string.prompt_mi_sound_primary, R.string.prompt_mi_sound_secondary},
                {R.string.prompt_mi_battery_primary, R.string.prompt_mi_battery_secondary}};
        for (int[] texts : next) {
            openDrawer();
            assertEquals(text(texts[0], texts[1]), prompt());
            closeDrawerAndPrompt();
        }
        openDrawer();
        // After five openings every drawer prompt has been shown once, and nothing more appears.
        assertNull(prompt());
    }

    private TextView radiusText() {
        return MenuItemCompat.getActionView(nav().getMenu().findItem(R.id.nav_default_geofence_radius))
                .findViewById(R.id.tv_set_default_radius);
    }

    /** Enters a value in the default radius dialog and presses OK. */
    private void enterRadius(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void defaultRadiusIsAskedInMetresOrFeetAndUsedByTheNextAnchor() {
        prefs.edit().putBoolean("tutorial_shown", true).commit();
        start();
        // With no stored value the drawer shows a radius of 20 m.
        assertEquals("20 m", radiusText().getText().toString());
        nav().getMenu().performIdentifierAction(R.id.nav_default_geofence_radius, 0);
        enterRadius("25");
        assertEquals(25, prefs.getInt("default_geofence_radius", 0));
        assertEquals("25 m", radiusText().getText().toString());
        for (String refused : new String[]{"abc", ""}) {
            // Tapping the radius text opens the same dialog as the menu item.
            radiusText().performClick();
            enterRadius(refused);
            // A non-numeric or empty entry is refused, and the stored 25 stays.
            assertEquals(25, prefs.getInt("default_geofence_radius", 0));
        }

        prefs.edit().putString("distance_unit_list", "1").commit();
        nav().getMenu().performIdentifierAction(R.id.nav_default_geofence_radius, 0);
        enterRadius("131");
        // In feet mode the entry is turned into metres: 131 ft is 39.93 m, stored as 40.
        assertEquals(40, prefs.getInt("default_geofence_radius", 0));
        // The label shows the entered feet again, not the stored metres.
        assertEquals("131 ft", radiusText().getText().toString());

        main.findViewById(R.id.fab_anchor).performClick();
        // Half a second lets the anchor placement take effect before the info text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Radius: 131 ft", ((TextView) main.findViewById(R.id.textView_geofence_info)).getText().toString());
        // The new anchor takes the 40 m default, stored as the string "40.0".
        assertEquals("40.0", prefs.getString("geofence_radius", null));
    }

    @Test
    public void batterySwitchStoresItsPreferenceOncePremium() throws Exception {
        start();
        CompoundButton battery = (CompoundButton) MenuItemCompat.getActionView(nav().getMenu().findItem(R.id.nav_monitor_battery));
        // Before any purchase the switch starts off.
        assertFalse(battery.isChecked());
        PremiumTest.load(main, PremiumTest.purchase("premium_lifetime", "2021-01-01T00:00:00Z", true));
        battery.performClick();
        // Once the premium purchase is loaded, a click turns the switch on and writes
        // monitor_battery; a second click clears it.
        assertTrue(battery.isChecked());
        assertTrue(prefs.getBoolean("monitor_battery", false));
        battery.performClick();
        assertFalse(prefs.getBoolean("monitor_battery", true));
    }
}
