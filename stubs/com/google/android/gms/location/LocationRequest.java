// Stand-in for Google Play services' LocationRequest: parameters for location updates.
// Not the real library.
package com.google.android.gms.location;

/** Parameters of a location update request. Setters return this for chaining. */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = 10 * 60 * 1000L;
    private int priority = PRIORITY_HIGH_ACCURACY;
    private float smallestDisplacement = 0f;

    private LocationRequest() {
    }

    /** A request with default values (interval 1 h, fastest interval 10 min, no displacement). */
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

    /** Fastest interval the app can handle in milliseconds (not negative). */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("fastest interval < 0: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    /** Accuracy/power priority, e.g. {@link #PRIORITY_HIGH_ACCURACY}. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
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

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
