/*
 * Holds the ordered corners of a closed polygon, which the map screen uses for the hexagon
 * geofence. Corners are only ever appended, never removed, and null corners are refused, so every
 * stored corner is a GeoPoint.
 */
package com.jalvono.anchoralarm;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A closed polygon given by its corners in order. The last corner joins the first, so the
 * first corner is not repeated at the end.
 */
public class Polygon {
    /**
     * Insertion order is the corner order, and duplicate corners are kept as given.
     */
    private final List<GeoPoint> points = new ArrayList<GeoPoint>();

    public Polygon() {
    }

    /**
     * Appends a corner after the current last one.
     *
     * @throws IllegalArgumentException when point is null
     */
    public void addPoint(GeoPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null");
        }
        points.add(point);
    }

    /**
     * Returns the corners in order as a read-only view; later addPoint calls show through.
     */
    public List<GeoPoint> getPoints() {
        return Collections.unmodifiableList(points);
    }

    /** Number of corners. */
    public int size() {
        return points.size();
    }

    /**
     * Lists the corners as (latitude, longitude) pairs, e.g. "Polygon[(1.000000, 2.000000), ...]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Polygon[");
        for (int i = 0; i < points.size(); i++) {
            GeoPoint p = points.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            // Locale.US keeps the decimal separator a dot whatever the device locale is, and each
            // coordinate gets six decimals.
            sb.append(String.format(Locale.US, "(%.6f, %.6f)", p.getLatitude(), p.getLongitude()));
        }
        return sb.append(']').toString();
    }
}
