// Stand-in for Google Play services' LocationServices entry point: gives a fused location
// client that hands on to android.location.LocationManager (GPS provider). Not the real library.
package com.google.android.gms.location;

import android.content.Context;

/** Entry point to the location client. */
public final class LocationServices {

    private LocationServices() {
    }

    /** A new client bound to the platform location manager of {@code context}. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
