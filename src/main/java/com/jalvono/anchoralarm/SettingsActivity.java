/*
 * Hosts the app's settings as a header list that opens one of five preference fragments (general,
 * charts, alarm strategy, track, GPS), shown two-pane on extra-large screens. The activity's
 * onCreate fills static fields (activity, application context, shared preferences and a single
 * editor) that the fragments' click handlers use to write flags and to finish the activity.
 * List-type preferences share one listener that turns the stored value into its visible summary.
 * The charts fragment also stores a chart directory chosen through an activity result, and the
 * track fragment imports today's GPX track file into the track database.
 */
package com.jalvono.anchoralarm;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.brinotor.android.nms.BrinotorMobileServices;
import com.jalvono.anchoralarm.util.BrinotorLoginChecker;
import com.jalvono.anchoralarm.util.SeekBarPreference;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

    private static final String logTag = SettingsActivity.class.getSimpleName();
    /**
     * Static so the static fragment classes can reach them; they are filled in the activity's
     * onCreate, so any fragment handler that writes through editor depends on that having run
     * first.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    /**
     * Holds the application context from JalvoNoApp rather than the activity, and is used for the
     * track database and toasts.
     */
    private static Context context;
    /**
     * The charts dialogs call finish on this to close the settings screen once a flag has been
     * written.
     */
    private static Activity activity;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdateListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value matches no entry value, for example
                // the empty string that bindSummary passes for a key that was never stored, and
                // the summary is then cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value; this listener only updates
            // the summary and never rejects a change.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdateListener
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdateListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryUpdateListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Whether the device has an extra-large screen.
     */
    private static boolean isLargeScreen(Context context) {
        // Masks out the size bits of screenLayout and compares them with the extra-large constant,
        // so an extra-large screen (4) gives true and a large screen (3) gives false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        // getActionBar returns null when the theme has no action bar, and the check skips the up
        // arrow in that case.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The up arrow raises android.R.id.home, which every fragment below handles by
            // starting SettingsActivity again so the header list comes back.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these fragment classes may be started from a header; any other name makes the
        // framework refuse to instantiate it.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GPSPreferenceFragment.class.getName().equals(fragmentName)
                || TrackPreferenceFragment.class.getName().equals(fragmentName)
                || AlarmStrategyPreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || ChartsPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // Each header in this XML names one of the fragment classes accepted by isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        // The static fields are set on every creation, so after a configuration change they point
        // to the new activity instance rather than the old one.
        activity = this;
        context = JalvoNoApp.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One editor is created here and shared by all fragment handlers; each write is followed
        // by its own apply or commit.
        editor = preferences.edit();
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes (headers beside the fragment) are used only on extra-large screens.
        return isLargeScreen(this);
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated before findPreference can return anything to
            // bindSummary.
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // The distance unit is a list preference, so its summary shows the entry label rather
            // than the stored value.
            bindSummary(findPreference("distance_unit_list"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Starts SettingsActivity fresh so the header list is shown again instead of this
                // fragment.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows charts preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ChartsPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Receives the result of a file picker and stores the chosen path under
         * custom_chart_directory; only request code 0 with a non-null intent and extras gets that
         * far.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            String new_file_name, new_final_file_name = "";

            // Request code 125 leaves here exactly like any other code that is not 0.
            if (requestCode == 125) {
                return;
            } else if (requestCode != 0) {
                return;
            }

            // IF ALL THOSE TESTS ARE OK, THEN:

            if (data == null) {
                return;
            }

            // With no extras, nothing is stored and the previous chart directory stays.
            Bundle extras = data.getExtras();

            if (extras != null) {
                // ONLY IF A NEW FILE FLAG HAS BEEN SELECTED
                if (extras.containsKey("output_new_file_name")) {
                    // A new-file result carries a directory in output_file_object plus a separate
                    // name; a missing directory ends the method without saving.
                    final File path = (File) extras.get("output_file_object");
                    new_file_name = extras.getString("output_new_file_name");
                    if (path == null) {
                        return;
                    }

                    // Joins directory and name with a slash, so a directory of /storage/charts and
                    // a name of north gives /storage/charts/north.
                    new_final_file_name = path.getAbsolutePath() + "/" + new_file_name;
                } else // ONLY IF AN EXISTING FILE HAS BEEN SELECTED
                {
                    final File file = (File) extras.get("output_file_object");
                    if (file == null) {
                        return;
                    }

                    // For an existing selection the picked file's absolute path is stored as is.
                    new_final_file_name = file.getAbsolutePath();
                }

                // Reads the default preferences through the application context, so this works
                // without the static fields being set.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(JalvoNoApp.getAppContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("custom_chart_directory", new_final_file_name);
                // commit writes synchronously, so the new directory is on disk before the method
                // returns.
                editor.commit();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_charts);
            setHasOptionsMenu(true);

            // Only preferences and context are filled here when the activity's onCreate has not
            // set them; editor and activity are left as they are.
            if (preferences == null) {
                context = JalvoNoApp.getAppContext();
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Registers this fragment so onSharedPreferenceChanged can refresh the depth-areas
            // summary whenever that value changes.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Bind summary
            bindSummary(findPreference("unit_depth"));

            // For brinotor_depth_areas preference
            int depthAreas = preferences.getInt("brinotor_depth_areas", Integer.parseInt(getString(R.string.charts_settings_default_brinotor_depth_areas)));
            // The brinotor_depth_areas entry must be a SeekBarPreference or the cast throws; its
            // summary shows the stored integer, falling back to the default from the string
            // resource, which must parse as an int.
            SeekBarPreference pref = (SeekBarPreference) getPreferenceScreen().findPreference("brinotor_depth_areas");
            pref.setSummary(Integer.toString(depthAreas));

            Preference loginToBrinotor = getPreferenceScreen().findPreference("login_to_brinotor");

            // Tapping the login entry shows one of two dialogs depending on whether the device is
            // online.
            loginToBrinotor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    // When online, the neutral button sets brinotor_user_login to true through the
                    // shared editor and closes the whole settings activity.
                    if (BrinotorLoginChecker.isOnline()) {
                        Log.d(logTag, "Connecting to a Brinotor account");

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(com.jalvono.anchoralarm.R.string.charts_settings_title_login_to_brinotor))
                                .setMessage(getString(com.jalvono.anchoralarm.R.string.charts_settings_message_login_to_brinotor))
                                .setNeutralButton(getString(com.jalvono.anchoralarm.R.string.download_brinotor_dialog_neutral), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        editor.putBoolean("brinotor_user_login", true);
                                        // apply saves in the background, so the flag may reach
                                        // disk after the activity has already started finishing.
                                        editor.apply();
                                        dialog.dismiss();
                                        // Uses the static activity field, so this closes whichever
                                        // SettingsActivity instance last ran onCreate.
                                        activity.finish();
                                    }
                                })
                                .show();
                    } else {
                        // Offline: the user cannot log in to Brinotor now
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(com.jalvono.anchoralarm.R.string.charts_settings_title_login_to_brinotor))
                                .setMessage(getString(com.jalvono.anchoralarm.R.string.charts_settings_message_login_to_brinotor_offline))
                                .setNeutralButton(getString(com.jalvono.anchoralarm.R.string.download_brinotor_dialog_neutral), new DialogInterface.OnClickListener() {
                                    // The offline dialog's button does nothing more; the dialog
                                    // closes by itself when a button is pressed.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        return;
                                    }
                                })
                                .show();
                    }
                    // Returning true marks the click as handled so no default action follows.
                    return true;
                }
            });


            //preference screen
            Preference downloadBrinotorCharts = getPreferenceScreen().findPreference("download_brinotor_charts");
            // The download entry checks the login state of the Brinotor services at click time,
            // not when the screen is built.
            downloadBrinotorCharts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {

                    Log.d(logTag, "Trying to download Brinotor charts");

                    // Logged in: enable chart download and close settings. Not logged in: the
                    // button hands over to BrinotorMobileServices.brinotorUser().
                    if (BrinotorMobileServices.isBrinotorUserLoggedIn()) {
                        Log.d(logTag, "User connected - enabling Brinotor charts download");

                        // The dialog for a logged-in user only offers the neutral button; the
                        // download flag is written when that button is pressed, not when the
                        // dialog opens.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(com.jalvono.anchoralarm.R.string.download_brinotor_dialog_title))
                                .setMessage(getString(com.jalvono.anchoralarm.R.string.download_brinotor_dialog_message))
                                .setNeutralButton(getString(com.jalvono.anchoralarm.R.string.download_brinotor_dialog_neutral), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // enable downloading the charts
                                        editor.putBoolean("download_brinotor_charts_enabled", true);
                                        // commit saves synchronously, so
                                        // download_brinotor_charts_enabled is stored before the
                                        // activity is finished.
                                        editor.commit();
                                        activity.finish();
                                    }
                                })
                                .show();
                    } else {
                        Log.d(logTag, "User not connected - offer to connect to Brinotor account");

                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(com.jalvono.anchoralarm.R.string.download_brinotor_dialog_title))
                                .setMessage(getString(com.jalvono.anchoralarm.R.string.dialog_message_brinotor_login_download))
                                .setNeutralButton(getString(com.jalvono.anchoralarm.R.string.download_brinotor_dialog_neutral), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Hands over to BrinotorMobileServices.brinotorUser(); the
                                        // settings screen stays open in this branch.
                                        BrinotorMobileServices.brinotorUser();
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    // Both branches report the click as handled.
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Same up-navigation handling as the other fragments: a fresh SettingsActivity shows
            // the headers.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The listener stays registered on the shared preferences, so it can fire while the
            // fragment is detached; getString and getPreferenceScreen need an attached fragment,
            // so those calls are skipped then.
            if (!isAdded()) {
                return;
            }

            // Only the depth-areas key is handled; changes to any other key are ignored here.
            if (key.equals("brinotor_depth_areas")) {
                // Set summary to be the user-description for the selected value
                int depthAreas = prefs.getInt("brinotor_depth_areas", Integer.parseInt(getString(R.string.charts_settings_default_brinotor_depth_areas)));
                // Re-reads the value from prefs and shows it as plain digits, for example a stored
                // 5 becomes the summary 5.
                SeekBarPreference pref = (SeekBarPreference) getPreferenceScreen().findPreference("brinotor_depth_areas");
                pref.setSummary(Integer.toString(depthAreas));
            }
        }
    }

    /**
     * This fragment shows alarm preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AlarmStrategyPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only the alarm strategy list gets a summary bound to its current entry label.
            addPreferencesFromResource(R.xml.pref_alarm);
            setHasOptionsMenu(true);

            // Bind the summary of the alarm strategy list to its value.
            bindSummary(findPreference("alarm_strategy_list"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows track preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TrackPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_track);
            setHasOptionsMenu(true);

            // The history amount is a list preference, so its summary shows the label of the
            // chosen entry.
            bindSummary(findPreference("history_to_load_list"));

            // Tapping this entry imports the track file for the current UTC day and then sets the
            // load_track flag.
            final Preference button = findPreference("load_gpx_from_wr_button");
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
                    // The date is taken in UTC, so close to midnight the file name may name a
                    // different day than the local calendar.
                    DateTime now = new DateTime(DateTimeZone.UTC);

                    // Locale.US keeps the eight date digits in ASCII whatever the device language
                    // is.
                    String s = fmt.withLocale(Locale.US).print(now);
                    String file = "track_" + s;

                    // Gives jalvono/track/track_ plus eight digits (year, month, day) plus .gpx
                    // under external storage.
                    String path = Environment.getExternalStorageDirectory() +
                            "/jalvono/track/" + file + ".gpx";

                    // Import today's track file into the track database
                    GPXParser gpxParser = new GPXParser();
                    // Uses the static application context, which the activity's onCreate must have
                    // set.
                    TrackDatabase db_tracks = new TrackDatabase(context);
                    // Declared outside try so the finally block can close the stream on every
                    // path.
                    FileInputStream fin = null;
                    try {
                        // A missing file throws FileNotFoundException, which is logged; no points
                        // are inserted and no toast is shown.
                        fin = new FileInputStream(path);
                        // Parse errors surface through the generic Exception handler below and are
                        // printed as a stack trace.
                        GPX gpx = gpxParser.parseGPX(fin);
                        HashSet<Track> tracks = gpx.getTracks();
                        // An empty Track is the fallback when the GPX file holds no track.
                        Track currentTrack = new Track();
                        // Only the first track is imported
                        for (Iterator j = tracks.iterator(); j.hasNext(); ) {
                            // HashSet has no order, so when the file holds several tracks the one
                            // taken first is not fixed.
                            currentTrack = (Track) j.next();
                            break;
                        }
                        ArrayList<Waypoint> trackPoints = currentTrack.getTrackPoints();

                        // Save the track in the database
                        Location location = new Location("jalvono_wr");
                        // All points go into one transaction, so they are committed together or
                        // not at all.
                        db_tracks.beginTransaction();
                        for (Waypoint trackPoint : trackPoints) {
                            // getTime gives a Date; its millisecond value becomes the location
                            // time, and a point without a time throws into the generic handler.
                            location.setTime(trackPoint.getTime().getTime());
                            location.setLatitude(trackPoint.getLatitude());
                            location.setLongitude(trackPoint.getLongitude());
                            // Altitude is set to a constant 1.0 for every point, whatever the file
                            // holds.
                            location.setAltitude(1.0);
                            // Points without HDOP keep the accuracy left by the previous point,
                            // because a single Location object is reused across the loop.
                            if (trackPoint.getHdop() != null) {
                                double hdop = trackPoint.getHdop().doubleValue();
                                // Accuracy is HDOP times 5, so an HDOP of 1.2 gives 6.0.
                                location.setAccuracy((float) (hdop * 5.0d));
                            }
                            // Receives the same Location object each time, refilled with the
                            // current point's values before the call.
                            db_tracks.insertPoint(location);
                        }
                        // Marks the transaction as successful; the data is only written when
                        // endTransaction runs in the finally block.
                        db_tracks.commitTransaction();

                        // User feedback for the number of points imported
                        int nb_points_imported = trackPoints.size();
                        // The toast text comes from the resource with its $1 placeholder replaced
                        // by the point count, for example 240.
                        Toast toast = Toast.makeText(context, getString(R.string.toast_imported_track).replace("$1", String.valueOf(nb_points_imported)), Toast.LENGTH_LONG);
                        toast.show();
                    } catch (FileNotFoundException e) {
                        Log.e(logTag, " " + e.getMessage());
                        Log.e(logTag, " " + e.getMessage());
                    } catch (IOException e) {
                        Log.e(logTag, " " + e.getMessage());
                    } catch (Exception e) {
                        // Any other failure, including a parse error, is only printed; the finally
                        // block still ends the transaction and closes the database.
                        e.printStackTrace();
                    } finally {
                        // A failed point drops the points inserted before it.
                        db_tracks.endTransaction();
                        // The database is closed after every click, so each import opens its own
                        // connection.
                        db_tracks.close();
                        try {
                            // fin stays null when opening the file failed, and the check avoids
                            // closing a stream that never opened.
                            if (fin != null) fin.close();
                        } catch (IOException e) {
                            Log.e(logTag, " " + e.getMessage());
                        }
                    }
                    // Flag the track to be loaded, whatever the import result
                    editor.putBoolean("load_track", true);
                    // commit saves synchronously, so the flag is stored before the click handler
                    // returns.
                    editor.commit();

                    // The click is reported as handled whether or not the import succeeded.
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows GPS preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GPSPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both bound entries below are list preferences in this XML.
            addPreferencesFromResource(R.xml.pref_gps);
            setHasOptionsMenu(true);

            // The minimum accuracy and the lost-fix time each show the label of their chosen entry
            // as their summary.
            bindSummary(findPreference("minimum_accuracy_list"));
            bindSummary(findPreference("lost_gps_fix_milli_list"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
