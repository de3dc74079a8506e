/*
 * Spherical navigation math and unit conversions. It covers haversine distance, initial bearing,
 * and the destination reached from a start, bearing and distance, all taking degrees, plus
 * conversions among metres, nautical miles, feet and knots. Several public methods are aliases of
 * others and give identical results.
 */
package com.jalvono.anchoralarm.util;

import org.osmdroid.util.GeoPoint;

/**
 * Spherical earth helpers and unit conversions. Distances on the sphere use the mean earth
 * radius; nautical miles are international (1852 m), feet are international (0.3048 m).
 */
public class GeoUtils {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    /** Metres in one nautical mile. */
    private static final double METERS_PER_NAUTICAL_MILE = 1852.0;

    /** Metres in one foot. */
    private static final double METERS_PER_FOOT = 0.3048;

    /**
     * Great-circle distance in metres between two points given in degrees (haversine).
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);

        double sinDPhi = Math.sin(dPhi / 2);
        double sinDLambda = Math.sin(dLambda / 2);
        // a is the haversine of the central angle; c below is that angle in radians, and
        // multiplying it by the radius gives metres.
        double a = sinDPhi * sinDPhi + Math.cos(phi1) * Math.cos(phi2) * sinDLambda * sinDLambda;
        // Rounding can push a a hair above 1 for antipodal points.
        a = Math.min(1.0, Math.max(0.0, a));
        // The atan2 form stays accurate for both very small and near-antipodal distances. Example:
        // one degree of latitude gives about 111195 m, which is 60.04 nm.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_METERS * c;
    }

    /**
     * Initial true bearing in degrees, 0 (inclusive) to 360 (exclusive), from point 1 towards
     * point 2. Identical points give 0.
     */
    public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lon2 - lon1);

        // y and x are the east and north parts of the initial direction; for identical points both
        // are 0, and atan2(0, 0) is 0.
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        // atan2 gives -180..180; adding 360 and taking % 360 maps that to 0..360, so -90 (west)
        // becomes 270.
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
        // (-tiny + 360) % 360 can round to exactly 360.
        return bearing >= 360.0 ? 0.0 : bearing;
    }

    /**
     * Great-circle distance in nautical miles between two points given in degrees.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return toNauticalMiles(distanceMeters(lat1, lon1, lat2, lon2));
    }

    /**
     * Same as {@link #bearingDegrees(double, double, double, double)}.
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        return bearingDegrees(lat1, lon1, lat2, lon2);
    }

    /** Metres to nautical miles. */
    public static double toNauticalMiles(double meters) {
        return meters / METERS_PER_NAUTICAL_MILE;
    }

    /** Metres to nautical miles; same as {@link #toNauticalMiles(double)}. */
    public static double fromMeters(double meters) {
        return toNauticalMiles(meters);
    }

    /** Nautical miles to metres. */
    public static double toMeters(double nm) {
        return nm * METERS_PER_NAUTICAL_MILE;
    }

    /** Nautical miles to metres; same as {@link #toMeters(double)}. */
    public static double nauticalMilesToMeters(double nm) {
        return toMeters(nm);
    }

    /** Nautical miles to feet. */
    public static double toFeet(double nm) {
        // Example: 1 nm is 1852 m, which is about 6076.1 ft.
        return metersToFeet(toMeters(nm));
    }

    /** Metres to feet. */
    public static double metersToFeet(double m) {
        return m / METERS_PER_FOOT;
    }

    /** Metres per second to knots. */
    public static double convertSpeed(double metersPerSecond) {
        // Example: 1 m/s is 3600 m per hour; dividing by 1852 gives about 1.944 knots.
        return metersPerSecond * 3600.0 / METERS_PER_NAUTICAL_MILE;
    }

    /**
     * Point reached from start by travelling distanceNm nautical miles along a great circle at
     * the given initial true bearing. The longitude is normalised to -180..180.
     */
    public static GeoPoint destinationPoint(GeoPoint start, double bearingDegrees, double distanceNm) {
        // Angular distance in radians: 1 nm gives 1852 / 6371008.8, about 0.00029 rad.
        double delta = toMeters(distanceNm) / EARTH_RADIUS_METERS;
        double theta = Math.toRadians(bearingDegrees);
        double phi1 = Math.toRadians(start.getLatitude());
        double lambda1 = Math.toRadians(start.getLongitude());

        double sinPhi2 = Math.sin(phi1) * Math.cos(delta)
                + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
        // The clamp keeps rounding from pushing asin outside its domain, where it would return
        // NaN.
        sinPhi2 = Math.min(1.0, Math.max(-1.0, sinPhi2));
        double phi2 = Math.asin(sinPhi2);
        double y = Math.sin(theta) * Math.sin(delta) * Math.cos(phi1);
        double x = Math.cos(delta) - Math.sin(phi1) * sinPhi2;
        // The longitude change is added to the start longitude; the sum may pass ±180 and is
        // normalised below.
        double lambda2 = lambda1 + Math.atan2(y, x);

        // lambda2 lies within -360..360 degrees here, so adding 540 keeps the remainder's argument
        // positive. Example: 190 gives (730 % 360) - 180 = -170.
        double lon = (Math.toDegrees(lambda2) + 540.0) % 360.0 - 180.0;
        return new GeoPoint(Math.toDegrees(phi2), lon);
    }
}
