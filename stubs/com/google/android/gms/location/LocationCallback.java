// Stand-in for Google Play services' LocationCallback: receives fixes from the fused location
// client stand-in. Not the real library.
package com.google.android.gms.location;

/** Receives location fixes; override {@link #onLocationResult}. */
public abstract class LocationCallback {

    /** Called with each new fix. */
    public void onLocationResult(LocationResult result) {
    }
}
