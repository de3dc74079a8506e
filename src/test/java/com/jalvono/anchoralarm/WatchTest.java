/*
 * Robolectric tests of the anchor watch, from a raw fix to the map, through an alarm, to the text
 * message. start() builds the service host and the main screen. The tests then drive the screen by
 * clicks and drawer switches, or call the service's setters directly. They feed fixes through
 * MapScreenTest.send and observe results in four places: the local location broadcasts collected
 * in the broadcasts list, the shared preferences, private fields read by reflection, and the
 * shadowed SmsManager, power manager and media player. Every test that watches begins with two
 * clicks on the anchor button.
 */
package com.jalvono.anchoralarm;

import static com.jalvono.anchoralarm.MapScreenTest.HOME;
import static com.jalvono.anchoralarm.MapScreenTest.fix;
import static com.jalvono.anchoralarm.MapScreenTest.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.CompoundButton;

import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.navigation.NavigationView;
import com.jalvono.anchoralarm.sms.SmsSender;
import com.jalvono.anchoralarm.util.DistanceCalc;
import com.jalvono.anchoralarm.util.GeoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The anchor watch: fixes from the service, watch on and off, geofence and GPS-lost alarms with
 * sound and text messages, drawer switches and the stop from the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every location the service broadcasts locally, in arrival order; fixesUntilAlarm and the
     * eventState checks index into it, so a fix the service drops adds nothing here.
     */
    private final List<Location> broadcasts = new ArrayList<>();
    private SharedPreferences prefs;
    private ServiceHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Gives every media source a 60 s duration with no preparation delay, so the shadowed
        // MediaPlayer used by the alarm sound can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Skips the tutorial, sets a 30 m geofence radius, and stores one phone number, so any
        // text the watch sends has a recipient.
        prefs.edit().putBoolean("tutorial_shown", true).putInt("default_geofence_radius", 30)
                .putString("sms_phone_number_1", "+33612345678").commit();
        // A sticky battery broadcast at level 80 of scale 100, so any read of the sticky battery
        // state finds a value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Registered before any test starts the service, so the first fix a test sends is already
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION));
            }
        }, new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
    }

    /**
     * Builds the service host first, then sets the activity up, then delivers the host's starts.
     * Next it centres the map on HOME and drains the main looper, so work posted during creation
     * has run before the test acts.
     */
    private void start() {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        host.deliverStarts();
        ((MapView) main.findViewById(R.id.mapview)).getController().setCenter(HOME);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field declared on the owner's own runtime class (inherited fields are not
     * found) and turns any reflective failure into a test failure.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Premium only by the test's own call: a lifetime purchase handed to PremiumManager's listener. */
    private void makePremium() throws Exception {
        PremiumManager premium = (PremiumManager) field(main, "premiumManager");
        // A Purchase from JSON with product premium_lifetime, already acknowledged; the second
        // argument is the signature, which is left empty.
        premium.getPurchaseListener().onPurchasesLoaded(Collections.singletonList(new Purchase(
                "{\"productId\":\"premium_lifetime\",\"purchaseTime\":1,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
    }

    /**
     * Drawer switches are the action views of the navigation menu items, so setChecked on them
     * acts as a user toggle.
     */
    private CompoundButton drawerSwitch(int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        return (CompoundButton) MenuItemCompat.getActionView(nav.getMenu().findItem(id));
    }

    /**
     * Fails the test if no GeofenceOverlay is on the map.
     */
    private GeofenceOverlay geofence() {
        for (Overlay o : ((MapView) main.findViewById(R.id.mapview)).getOverlays()) {
            if (o instanceof GeofenceOverlay) return (GeofenceOverlay) o;
        }
        throw new AssertionError();
    }

    private boolean soundPlaying() {
        // The player field may still be null before any alarm, which counts as silent.
        AlarmSoundPlayer player = (AlarmSoundPlayer) field(host.service(), "alarmPlayer");
        return player != null && player.player.isPlaying();
    }

    /**
     * Prefers the last multipart message, joining its parts, because a long alarm text may be sent
     * that way; returns null when nothing was sent.
     */
    private static String lastSms() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        if (sms.getLastSentMultipartTextMessageParams() != null) {
            return String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
        }
        return sms.getLastSentTextMessageParams() == null ? null : sms.getLastSentTextMessageParams().getText();
    }

    /** Fixes due east of the anchor, at growing distances, until the map is told of an alarm. */
    private int fixesUntilAlarm(double fromMeters, double stepMeters, int max) {
        for (int i = 1; i <= max; i++) {
            GeoPoint p = GeoUtils.destinationPoint(HOME, 90, GeoUtils.fromMeters(fromMeters + i * stepMeters));
            send(fix(p.getLatitude(), p.getLongitude()));
            if (broadcasts.get(broadcasts.size() - 1).getExtras().getBoolean("isAlarm")) return i;
        }
        return -1;
    }

    @Test
    public void fixesReachTheMapUnlessInaccurateOrRepeated() throws Exception {
        start();
        // A fix without accuracy and one with 40 m accuracy must both be dropped before
        // broadcasting; a fix at the default accuracy gets through.
        Location noAccuracy = fix(43.3001, 5.37);
        noAccuracy.removeAccuracy();
        send(noAccuracy);
        Location vague = fix(43.3002, 5.37);
        vague.setAccuracy(40);
        send(vague);
        assertTrue(broadcasts.isEmpty());
        send(fix(43.3003, 5.37));
        assertEquals(1, broadcasts.size());
        assertEquals(43.3003, ((Location) field(field(main, "anchorOverlay"), "location")).getLatitude(), 1e-9);

        // A repeat of the last accepted fix, sent straight into the fused-location callback, must
        // not produce a second broadcast.
        LocationCallback callback = (LocationCallback) field(host.service(), "mLocationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(43.3003, 5.37))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void watchStartsWithTheAnchorDownKeepsTheScreenOnAndEndsWhenLifted() {
        start();
        // The first click sets the anchor and the second starts the watch, which must hold a wake
        // lock so the screen stays on.
        main.findViewById(R.id.fab_anchor).performClick();
        main.findViewById(R.id.fab_anchor).performClick();
        assertTrue(prefs.getBoolean("is_monitoring", false));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        send(fix(43.3, 5.37));
        // eventState is 0 for the fix at the anchor and 1 for the fix 40 m north, which lies
        // outside the 30 m circle.
        assertEquals(0, broadcasts.get(0).getExtras().getInt("eventState"));
        GeoPoint out = GeoUtils.destinationPoint(HOME, 0, GeoUtils.fromMeters(40));
        send(fix(out.getLatitude(), out.getLongitude()));
        assertEquals(1, broadcasts.get(1).getExtras().getInt("eventState"));

        main.findViewById(R.id.fab_anchor).performClick();
        assertFalse(prefs.getBoolean("is_monitoring", true));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Once the watch is lifted, a fix still outside the circle reports state 0.
        send(fix(out.getLatitude() + 0.0001, out.getLongitude()));
        assertEquals(0, broadcasts.get(2).getExtras().getInt("eventState"));
    }

    @Test
    public void boatLeavingTheCircleRaisesTheAlarmAfterBalancedConfirmationAndTheAnchorButtonStopsIt() throws Exception {
        start();
        makePremium();
        // Turning the SMS switch on stores the preference and asks at runtime for SEND_SMS, which
        // the test then grants.
        drawerSwitch(R.id.nav_send_sms).setChecked(true);
        assertTrue(prefs.getBoolean("send_sms_on_alarm", false));
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        main.findViewById(R.id.fab_anchor).performClick();
        main.findViewById(R.id.fab_anchor).performClick();
        send(fix(43.3, 5.37));
        // The screen is stopped and the service unbound, so the alarm must come from the service
        // alone, running in the foreground with its notification.
        controller.pause().stop();
        host.controller.unbind();
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());

        // Fixes start at 41 m; with the default strategy, the eleventh (at 51 m, 21 m beyond the
        // 30 m radius) raises the alarm. The text must quote both distances.
        assertEquals(11, fixesUntilAlarm(40, 1, 15));
        assertTrue(prefs.getBoolean("alarm_ringing", false));
        assertTrue(soundPlaying());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The alarm stream is raised to its maximum, and MainActivity is started to bring the map
        // forward.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        String sms = lastSms();
        assertTrue(sms, sms.contains(" 51 m from the anchor") && sms.contains(", 21 m outside"));

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A further outside fix after the screen returns must colour the circle opaque red. It
        // must not start the sound a second time: only one "alarm: playing sound" log line is
        // allowed.
        send(fix(broadcasts.get(broadcasts.size() - 1).getLatitude(), 5.3712));
        assertEquals(0xFFFF0000, (int) recordCircleColor());
        assertEquals("the sound plays on from its first start", 1, ShadowLog.getLogsForTag("LocationUpdatesService")
                .stream().filter(log -> log.msg.startsWith("alarm: playing sound")).count());
        // The anchor button silences a ringing alarm but leaves the geofence set.
        main.findViewById(R.id.fab_anchor).performClick();
        assertFalse(prefs.getBoolean("alarm_ringing", true));
        assertFalse(soundPlaying());
        assertTrue(prefs.getBoolean("is_geofence_set", false));
    }

    private Integer recordCircleColor() {
        MapScreenTest.RecordingCanvas canvas = new MapScreenTest.RecordingCanvas();
        geofence().draw(canvas, main.findViewById(R.id.mapview), false);
        return canvas.circleColors.get(0);
    }

    @Test
    public void hexagonWatchMarksSixCornersAndAlarmsOutsideThem() throws Exception {
        // Strategy 0 alarms on the second outside fix, and distance unit 1 makes the text give
        // feet.
        prefs.edit().putString("alarm_strategy_list", "0").putString("distance_unit_list", "1").commit();
        start();
        makePremium();
        drawerSwitch(R.id.nav_send_sms).setChecked(true);
        drawerSwitch(R.id.nav_geofence_polygon).setChecked(true);
        main.findViewById(R.id.fab_anchor).performClick();
        MapMarkerOverlay markers = (MapMarkerOverlay) field(main, "markerOverlay");
        // Seven markers after setting the anchor: the test's name counts six corners among them.
        assertEquals(7, markers.size());
        main.findViewById(R.id.fab_anchor).performClick();
        send(fix(43.3, 5.37));
        // 28 m due east lies inside the circle of 30 m but outside the hexagon's flat side (26 m).
        assertEquals(2, fixesUntilAlarm(27, 1, 5));
        String sms = lastSms();
        assertTrue(sms, sms.contains(" ft from the anchor"));
    }

    @Test
    public void noAccurateFixForTheLostGpsTimeSoundsTheGpsLostAlarmAndTextsEveryHalfHour() throws Exception {
        // The service measures the loss on the wall clock, which Robolectric does not advance.
        prefs.edit().putString("lost_gps_fix_milli_list", "3000").commit();
        start();
        makePremium();
        drawerSwitch(R.id.nav_send_sms).setChecked(true);
        main.findViewById(R.id.fab_anchor).performClick();
        main.findViewById(R.id.fab_anchor).performClick();
        send(fix(43.3, 5.37));
        assertFalse(prefs.getBoolean("gps_lost_alarm_ringing", false));
        // The sleep lets the wall clock pass the limit; the looper idle then runs the service's
        // scheduled check.
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(prefs.getBoolean("gps_lost_alarm_ringing", false));
        assertTrue(soundPlaying());
        assertTrue(lastSms(), lastSms().contains("no accurate GPS position"));
        main.findViewById(R.id.fab_anchor).performClick();
        assertFalse(soundPlaying());
        // The sound is switched off before the wait, so what follows observes only the repeated
        // text.
        drawerSwitch(R.id.nav_play_sound).setChecked(false);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // After the cleared message, no text comes within 28 minutes, and one does by 31, which
        // bounds the repeat at half an hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(28));
        assertNull(lastSms());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNotNull(lastSms());
    }

    @Test
    public void soundSwitchFollowsThePreferenceAndNotificationStopStopsTheService() {
        start();
        CompoundButton sound = drawerSwitch(R.id.nav_play_sound);
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        assertFalse(prefs.getBoolean("play_sound_on_alarm", true));

        assertTrue(LocationUpdatesUtils.requestingLocationUpdates(app));
        // A start command carrying the started-from-notification extra must clear the stored
        // requesting-updates flag and make the service stop itself.
        host.controller.withIntent(new Intent(app, LocationUpdatesService.class).putExtra(
                "com.jalvono.anchoralarm.locationupdatesforegroundservice.started_from_notification", true)).startCommand(0, 1);
        assertFalse(LocationUpdatesUtils.requestingLocationUpdates(app));
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
    }

    @Test
    public void strategiesConfirmAnOutsideFixAfterOneTenOrTwentyEarlierOutsideFixes() {
        int[] expected = {2, 11, 21};
        for (int strategy = 0; strategy < 3; strategy++) {
            // Each round builds a fresh service and sets anchor, radius, circle and monitoring
            // through its setters, with sound off. Broadcasts from earlier rounds are cleared.
            prefs.edit().putString("alarm_strategy_list", String.valueOf(strategy)).putBoolean("is_monitoring", true)
                    .putBoolean("play_sound_on_alarm", false).commit();
            host = new ServiceHost();
            LocationUpdatesService service = host.service();
            service.requestLocationUpdates();
            service.setAnchorLocation(HOME);
            service.setGeofenceRadius(GeoUtils.fromMeters(30));
            service.setUseCircle(true);
            service.setMonitoring(true);
            broadcasts.clear();
            send(fix(43.3, 5.37));
            // All fixes from 41 m lie outside 30 m; strategies 0, 1 and 2 alarm on the 2nd, 11th
            // and 21st of them.
            assertEquals(expected[strategy], fixesUntilAlarm(40, 1, 25));
            service.removeLocationUpdates();
        }
    }

    @Test
    public void polygonInsideOutsideAndDistanceAndPhoneNumberRules() {
        // Corners at bearings 45, 135, 225 and 315, each 100√2 m from HOME, form a square whose
        // sides lie 100 m from the centre. A point 130 m north is therefore 30 m outside it, and
        // the centre is 100 m from every side.
        Polygon square = new Polygon();
        for (int bearing = 45; bearing < 360; bearing += 90) {
            square.addPoint(GeoUtils.destinationPoint(HOME, bearing, GeoUtils.fromMeters(100 * Math.sqrt(2))));
        }
        assertTrue(DistanceCalc.isInsidePolygon(square, 43.3, 5.37));
        GeoPoint out = GeoUtils.destinationPoint(HOME, 0, GeoUtils.fromMeters(130));
        assertFalse(DistanceCalc.isInsidePolygon(square, out.getLatitude(), out.getLongitude()));
        assertEquals(30, GeoUtils.toMeters(DistanceCalc.distanceToPolygon(square, out.getLatitude(), out.getLongitude())), 0.5);
        assertEquals(100, GeoUtils.toMeters(DistanceCalc.distanceToPolygon(square, 43.3, 5.37)), 0.5);

        SmsSender sender = new SmsSender();
        // Separators such as spaces, dashes, dots and brackets are accepted. Too few digits, a
        // letter, 16 digits, or null are rejected.
        assertTrue(sender.isValidPhoneNumber("+33 6 12-34.56 (78)"));
        assertTrue(sender.isValidPhoneNumber("0612345678"));
        assertFalse(sender.isValidPhoneNumber("+33 6 12"));
        assertFalse(sender.isValidPhoneNumber("06 12 34 56 7a"));
        assertFalse(sender.isValidPhoneNumber("1234567890123456"));
        assertFalse(sender.isValidPhoneNumber(null));
    }
}
