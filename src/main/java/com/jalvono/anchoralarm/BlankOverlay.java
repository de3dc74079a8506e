package com.jalvono.anchoralarm;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;

/**
 * Its only override, draw, is empty.
 */
public class BlankOverlay extends org.osmdroid.views.overlay.Overlay {

	public BlankOverlay(Context ctx) {
		super(ctx);
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView,
			final boolean shadow) {
		// Nothing to draw
	}

}
