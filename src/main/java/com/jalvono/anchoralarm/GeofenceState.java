package com.jalvono.anchoralarm;

import android.location.Location;

import org.osmdroid.util.GeoPoint;

/**
 * Snapshot of one geofence check. Location, inside flag, distances and bearing are fixed at
 * construction; only triggered and state change later.
 */
public class GeofenceState {
	private boolean triggered;
	private int state;
	private Location location;
	private boolean insideGeofence;
	private double distanceToGeofence;
	private double distanceToAnchor;
	private double bearingToAnchor;

	public GeofenceState(GeoPoint anchor, Location location, boolean useCircle, boolean insideGeofence, double distanceToGeofence, double distanceToAnchor, double bearingToAnchor) {
		this.location = location;
		this.insideGeofence = insideGeofence;
		this.distanceToGeofence = distanceToGeofence;
		this.distanceToAnchor = distanceToAnchor;
		this.bearingToAnchor = bearingToAnchor;
		// Every new instance starts untriggered with state 0; anchor and useCircle are not
		// stored.
		this.triggered = false;
		this.state = 0;
		}

	public double getBearingToAnchor() {
		return bearingToAnchor;
		}

	public double getDistanceToAnchor() {
		return distanceToAnchor;
		}

	public double getDistanceToGeofence() {
		return distanceToGeofence;
		}

	public int getState() {
		return state;
		}

	public Location getLocation() {
		return location;
		}

	public boolean isTriggered() {
		return triggered;
		}

	public boolean isInsideGeofence() {
		return insideGeofence;
		}

	public void setTriggered(boolean triggered) {
		this.triggered = triggered;
		}

	public void setState(int state) {
		this.state = state;
		}
	}
