/*
 * Receives fused location updates every second, drops repeated and imprecise positions, records
 * accepted ones in a track database and in daily KML/GPX/TXT files, and checks each one against an
 * anchor geofence that is either a circle or a polygon. Each checked position is added to a
 * history that computeAlarmState scans, using a strategy read from preferences, to decide whether
 * being outside the fence is a confirmed alarm. A confirmed alarm can bring MainActivity forward,
 * play a sound that stops itself after a set number of minutes, and text up to two phone numbers.
 * A separate repeating watchdog raises a similar alarm when no accurate position has arrived for a
 * configured time. Bound clients set the anchor, fence and monitoring state through
 * LocationBinder, and every processed location is sent out as a local broadcast whose extras carry
 * the alarm state. The service runs in the foreground only while updates are requested and no
 * client is bound.
 */
package com.jalvono.anchoralarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.jalvono.anchoralarm.sms.SmsSender;
import com.jalvono.anchoralarm.track.GpxTrackWriter;
import com.jalvono.anchoralarm.track.KmlTrackWriter;
import com.jalvono.anchoralarm.track.TrackWriter;
import com.jalvono.anchoralarm.track.TxtTrackWriter;
import com.jalvono.anchoralarm.util.DistanceCalc;
import com.jalvono.anchoralarm.util.GeoUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A bound and started service that is promoted to a foreground service when
 * location updates have been requested and all clients unbind.
 */
