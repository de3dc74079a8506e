package com.jalvono.anchoralarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.osmdroid.views.MapView;

/**
 * Draws the track as one path. Points are held as ints, and each is passed through
 * pj.toProjectedPixels in place the first time it is drawn.
 */
public class TrackOverlay extends org.osmdroid.views.overlay.Overlay {
	private static final String LOG_TAG = "p";
	private MapView mapView;
	protected Paint trackPaint = new Paint();
	private int drawIndex;
	/**
	 * loadedPoints holds points read from the database; points holds what is drawn, including
	 * points appended later by addPoint.
	 */
	private ArrayList<Point> loadedPoints;
	private ArrayList<Point> points;
	/** Points appended while a track load runs, kept unconverted for the loaded list. */
	private ArrayList<Point> appendedPoints;
	private int maxSegmentLength;
	private final Path trackPath = new Path();
	private final Point tempPoint = new Point();
	private final Point tempPoint2 = new Point();
	private final Rect clipRect = new Rect();
	private SharedPreferences prefs;

	private int viewWidth;
	private int viewHeight;
	private boolean debug = false;


	public TrackOverlay(int color) {
		prefs = PreferenceManager.getDefaultSharedPreferences(JalvoNoApp.getAppContext());

		trackPaint.setColor(color);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setAntiAlias(true);
		trackPaint.setStrokeJoin(Paint.Join.ROUND);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		// max(1, ...) keeps the stroke at least one pixel wide when the preference is 0 or
		// negative.
		trackPaint.setStrokeWidth(Math.max(1, prefs.getInt("track_width", 8))); // Get the pen width from the preferences
		reset();
	}

	public TrackOverlay(int color, Context ctx) {
		this(color);
	}


	public void addPoint(final int lat, final int lon) {
		points.add(new Point(lat, lon));
		if (appendedPoints != null) appendedPoints.add(new Point(lat, lon));
	}

	public void addGeoPoint(final org.osmdroid.util.GeoPoint gp) {
		addPoint(gp.getLatitudeE6(), gp.getLongitudeE6());
	}


	public void addLoadedPoint(final int lat, final int lon) {
		loadedPoints.add(new Point(lat, lon));
	}


	/**
	 * Fresh lists and a zero drawIndex, so no point is converted twice and none is skipped.
	 */
	public void reset() {

		points = new ArrayList<Point>();
		loadedPoints = new ArrayList<Point>();
		drawIndex = 0;
	}


	public void loadTrack(final MapView mapView, final int daysToLoad) {
		this.mapView = mapView;
		new LoadTrackTask().execute(daysToLoad);
	}


