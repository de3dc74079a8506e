/*
 * Invisible overlay that turns single taps and long presses into map coordinates for a
 * TapListener. The listener's result is returned as the overlay's, telling osmdroid whether the
 * event was handled.
 */
package com.jalvono.anchoralarm;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public class TapOverlay extends org.osmdroid.views.overlay.Overlay {
    private TapListener listener;

    public TapOverlay(Context ctx, TapListener listener) {
        super(ctx);
        this.listener = listener;
    }

    /**
     * Draws nothing; the overlay exists only for its touch handlers.
     */
    @Override
    public void draw(Canvas c, MapView mv, boolean shad) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {

        // Touch coordinates are truncated to whole pixels before projection.
        org.osmdroid.api.IGeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        return listener.onSingleTap(p);
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView) {
        org.osmdroid.api.IGeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        return listener.onLongPress(p);
    }
}
