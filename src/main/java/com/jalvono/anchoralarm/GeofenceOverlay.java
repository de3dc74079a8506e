package com.jalvono.anchoralarm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayItem.HotspotPlace;
import com.jalvono.anchoralarm.util.GeoUtils;
import com.jalvono.anchoralarm.util.GeofenceStore;

/**
 * The GeofenceOverlay draws the circular radius around the anchor location. The radius itself can be changed using the handle on the map circle
 * directly.
 *
 */
public class GeofenceOverlay extends ItemizedOverlay<OverlayItem> implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = GeofenceOverlay.class.getSimpleName();
	private ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();
	private boolean monitoring, enabled = false;
	private float radius;
	private GeoPoint center = null;
	private Paint circlePaint = new Paint();
	private Drawable markerDrawable;
	private final Point centerPixel = new Point();
	private final float[] matrixValues = new float[9];
	private final GeoPoint tempGeoPoint = new GeoPoint(0, 0);
	private final Matrix canvasMatrix = new Matrix();
	private final Matrix iconMatrix = new Matrix();
	private Point radiusPixel = new Point();
	private GeoPoint radiusPoint;
	private Paint bitmapPaint = new Paint();
	private OverlayItem draggedItem = null;
	private Drawable dragDrawable;
	private ImageView handleView = null;
	private int handleHalfWidth = 0;
	private int handleHalfHeight = 0;
	private TextView infoText;
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;
	private Context context;
	private SharedPreferences prefs;
	private LocationUpdatesService locationService;

	/**
	 * Contructor
	 *
	 * @param markerDrawable Drawable for marker
	 */
	public GeofenceOverlay(Activity act, Drawable markerDrawable, MapView mapView, LocationUpdatesService locationService) {
		super(markerDrawable);
		this.markerDrawable = markerDrawable;
		this.locationService = locationService;
		this.context = JalvoNoApp.getAppContext();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Start from the integer default until updateGeofence sets the anchor and reads the stored
		// radius.
		radius = prefs.getInt("default_geofence_radius", 20); //set the default radius

		infoText = act.findViewById(R.id.textView_geofence_info);
		handleView = act.findViewById(R.id.iv_geofence_green);
		// Half sizes let updateHandlePosition centre the handle view on a point instead of placing
		// its top-left corner there.
		handleHalfWidth = handleView.getDrawable().getIntrinsicWidth() / 2;
		handleHalfHeight = handleView.getDrawable().getIntrinsicHeight() / 2;
		dragDrawable = act.getResources().getDrawable(R.drawable.ic_geofence_orange);

		// Alpha is 0 here because draw sets the alpha before each stroke; only the RGB part is
		// kept.
		circlePaint.setARGB(0, 100, 221, 23);
		circlePaint.setAntiAlias(true);
		// Keeps monitoring in step with the "is_monitoring" preference, which hides the handle and
		// disables dragging.
		prefs.registerOnSharedPreferenceChangeListener(this);
		monitoring = prefs.getBoolean("is_monitoring", false);
	}

	/** convert drawable to a bitmap
	 */
	private static Bitmap toBitmap(Drawable drawable) {

		Bitmap bitmap;

		// A BitmapDrawable hands back its own bitmap. Anything else is rendered once at its
		// intrinsic size, which must be positive.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		}
		return bitmap;
		}
			/**
			 * This method will update the handle position on the map so it stays
			 * on the circle
			 *
			 * @param circleX circleX
			 * @param touchY touchy
			 */
			private void updateHandlePosition(int circleX, int touchY) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)handleView.getLayoutParams();
				// Margins position from the top-left, so subtract the half sizes to centre the
				// handle on (circleX, touchY), minus any drag offset.
				params.setMargins(circleX - handleHalfWidth - dragOffsetX, touchY - handleHalfHeight - dragOffsetY, 0, 0);
				handleView.setLayoutParams(params);
			}

			@Override
			public int size() {
				return markers.size();
				}

			public void addGeofenceMarker(GeoPoint p, String title, String snippet, double rotationDegrees, int gravity) {
				OverlayItem overlayItem = new OverlayItem(title, snippet, p);
				// Gravity 0 anchors the marker at its bottom centre; any other value anchors at
				// its centre.
				overlayItem.setMarkerHotspot(gravity == 0 ? HotspotPlace.BOTTOM_CENTER : HotspotPlace.CENTER);

				// do rotation
				int h = markerDrawable.getIntrinsicHeight();
				int w = markerDrawable.getIntrinsicWidth();
				// Integer division, so a 25 px wide icon pivots at 12.
				float rotateX = w / 2;
				float rotateY = h / 2;

				Matrix matrix = new Matrix();
				// Rotates by rotationDegrees around the icon centre.
				matrix.setRotate((float)rotationDegrees, rotateX, rotateY);
				Bitmap rotated = toBitmap(markerDrawable);
				Drawable dr = new BitmapDrawable(this.context.getResources(), Bitmap.createBitmap(rotated, 0, 0, w, h, matrix, false));
				overlayItem.setMarker(dr);
				markers.add(overlayItem);
				// Each call appends a marker, and populate must follow every change to markers.
				populate();
			}

			/**
			 * Gets the current geofence radius (in meters).
			 */
			public float getRadius() {
				return radius;
			}

			/**
			 * Updates the geofence to set the radius around the current anchor location
			 *
			 * @param anchorLocation the anchor location.
			 * @param useDefaultRadius whether to use the default radius instead of the stored geofence radius
			 */
			public void updateGeofence(final GeoPoint anchorLocation, boolean useDefaultRadius) {
				// Does nothing while disabled, so center and the stored radius keep their old
				// values.
				if (enabled) {
					//save anchor location to global store
					this.center = anchorLocation;
					GeofenceStore.setAnchorLocation(anchorLocation);
					//update radius with default value
					radius = prefs.getInt("default_geofence_radius", 20);

					if (!useDefaultRadius) {
						// A stored radius that is not a number makes parseDouble throw.
						radius = (float)Double.parseDouble(prefs.getString("geofence_radius", "20"));
						}
						// Replace the resize marker of the earlier anchor or radius
						markers.clear();
						GeoPoint point = GeoUtils.destinationPoint(anchorLocation, 0, GeoUtils.fromMeters(radius));
						this.radiusPoint = point;
						addGeofenceMarker(point, "", "", 0, 0);
						//save the new radius to the geofence starage as well
						GeofenceStore.setRadius(radius);
						if (locationService != null) {
							locationService.setGeofenceRadius(GeoUtils.fromMeters(radius));
							Log.d(TAG, "Set sevice geofence radius:" + radius);
							}
							//Show the geofence info textview after a short delay
							infoText.setVisibility(View.INVISIBLE);
							// The Handler binds to the calling thread's looper, so this must run
							// on a thread that has one, such as the UI thread.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Unit list value 1 shows feet, anything else shows meters.
									// The format rounds and groups, so 1234.6 becomes "1,235".
									if (Integer.parseInt(prefs.getString("distance_unit_list", "0")) == 1) {
										infoText.setText(context.getString(R.string.geofence_radius).replace("$1", String.format("%1$,.0f", (float)GeoUtils.metersToFeet(radius)))
											+ context.getString(R.string.distance_unit_feet_short));
									} else {
										infoText.setText(context.getString(R.string.geofence_radius).replace("$1", String.format("%1$,.0f", radius))
											+ context.getString(R.string.distance_unit_meters_short));
										}
										infoText.setVisibility(View.VISIBLE);
									}
								}, 400);
							}
						}

						/**
						 * Set the geofence overlay enabled or disabled
						 * @param enabled boolean
						 */
						public void setEnabled(boolean enabled) {
							this.enabled = enabled;
							}

							/**
							 * Provide access to the LocationUpdatesService so that the geofence overlay
							 * can pass the geofence radius to it.
							 *
							 * @param locationService
							 */
							public void setLocationService(LocationUpdatesService locationService) {
								this.locationService = locationService;
								}

								public void setCircleColor(int red, int green, int blue) {
									circlePaint.setARGB(0, red, green, blue);
								}

									@Override
									public void draw(Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {
										// Paint circle only if enabled
										if (shadow) {
											return;
										}
								if (!enabled) {
									return;
									}
									if (center != null) {
										Projection projection = mapView.getProjection();
										tempGeoPoint.setCoords(center.getLatitude(), center.getLongitude());
										projection.toPixels(tempGeoPoint, centerPixel);
										float rPixel = projection.metersToEquatorPixels(radius);
										// Fill and outline share one paint, so alpha and style
										// must be reset before each draw. 50 of 255 is about 20%.
										circlePaint.setAlpha(50); // about 20%
										circlePaint.setStyle(Paint.Style.FILL);
										canvas.drawCircle(centerPixel.x, centerPixel.y, rPixel, circlePaint);
										circlePaint.setAlpha(150); // about 60%
										circlePaint.setStyle(Paint.Style.STROKE);
										circlePaint.setStrokeWidth(5);
										canvas.drawCircle(centerPixel.x, centerPixel.y, rPixel, circlePaint);
										// do not show handles if monitoring is enabled: user cannot change radius!
										if (!monitoring) {

											canvas.getMatrix(canvasMatrix);
											canvasMatrix.getValues(matrixValues);
											// radiusPoint is set together with center in
											// updateGeofence, so it is present whenever center is.
											projection.toPixels(radiusPoint, radiusPixel);

											// do rotation
											int h = markerDrawable.getIntrinsicHeight();
											int w = markerDrawable.getIntrinsicWidth();
											float rotateX = w / 2;
											float rotateY = h / 2;

											// rotation is always 0
											iconMatrix.setRotate(0, rotateX, rotateY);
											// Move it to its position. We need to consider where the marker should be placed on the
											// canvas
											iconMatrix.postTranslate(-rotateX, -rotateY); // move the icon center to the origin
											// Compensate current scale factor
											iconMatrix.postScale(1f / matrixValues[0], 1f / matrixValues[4]);
											// Arrange it to correct position
											iconMatrix.postTranslate(radiusPixel.x, radiusPixel.y);
											Bitmap b = toBitmap(markerDrawable);
											canvas.drawBitmap(b, iconMatrix, bitmapPaint);
										}
									}
								}

				@Override
				protected OverlayItem createItem(int i) {
					// Unused because size and the item list come from markers.
					return null;
				}

			@Override
			public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
				return false;
			}

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals("is_monitoring")) {
					monitoring = sharedPreferences.getBoolean("is_monitoring", false);
					}
				}


			@Override
				public boolean onTouchEvent(MotionEvent event, MapView mapView) {
					// Check for markers only when not monitoring
					if (!monitoring) {
						final int action = event.getAction();
						final int x = (int)event.getX();
						final int y = (int)event.getY();
						boolean result = false;
						Projection projection = mapView.getProjection();
						Point touchPoint = new Point(0, 0);
						Point itemPoint = new Point(0, 0);
						Rect rect = projection.getScreenRect();

						if (action == MotionEvent.ACTION_DOWN) {
							for (OverlayItem item : markers) {
								projection.fromPixels(x, y);
								projection.toPixels(item.getPoint(), touchPoint);
								// Use the item's marker drawable for the hit test
								dragDrawable = item.getDrawable();
								// Hit bounds are centred horizontally with the bottom edge on the
								// item's point, so hitTest gets coordinates relative to that
								// point.
								dragDrawable.setBounds(0 - dragDrawable.getIntrinsicWidth() / 2, 0 - dragDrawable.getIntrinsicHeight(), dragDrawable.getIntrinsicWidth() / 2, 0);

								if (dragDrawable == null || item == null) {
									return false;
								}
									if (hitTest(item, dragDrawable, -touchPoint.x + rect.left + x, -touchPoint.y + rect.top + y
										+ dragDrawable.getBounds().top / 2)) {

										draggedItem = item;
										// The dragged marker leaves the list so only the handle
										// view shows during the drag; ACTION_UP adds a
										// replacement.
										markers.remove(item);
										populate();

										// fix both X and Y
										dragOffsetX = 0;
										dragOffsetY = 0;
										// update also the drag handle position
										updateHandlePosition(radiusPixel.x, y);
										handleView.setVisibility(View.VISIBLE);

										dragOffsetX = -touchPoint.x + rect.left + x;
										// just fix the Y offset
										dragOffsetX = 0;

										dragOffsetY = -touchPoint.y + rect.top + y;

										result = true;
										break;
									}
							}
						}
						if (action == MotionEvent.ACTION_MOVE && draggedItem != null) {
							handleView.setVisibility(View.VISIBLE);
							updateHandlePosition(radiusPixel.x, y);

							GeoPoint pos = (GeoPoint)projection.fromPixels(radiusPixel.x - dragOffsetX, y - dragOffsetY);
							double dist = GeoUtils.distance(center.getLatitude(), center.getLongitude(), pos.getLatitude(), pos.getLongitude());
							// The new radius point is recomputed due north at the measured
							// distance, so dragging only changes the radius, never the bearing.
							radiusPoint = GeoUtils.destinationPoint(this.center, 0, dist);
							radius = (float)GeoUtils.toMeters(dist);
							//Show the geofence info textview
							if (Integer.parseInt(prefs.getString("distance_unit_list", "0")) == 1) {
								infoText.setText(context.getString(R.string.geofence_radius).replace("$1", String.format("%1$,.0f", (float)GeoUtils.metersToFeet(radius)))
									+ context.getString(R.string.distance_unit_feet_short));
							} else {
								infoText.setText(context.getString(R.string.geofence_radius).replace("$1", String.format("%1$,.0f", radius))
									+ context.getString(R.string.distance_unit_meters_short));
								}
								if (locationService != null) {
									// The service gets every intermediate radius, while
									// GeofenceStore is written only when the finger lifts.
									locationService.setGeofenceRadius(GeoUtils.fromMeters(radius));
									}
									mapView.postInvalidate();

									result = true;
								} else if (action == MotionEvent.ACTION_UP && draggedItem != null) {
									handleView.setVisibility(View.GONE);
									// move the GeoPoint!! of the item
									GeoPoint pos = (GeoPoint)projection.fromPixels(radiusPixel.x - dragOffsetX, y - dragOffsetY);
									OverlayItem newItem = new OverlayItem(draggedItem.getTitle(), draggedItem.getSnippet(), pos);
									// Draw the marker overlay with the old graphic
									newItem.setMarker(dragDrawable);
									markers.add(newItem);
									this.radiusPoint = pos;

									GeofenceStore.setRadius(radius);
									draggedItem = null;
									result = true;

									projection.fromPixels(x, y);
									mapView.postInvalidate();

								}
								// Unhandled events still go to the base overlay.
								if (result || super.onTouchEvent(event, mapView)) {
									return true;
								} else {
									return false;
									}
								}
							return false;
							}

					}