	class LoadTrackTask extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... args) {
			ArrayList<Location> locations = new ArrayList<Location>();
			new TrackDatabase(JalvoNoApp.getAppContext()).close();


			// Runs off the main thread and fills loadedPoints only; onPostExecute hands them to
			// the drawing.
			loadedPoints = new ArrayList<Point>();

			locations = TrackDatabase.getTrackPoints(args[0]);

			for (int i = 0; i < locations.size(); i++) {
				// Degrees times 1e6, truncated to int: 48.8566 becomes 48856600.
				addLoadedPoint((int) (locations.get(i).getLatitude() * 1e6), (int) (locations.get(i).getLongitude() * 1e6));
			}

			Log.d(LOG_TAG, "Loaded " + locations.size() + " points in pathOverlay");

			return null;
		}

		@Override
		protected void onPreExecute() {
			appendedPoints = new ArrayList<Point>();
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(null);
			/* On the main thread, which draws and appends: the loaded points, then those appended
			 * meanwhile, none converted yet. */
			loadedPoints.addAll(appendedPoints);
			appendedPoints = null;
			TrackOverlay.this.points = new ArrayList<Point>(loadedPoints);
			drawIndex = 0;
			mapView.invalidate();
		}
	}

	public void pruneOldPoints() {
		// keep_track_days is stored as a string; a value that does not parse throws here, on the
		// caller's thread, before any task starts.
		int daysToPrune = Integer.parseInt(prefs.getString("keep_track_days", "30"));
		new PruneTask().execute(daysToPrune);
	}

	class PruneTask extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... args) {
			TrackDatabase db = new TrackDatabase(JalvoNoApp.getAppContext());

			db.deleteOldTracks(args[0]);
			db.close();

			Log.d(LOG_TAG, "Removed points older than " + args[0] + " days in the track db");

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(null);
		}
	}


	@Override
	public void draw(Canvas canvas, MapView osmapView, boolean shadow) {
		if (shadow) {
			return;
		}

		if (points.size() < 2) {
			return;
		}    // we need 2 points to draw the line... or it crashes

		final org.osmdroid.views.Projection pj = osmapView.getProjection();

		// Project the points that have not been projected yet, continuing
		// where we left off.
		int size = this.points.size();
		viewWidth = osmapView.getWidth();
		viewHeight = osmapView.getHeight();

		trackPath.rewind();
		Point t;
		// drawIndex counts points already converted, so each frame converts only the ones added
		// since and overwrites them in place.
		for (; drawIndex < size; drawIndex++) {
			t = points.get(drawIndex);
			pj.toProjectedPixels(t.x, t.y, t);
		}
		// A segment longer than this many pixels (|dx| + |dy|) starts a new subpath instead of a
		// line. A 1080 by 1920 view gives 2 * 1080 = 2160, and 1000 is used before the view has a
		// height.
		maxSegmentLength = (viewHeight == 0)?1000:2*Math.min(viewHeight, viewWidth);
		/* Workaround, inserts a moveTo if a line-segment is too long. */

		/* Get the projected top-left and bottom-right and
		 * create a rectangle that represents the view area. */
		org.osmdroid.util.BoundingBox gb = pj.getBoundingBox();
		Point tl = pj.toProjectedPixels(gb.getLatNorth(), gb.getLonWest(), null);
		Point br = pj.toProjectedPixels(gb.getLatSouth(), gb.getLonEast(), null);
		Rect vArea = new Rect(tl.x, tl.y, br.x, br.y);

		/* Walk the points backwards, skipping those outside the view area. */
		trackPath.rewind();
		t = points.get(size - 1);
		clipRect.set(t.x, t.y, t.x, t.y);
		Point screen = null;
		// clipRect bounds the points since the last drawn one. While it misses the view area,
		// points are skipped and screen is cleared, so the next visible stretch begins with
		// moveTo.
		for (int i = size - 2; i >= 0; --i) {// iterate points in reverse
			Point s = points.get(i);
			clipRect.union(s.x, s.y);
			if (!Rect.intersects(vArea, clipRect)) {
				t = s;
				screen = null;
			} else {
				if (screen == null) {
					screen = pj.toPixelsFromProjected(t, tempPoint);
					trackPath.moveTo(screen.x, screen.y);
				}
				Point next = pj.toPixelsFromProjected(s, this.tempPoint2);
				// Steps of one pixel or less are not drawn and t stays put, so small moves
				// accumulate until they exceed a pixel.
				if ((Math.abs(next.x - screen.x) + Math.abs(next.y - screen.y)) > 1) {
					if ((Math.abs(next.x - screen.x) + Math.abs(next.y - screen.y)) > maxSegmentLength) {
						trackPath.moveTo(next.x, next.y);
					} else {
						trackPath.lineTo(next.x, next.y);
						if (debug)
							Log.d(LOG_TAG, "Point1: " + next.x + " / " + next.y);
					}
					screen.x = next.x;
					screen.y = next.y;
					// After a drawn or skipped segment the bounding box restarts at the new point.
					clipRect.set(s.x, s.y, s.x, s.y);
					t = s;
				}
			}
		}

		trackPaint.setStrokeWidth(Math.max(1, prefs.getInt("track_width", 7))); // Get the pen width from the preferences
		canvas.drawPath(trackPath, trackPaint);
	}
}
