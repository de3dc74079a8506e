/*
 * Hosts the osmdroid map and runs the anchor watch through one button pressed three times: drop,
 * watch, lift. The state of the watch lives in the preference flags is_geofence_set and
 * is_monitoring and in GeofenceStore. While the activity is started it binds
 * LocationUpdatesService and hands it the anchor, the radius and the shape. Fixes come back by
 * local broadcast and turn the geofence red or green. The overlays are rebuilt at every resume.
 * The drawer switches write preferences directly, and PremiumManager gates the premium ones once
 * BillingManager has loaded the purchases. One-shot preference flags trigger the tutorial, the
 * track reload and the login dialog.
 */
package com.jalvono.anchoralarm;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.brinotor.android.nms.BrinotorMobileServices;
import com.brinotor.android.nms.ui.dialog.LoginDialogFragment;
import com.google.android.material.navigation.NavigationView;
import com.jalvono.anchoralarm.billing.BillingHost;
import com.jalvono.anchoralarm.billing.BillingManager;
import com.jalvono.anchoralarm.chart.ChartChooserActivity;
import com.jalvono.anchoralarm.chart.ChartDatabase;
import com.jalvono.anchoralarm.chart.ChartInventoryChecker;
import com.jalvono.anchoralarm.chart.ChartLayerLoader;
import com.jalvono.anchoralarm.purchase.AcquireFragment;
import com.jalvono.anchoralarm.util.GeoUtils;
import com.jalvono.anchoralarm.util.GeofenceStore;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The map screen: it joins the map overlays, the location service, the anchor watch, the drawer's
 * alarm options, premium state and the tutorial prompts.
 */
