/*
 * Keeps a list of shared points of interest in a local SQLite database named "share", one row per
 * (city, type, POI id), so callers can add, remove, test for and list them by city. The type is
 * lower-cased on every write and lookup, so matching ignores its case. Each method opens the
 * database, runs one statement and closes it again. Moving to a new version drops the table and
 * creates it again, which loses every stored row.
 */
package com.tc.yuanshi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShareHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "share";

	// Labels table name
	private static final String TABLE_LABELS = "poi";

	// Labels Table Columns names
	private static final String KEY_ID = "_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CITY_ID = "city_id";
	private static final String KEY_POI_ID = "poi_id";

	public ShareHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id INTEGER PRIMARY KEY aliases SQLite's rowid, so it grows with each insert and getPois
		// can list the newest rows first by sorting on it.
		String CREATE_CATEGORIES_TABLE = "CREATE TABLE " + TABLE_LABELS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY ," + KEY_TYPE + " TEXT , "
				+ KEY_CITY_ID + " INTEGER , " + KEY_POI_ID + " INTEGER ) ";
		db.execSQL(CREATE_CATEGORIES_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LABELS);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Duplicates are not rejected: adding the same triple twice stores two rows, and deletePoi
	 * then removes both.
	 */
	public void insertPoi(String city_id, String type, int poi_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_CITY_ID, city_id);
		// Lower-cased to match hasPoi and deletePoi, which lower-case their argument the same way;
		// a null type throws here.
		values.put(KEY_TYPE, type.toLowerCase());
		values.put(KEY_POI_ID, poi_id);

		// Inserting Row
		db.insert(TABLE_LABELS, null, values);
		db.close();
	}

	public void deletePoi(String city_id, String type, int poi_id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// All three columns must match. The bound arguments are text, but SQLite converts them to
		// numbers against the INTEGER columns, so "12" matches a stored 12.
		String whereClause = KEY_CITY_ID + " = ? " + " AND " + KEY_TYPE
				+ " = ? " + " AND " + KEY_POI_ID + " = ?";
		String whereArgs[] = { city_id, type.toLowerCase(),
				String.valueOf(poi_id) };
		db.delete(TABLE_LABELS, whereClause, whereArgs);
		db.close();
	}

	public boolean hasPoi(String city_id, String type, int poi_id) {
		boolean hasPoi = false;
		String selectQuery = "SELECT  * FROM " + TABLE_LABELS + " WHERE "
				+ KEY_CITY_ID + " = ?" + " AND " + KEY_TYPE
				+ " = ? AND " + KEY_POI_ID + " = ?";
		String selectArgs[] = { String.valueOf(city_id), type.toLowerCase(),
				String.valueOf(poi_id) };

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, selectArgs);
		if (cursor != null) {
			// One or more matching rows, duplicates included, gives true.
			if (cursor.getCount() > 0) {
				hasPoi = true;
			} else {
				hasPoi = false;
			}
			cursor.close();
		}
		db.close();
		return hasPoi;
	}

	public String getPois(String city_id) {
		// Rows (hotel, 5) and then (food, 9) added for a city give "food:9,hotel:5," with a
		// trailing comma; a city with no rows gives "".
		StringBuffer sb = new StringBuffer();
		String selectQuery = "SELECT  * FROM " + TABLE_LABELS + " WHERE "
				+ KEY_CITY_ID + " = ? ORDER BY " + KEY_ID
				+ " DESC ";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(city_id) });
		if (cursor != null) {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				int type_index = cursor.getColumnIndex(KEY_TYPE);
				int poi_column_index = cursor.getColumnIndex(KEY_POI_ID);
				do {
					sb.append(cursor.getString(type_index)).append(":")
							.append(cursor.getInt(poi_column_index))
							.append(",");
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		db.close();
		return sb.toString();
	}

}
