/*
 * Represents one point of interest, combining a row from the city's SQLite database with its
 * PoiConf file data. The table-name init first loads the PoiConf. It then opens the database,
 * selects the row whose id matches from the table named by the type, and copies the name,
 * coordinates, grade, comment count, cost range and currency. Next it closes the cursor and the
 * database, and finally stores a cost label in conf.average_cost. The numeric-type init maps a
 * type id to a table name through the application before delegating. The name getters split names
 * that contain "^|^" separators.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.km.R;

public class PoiItem {

	public int id;
	public String type;

	public int type_id;
	public String poi_type;
	public int priority;
	public String flag;

	/**
	 * TABLE_NAME is replaced textually after String.format inserts the id.
	 */
	static final String SQL_FORMAT = " SELECT * FROM TABLE_NAME WHERE id = '%1$d' ";
	public String uri;
	public String name;
	public double lo;
	public double la;
	public double distance;
	/**
	 * 评分
	 **/
	public float grade;
	/* count of comments */
	public int commentcount;

	public float lowercost;
	public float highercost;
	/**
	 * 币种
	 */
	public String currency;

	/**
	 * 分区代码
	 **/
	public String region;

	public String text;

	public PoiConf conf;

	private static final String TAG = PoiItem.class.getSimpleName();

	/**
	 * Joins the text before the first separator and the text after the last one with a space, so
	 * "A^|^B^|^C" gives "A C".
	 */
	public String getSLName() {
		String result = name;
		if (!TextUtils.isEmpty(name) && name.contains("^|^")) {
			int pos = name.indexOf("^|^");
			result = name.substring(0, pos) + " "
					+ name.substring(name.lastIndexOf("^|^") + "^|^".length());
		}
		return result;
	}

	/**
	 * Same split as getSLName but joined with a CRLF line break, so "A^|^B" gives "A" and "B" on
	 * two lines.
	 */
	public String getRNName() {
		String result = name;
		if (!TextUtils.isEmpty(name) && name.contains("^|^")) {
			int pos = name.indexOf("^|^");
			result = name.substring(0, pos) + "\r\n"
					+ name.substring(name.lastIndexOf("^|^") + "^|^".length());
		}
		return result;
	}

	/**
	 * Keeps only the text before the first separator; a name without one is returned unchanged.
	 */
	public String getCHName() {
		String result = name;
		if (!TextUtils.isEmpty(name) && name.contains("^|^")) {
			int pos = name.indexOf("^|^");
			result = name.substring(0, pos);
		}
		return result;
	}
	
	public PoiItem(){
		
	}

	public PoiItem(String type, int id) {
		this.type = type;
		this.id = id;
	}

	public void init(YSApplication ys_application, String city_id,
			String table_name, int poi_id) {
		this.id = poi_id;
		this.type = table_name;
		// The configuration id is the decimal form of the numeric id, so it names the same
		// directory.
		conf = new PoiConf(table_name, String.valueOf(id));
		conf.parseConfXml(ys_application, city_id);
		String db_path = ys_application.getDBPath(city_id);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(db_path, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String sql = String.format(SQL_FORMAT, poi_id);
		// For table "Site" and id 34 this yields " SELECT * FROM Site WHERE id = '34' ".
		sql = sql.replaceAll("TABLE_NAME", table_name);
		Cursor cursor = db.rawQuery(sql, null);

		// When no row matches, the fields keep their defaults and only a log line is written;
		// lowercost then stays 0, so the cost label is null.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

			this.name = cursor.getString(cursor.getColumnIndex("name"));
			this.lo = cursor.getDouble(cursor.getColumnIndex("lo"));
			this.la = cursor.getDouble(cursor.getColumnIndex("la"));
			this.grade = cursor.getFloat(cursor.getColumnIndex("grade"));
			this.commentcount = cursor.getInt(cursor
					.getColumnIndex("commentcount"));

			this.lowercost = cursor.getFloat(cursor.getColumnIndex("lowercost"));
			this.highercost = cursor
					.getFloat(cursor.getColumnIndex("highercost"));
			this.currency = cursor.getString(cursor.getColumnIndex("currency"));

			if ("Restaurant".equals(table_name)) {

			} else if ("Fun".equals(table_name)) {

			} else if ("Hotel".equals(table_name)) {

			} else if ("Site".equals(table_name)) {

			} else if ("Shopping".equals(table_name)) {

			} else {

			}
		} else {
			Log.i(TAG, "XXXXXXXXXX " + db_path + " ERROR!!!!");
		}
		if (cursor != null) {
			cursor.close();
		}

		db.close();

		// Runs after the row is read because the label depends on lowercost, type and currency.
		conf.average_cost = getAverageCost(ys_application);
	}

	/**
	 * A negative lowercost gives the free label and zero gives null. A positive value is truncated
	 * to an int, so 45.8 with currency "CNY" gives "<label> : 45 CNY". The label is the ticket
	 * text for Site and the average text otherwise.
	 */
	public String getAverageCost(Context context) {
		String average_cost = null;
		if (lowercost < 0) {
			average_cost = context.getString(R.string.free);
		} else if (lowercost > 0) {
			String averageText;
			if (type.equals("Site")) {
				averageText = context.getString(R.string.ticket);
			} else {
				averageText = context.getString(R.string.average);
			}
			average_cost = String.format("%1$s : %2$d %3$s", averageText,
					(int) lowercost, currency);
		}
		return average_cost;
	}
	
	public void init(YSApplication ys_application, String city_id, int type_id,
			int poi_id) {
		// The type id is resolved to the table name that the other init uses both as the SQL table
		// and as the PoiConf type.
		String table_name = ys_application.ys_sql_table_item_type_map
				.get(type_id);
		this.type_id = type_id;
		init(ys_application, city_id, table_name, poi_id);
	}
}
