/*
 * Callbacks that receive the map point of a single tap or long press.
 */
package com.jalvono.anchoralarm;

public interface TapListener {
    boolean onSingleTap(org.osmdroid.api.IGeoPoint p);
    boolean onLongPress(org.osmdroid.api.IGeoPoint p);
}
