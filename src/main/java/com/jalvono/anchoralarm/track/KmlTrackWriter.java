/*
 * Produces the KML text for TrackWriter: a header that opens Document, Placemark, LineString and
 * coordinates, one coordinate line per fix, and a tail that closes them in reverse order. Each
 * append inserts its tuple before the tail, so the line grows and the file stays valid.
 */
package com.jalvono.anchoralarm.track;

import android.location.Location;

import java.io.File;
import java.util.Locale;

/**
 * Writes fixes as a KML 2.2 document with one Placemark whose LineString grows by one
 * coordinate tuple per fix.
 */
public class KmlTrackWriter extends TrackWriter {
    private final boolean writeAltitude;

    /**
     * @param writeAltitude whether tuples are lon,lat,alt with altitudeMode absolute instead of
     *                      lon,lat on the ground
     */
    public KmlTrackWriter(File file, boolean writeAltitude) {
        super(file);
        this.writeAltitude = writeAltitude;
    }

    @Override
    protected String header() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
                + "<Document>\n"
                + "<name>JalvoNo Anchor Alarm track</name>\n"
                + "<Placemark>\n"
                + "<name>" + file.getName().replace("&", "&amp;").replace("<", "&lt;") + "</name>\n"
                + "<LineString>\n"
                + (writeAltitude ? "<altitudeMode>absolute</altitudeMode>\n" : "<tessellate>1</tessellate>\n")
                + "<coordinates>\n";
    }

    /**
     * One "lon,lat" or "lon,lat,alt" line; a fix without altitude gives altitude 0.
     */
    @Override
    protected String point(Location location) {
        if (writeAltitude) {
            // KML puts longitude first, then latitude.
            return String.format(Locale.US, "%.7f,%.7f,%.2f\n",
                    location.getLongitude(), location.getLatitude(), location.getAltitude());
        }
        return String.format(Locale.US, "%.7f,%.7f\n", location.getLongitude(), location.getLatitude());
    }

    @Override
    protected String tail() {
        return "</coordinates>\n</LineString>\n</Placemark>\n</Document>\n</kml>\n";
    }
}
