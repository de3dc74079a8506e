package com.jalvono.anchoralarm;

import android.location.Location;

import org.osmdroid.util.GeoPoint;

/**
 * Snapshot of one geofence check. Position, radius, location and monitoring are fixed at
 * construction; only triggered and state change later.
 */
public class GeofenceState {
	private boolean triggered;
	private int state;
	private Location location;
	private boolean monitoring;
	private double latitude;
	private double longitude;
	private double radius;

	public GeofenceState(GeoPoint p, Location location, boolean triggered, boolean monitoring, double latitude, double longitude, double radius) {
		this.location = location;
		this.monitoring = monitoring;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		// Every new instance starts untriggered with state 0 whatever is passed, and p is not
		// stored.
		this.triggered = false;
		this.state = 0;
		}

	public double getRadius() {
		return radius;
		}

	public double getLongitude() {
		return longitude;
		}

	public double getLatitude() {
		return latitude;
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

	public boolean isMonitoring() {
		return monitoring;
		}

	public void setTriggered(boolean triggered) {
		this.triggered = triggered;
		}

	public void setState(int state) {
		this.state = state;
		}
	}
