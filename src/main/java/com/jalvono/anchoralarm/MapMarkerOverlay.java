/*
 * Keeps map markers in a list behind an osmdroid itemized overlay, each drawn with the default
 * icon rotated by its own angle. addMarker builds an item, picks its hotspot, attaches a rotated
 * bitmap copy of the icon and calls populate, so the overlay re-reads size and createItem.
 * clearMarkers and setSingleMarker empty the list first. Taps are consumed and do nothing, while
 * touch and snap events are declined by returning false.
 */
package com.jalvono.anchoralarm;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

public class MapMarkerOverlay extends org.osmdroid.views.overlay.ItemizedOverlay<org.osmdroid.views.overlay.OverlayItem> {

	
	private ArrayList<org.osmdroid.views.overlay.OverlayItem> markers = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();
	private Drawable icon;
	private Context context;
	
	
	public MapMarkerOverlay(Activity activity, Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		icon = defaultMarker;
		context = JalvoNoApp.getAppContext();

	}

	/**
	 * A BitmapDrawable gives its own bitmap back; any other drawable is painted into a new ARGB
	 * bitmap at its intrinsic size.
	 */
	private static Bitmap toBitmap(Drawable d) {
	    if (d instanceof BitmapDrawable) {
	        return ((BitmapDrawable) d).getBitmap();
	    }

	    Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(),
	            d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(bitmap);
	    d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    d.draw(canvas);
	    return bitmap;
	}
	
	@Override
	protected org.osmdroid.views.overlay.OverlayItem createItem(int i) {
		return markers.get(i);
	}

	@Override
	public int size() {
		return markers.size();
	}

	@Override
	public boolean onTap(int idx) {
		org.osmdroid.views.overlay.OverlayItem item = markers.get(idx);
		return true;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, org.osmdroid.api.IMapView mapView) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
	public void addMarker(org.osmdroid.util.GeoPoint gp, String name, String desc, double angle, int anchorPlace) {
		org.osmdroid.views.overlay.OverlayItem item;
		item = new org.osmdroid.views.overlay.OverlayItem(name, desc, gp);
		// 0 puts the icon's bottom centre on the point; any other value centres the icon on it.
		if(anchorPlace == 0)
			item.setMarkerHotspot(org.osmdroid.views.overlay.OverlayItem.HotspotPlace.BOTTOM_CENTER);
		else
			item.setMarkerHotspot(org.osmdroid.views.overlay.OverlayItem.HotspotPlace.CENTER);
		
		final int ih = icon.getIntrinsicHeight();
		final int iw = icon.getIntrinsicWidth();
		
		int cX = iw / 2;
		int cY = ih / 2;
		// Important to rotate the position of the
		// bitmap around its centre point for correct alignment
		Matrix matrix = new Matrix();
		// The angle is in degrees about the icon's centre, for example pivot (24, 24) for a 48x48
		// icon.
		matrix.setRotate((float) angle, cX, cY);

		Bitmap bitmap = toBitmap(icon);
		// The result is sized to the rotated bounds, so that 48x48 icon turned 45 degrees becomes
		// about 68x68.
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, iw, ih,
				matrix, false);
		
		
		Resources resources = context.getResources();
		BitmapDrawable bmpd = new BitmapDrawable(resources,rotatedBitmap);
		item.setMarker(bmpd);
		markers.add(item);
		// Each change to the list must be followed by populate, or the overlay keeps drawing the
		// old items.
		populate();
	}

	public void clearMarkers() {
		markers.clear();
		populate();
	}

	/**
	 * Replaces all markers with one unrotated marker whose bottom centre sits on the point.
	 */
	public void setSingleMarker(org.osmdroid.util.GeoPoint ptToAdd) {
		markers.clear();
		addMarker(ptToAdd,"","",0,0);
		populate();
	}
}
