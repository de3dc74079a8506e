/*
 * Follows the map screen's drawer into settings, help and contact-us, and checks the app rater;
 * MapScreenTest reuses its static helpers. Robolectric records the intent a drawer item starts but
 * doesn't launch it, so drawer() returns that intent and each test builds the target activity from
 * it. settings(), click() and pick() then walk the header list, a preference row and the list
 * dialog the row opens, idling the main looper after each step so posted work has run. map() must
 * come first: it grants permissions, hosts the location service and builds the map screen.
 */
package com.jalvono.anchoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The screens the map screen's drawer opens (settings, help, contact us) and the rater.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the map screen, location granted, with the location service running. */
    public static ActivityController<MainActivity> map() {
        // Location and external storage are granted before the activity is built. The controller
        // comes back already set up, with the service started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceHost host = new ServiceHost();
        ActivityController<MainActivity> map = Robolectric.buildActivity(MainActivity.class).setup();
        host.deliverStarts();
        idle();
        return map;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a drawer entry and returns the intent it starts. */
    public static Intent drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Takes the intent off the recorded queue, so a second call returns the next intent, or
        // null if the item started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the settings from the map screen's drawer, then the header at position. */
    public static PreferenceFragment settings(MainActivity main, int header) {
        // setup() runs the full lifecycle, so the header list exists when header() clicks it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                drawer(main, R.id.nav_settings)).setup().get();
        return header(settings, header);
    }

    private static PreferenceFragment header(SettingsActivity settings, int position) {
        settings.getListView().performItemClick(null, position, 0);
        idle();
        // The first fragment of the settings' fragment manager is taken as the one the header
        // click attached.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Clicks a preference's row in its fragment's list. */
    public static void click(PreferenceFragment fragment, String key) {
        // The row is found by comparing each adapter item with the preference by identity; a key
        // with no visible row clicks nothing.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** Picks an entry of the list dialog shown by a ListPreference. */
    static void pick(int entry) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
        // Idled so the pick's preference change and dialog dismissal have run. The latest dialog
        // must be the AlertDialog a ListPreference shows, and entry is a position in its list,
        // counted from 0.
        idle();
    }

    @Test
    public void settingsHeadersOpenFragmentsWithTheirPreferences() {
        String[] fragments = {
                "distance_unit_list=S map_scale=B unit_coordinates=S night_mode=B",
                "minimum_accuracy_list=S lost_gps_fix_milli_list=S",
                "history_to_load_list=S keep_track_days=S log_track_gpx=B log_track_kml=B log_track_txt=B"
                        + " track_width=I load_gpx_from_wr_button=-",
                "alarm_strategy_list=S sound_minutes_anchor_alarm=I"
                        + " sms_phone_number_1=- sms_phone_number_2=-",
                "unit_depth=S brinotor_depth_areas=I login_to_brinotor=- download_brinotor_charts=-"};
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                drawer(map().get(), R.id.nav_settings)).setup().get();
        assertEquals(5, settings.getListAdapter().getCount());
        Screens.save(settings, "settings-headers");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int i = 0; i < fragments.length; i++) {
            PreferenceFragment fragment = header(settings, i);
            for (String item : fragments[i].split(" ")) {
                String key = item.split("=")[0];
                assertNotNull(key, fragment.findPreference(key));
                Class<?> type = item.endsWith("S") ? String.class : item.endsWith("B") ? Boolean.class
                        : item.endsWith("I") ? Integer.class : null;
                assertTrue(key, type == null || type.isInstance(prefs.getAll().get(key)));
            }
        }

        // Header 3 is the alarm one and leaves out send_sms_on_alarm and play_sound_on_alarm.
        // While a header is open the header list is hidden, and the home item brings it back.
        PreferenceFragment alarm = header(settings, 3);
        assertNull(alarm.findPreference("send_sms_on_alarm"));
        assertNull(alarm.findPreference("play_sound_on_alarm"));
        assertFalse(settings.getListView().isShown());
        assertTrue((settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.getListView().isShown());
    }

    @Test
    public void chosenMinimumAccuracyShowsInSummaryAndReachesTheService() {
        MainActivity main = map().get();
        // Today's track file, named with today()'s UTC date.
        File gpx = new File(Environment.getExternalStorageDirectory(), "jalvono/track_aa/track_aa_" + today() + ".gpx");
        // A 40 m fix fails the default 25 m minimum, so nothing is logged and the track file is
        // absent.
        fix(main, 43.30, 40);
        assertFalse(gpx.exists());

        PreferenceFragment gps = settings(main, 1);
        Preference accuracy = gps.findPreference("minimum_accuracy_list");
        assertEquals("25 m", accuracy.getSummary());
        click(gps, "minimum_accuracy_list");
        Screens.save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "settings-gps-accuracy");
        // Entry 2 is 50 m, so the same 40 m accuracy now passes: the next fix reaches the service
        // and the track file appears.
        pick(2);
        assertEquals("50 m", accuracy.getSummary());
        Screens.save(gps.getActivity(), "settings-gps");

        fix(main, 43.31, 40);
        assertTrue(gpx.exists());
    }

    @Test
    public void summaryFollowsTheStoredEntryAndIsEmptyForAnUnknownValue() {
        // "1" is a known distance-unit entry and shows its title. "5" matches no entry of
        // lost_gps_fix_milli_list, so that summary is null.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("distance_unit_list", "1").putString("lost_gps_fix_milli_list", "5").commit();
        MainActivity main = map().get();
        assertEquals("Nautical miles and feet", settings(main, 0).findPreference("distance_unit_list").getSummary());
        assertNull(settings(main, 1).findPreference("lost_gps_fix_milli_list").getSummary());
    }

    private static void fix(MainActivity main, double latitude, float accuracy) {
        // Two seconds of looper time pass before each fix, so each fix is newer than the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(5.37);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
    }

    private static String today() {
        // Locale.US and UTC make the yyyyMMdd string match the track file name whatever the
        // machine's settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    @Test
    public void helpLoadsTheSupportPageFrenchForFrance() {
        // The help page's URL depends on the default locale, and France gets the French page.
        Intent help = drawer(map().get(), R.id.nav_help);
        WebView page = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.webView);
        assertEquals("http://www.support.example/aa-support/", shadowOf(page).getLastLoadedUrl());
        Locale locale = Locale.getDefault();
        // The previous default is restored in finally, so later tests don't run in French even if
        // an assertion fails.
        Locale.setDefault(Locale.FRANCE);
        try {
            page = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.webView);
            assertEquals("http://www.support.example/aa-support?lang=fr", shadowOf(page).getLastLoadedUrl());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void contactUsMailsTheLogAndTodaysTrackThenFinishes() throws Exception {
        // Both files are created empty beforehand so the mail has something to attach.
        File storage = Environment.getExternalStorageDirectory();
        String track = "jalvono/track_aa/track_aa_" + today() + ".gpx";
        // No logcat program runs here: the file stands for the one "logcat -f" writes on a device.
        String log = "jalvono/anchoralarm/logcat.txt";
        for (String path : new String[]{track, log}) {
            new File(storage, path).getParentFile().mkdirs();
            assertTrue(new File(storage, path).createNewFile());
        }
        Intent contact = drawer(map().get(), R.id.nav_contact_us);
        // create() alone is enough: the activity starts the chooser and finishes during onCreate.
        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class, contact).create().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Anchor Alarm - "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version: 19.5.0 - Version code: 1"));
        String provider = "content://com.jalvono.anchoralarm.fileprovider/jalvono/";
        // Attachments go through the FileProvider, log first and track second. track.substring(8)
        // drops the 8 characters of "jalvono/", because the provider prefix already ends with that
        // folder.
        assertEquals(Arrays.asList(Uri.parse(provider + "anchoralarm/logcat.txt"), Uri.parse(provider + track.substring(8))),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    private static Button raterButton(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The dialog's content holds a layout whose buttons start at child 2. Index 0 is the rate
        // button, and 1 and 2 are the buttons after it.
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(2 + index);
    }

    @Test
    public void raterShowsOnTheTenthStartAndRateOpensTheMarket() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new ServiceHost();
        MainActivity main = null;
        // Each pass creates a new activity, and the check comes before the create. So no dialog
        // may appear through the first nine starts, and one must show after the tenth.
        for (int start = 1; start <= 10; start++) {
            assertNull(ShadowDialog.getLatestDialog());
            main = Robolectric.buildActivity(MainActivity.class).create().get();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle();
        Screens.save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "rater");
        raterButton(0).performClick();
        assertEquals(Uri.parse("market://details?id=com.jalvono.anchoralarm"),
                shadowOf(main).getNextStartedActivity().getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));

        // With checkActivities(true), startActivity throws when nothing resolves the intent; the
        // rate button must still close the dialog.
        shadowOf(app).checkActivities(true); // no app handles market:
        AppRater.showRaterDialog(main, null);
        raterButton(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void raterCountsLaunchesAndDaysAndRestartsAfterEachPromptUntilNever() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        long day = Duration.ofDays(1).toMillis();
        // A first launch 4 days back gives no prompt; 5 days back gives one, and launch_count then
        // reads 1.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 4 * day).commit();
        AppRater.checkAndShowRater(app);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 5 * day).commit();
        AppRater.checkAndShowRater(app);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, rater.getLong("launch_count", 0));

        // Button 1 closes the prompt without ending the prompts: launches 2 to 9 stay quiet, and
        // the next check shows a second dialog.
        raterButton(1).performClick();
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        for (int launch = 2; launch <= 9; launch++) {
            AppRater.checkAndShowRater(app);
        }
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AppRater.checkAndShowRater(app);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // After button 2 and one more check, the count is back at 1 and no third dialog appears.
        raterButton(2).performClick();
        assertFalse(ShadowDialog.getShownDialogs().get(1).isShowing());
        AppRater.checkAndShowRater(app);
        assertEquals(1, rater.getLong("launch_count", 0));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
