/*
 * Runs MainActivity's map screen under Robolectric with native graphics and checks what its
 * overlays draw and how its buttons change the anchor, geofence, layer and centre. setUp grants
 * fine location and stores tutorial_shown before anything is built. start() then builds the
 * activity, runs the location service's start commands and centres the map on HOME, so every test
 * calls it before touching main or map. Fixes enter through the shadow LocationManager. Results
 * are read three ways: pixels of a rendered bitmap, calls logged by RecordingCanvas, and values
 * left in default SharedPreferences and GeofenceStore.
 */
package com.jalvono.anchoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.android.material.navigation.NavigationView;

import com.jalvono.anchoralarm.util.GeoUtils;
import com.jalvono.anchoralarm.util.GeofenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screen's overlays and buttons: position, crosshair and scale, anchor, geofence handle,
 * my location and layers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    /**
     * start() gives the map this centre, so the anchor button drops the anchor here; the
     * destination-point checks also start from it.
     */
    static final GeoPoint HOME = new GeoPoint(43.3, 5.37);

    private SharedPreferences prefs;
    /**
     * Kept so tests can pause, resume or destroy the same activity before building a new one with
     * start().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MapView map;

    /** Records what an overlay draws. */
    static class RecordingCanvas extends Canvas {
        /**
         * None of the overrides call super, so texts, circles and paths are logged and never
         * painted. Each list fills in call order, so index 0 is the first of its kind the overlay
         * drew.
         */
        final List<String> texts = new ArrayList<>();
        final List<Integer> circleColors = new ArrayList<>();
        final List<Integer> textColors = new ArrayList<>();
        final List<Integer> pathColors = new ArrayList<>();

        RecordingCanvas() {
            // A real 320 x 414 bitmap backs the canvas, so draw calls not overridden here still
            // paint into it as usual.
            super(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // OR-ing in 0xFF000000 forces full alpha, so a half-transparent paint with RGB 100,
            // 221, 23 is recorded as Color.rgb(100, 221, 23) and compares equal to it.
            textColors.add(paint.getColor() | 0xFF000000);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            // Only the paint colour of a path is kept; the crosshair test compares it with the
            // text colour to see that a label differs from the box under it.
            pathColors.add(paint.getColor() | 0xFF000000);
        }

        @Override
        public void drawTextOnPath(String text, Path path, float h, float v, Paint paint) {
            // Text along a path joins texts but adds no colour, so texts and textColors can differ
            // in length and their indexes need not line up.
            texts.add(text);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Position and radius are dropped; tests look only at the colour of the first circle
            // drawn.
            circleColors.add(paint.getColor() | 0xFF000000);
        }
    }

    @Before
    public void setUp() {
        // Granted on the application before start() creates the activity, so the permission is
        // already held from the activity's first lifecycle call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the flag is stored before start() builds the activity
        // that reads it.
        prefs.edit().putBoolean("tutorial_shown", true).commit();
    }

    private void start() {
        // Created before the activity so its registered binder answers the activity's bindService;
        // deliverStarts then runs the service starts the activity asked for during setup.
        ServiceHost host = new ServiceHost();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        host.deliverStarts();
        map = main.findViewById(R.id.mapview);
        // Centred after setup, then the looper is drained so posted map work has run before the
        // test looks at the map.
        map.getController().setCenter(HOME);
        idle();
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Accuracy is 5 m; send() stamps the times just before delivery, so a test can still edit the
     * fix until then.
     */
    static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        return fix;
    }

    /** Gives a fix to the platform location manager, a second after the last one. */
    static void send(Location fix) {
        // Advancing the looper clock a second first gives each fix a later time than the one
        // before, so two sends in a row never carry the same timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The looper is idled right after, so listeners the app registered have handled the fix by
        // the time send returns.
        shadowOf(lm).simulateLocation(fix);
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Overlay> T overlay(Class<T> type) {
        // Returns the first overlay of the type in drawing order; an AssertionError naming the
        // class stops the test if the map has none.
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) return (T) o;
        }
        throw new AssertionError(type.getSimpleName());
    }

    private int pixelAt(GeoPoint p, int dx, int dy) {
        // The map's parent is drawn rather than the map alone, so views laid over the map are in
        // the bitmap too. The map's projection gives the pixel, and dx and dy let a test sample
        // beside an icon's centre; a point outside the bitmap makes getPixel throw.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        ((View) map.getParent()).draw(new Canvas(bitmap));
        Point pixel = map.getProjection().toPixels(p, null);
        return bitmap.getPixel(pixel.x + dx, pixel.y + dy);
    }

    private String info() {
        // Moves the clock half a second first so delayed updates of the info text have run. A null
        // result means the view is not visible, which is how a lifted anchor is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView info = main.findViewById(R.id.textView_geofence_info);
        return info.getVisibility() == View.VISIBLE ? info.getText().toString() : null;
    }

    private RecordingCanvas record(Overlay overlay) {
        RecordingCanvas canvas = new RecordingCanvas();
        // Drawn with shadow false, using the map's current projection and zoom.
        overlay.draw(canvas, map, false);
        return canvas;
    }

    @Test
    public void positionShowsMovingBoatStoppedBoatOrLocationIconWithAccuracy() {
        start();
        // Each fix is 0.0001 degree north of the last, and each case has its own icon colour. The
        // moving icon is sampled at the exact centre, the stopped one 3 px east of it.
        Location moving = fix(43.3004, 5.37);
        moving.setBearing(90);
        moving.setSpeed(3);
        send(moving);
        assertEquals(Color.rgb(46, 160, 67), pixelAt(new GeoPoint(moving), 0, 0));

        Location stopped = fix(43.3005, 5.37);
        stopped.setBearing(45);
        stopped.setSpeed(0);
        send(stopped);
        assertEquals(Color.rgb(245, 124, 0), pixelAt(new GeoPoint(stopped), 3, 0));

        // This fix sets no bearing or speed and gets the plain icon. Its accuracy is raised to 20
        // m, so its circle covers the pixel 20 px east, where blue must outweigh red.
        Location plain = fix(43.3006, 5.37);
        plain.setAccuracy(20);
        send(plain);
        assertEquals(Color.rgb(33, 150, 243), pixelAt(new GeoPoint(plain), 3, 0));
        int inCircle = pixelAt(new GeoPoint(plain), 20, 0);
        assertTrue(Color.blue(inCircle) > Color.red(inCircle));
    }

    @Test
    public void lineToAnchorIsLabelledInMetresOrFeetAtCloseZoomAndLowSpeed() {
        start();
        // The anchor button drops the anchor at the map centre, HOME.
        main.findViewById(R.id.fab_anchor).performClick();
        AnchorOverlay anchorOverlay = overlay(AnchorOverlay.class);
        // At latitude 43.3, 0.002 degree of longitude is about 0.002 x 111320 x cos 43.3 = 162 m,
        // which matches "1\d\d m". The boat is east of the anchor, so the bearing to the anchor is
        // 270 degrees.
        Location east = fix(43.3, 5.37 + 0.002);
        anchorOverlay.updateLocation(east);
        String label = record(anchorOverlay).texts.get(0);
        assertTrue(label, label.matches("<< 270\u00B0 - 1\\d\\d m"));

        // Unit "1" takes effect on the next draw with no new fix: 162 m is about 531 ft, matching
        // "5\d\d ft".
        prefs.edit().putString("distance_unit_list", "1").commit();
        label = record(anchorOverlay).texts.get(0);
        assertTrue(label, label.matches("<< 270\u00B0 - 5\\d\\d ft"));

        // Speed 5 hides the label. It stays hidden after the speed is set back to 0 on the same
        // object and the map zooms out to 15.
        east.setSpeed(5);
        anchorOverlay.updateLocation(east);
        assertTrue(record(anchorOverlay).texts.isEmpty());
        east.setSpeed(0);
        map.getController().setZoom(15);
        assertTrue(record(anchorOverlay).texts.isEmpty());
    }

    @Test
    public void crosshairAndNauticalMileScaleFollowTheLayer() {
        // Stored before start(), so the overlay begins on layer 1 with the scale shown.
        prefs.edit().putBoolean("map_scale", true).putInt("map_layer_index", 1).commit();
        start();
        RecordingCanvas canvas = record(overlay(CrosshairScaleOverlay.class));
        // On layer 1 the first circle is white and the first text is a scale ending in " NM".
        assertEquals(Color.WHITE, (int) canvas.circleColors.get(0));
        assertTrue(canvas.texts.get(0), canvas.texts.get(0).endsWith(" NM"));
        for (int layer = 0; layer < 2; layer++) {
            // Two presses take the layer round and back. On each, the first path (the label's box)
            // and the first text must differ in colour.
            main.findViewById(R.id.fab_layer).performClick();
            canvas = record(overlay(CrosshairScaleOverlay.class));
            assertNotEquals("label on its box", canvas.pathColors.get(0), canvas.textColors.get(0));
            Screens.save(main, "scale-layer-" + layer);
        }

        prefs.edit().putBoolean("map_scale", false).putInt("map_layer_index", 0).commit();
        // Pausing and resuming makes the activity read the stored scale and layer again. On layer
        // 0 with no scale, the first circle is Color.rgb(26, 26, 26) and no text is drawn.
        controller.pause().resume();
        canvas = record(overlay(CrosshairScaleOverlay.class));
        assertEquals(Color.rgb(26, 26, 26), (int) canvas.circleColors.get(0));
        assertTrue(canvas.texts.isEmpty());
    }

    @Test
    public void anchorDropsWithDefaultRadiusComesBackAfterRestartAndLifts() {
        start();
        main.findViewById(R.id.fab_anchor).performClick();
        // One press stores is_geofence_set, adds one marker and puts the anchor at the map centre
        // with a 20 m default radius.
        assertTrue(prefs.getBoolean("is_geofence_set", false));
        assertEquals(1, overlay(MapMarkerOverlay.class).size());
        GeoPoint anchor = GeofenceStore.getAnchorLocation();
        assertEquals(HOME.getLatitude(), anchor.getLatitude(), 1e-5);
        assertEquals("Radius: 20 m", info());
        assertEquals(Color.rgb(100, 221, 23), record(overlay(GeofenceOverlay.class)).circleColors.get(0) & 0xFFFFFFFF);

        // Full teardown, then the unit changes to feet before a new start(). The anchor comes back
        // from storage, and 20 m / 0.3048 = 65.6 shows as "66 ft".
        controller.pause().stop().destroy();
        prefs.edit().putString("distance_unit_list", "1").commit();
        start();
        assertEquals("Radius: 66 ft", info());
        assertEquals(1, overlay(MapMarkerOverlay.class).size());

        // The button cycles: this press starts monitoring and the next lifts the anchor, clearing
        // the marker, the info text and the geofence circle.
        main.findViewById(R.id.fab_anchor).performClick();
        assertTrue(prefs.getBoolean("is_monitoring", false));
        main.findViewById(R.id.fab_anchor).performClick();
        assertFalse(prefs.getBoolean("is_geofence_set", true));
        assertEquals(0, overlay(MapMarkerOverlay.class).size());
        assertNull(info());
        assertTrue(record(overlay(GeofenceOverlay.class)).circleColors.isEmpty());
    }

    @Test
    public void longPressDropsTheAnchorAtThePressedPoint() {
        start();
        // The press is held for a second of looper time, which lets the long-press fire before the
        // up event.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 80, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 80, 0));
        // The expected anchor is the map point under pixel (60, 80), read from the same projection
        // the touch used.
        IGeoPoint pressed = map.getProjection().fromPixels(60, 80);
        GeoPoint anchor = GeofenceStore.getAnchorLocation();
        assertEquals(pressed.getLatitude(), anchor.getLatitude(), 1e-5);
        assertEquals(pressed.getLongitude(), anchor.getLongitude(), 1e-5);
    }

    private GeoPoint handle() {
        // The handle is the point due north of the anchor at the radius. fromMeters turns metres
        // into the nautical miles destinationPoint takes, so 20 m becomes 20/1852 NM.
        return GeoUtils.destinationPoint(GeofenceStore.getAnchorLocation(), 0, GeoUtils.fromMeters(overlay(GeofenceOverlay.class).getRadius()));
    }

    private void drag(GeoPoint handle, int dy) {
        // A draw pass first, so the projection that toPixels uses matches what the map shows.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(handle, null);
        long t = SystemClock.uptimeMillis();
        // One gesture shares downTime t, with 50 ms per step. A negative dy moves up the screen,
        // away from the anchor to the north, which enlarges the circle.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, p.x, p.y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
        idle();
    }

    @Test
    public void draggingTheHandleResizesTheGeofenceUnlessWatchingOrLifted() {
        start();
        main.findViewById(R.id.fab_anchor).performClick();
        // Dragging the 20 m handle 40 px north gives about 55 m at this zoom. The info text shows
        // the value rounded, and iv_geofence_green is gone.
        drag(handle(), -40);
        double radius = Double.parseDouble(prefs.getString("geofence_radius", "0"));
        assertEquals(55, radius, 3);
        assertEquals("Radius: " + Math.round(radius) + " m", ((TextView) main.findViewById(R.id.textView_geofence_info)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.iv_geofence_green).getVisibility());

        // Once monitoring starts, the same drag leaves the stored radius unchanged.
        main.findViewById(R.id.fab_anchor).performClick();
        GeoPoint old = handle();
        drag(old, -40);
        assertEquals(radius, Double.parseDouble(prefs.getString("geofence_radius", "0")), 1e-6);

        // This press lifts the anchor, and a drag where the handle was does nothing. The map then
        // moves 0.002 degree east and a new anchor drops there at the default "20.0", which the
        // stale drag doesn't change.
        main.findViewById(R.id.fab_anchor).performClick();
        drag(old, -40);
        assertEquals(radius, Double.parseDouble(prefs.getString("geofence_radius", "0")), 1e-6);
        map.getController().setCenter(new GeoPoint(43.3, 5.372));
        main.findViewById(R.id.fab_anchor).performClick();
        drag(old, -40);
        assertEquals("20.0", prefs.getString("geofence_radius", "0"));
    }

    @Test
    public void drawerRadiusFollowsTheUnitChosenInSettings() {
        // The settings activity runs in front while the map screen is paused and stopped.
        // Restarting the map screen shows the 20 m default as "66 ft" in the drawer row.
        start();
        PreferenceFragment general = SettingsTest.settings(main, 0);
        controller.pause().stop();
        SettingsTest.click(general, "distance_unit_list");
        SettingsTest.pick(1);
        controller.start().resume();
        TextView row = MenuItemCompat.getActionView(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_default_geofence_radius)).findViewById(R.id.tv_set_default_radius);
        assertEquals("66 ft", row.getText().toString());
    }

    @Test
    public void myLocationCentresOnTheFixAndLayerSwitchesMapAndColours() {
        start();
        // My-location centres the map on the last fix to within 1e-4 degree.
        send(fix(43.31, 5.38));
        main.findViewById(R.id.fab_mylocation).performClick();
        assertEquals(43.31, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(5.38, map.getMapCenter().getLongitude(), 1e-4);

        // Layer presses alternate between index 1 and 0. Index 1 sets satellite_view, leaves the
        // Mapnik tile source and turns the crosshair white; index 0 brings Mapnik back.
        main.findViewById(R.id.fab_layer).performClick();
        assertEquals(1, prefs.getInt("map_layer_index", 0));
        assertTrue(prefs.getBoolean("satellite_view", false));
        assertNotEquals("Mapnik", map.getTileProvider().getTileSource().name());
        assertEquals(Color.WHITE, (int) record(overlay(CrosshairScaleOverlay.class)).circleColors.get(0));
        main.findViewById(R.id.fab_layer).performClick();
        assertEquals(0, prefs.getInt("map_layer_index", 1));
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
    }

    @Test
    public void geoUtilsConvertsUnitsAndComputesDistanceBearingAndDestination() {
        // GeoUtils works in nautical miles: 1852 m and 6076.1 ft per mile, and 1 m/s = 3600/1852 =
        // 1.9438 knots. One degree of latitude comes out at 60.04 NM.
        assertEquals(1, GeoUtils.fromMeters(1852), 1e-9);
        assertEquals(1852, GeoUtils.toMeters(1), 1e-9);
        assertEquals(6076.1, GeoUtils.toFeet(1), 0.1);
        assertEquals(1, GeoUtils.metersToFeet(0.3048), 1e-9);
        assertEquals(1.9438, GeoUtils.convertSpeed(1), 1e-4);
        assertEquals(60.04, GeoUtils.distance(0, 0, 1, 0), 0.01);
        assertEquals(90, GeoUtils.bearing(0, 0, 0, 1), 1e-6);
        // Travelling 0.5 NM at 135 degrees from HOME and measuring back must give the same
        // distance and bearing.
        GeoPoint dest = GeoUtils.destinationPoint(HOME, 135, 0.5);
        assertEquals(0.5, GeoUtils.distance(HOME.getLatitude(), HOME.getLongitude(), dest.getLatitude(), dest.getLongitude()), 1e-6);
        assertEquals(135, GeoUtils.bearing(HOME.getLatitude(), HOME.getLongitude(), dest.getLatitude(), dest.getLongitude()), 0.01);
    }
}