public class MainActivity extends AppCompatActivity implements BillingHost, TapListener,
        NavigationView.OnNavigationItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code for the chart chooser. loadOverlays reads the chosen charts back from
     * preferences at the next resume.
     */
    private static final int REQUEST_CHARTS = 1;
    /**
     * Request code for the SEND_SMS permission, which is asked for when the SMS switch turns on.
     */
    private static final int REQUEST_SMS = 2;
    /**
     * Tag that lets showAcquireDialog and notifyAcquireDialog find an acquire dialog that is
     * already open.
     */
    private static final String ACQUIRE_TAG = "acquire";
    /**
     * The single prompts shown one per opening of the drawer, in this order.
     */
    private static final String[] DRAWER_PROMPTS = {"radius", "hexagon", "sms", "sound", "battery"};

    private SharedPreferences prefs;
    private MapView mapView;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TrackOverlay trackOverlay;
    private GeofenceOverlay geofenceOverlay;
    private MapMarkerOverlay markerOverlay;
    private AnchorOverlay anchorOverlay;
    private TapOverlay tapOverlay;
    private TextView geofenceInfo;
    /**
     * Null until the service binding connects, and null again after a disconnect. Every call on it
     * outside onServiceConnected is guarded by a null check, either at the call or in its caller.
     */
    private LocationUpdatesService locationService;
    /**
     * Set from the result of bindService, so onStop unbinds only a binding that was made.
     */
    private boolean bound;
    /**
     * Latest fix from the service broadcast, and null until the first one arrives. While it is
     * null, the my-location button only shows a toast and a dropped anchor goes to the map centre.
     */
    private Location lastLocation;
    private PremiumManager premiumManager;
    private BillingManager billingManager;
    /**
     * Stays false until PremiumManager reports either the purchases or that billing is
     * unavailable. Until then onResume leaves the drawer switches as they were stored.
     */
    private boolean premiumKnown;
    private TutorialPrompts tutorialPrompts;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocationBinder, which returns the running service
            // instance.
            locationService = ((LocationUpdatesService.LocationBinder) binder).getService();
            // The geofence overlay was built in onCreate, before any connection existed, so it
            // gets the service only here.
            geofenceOverlay.setLocationService(locationService);
            locationService.requestLocationUpdates();
            GeoPoint anchor = GeofenceStore.getAnchorLocation();
            // After a rebind with an anchor already set, the service gets the geofence again. Both
            // the flag and a stored anchor are needed for this.
            if (prefs.getBoolean("is_geofence_set", false) && anchor != null) {
                handGeofenceToService(anchor);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Code that runs after this sees null and leaves the service alone until a new
            // connection arrives.
            locationService = null;
        }
    };

    /**
     * Gets every processed fix from the service, with the alarm state in its extras.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a location is ignored, so the last fix and the circle colour
            // stay as they were.
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            if (location == null) {
                return;
            }
            lastLocation = location;
            // The alarm state travels in the location's extras under isAlarm. Missing extras count
            // as no alarm, so the circle goes back to green.
            boolean alarm = location.getExtras() != null && location.getExtras().getBoolean("isAlarm", false);
            setCircleAlarmColor(alarm);
            anchorOverlay.updateLocation(location);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BrinotorMobileServices.init(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // This toggle subclass adds one tutorial prompt per opening of the drawer, on top of the
        // usual toolbar toggle behaviour.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                showNextDrawerPrompt();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // Makes the toolbar icon match whether the drawer is open or closed now.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        geofenceInfo = findViewById(R.id.textView_geofence_info);

        mapView = findViewById(R.id.mapview);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(17);
        // The tile source is set from the stored layer index before any overlay is added.
        applyMapLayer();

        trackOverlay = new TrackOverlay(Color.rgb(21, 101, 192), this);
        geofenceOverlay = newGeofenceOverlay();
        markerOverlay = new MapMarkerOverlay(this, getResources().getDrawable(R.drawable.ic_anchor_marker), mapView);
        anchorOverlay = new AnchorOverlay(this, mapView);
        tapOverlay = new TapOverlay(this, this);
        // history_to_load_list is stored as a string, the way list preferences store their values,
        // so it is parsed here. The default value is "1".
        trackOverlay.loadTrack(mapView, Integer.parseInt(prefs.getString("history_to_load_list", "1")));
        trackOverlay.pruneOldPoints();

        new ChartInventoryChecker(false).checkInventory();
        // This runs before the service binds in onStart, so it restores only the map side.
        // onServiceConnected hands the same anchor to the service.
        restoreGeofence();
        setupButtons();
        setupDrawerItems();
        // The listener stays registered from here until onDestroy, so radius changes redraw the
        // markers even while the activity is stopped.
        prefs.registerOnSharedPreferenceChangeListener(this);

        premiumManager = new PremiumManager(this);
        // BillingManager starts connecting at once, so updatePremiumStatus or notifyAcquireDialog
        // can arrive at any later point in the lifecycle.
        billingManager = new BillingManager(this, premiumManager.getPurchaseListener());

        AppRater.checkAndShowRater(this);
        tutorialPrompts = new TutorialPrompts(this);
        // The flag is written before the prompt is posted. The anchor prompt therefore appears on
        // the first launch only, even if the activity is recreated before the prompt runs.
        if (!prefs.getBoolean("tutorial_shown", false)) {
            prefs.edit().putBoolean("tutorial_shown", true).apply();
            // Posting through the map view delays the prompt until the map view is attached and
            // onCreate has returned.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    tutorialPrompts.showAnchorPrompt();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered while the activity is started and unregistered in onStop, so no fixes reach a
        // stopped activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
        // BIND_AUTO_CREATE creates the service if it is not running. If binding fails, bindService
        // returns false and bound stays false.
        bound = bindService(new Intent(this, LocationUpdatesService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt at every resume, including the first resume after onCreate.
        loadOverlays();
        showDefaultRadius();
        // The gate is skipped until premium status is known, so stored switches are not turned off
        // on the basis of an unknown state.
        if (premiumKnown) {
            applyPremiumGate();
        }
        // load_track is a one-shot request set elsewhere. It is cleared before the reload so the
        // reload runs only once.
        if (prefs.getBoolean("load_track", false)) {
            prefs.edit().putBoolean("load_track", false).apply();
            trackOverlay.reset();
            // The track is reset before it is reloaded with the current history setting.
            trackOverlay.loadTrack(mapView, Integer.parseInt(prefs.getString("history_to_load_list", "1")));
        }
        // Another one-shot flag, cleared before the dialog is shown. The dialog goes through the
        // framework fragment manager, matching the android.app.DialogFragment style it is given.
        if (prefs.getBoolean("brinotor_user_login", false)) {
            prefs.edit().putBoolean("brinotor_user_login", false).apply();
            LoginDialogFragment login = new LoginDialogFragment();
            login.setStyle(android.app.DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
            login.show(getFragmentManager(), "login");
        }
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart in reverse, and all of it happens before super.onStop.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Runs at each resume, so charts chosen in ChartChooserActivity and changed settings show.
     * Rebuilds the overlay list in its fixed order: the chart layer, the track (at
     * JalvoNoApp.getTrackOverlayIndex()), geofence, markers, position, crosshair and taps.
     */
    private void loadOverlays() {
        // The map's live overlay list, so the changes below alter what gets drawn.
        List<Overlay> overlays = mapView.getOverlays();
        if (!overlays.isEmpty()) {
            // Whatever the previous rebuild placed first gets onDetach before the whole list is
            // cleared.
            overlays.get(0).onDetach(mapView);
        }
        overlays.clear();
        // The loader adds the chart layer itself, ahead of the fixed overlays that are added next.
        new ChartLayerLoader(mapView, chosenCharts()).addToMap();
        overlays.add(trackOverlay);
        overlays.add(geofenceOverlay);
        overlays.add(markerOverlay);
        overlays.add(anchorOverlay);
        // A new crosshair overlay is created at every rebuild. The other overlays are kept and
        // added again.
        overlays.add(new CrosshairScaleOverlay(this));
        overlays.add(tapOverlay);
        mapView.invalidate();
    }

    /**
     * The chosen mbtiles charts, and the chosen sgtiles charts that the chart database says are
     * owned.
     */
    private ArrayList<String> chosenCharts() {
        ArrayList<String> charts = new ArrayList<>();
        // The value is a comma-separated list of names. For example, "a.mbtiles,,b.mbtiles" gives
        // a.mbtiles and b.mbtiles, because empty pieces are skipped.
        for (String name : prefs.getString("loaded_mbtiles_charts", "").split(",")) {
            if (name.length() > 0) charts.add(name);
        }
        ChartDatabase chartDatabase = new ChartDatabase(false);
        for (String name : prefs.getString("loaded_sgtiles_charts", "").split(",")) {
            // Ownership is checked on the name without its .sgtiles suffix, matched
            // case-insensitively, so Harbor.SGTILES is checked as Harbor. Charts that are listed
            // but not owned are left out.
            if (name.length() > 0 && chartDatabase.isOwned(name.replaceFirst("(?i)\\.sgtiles$", ""))) {
                charts.add(name);
            }
        }
        return charts;
    }

    private void applyMapLayer() {
        // Index 1 selects USGS_SAT. Any other value, including the default 0, selects MAPNIK.
        mapView.setTileSource(prefs.getInt("map_layer_index", 0) == 1 ? TileSourceFactory.USGS_SAT : TileSourceFactory.MAPNIK);
    }

    private void setupButtons() {
        findViewById(R.id.fab_anchor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAnchorButton();
            }
        });
        findViewById(R.id.fab_mylocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastLocation != null) {
                    mapView.getController().setCenter(new GeoPoint(lastLocation));
                } else {
                    Toast.makeText(MainActivity.this, R.string.toast_no_location, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.fab_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two layers: 1 becomes 0, and any other stored value becomes
                // 1.
                int layer = prefs.getInt("map_layer_index", 0) == 1 ? 0 : 1;
                // satellite_view mirrors the index for other readers of that key. The new index is
                // already in the preferences when applyMapLayer reads it.
                prefs.edit().putInt("map_layer_index", layer).putBoolean("satellite_view", layer == 1).commit();
                applyMapLayer();
                mapView.invalidate();
            }
        });
    }

    /**
     * First press drops the anchor, the second starts the watch, the third lifts the anchor. During
     * an alarm a press only stops the alarm.
     */
    private void onAnchorButton() {
        // Stopping an alarm takes priority and needs a connected service. With no service, a press
        // goes on to the anchor steps even if an alarm flag is set. For example, with an anchor
        // set, is_monitoring false and no alarm, a press starts the watch.
        if (locationService != null && (locationService.isAlarmActive()
                || prefs.getBoolean("alarm_ringing", false) || prefs.getBoolean("gps_lost_alarm_ringing", false))) {
            locationService.stopAlarms();
            // This clears the service flag that the first check reads. The circle goes back to
            // green at once, without waiting for the next broadcast.
            locationService.setAlarmActive(false);
            setCircleAlarmColor(false);
        } else if (!prefs.getBoolean("is_geofence_set", false)) {
            // Drops the anchor at the last fix, or at the map centre when no fix has arrived yet.
            dropAnchor(lastLocation != null ? new GeoPoint(lastLocation) : new GeoPoint(mapView.getMapCenter().getLatitude(),
                    mapView.getMapCenter().getLongitude()));
        } else if (!prefs.getBoolean("is_monitoring", false)) {
            startWatch();
        } else {
            liftAnchor();
        }
    }

    private void dropAnchor(GeoPoint anchor) {
        // Committed before the overlay and service updates, so the next press and
        // onServiceConnected both see the anchor as set.
        prefs.edit().putBoolean("is_geofence_set", true).commit();
        geofenceOverlay.setEnabled(true);
        geofenceOverlay.updateGeofence(anchor, true);
        showAnchorMarkers(anchor);
        anchorOverlay.setGeofenceCenter(anchor);
        // If the service is not connected yet, onServiceConnected hands the geofence over later,
        // provided is_geofence_set is true and GeofenceStore holds an anchor.
        if (locationService != null) {
            handGeofenceToService(anchor);
        }
        Toast.makeText(this, R.string.toast_anchor_down, Toast.LENGTH_SHORT).show();
        mapView.invalidate();
    }

    private void startWatch() {
        prefs.edit().putBoolean("is_monitoring", true).commit();
        // The wake lock is held for the whole watch and released in liftAnchor.
        JalvoNoApp.acquireWakeLock();
        if (locationService != null) {
            // The geofence is handed over again before monitoring starts, so the service watches
            // the current radius and shape.
            handGeofenceToService(GeofenceStore.getAnchorLocation());
            // Both flags are reset to false before monitoring is switched on, which happens last.
            locationService.setStrategyApplied(false);
            locationService.setSmsBlocked(false);
            locationService.setMonitoring(true);
        }
        Toast.makeText(this, R.string.toast_watch_on, Toast.LENGTH_SHORT).show();
        mapView.invalidate();
    }

    /**
     * Gives the service the anchor, the radius in NM and the circle or hexagon. The service reads
     * is_monitoring itself, so a running watch keeps its alarm history.
     */
    private void handGeofenceToService(GeoPoint anchor) {
        // The shape is read at every hand-over. Through onGeofenceShapeChanged, this is how a
        // change of shape reaches the service. Callers check locationService for null first.
        boolean hexagon = prefs.getBoolean("geofence_polygon", false);
        locationService.setAnchorLocation(anchor);
        // The overlay's radius is in metres and is converted by GeoUtils.fromMeters before the
        // service gets it.
        locationService.setGeofenceRadius(GeoUtils.fromMeters(geofenceOverlay.getRadius()));
        locationService.setUseCircle(!hexagon);
        // A circle geofence sends a null polygon. The hexagon is built again from the current
        // anchor and radius at every hand-over.
        locationService.setPolygon(hexagon ? hexagon(anchor) : null);
    }

    private void liftAnchor() {
        // Both flags clear in a single commit, so the next press drops a new anchor.
        prefs.edit().putBoolean("is_monitoring", false).putBoolean("is_geofence_set", false).commit();
        // Releases the wake lock taken by startWatch or restoreGeofence.
        JalvoNoApp.releaseWakeLock();
        if (locationService != null) {
            locationService.setMonitoring(false);
            locationService.setAnchorLocation(null);
        }
        // The stored anchor is cleared too, so after a restart restoreGeofence and
        // onServiceConnected find nothing to restore.
        GeofenceStore.setAnchorLocation(null);
        // A fresh overlay drops the old resize handle, so no touch changes the radius and the next
        // anchor has only its own handle.
        List<Overlay> overlays = mapView.getOverlays();
        // set puts the new overlay at the old one's index, so the draw order stays the same.
        int index = overlays.indexOf(geofenceOverlay);
        geofenceOverlay = newGeofenceOverlay();
        overlays.set(index, geofenceOverlay);
        markerOverlay.clearMarkers();
        geofenceInfo.setVisibility(View.INVISIBLE);
        setCircleAlarmColor(false);
        Toast.makeText(this, R.string.toast_watch_off, Toast.LENGTH_SHORT).show();
        mapView.invalidate();
    }

    private GeofenceOverlay newGeofenceOverlay() {
        // Gets the service as it stands when the overlay is created, which is null before the
        // first connection.
        return new GeofenceOverlay(this, getResources().getDrawable(R.drawable.ic_geofence_green), mapView, locationService);
    }

    /**
     * Brings back the geofence (and the watch's screen lock) kept from an earlier run.
     */
    private void restoreGeofence() {
        GeoPoint anchor = GeofenceStore.getAnchorLocation();
        // Both the flag and a stored anchor are required. If either is missing, the map shows no
        // geofence.
        if (!prefs.getBoolean("is_geofence_set", false) || anchor == null) {
            return;
        }
        geofenceOverlay.setEnabled(true);
        geofenceOverlay.updateGeofence(anchor, false);
        showAnchorMarkers(anchor);
        anchorOverlay.setGeofenceCenter(anchor);
        mapView.getController().setCenter(anchor);
        // A watch that was running before the activity was recreated takes the wake lock again,
        // matching the release in liftAnchor.
        if (prefs.getBoolean("is_monitoring", false)) {
            JalvoNoApp.acquireWakeLock();
        }
    }

    /**
     * The six corners of the hexagon geofence, at the geofence radius around the anchor.
     */
    private Polygon hexagon(GeoPoint anchor) {
        Polygon polygon = new Polygon();
        // Bearings 0, 60, 120, 180, 240 and 300 give six corners, each at the converted radius.
        // The first corner is not repeated at the end.
        for (int bearing = 0; bearing < 360; bearing += 60) {
            polygon.addPoint(GeoUtils.destinationPoint(anchor, bearing, GeoUtils.fromMeters(geofenceOverlay.getRadius())));
        }
        return polygon;
    }

    /**
     * Marks the anchor, and in hexagon mode the six corners.
     */
    private void showAnchorMarkers(GeoPoint anchor) {
        markerOverlay.setSingleMarker(anchor);
        if (prefs.getBoolean("geofence_polygon", false)) {
            List<GeoPoint> corners = hexagon(anchor).getPoints();
            for (int i = 0; i < corners.size(); i++) {
                // The fourth argument, i * 60, equals that corner's bearing in hexagon(). For
                // example, i = 2 gives 120.
                markerOverlay.addMarker(corners.get(i), "", "", i * 60, 1);
            }
        }
        mapView.invalidate();
    }

    /**
     * Red during an alarm and green otherwise. Called from broadcasts, the alarm-stop press and
     * liftAnchor.
     */
    private void setCircleAlarmColor(boolean alarm) {
        if (alarm) {
            geofenceOverlay.setCircleColor(255, 0, 0);
        } else {
            geofenceOverlay.setCircleColor(100, 221, 23);
        }
        mapView.invalidate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A radius stored after a drag redraws the hexagon corners around the anchor.
        if ("geofence_radius".equals(key) && prefs.getBoolean("is_geofence_set", false)
                && GeofenceStore.getAnchorLocation() != null) {
            showAnchorMarkers(GeofenceStore.getAnchorLocation());
        }
    }

    @Override
    public boolean onSingleTap(IGeoPoint p) {
        // Returning false leaves single taps unhandled here.
        return false;
    }

    @Override
    public boolean onLongPress(IGeoPoint p) {
        // With an anchor already set, the long press is not consumed. Otherwise it drops the
        // anchor at the pressed point, which is a second way to take the first step of the button.
        if (prefs.getBoolean("is_geofence_set", false)) {
            return false;
        }
        dropAnchor(new GeoPoint(p.getLatitude(), p.getLongitude()));
        return true;
    }

    private CompoundButton actionSwitch(int itemId) {
        // The switch rows of the drawer carry their switches as action views, and each one is cast
        // to CompoundButton.
        return (CompoundButton) MenuItemCompat.getActionView(navigationView.getMenu().findItem(itemId));
    }

    /**
     * Switches of the drawer; the premium ones open the acquire dialog instead of turning on
     * while the user is not premium.
     */
    private void setupDrawerItems() {
        bindSwitch(R.id.nav_play_sound, "play_sound_on_alarm", true, false);
        bindSwitch(R.id.nav_send_sms, "send_sms_on_alarm", false, true);
        bindSwitch(R.id.nav_geofence_polygon, "geofence_polygon", false, true);
        bindSwitch(R.id.nav_monitor_battery, "monitor_battery", false, true);
        View radiusView = MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_default_geofence_radius));
        // Clicks on the radius row's action view open the same dialog as selecting the menu item.
        radiusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDefaultRadius();
            }
        });
    }

    private void bindSwitch(final int itemId, final String key, boolean defaultValue, final boolean premiumFeature) {
        CompoundButton button = actionSwitch(itemId);
        // The starting state comes from the preference. Sound defaults to on and the other
        // switches default to off.
        button.setChecked(prefs.getBoolean(key, defaultValue));
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A premium switch turned on without premium snaps back. setChecked(false) calls
                // this listener again with isChecked false, which stores false, and then the
                // acquire dialog opens.
                if (isChecked && premiumFeature && !premiumManager.isPremium()) {
                    buttonView.setChecked(false);
                    showAcquireDialog();
                    return;
                }
                // Committed before the shape handler runs, because showAnchorMarkers and
                // handGeofenceToService read geofence_polygon from preferences.
                prefs.edit().putBoolean(key, isChecked).commit();
                // The permission is requested only when the switch turns on and permission is not
                // yet granted. The switch stays on while the request is pending.
                if (itemId == R.id.nav_send_sms && isChecked && ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.SEND_SMS}, REQUEST_SMS);
                }
                if (itemId == R.id.nav_geofence_polygon) {
                    onGeofenceShapeChanged();
                }
            }
        });
    }

    private void onGeofenceShapeChanged() {
        GeoPoint anchor = GeofenceStore.getAnchorLocation();
        // Without an anchor, only the preference changes. The next dropAnchor or startWatch uses
        // the new shape.
        if (!prefs.getBoolean("is_geofence_set", false) || anchor == null) {
            return;
        }
        showAnchorMarkers(anchor);
        if (locationService != null) {
            handGeofenceToService(anchor);
        }
    }

    private boolean feet() {
        // distance_unit_list is a string preference. A value of 1 selects feet, and any other
        // value selects metres.
        return Integer.parseInt(prefs.getString("distance_unit_list", "0")) == 1;
    }

    private void showDefaultRadius() {
        TextView radiusText = MenuItemCompat.getActionView(navigationView.getMenu()
                .findItem(R.id.nav_default_geofence_radius)).findViewById(R.id.tv_set_default_radius);
        // Stored in metres with a default of 20. In feet mode the value is rounded to whole feet
        // for display.
        int meters = prefs.getInt("default_geofence_radius", 20);
        radiusText.setText(feet()
                ? Math.round(GeoUtils.metersToFeet(meters)) + getString(R.string.distance_unit_feet_short)
                : meters + getString(R.string.distance_unit_meters_short));
    }

    /**
     * Asks for the default radius as a whole number of metres, or of feet with distance unit 1,
     * and stores it in metres. An empty or non-numeric entry changes nothing.
     */
    private void askDefaultRadius() {
        final EditText input = new EditText(this);
        // The number input type allows digits only, so no sign or decimal point can be typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_default_radius_title)
                .setMessage(feet() ? R.string.dialog_default_radius_feet : R.string.dialog_default_radius_meters)
                .setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int value;
                        try {
                            // A string of digits too long for an int also throws here and is
                            // ignored.
                            value = Integer.parseInt(input.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Feet are converted with 0.3048 and rounded. For example, 66 ft gives
                        // 20.1168, which is stored as 20 m.
                        int meters = feet() ? (int) Math.round(value * 0.3048) : value;
                        prefs.edit().putInt("default_geofence_radius", meters).commit();
                        // The drawer label is updated at once, in the current unit.
                        showDefaultRadius();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void showNextDrawerPrompt() {
        // Walks the list in order and shows the first prompt not yet flagged. For example, after
        // radius and hexagon have been shown, the next opening shows sms. Once all five are
        // flagged, openings show nothing.
        for (String prompt : DRAWER_PROMPTS) {
            String key = "prompt_" + prompt + "_shown";
            if (prefs.getBoolean(key, false)) {
                continue;
            }
            // Flagged before it is shown, so a prompt that is dismissed or interrupted does not
            // come back.
            prefs.edit().putBoolean(key, true).apply();
            switch (prompt) {
                case "radius":
                    tutorialPrompts.showRadiusPrompt();
                    break;
                case "hexagon":
                    tutorialPrompts.showHexagonPrompt();
                    break;
                case "sms":
                    tutorialPrompts.showSmsPrompt();
                    break;
                case "sound":
                    tutorialPrompts.showSoundPrompt();
                    break;
                // The default branch covers battery, the last entry in the list.
                default:
                    tutorialPrompts.showBatteryPrompt();
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_default_geofence_radius) {
            // Returns without closing the drawer, so the dialog opens over it.
            askDefaultRadius();
            return true;
        } else if (id == R.id.nav_premium_subscribe) {
            showAcquireDialog();
        } else if (id == R.id.nav_charts) {
            // The map centre is passed to the chooser as extras.
            IGeoPoint center = mapView.getMapCenter();
            Intent intent = new Intent(this, ChartChooserActivity.class);
            intent.putExtra("centerLat", center.getLatitude());
            intent.putExtra("centerLon", center.getLongitude());
            startActivityForResult(intent, REQUEST_CHARTS);
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == R.id.nav_contact_us) {
            startActivity(new Intent(this, ContactUsActivity.class));
        } else {
            // The switch rows act through their switches.
            return false;
        }
        // Every other handled item closes the drawer before returning true.
        drawerLayout.closeDrawers();
        return true;
    }

    private void showAcquireDialog() {
        // Repeated taps do not stack a second dialog while one with this tag exists.
        if (getSupportFragmentManager().findFragmentByTag(ACQUIRE_TAG) == null) {
            new AcquireFragment().show(getSupportFragmentManager(), ACQUIRE_TAG);
        }
    }

    /**
     * Turns the premium switches off while the user is not premium.
     */
    private void applyPremiumGate() {
        boolean premium = premiumManager.isPremium();
        // The subscribe item is visible only to users who are not premium.
        navigationView.getMenu().findItem(R.id.nav_premium_subscribe).setVisible(!premium);
        if (!premium) {
            actionSwitch(R.id.nav_send_sms).setChecked(false);
            actionSwitch(R.id.nav_geofence_polygon).setChecked(false);
            actionSwitch(R.id.nav_monitor_battery).setChecked(false);
            // The preferences are written directly as well, because setChecked does not call the
            // listener of a switch that is already off.
            prefs.edit().putBoolean("send_sms_on_alarm", false).putBoolean("geofence_polygon", false)
                    .putBoolean("monitor_battery", false).commit();
            // A hexagon geofence set while premium was active falls back to a circle, both in the
            // markers and in the service.
            onGeofenceShapeChanged();
        }
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * Called by PremiumManager once the purchases are loaded.
     */
    public void updatePremiumStatus() {
        // From now on onResume applies the gate as well.
        premiumKnown = true;
        applyPremiumGate();
    }

    /**
     * Called by PremiumManager for a purchase that is not acknowledged yet.
     */
    public void onPurchaseUpdated(Purchase purchase) {
        // The acknowledgement runs in BillingManager, which only logs its result.
        billingManager.acknowledgePurchase(purchase);
    }

    /**
     * Called by PremiumManager when billing is unavailable: nothing is premium, and an open acquire
     * dialog gets no products.
     */
    public void notifyAcquireDialog() {
        // Marked as known, so the gate runs now and at later resumes, turning the premium switches
        // off.
        premiumKnown = true;
        applyPremiumGate();
        // The toast appears only while an acquire dialog is open.
        if (getSupportFragmentManager().findFragmentByTag(ACQUIRE_TAG) != null) {
            Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
        }
    }
}
