/*
 * Looks up a string resource by its name in the app's stored package and returns its text, or ""
 * if the lookup throws.
 */
package com.jalvono.anchoralarm.util;

import android.util.Log;

import com.jalvono.anchoralarm.JalvoNoApp;

public class StringResources {
    private static final String TAG = "i";

    public static String getStringByName(String name) {
        try {
            // An unknown name gives identifier 0, so getString throws and the catch returns the
            // empty string.
            int resource = JalvoNoApp.getAppContext().getResources().getIdentifier(name, "string", JalvoNoApp.getStoredPackageName());
            return JalvoNoApp.getAppContext().getString(resource);
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
            return "";
        }
    }
}
