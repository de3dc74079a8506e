/*
 * Stores location fixes in a SQLite table and reads them back by age. The constructor opens the
 * database through a process-wide helper and compiles an insert statement. insertPoint binds one
 * fix plus the current time, getTrackPoints returns the last N days oldest first, and
 * deleteOldTracks drops rows before a local day boundary. Because the database field is static,
 * getTrackPoints needs some instance to have been constructed first. beginTransaction,
 * commitTransaction and endTransaction wrap batches of inserts.
 */
package com.jalvono.anchoralarm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import java.util.ArrayList;
import java.util.Locale;

public class TrackDatabase {

	/**
	 * Shared by all instances; each constructor reassigns them from the same helper.
	 */
	private static TrackDatabaseHelper helper;
	private static SQLiteDatabase database;
	/**
	 * Per instance and reused for every insert until close releases it.
	 */
	private SQLiteStatement insertStatement;

	Context context;

	public TrackDatabase(Context ctx) {
		context = ctx;
		helper = TrackDatabaseHelper.getInstance(context);
		database = helper.getWritableDatabase();

		String sql = "insert into track_points (id, latitude, longitude, altitude, accuracy,speed, bearing, str_timestamp, timestamp) "
				+ "values (?,?,?,?,?,?,?,?,?);";
		insertStatement = database.compileStatement(sql);
		insertStatement.clearBindings();
	}

	public static ArrayList<Location> getTrackPoints(int daysToLoad) {
		ArrayList<Location> lst_points = new ArrayList<Location>();
		org.joda.time.DateTimeZone zone = org.joda.time.DateTimeZone.getDefault();

		// The cutoff is now minus daysToLoad calendar days in the local zone. withZone does not
		// change the millisecond value, so across a daylight-saving change one day may span 23 or
		// 25 hours.
		String selectQuery = "SELECT latitude, longitude,altitude, accuracy, speed, bearing, timestamp FROM track_points WHERE timestamp >="
				+ new org.joda.time.DateTime(zone).plusDays(-daysToLoad).withZone(org.joda.time.DateTimeZone.UTC).getMillis()
				+ " ORDER BY timestamp ASC";

		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Location loc = new Location("track_db");
				loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
				loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
				loc.setAltitude(cursor.getDouble(cursor.getColumnIndex("altitude")));
				loc.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
				loc.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
				loc.setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
				// This is the time the row was inserted, not the fix's own time.
				loc.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));

				lst_points.add(loc);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return lst_points;
	}

	public void deleteOldTracks(int daysToKeep) {
		org.joda.time.DateTimeZone zone = org.joda.time.DateTimeZone.getDefault();

		// The boundary is local midnight minus (daysToKeep - 1) days. For example, 3 keeps today
		// and the two days before it, 1 keeps only today, and 0 uses tomorrow's midnight, which
		// removes every row up to then.
		String deleteQuery = "DELETE  from track_points WHERE timestamp <="
				+ new org.joda.time.DateTime(zone).withTimeAtStartOfDay().plusDays(-daysToKeep + 1).withZone(org.joda.time.DateTimeZone.UTC).getMillis();
		database.execSQL(deleteQuery);
	}

	public void insertPoint(Location loc) {

		// Binding null to the id lets AUTOINCREMENT assign it.
		insertStatement.bindNull(1); // id column
		insertStatement.bindDouble(2, loc.getLatitude());
		insertStatement.bindDouble(3, loc.getLongitude());

		// A missing altitude, accuracy, speed or bearing is stored as 0, which reads back the same
		// as a real zero.
		if (loc.hasAltitude())
			insertStatement.bindDouble(4, loc.getAltitude());
		else
			insertStatement.bindDouble(4, 0);

		if (loc.hasAccuracy())
			insertStatement.bindDouble(5, loc.getAccuracy());
		else
			insertStatement.bindDouble(5, 0);

		if (loc.hasSpeed())
			insertStatement.bindDouble(6, loc.getSpeed());
		else
			insertStatement.bindDouble(6, 0);

		if (loc.hasBearing())
			insertStatement.bindDouble(7, loc.getBearing());
		else
			insertStatement.bindDouble(7, 0);

		// The row time is when this insert runs; both queries filter on this value.
		Long timestamp = new org.joda.time.DateTime().getMillis();
		org.joda.time.DateTime dateTime = new org.joda.time.DateTime(timestamp, org.joda.time.DateTimeZone.UTC);

		// The readable copy is in UTC, with US English day and month names.
		String str_datetime = org.joda.time.format.DateTimeFormat.forPattern("EEE dd MMM yyy - HH:mm:ss Z")
				.withLocale(Locale.US)
				.withZoneUTC()
				.print(dateTime);

		insertStatement.bindString(8, str_datetime);

		insertStatement.bindLong(9, timestamp);

		insertStatement.executeInsert();
		// Clearing after each insert stops values from one fix carrying into the next.
		insertStatement.clearBindings();
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void commitTransaction() {
		// Without setTransactionSuccessful, endTransaction would roll back the inserts.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Ends a transaction that commitTransaction has not, dropping its inserts.
	 */
	public void endTransaction() {
		// The guard avoids the IllegalStateException that endTransaction throws when no
		// transaction is open.
		if (database.inTransaction()) database.endTransaction();
	}

	/**
	 * Releases this instance's insert statement; the shared database stays open.
	 */
	public void close() {
		insertStatement.close();
	}

	public static class TrackDatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "jalvono_track.db";
		private static final int DATABASE_VERSION = 1;

		/**
		 * Created on the first getInstance call with the application context, so later contexts
		 * are ignored.
		 */
		private static TrackDatabaseHelper instance;

		private TrackDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public static TrackDatabaseHelper getInstance(Context ctx) {

			// Use the application context
			if (instance == null) {
				instance = new TrackDatabaseHelper(ctx.getApplicationContext());
			}
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE track_points (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " latitude REAL, longitude REAL, altitude REAL, accuracy REAL, speed REAL, bearing REAL, str_timestamp STRING, timestamp INTEGER);";
			db.execSQL(sql);
			// Indexes timestamp, the column that both the range query and the delete filter on.
			sql = "CREATE INDEX timpestamp_idx ON track_points (timestamp);";
			db.execSQL(sql);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards every stored point and recreates the empty table and index.
			String sql = "DROP TABLE IF EXISTS track_points;";
			db.execSQL(sql);
			onCreate(db);

		}

	}
}
