/*
 * Exercises track recording end to end under Robolectric. GPS fixes are fed through the shadow
 * LocationManager into a running MainActivity, and the test then checks the SQLite track table,
 * the per-day GPX, KML and TXT files, and the pixels of the track line drawn on the MapView. Other
 * tests cover the settings button that imports today's GPX file, the day windows used when loading
 * and pruning the table, and GpxTrackWriter refusing a file it cannot append to. Each test starts
 * from an emptied shared table, with AsyncTasks run inline, so it can assert right after each
 * step.
 */
package com.jalvono.anchoralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalvono.anchoralarm.track.GpxTrackWriter;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.Waypoint;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Recording the track, drawing the history, importing today's GPX file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class TrackTest {
    /**
     * trackPixels counts only pixels exactly equal to this colour, so antialiased edge pixels are
     * never counted and the count is only a relative measure between draws.
     */
    private static final int TRACK_COLOR = Color.rgb(21, 101, 192);
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceHost host;
    private MainActivity main;

    @Before
    public void setUp() {
        // Without these grants the activity would not receive fixes or write the day files under
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With tutorial_shown already true, no tutorial prompt covers the map or catches the
        // simulated touches.
        prefs.edit().putBoolean("tutorial_shown", true).commit();
        // The track is loaded and pruned in AsyncTasks: run them at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new ServiceHost is created before any activity starts; startMap later calls its
        // deliverStarts.
        host = new ServiceHost();
        // The database helper is static and outlives a test: start each test with an empty track.
        trackDb().delete("track_points", null, null);
    }

    @Test
    public void accurateFixesGoToDatabaseAndDayFiles() throws Exception {
        prefs.edit().putBoolean("log_track_kml", true).putBoolean("log_track_txt", true).commit();
        startMap();
        Location a = fix(43.2965, 5.3698, 5);
        fix(43.2970, 5.3700, 100); // less precise than minimum_accuracy_list (25 m): dropped
        Location b = fix(43.2975, 5.3705, 10);

        // Only two rows are stored because the 100 m fix was dropped; getTrackPoints(1) returns
        // them in the order they were recorded.
        List<Location> stored = TrackDatabase.getTrackPoints(1);
        assertEquals(2, stored.size());
        assertEquals(a.getLatitude(), stored.get(0).getLatitude(), 1e-9);
        assertEquals(b.getLongitude(), stored.get(1).getLongitude(), 1e-9);

        File dir = new File(Environment.getExternalStorageDirectory(), "jalvono/track_aa");
        String day = "track_aa_" + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
        List<Waypoint> gpx = readGpx(new File(dir, day + ".gpx"));
        assertEquals(2, gpx.size());
        for (int i = 0; i < 2; i++) {
            Location l = i == 0 ? a : b;
            assertEquals(l.getLatitude(), gpx.get(i).getLatitude(), 1e-7);
            assertEquals(l.getLongitude(), gpx.get(i).getLongitude(), 1e-7);
            assertEquals(l.getTime(), gpx.get(i).getTime().getTime());
            // The test expects HDOP to be accuracy divided by 5: fix a at 5 m gives HDOP 1.0, and
            // fix b at 10 m gives 2.0.
            assertEquals(l.getAccuracy() / 5, gpx.get(i).getHdop(), 1e-6);
        }
        String coordinates = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, day + ".kml"))
                .getElementsByTagName("coordinates").item(0).getTextContent().trim();
        // KML lists longitude before latitude, with seven decimals and one point per line.
        assertEquals("5.3698000,43.2965000\n5.3705000,43.2975000", coordinates);
        List<String> txt = Files.readAllLines(new File(dir, day + ".txt").toPath());
        // The file holds three lines, and the last one belongs to fix b.
        assertEquals(3, txt.size());
        // Splitting with limit -1 keeps trailing empty fields, so the line must have exactly seven
        // comma-separated fields, latitude before longitude.
        assertTrue(txt.get(2), txt.get(2).contains(",43.2975000,5.3705000,") && txt.get(2).split(",", -1).length == 7);

        // A new UTC day starts new files.
        DateTimeUtils.setCurrentMillisFixed(System.currentTimeMillis() + DAY);
        try {
            // Only the Joda clock is moved, so the new file is expected to take its day from that
            // clock even though the fix's own time comes from System.currentTimeMillis().
            fix(43.2980, 5.3710, 5);
        } finally {
            // The finally block puts the Joda clock back so later tests see real time even when
            // this fix throws.
            DateTimeUtils.setCurrentMillisSystem();
        }
        String tomorrow = "track_aa_" + LocalDate.now(ZoneOffset.UTC).plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(1, readGpx(new File(dir, tomorrow + ".gpx")).size());
        // Yesterday's file keeps its two points, so the writer started a new file rather than
        // appending to the old one.
        assertEquals(2, readGpx(new File(dir, day + ".gpx")).size());
    }

    @Test
    public void restartedMapDrawsStoredTrackAndPrunesOldPoints() {
        ActivityController<MainActivity> first = startMap();
        fix(43.2965, 5.3698, 5);
        fix(43.2975, 5.3705, 5);
        // The first activity is torn down fully, so the second startMap must rebuild the line from
        // the database alone.
        first.pause().stop().destroy();
        insertRow(1.0, System.currentTimeMillis() - 31 * DAY); // older than keep_track_days (30)

        startMap();
        // The count is two, not three, so the 31-day-old row was pruned during startup while both
        // recorded fixes stayed.
        assertEquals(2, DatabaseUtils.queryNumEntries(trackDb(), "track_points"));
        // The map is centred between the stored fixes so the line falls inside the drawn bitmap.
        mapView().getController().setCenter(new GeoPoint(43.2970, 5.3700));
        int drawn = trackPixels();
        assertTrue("track line drawn: " + drawn, drawn > 0);
        fix(43.2985, 5.3690, 5);
        int extended = trackPixels();
        assertTrue("a new fix extends the line", extended > drawn);
        fix(44.0, 5.37, 5); // a jump far out of view leaves the line drawn so far (and the boat icon off it)
        assertTrue(trackPixels() >= extended);
    }

    @Test
    public void settingsImportsTodaysGpxAndTheMapReloadsIt() throws Exception {
        ActivityController<MainActivity> map = startMap();
        map.pause();
        Preference button = trackSettingsButton();
        button.getOnPreferenceClickListener().onPreferenceClick(button);
        // With no file present the click shows no toast and leaves the table empty.
        assertNull("a missing file imports nothing", ShadowToast.getLatestToast());
        assertEquals(0, DatabaseUtils.queryNumEntries(trackDb(), "track_points"));

        File file = new File(Environment.getExternalStorageDirectory(), "jalvono/track/track_"
                + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE) + ".gpx");
        file.getParentFile().mkdirs();
        // Three track points at latitudes 43.296, 43.297 and 43.298, one minute apart, each with
        // HDOP 1.2.
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
        for (int i = 0; i < 3; i++) {
            gpx.append("<trkpt lat=\"43.29").append(6 + i).append("\" lon=\"5.37\"><time>2024-05-01T10:0").append(i)
                    .append(":00Z</time><hdop>1.2</hdop></trkpt>");
        }
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
        button.getOnPreferenceClickListener().onPreferenceClick(button);
        assertEquals("3 track points imported", ShadowToast.getTextOfLatestToast());
        List<Location> stored = TrackDatabase.getTrackPoints(1);
        assertEquals(3, stored.size());
        assertEquals(43.298, stored.get(2).getLatitude(), 1e-9);
        // The stored accuracy is HDOP times 5, so an HDOP of 1.2 comes back as 6.0 m.
        assertEquals(6.0, stored.get(2).getAccuracy(), 1e-6);
        // The import raises load_track, and the paused map handles it when it resumes.
        assertTrue(prefs.getBoolean("load_track", false));

        map.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming the map clears the flag after reloading the track, so the import is drawn only
        // once.
        assertFalse(prefs.getBoolean("load_track", true));
        mapView().getController().setCenter(new GeoPoint(43.297, 5.37));
        assertTrue(trackPixels() > 0);
    }

    @Test
    public void dayWindowsOfLoadingAndPruning() {
        // A TrackDatabase is constructed before the static getTrackPoints calls run.
        new TrackDatabase(app);
        long now = System.currentTimeMillis();
        // deleteOldTracks(2) keeps today and yesterday (local days): it deletes up to the start of yesterday.
        long cutoff = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The rows are inserted out of time order, so the expected lists also check that results
        // are sorted by timestamp.
        insertRow(3, now - 60_000);
        insertRow(1, now - DAY - 60_000);
        insertRow(2, now - DAY + 60_000);
        insertRow(4, cutoff);
        insertRow(5, cutoff + 1);

        // A one-day window reaches back 24 hours from now: row 2 at now - DAY + 60 s is inside,
        // and row 1 at now - DAY - 60 s is outside.
        assertEquals("[2.0, 3.0]", latitudes(TrackDatabase.getTrackPoints(1)));
        // Two days reach back past the start of yesterday, so rows 4 and 5 come first, ordered by
        // timestamp.
        assertEquals("[4.0, 5.0, 1.0, 2.0, 3.0]", latitudes(TrackDatabase.getTrackPoints(2)));
        new TrackDatabase(app).deleteOldTracks(2);
        // Row 4, exactly at the cutoff, is deleted and row 5, one millisecond later, is kept, so
        // the cutoff is inclusive.
        assertEquals("[5.0, 1.0, 2.0, 3.0]", latitudes(TrackDatabase.getTrackPoints(5)));
    }

    @Test
    public void writerLeavesAFileWithAnotherEndingUntouched() throws IOException {
        File file = new File(app.getFilesDir(), "other.gpx");
        Files.write(file.toPath(), "<gpx>cut".getBytes(StandardCharsets.UTF_8));
        try {
            // The content does not end the way the writer expects, so writing must throw an
            // IOException and leave the bytes unchanged.
            new GpxTrackWriter(file, true, 0).write(new Location("gps"));
            fail();
        } catch (IOException expected) {
            assertEquals("<gpx>cut", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
    }

    private ActivityController<MainActivity> startMap() {
        // setup() takes the activity through create, start and resume before ServiceHost delivers
        // its starts, and the looper is idled afterwards so posted work is done before any fix
        // arrives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        host.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private Location fix(double lat, double lon, float accuracy) {
        // Without this advance a fix would come sooner than the interval allows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the update interval
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // The wall time goes to the day files and database, and the elapsed-realtime stamp comes
        // from Robolectric's SystemClock, which moves with the idled looper.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        // Idling runs the location callbacks, so the database and files are updated before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return l;
    }

    private MapView mapView() {
        return main.findViewById(R.id.mapview);
    }

    /** Draws the map and counts the pixels in the track's colour. */
    private int trackPixels() {
        MapView map = mapView();
        // The bitmap is sized to the laid-out MapView, so the map must already be set up and
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-map.getScrollX(), -map.getScrollY()); // as its parent draws it
        map.draw(canvas);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int p : pixels) {
            if (p == TRACK_COLOR) count++;
        }
        return count;
    }

    private Preference trackSettingsButton() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.TrackPreferenceFragment.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        return fragment.findPreference("load_gpx_from_wr_button");
    }

    private SQLiteDatabase trackDb() {
        // This is the same helper instance the app uses, so rows inserted here are the ones it
        // reads and prunes.
        return TrackDatabase.TrackDatabaseHelper.getInstance(app).getWritableDatabase();
    }

    private void insertRow(double lat, long timestamp) {
        // Longitude is always 0; the tests here only compare latitude and timestamp.
        trackDb().execSQL("insert into track_points (latitude, longitude, timestamp) values (?, 0, ?)", new Object[]{lat, timestamp});
    }

    private static List<Waypoint> readGpx(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads only the first track's points; a file without a track throws from next().
            return new GPXParser().parseGPX(in).getTracks().iterator().next().getTrackPoints();
        }
    }

    private static String latitudes(List<Location> points) {
        List<Double> lats = new ArrayList<>();
        for (Location l : points) lats.add(l.getLatitude());
        // Returns the latitudes as a List's string form, such as "[2.0, 3.0]", so a whole ordered
        // result fits in one assertEquals.
        return lats.toString();
    }
}
