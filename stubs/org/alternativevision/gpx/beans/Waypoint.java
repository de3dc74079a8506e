// Stand-in for a GPX reader library: one track point. Not the real library.
package org.alternativevision.gpx.beans;

import java.util.Date;

/** A point of a track; values absent from the file are null. */
public class Waypoint {

    private Double latitude;
    private Double longitude;
    private Date time;
    private Double hdop;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /** Horizontal dilution of precision. */
    public Double getHdop() {
        return hdop;
    }

    public void setHdop(Double hdop) {
        this.hdop = hdop;
    }
}
