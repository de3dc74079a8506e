/*
 * Tells from the connectivity service of the app-wide context whether a network is up. It checks
 * connection state only and sends no request of its own.
 */
package com.jalvono.anchoralarm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvono.anchoralarm.JalvoNoApp;

/**
 * Checks whether a Brinotor login can be attempted.
 */
public class BrinotorLoginChecker {

    /**
     * True when there is an active network and it is connected. False when the app context or
     * connectivity service is not available.
     */
    public static boolean isOnline() {
        Context context = JalvoNoApp.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected network is not proof that any server can be reached.
        return info != null && info.isConnected();
    }
}
