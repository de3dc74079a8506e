package com.jalvono.anchoralarm;

/**
 * Gets map positions from TapOverlay. Each boolean return value becomes the overlay's own result
 * for that touch.
 */
public interface TapListener {
    boolean onSingleTap(j.c.a.a_2 p);
    boolean onLongPress(j.c.a.a_2 p);
}
