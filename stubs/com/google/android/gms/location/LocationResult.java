// Stand-in for Google Play services' LocationResult: a list of location fixes. Not the real library.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One or more location fixes, oldest first. */
public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** Wraps a copy of {@code locations} (null counts as empty). */
    public static LocationResult create(List<Location> locations) {
        List<Location> copy = locations == null
                ? new ArrayList<Location>() : new ArrayList<>(locations);
        return new LocationResult(Collections.unmodifiableList(copy));
    }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
