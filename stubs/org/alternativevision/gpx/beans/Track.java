// Stand-in for a GPX reader library: one GPX track. Not the real library.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

/** A track: the points of all its segments, in file order. */
public class Track {

    private ArrayList<Waypoint> trackPoints = new ArrayList<>();

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(ArrayList<Waypoint> trackPoints) {
        this.trackPoints = trackPoints;
    }
}
