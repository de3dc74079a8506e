/*
 * Walks through the app the way a user would and saves a screenshot at each step. It goes from the
 * splash and terms screens, through a denied and then granted permission answer, to the map with
 * its first-start prompts. It continues with a position fix and the anchor, the drawer, each
 * settings page, help, charts, the premium dialog, and the login and subscription screens. Every
 * step after the splash works on the one MainActivity in main, so the order matters: drawer items
 * and taps go through that activity's window. The main looper is drained after each step so posted
 * work finishes before a capture.
 */
package com.jalvono.anchoralarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.brinotor.android.nms.ui.dialog.LoginDialogFragment;
import com.google.android.material.navigation.NavigationView;
import com.jalvono.anchoralarm.chart.ChartChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app from its launcher and saves a PNG of each screen it opens under target/screens/
 * (mvn test -Dtest=AppTour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppTour {
    private MainActivity main;

    private static void idle() {
        // Runs the tasks that are due on the main looper now; later-delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the window: a tutorial prompt sees it first, then the views below it. */
    private void tap(float x, float y) {
        View window = main.getWindow().getDecorView();
        // Down and up at the same point 50 ms apart make a tap rather than a long press. The
        // looper then advances a full second so click handling and animations complete.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Picks a drawer item and returns the activity it opens, saved as a PNG. */
    private <T extends Activity> T open(int itemId, Class<T> type, String name) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // The drawer item only records an intent. The activity is built from that recorded intent,
        // so anything main put into it reaches the new screen.
        T activity = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        Screens.save(activity, name);
        return activity;
    }

    @Test
    public void tour() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Screens.save(splash, "01-splash");
        splash.findViewById(R.id.button_terms_of_use).performClick();
        Screens.save(Robolectric.buildActivity(ShowTermsOfUseActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get(), "02-terms");

        // Denying both permissions brings up the exit dialog. Its No button is pressed, and then
        // the permissions are granted in the application as well as in the second answer.
        LaunchTest.answer(splash, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        Dialog exit = ShadowDialog.getLatestDialog();
        Screens.save(exit.getWindow().getDecorView(), "03-exit-dialog");
        exit.findViewById(R.id.buttonNo).performClick();
        shadowOf(splash.getApplication()).grantPermissions(LaunchTest.PERMISSIONS);
        LaunchTest.answer(splash, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        Intent started;
        // Each pass presses OK and takes the next recorded start, skipping starts such as the
        // earlier permission requests, until one targets MainActivity. An intent without a
        // component compares as an empty class name.
        do {
            splash.findViewById(R.id.fab_ok).performClick();
            started = shadowOf(splash).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(started.getComponent() == null ? "" : started.getComponent().getClassName()));

        // host exists before the activity is built, and deliverStarts runs after setup and before
        // the first capture.
        ServiceHost host = new ServiceHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        main = controller.get();
        host.deliverStarts();
        idle();
        Screens.save(main, "04-map-first-start");
        for (int i = 0; i < 3; i++) {
            tap(20, 300);
        }
        // Aims a tap at the centre of the toolbar's second child, so the touch passes through any
        // prompt on top, as tap describes.
        View menu = ((ViewGroup) main.findViewById(R.id.toolbar)).getChildAt(1);
        tap(menu.getLeft() + menu.getWidth() / 2f, menu.getTop() + menu.getHeight() / 2f);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.computeScroll(); // the press reached the menu button: the drawer opens with its first prompt
        idle();
        tap(700, 1000);
        drawer.closeDrawer(GravityCompat.START, false);

        Location fix = MapScreenTest.fix(43.2965, 5.3698);
        fix.setBearing(60);
        fix.setSpeed(1);
        MapScreenTest.send(fix);
        main.findViewById(R.id.fab_mylocation).performClick();
        idle();
        Screens.save(main, "05-map-position");
        main.findViewById(R.id.fab_anchor).performClick();
        // Half a second of looper time lets the anchor step settle before the capture, since idle
        // alone runs only tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Screens.save(main, "06-map-anchor");

        // The drawer is opened and closed without animation, so it needs no looper time to slide.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        Screens.save(main, "07-drawer");
        tap(700, 1000);
        drawer.closeDrawer(GravityCompat.START, false);

        open(R.id.nav_settings, SettingsActivity.class, "08-settings");
        // Each name becomes SettingsActivity$<Name>PreferenceFragment in EXTRA_SHOW_FRAGMENT,
        // which opens that page directly. Files are numbered from 1, so the second page is saved
        // as 09-settings-2-gps.
        String[] fragments = {"General", "GPS", "Track", "AlarmStrategy", "Charts"};
        for (int i = 0; i < fragments.length; i++) {
            Screens.save(Robolectric.buildActivity(SettingsActivity.class, new Intent(main, SettingsActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                            SettingsActivity.class.getName() + "$" + fragments[i] + "PreferenceFragment")).setup().get(),
                    "09-settings-" + (i + 1) + "-" + fragments[i].toLowerCase());
        }
        open(R.id.nav_help, HelpActivity.class, "10-help");
        open(R.id.nav_charts, ChartChooserActivity.class, "11-charts");

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_premium_subscribe, 0);
        idle();
        DialogFragment acquire = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("acquire");
        Screens.save(acquire.getDialog().getWindow().getDecorView(), "12-premium");
        acquire.dismiss();
        idle();

        // Writes the login flag straight into the default preferences file, named after the
        // package with _preferences. commit writes synchronously, so the flag is in place before
        // the pause and resume make the map open the login dialog.
        main.getSharedPreferences(main.getPackageName() + "_preferences", 0).edit().putBoolean("brinotor_user_login", true).commit();
        controller.pause().resume();
        idle();
        LoginDialogFragment login = (LoginDialogFragment) main.getFragmentManager().findFragmentByTag("login");
        Screens.save(login.getDialog().getWindow().getDecorView(), "13-login");
        ((android.widget.EditText) login.getView().findViewById(R.id.LoginEmailEditText)).setText("skipper@example.org");
        ((android.widget.EditText) login.getView().findViewById(R.id.LoginPasswordEditText)).setText("secret");
        login.getView().findViewById(R.id.LoginButton).performClick();
        idle();
        Screens.save(main, "14-subscriptions");
        main.findViewById(R.id.sl_toolbarbottom_warningbutton).performClick();
        idle();
        // The warning is looked up through the support FragmentManager, unlike the login dialog,
        // which uses the framework one.
        DialogFragment warning = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.warning_tag));
        Screens.save(warning.getDialog().getWindow().getDecorView(), "15-warning");
    }
}
