/*
 * Robolectric tests of nautical charts: choosing chart files, drawing them on the map, importing
 * the chart catalogue, and ownership and disclosure records. Chart files are real MBTiles SQLite
 * databases, written by mbtiles() into the external chart directory; the chart list is a CSV file
 * beside that directory. Drawing is checked by rendering the MapView into a bitmap with native
 * graphics and polling a pixel while osmdroid loads tiles. Database state is read straight through
 * the ChartDatabaseHelper singleton, so each new ChartDatabase(true) can be checked against the
 * rows it leaves behind.
 */
package com.jalvono.anchoralarm.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.jalvono.anchoralarm.JalvoNoApp;
import com.jalvono.anchoralarm.MainActivity;
import com.jalvono.anchoralarm.R;
import com.jalvono.anchoralarm.Screens;
import com.jalvono.anchoralarm.ServiceHost;
import com.jalvono.anchoralarm.TrackOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Choosing chart files, drawing them on the map, the chart catalogue and ownership. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ChartsTest {
    /** The charts are 3 x 3 tiles at zoom Z around tile (X, Y), near Marseille. */
    private static final int Z = 10, X = 527, Y = 373;
    /**
     * The geographic centre of tile (X + 0.5, Y + 0.5), by the standard Web Mercator
     * tile-to-latitude/longitude formula at zoom Z.
     */
    private static final GeoPoint CENTRE = new GeoPoint(
            Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (Y + 0.5) / (1 << Z))))), (X + 0.5) / (1 << Z) * 360 - 180);
    /**
     * Two rows. The second has a field with doubled quotes, an empty url, an empty polygon and a
     * fractional size, and its active flag is 0.
     */
    private static final String CSV = "sku,active,source,name,description,url,minzoom,maxzoom,type,format,tileformat,"
            + "westlong,northlat,eastlong,southlat,polygon,version,size,disclosure\n"
            + "\"sku_gulf\",\"1\",\"TestCharts\",\"Gulf of Lion\",\"Gulf, coast and ports\",\"https://example.org/gulf\",\"8\",\"14\","
            + "\"raster\",\"sgtiles\",\"png\",\"3.0\",\"43.6\",\"5.5\",\"42.9\",\"3.0 43.6,5.5 43.6,5.5 42.9\",\"2024.1\",\"1048576\",\"FR ES\"\n"
            + "\"sku_cal\",\"0\",\"TestCharts\",\"Calanques\",\"The \"\"Calanques\"\" coast\",\"\",\"12\",\"16\",\"raster\","
            + "\"mbtiles\",\"png\",\"5.3\",\"43.3\",\"5.6\",\"43.1\",\"\",\"1\",\"2048.5\",\"FR\"\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Chart files and chartlist.csv both live under jalvono on external storage; setUp creates the
     * directory.
     */
    private final File chartDir = new File(Environment.getExternalStorageDirectory(), "jalvono/charts");
    private ServiceHost host;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("tutorial_shown", true).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // osmdroid reads archives only then
        chartDir.mkdirs();
        // Built before any activity, so startMap can deliver the service starts that MainActivity
        // requests.
        host = new ServiceHost();
    }

    @Test
    public void chooserListsChartFilesAndStoresTheChoice() throws IOException {
        touch("b.mbtiles");
        touch("a.sgtiles");
        // The stored choice lists are comma-terminated names, one list per file type.
        prefs.edit().putString("loaded_mbtiles_charts", "b.mbtiles,").commit();
        MainActivity main = startMap().get();
        ChartChooserActivity chooser = openChooser(main);
        ListView list = chooser.getListView();
        // Files are listed by name, and an item is checked when it appears in the stored list for
        // its type.
        assertEquals("a.sgtiles", list.getItemAtPosition(0));
        assertEquals("b.mbtiles", list.getItemAtPosition(1));
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));

        chooser.findViewById(R.id.buttonAll).performClick();
        assertEquals(2, list.getCheckedItemCount());
        chooser.findViewById(R.id.buttonNone).performClick();
        assertEquals(0, list.getCheckedItemCount());
        // Cancel returns RESULT_CANCELED and leaves the stored choice as it was.
        chooser.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertEquals("b.mbtiles,", prefs.getString("loaded_mbtiles_charts", ""));

        chooser = openChooser(main);
        // Clicks toggle: a.sgtiles becomes checked and b.mbtiles unchecked. Loading then writes an
        // empty mbtiles list and "a.sgtiles," for sgtiles.
        shadowOf(chooser.getListView()).performItemClick(0);
        shadowOf(chooser.getListView()).performItemClick(1);
        chooser.findViewById(R.id.buttonLoad).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("", prefs.getString("loaded_mbtiles_charts", null));
        assertEquals("a.sgtiles,", prefs.getString("loaded_sgtiles_charts", null));
    }

    @Test
    public void loadedChartIsDrawnInvertedAtNightAndABrokenOneIsSkipped() throws IOException {
        int colour = Color.rgb(200, 40, 120);
        mbtiles("chart.mbtiles", colour);
        // A file that is not a database must be skipped when drawing, yet it stays in the stored
        // choice.
        Files.write(new File(chartDir, "broken.mbtiles").toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> controller = startMap();
        MainActivity main = controller.get();
        MapView map = main.findViewById(R.id.mapview);
        map.getController().setZoom(Z);
        map.getController().setCenter(CENTRE);

        // The chooser's result is handed to the paused activity, as when returning from another
        // screen, and then the activity resumes.
        controller.pause();
        ChartChooserActivity chooser = openChooser(main);
        chooser.findViewById(R.id.buttonAll).performClick();
        chooser.findViewById(R.id.buttonLoad).performClick();
        ShadowActivity chooserShadow = shadowOf(chooser);
        shadowOf(main).receiveResult(chooser.getIntent(), chooserShadow.getResultCode(), chooserShadow.getResultIntent());
        controller.resume();

        assertEquals("broken.mbtiles,chart.mbtiles,", prefs.getString("loaded_mbtiles_charts", ""));
        assertTrue(map.getOverlays().get(0) instanceof TilesOverlay);
        // The chart slot holds one overlay, so AnchorOverlay finds the track where it looks for it.
        assertTrue(map.getOverlays().get(JalvoNoApp.getTrackOverlayIndex()) instanceof TrackOverlay);
        assertEquals(colour, pixelNearCentre(map, colour));
        // Five pixels from the top of the map, the view lies outside the 3 x 3 tiles, so the
        // chart's colour must not show there.
        assertNotEquals(colour, pixel(map, map.getWidth() / 2, 5)); // beyond the chart's tiles
        Screens.save(main, "chart-on-map");

        prefs.edit().putBoolean("night_mode", true).commit();
        controller.pause().resume();
        // Night mode inverts each channel: (200, 40, 120) becomes (55, 215, 135).
        int inverted = Color.rgb(255 - 200, 255 - 40, 255 - 120);
        assertEquals(inverted, pixelNearCentre(map, inverted));
    }

    @Test
    public void chartListWithQuotedFieldsIsImported() throws IOException {
        // The first import stores both rows. The second import has maxzoom "x" in the first row,
        // so it must roll back and end its transaction, leaving the two earlier rows in place.
        writeChartList();
        new ChartDatabase(true);
        Files.write(new File(Environment.getExternalStorageDirectory(), "jalvono/chartlist.csv").toPath(),
                CSV.replace("\"14\"", "\"x\"").getBytes(StandardCharsets.UTF_8));
        new ChartDatabase(true);
        assertFalse("a bad line ends the import", chartDb().inTransaction());
        assertEquals("a failed import keeps the charts before it", 2, DatabaseUtils.queryNumEntries(chartDb(), "charts"));
        writeChartList();
        ChartDatabase db = new ChartDatabase(true);
        List<ChartProduct> charts = db.queryCharts("TestCharts");
        assertEquals(2, charts.size());
        // queryCharts lists the Calanques row first.
        assertEquals("sku_cal", charts.get(0).getSku());
        // The stored fields lose their CSV quotes and keep inner commas; an empty CSV field is
        // stored as empty text.
        assertEquals("sku_gulf|1|Gulf, coast and ports|14|43.6|3.0 43.6,5.5 43.6,5.5 42.9|2024.1|FR ES", row("Gulf of Lion"));
        assertEquals("sku_cal|0|The \"Calanques\" coast|16|43.3||1|FR", row("Calanques"));
        assertEquals(1048576, db.getChartSize("Gulf"), 0);
        assertEquals(Arrays.asList("FR", "ES"), db.getDisclosureTerms("Gulf"));

        assertFalse(db.isOwned("Gulf"));
        // Ownership is set by sku but read by the name given.
        db.setOwned("sku_gulf", 1);
        assertTrue(db.isOwned("Gulf"));
        db.insertDisclosure("FR", 0);
        db.setDisclosed(1);
        assertEquals(1, db.getDisclosed("FR"));
        db.clearDisclosure();
        // After clearDisclosure, getDisclosed returns -1 for a term with no record.
        assertEquals(-1, db.getDisclosed("FR"));
    }

    @Test
    public void withoutInventoryNothingIsOwnedAndAnSgtilesChartIsNotDrawn() throws IOException {
        // Stand-in reader: this build has none for sgtiles, so read the test's file as MBTiles.
        ArchiveFileFactory.registerArchiveFileProvider(MBTilesFileArchive.class, "sgtiles");
        int colour = Color.rgb(30, 160, 60);
        mbtiles("gulf.sgtiles", colour);
        writeChartList();
        // Owned before the map starts, so the start-up inventory check, finding no purchase, has
        // to clear it.
        new ChartDatabase(true).setOwned("sku_gulf", 1); // owned before: the check must take it back
        prefs.edit().putString("loaded_sgtiles_charts", "gulf.sgtiles,").commit();

        ActivityController<MainActivity> controller = startMap();
        MapView map = controller.get().findViewById(R.id.mapview);
        map.getController().setZoom(Z);
        map.getController().setCenter(CENTRE);
        assertFalse(new ChartDatabase(false).isOwned("Gulf"));
        // After start-up no chart is owned, and the unowned sgtiles chart is not drawn.
        assertEquals(0, DatabaseUtils.longForQuery(chartDb(), "SELECT count(*) FROM charts WHERE owned = 1", null));
        assertNotEquals(colour, pixelNearCentre(map, colour));

        new ChartDatabase(false).setOwned("sku_gulf", 1); // the test's own grant shows the chart would be drawn
        controller.pause().resume();
        assertEquals(colour, pixelNearCentre(map, colour));
    }

    @Test
    public void csvFieldsSplitAtCommasOutsideQuotes() {
        // A line ends at CRLF. Doubled quotes inside a quoted field become one quote, and an empty
        // quoted field yields an empty string.
        assertEquals(Arrays.asList("a", "b, c", "", "d \"e\""), ChartDatabase.parseCsvLine("\"a\",\"b, c\",\"\",\"d \"\"e\"\"\"\r\nnext"));
        assertEquals(Arrays.asList("x", "", "y"), ChartDatabase.parseCsvLine("x,,y"));
        // Outside quotes, a doubled quote also collapses to one.
        assertEquals(Arrays.asList("x", "y, z", "a\"b"), ChartDatabase.parseCsvLine("x,\"y, z\",a\"\"b"));
        // An empty line gives no fields at all.
        assertEquals(Arrays.asList(), ChartDatabase.parseCsvLine(""));
    }

    @Test
    public void listerFiltersChartFilesAndSorts() throws IOException {
        // With no chart file present, the lister returns a single message entry instead of file
        // names.
        assertArrayEquals(new String[]{"no mbtiles or sgtiles file found"}, ChartFileLister.listChartFiles(chartDir.getPath(), "alphabetical"));
        touch("b.mbtiles").setLastModified(3_000_000);
        touch("C.sgtiles").setLastModified(1_000_000);
        touch("a.mbtiles").setLastModified(2_000_000);
        touch("notes.txt");
        // Only .mbtiles and .sgtiles files are listed. Alphabetical order puts C.sgtiles after
        // b.mbtiles, so case is ignored. lastModified order is newest first: b at 3,000,000, a at
        // 2,000,000, C at 1,000,000.
        assertArrayEquals(new String[]{"a.mbtiles", "b.mbtiles", "C.sgtiles"}, ChartFileLister.listChartFiles(chartDir.getPath(), "alphabetical"));
        assertArrayEquals(new String[]{"b.mbtiles", "a.mbtiles", "C.sgtiles"}, ChartFileLister.listChartFiles(chartDir.getPath(), "lastModified"));
    }

    @Test
    public void sizeMatchesWithinTwoPercent() throws IOException {
        writeChartList();
        ChartDatabase db = new ChartDatabase(true);
        // The catalogue gives 1,048,576 bytes: 1.9% off either way matches, 2.1% over does not,
        // and an unknown chart never matches.
        assertTrue(db.isSizeMatch("Gulf", 1048576 * 1.019));
        assertTrue(db.isSizeMatch("Gulf", 1048576 * 0.981));
        assertFalse(db.isSizeMatch("Gulf", 1048576 * 1.021));
        assertFalse(db.isSizeMatch("Unknown chart", 0));
    }

    /**
     * Sets the activity up, delivers the service starts it asked for, and drains the main looper
     * before returning the controller.
     */
    private ActivityController<MainActivity> startMap() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.deliverStarts();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Opens the chooser from the drawer, as the user does, with the intent the map screen sent. */
    private ChartChooserActivity openChooser(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_charts, 0);
        // The chooser must receive the map's current centre as centerLat and centerLon extras; the
        // test then builds it from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MapView map = main.findViewById(R.id.mapview);
        assertEquals(map.getMapCenter().getLatitude(), intent.getDoubleExtra("centerLat", 0), 1e-9);
        assertEquals(map.getMapCenter().getLongitude(), intent.getDoubleExtra("centerLon", 0), 1e-9);
        return Robolectric.buildActivity(ChartChooserActivity.class, intent).setup().get();
    }

    /** A chart of 3 x 3 solid tiles around (X, Y) in MBTiles form (TMS rows). */
    private void mbtiles(String name, int colour) {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(chartDir, name), null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO metadata VALUES ('name', ?), ('format', 'png')", new Object[]{name});
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", new Object[]{Z, X + dx, (1 << Z) - 1 - (Y + dy), png.toByteArray()});
            }
        }
        db.close();
    }

    /**
     * The colour of a point 100 px up and right of the map's centre (clear of the crosshair), once
     * osmdroid's loader threads have brought the tile there, or after 5 s.
     */
    private static int pixelNearCentre(MapView map, int expected) {
        // Tiles load on osmdroid's own threads, so the loop redraws every 50 ms until the expected
        // colour appears or 5 s pass. It returns the last colour seen either way, so a mismatch
        // reaches the assertion.
        long end = System.currentTimeMillis() + 5000;
        int p;
        while ((p = pixel(map, map.getWidth() / 2 + 100, map.getHeight() / 2 - 100)) != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return p;
    }

    private static int pixel(MapView map, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Undoes the view's scroll offset so the bitmap shows what is on screen.
        canvas.translate(-map.getScrollX(), -map.getScrollY()); // as its parent draws it
        map.draw(canvas);
        return bitmap.getPixel(x, y);
    }

    private static SQLiteDatabase chartDb() {
        // The helper's singleton database is read directly, the same one every ChartDatabase uses.
        return ChartDatabase.ChartDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    /** Some columns of a chart's row, as text joined by |. */
    private static String row(String name) {
        // Columns come back in the select's order. A null value would be appended as the text
        // null.
        try (Cursor c = chartDb().rawQuery("SELECT sku, active, description, maxzoom, northlat, polygon, version,"
                + " disclosure FROM charts WHERE name = ?", new String[]{name})) {
            assertTrue(c.moveToFirst());
            StringBuilder sb = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) sb.append('|').append(c.getString(i));
            return sb.toString();
        }
    }

    private File touch(String name) throws IOException {
        File file = new File(chartDir, name);
        // An empty file is enough for the lister and chooser, which look only at names and dates.
        file.createNewFile();
        return file;
    }

    private void writeChartList() throws IOException {
        // Overwrites the chart list each time, so a later import reads the good rows again.
        Files.write(new File(Environment.getExternalStorageDirectory(), "jalvono/chartlist.csv").toPath(), CSV.getBytes(StandardCharsets.UTF_8));
    }
}
