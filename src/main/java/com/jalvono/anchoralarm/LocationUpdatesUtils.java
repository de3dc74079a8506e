/*
 * Reads and writes one boolean flag in the app's default shared preferences. Each call looks up
 * the preferences again, so the class itself holds no state and needs no set-up before use.
 */
package com.jalvono.anchoralarm;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers in the default shared preferences whether location updates were requested, so the
 * service and activities agree after a restart.
 */
public class LocationUpdatesUtils {
    /**
     * Both methods read and write this same key. A reader that used any other key would always get
     * the default, false.
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    /**
     * Returns true when location updates were last marked as requested; false when never set.
     */
    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    /**
     * Stores whether location updates are requested. The write is applied in the background.
     */
    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }
}
