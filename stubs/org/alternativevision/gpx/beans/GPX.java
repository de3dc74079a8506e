// Stand-in for a GPX reader library: the contents of a GPX file (tracks only). Not the real library.
package org.alternativevision.gpx.beans;

import java.util.HashSet;

/** A parsed GPX document. */
public class GPX {

    /**
     * Holds tracks only, while the real bean also holds waypoints and routes.
     */
    private final HashSet<Track> tracks = new HashSet<>();

    /** The tracks of the file (the live set; no defined order). */
    public HashSet<Track> getTracks() {
        return tracks;
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }
}
