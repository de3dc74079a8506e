/*
 * Produces the GPX text pieces that TrackWriter joins: a fixed header that opens gpx, trk and
 * trkseg, one trkpt per fix, and a tail that closes those three elements, so every append leaves a
 * well-formed document. The options chosen at construction apply to every point.
 */
package com.jalvono.anchoralarm.track;

import android.location.Location;

import java.io.File;
import java.util.Locale;

/**
 * Writes fixes as GPX 1.1 with one track and one track segment.
 */
public class GpxTrackWriter extends TrackWriter {
    private final boolean writeAccuracy;
    /**
     * The same count is written on every point; it is not taken from the fix.
     */
    private final int satellites;

    /**
     * @param writeAccuracy whether to write hdop as accuracy / 5 for fixes with an accuracy
     * @param satellites    satellite count written as sat when greater than 0
     */
    public GpxTrackWriter(File file, boolean writeAccuracy, int satellites) {
        super(file);
        this.writeAccuracy = writeAccuracy;
        this.satellites = satellites;
    }

    @Override
    protected String header() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"JalvoNo Anchor Alarm\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1"
                + " http://www.topografix.com/GPX/1/1/gpx.xsd\">\n"
                + "<trk>\n"
                + "<trkseg>\n";
    }

    /**
     * One trkpt with children in GPX 1.1 order: ele, time, sat, hdop.
     */
    @Override
    protected String point(Location location) {
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps '.' as the decimal separator whatever the device locale is; seven
        // decimals of latitude is about a centimetre.
        sb.append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">",
                location.getLatitude(), location.getLongitude()));
        if (location.hasAltitude()) {
            sb.append(String.format(Locale.US, "<ele>%.2f</ele>", location.getAltitude()));
        }
        sb.append("<time>").append(formatTime(location.getTime())).append("</time>");
        if (satellites > 0) {
            sb.append("<sat>").append(satellites).append("</sat>");
        }
        // Example: an accuracy of 12.5 m gives <hdop>2.50</hdop>.
        if (writeAccuracy && location.hasAccuracy()) {
            // The importer reads accuracy back as five times HDOP.
            sb.append(String.format(Locale.US, "<hdop>%.2f</hdop>", location.getAccuracy() / 5.0));
        }
        sb.append("</trkpt>\n");
        return sb.toString();
    }

    @Override
    protected String tail() {
        // This must match the closing tags that header opens, byte for byte, or TrackWriter
        // refuses every later append.
        return "</trkseg>\n</trk>\n</gpx>\n";
    }
}
