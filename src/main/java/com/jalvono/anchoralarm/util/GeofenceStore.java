/*
 * Reads and writes the anchor point and the geofence radius as string preferences of the app-wide
 * context, so they survive restarts. The anchor is set and read as a pair, while the radius can
 * only be written here. Every write ends with commit, which blocks until the values are stored.
 */
package com.jalvono.anchoralarm.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvono.anchoralarm.JalvoNoApp;

import org.osmdroid.util.GeoPoint;

/**
 * Keeps the anchor position and geofence radius in the app's default shared preferences. The
 * values are stored as strings and written synchronously with commit.
 */
public class GeofenceStore {
    private static final String KEY_ANCHOR_LATITUDE = "anchor_latitude";
    private static final String KEY_ANCHOR_LONGITUDE = "anchor_longitude";
    private static final String KEY_GEOFENCE_RADIUS = "geofence_radius";

    /**
     * Stores the anchor position; null removes it.
     */
    public static void setAnchorLocation(GeoPoint p) {
        SharedPreferences.Editor editor = preferences().edit();
        if (p == null) {
            editor.remove(KEY_ANCHOR_LATITUDE);
            editor.remove(KEY_ANCHOR_LONGITUDE);
        } else {
            // String.valueOf keeps full double precision, and Double.parseDouble reads it back
            // exactly.
            editor.putString(KEY_ANCHOR_LATITUDE, String.valueOf(p.getLatitude()));
            editor.putString(KEY_ANCHOR_LONGITUDE, String.valueOf(p.getLongitude()));
        }
        // Both keys go into one editor commit, so latitude and longitude change together.
        editor.commit();
    }

    /**
     * Returns the stored anchor position, or null when none is stored or a stored value is not a
     * number.
     */
    public static GeoPoint getAnchorLocation() {
        SharedPreferences prefs = preferences();
        String latitude = prefs.getString(KEY_ANCHOR_LATITUDE, null);
        String longitude = prefs.getString(KEY_ANCHOR_LONGITUDE, null);
        // If either half is missing, there is no anchor.
        if (latitude == null || longitude == null) {
            return null;
        }
        try {
            return new GeoPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores the geofence radius in metres as String.valueOf(meters).
     */
    public static void setRadius(float meters) {
        // Example: 30.5f is stored as "30.5".
        preferences().edit().putString(KEY_GEOFENCE_RADIUS, String.valueOf(meters)).commit();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(JalvoNoApp.getAppContext());
    }
}
