/*
 * Keeps a local SQLite catalogue of offline charts, with tables for chart files, download
 * references and per-country disclosure answers, and fills the charts table from a chartlist.csv
 * file on external storage. The Boolean constructor opens the database, compiles one insert
 * statement per table, and then runs the import: always when online, and when offline only if the
 * charts table is empty. The import parses each CSV line with splitCsvFields and binds it into the
 * charts insert inside one transaction. Later methods read or change rows by substring match on
 * chart name, by sku or by country. The connection sits in a static field shared by all instances,
 * while the compiled statements belong to the instance that built them.
 */
package com.jalvono.anchoralarm.chart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.jalvono.anchoralarm.JalvoNoApp;

import lib.assets.config.AssetConfig;
import lib.assets.config.AssetConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class ChartDatabase {

	private static final String TAG = "";
	private static  SQLiteDatabase database;
	Context context;
	/**
	 * Compiled once in the Boolean constructor and reused for every row: each use binds, executes,
	 * then clears its bindings. They stay null on instances made with the no-argument constructor.
	 */
	private SQLiteStatement insertChartStatement;
	private SQLiteStatement mbtilesStatement;
	private SQLiteStatement referenceStatement;
    private SQLiteStatement disclosureStatement;
	     /**
	      * Guards the verbose Log calls in this class; while false they are skipped.
	      */
	     boolean offline = false;
	private static Logger logger = Logger.getLogger(ChartDatabase.class);

	private static ChartDatabaseHelper dbHelper = null;

	/**
	 * Opens offlinecharts.db at schema version 8 through one lazily created instance bound to the
	 * application context, so a short-lived context passed to getInstance is not held.
	 */
	public static class ChartDatabaseHelper extends SQLiteOpenHelper {
		private static ChartDatabaseHelper instance;
	
		private ChartDatabaseHelper(Context context) {
			super(context, "offlinecharts.db", null, 8);
		}

		public static ChartDatabaseHelper getInstance(Context context) {
			if (instance == null) {
				 instance = new ChartDatabaseHelper(context.getApplicationContext());
			}
			return instance;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the four tables on first open. Every id is AUTOINCREMENT, so the insert
			// statements bind NULL for id and let SQLite assign it.
			db.execSQL("CREATE TABLE charts (id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "sku TEXT, "
					+ "active INTEGER, "
					+ "source TEXT, "
					+ "name TEXT, "
					+ "description TEXT, "
					+ "url TEXT, "
					+ "minzoom INTEGER, "
					+ "maxzoom INTEGER, "					
					+ "type TEXT, "
					+ "format TEXT, "
					+ "tileformat TEXT, "
					+ "westlong DOUBLE, "
					+ "northlat DOUBLE, "
					+ "eastlong DOUBLE, "
					+ "southlat DOUBLE, "
					+ "polygon TEXT, "
					+ "version TEXT, "
					+ "size DOUBLE, "
					+ "updated LONG, "
					+ "timestamp LONG, "
					+ "downloaded INT,"
					+ "owned INT,"
					+ "purchasetime LONG,"
					+ "price STRING,"
					+ "disclosure STRING"
					+ ");");
			
			db.execSQL("CREATE TABLE mbtiles_files (id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, "
					+ "size DOUBLE, "
					+ "modified LONG"
					+ ");");

            db.execSQL("CREATE TABLE download_references (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "reference LONG, "
                    + "updated LONG"
                    + ");");

            db.execSQL("CREATE TABLE disclosure (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "country TEXT,"
                    + "disclosed"
                    + ");");
		}

		/**
		 * Any version change drops all four tables and recreates them empty, so ownership flags
		 * and disclosure answers are lost, and charts return only through the next import.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS charts;");
			db.execSQL("DROP TABLE IF EXISTS mbtiles_files;");
			db.execSQL("DROP TABLE IF EXISTS download_references;");
			db.execSQL("DROP TABLE IF EXISTS disclosure;");
			onCreate(db);
		}
	}

	/**
	 * Only looks up the helper; it opens no database and compiles no statements, so methods on
	 * this instance rely on the static database set by an earlier Boolean construction.
	 */
	public ChartDatabase() {
		// context is an instance field that starts null, so this check always passes and the
		// application context is used.
		if(context == null) {
			context = JalvoNoApp.getAppContext();
		}
		this.dbHelper = ChartDatabaseHelper.getInstance(context);
	}

	public ChartDatabase(Boolean online) {
		if(context == null) {
			context = JalvoNoApp.getAppContext();
		}
		this.dbHelper = ChartDatabaseHelper.getInstance(context);
		this.database = dbHelper.getWritableDatabase();

		// Lists 26 columns with 26 placeholders; placeholder order must match the bind indexes
		// used in importChartList.
		insertChartStatement = database.compileStatement("insert into charts "
				+ "(id, sku, active, source,name,description,url,minzoom,maxzoom,type,format,tileformat,westlong,northlat,eastlong,southlat,polygon,version,size,updated,timestamp, downloaded, owned,purchasetime,price, disclosure) values "
				+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		insertChartStatement.clearBindings();

		mbtilesStatement = database.compileStatement("insert into mbtiles_files "
				+ "(id, name, size, modified) values "
				+ "(?,?,?,?);");
		mbtilesStatement.clearBindings();

        referenceStatement = database.compileStatement("insert into download_references "
                + "(id, reference, updated) values "
                + "(?,?,?);");
        referenceStatement.clearBindings();
        disclosureStatement = database.compileStatement("insert into disclosure "
                + "(id, country, disclosed) values "
                + "(?,?,?);");
        disclosureStatement.clearBindings();

		if(online) {// If online always import the contents of the csv file
			importChartList();
			return;
		} else {// If offline we load the csv file if charts table is empty
			// queryCharts("") builds the pattern %%, which matches every non-null source, so a
			// size of 0 means the table has no imported rows.
			if(queryCharts("").size() == 0) {// if the table is empty
				Log.v(TAG, "We are offline and charts table empty, trying to populate with chartlist.csv file already on the device");
				importChartList();
			}
		}
	}

	public static List<String> parseCsvLine(String csvString)
	{
		return splitCsvFields(csvString, ',', '\"');
	}

	/**
	 * Walks the text once and toggles an in-quotes state. Outside quotes, the delimiter ends a
	 * column, CR is dropped and LF ends parsing; inside quotes, every character is kept. Example
	 * with the defaults: a,"b,c",d yields a, then b,c, then d; and "a""b" yields a"b, because
	 * reopening a quote in a column that already had one appends a literal quote.
	 */
	public static List<String> splitCsvFields( String data, char delimiter, char quote)
	{
		// some sensible defaults...
		if(quote == ' ') {
			quote = '"';
		}
		if(delimiter == ' ') {
			delimiter = ',';
		}

		List<String> columns = new ArrayList<String>();
		// Null or empty input gives an empty list, while any non-empty text yields at least one
		// column; for example, a, gives a and an empty string.
		if(data == null || data.isEmpty()) {
			return columns;
		}
		StringBuffer nextColumn = new StringBuffer();
		boolean insideQuotes = false;
		boolean columnHasQuote = false; // to distinguish between empty and quoted colums
		boolean doubleQuoteKept = false; // only the first double quote of a quoted section is kept
		for (char c : data.toCharArray()) {
			if (insideQuotes) {
				if (c == quote) {
					insideQuotes = false;
					doubleQuoteKept = false;
					columnHasQuote = true;
				} else {
					// Reached only when quote is not the double quote, because a character equal
					// to quote is handled above. The first double quote of each quoted section is
					// kept and later ones are dropped.
					if(c == '"') {
						if (!doubleQuoteKept) {
							nextColumn.append(c);
							doubleQuoteKept = true;
						} // else swallow 2nd and subsequent quotes
						columnHasQuote = true;
					}	else {
						nextColumn.append(c);
						columnHasQuote = true;
					}
				}
			}	else {
				if (c == quote) {
					insideQuotes = true;
					// Unquoted text before a quote keeps that opening quote literally, so ab"c"
					// becomes ab"c.
					if (nextColumn.length() > 0 && !columnHasQuote && quote == '"'){
						nextColumn.append('\"');
					}
					if (columnHasQuote == true){
						nextColumn.append('\"');
					}
				}	else {
					if (c == delimiter) {
						columns.add(nextColumn.toString());
						nextColumn = new StringBuffer();
						// Resetting the flag makes the next column start as unquoted.
						columnHasQuote = false;
					}	else {
						if (c == '\r') {
							// Ignore CR
						}	else {
							if (c == '\n') {
								// Stop at end of line
								break;
							} else {
								nextColumn.append(c);
							}
						}
					}
				}
			}
		}
		// The last column has no trailing delimiter, so it is added after the loop.
		columns.add(nextColumn.toString());

		return columns;
	}
	
	/**
	 * No WHERE clause, so this sets the flag on every disclosure row, whatever its country.
	 */
	public void setDisclosed(int disclosed){
		
		String sSQL = "UPDATE " 
				+ "disclosure SET "
				+ "disclosed = " + disclosed;
		
		database.execSQL(sSQL);
	}
	
	public void clearDisclosure(){
		
		database.execSQL("delete from disclosure");
	}
	
	/**
	 * Counts all chart rows; any exception is logged and 0 is returned, the same value as for an
	 * empty table.
	 */
	public int getChartCount() {
    	int mCount = 0;
        try{
            Cursor mCursor = null;
            String selectsql = "SELECT count(*) as mCount FROM charts";
            
            mCursor = database.rawQuery(selectsql, null);
            if (mCursor.moveToFirst()) {
            	mCount = mCursor.getInt(mCursor.getColumnIndex("mCount"));
            }
            mCursor.close();
			
			if(offline){
				Log.v("DB_offline_charts", "getCurrentCount = " + mCount);
            } 
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }
       
    	return mCount;
    }

    /**
     * Returns the flag of the first row whose country matches exactly, or -1 when no such row
     * exists.
     */
    public int getDisclosed(String country) {
    	int disclosed = -1;

		String query = "SELECT disclosed "
				+ "FROM disclosure "
				+ " WHERE country = ?;";

        Cursor cursor =	database.rawQuery(query, new String[] {String.valueOf(country)});

        if (cursor.moveToFirst()) {
        	disclosed = cursor.getInt(cursor.getColumnIndex("disclosed"));
        }
        
        cursor.close();
		
		if(offline){
			Log.v(TAG, "Country = " + country + " / disclosed = " + disclosed); 
        }

    	return disclosed;
    }

    /**
     * Matches name as a substring, with single quotes turned into spaces, takes the disclosure
     * text of the first hit and splits it on single spaces. With no hit, term stays empty and the
     * list holds one empty string, not zero entries.
     */
    public ArrayList<String> getDisclosureTerms(String name) {
		String term = "";
		String query = "SELECT disclosure FROM charts WHERE name  LIKE '%" + name.replaceAll("'", " ") + "%'";
		Cursor cursor =	database.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			term = cursor.getString(0);
		}
		cursor.close();

        String[] tokens = term.split(" ");

        return new ArrayList<String>(Arrays.asList(tokens));
    }
	
	/**
	 * Returns the charts whose source contains sourceString, sorted by source then name. The
	 * cursor indexes below follow the SELECT column order, so the two must change together. owned
	 * and active are true only when stored as exactly 1.
	 */
	public ArrayList<ChartProduct> queryCharts(String sourceString) {
		ArrayList<ChartProduct> charts = new ArrayList<ChartProduct>();
		Cursor cursor;
		
		String query = "SELECT source, name, description, minzoom, maxzoom, size, timestamp,"
				+ "westlong,northlat,eastlong,southlat, url, version, downloaded, format, sku, owned, purchasetime, price, active, polygon "
					+ "FROM charts "
					+ "WHERE source LIKE ? ORDER BY source, name ASC";
		cursor = database.rawQuery(query, new String[] {"%" + sourceString + "%"});
		
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				ChartProduct chart = new ChartProduct();
				chart.setSource(cursor.getString(0));
				
				chart.setName(cursor.getString(1));
				chart.setDescription(cursor.getString(2));
				chart.setMinZoom(cursor.getInt(3));
				chart.setMaxZoom(cursor.getInt(4));
				chart.setSize(cursor.getDouble(5));
				chart.setTimestamp(cursor.getLong(6));
				chart.setWestLong(cursor.getDouble(7));
				chart.setNorthLat(cursor.getDouble(8));
				chart.setEastLong(cursor.getDouble(9));
				chart.setSouthLat(cursor.getDouble(10));
				chart.setUrl(cursor.getString(11));
				chart.setVersion(cursor.getString(12));
				chart.setDownloaded(cursor.getInt(13));
				chart.setFormat(cursor.getString(14));
				chart.setSku(cursor.getString(15));
                chart.setOwned(cursor.getLong(16) == 1);
                chart.setPurchaseTime(cursor.getLong(17));
                chart.setPrice(cursor.getString(18));
                chart.setActive(cursor.getLong(19) == 1);
				chart.setPolygon(cursor.getString(20));
				charts.add(chart);		
				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		return charts;
	}

    /**
     * Size of the first row whose name contains chartName, or 0 when none matches.
     */
    public double getChartSize(String chartName) {
        double cSize = 0;

        String[] selArgs = {"%" + chartName + "%"};
        String query = "SELECT size " +
                       "FROM charts " +
                       "WHERE name LIKE ?";
        Cursor cursor = database.rawQuery(query, selArgs);

        if(cursor.moveToFirst()) {
            cSize = cursor.getDouble(cursor.getColumnIndex("size"));
        }

        cursor.close();

        return cSize;
    }

    /**
     * Runs in its own transaction and binds NULL as id. Each call adds a new row, so repeated
     * calls for one country create duplicates, and getDisclosed reads only the first of them.
     */
    public void insertDisclosure(String country, int disclosed)
    {
        beginTransaction();

            disclosureStatement.bindNull(1);
            disclosureStatement.bindString(2, country);
            disclosureStatement.bindLong(3, disclosed);

            disclosureStatement.executeInsert();
            disclosureStatement.clearBindings();

        commitTransaction();
    }

    /**
     * True only when the first row whose name contains chartName has owned = 1; the sku is read
     * just for the log line.
     */
    public boolean isOwned(String chartName) {
        boolean isOwned = false;

        String[] selArgs = new String[] {"%"+chartName+"%"};
        String query = "SELECT sku, owned " +
                       "FROM charts " +
                       "WHERE name LIKE ?";
        Cursor cursor = database.rawQuery(query, selArgs);

        String sku = "";
        if(cursor.moveToFirst()) {
            sku = cursor.getString(cursor.getColumnIndex("sku"));

            isOwned = (cursor.getLong(cursor.getColumnIndex("owned")) == 1);
        }

        cursor.close();

        if(offline){
			Log.d(TAG, "SgTile chart " + chartName + sku + " is owned: " + isOwned);
        }
        return isOwned;
    }


    /**
     * Matches when the relative difference from the stored size is under 2%. Stored 100 with size
     * 101.5 gives 0.015, a match; 103 gives 0.03, no match. With no matching row, cSize stays 0,
     * the ratio becomes NaN or infinity, and the result is false.
     */
    public boolean isSizeMatch(String chartName, double size) {
        boolean match = false;
        double cSize = 0;
        double diff = 0.0;

        String[] selArgs = new String[] {"%"+chartName+"%"};
        String query = "SELECT size " +
                       "FROM charts " +
                       "WHERE name LIKE ?";

        Cursor cursor = database.rawQuery(query, selArgs);

        if(cursor.moveToFirst()) {
            cSize = cursor.getDouble(cursor.getColumnIndex("size"));
        }
        diff = (Math.abs(cSize-size)/cSize); // The difference ratio between size from database and real file size

        cursor.close();

        if(diff < 0.02) {
            match = true;
        }
        return match;
    }


    /**
     * Changes every row that carries this sku. owned goes into the SQL text as a number, while sku
     * is bound as a parameter.
     */
    public void setOwned(String sku, int owned){

        String sSQL = "UPDATE "
                + "charts SET "
                + "owned = " + owned + " "
                + "WHERE sku = ?;";

		database.execSQL(sSQL, new Object[] {sku});
		if(owned == 1){
            logger.info("Updated chart ownership: chart with sku "+sku+ " set to owned");
        }else{
            logger.info("Updated chart ownership: chart with sku "+sku+ " set to not owned");
        }
	}

	public void beginTransaction(){
		database.beginTransaction();
	}
	
	/**
	 * Must pair with an earlier beginTransaction on the same thread. Marking success before
	 * endTransaction is what keeps the changes.
	 */
	public void commitTransaction(){
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Replaces the whole charts table with the CSV contents. Lines with more than one field must
	 * supply at least 19, since indexes 0 to 18 are read, and their numeric fields must parse.
	 */
	void importChartList() {
		AssetConfigurator conf = new AssetConfigurator(AssetConfig.DEFAULT);

		Long startTime = System.currentTimeMillis();
		// We delete the existing charts from the database as we will be importing new records; a
		// failed import rolls the delete back with its lines, so the charts before it stay.
		database.beginTransaction();
		database.execSQL("delete from charts");
		Log.v(TAG, "Deleted charts in the offline_charts database");

		File chartListFile = new File(Environment.getExternalStorageDirectory() + "/jalvono/chartlist.csv");

		if (chartListFile.exists()) {
			FileInputStream stream = null;
			int i = 0;
			try {
				if(offline){
					Log.d(TAG, "chartListFile: " + chartListFile.length());
				}

				stream = new FileInputStream(Environment.getExternalStorageDirectory() + "/jalvono/chartlist.csv");
				BufferedReader br = new BufferedReader(new InputStreamReader(
						stream, "UTF-8"));
				String strLine;
					Log.v(TAG, "Inserting into the charts table");
					while ((strLine = br.readLine()) != null) {
					i++;
					if(i > 1) {// Ignore the first line as this is the headings line

						List<String> fields = parseCsvLine(strLine);
						// A blank line parses to one empty field and is skipped. A line with 2 to
						// 18 fields throws on get, which the generic catch below logs, ending the
						// import.
						if(fields.size() > 1) {
							if (offline) {
								Log.d(TAG, "inserting ref data for chart : " + fields.get(3));
							}

							insertChartStatement.bindNull(1);
							insertChartStatement.bindString(2, fields.get(0)); // sku
							insertChartStatement.bindLong(3, Integer.parseInt(fields.get(1))); // active
							insertChartStatement.bindString(4, fields.get(2)); // source
							insertChartStatement.bindString(5, fields.get(3)); // name
							insertChartStatement.bindString(6, fields.get(4)); // description
							insertChartStatement.bindString(7, fields.get(5)); // url
							insertChartStatement.bindLong(8, Integer.parseInt(fields.get(6))); // minzoom
							insertChartStatement.bindLong(9, Integer.parseInt(fields.get(7))); // maxzoom
							insertChartStatement.bindString(10, fields.get(8)); // type
							insertChartStatement.bindString(11, fields.get(9)); // format
							insertChartStatement.bindString(12, fields.get(10)); // tileformat
							insertChartStatement.bindDouble(13, Double.parseDouble(fields.get(11))); // westlong
							insertChartStatement.bindDouble(14, Double.parseDouble(fields.get(12))); // northlat
							insertChartStatement.bindDouble(15, Double.parseDouble(fields.get(13))); // eastlong
							insertChartStatement.bindDouble(16, Double.parseDouble(fields.get(14))); // southlat
							insertChartStatement.bindString(17, fields.get(15)); // polygon
							insertChartStatement.bindString(18, fields.get(16)); // version
							insertChartStatement.bindDouble(19, Double.parseDouble(fields.get(17))); // size
							// updated and timestamp both take the import time; downloaded, owned,
							// purchasetime and price start cleared on every imported row.
							insertChartStatement.bindLong(20, System.currentTimeMillis()); // updated
							insertChartStatement.bindLong(21, System.currentTimeMillis()); // timestamp
							insertChartStatement.bindLong(22, 0L); // downloaded
							insertChartStatement.bindLong(23, 0L); // owned
							insertChartStatement.bindLong(24, 0L); // purchasetime
							insertChartStatement.bindString(25, ""); // price
							insertChartStatement.bindString(26, fields.get(18)); // disclosure

							insertChartStatement.executeInsert();
							insertChartStatement.clearBindings();
						}
					}
				}
				// Reached only after every line has been inserted; each exception path skips it.
				database.setTransactionSuccessful();

				br.close();


			} catch (FileNotFoundException e) {
				Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
			} catch (NumberFormatException e) {
				Log.e(TAG, "NumberFormatException: " + e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage(), e);
			} finally {
				// A failed line leaves the transaction unsuccessful, so none of the lines is kept and
				// the delete is undone.
				if (database.inTransaction()) database.endTransaction();
				// Closing the stream here also covers the exception paths, where br.close() above
				// is skipped.
				try {
					if (stream != null) stream.close();
				} catch (IOException e) {
					Log.e(TAG, "IOException: " + e.getMessage(), e);
				}
			}

			// Get the time after import
			Long endTime = System.currentTimeMillis();
			Long timeTaken = endTime - startTime;

			if (offline) {
				Log.d(TAG, "Time to insert into the Atlas table :  " + timeTaken + " milli seconds");
			}

			// After a failed import, this count reports the rows that were kept from before.
			Log.v(TAG, "Charts referenced in the charts.csv file :  " + getChartCount());
			
		} else {
			// With no file, the delete is still committed and the table ends empty, so the next
			// offline construction tries the import again.
			commitTransaction();
			Log.v(TAG, "charts.csv file does not exists"); 
		}
	}
}
