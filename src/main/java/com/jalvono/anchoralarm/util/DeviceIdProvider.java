/*
 * Gives the same UUID on every call. It is derived from the platform ANDROID_ID when that value is
 * present, non-empty and not the known shared value; otherwise it comes from a random UUID created
 * once and saved in the default shared preferences.
 */
package com.jalvono.anchoralarm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Gives a stable UUID for this device. It is derived from ANDROID_ID when that is usable;
 * otherwise a random UUID is made once and kept in the default shared preferences.
 */
public class DeviceIdProvider {
    private static final String PREF_DEVICE_UUID = "device_uuid";
    /** ANDROID_ID shared by many devices of an early Android release. */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns the device UUID: a name-based UUID of ANDROID_ID, or the stored random UUID.
     */
    public UUID getDeviceUuid() {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty() && !BROKEN_ANDROID_ID.equals(androidId)) {
            // nameUUIDFromBytes gives a version-3 (MD5) UUID, so the same ANDROID_ID always maps
            // to the same UUID.
            return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
        }

        // The class lock makes read-or-create a single step within this process, so two threads
        // cannot each store a different random UUID.
        synchronized (DeviceIdProvider.class) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String stored = prefs.getString(PREF_DEVICE_UUID, null);
            if (stored != null) {
                try {
                    return UUID.fromString(stored);
                } catch (IllegalArgumentException e) {
                    // An unreadable value is replaced below.
                }
            }
            UUID uuid = UUID.randomUUID();
            // commit writes synchronously, so the value is saved before it is returned.
            prefs.edit().putString(PREF_DEVICE_UUID, uuid.toString()).commit();
            return uuid;
        }
    }
}
