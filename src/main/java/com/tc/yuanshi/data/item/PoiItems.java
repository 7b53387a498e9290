/*
 * Loads point-of-interest records from a per-city SQLite file into the items list. It can load
 * every row of several tables at once (newQuery), or a chosen set of ids (initItems, then
 * queryItems). clearItems must run first, because it creates ids_map and fixes the database path;
 * the initItems variants call it themselves. ids_map groups the wanted ids by table as
 * "type:id,id" strings, and queryItems turns each entry into one parameterised query whose rows
 * are matched back to items by table and id. Each loaded item also gets its type names from the
 * table's Type and TypeMap tables.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.discover.DiscoverSubjectItem;
import com.tc.yuanshi.discover.NewDiscoverGuideItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PoiItems {
	private static final String TAG = PoiItems.class.getSimpleName();
	
	/**
	 * Results of the last load. clearItems empties it, newQuery only appends before sorting, and
	 * queryItems fills in placeholders already here.
	 */
	public final List<PoiItem> items = new ArrayList<PoiItem>();
	
	/**
	 * Set to true at the start of newQuery and queryItems and back to false at their end, so other
	 * code can see that a load is running.
	 */
	public boolean querying = false;
	
	public String name;
	
	private YSApplication ysApplication;
	private Context context;
    
    public PoiItems(YSApplication ysApplication, Context context) {
    	this.ysApplication = ysApplication;
    	this.context = context;
    }

    public PoiItems(YSApplication ysApplication, Context context, String name) {
    	this.ysApplication = ysApplication;
    	this.context = context;
    	this.name = name;
    }
	
	/**
	 * Shared handle opened lazily by getDB and used by both query methods and modifyPoiType; both
	 * query methods close it when they finish.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Database file of the current city, set by clearItems; when it changes, the old handle is
	 * closed so getDB opens the new file.
	 */
	private String dbPath;
	
	/**
	 * Opens the file only when no handle is cached, and ignores the argument while one stays open;
	 * that is why clearItems closes the handle when the path changes.
	 */
	private SQLiteDatabase getDB(String dbPath) {
		if (db == null)
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return db;
	}
	
	public void closeDB() {
		if (db != null) {
			db.close();
		}
		db = null;
	}
	
	/**
	 * Template with a quoted '%1$s' placeholder. Only its ? form below is executed, with
	 * TABLE_NAME swapped for the quoted table.
	 */
	static final String SQL_FORMAT = " SELECT TABLE_NAME.id , TABLE_NAME.name , TABLE_NAME.lo , TABLE_NAME.la , TABLE_NAME.region , TABLE_NAME.grade , TABLE_NAME.flag , TABLE_NAME.commentcount , TABLE_NAME.lowercost , TABLE_NAME.highercost , TABLE_NAME.currency "
			+ "FROM TABLE_NAME "
			+ "WHERE TABLE_NAME.id = '%1$s' ";
	
	static final String CONDITION_FORMAT =  " OR TABLE_NAME.id = '%1$s' ";
	
	/**
	 * Turning each '%1$s' into ? lets queryItems bind the ids as arguments instead of pasting them
	 * into the SQL.
	 */
	private static final String ID_SQL_STATEMENT = SQL_FORMAT.replace("'%1$s'", "?");
	
	private static final String ID_CONDITION = CONDITION_FORMAT.replace("'%1$s'", "?");
	
	/**
	 * Per-table select for newQuery: %1$s is the quoted table and %2$s its escaped name as a
	 * string literal, so each row carries its table name first. The column order here is the order
	 * cursorToPoiItem reads.
	 */
	private static final String SQL_STATEMENT = 
			"SELECT %2$s AS tablename , %1$s.[id] AS _id , %1$s.[name] , %1$s.[commentcount] , %1$s.[la] , %1$s.[lo] , %1$s.[grade] , %1$s.[lowercost] , %1$s.[highercost] , %1$s.[currency] , %1$s.[flag] , Region.[name] " +
			"FROM %1$s , Region " +
			"WHERE %1$s.[region] = Region.[id] ";
	
	/**
	 * Type-name lookup: %1$d is the item id, %2$s the item table, %3$s its Type table, %4$s its
	 * TypeMap table and %5$s the TypeMap column that holds the item id.
	 */
	private static final String TYPE_SQL_STATEMENT_FORMAT = 
			"SELECT %3$s.[name] " +
			"FROM %2$s , %3$s , %4$s " +
			"WHERE %2$s.[id] = %1$d " +
			"AND %2$s.[id] = %4$s.%5$s " +
			"AND %4$s.[type] = %3$s.[id] ";
	
	/**
	 * Double-quotes an SQL identifier and doubles any inner quote, so My"T becomes "My""T".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Loads every row of the named tables from the current city database in one UNION query,
	 * skipping "All" and "Favorite", and appends the items sorted by name. clearItems must have
	 * run first so that ids_map and dbPath are set. UNION also drops rows that are identical in
	 * every column. Always returns true.
	 */
	public boolean newQuery(YSApplication ys_application, String city_id, List<String> table_names) {
		querying = true;
		
		db = getDB(dbPath);
		
		StringBuffer sb = new StringBuffer();
		for (String table_name : table_names) {
			if (table_name.equals("All")) continue;
			if (table_name.equals("Favorite")) continue;
	    	String sql = String.format(SQL_STATEMENT, quoteIdentifier(table_name), DatabaseUtils.sqlEscapeString(table_name));
	    	if (sb.length() == 0) {
	    		sb.append(sql);
	    	} else {
	    		sb.append(" UNION ").append(sql);
	    	}
		}
		// If every name was skipped there is no SQL to run, and no items.
		Cursor cursor = sb.length() == 0 ? null : db.rawQuery(sb.toString(), null);
		
		if (cursor != null && 
				cursor.getCount() > 0 && 
				cursor.moveToFirst()) {
			do {
				PoiItem item = cursorToPoiItem(ys_application, city_id, cursor, false);
				
				// Records each loaded id under its table, in the same "Table:id,id" form initItems
				// builds, so queryItems can reload these items later; queryItems reads only the
				// part after the colon.
				if (!ids_map.containsKey(item.type)) {
					String ids_entry = item.type + ":" + item.id;
					ids_map.put(item.type, new StringBuffer(ids_entry));
				} else {
					StringBuffer ids_entry = ids_map.get(item.type);
					ids_entry.append("," + item.id);
				}
				
				items.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		// Sorting runs after all rows are added, so items appended by an earlier call are sorted
		// together with these.
		Collections.sort(items, itemSorter );
		
		querying = false;
		
		closeDB();
		
		return true;
	}
	
	/**
	 * Builds one item from a row in SQL_STATEMENT column order: table name, id, the fields below,
	 * and the region name last. With addToMap true, a cached item with the same "Table:id" key is
	 * returned without reading the rest of the row; otherwise a new item replaces any cached one.
	 * db must be open, because modifyPoiType queries it.
	 */
	public PoiItem cursorToPoiItem(YSApplication ys_application, String city_id, Cursor cursor, boolean addToMap) {
		int column_index = 0;
		String type = cursor.getString(column_index++);
		int id = cursor.getInt(column_index++);
		String key = type + ":" + id;
		PoiItem item;
		
		if (addToMap && poi_map.containsKey(key)) {
			item = poi_map.get(key);
		} else {
			item = new PoiItem(type, id);
			poi_map.put(key, item);
			
			item.name = cursor.getString(column_index++);
			item.commentcount = cursor.getInt(column_index++);
			item.la = cursor.getDouble(column_index++);
			item.lo = cursor.getDouble(column_index++);
			item.grade = cursor.getFloat(column_index++);
			item.lowercost = cursor.getFloat(column_index++);
			item.highercost = cursor.getFloat(column_index++);
			item.currency = cursor.getString(column_index++);
			item.flag = cursor.getString(column_index++);
			item.region = cursor.getString(column_index++);
			
			modifyPoiType(item, item.type);
			
			item.conf = new PoiConf(item.type, String.valueOf(item.id));
			item.conf.parseConfXml(ys_application, city_id);
			item.conf.average_cost = item.getAverageCost(ys_application);
		}
		
		return item;
	}
	
	/**
	 * Wanted ids per table name, each value "type:id,id,...". It stays null until clearItems first
	 * runs, and queryItems reads it.
	 */
	public Map<String, StringBuffer> ids_map;
	
	public void clearItems(YSApplication ys_application, String city_id) {
		if (ids_map == null)
			ids_map = new HashMap<String, StringBuffer>();
		ids_map.clear();
		items.clear();
		
		String dbPath = ys_application.getDBPath(city_id);
		// Closing on a path change makes the next getDB open the new city's file instead of
		// reusing the old handle.
		if (this.dbPath == null || !this.dbPath.equals(dbPath)) {
			this.dbPath = dbPath;
			closeDB();
		}
	}
	
	/**
	 * Capitalises the first letter, so "hotel" gives "Hotel"; an empty type throws
	 * StringIndexOutOfBoundsException.
	 */
	private String toTableName(String type) {
		return type.substring(0, 1).toUpperCase() + type.substring(1);
	}
	
	/**
	 * Parses pois as "type:id,id;type:id" and adds one placeholder item per id, with only id,
	 * table type and conf filled; queryItems completes them later. Example: "hotel:3,7;food:2"
	 * yields ids_map {Hotel="hotel:3,7", Food="food:2"} and three items. A string of length 0 or 1
	 * gives no items; a segment without a colon or a non-numeric id throws.
	 */
	public Map<String, StringBuffer> initItems(YSApplication ys_application, String city_id, String pois) {
		clearItems(ys_application, city_id);
		
		if (pois.length() > 1) {
			String poi_ids[] = pois.split(";");
			for (int i = 0; i < poi_ids.length; ++i) {
				String type_ids = poi_ids[i];
				String type = type_ids.split(":")[0];
				String ids[] = type_ids.split(":")[1].split(",");
				
				String table_name = toTableName(type);
				for (int j = 0; j < ids.length; ++j) {
					if (!ids_map.containsKey(table_name)) {
						String ids_entry = type + ":" + ids[j];
						ids_map.put(table_name, new StringBuffer(ids_entry));
					} else {
						StringBuffer ids_entry = ids_map.get(table_name);
						ids_entry.append("," + ids[j]);
					}
					
					PoiItem poiItem = new PoiItem();
					poiItem.id = Integer.parseInt(ids[j]);
					poiItem.type = table_name;
					poiItem.conf = new PoiConf(table_name, ids[j]);
					poiItem.conf.parseConfXml(ys_application, city_id);
					items.add(poiItem);
				}
			}
		}
		
		return ids_map;
	}
	
	/**
	 * Works like the string form, but the table comes from the application's type-id map, each
	 * item also keeps its type_id and the subject text, and the entry prefix is the lowercased
	 * table name.
	 */
	public Map<String, StringBuffer> initItems(YSApplication ys_application, String city_id, ArrayList<DiscoverSubjectItem> subject_items) {
		clearItems(ys_application, city_id);
		
		for (DiscoverSubjectItem item : subject_items) {
			String table_name = ysApplication.ys_sql_table_item_type_map.get(item.type_id);
			if (!ids_map.containsKey(table_name)) {
				String ids_entry = table_name.toLowerCase() + ":" + item.id;
				ids_map.put(table_name, new StringBuffer(ids_entry));
			} else {
				StringBuffer ids_entry = ids_map.get(table_name);
				ids_entry.append("," + item.id);
			}
			
			PoiItem poiItem = new PoiItem();
			poiItem.id = item.id;
			poiItem.type_id = item.type_id;
			poiItem.type = table_name;
			poiItem.text = item.content;
			poiItem.conf = new PoiConf(table_name, String.valueOf(item.id));
			poiItem.conf.parseConfXml(ys_application, city_id);
			items.add(poiItem);
		}
		
		return ids_map;
	}
	
	/**
	 * Same steps as the subject-list form, for the guide item class whose fields are typeId and
	 * text.
	 */
	public Map<String, StringBuffer> initNewItems(YSApplication ys_application, String city_id, ArrayList<NewDiscoverGuideItem> subject_items) {
		clearItems(ys_application, city_id);
		
		for (NewDiscoverGuideItem item : subject_items) {
			String table_name = ysApplication.ys_sql_table_item_type_map.get(item.typeId);
			if (!ids_map.containsKey(table_name)) {
				String ids_entry = table_name.toLowerCase() + ":" + item.id;
				ids_map.put(table_name, new StringBuffer(ids_entry));
			} else {
				StringBuffer ids_entry = ids_map.get(table_name);
				ids_entry.append("," + item.id);
			}
			
			PoiItem poiItem = new PoiItem();
			poiItem.id = item.id;
			poiItem.type_id = item.typeId;
			poiItem.type = table_name;
			poiItem.text = item.text;
			poiItem.conf = new PoiConf(table_name, String.valueOf(item.id));
			poiItem.conf.parseConfXml(ys_application, city_id);
			items.add(poiItem);
		}
		
		return ids_map;
	}
	
    /**
     * Cache of items built by cursorToPoiItem, keyed "Table:id"; release empties it, clearItems
     * does not.
     */
    private final Map<String, PoiItem> poi_map = new HashMap<String, PoiItem>();
	
    public void release() {
    	poi_map.clear();
    }
    
    /**
     * Collects every type name linked to the item through the Type and TypeMap tables,
     * comma-separated, appending to any poi_type already set. For table Hotel and id 5 it reads
     * "HotelType" rows joined through "HotelTypeMap"."hotel" = 5. db must be open.
     */
    private void modifyPoiType(PoiItem item, String table_name) {
		String sql = String.format(TYPE_SQL_STATEMENT_FORMAT, item.id,
				quoteIdentifier(table_name),
				quoteIdentifier(table_name + "Type"),
				quoteIdentifier(table_name + "TypeMap"),
				quoteIdentifier(table_name.toLowerCase()));
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						if (item.poi_type == null) item.poi_type = cursor.getString(0);
						else item.poi_type += "," + cursor.getString(0);
					} while (cursor.moveToNext());
				}
			}
			
			cursor.close();
		}
    }
    
	/**
	 * Completes the placeholders made by initItems. For each ids_map entry it runs one query on
	 * that table binding all of its ids, then copies the columns, by name, into the matching item.
	 * The list order does not change, and an id missing from the table returns no row, so its
	 * placeholder stays unfilled.
	 */
	public List<PoiItem> queryItems(YSApplication ys_application, String city_id) {
		querying = true;
		
		if (dbPath == null) {
			dbPath = ys_application.getDBPath(city_id);
		}
		db = getDB(dbPath);
		
		for (Map.Entry<String, StringBuffer> entry : ids_map.entrySet()) {
			StringBuffer sb = entry.getValue();
			
			String table_name = entry.getKey();
			// Example: "hotel:3,7" gives args [3, 7], and the loop below builds WHERE id = ? plus
			// one OR id = ? per further id, so there is one placeholder per arg.
			String args[] = sb.toString().split(":")[1].split(",");
			StringBuffer sql_sb = null;

			for (int i = 0; i < args.length; ++i) {
				if (i == 0) {
					sql_sb = new StringBuffer(ID_SQL_STATEMENT); 
				} else {
					sql_sb.append(ID_CONDITION);
				}
			}
			
			String sql = sql_sb.toString().replace("TABLE_NAME", quoteIdentifier(table_name));
			
			Cursor cursor = db.rawQuery(sql, args);
			
			if (cursor != null && 
					cursor.getCount() > 0 && 
					cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(cursor.getColumnIndex("id"));
					// Linear search by table and id, so the cost grows with the number of items
					// times the number of rows.
					PoiItem item = getItem(table_name, id);
					if (item == null)
						Log.e(TAG, "XXXXXXXXXXXXXX" + id);
					item.type = table_name;
					item.name = cursor.getString(cursor.getColumnIndex("name"));
					item.lo = cursor.getDouble(cursor.getColumnIndex("lo"));
					item.la = cursor.getDouble(cursor.getColumnIndex("la"));
					item.grade = cursor.getFloat(cursor.getColumnIndex("grade"));
					item.flag = cursor.getString(cursor.getColumnIndex("flag"));
					item.commentcount = cursor.getInt(cursor.getColumnIndex("commentcount"));
					item.lowercost = cursor.getFloat(cursor.getColumnIndex("lowercost"));
					item.highercost = cursor.getFloat(cursor.getColumnIndex("highercost"));
					item.currency = cursor.getString(cursor.getColumnIndex("currency"));
					
					item.conf.average_cost = item.getAverageCost(ys_application);

					modifyPoiType(item, item.type);
				} while (cursor.moveToNext());
			} else {
				Log.i(TAG, "XXXXXXXXXX " + dbPath + " ERROR!!!!");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		querying = false;
		
		closeDB();

		return items;
	}
	
	/**
	 * Returns the first item with this table and id, or logs and returns null when none matches.
	 */
	public PoiItem getItem(String table_name, int id) {
		for (PoiItem item : items){
			if (item.type.equals(table_name) && item.id == id) {
				return item;
			}
		}
		
		Log.i(TAG, "XXXXXXXXXX " + table_name + " " + id + " ERROR!!!!");
		
		return null;
	}
	
	public List<PoiItem> requestItems(YSApplication ys_application, String city_id, ArrayList<DiscoverSubjectItem> subject_items) {
		return items;
	}
	
    // Orders items by name, comparing the GB2312 bytes as unsigned values
    private final Comparator<PoiItem> itemSorter = new Comparator<PoiItem>() {
    	
    	// Ignores case and surrounding spaces, then returns the difference of the first unsigned
    	// bytes that differ. Otherwise the shorter byte string comes first, as "ab" before "abc",
    	// and an unsupported encoding makes every pair compare equal. The sign fix below turns a
    	// byte stored as -80 into 176, which ranks above any ASCII byte such as 'a' at 97.
    	synchronized public int compare(String o1, String o2) {
    		try {
    			byte[] v1 = o1.toLowerCase().trim().getBytes("GB2312");
    			byte[] v2 = o2.toLowerCase().trim().getBytes("GB2312");
    			
    			int len1 = v1.length, len2 = v2.length;
    	        int lim = Math.min(len1, len2);

    	        int k = 0;
    	        while (k < lim) {
    	            int c1 = v1[k];
    	            int c2 = v2[k];
    	            
    	            if (c1 < 0) c1 += 256;
    	            if (c2 < 0) c2 += 256;

    	            if (c1 != c2) {
    	                return c1 - c2;
    	            }
    	            k++;
    	        }

    	        if (len1 < len2) {
    	            return -1;
    	        } else if (len1 != len2) {
    	            return 1;
    	        } else
    	        	return 0;
	    	} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return 0;
			}
        }
    	
		public int compare(PoiItem object1, PoiItem object2) {
			return compare(object1.name, object2.name);
		}
    };
}
