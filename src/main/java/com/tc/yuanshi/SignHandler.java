/*
 * Keeps points of interest in a local SQLite database named "sign", one row per (city, type, POI
 * id), with methods to add, remove, test for and list them by city. Unlike the share list the type
 * is stored and matched exactly as given, so "Hotel" and "hotel" are different entries. Each
 * method opens the database, runs one statement and closes it. Moving to a new version drops the
 * table and recreates it, losing all rows.
 */
package com.tc.yuanshi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SignHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "sign";

	// Labels table name
	private static final String TABLE_LABELS = "poi";

	// Labels Table Columns names
	private static final String KEY_ID = "_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CITY_ID = "city_id";
	private static final String KEY_POI_ID = "poi_id";

	public SignHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is an alias for SQLite's rowid and grows with each insert, which lets getPois list
		// the newest entries first.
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
	 * Duplicates are not checked; the same triple inserted twice makes two rows, both removed by
	 * one deletePoi.
	 */
	public void insertPoi(String city_id, String type, int poi_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_CITY_ID, city_id);
		values.put(KEY_TYPE, type);
		values.put(KEY_POI_ID, poi_id);

		// Inserting Row
		db.insert(TABLE_LABELS, null, values);
		db.close();
	}

	public void deletePoi(String city_id, String type, int poi_id) {
		SQLiteDatabase db = this.getWritableDatabase();

		// The text arguments match the INTEGER columns because SQLite converts numeric text when
		// comparing, so city "7" finds a stored 7.
		String whereClause = KEY_CITY_ID + " = ? " + " AND " + KEY_TYPE
				+ " = ? " + " AND " + KEY_POI_ID + " = ?";
		String whereArgs[] = { city_id, type, String.valueOf(poi_id) };
		db.delete(TABLE_LABELS, whereClause, whereArgs);
		db.close();
	}

	public boolean hasPoi(String city_id, String type, int poi_id) {
		boolean hasPoi = false;
		String selectQuery = "SELECT  * FROM " + TABLE_LABELS + " WHERE "
				+ KEY_CITY_ID + " = ?" + " AND " + KEY_TYPE
				+ " = ? AND " + KEY_POI_ID + " = ?";
		// A null type becomes the text "null" here, so it never matches a row whose type is NULL.
		String selectArgs[] = { String.valueOf(city_id), String.valueOf(type),
				String.valueOf(poi_id) };

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, selectArgs);
		if (cursor != null) {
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
		// Builds "type:poi_id," per row, newest first; for rows (shop, 3) then (park, 8) the
		// result is "park:8,shop:3,", and "" when the city has none.
		StringBuffer sb = new StringBuffer();
		String selectQuery = "SELECT  * FROM " + TABLE_LABELS + " WHERE "
				+ KEY_CITY_ID + " = ? ORDER BY " + KEY_ID
				+ " DESC ";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(city_id) });
		if (cursor != null) {
			// moveToFirst is checked as well, so the do-while loop never reads from an empty
			// cursor.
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
