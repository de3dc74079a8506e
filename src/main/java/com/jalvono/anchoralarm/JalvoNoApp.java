/*
 * Application subclass that captures the application context and default preferences at startup
 * and exposes them and fixed app constants through static methods. Helpers that use the context
 * work only after onCreate has set it. One wake lock is kept in a static field: acquireWakeLock
 * fills it and releaseWakeLock releases and clears it. Product ids are built from the subscription
 * SKUs followed by the lifetime SKUs.
 */
package com.jalvono.anchoralarm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;

public class JalvoNoApp extends Application {
    private static Context context;
    private static SharedPreferences preferences;

    /**
     * Name of the package
     */
    private static String storedPackageName;

    private static final String TAG = JalvoNoApp.class.getSimpleName();
    private static PowerManager.WakeLock wakeLock = null;
    private static String[] subscriptionSkus = {"premium_1m_aa", "premium_1y_aa"};
    private static String[] lifetimeSkus = {"premium_lifetime"};
    /**
     * MainActivity adds the chart layer (one overlay per ChartLayerLoader.addToMap) first, then the
     * TrackOverlay, so the track is always at this index of the map's overlay list.
     */
    private static final int TRACK_OVERLAY_INDEX = 1;


    /**
     * Each call stores a new lock in the shared field; the screen stays on, possibly dimmed, until
     * releaseWakeLock.
     */
    public static void acquireWakeLock(){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wakeLock.acquire();
    }

    public static File getStorageDir() {
        // Apps targeting Q or lower get the shared external storage root; higher targets get the
        // app-specific external files directory.
        if (context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.Q)
            return Environment.getExternalStorageDirectory();
        else return context.getExternalFilesDir(null);
    }

    public static Context getAppContext() {
        return JalvoNoApp.context;
    }

    /**
     * Returns the stored array itself, so a caller's writes change the SKUs seen by later calls.
     */
    public static String[] getLifetimeSkus() {
        return lifetimeSkus;
    }

    /**
     * Subscription SKUs first, then lifetime SKUs.
     */
    public static String[] getProductIds() {
        // copyOf gives a length-3 array ["premium_1m_aa", "premium_1y_aa", null], and arraycopy
        // fills index 2 with "premium_lifetime".
        String[] ids = Arrays.copyOf(subscriptionSkus, subscriptionSkus.length + lifetimeSkus.length);
        System.arraycopy(lifetimeSkus, 0, ids, subscriptionSkus.length, lifetimeSkus.length);
        return ids;
    }

    public static int getTrackOverlayIndex() {
        return TRACK_OVERLAY_INDEX;
    }

    public static String getStoredPackageName(){
        return storedPackageName;
    }

    /**
     * Get the data version number
     * @return the data version number
     */
    public static int getDataVersion(){ return 5;}

    public static String[] getSubscriptionSkus() {
        return subscriptionSkus;
    }

    public static void releaseWakeLock(){
        if(wakeLock != null){
            // Releasing an unheld lock throws, hence the isHeld check; clearing the field
            // afterwards makes a second call do nothing.
            if(wakeLock.isHeld())wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because the static helpers read this context.
        JalvoNoApp.context = getApplicationContext();
        JalvoNoApp.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        JalvoNoApp.preferences.edit();

        storedPackageName = JalvoNoApp.context.getPackageName();
    }

}
