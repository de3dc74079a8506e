/*
 * Draws a crosshair at the map centre on every frame and, when the map_scale preference is on, a
 * nautical-mile scale bar in the lower-left corner of the view. The constructor reads preferences
 * once and builds the paints. Each draw first re-reads the layer index to recolour the paints,
 * then projects the centre to pixels for the crosshair. For the scale, the visible latitude span
 * picks a step in degrees. That step is projected north of the centre to get its length in pixels,
 * and a rounded box, bar, ticks and label are sized from that length.
 */
package com.jalvono.anchoralarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;

import org.osmdroid.views.MapView;

public class CrosshairScaleOverlay extends org.osmdroid.views.overlay.Overlay {
    private SharedPreferences prefs;
    private Paint crosshairPaint;
    private Paint textPaint;
    private Paint labelPaint;
    private int scaleTextSize;
    private int textSize;
    private float density;
    private float centerLatitude;
    private float centerLongitude;
    private int centerX;
    private int centerY;
    private boolean enabled;
    private org.osmdroid.util.GeoPoint center;
    private Point centerPoint;
    private Paint scaleFillPaint;
    private int marginLeft = 10;
    private int marginRight = 10;
    private int scaleBarHeight = 72;
    private org.osmdroid.util.GeoPoint topLeft, bottomRight;
    private Paint scaleStrokePaint;
    private int scaleOffsetX = 0;
    private int scaleOffsetY = 0;
    private int scaleOffsetZ = 0;
    private String coordinateUnit;
    private boolean showMapScale;
    /**
     * Multiplier on one label line (scaleTextSize + 2) when lifting the scale above the bottom
     * edge.
     */
    private int tickSpacing = 2;
    private Paint linePaint;
    /**
     * Extra pixels the scale sits above the bottom edge, added to the text-height lift.
     */
    private int labelOffset = 45;
    /**
     * Shared path for the scale box, reused across frames.
     */
    private Path scalePath;


    public CrosshairScaleOverlay(Context context) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unit and scale visibility are read only here, so changing them needs a new overlay; the
        // layer colours, by contrast, are refreshed in draw.
        coordinateUnit = prefs.getString("unit_coordinates", "ddm");
        showMapScale = prefs.getBoolean("map_scale", false);

        enabled = true;

        density = context.getResources().getDisplayMetrics().density;

        // Sizes follow screen density: at density 2 the scale label is 28 px and the larger text
        // 34 px.
        scaleTextSize = (int) (14 * density);
        textSize = (int) (17 * density);

        crosshairPaint = new Paint();
        crosshairPaint.getStyle();
        crosshairPaint.setStyle(Paint.Style.STROKE);
        crosshairPaint.setStrokeWidth(4);
        // Screens at 3x density or more get a 6 px crosshair stroke instead of 4 px.
        if (density >= 3)
            crosshairPaint.setStrokeWidth(6);

        crosshairPaint.setAntiAlias(true);
        // Layer index 1 selects white drawing colours; any other index, including the default 0,
        // gives dark ones.
        if (prefs.getInt("map_layer_index", 0) == 1) {
            crosshairPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            crosshairPaint.setColor(Color.rgb(26, 26, 26));
        }

        textPaint = new Paint();
        textPaint.getStyle();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        if (prefs.getInt("map_layer_index", 0) == 1) {
            textPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            textPaint.setColor(Color.rgb(26, 26, 26));
        }

        scaleFillPaint = new Paint();
        scaleFillPaint.getStyle();
        scaleFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scaleFillPaint.setStrokeWidth(2);
        scaleFillPaint.setAntiAlias(true);
        scaleFillPaint.setStrokeJoin(Paint.Join.ROUND);
        scaleFillPaint.setStrokeCap(Paint.Cap.ROUND);
        scaleFillPaint.setPathEffect(new CornerPathEffect(8));
        if (prefs.getInt("map_layer_index", 0) == 1) {
            scaleFillPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            scaleFillPaint.setColor(Color.rgb(0, 0, 0));
        }
        scaleFillPaint.setAlpha(200);

        scaleStrokePaint = new Paint();
        scaleStrokePaint.getStyle();
        scaleStrokePaint.setStyle(Paint.Style.STROKE);
        scaleStrokePaint.setStrokeWidth(1);
        scaleStrokePaint.setAntiAlias(true);
        scaleStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        scaleStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        scaleStrokePaint.setPathEffect(new CornerPathEffect(8));
        if (prefs.getInt("map_layer_index", 0) == 1) {
            scaleStrokePaint.setColor(Color.rgb(255, 255, 255));
        } else {
            scaleStrokePaint.setColor(Color.rgb(0, 0, 0));
        }

