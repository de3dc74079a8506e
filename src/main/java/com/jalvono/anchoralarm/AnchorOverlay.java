/*
 * Draws the device's position on an osmdroid map and, when zoomed in and moving slowly, a red line
 * with a bearing and distance label to the anchor point or the map centre. updateLocation stores
 * each fix, appends it to the track overlay and invalidates the map, which leads to draw. draw
 * paints the accuracy circle, then either a rotated boat icon or a plain location icon, then the
 * line and label. Shared preferences supply the satellite-view colours, the zoom and speed limits,
 * the distance unit and whether a geofence is set, and the preference listener keeps the text and
 * outline colours in step. A compass picture with a rotated needle is drawn in the corner only
 * when shouldDrawBoat returns true and a heading is known.
 */
package com.jalvono.anchoralarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.text.DecimalFormat;

import org.osmdroid.views.MapView;

/**
 * Registered as a preference listener in its own constructor, so it starts receiving preference
 * changes as soon as it is built.
 */
public class AnchorOverlay extends org.osmdroid.views.overlay.Overlay implements
        org.osmdroid.views.overlay.Overlay.Snappable, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String LOG_TAG = com.jalvono.anchoralarm.AnchorOverlay.class
            .getSimpleName();
    /**
     * Gates the debug log in updateLocation.
     */
    private boolean debug = false;
    /**
     * Left at default settings; used only as the paint for the icon bitmap.
     */
    protected final Paint circlePaint = new Paint();
    /**
     * Its colour is set once in the constructor, while draw switches its alpha and style every
     * frame to fill the accuracy circle and then outline it.
     */
    protected final Paint accuracyPaint = new Paint();
    /**
     * Reused every frame to hold the location's pixel position, so draw allocates no Point for it.
     */
    private final Point screenPoint = new Point();

    /**
     * Copied from the latest fix, and 0 when the fix has no speed or bearing; bearing rotates the
     * boat icon, and speed above 0 picks the moving-boat bitmap.
     */
    private double speed = 0;
    private float bearing = 0;

    /**
     * Recomputed in every draw before it is read.
     */
    private boolean showAsCircle = true;
    protected boolean showAccuracy = true;

    private final Matrix iconMatrix = new Matrix();

    protected PointF iconCenter = null;
    /**
     * Pivot for rotating the boat icon, at width / 2 - 0.5 with integer division first: a 48 px
     * wide bitmap gives 24 - 0.5 = 23.5.
     */
    private float boatIconCenterX = 0;
    private float boatIconCenterY = 0;

    protected final MapView mapView;
    private SharedPreferences prefs;
    /**
     * Rasterised once from drawable resources in the constructor.
     */
    protected final Bitmap myLocationBitmap, greenBoatBitmap, orangeBoatBitmap;
    /**
     * locationBitmap is drawn when the fix shows no movement, currentBoatBitmap when speed is
     * above 0 and boatBitmap otherwise.
     */
    protected Bitmap locationBitmap, boatBitmap, currentBoatBitmap;
    protected final Picture locationPicture = new Picture(); // used for drawing the location picture
    protected final Picture boatPicture = new Picture(); // used for drawing the boat picture
    private final Matrix pictureMatrix = new Matrix(); // new Matrix used for scaling / rotating the
    // picture
    private final float locationPicCenterX, locationPicCenterY;
    private final float boatPicCenterX, boatPicCenterY;
    /**
     * The corner picture is drawn only when this is 0 or more.
     */
    private float heading = -1; // heading to be displayed
    /**
     * Both offsets are multiplied by scale before use in draw.
     */
    private float pictureOffsetX = 35; // pixels from left of screen for location picture
    private float pictureOffsetY = 35; // vertical offset of the location picture
    /**
     * Filled from the canvas matrix in draw so the icon can cancel the canvas scale.
     */
    private final float matrixValues[] = new float[9]; // used to hold the matrix values

    private int textSize;
    private boolean satelliteView;
    private Paint textPaint;

    private Paint trackPaint;
    private Paint outlinePaint;
    private Paint labelPaint;
    /**
     * Reused every frame to hold the latest fix's coordinates.
     */
    private final org.osmdroid.util.GeoPoint locationPoint = new org.osmdroid.util.GeoPoint(0, 0);
    private final Matrix canvasMatrix = new Matrix();

    private Path linePath;
    private Location location;
    /**
     * Rebuilt on every frame that draws the line.
     */
    private String distanceLabel;

    float density = 0;

    private Context context;
    /**
     * Multiplies every size in the recorded pictures; at 1 the ring of radius 20 and its 5 px
     * ticks just fit the 50 x 50 picture centred at 25.
     */
    private float scale = 1;
    /**
     * Set by setGeofenceCenter and used as the line's target only while the "is_geofence_set"
     * preference is true.
     */
    private org.osmdroid.util.GeoPoint geofenceCenter;
    private org.osmdroid.util.GeoPoint target;
    /**
     * Hold the line's end points in screen pixels; both are replaced every frame.
     */
    private Point positionPoint;
    private Point targetPoint;

    static {
        getSafeMenuId();
        getSafeMenuId();
    }

    /**
     * The order of steps matters: the bitmaps are made before their centres are read, and both
     * pictures are recorded before their sizes are read.
     */
    public AnchorOverlay(Context context, MapView mapView) {
        new org.osmdroid.util.GeoPoint(0, 0);
        new DecimalFormat("#");
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        this.mapView = mapView;
        mapView.getController();


        // Alpha 0 here only fixes the colour; draw sets alpha 50 for the fill and 150 for the
        // outline before each use.
        accuracyPaint.setARGB(0, 100, 100, 255);
        accuracyPaint.setAntiAlias(true);

        myLocationBitmap = drawableToBitmap(context, R.drawable.ic_my_location);
        greenBoatBitmap = drawableToBitmap(context, R.drawable.ic_boat_green);
        orangeBoatBitmap = drawableToBitmap(context, R.drawable.ic_boat_orange);
        // Starts with the green bitmap for a moving boat, the orange one for a stopped boat and
        // the location icon for no movement.
        currentBoatBitmap = greenBoatBitmap;
        locationBitmap = myLocationBitmap;
        boatBitmap = orangeBoatBitmap;

        // The same pivot is used for whichever boat bitmap is drawn.
        boatIconCenterX = greenBoatBitmap.getWidth() / 2 - 0.5f;
        boatIconCenterY = currentBoatBitmap.getHeight() / 2 - 0.5f;
        new PointF(currentBoatBitmap.getWidth() / 2 - 0.5f,
                currentBoatBitmap.getHeight() / 2 - 0.5f);
        // Centre of the location icon; the circle branch of draw moves this point onto the fix.
        iconCenter = new PointF(myLocationBitmap.getWidth() / 2 - 0.5f,
                myLocationBitmap.getHeight() / 2 - 0.5f);
        buildLocationPicture();
        buildBoatPicture();
        locationPicCenterX = locationPicture.getWidth() / 2 - 0.5f;
        locationPicCenterY = locationPicture.getHeight() / 2 - 0.5f;
        boatPicCenterX = boatPicture.getWidth() / 2 - 0.5f;
        boatPicCenterY = boatPicture.getHeight() / 2 - 0.5f;

        // With density 2, textSize becomes (int) (17 * 2) = 34 px.
        density = context.getResources().getDisplayMetrics().density;
        textSize = (int) (17 * density);

        // Picks the starting colours; draw and onSharedPreferenceChanged apply the same white or
        // dark choice later.
        satelliteView = prefs.getBoolean("satellite_view", false);

        textPaint = new Paint();
        textPaint.getStyle();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        if (satelliteView) {
            textPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            textPaint.setColor(Color.rgb(26, 26, 26));
        }

        trackPaint = new Paint();
        trackPaint.getStyle();
        trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trackPaint.setStrokeWidth(2);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds the corners of drawn paths with a radius of 8 px.
        trackPaint.setPathEffect(new CornerPathEffect(8));
        trackPaint.setColor(Color.rgb(21, 219, 31));
        trackPaint.setAlpha(200);

        outlinePaint = new Paint();
        outlinePaint.getStyle();
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setPathEffect(new CornerPathEffect(8));
        if (satelliteView) {
            outlinePaint.setColor(Color.rgb(255, 255, 255));
        } else {
            outlinePaint.setColor(Color.rgb(0, 0, 0));
        }

        labelPaint = new Paint();
        labelPaint.getStyle();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(2);
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.RED);
        // Red, centred text at 15.5 dp; draw uses this paint for both the line and its label and
        // changes its text size per frame.
        labelPaint.setTextSize(15.5f * context.getResources().getDisplayMetrics().density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    // Find a point located somewhere else given a base point, distance and
    // direction
    private Point offsetPoint(float x, float y, float distance, float direction) {
        // Turns a compass direction, with 0 up and angles growing clockwise, into the maths angle
        // 90 - direction. Direction 0 gives angle 90, so deltaX is 0 and deltaY is distance, and
        // the point lies straight above. Direction 90 gives angle 0, so the point lies distance to
        // the right. The deltas are truncated to ints.
        int deltaX, deltaY, newX, newY;
        double angle = -direction + 90.0f;
        angle = Math.toRadians(angle);
        deltaX = (int) (distance * Math.cos(angle));
        deltaY = (int) (distance * Math.sin(angle));
        newX = ((int) x) + deltaX;
        // Subtracted because screen y grows downward.
        newY = ((int) y) - deltaY;
        return new Point(newX, newY);

    }


    // Draws the location circle picture
    private void buildLocationPicture() {
        // Records a translucent white disc with a grey ring and a tick at each of 0, 90, 180 and
        // 270 degrees, all centred at (25, 25).
        Paint whitePaint = new Paint();
        whitePaint.setColor(0xFFFFFFFF);
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setAlpha(200);

        Paint greyPaint = new Paint();
        greyPaint.setColor(0xFF888888);
        greyPaint.setAntiAlias(true);
        greyPaint.setStyle(Paint.Style.STROKE);
        greyPaint.setStrokeWidth(2);
        greyPaint.setAlpha(200);

        // Start recording of the picture.
        Canvas recordingCanvas = locationPicture.beginRecording(50, 50);

        // Draw the circle and its four ticks.
        recordingCanvas.drawCircle(25, 25, 20 * scale, whitePaint);
        // Same circle again, this time with the stroke paint, to outline the white fill.
        recordingCanvas.drawCircle(25, 25, 20 * scale, greyPaint);
        // Each tick sits on the ring and points outward from the centre.
        drawTick(recordingCanvas, 25, 25, 20 * scale, 0, greyPaint);
        drawTick(recordingCanvas, 25, 25, 20 * scale, 90, greyPaint);
        drawTick(recordingCanvas, 25, 25, 20 * scale, 180, greyPaint);
        drawTick(recordingCanvas, 25, 25, 20 * scale, 270, greyPaint);

        // End the recording of the picture.
        locationPicture.endRecording();
    }

    // Draws the boat picture
    private void buildBoatPicture() {
        // Records a needle centred at (25, 25): a red triangle pointing up, a black triangle
        // pointing down and a small white dot where they meet.
        Paint redPaint = new Paint();
        redPaint.setColor(0xFFA00000);
        redPaint.setAntiAlias(true);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setAlpha(220);

        Paint blackPaint = new Paint();
        blackPaint.setColor(0xFF000000);
        blackPaint.setAntiAlias(true);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setAlpha(220);

        Paint whitePaint = new Paint();
        whitePaint.setColor(0xFFFFFFFF);
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setAlpha(220);

        // Start recording of the picture.
        Canvas recordingCanvas = boatPicture.beginRecording(50, 50);

        Path path = new Path();
        // At scale 1 the red tip is at y = 8 and the base is 8 px wide on y = 25.
        path.moveTo(25, 25 - 17 * scale); // Top
        path.lineTo(25 + 4 * scale, 25); // Bottom right
        path.lineTo(25 - 4 * scale, 25); // Bottom left
        path.lineTo(25, 25 - 17 * scale); // Back to Top
        path.close();
        recordingCanvas.drawPath(path, redPaint);

        path = new Path();
        path.moveTo(25, 25 + 17 * scale); // Bottom
        path.lineTo(25 + 4 * scale, 25); // Top right
        path.lineTo(25 - 4 * scale, 25); // Top left
        path.lineTo(25, 25 + 17 * scale); // Back to Bottom
        path.close();
        // The black half mirrors the red one below the centre.
        recordingCanvas.drawPath(path, blackPaint);
        // draw a circle in the middle
        recordingCanvas.drawCircle(25, 25, 2, whitePaint);

        // End the recording of the picture.
        boatPicture.endRecording();
    }

    // Draw tick on location circle
    private void drawTick(Canvas canvas, float x, float y, float distance, float direction,
                          Paint paint) {
        // save and restore keep the rotation from leaking into later drawing. The tip lies on the
        // ring, and the triangle's apex is drawn 5 * scale above it before rotating by direction
        // around the tip. For direction 90 the tip is (45, 25), and the apex offset (0, -5) turns
        // clockwise to (5, 0), so the tick points right and outward.
        canvas.save();
        Point tip = offsetPoint(x, y, distance, direction);
        canvas.rotate(direction, tip.x, tip.y);
        Path triangle = new Path();
        triangle.moveTo(tip.x - 2 * scale, tip.y);
        triangle.lineTo(tip.x + 2 * scale, tip.y);
        triangle.lineTo(tip.x, tip.y - 5 * scale);

        triangle.close();
        canvas.drawPath(triangle, paint);
        canvas.restore();
    }

    /**
     * Rasterises a drawable resource at its intrinsic size into an ARGB_8888 bitmap, so the
     * drawable needs a positive intrinsic width and height for createBitmap to succeed.
     */
    public static Bitmap drawableToBitmap(Context c, int resId) {
        Drawable drawable = ContextCompat.getDrawable(
                c, resId);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // below Lollipop, wrap and mutate the drawable before drawing it
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the whole bitmap, so the drawable fills it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns false, so draw skips the corner picture unless a subclass overrides this.
     */
    public boolean shouldDrawBoat() {
        return false;
    }

    /**
     * A null location clears the stored fix, so draw skips the position, and the method returns
     * before touching the track.
     */
    public void updateLocation(final Location location) {
        if (debug) Log.d(LOG_TAG, "onLocationChanged(" + location + ")");
        this.location = location;
        if (location == null) {
            return;
        }

        // store the new position in a TrackOverlay
        try {
            // The track overlay is taken from the overlay list at index JalvoNoApp.getTrackOverlayIndex(); the
            // object there must be a TrackOverlay or the cast fails.
            TrackOverlay trackOverlay = (TrackOverlay) mapView.getOverlays().get(JalvoNoApp.getTrackOverlayIndex());
            // addGeoPoint stores the fix as integer microdegrees.
            trackOverlay.addGeoPoint(new org.osmdroid.util.GeoPoint(location));
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(LOG_TAG, e.getMessage() + "");
        }

        // Cached for draw: bearing rotates the boat icon, and speed chooses between the moving and
        // stopped bitmaps.
        bearing = this.location.hasBearing() ? this.location.getBearing() : 0;
        speed = this.location.hasSpeed() ? this.location.getSpeed() : 0;


        // Schedules a redraw so the new fix appears.
        mapView.invalidate();
    }

    /**
     * Takes effect on the next frame that draws the line while a geofence is set.
     */
    public void setGeofenceCenter(org.osmdroid.util.GeoPoint geofenceCenter) {
        this.geofenceCenter = geofenceCenter;
    }

    /**
     * Skips the shadow pass. It then draws in this order: colours, accuracy circle, icon, line and
     * label, corner picture.
     */
    @Override
    public void draw(Canvas canvas, MapView osmapView, boolean shadow) {
        if (shadow) {
            return;
        }

        // Read on every frame, in addition to the listener.
        if (prefs.getBoolean("satellite_view", false)) {
            textPaint.setColor(Color.rgb(255, 255, 255));
            outlinePaint.setColor(Color.rgb(255, 255, 255));
        } else {
            textPaint.setColor(Color.rgb(26, 26, 26));
            outlinePaint.setColor(Color.rgb(0, 0, 0));
        }

        if (this.location != null) {
            final org.osmdroid.views.Projection pj = osmapView.getProjection();

            locationPoint.setCoords(location.getLatitude(), location.getLongitude());
            pj.toPixels(locationPoint, screenPoint);

            if (showAccuracy) {
                // Converts the fix accuracy in metres to pixels at the equator's scale, then fills
                // that circle faintly and outlines it more strongly.
                float radius = pj.metersToEquatorPixels(location.getAccuracy());
                this.accuracyPaint.setAlpha(50);
                this.accuracyPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(screenPoint.x, screenPoint.y, radius, this.accuracyPaint);

                this.accuracyPaint.setAlpha(150);
                this.accuracyPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(screenPoint.x, screenPoint.y, radius, this.accuracyPaint);
            }

            Bitmap bm = null;
            // The MSCALE_X and MSCALE_Y matrix values are the x and y scale factors. They are read
            // so the icon can cancel the canvas scale.
            canvas.getMatrix(this.canvasMatrix);
            // The icon is scaled by the inverse of these factors, so it keeps its pixel size: with
            // a canvas scale of 2 the icon is scaled by 0.5.
            this.canvasMatrix.getValues(this.matrixValues);

            // The plain icon is used when the fix has no bearing, or when it has a speed and both
            // bearing and speed are exactly 0. A bearing of 0 with no speed still shows the boat,
            // rotated 0.
            this.showAsCircle = false;
            if ((!this.location.hasBearing()) || (this.location.hasSpeed() && (
                    (this.location.getBearing() == 0.0F) & (this.location.getSpeed() == 0.0F)))) {
                this.showAsCircle = true;
            }

            if (!this.showAsCircle) {
                // Rotates about the pivot, moves the pivot to the origin, undoes the canvas scale,
                // then moves the pivot onto the fix's pixel.
                this.iconMatrix
                        .setRotate(this.bearing, this.boatIconCenterX, this.boatIconCenterY);
                this.iconMatrix
                        .postTranslate(-this.boatIconCenterX, -this.boatIconCenterY);
                this.iconMatrix.postScale(1.0F / this.matrixValues[Matrix.MSCALE_X], 1.0F / this.matrixValues[Matrix.MSCALE_Y]);
                this.iconMatrix.postTranslate(this.screenPoint.x, this.screenPoint.y);
                // Speed above 0 shows currentBoatBitmap; 0 shows boatBitmap.
                bm = (speed > 0) ? this.currentBoatBitmap : this.boatBitmap;
            } else {
                // No rotation here: the icon centre is moved to the origin, unscaled and placed on
                // the fix.
                this.iconMatrix.setTranslate(-this.iconCenter.x, -this.iconCenter.y);
                this.iconMatrix.postScale(1.0F / this.matrixValues[Matrix.MSCALE_X], 1.0F / this.matrixValues[Matrix.MSCALE_Y]);
                this.iconMatrix.postTranslate(this.screenPoint.x, this.screenPoint.y);
                bm = this.locationBitmap;
            }

            canvas.drawBitmap(bm, this.iconMatrix, this.circlePaint);


            // draw the line between the anchor and the user

            try {
                // The line is drawn only when the zoom is at least the preference (default 17) and
                // the speed from GeoUtils.convertSpeed is at most the preference (default 2.5). A
                // non-numeric string throws, and the catch below ends this part for the frame.
                if (mapView.getZoomLevel() >= prefs.getInt("line_to_center_min_zoom", 17) &
                        com.jalvono.anchoralarm.util.GeoUtils.convertSpeed(location.getSpeed()) <= Double.parseDouble(prefs.getString("line_to_center_max_speed", "2.5"))) {
                    // If the geofence flag is true but setGeofenceCenter was never called, target
                    // is null and the exception below skips the line for this frame.
                    if (!prefs.getBoolean("is_geofence_set", false)) {
                        // There is no set geofence - use the center of the map instead
                        target = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
                    } else {
                        target = this.geofenceCenter;
                    }

                    // The labels below treat this distance as nautical miles, converting it with
                    // nauticalMilesToMeters.
                    double distance = com.jalvono.anchoralarm.util.GeoUtils.distance(locationPoint.getLatitude(), locationPoint.getLongitude(),
                            target.getLatitude(), target.getLongitude());
                    double bearing = com.jalvono.anchoralarm.util.GeoUtils.bearing(locationPoint.getLatitude(), locationPoint.getLongitude(),
                            target.getLatitude(), target.getLongitude());

                    // The unit value "1" selects nautical miles and any other value selects
                    // metres. The bearing is rounded, so 45.6 becomes "46° - ", and "%1$,.1f"
                    // groups digits and keeps one decimal, so 1234.56 gives "1,234.6 NM".
                    if (Integer.parseInt(prefs.getString("distance_unit_list", "0")) == 1)
                    //nautical miles
                    {
                        // Distances up to 0.2 NM are shown in whole feet instead.
                        if (distance > 0.2) {
                            distanceLabel = Math.round(bearing)
                                    + "\u00B0 - "
                                    + String.format("%1$,.1f",
                                    distance) + " NM";
                        } else {
                            distanceLabel = Math.round(bearing)
                                    + "\u00B0 - "
                                    + String.format("%1$,.0f",
                                    /* feet */com.jalvono.anchoralarm.util.GeoUtils.metersToFeet(
                                            com.jalvono.anchoralarm.util.GeoUtils.nauticalMilesToMeters(distance)))
                                    + " ft";
                        }
                    } else
                    // meters
                    {
                        // Metres are always shown as a whole number.
                        distanceLabel = Math.round(bearing)
                                + "\u00B0 - "
                                + String.format("%1$,.0f",
                                /* meters */com.jalvono.anchoralarm.util.GeoUtils.nauticalMilesToMeters(distance)) + " m";
                    }

                    // positionPoint holds the device position and targetPoint the target, as new
                    // Points from pj.toPixels each frame.
                    positionPoint = pj.toPixels(locationPoint, null);
                    targetPoint = pj.toPixels(target, null);
                    // The line uses the red label paint.
                    canvas.drawLine(positionPoint.x, positionPoint.y,
                            targetPoint.x, targetPoint.y, labelPaint); // draw the line between the anchor and the user

                    // draw the text label
                    linePath = new Path();
                    // The path always starts at the end with the smaller longitude, so the text
                    // runs one way along it. The arrow is appended when the path heads toward the
                    // target and prepended when the path starts at it, so the arrows always point
                    // at the target.
                    linePath.rewind();
                    // from west to east
                    if (this.locationPoint.getLongitude() <= target.getLongitude()) {
                        // With the fix west of the target, for example at longitude 10 and the
                        // target at 11, the path runs from the fix to the target and ">>" ends the
                        // label. Otherwise the path runs from the target and "<< " starts the
                        // label. Either way the arrows face the target.
                        distanceLabel += ">>";
                        linePath.moveTo(positionPoint.x, positionPoint.y);
                        linePath.lineTo(targetPoint.x, targetPoint.y);
                    } else {
                        distanceLabel = "<< " + distanceLabel;
                        linePath.moveTo(targetPoint.x, targetPoint.y);
                        linePath.lineTo(positionPoint.x, positionPoint.y);
                    }

                    // reduce the fontsize if the text label is too long or alternatively, not display it at all
                    double diagonal = Math.sqrt((targetPoint.y - positionPoint.y) * (targetPoint.y - positionPoint.y) + (targetPoint.x - positionPoint.x) * (targetPoint.x - positionPoint.x));
                    // Reset every frame because the fallback below shrinks the text size.
                    labelPaint.setTextSize(15.5f * context.getResources().getDisplayMetrics().density);

                    // Tries 15.5 dp first, then 10 dp, and draws no label if neither fits. The
                    // vOffset of -0.025 keeps the text almost on the line.
                    if (diagonal >= labelPaint.measureText(distanceLabel)) {
                        canvas.drawTextOnPath(distanceLabel, linePath, 0, -0.025f, labelPaint);
                    } else {
                        labelPaint.setTextSize(10f * context.getResources().getDisplayMetrics().density);
                        if (diagonal >= labelPaint.measureText(distanceLabel)) {
                            canvas.drawTextOnPath(distanceLabel, linePath, 0, -0.025f, labelPaint);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the line block is logged and only the line and label are lost for
                // this frame; the icon is already drawn.
                Log.e(LOG_TAG, e.getMessage() + "");
            }
        }

        // Check if we should draw the picture for the BOAT
        if (shouldDrawBoat()) {
            // Check if heading is valid. Heading of -1 means no heading available.
            if (heading >= 0) {
                // Corner position, shifted by the difference between the canvas height and the map
                // height.
                float lpicx = pictureOffsetX * scale;
                float lpicy = pictureOffsetY * scale + (canvas.getHeight() - mapView.getHeight());
                // draw the location picture
                pictureMatrix.setTranslate(-locationPicCenterX, -locationPicCenterY);
                pictureMatrix.postTranslate(lpicx, lpicy);
                canvas.save();
                // setMatrix replaces the whole canvas matrix, so the map's transforms do not apply
                // to the picture, and restore brings them back afterwards.
                canvas.setMatrix(pictureMatrix);
                canvas.drawPicture(locationPicture);
                // draw the boat picture
                pictureMatrix.setRotate(-heading, boatPicCenterX, boatPicCenterY);
                pictureMatrix.postTranslate(-boatPicCenterX, -boatPicCenterY);
                pictureMatrix.postTranslate(lpicx, lpicy);
                canvas.setMatrix(pictureMatrix);
                canvas.drawPicture(boatPicture);
                canvas.restore();
            }
        }
    }

    /**
     * Always returns false, so a tap never snaps to this overlay.
     */
    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint,
                     org.osmdroid.api.IMapView mapView) {

        return false;
    }


    /**
     * Reacts only to "satellite_view" and applies the same colour pairs as draw and the
     * constructor.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase("satellite_view")) {
            if (sharedPreferences.getBoolean("satellite_view", false)) {
                textPaint.setColor(Color.rgb(255, 255, 255));
                outlinePaint.setColor(Color.rgb(255, 255, 255));
            } else {
                textPaint.setColor(Color.rgb(26, 26, 26));
                outlinePaint.setColor(Color.rgb(0, 0, 0));
            }
        }
    }

    /**
     * Empty hook that onTouchEvent calls while the map is dragged.
     */
    public void onMapMove() {

    }


    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mv) {
        // onMapMove runs during drags, and the event still goes to the superclass.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            onMapMove();
        }
        return super.onTouchEvent(event, mv);
    }
}