public class LocationUpdatesService extends Service implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    /**
     * Action of the local broadcast sent for each processed location; EXTRA_LOCATION carries the
     * Location, whose extras bundle holds eventState, distanceToGeofence and isAlarm.
     */
    static final String ACTION_BROADCAST =
            "com.jalvono.anchoralarm.locationupdatesforegroundservice.broadcast";

    static final String EXTRA_LOCATION =
            "com.jalvono.anchoralarm.locationupdatesforegroundservice.location";

    /**
     * One id is shared by startForeground and the later notify calls, so each new notification
     * replaces the one already shown.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * These codes are stored in the eventState extra and in GeofenceState: 0 means inside the
     * fence or not monitoring, 1 means outside but not confirmed, and 2 means a confirmed alarm.
     */
    private static final int EVENT_NO_ALARM = 0;
    private static final int EVENT_FALSE_ALARM = 1;
    private static final int EVENT_REAL_ALARM = 2;

    /**
     * Compared with the parsed distance_unit_list preference; any other value, including the
     * default 0, selects the metres SMS template.
     */
    private static final int UNIT_FEET = 1;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;

    /**
     * Half the requested interval, so 500 ms; the provider may deliver positions this often but no
     * faster.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Parameters used for the location updates.
     */
    private LocationRequest mLocationRequest;

    /**
     * Provides access to the Fused Location Provider API.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Callback for changes in location.
     */
    private LocationCallback mLocationCallback;

    /**
     * Runs on a HandlerThread that onCreate starts; onDestroy clears its queue and quits its
     * looper. Location callbacks do not use it, because they run on the looper that is current
     * when requestLocationUpdates is called.
     */
    private Handler mBackgroundHandler;

    /**
     * The current location.
     */
    private Location mLocation;
    /**
     * Last location that passed the accuracy check; processLocation compares against it to skip
     * the same coordinates arriving again within 900 ms.
     */
    private Location prevLocation;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Set for every location that passes the duplicate check, including ones later dropped for
     * poor accuracy, so the watchdog can tell "no locations" apart from "only imprecise
     * locations".
     */
    private long lastLocationTime;

    /**
     * Accuracy limit in metres, parsed from the minimum_accuracy_list string preference with a
     * default of 25; locations with a larger reported accuracy are discarded.
     */
    private int minimumAccuracy;
    private static final String EXTRA_STARTED_FROM_NOTIFICATION =
            "com.jalvono.anchoralarm.locationupdatesforegroundservice.started_from_notification";

    private final IBinder mBinder = new LocationBinder();

    /**
     * Used to check whether the bound activity has really gone away and not unbound as part of an
     * orientation change. We create a foreground service notification only if the former takes
     * place.
     */
    private boolean mChangingConfiguration = false;

    private NotificationManager mNotificationManager;

    /**
     * Formats with at most seven fraction digits and no trailing zeros.
     */
    private DecimalFormat df = new DecimalFormat("0.#######");

    private boolean locationLogging = true;
    /**
     * Volatile because the timed stop runnables clear it on the scheduler thread while the
     * location and watchdog code read it on other threads. The geofence alarm and the GPS-lost
     * alarm share this flag, so only one sound plays at a time.
     */
    private volatile boolean soundPlaying = false;
    /** The timed stop of the sound playing now. */
    private ScheduledFuture<?> soundStop;

    /**
     * While this is null no geofence check is made, and each location is broadcast with the
     * no-alarm extras.
     */
    private org.osmdroid.util.GeoPoint anchorLocation;
    /**
     * True selects the circle test against geofenceRadius; false selects the polygon test, which
     * is skipped when polygon is null.
     */
    private boolean useCircle;
    private Polygon polygon;
    /**
     * Compared directly with a distance converted by GeoUtils.toNauticalMiles, so it must be given
     * in that same unit.
     */
    private double geofenceRadius;
    private boolean insideGeofence;
    /**
     * Kept between calls, so when the polygon test is skipped the previous value is reused in the
     * new GeofenceState.
     */
    private double distanceToGeofence;
    private boolean isMonitoring;
    /**
     * Grows by one entry for every monitored location and is replaced by an empty list only when
     * setMonitoring(true) is called.
     */
    private ArrayList<GeofenceState> geofenceEvents = new ArrayList<GeofenceState>();
    private boolean debugLogging = false;
    private AlarmSoundPlayer alarmPlayer;
    private int alarmMinutes;
    private boolean alarmActive;
    private SmsSender alarmSmsSender;


    /**
     * How many earlier events computeAlarmState needs before it confirms an alarm; set from the
     * strategy only while strategyApplied is false.
     */
    int consecutiveMessages;
    private boolean strategyApplied;
    private boolean smsBlocked;
    /**
     * Counts only messages sent to the first phone number; it sets how long SMS stay blocked and
     * stops the unblocking once it passes 20.
     */
    private int smsSentCount = 0;

    private boolean gpsLostSmsBlocked;
    private boolean gpsLostAlarm;
    /**
     * Time of the last accurate location, also saved under mLastValidLocationMillis; it stays 0
     * until the first accurate location arrives.
     */
    private long lastValidLocationTime;
    private Handler gpsLostHandler;
    private Runnable gpsLostRunnable;
    /**
     * Watchdog period and timeout in milliseconds, read from lost_gps_fix_milli_list each time the
     * watchdog is started.
     */
    private int gpsLostTimeout;


    /**
     * Makes sure an alarm launches MainActivity once at most; among the code here, only onCreate
     * clears it.
     */
    private boolean alarmActivityStarted;
    /**
     * A single static thread shared by all instances; it runs the delayed tasks that stop the
     * alarm sound.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    Context context;
    /**
     * True while a client is bound (set in onBind and onRebind) and false once the service is
     * promoted to the foreground. Alarms launch MainActivity only when it is false.
     */
    private boolean inForeground;
    private boolean notificationLogging = false;
    /**
     * Shared by the geofence and GPS-lost alarms; each one rebuilds it before sending.
     */
    private String smsMessage;

    /**
     * Static and public; onStartCommand replaces it on every start, and logLocation writes
     * accepted points to it.
     */
    public static TrackDatabase trackRecorder = null;

    public LocationUpdatesService() {
    }

    /**
     * High accuracy with a smallest displacement of 0 asks for every position, even when the boat
     * has not moved.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(0);
    }

    /**
     * Asynchronous: the result only sets mLocation and is not passed through processLocation, so
     * nothing is logged, checked or broadcast for it.
     */
    private void requestLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                mLocation = task.getResult();
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    /**
     * Returns the {@link Notification} used as part of the foreground service.
     */
    private Notification buildNotification() {
        // When this notification action fires, onStartCommand sees the extra, removes location
        // updates and stops the service.
        Intent intent = new Intent(this, LocationUpdatesService.class);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent to launch activity.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // Built without a channel id; it is used by startForeground before Android O and by the
        // notify calls in processLocation.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentText("");
        builder.setContentTitle("");
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_anchor_white);
        builder.setTicker("");
        // The later call wins, so the notification ends up with PRIORITY_MAX instead of
        // PRIORITY_HIGH.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        NotificationCompat.BigTextStyle mBigStyle = new NotificationCompat.BigTextStyle();
        mBigStyle.bigText("");
        builder.setStyle(mBigStyle);

        builder.addAction(R.drawable.ic_launch, getString(R.string.launch_activity), activityPendingIntent);
        builder.addAction(R.drawable.ic_cancel, getString(R.string.remove_location_updates), servicePendingIntent);
        builder.setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Writes one location to the track database and to the daily track files enabled in
     * preferences. Both steps require an accuracy within minimumAccuracy; a null location is
     * ignored.
     */
    private void logLocation(Location l) {
        if (l != null) {
            boolean acceptPosition = true;

            // ----------------------------------------
            // Insert the position in the track recorder database if precise enough
            // ----------------------------------------
            try {
                // Any exception from the database, including one caused by trackRecorder not being
                // created yet, is only logged and leaves acceptPosition unchanged, so the file
                // writers still run.
                if (l.hasAccuracy() && l.getAccuracy() <= minimumAccuracy) {
                    trackRecorder.beginTransaction();
                    trackRecorder.insertPoint(l);
                    trackRecorder.commitTransaction();
                }
                else {
                    acceptPosition = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "" + ex.getMessage());
            }

            // The name holds the UTC date as eight digits from the yyyyMMdd pattern, so all
            // positions from one UTC day go to the same set of files.
            final org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd");
            final org.joda.time.DateTime now = new org.joda.time.DateTime(org.joda.time.DateTimeZone.UTC);
            String locationFileName = "track_aa_" + formatter.withLocale(Locale.US).print(now);

            // Both directories sit under the external storage root; the results of mkdir are not
            // checked, so a failure shows up only when a writer throws.
            File appDirectory = new File(Environment.getExternalStorageDirectory()
                    + "/jalvono");
            if (!appDirectory.exists()) {
                appDirectory.mkdir();
            }

            // mkdir creates a single level, so the jalvono directory must exist before track_aa
            // can be created.
            File storageDirectory = new File(Environment.getExternalStorageDirectory()
                    + "/jalvono/track_aa");
            if (!storageDirectory.exists()) {
                storageDirectory.mkdir();
            }


            // The three files share the same base name and differ only in extension.
            File kmlFile = new File(Environment.getExternalStorageDirectory()
                    + "/jalvono/track_aa/" + locationFileName + ".kml");
            File txtFile = new File(Environment.getExternalStorageDirectory()
                    + "/jalvono/track_aa/" + locationFileName + ".txt");
            File gpxFile = new File(Environment.getExternalStorageDirectory()
                    + "/jalvono/track_aa/" + locationFileName + ".gpx");

            if (acceptPosition) {
                // ----------------------------------------
                // Write a new log point to GPS log file
                // ----------------------------------------
                List<TrackWriter> trackWriters =
                        new ArrayList<TrackWriter>();
                // GPX logging defaults to on and KML and TXT to off. New writer objects are built
                // for every point, and an exception in one writer is printed without stopping the
                // others.
                if (sharedPreferences.getBoolean("log_track_kml", false)) {
                    trackWriters.add(new KmlTrackWriter(kmlFile, false));
                }
                if (sharedPreferences.getBoolean("log_track_gpx", true)) {
                    trackWriters.add(new GpxTrackWriter(gpxFile, true, 0));
                }
                if (sharedPreferences.getBoolean("log_track_txt", false)) {
                    trackWriters.add(new TxtTrackWriter(txtFile));
                }

                for (TrackWriter trackWriter : trackWriters) {
                    try {
                        trackWriter.write(l);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Main pipeline for each location from the callback. The steps are: skip duplicates, drop
     * imprecise positions, log the track, test the geofence and raise alarms when monitoring,
     * broadcast the location with alarm extras, and post the notification once. Each return below
     * ends processing before the broadcast.
     */
    private void processLocation(Location location) {
        if (locationLogging) {
            Log.v(TAG, "New location: " + location);
        }
        mLocation = location;
        // mLocation is overwritten before this check, so a null result also clears the last known
        // location that the watchdog reads.
        if (mLocation == null) {
            return;
        }

        // Only process the new location if different from the previous one
        if (prevLocation != null) {
            if (debugLogging) {
                Log.v(TAG, "prevLocation: " + prevLocation);
            }
            // Exact equality of both coordinates within 900 ms counts as a repeat. For example,
            // the same point 500 ms later is skipped, while the same point 1000 ms later is
            // processed again. A skipped repeat does not move lastLocationTime.
            if (mLocation.getLatitude() == prevLocation.getLatitude()
                    && mLocation.getLongitude() == prevLocation.getLongitude()
                    && (System.currentTimeMillis() - lastLocationTime < 900)) {
                if (debugLogging) {
                    Log.v(TAG, "Do not process same location twice within the same second  ");
                }
                return;
            }
            if (locationLogging) {
                Log.v(TAG, "Process the location: " + location);
            }
        }

        // Recorded before the accuracy test on purpose, so the watchdog sees that locations are
        // still arriving even when all of them are too imprecise.
        lastLocationTime = System.currentTimeMillis();

        // Check if the location is precise enough
        if (!mLocation.hasAccuracy()) {
            Log.v(TAG, "Discarding location with no accuracy: " + mLocation);
            return;
        } else if (mLocation.getAccuracy() > minimumAccuracy) {
            Log.v(TAG, "Discarding location with an accuracy greater than " + minimumAccuracy + "m: " + mLocation);
            return;
        } else {
            // Only locations that pass the accuracy test count as valid; the time is also saved in
            // preferences.
            lastValidLocationTime = lastLocationTime;
            if (preferencesEditor != null) {
                preferencesEditor.putLong("mLastValidLocationMillis", lastValidLocationTime);
                preferencesEditor.apply();
            }
        }

        // Only accurate locations become prevLocation, so a repeated imprecise location is never
        // compared against itself.
        prevLocation = mLocation;
        // Read the monitoring state from the preferences
        isMonitoring = sharedPreferences.getBoolean("is_monitoring", false);

        logLocation(mLocation);
        GeofenceState gfState;

        if (anchorLocation == null) {
            if (locationLogging) {
                Log.v(TAG, "Anchor Location is null - Add extra information to the location: " + mLocation);
            }
            // Add extra information to the location object to indicate that this location is not from an alarm
            Bundle b = new Bundle();
            b.putInt("eventState", EVENT_NO_ALARM);
            b.putDouble("distanceToGeofence", 0);
            b.putBoolean("isAlarm", false);
            mLocation.setExtras(b);

            if (debugLogging) {
                Log.v(TAG, "Broadcast the new location: " + mLocation);
            }

            // Notify anyone listening for broadcasts about the new location.
            Intent intent = new Intent(ACTION_BROADCAST);
            intent.putExtra(EXTRA_LOCATION, mLocation);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // Once static_notification_set is true this block is skipped for later locations. The
            // flag is stored as true even when the service was not in the foreground and nothing
            // was posted.
            if (!sharedPreferences.getBoolean("static_notification_set", false)) {
                if (isServiceForeground(this)) {
                    mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
                    if (notificationLogging) {
                        Log.v(TAG, "Notifiction static notified - anchor not set: " + buildNotification().tickerText);
                    }
                }
                preferencesEditor.putBoolean("static_notification_set", true);
                preferencesEditor.commit();
            }

            return;
        }

        // Are we monitoring - anchor alarm on?
        if (isMonitoring) {
            Bundle b;
            if (debugLogging) {
                Log.v(TAG, "Geofencing isMonitoring: " + isMonitoring);
            }
            // The distance is in nautical miles and the bearing in degrees, both measured from the
            // boat to the anchor.
            double distanceToAnchor = GeoUtils.toNauticalMiles(GeoUtils.distanceMeters(mLocation.getLatitude(), mLocation.getLongitude(), anchorLocation.getLatitude(), anchorLocation.getLongitude()));
            double trueBearingToAnchor = GeoUtils.bearingDegrees(mLocation.getLatitude(), mLocation.getLongitude(), anchorLocation.getLatitude(), anchorLocation.getLongitude());

            if (debugLogging) {
                Log.d(TAG, "anchor location:" + anchorLocation.getLatitude() + " / " + anchorLocation.getLongitude());
                Log.d(TAG, "location: " + mLocation.getLatitude() + " / " + mLocation.getLongitude());
            }

            if (useCircle) {
                // The boundary itself counts as inside. distanceToGeofence is the gap to the
                // circle on either side: with a radius of 0.05 and a distance of 0.08 it is 0.03,
                // with the boat outside.
                insideGeofence = (distanceToAnchor <= geofenceRadius);
                distanceToGeofence = Math.abs(geofenceRadius - distanceToAnchor);

                if (debugLogging) {
                    Log.d(TAG, "geofenceRadius:" + geofenceRadius);
                    Log.d(TAG, "distanceToAnchor: " + String.format("%1$,.2f", distanceToAnchor));
                }
                Log.d(TAG, "boat inside geofence circle: " + insideGeofence);
                Log.d(TAG, "distanceToGeoFence: " + String.format("%1$,.2f", distanceToGeofence));
            } else {
                if (polygon != null) {
                    insideGeofence = DistanceCalc.isInsidePolygon(polygon, mLocation.getLatitude(),
                            mLocation.getLongitude());
                    distanceToGeofence = DistanceCalc.distanceToPolygon(polygon, mLocation.getLatitude(),
                            mLocation.getLongitude());
                    if (debugLogging) {
                        Log.d(TAG, "geofenceRadius:" + geofenceRadius);
                        Log.d(TAG, "distanceToAnchor: " + String.format("%1$,.2f", distanceToAnchor));
                        Log.d(TAG, "polygon: " + polygon.toString());
                    }
                    Log.d(TAG, "boat inside geofence polygon: " + insideGeofence);
                    Log.d(TAG, "distanceToGeoFence: " + String.format("%1$,.2f", distanceToGeofence));
                }
            }

            gfState = new GeofenceState(anchorLocation, mLocation, useCircle,
                    insideGeofence, distanceToGeofence, distanceToAnchor, trueBearingToAnchor);

            // The event is appended before computeAlarmState runs, so the newest entry is at size
            // - 1, as that method expects.
            geofenceEvents.add(gfState);

            // computeAlarmState returns the very entry at size - 1, so the two calls below write
            // back the state and trigger flag it already holds.
            GeofenceState newState = computeAlarmState(geofenceEvents.size());
            geofenceEvents.get(geofenceEvents.size() - 1).setState(newState.getState());
            geofenceEvents.get(geofenceEvents.size() - 1).setTriggered(newState.isTriggered());

            alarmActive = newState.isTriggered();
            if (alarmActive) {
                Log.d(TAG, "service Alarm -----------------------");

                // -----------------------------------
                // Launch the app if in the background
                // -----------------------------------
                if (!inForeground && !alarmActivityStarted) {
                    Intent intent = new Intent(getApplicationContext(),
                            MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getApplicationContext().startActivity(
                            intent);
                    alarmActivityStarted = true;
                }
                // -----------------------------------
                // Play an alarm sound
                // -----------------------------------
                if (sharedPreferences.getBoolean("play_sound_on_alarm", true)) {
                    // An android.resource URI built from the package name and the numeric raw
                    // resource id.
                    String soundFilePath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + JalvoNoApp.getStoredPackageName() + "/"
                            + R.raw.geofence_false_alarm;
                    Log.d(TAG, "Ringing the alarm");

                    // Recreated here because onDestroy releases the player and sets it to null.
                    if (alarmPlayer == null) {
                        alarmPlayer = new AlarmSoundPlayer(this);
                    }

                    // skip sound if already playing
                    if (!soundPlaying && alarmPlayer != null) {

                        Log.d(TAG, "alarm: playing sound for " + alarmMinutes + " minutes");

                        try {

                            alarmPlayer.playSound(soundFilePath);
                            // soundPlaying and alarm_ringing are set only if playSound did not
                            // throw, but the stop task below is scheduled in either case.
                            soundPlaying = true;
                            preferencesEditor.putBoolean("alarm_ringing", true);
                            preferencesEditor.commit();

                        } catch (IllegalStateException e) {
                            Log.e(TAG, " " + e.getMessage());
                        }

                        // The stop task checks alarm_ringing, so if the user or a return inside
                        // the fence has already stopped the sound, it does nothing.
                        Runnable r = new Runnable() {
                            public void run() {

                                // Check if the alarm is still ringing
                                if (sharedPreferences.getBoolean("alarm_ringing", false)) {
                                    alarmPlayer.stopSound();
                                    soundPlaying = false;

                                    preferencesEditor.putBoolean("alarm_ringing", false);
                                    preferencesEditor.commit();
                                }
                            }
                        };

                        // Runs on the static scheduler thread after alarmMinutes, and stops the
                        // sound only if alarm_ringing has not been cleared already. Each start
                        // schedules its own stop and cancels the one of an earlier start.
                        if (soundStop != null) soundStop.cancel(false);
                        soundStop = scheduler.schedule(r, alarmMinutes, TimeUnit.MINUTES);
                    }
                }

                // -----------------------------------
                // Send an SMS to 1 or 2 contacts
                // -----------------------------------
                if (sharedPreferences.getBoolean("send_sms_on_alarm", false)) {
                    if (!smsBlocked) {
                        String toPhoneNumber = "";

                        // -----------------------------------
                        // Compose the message with a full text template
                        // -----------------------------------
                        try {

                            Log.d(TAG, "alarm sending an SMS");

                            // Default "0" selects metres; a value that does not parse as an
                            // integer throws, and the catch below only logs it.
                            final int lenghtUnit = Integer.parseInt(sharedPreferences.getString("distance_unit_list", "0"));

                            // Get the current battery level
                            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                            // Passing a null receiver returns the last sticky battery broadcast
                            // without registering anything.
                            Intent batteryStatus = JalvoNoApp.getAppContext().registerReceiver(null, iFilter);

                            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                            // Level divided by scale as a percentage; for example, 45 out of 100
                            // gives 45.0, printed as "45%". If either extra is missing, both
                            // default to -1, which gives 100.
                            float batteryPct = level / (float) scale * 100;

                            smsMessage = "";

                            if (lenghtUnit == UNIT_FEET) {
                                // Placeholders in the string resource are replaced by literal
                                // text: $1 is the distance to the anchor, $2 the bearing, $3 the
                                // distance to the fence, $4 and $5 the latitude and longitude, and
                                // $7 the battery level. The distances are converted from nautical
                                // miles.
                                smsMessage = getString(R.string.geofence_alarm_message_feet)
                                        .replace("$1",
                                                String.format("%1$,.0f", GeoUtils.toFeet(gfState.getDistanceToAnchor())))
                                        .replace("$2",
                                                String.format("%1$,.0f", gfState.getBearingToAnchor()))
                                        .replace("$3",
                                                String.format("%1$,.0f", GeoUtils.toFeet(gfState.getDistanceToGeofence())))
                                        .replace("$4",
                                                String.format("%.3f", gfState.getLocation().getLatitude()))
                                        .replace("$5",
                                                String.format("%.3f", gfState.getLocation().getLongitude()))
                                        .replace("$7", String.format("%,.0f%%", batteryPct));
                            } else {
                                // In this branch the coordinates are formatted with Locale.US, so
                                // they always use a dot as the decimal point; the feet branch uses
                                // the default locale.
                                smsMessage = getString(R.string.geofence_alarm_message_meters)
                                        .replace("$1", String.format("%1$,.0f", GeoUtils.toMeters(gfState.getDistanceToAnchor())))
                                        .replace("$2", String.format("%1$,.0f", gfState.getBearingToAnchor()))
                                        .replace("$3", String.format("%1$,.0f", GeoUtils.toMeters(gfState.getDistanceToGeofence())))
                                        .replace("$4", String.format(Locale.US, "%.3f", gfState.getLocation().getLatitude()))
                                        .replace("$5", String.format(Locale.US, "%.3f", gfState.getLocation().getLongitude()))
                                        .replace("$7", String.format("%,.0f%%", batteryPct));
                            }

                            // Send the SMS - only if a phone number is provided in the settings
                            toPhoneNumber =
                                    sharedPreferences.getString("sms_phone_number_1", "");

                            // Numbers of eight characters or fewer are skipped without a log;
                            // longer ones must also pass isValidPhoneNumber.
                            if (toPhoneNumber.length() > 8) {
                                if (alarmSmsSender.isValidPhoneNumber(toPhoneNumber)) {
                                    Log.d(TAG, "Geofence alarm sending an SMS to " + toPhoneNumber + " | " + smsMessage);
                                    alarmSmsSender.sendMessage(toPhoneNumber, smsMessage);
                                    // Only a send to the first number increments the counter.
                                    smsSentCount++;
                                } else {
                                    Log.d(TAG, getString(R.string.toast_invalid_phone_number).replace("$1", toPhoneNumber));
                                }
                            }

                            toPhoneNumber =
                                    sharedPreferences.getString("sms_phone_number_2", "");

                            if (toPhoneNumber.length() > 8) {
                                if (alarmSmsSender.isValidPhoneNumber(toPhoneNumber)) {
                                    Log.d(TAG, "Geofence alarm sending an SMS to " + toPhoneNumber + " | " + smsMessage);
                                    alarmSmsSender.sendMessage(toPhoneNumber, smsMessage);
                                } else {
                                    Log.d(TAG, getString(R.string.toast_invalid_phone_number).replace("$1", toPhoneNumber));
                                }
                            }

                            // Set only when the whole block completes; if an exception is thrown
                            // first, smsBlocked stays false, but the unblocking task below is
                            // still posted.
                            smsBlocked = true;
                        } catch (Exception e) {
                            Log.e(TAG, " " + e.getMessage());
                        }

                        // Prevent further SMS for a certain amount of time
                        int smsRepeatMinutes = 15;

                        if (smsSentCount > 10) {
                            smsRepeatMinutes = 120;
                        }

                        final int MAX_SMS_SENT_COUNT = 20;

                        // When the count goes above 20, no unblocking task is posted, so
                        // smsBlocked stays true until setSmsBlocked(false) is called.
                        if (smsSentCount <= MAX_SMS_SENT_COUNT) {
                            // Handler() binds to the looper of the current thread, which here is
                            // the one delivering location callbacks.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    smsBlocked = false;
                                }
                            }, smsRepeatMinutes * 60 * 1000);
                        } else {
                            Log.d(TAG, "Stopped sending SMS as MAX_SMS_SENT_COUNT of " + MAX_SMS_SENT_COUNT + " was reached");
                        }
                    }
                }
            }
            else {
                // When the latest event is not a confirmed alarm, a ringing geofence sound is
                // stopped. The GPS-lost sound uses its own key and is not stopped here.
                if (alarmPlayer != null &&
                        sharedPreferences.getBoolean("alarm_ringing", false)) {
                    alarmPlayer.stopSound();
                    soundPlaying = false;
                    preferencesEditor.putBoolean("alarm_ringing", false);
                    preferencesEditor.commit();
                }
            }

            // Add the alarm state to the location object
            if (debugLogging) {
                Log.v(TAG, "Monitoring - Add extra information to the location: " + mLocation);
            }

            // Carries the computed state to receivers; the distance is in nautical miles, as
            // computed above.
            b = new Bundle();
            b.putInt("eventState", newState.getState());
            b.putDouble("distanceToGeofence", newState.getDistanceToGeofence());
            b.putBoolean("isAlarm", alarmActive);

            mLocation.setExtras(b);

            // Notify anyone listening for broadcasts about the new location.
            if (debugLogging) {
                Log.v(TAG, "Broadcast the new location: " + mLocation);
            }
            Intent intent = new Intent(ACTION_BROADCAST);
            intent.putExtra(EXTRA_LOCATION, mLocation);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else // Not in alarm mode
        {
            if (debugLogging) {
                Log.v(TAG, "Not monitoring - Add extra information to the location: " + mLocation);
            }
            // Add extra information to the location object to indicate that this location is not from an alarm
            Bundle b = new Bundle();
            b.putInt("eventState", EVENT_NO_ALARM);
            b.putDouble("distanceToGeofence", 0);
            b.putBoolean("isAlarm", false);


            mLocation.setExtras(b);
            if (debugLogging) {
                Log.v(TAG, "Broadcast the new location: " + mLocation);
            }

            // Notify anyone listening for broadcasts about the new location.
            Intent intent = new Intent(ACTION_BROADCAST);
            intent.putExtra(EXTRA_LOCATION, mLocation);
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }
        // Update notification content if running as a foreground service.
        if (!sharedPreferences.getBoolean("static_notification_set", false)) {
            if (isServiceForeground(this)) {
                mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
                if (notificationLogging) {
                    Log.v(TAG, "Notifiction static notified: " + buildNotification().tickerText);
                }
            }
            preferencesEditor.putBoolean("static_notification_set", true);
            preferencesEditor.commit();
        }

    }

    /**
     * Decides whether the newest event in geofenceEvents is a real alarm. It walks back through
     * earlier events, counting them in n, and stops at consecutiveMessages + 1 events or the start
     * of the list. An earlier event at different coordinates that was inside the fence gives a
     * false alarm. Otherwise the alarm is confirmed when n is at least consecutiveMessages. With
     * the Balanced strategy (9), the tenth straight outside event confirms it. With Immediate (0),
     * the first outside event confirms it. Earlier events at the current coordinates are counted
     * but not tested.
     */
    private GeofenceState computeAlarmState(int currentEventCount) {
        // -----------------------------------------------
        // Use different strategies to prevent false alarms
        // -----------------------------------------------
        final int IMMEDIATE = 0;
        final int BALANCED = 1;
        final int CONSERVATIVE = 2;

        // The strategy is parsed on every call, and a non-numeric value throws. A value other than
        // 0, 1 or 2 leaves consecutiveMessages unchanged, and it starts at 0.
        int strategy = Integer.parseInt(sharedPreferences.getString("alarm_strategy_list", "1"));
        int index = currentEventCount - 1;
        int n = 0;
        // Is the boat still inside the fence?
        GeofenceState currentEvent = geofenceEvents.get(index);

        // currentEventCount must be at least 1, since the newest event is read at
        // currentEventCount - 1. A current event whose isInsideGeofence() is true ends the check
        // with no alarm.
        if (currentEvent.isInsideGeofence()) {
            Log.d(TAG, "alarm state is false : we are inside the geofence.");
            currentEvent.setTriggered(false);
            currentEvent.setState(EVENT_NO_ALARM);
            return currentEvent;
        }
        // Outside the fence
        else {
            // Once applied, the strategy stays in force until setStrategyApplied(false) is called,
            // even if the preference changes.
            if (!strategyApplied) {
                switch (strategy) {
                    case IMMEDIATE:
                        consecutiveMessages = 0;
                        Log.d(TAG, "Immediate strategy : outside the geofence ,consecutiveMessagesForAlarmConfirmation set to 0");
                        break;
                    case BALANCED:
                        consecutiveMessages = 9;
                        Log.d(TAG, "Balanced strategy : outside the geofence ,consecutiveMessagesForAlarmConfirmation set to 10");
                        break;
                    case CONSERVATIVE:
                        consecutiveMessages = 19;
                        Log.d(TAG, "Conservative strategy : outside the geofence ,consecutiveMessagesForAlarmConfirmation set to 20");
                        break;
                }
                strategyApplied = true;
            }

            // index > 0 stops the walk at the oldest event. For example, with 3 events and
            // Balanced, index goes 2 to 1 to 0, n ends at 2, and 2 < 9 gives a false alarm.
            while (n <= consecutiveMessages && index > 0) {
                // which was the previous location?
                GeofenceState previousEvent = geofenceEvents.get(--index);

                // Only compare with a previous event at a different location
                if (previousEvent.getLocation().getLatitude() != currentEvent.getLocation().getLatitude() ||
                        previousEvent.getLocation().getLongitude() != currentEvent.getLocation().getLongitude()) {
                    // Were recently inside the fence ?
                    if (previousEvent.isInsideGeofence()) {
                        Log.d(TAG, "alarm state is false: we were recently inside the geofence. n = " + n);
                        currentEvent.setTriggered(false);
                        currentEvent.setState(EVENT_FALSE_ALARM);
                        return currentEvent;
                    }
                }
                // Count how many previous events have been checked.
                n++;
            }
            // Now check if we had enough outside updates
            if (n < consecutiveMessages) {
                Log.d(TAG, "alarm state is false : not enough history to confirm the alarm status. n = " + n);
                currentEvent.setTriggered(false);
                currentEvent.setState(EVENT_FALSE_ALARM);
            } else {
                // Sound the alarm!
                Log.d(TAG, "alarm state is true : we must be outside the geofence. n = " + n);
                currentEvent.setTriggered(true);
                currentEvent.setState(EVENT_REAL_ALARM);
            }
        }
        return currentEvent;
    }

    /**
     * Binding takes the service out of the foreground and marks a client as present, so alarms do
     * not relaunch MainActivity.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "service onBind()");
        stopForeground(true);
        mChangingConfiguration = false;
        inForeground = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.v(TAG, "service onRebind()");
        stopForeground(true);
        mChangingConfiguration = false;
        inForeground = true;

    }

    /**
     * Promotes the service to the foreground only when the unbind is not part of a configuration
     * change and updates are still requested; otherwise it stays a background service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "service onUnbind");
        Log.v(TAG, "Last client unbound from service");

        // Called when the last client unbinds from this service. If this method is called due to
        // a configuration change, we do nothing. Otherwise, we make this service a foreground service.
        if (!mChangingConfiguration && LocationUpdatesUtils.requestingLocationUpdates(this)) {
            Log.v(TAG, "Putting service in foreground");

            // Start the service in the foreground
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startOwnForeground();
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            inForeground = false;
        }
        // The return value true is what makes the system call onRebind later instead of onBind.
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "service onConfigurationChanged");
        // onBind and onRebind reset this flag, so it only affects the unbind that follows a
        // configuration change.
        mChangingConfiguration = true;
    }

    /**
     * Sets up preferences, the location client, callback and request, a background looper, the
     * alarm player and the SMS sender, and clears the alarm flags. It does not start location
     * updates; requestLocationUpdates does that.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "service onCreate");

        sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Registering the listener lets a change to is_monitoring stop a ringing sound and lets a
        // change to minimum_accuracy_list take effect without a restart.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        preferencesEditor = sharedPreferences.edit();

        context = getApplicationContext();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the newest location of each batched result is processed.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                processLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        requestLastLocation();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mBackgroundHandler = new Handler(handlerThread.getLooper());


        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        minimumAccuracy = Integer.parseInt(sharedPreferences.getString("minimum_accuracy_list", String.valueOf(25)));

        alarmPlayer = new AlarmSoundPlayer(this);

        // Read only here, so a changed sound duration applies only after the service is created
        // again.
        alarmMinutes = sharedPreferences.getInt("sound_minutes_anchor_alarm", 10);
        strategyApplied = false;
        alarmActive = false;
        smsBlocked = false;
        gpsLostSmsBlocked = false;
        alarmActivityStarted = false;

        alarmSmsSender = new SmsSender();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "service onStartCommand");
        boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION,
                false);

        // A new database object is created on every start command and replaces the static one,
        // including the start coming from the notification action.
        trackRecorder = new TrackDatabase(this);

        // We got here because the user decided to remove location updates from the notification
        if (startedFromNotification) {
            removeLocationUpdates();
            Log.v(TAG, "service stopSelf");
            stopSelf();
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "service onDestroy");
        // Clears and quits only the background looper; the watchdog handler and the scheduler are
        // left as they are.
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundHandler.getLooper().quitSafely();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * The listener runs on the thread that changed the preference. Turning monitoring off stops a
     * ringing geofence sound; a new accuracy value is used by the next location.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("is_monitoring")) {

            boolean isMonitoring =
                    sharedPreferences.getBoolean("is_monitoring", false);
            if (!isMonitoring) {
                // Stop playing the alarm if active
                if (alarmPlayer != null) {
                    if (sharedPreferences.getBoolean("alarm_ringing", false)) {
                        alarmPlayer.stopSound();
                        soundPlaying = false;
                        preferencesEditor.putBoolean("alarm_ringing", false);
                        preferencesEditor.commit();
                    }
                }
            }
        } else if (key.equals("minimum_accuracy_list")) {
            // Set the minimum accuracy for GPS position
            minimumAccuracy = Integer.parseInt(sharedPreferences.getString("minimum_accuracy_list", String.valueOf(25)));
        }
    }

    /**
     * Creates and starts a watchdog that alerts the user if GPS becomes inactive
     */
    public void startGpsLostWatchdog() {
        if (gpsLostHandler != null) {
            gpsLostHandler.removeCallbacksAndMessages(null);
        }
        // Get the desired timeout levels, default at 10 minutes
        gpsLostTimeout = Integer.parseInt(sharedPreferences.getString("lost_gps_fix_milli_list", String.valueOf(10 * 60 * 1000)));

        // Handler() binds to the calling thread's looper, which must exist, and the runnable and
        // its reposts run there.
        gpsLostHandler = new Handler();
        gpsLostHandler.postDelayed(gpsLostRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();

                // No valid locations received
                if (currentTime - lastValidLocationTime > gpsLostTimeout) {
                    // Tells a total loss of locations apart from locations that keep arriving but
                    // are too imprecise; both cases then lead to the same alarm.
                    long timeFromLastLocation = currentTime - lastLocationTime;

                    if (timeFromLastLocation > gpsLostTimeout) {
                        if (locationLogging) {
                            Log.d(TAG, "Lost GPS location");
                        }
                    } else {
                        if (locationLogging) {
                            Log.d(TAG, "GPS received location updates but not precise enough.");
                            if (mLocation.hasAccuracy()) {
                                Log.v(TAG, "Last location received has an accuracy of " + mLocation.getAccuracy() + " greater than " + minimumAccuracy + "m");
                            }
                        }
                    }

                    // Uses the monitoring state last read from preferences in processLocation or
                    // set through setMonitoring.
                    if (isMonitoring) {
                        gpsLostAlarm = true;

                        Log.d(TAG, "service GPS lost Alarm -----------------------");

                        // -----------------------------------
                        // Launch the app if in the background
                        // -----------------------------------
                        if (!inForeground && !alarmActivityStarted) {
                            Intent intent = new Intent(context,
                                    MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            context.startActivity(
                                    intent);
                            alarmActivityStarted = true;
                        }

                        // The GPS-lost sound uses its own key, gps_lost_alarm_ringing, but shares
                        // soundPlaying and soundStop with the geofence alarm. Scheduling here
                        // therefore cancels any pending geofence stop task.
                        if (sharedPreferences.getBoolean("play_sound_on_alarm", true)) {
                            String soundFilePath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                    + JalvoNoApp.getStoredPackageName() + "/"
                                    + R.raw.gps_lost_alarm;
                            Log.d(TAG, "Ringing the GPS lost alarm");

                            if (alarmPlayer == null) {
                                alarmPlayer = new AlarmSoundPlayer(context);
                            }

                            // skip sound if already playing
                            if (!soundPlaying && alarmPlayer != null) {

                                Log.d(TAG, "alarm: playing sound for " + alarmMinutes + " minutes");

                                try {
                                    alarmPlayer.playSound(soundFilePath);
                                    soundPlaying = true;
                                    preferencesEditor.putBoolean("gps_lost_alarm_ringing", true);
                                    preferencesEditor.commit();

                                } catch (IllegalStateException e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }

                                Runnable r = new Runnable() {
                                    public void run() {
                                        // Check if the alarm is still ringing
                                        if (sharedPreferences.getBoolean("gps_lost_alarm_ringing", false)) {
                                            alarmPlayer.stopSound();
                                            soundPlaying = false;
                                            preferencesEditor.putBoolean("gps_lost_alarm_ringing", false);
                                            preferencesEditor.commit();
                                        }
                                    }
                                };
                                if (soundStop != null) soundStop.cancel(false);
                                soundStop = scheduler.schedule(r, alarmMinutes, TimeUnit.MINUTES);
                            }
                        }

                        if (sharedPreferences.getBoolean("send_sms_on_alarm", false)) {
                            if (!gpsLostSmsBlocked) {
                                // Send an SMS to 2 contacts
                                try {
                                    // Time elapsed between the last valid location received and now
                                    long now = System.currentTimeMillis();
                                    // Whole seconds since the last accurate location, put into the
                                    // $1 placeholder of the message.
                                    int elapsedSeconds = (int) ((now - lastValidLocationTime) / 1000);
                                    Log.d(TAG, "GPS lost alarm sending an SMS. Last position received " + elapsedSeconds + " ago");

                                    smsMessage = getString(R.string.gps_lost_alarm_message)
                                            .replace("$1", Integer.toString(elapsedSeconds));

                                    String toPhoneNumber = "";

                                    toPhoneNumber =
                                            sharedPreferences.getString("sms_phone_number_1", "");

                                    if (toPhoneNumber.length() > 8) {
                                        if (alarmSmsSender.isValidPhoneNumber(toPhoneNumber)) {
                                            alarmSmsSender.sendMessage(toPhoneNumber, smsMessage);
                                        }
                                        else {
                                            Log.d(TAG, getString(R.string.toast_invalid_phone_number).replace("$1", toPhoneNumber));
                                        }
                                    }

                                    toPhoneNumber =
                                            sharedPreferences.getString("sms_phone_number_2", "");

                                    if (toPhoneNumber.length() > 8) {
                                        if (alarmSmsSender.isValidPhoneNumber(toPhoneNumber)) {
                                            alarmSmsSender.sendMessage(toPhoneNumber, smsMessage);
                                        }
                                        else {
                                            Log.d(TAG, getString(R.string.toast_invalid_phone_number).replace("$1", toPhoneNumber));
                                        }
                                    }

                                    // Unlike the geofence SMS, this block has no send counter; it
                                    // is always released after 30 minutes, even when sending
                                    // threw.
                                    gpsLostSmsBlocked = true;
                                } catch (Exception e) {
                                    Log.e(TAG, " " + e.getMessage());
                                }

                                // Prevent further SMS for 30 minutes
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        gpsLostSmsBlocked = false;
                                    }
                                }, 30 * 60 * 1000);
                            }
                        }
                    }
                } else {
                    gpsLostAlarm = false;
                    if (locationLogging) {
                        Log.d(TAG, "GPS receiving valid location updates");
                    }
                }
                // Reposts this runnable on every run, so the watchdog keeps going until
                // removeCallbacksAndMessages is called on gpsLostHandler.
                gpsLostHandler.postDelayed(this, gpsLostTimeout);
            }
        }, gpsLostTimeout);

    }

    public boolean isAlarmActive() {
        return alarmActive;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Removes location updates. A {@link SecurityException} is only logged.
     */
    public void removeLocationUpdates() {
        Log.v(TAG, "Removing location updates");

        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            LocationUpdatesUtils.setRequestingLocationUpdates(this, false);
            stopSelf();

            if (gpsLostHandler != null) {
                gpsLostHandler.removeCallbacksAndMessages(null);
            }
        } catch (SecurityException unlikely) {
            LocationUpdatesUtils.setRequestingLocationUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }

    }

    /**
     * Makes a request for location updates. A {@link SecurityException} is only logged.
     */
    public void requestLocationUpdates() {
        Log.v(TAG, "Requesting location updates");
        LocationUpdatesUtils.setRequestingLocationUpdates(this, true);
        try {
            startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        } catch (IllegalStateException e) {
            Log.e(TAG, " " + e.getMessage());
        }

        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
            startGpsLostWatchdog();
        } catch (SecurityException unlikely) {
            LocationUpdatesUtils.setRequestingLocationUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @param context The {@link Context}.
     */
    public boolean isServiceForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setAlarmActive(boolean active) {
        this.alarmActive = active;
    }

    public void setStrategyApplied(boolean applied) {
        this.strategyApplied = applied;
    }

    public void setAnchorLocation(org.osmdroid.util.GeoPoint location) {
        this.anchorLocation = location;
    }

    public void setGeofenceRadius(double geofenceRadius) {
        this.geofenceRadius = geofenceRadius;
    }

    public void setUseCircle(boolean active) {
        this.useCircle = active;
    }

    /**
     * Starting to monitor clears the event history, so computeAlarmState looks only at positions
     * from the new period. Stopping keeps the history.
     */
    public void setMonitoring(boolean active) {
        Log.v(TAG, "isMonitoring was:" + isMonitoring);
        isMonitoring = active;
        Log.v(TAG, "isMonitoring set to:" + isMonitoring);

        // Reset the geofence event history for the next monitoring period
        if (active) {
            geofenceEvents = new ArrayList<GeofenceState>();
        }
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public void setSmsBlocked(boolean blocked) {
        smsBlocked = blocked;
    }

    /**
     * Uses a channel-based notification on Android O and later and the plain builder before it. It
     * also clears inForeground, the same way onUnbind does.
     */
    public void startForegroundMode() {
        Log.v(TAG, "service startForeground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startOwnForeground();
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        inForeground = false;
    }

    public void stopForegroundMode() {
        Log.v(TAG, "service stopForeground");
        stopForeground(true);
        inForeground = true;
    }

    /**
     * Stops whichever alarm sound is marked as ringing and clears that key; both checks run, so
     * both keys can be cleared in one call.
     */
    public void stopAlarms() {
        // Stop playing the alarm if active
        if (alarmPlayer != null) {
            if (sharedPreferences.getBoolean("alarm_ringing", false)) {
                alarmPlayer.stopSound();
                soundPlaying = false;
                preferencesEditor.putBoolean("alarm_ringing", false);
                preferencesEditor.commit();
            }
            if (sharedPreferences.getBoolean("gps_lost_alarm_ringing", false)) {
                alarmPlayer.stopSound();
                soundPlaying = false;
                preferencesEditor.putBoolean("gps_lost_alarm_ringing", false);
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Creates the notification channel before startForeground, which Android O and later require.
     * Creating a channel with an id that already exists is allowed, so this can run on every
     * promotion.
     */
    private void startOwnForeground() {
        Log.v(TAG, "service startMyOwnForeground");
        String NOTIFICATION_CHANNEL_ID = "com.jalvono.anchoralarm";
        String channelName = "LocationUpdatesService";
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.aa_notification_icon);
        notificationBuilder.setContentTitle(getString(R.string.service_updating_position));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);

    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocationBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }
}
