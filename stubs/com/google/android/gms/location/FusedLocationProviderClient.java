// Stand-in for Google Play services' fused location provider: hands on to
// android.location.LocationManager (GPS provider). Not the real library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Location client backed by the platform {@link LocationManager#GPS_PROVIDER}. Calls made without
 * location permission throw {@link SecurityException} to the caller.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known GPS fix (result may be null). */
    public Task<Location> getLastLocation() {
        // Reads only the GPS provider and returns a task that is already complete, unlike Google
        // Play services, whose fused client combines several location sources and completes its
        // task asynchronously.
        return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /**
     * Registers {@code callback} for GPS fixes using the request's interval and smallest
     * displacement. A callback registered before is replaced. Fixes are delivered on
     * {@code looper} (the calling thread's looper when null).
     */
    public Task<Void> requestLocationUpdates(LocationRequest request,
            final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix arrives alone in its own result, while the Play services client can
                // batch several fixes into one result.
                callback.onLocationResult(
                        LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationListener previous;
        synchronized (listeners) {
            previous = listeners.remove(callback);
        }
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), request.getSmallestDisplacement(), listener, looper);
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    /** Stops the updates registered for {@code callback}; does nothing if there are none. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
