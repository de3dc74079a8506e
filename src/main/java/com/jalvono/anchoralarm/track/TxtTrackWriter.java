/*
 * Plain CSV form of TrackWriter: the header row names seven columns and each fix adds one row.
 * Because the tail is empty, TrackWriter's tail check always passes and each new row goes at the
 * very end, so the file works as a simple append log.
 */
package com.jalvono.anchoralarm.track;

import android.location.Location;

import java.io.File;
import java.util.Locale;

/**
 * Writes fixes as CSV lines under a header line. Values a fix does not have are left empty.
 */
public class TxtTrackWriter extends TrackWriter {

    public TxtTrackWriter(File file) {
        super(file);
    }

    @Override
    protected String header() {
        return "time,latitude,longitude,altitude,accuracy,speed,bearing\n";
    }

    /**
     * One line: ISO 8601 UTC time, latitude and longitude with 7 decimals, altitude (m),
     * accuracy (m), speed (m/s) and bearing (degrees) with 2 decimals.
     */
    @Override
    protected String point(Location location) {
        // Example: a fix with only time and position ends with four commas and nothing between
        // them, one empty field each for altitude, accuracy, speed and bearing.
        return formatTime(location.getTime())
                + "," + String.format(Locale.US, "%.7f", location.getLatitude())
                + "," + String.format(Locale.US, "%.7f", location.getLongitude())
                + "," + (location.hasAltitude() ? String.format(Locale.US, "%.2f", location.getAltitude()) : "")
                + "," + (location.hasAccuracy() ? String.format(Locale.US, "%.2f", location.getAccuracy()) : "")
                + "," + (location.hasSpeed() ? String.format(Locale.US, "%.2f", location.getSpeed()) : "")
                + "," + (location.hasBearing() ? String.format(Locale.US, "%.2f", location.getBearing()) : "")
                + "\n";
    }

    @Override
    protected String tail() {
        // With an empty tail, the write position equals the file length and comparing zero-length
        // tails always succeeds.
        return "";
    }
}
