package com.jalvono.anchoralarm;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

/**
 * Draws nothing. It converts each touch pixel through the map projection and returns the
 * listener's result to the map.
 */
public class TapOverlay extends org.osmdroid.views.c.c_2 {
    private TapListener listener;

    public TapOverlay(Context ctx, TapListener listener) {
        super(ctx);
        this.listener = listener;
    }

    @Override
    public void a(Canvas c, MapView mv, boolean shad) {
    }

    @Override
    public boolean m(MotionEvent e, MapView mapView) {

        j.c.a.a_2 p = mapView.getProjection_2().c((int) e.getX(), (int) e.getY());
        return listener.onSingleTap(p);
    }

    @Override
    public boolean q(MotionEvent e, MapView mapView) {
        j.c.a.a_2 p = mapView.getProjection_2().c((int) e.getX(), (int) e.getY());
        return listener.onLongPress(p);
    }
}
