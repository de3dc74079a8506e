// Stand-in for Google Play services' LocationRequest: parameters for location updates.
// Not the real library.
package com.google.android.gms.location;

/** Parameters of a location update request. Setters return this for chaining. */
public final class LocationRequest {

    /** The most accurate locations available. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000L;
    private float smallestDisplacement = 0f;

    private LocationRequest() {
    }

    /** A request with default values (interval 1 h, no displacement). */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Desired interval between fixes in milliseconds (not negative). */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval < 0: " + millis);
        }
        interval = millis;
        return this;
    }

    /** Fastest interval the app can handle; only the GPS provider is used, so it changes nothing. */
    public LocationRequest setFastestInterval(long millis) {
        // Unlike Play services, which throttles delivery to this rate and rejects a negative
        // value, this stub drops the argument.
        return this;
    }

    /** Accuracy/power priority; only the GPS provider is used, so it changes nothing. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** Minimum distance in metres between fixes (not negative). */
    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("smallest displacement < 0: " + meters);
        }
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
