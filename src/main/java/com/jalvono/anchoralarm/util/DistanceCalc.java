/*
 * Geometry against a polygon: an inside test by ray casting and a distance to the outline, both
 * worked in coordinates relative to the test point. The distance uses a flat projection in metres
 * around the point, then GeoUtils converts it to nautical miles. That projection grows less
 * accurate as corners lie farther from the point.
 */
package com.jalvono.anchoralarm.util;

import com.jalvono.anchoralarm.Polygon;

import org.osmdroid.util.GeoPoint;

import java.util.List;

/**
 * Point-in-polygon test and distance from a point to a polygon outline. Longitude differences
 * are taken relative to the point and wrapped to -180..180, so polygons across the 180th
 * meridian work too.
 */
public class DistanceCalc {

    /** Mean earth radius in metres, as in GeoUtils. */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    /**
     * Ray casting in latitude/longitude. Returns false for a null polygon or one with fewer than
     * three corners. Points exactly on an edge may fall either way.
     */
    public static boolean isInsidePolygon(Polygon polygon, double lat, double lon) {
        if (polygon == null || polygon.size() < 3) {
            return false;
        }
        List<GeoPoint> points = polygon.getPoints();
        int n = points.size();
        boolean inside = false;
        // The test point is the origin; x is the wrapped longitude offset, y the latitude.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = wrapLongitude(points.get(i).getLongitude() - lon);
            double yi = points.get(i).getLatitude() - lat;
            double xj = wrapLongitude(points.get(j).getLongitude() - lon);
            double yj = points.get(j).getLatitude() - lat;
            // Only edges that straddle the point's latitude can cross the ray. Using > 0 on both
            // ends means a corner lying exactly on the ray is counted through only one of its two
            // edges.
            if ((yi > 0) != (yj > 0)) {
                // x where the edge crosses the horizontal line through the point
                double xCross = xi + (0 - yi) * (xj - xi) / (yj - yi);
                // The ray runs east (positive x), and each crossing east of the point flips the
                // parity. Example: a square of corners at ±1 around the point is crossed once, at
                // x = 1, so the point is inside.
                if (xCross > 0) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * Shortest distance in nautical miles from the point to the polygon's edges, including the
     * closing edge, whether the point is inside or outside. Uses a local equirectangular
     * projection in metres around the point. One corner gives the distance to it; a null or empty
     * polygon gives Double.MAX_VALUE.
     */
    public static double distanceToPolygon(Polygon polygon, double lat, double lon) {
        if (polygon == null || polygon.size() == 0) {
            return Double.MAX_VALUE;
        }
        List<GeoPoint> points = polygon.getPoints();
        int n = points.size();
        // The mean radius gives about 111195 m per degree of latitude; the longitude scale shrinks
        // with cos(lat) and is half of that at 60°.
        double metersPerDegreeLat = EARTH_RADIUS_METERS * Math.PI / 180.0;
        double metersPerDegreeLon = metersPerDegreeLat * Math.cos(Math.toRadians(lat));

        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = wrapLongitude(points.get(i).getLongitude() - lon) * metersPerDegreeLon;
            ys[i] = (points.get(i).getLatitude() - lat) * metersPerDegreeLat;
        }

        // Any corner's distance is an upper bound to start from; for a single corner, the loop's
        // zero-length segment gives the same value.
        double best = Math.hypot(xs[0], ys[0]);
        for (int i = 0; i < n; i++) {
            // Wrapping j to 0 at the last corner includes the closing edge.
            int j = (i + 1) % n;
            best = Math.min(best, distanceToSegment(xs[i], ys[i], xs[j], ys[j]));
        }
        return GeoUtils.toNauticalMiles(best);
    }

    /**
     * Distance from the origin to the segment (x1, y1)-(x2, y2).
     */
    private static double distanceToSegment(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSquared = dx * dx + dy * dy;
        // A zero length means both ends coincide, as with repeated corners or a polygon of one
        // corner.
        if (lengthSquared == 0) {
            return Math.hypot(x1, y1);
        }
        // Parameter of the origin's projection on the line, clamped to the segment
        double t = -(x1 * dx + y1 * dy) / lengthSquared;
        // Clamping sends a projection beyond either end to that end's corner.
        t = Math.max(0.0, Math.min(1.0, t));
        return Math.hypot(x1 + t * dx, y1 + t * dy);
    }

    /**
     * Wraps a longitude difference in degrees to -180..180.
     */
    private static double wrapLongitude(double degrees) {
        // Example: 350 gives (530 % 360) - 180 = -10. Java's % keeps the sign of the dividend, so
        // negative results are moved up by 360; for example, -350 gives -170 + 360 - 180 = 10.
        double d = (degrees + 180.0) % 360.0;
        if (d < 0) {
            d += 360.0;
        }
        return d - 180.0;
    }
}