        labelPaint = new Paint();
        labelPaint.getStyle();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setStrokeWidth(1);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(scaleTextSize);
        if (prefs.getInt("map_layer_index", 0) == 1) {
            labelPaint.setColor(Color.rgb(255, 255, 255));
        } else {
            labelPaint.setColor(Color.rgb(0, 0, 0));
        }

        linePaint = new Paint();
        linePaint.getStyle();
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);
        linePaint.setTextSize(scaleTextSize);
        if (prefs.getInt("map_layer_index", 0) == 1) {
            linePaint.setColor(Color.rgb(255, 255, 255));
        } else {
            linePaint.setColor(Color.rgb(0, 0, 0));
        }

        scalePath = new Path();
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView,
                        final boolean shadow) {
        // Returning on the shadow pass keeps the crosshair and scale from being drawn twice in one
        // frame.
        if (shadow || !enabled) {
            return;
        }

        // Colours are re-read on every draw, so a layer switch shows without rebuilding the
        // overlay. The scale fill is set to contrast with its outline, bar and label.
        if (prefs.getInt("map_layer_index", 0) == 1) {
            crosshairPaint.setColor(Color.rgb(255, 255, 255));
            textPaint.setColor(Color.rgb(255, 255, 255));
            scaleStrokePaint.setColor(Color.rgb(255, 255, 255));
            scaleFillPaint.setColor(Color.rgb(0, 0, 0));
            linePaint.setColor(Color.rgb(255, 255, 255));
        } else {
            crosshairPaint.setColor(Color.rgb(26, 26, 26));
            textPaint.setColor(Color.rgb(26, 26, 26));
            scaleStrokePaint.setColor(Color.rgb(0, 0, 0));
            scaleFillPaint.setColor(Color.rgb(255, 255, 255));
            linePaint.setColor(Color.rgb(0, 0, 0));
        }

        // At density 2 the ring radius is 20 px, the centre dot 2 px, and each arm runs from 20 to
        // 40 px out from the centre.
        float circleRadius = 10 * density;

        center = (org.osmdroid.util.GeoPoint) mapView.getMapCenter();
        centerLatitude = center.getLatitudeE6() / 1E6F;
        centerLongitude = center.getLongitudeE6() / 1E6F;

        centerPoint = mapView.getProjection().toPixels(center, null);
        centerX = centerPoint.x;
        centerY = centerPoint.y;

        canvas.drawCircle(centerX, centerY, circleRadius, crosshairPaint);
        canvas.drawCircle(centerX, centerY, circleRadius / 10, crosshairPaint);
        canvas.drawLine(centerX - 2 * circleRadius, centerY, centerX - circleRadius, centerY, crosshairPaint);
        canvas.drawLine(centerX + 2 * circleRadius, centerY, centerX + circleRadius, centerY, crosshairPaint);
        canvas.drawLine(centerX, centerY - 2 * circleRadius, centerX, centerY - circleRadius, crosshairPaint);
        canvas.drawLine(centerX, centerY + 2 * circleRadius, centerX, centerY + circleRadius, crosshairPaint);

        // scale
        if (showMapScale) {

            // The geo points under the first and last pixel (width - 1, height - 1) give the
            // visible latitude span that all the thresholds below test.
            topLeft = (org.osmdroid.util.GeoPoint) mapView.getProjection().fromPixels(0, 0);
            bottomRight = (org.osmdroid.util.GeoPoint) mapView.getProjection().fromPixels(mapView.getWidth() - 1, mapView.getHeight() - 1);
            // scale step in degrees of latitude, chosen from the visible latitude span
            float scale;
            // One minute of latitude is one nautical mile, so each step is a round distance. A
            // span under 1/300 degree uses 1/6000 degree (0.01 NM); the next steps are 0.05, 0.1,
            // 0.5, 1, 10 and 100 NM. A span of about 41.7 degrees or more uses 50/3 degrees (1000
            // NM).
            if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F < 1 / 300.0)
                scale = (float) 1 / 6000;
            else if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F < (float) 1 / 60)
                scale = (float) 1 / 1200;
            else if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F < (float) 1 / 30)
                scale = (float) 1 / 600;
            else if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F < (float) 1 / 6)
                scale = (float) 1 / 120;
            else if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F < (float) (1 / 2.4))
                scale = (float) 1 / 60;
            else if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F < (float) (1 / 0.24))
                scale = (float) 1 / 6;
            else if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F < (float) (1 / 0.024))
                scale = (float) 5 / 3;
            else
                scale = (float) 50 / 3;

            // Projecting a point one step north at the same longitude turns the step into a
            // vertical pixel distance; |centerY - maxPoint.y| becomes the bar length.
            float nextLat = centerLatitude + scale;
            org.osmdroid.util.GeoPoint nextLatLngMax = new org.osmdroid.util.GeoPoint(nextLat, centerLongitude);
            Point maxPoint = mapView.getProjection().toPixels(nextLatLngMax, null);

            // The view's left and bottom edges: the centre less or plus half the size.
            int viewLeft = centerX - mapView.getWidth() / 2;
            int viewBottom = centerY + mapView.getHeight() / 2;

            // draw the scale only when the visible latitude span is large enough
            if (Math.abs(topLeft.getLatitudeE6() - bottomRight.getLatitudeE6()) / 1E6F > 1 / 1200.0) {
                float scaleLength;
                String scaleString;
                scaleLength = scale * 60;
                // Degrees times 60 gives nautical miles. Below 0.1 the label keeps two decimals,
                // below 1 one decimal, otherwise none with grouping, e.g. 0.05 NM, 0.5 NM, 1,000
                // NM. Separators follow the default locale.
                scaleString = String.format("%,.0f", scaleLength) + " NM";
                if (scaleLength < 0.1)
                    scaleString= String.format("%,.2f", scaleLength) + " NM";
                else if (scaleLength < 1)
                    scaleString = String.format("%,.1f", scaleLength) + " NM";

                float scaleLeft = viewLeft + marginLeft;
                // The label baseline sits two label lines plus 5 and labelOffset pixels above the
                // bottom edge: at density 2, 2 * (28 + 2) + 5 + 45 = 110 px.
                float scaleTop = viewBottom - (tickSpacing * (scaleTextSize + 2)) - 5 - labelOffset;

                // The width covers 5 px, the bar, the label and 4 px, e.g. a 120 px bar with a 50
                // px label gives 179 px.
                float scaleWidth = 5 + Math.abs(centerY - maxPoint.y) + linePaint.measureText(scaleString) + 4;

                scalePath.rewind();
                scalePath.setFillType(Path.FillType.EVEN_ODD);
                // The box spans from one label height plus 2 px above the baseline to 3 px below
                // it, 1 px wider each side. The same path is filled and then outlined.
                scalePath.moveTo(scaleLeft - 1, scaleTop - scaleTextSize - 2);
                scalePath.lineTo(scaleLeft + scaleWidth + 1, scaleTop - scaleTextSize - 2);
                scalePath.lineTo(scaleLeft + scaleWidth + 1, scaleTop + 3);
                scalePath.lineTo(scaleLeft - 1, scaleTop + 3);
                scalePath.close();
                canvas.drawPath(scalePath, scaleFillPaint);
                canvas.drawPath(scalePath, scaleStrokePaint);

                // Width 2 for the bar and ticks is set again each frame, because the label below
                // lowers the shared paint to 1.
                linePaint.setStrokeWidth(2);
                // The bar lies half a ring radius above the baseline. The end ticks span the full
                // radius and the middle tick its centre half: at density 2, 20 px and 10 px tall.
                canvas.drawLine(scaleLeft + 2, scaleTop - circleRadius / 2, scaleLeft + 2 + Math.abs(centerY - maxPoint.y), scaleTop - circleRadius / 2, linePaint);
                canvas.drawLine(scaleLeft + 2, scaleTop, scaleLeft + 2, scaleTop - circleRadius, linePaint);
                canvas.drawLine(scaleLeft + 2 + Math.abs(centerY - maxPoint.y), scaleTop, scaleLeft + 2 + Math.abs(centerY - maxPoint.y), scaleTop - circleRadius, linePaint);
                canvas.drawLine(scaleLeft + 2 + (Math.abs(centerY - maxPoint.y) / 2), scaleTop - circleRadius / 4, scaleLeft + 2 + (Math.abs(centerY - maxPoint.y) / 2), scaleTop - (circleRadius * 0.75f), linePaint);

                linePaint.setStrokeWidth(1);
                // The label starts 5 px past the bar's right end, matching the 5 px added to the
                // box width.
                canvas.drawText(scaleString, scaleLeft + 2 + Math.abs(centerY - maxPoint.y) + 5, scaleTop, linePaint);

            }
        }

    }
}
