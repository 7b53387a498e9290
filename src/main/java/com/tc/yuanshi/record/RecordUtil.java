package com.tc.yuanshi.record;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.net.NetUtil;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The local travel records (SQLite "record" plus their pictures), the server clock offset and
 * signing, and the app's own tokens and counters kept in preferences.
 */
public class RecordUtil {
	private static final String TAG = RecordUtil.class.getSimpleName();

	/**
	 * Columns in RecordData constructor order: city, time (unix seconds), la, lo, poi type id, poi id,
	 * address, content, share targets, picture, draft flag, type (1 sign, 2 share, 3 record), archived.
	 */
	public static String[] RECORD_DB_NAMES = { "city", "create_date", "la", "lo", "poi_type_id", "poi_id", "loc_info",
			"content", "share_to", "image_name", "is_draft", "type", "archived" };

	private static final String DATABASE_NAME = "record";
	private static final String TABLE = "record";
	private static final String KEY_ID = "_id";
	private static final String ORDER_NEW_FIRST = " ORDER BY create_date DESC, _id DESC";
	private static final int PAGE_SIZE = 20;
	private static final String[] POI_TYPES = { "Site", "Restaurant", "Hotel", "Shopping", "Fun" };
	private static final String RECORD_PIC_DIR = YSUtil.YS_ROOT + "record/";
	private static final String PREF = "RECORD_UTIL";

	private static RecordDBHelper dbHelper;
	private static Context appContext;
	private static ArrayList<CityScope> cityScopes = new ArrayList<CityScope>();

	private static class RecordDBHelper extends SQLiteOpenHelper {
		RecordDBHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column types are chosen by index in RECORD_DB_NAMES, so reordering that array
			// changes which columns are REAL or TEXT.
			StringBuilder sb = new StringBuilder("CREATE TABLE " + TABLE + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
			for (int i = 0; i < RECORD_DB_NAMES.length; i++) {
				// la and lo are REAL, texts are TEXT, the rest INTEGER
				sb.append(", ").append(RECORD_DB_NAMES[i])
						.append(i == 2 || i == 3 ? " REAL" : (i == 0 || (i >= 6 && i <= 9)) ? " TEXT" : " INTEGER");
			}
			db.execSQL(sb.append(")").toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version bump drops the table, so every stored record is lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	/**
	 * One helper per application; the database stays open, as it is used from the UI thread and
	 * from tasks at the same time.
	 */
	private static synchronized SQLiteDatabase getDB(Context context) {
		// A null context reuses the helper already made, so initRecordDB must have run once with a
		// real context. A different application context gets a new helper.
		if (context != null && context.getApplicationContext() != appContext) {
			appContext = context.getApplicationContext();
			dbHelper = new RecordDBHelper(appContext);
		}
		return dbHelper.getWritableDatabase();
	}

	public static void initRecordDB(Context context) {
		getDB(context);
	}

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	private static RecordData cursor2Record(Cursor c) {
		return new RecordData(false, c.getInt(c.getColumnIndex(KEY_ID)), c.getString(c.getColumnIndex(RECORD_DB_NAMES[0])),
				c.getInt(c.getColumnIndex(RECORD_DB_NAMES[1])), c.getFloat(c.getColumnIndex(RECORD_DB_NAMES[2])),
				c.getFloat(c.getColumnIndex(RECORD_DB_NAMES[3])), c.getInt(c.getColumnIndex(RECORD_DB_NAMES[4])),
				c.getInt(c.getColumnIndex(RECORD_DB_NAMES[5])), c.getString(c.getColumnIndex(RECORD_DB_NAMES[6])),
				c.getString(c.getColumnIndex(RECORD_DB_NAMES[7])), c.getString(c.getColumnIndex(RECORD_DB_NAMES[8])),
				c.getString(c.getColumnIndex(RECORD_DB_NAMES[9])), c.getInt(c.getColumnIndex(RECORD_DB_NAMES[10])),
				c.getInt(c.getColumnIndex(RECORD_DB_NAMES[11])), c.getInt(c.getColumnIndex(RECORD_DB_NAMES[12])));
	}

	private static ArrayList<RecordData> query(Context context, String where, String[] args, String tail) {
		ArrayList<RecordData> list = new ArrayList<RecordData>();
		Cursor c = getDB(context).rawQuery("SELECT * FROM " + TABLE + " WHERE " + where + tail, args);
		while (c.moveToNext()) {
			list.add(cursor2Record(c));
		}
		c.close();
		return list;
	}

	/** Sent records (no drafts), of one city when city is not null ("" = without a city). */
	private static String filter(String city, ArrayList<String> args) {
		if (city == null) {
			return "is_draft = 0";
		}
		args.add(city);
		return "is_draft = 0 AND city = ?";
	}

	public static void record2DB(CityService cityService, String cityName, float la, float lo, int poiTypeId, int poiId,
			String locInfo, String content, String shareTo, String imageName, int isdraft, int type, int archived) {
		ContentValues cv = new ContentValues();
		// Null names are stored as "", which filter treats as the record without a city.
		cv.put(RECORD_DB_NAMES[0], cityName == null ? "" : cityName);
		// Unix seconds, the unit cursor2Record and the date formats read back.
		cv.put(RECORD_DB_NAMES[1], System.currentTimeMillis() / 1000);
		cv.put(RECORD_DB_NAMES[2], la);
		cv.put(RECORD_DB_NAMES[3], lo);
		cv.put(RECORD_DB_NAMES[4], poiTypeId);
		cv.put(RECORD_DB_NAMES[5], poiId);
		cv.put(RECORD_DB_NAMES[6], locInfo == null ? "" : locInfo);
		cv.put(RECORD_DB_NAMES[7], content);
		cv.put(RECORD_DB_NAMES[8], shareTo);
		cv.put(RECORD_DB_NAMES[9], imageName == null ? "" : imageName);
		cv.put(RECORD_DB_NAMES[10], isdraft);
		cv.put(RECORD_DB_NAMES[11], type);
		cv.put(RECORD_DB_NAMES[12], archived);
		getDB(cityService).insert(TABLE, null, cv);
		// the picture name just used is taken, the next record gets a new one
		SharedPreferences pref = getPref(appContext);
		// This happens after every insert, whether or not the record has a picture.
		pref.edit().putInt("RECORD_PIC_NO", pref.getInt("RECORD_PIC_NO", 1) + 1).commit();
		if (cityService != null) {
			// New records get their city name from the app's city list right away.
			archiveRecords(cityService, cityService);
		}
		appContext.sendBroadcast(new Intent("RECORD_DB_CHANGED"));
	}

	public static RecordData getRecordById(Context context, int id) {
		ArrayList<RecordData> list = query(context, KEY_ID + " = ?", new String[] { String.valueOf(id) }, "");
		return list.isEmpty() ? null : list.get(0);
	}

	public static void updateRecordById(Context context, int id, ContentValues cv) {
		getDB(context).update(TABLE, cv, KEY_ID + " = ?", new String[] { String.valueOf(id) });
	}

	public static void deleteRecordById(Context context, int id) {
		RecordData recordData = getRecordById(context, id);
		if (recordData != null) {
			getDB(context).delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(id) });
			deleteRecordPic(recordData.imageName);
			// The picture file goes together with the row.
			context.sendBroadcast(new Intent("RECORD_DB_CHANGED"));
		}
	}

	/**
	 * Appends the next page (newest first) after the out.size() records already there; true while
	 * more remain.
	 */
	public static boolean getRecords(Context context, String city, ArrayList<RecordData> out) {
		ArrayList<String> args = new ArrayList<String>();
		String where = filter(city, args);
		// Asks for one row more than a page. Example: with 40 records in out, this reads up to 21
		// rows from offset 40. A 21st row only means more remain; it is not added.
		args.add(String.valueOf(PAGE_SIZE + 1));
		args.add(String.valueOf(out.size()));
		ArrayList<RecordData> page = query(context, where, args.toArray(new String[args.size()]), ORDER_NEW_FIRST + " LIMIT ? OFFSET ?");
		boolean hasMore = page.size() > PAGE_SIZE;
		for (int i = 0; i < page.size() && i < PAGE_SIZE; i++) {
			RecordData recordData = page.get(i);
			// Compares with the last record already in out, including ones added earlier in this
			// same loop, so the flag also holds across page boundaries.
			recordData.isSameCityAsPre = !out.isEmpty() && TextUtils.equals(out.get(out.size() - 1).cityName, recordData.cityName);
			out.add(recordData);
		}
		return hasMore;
	}

	/** The newer neighbour of record id within the same filter as getRecords, or null; id may be deleted already. */
	public static RecordData getNextRecord(Context context, String city, int id) {
		// Ordered by _id rather than create_date; getNeighbour explains why that gives the same
		// order.
		return getNeighbour(context, city, id, " > ?", " ORDER BY _id ASC LIMIT 1");
	}

	/** The older neighbour of record id within the same filter as getRecords, or null; id may be deleted already. */
	public static RecordData getPreRecord(Context context, String city, int id) {
		return getNeighbour(context, city, id, " < ?", " ORDER BY _id DESC LIMIT 1");
	}

	/** Records are stored as they are sent, so their ids run in the order of their times. */
	private static RecordData getNeighbour(Context context, String city, int id, String op, String tail) {
		ArrayList<String> args = new ArrayList<String>();
		// Comparing ids instead of looking the record up means a deleted id still has neighbours.
		String where = filter(city, args) + " AND " + KEY_ID + op;
		args.add(String.valueOf(id));
		ArrayList<RecordData> list = query(context, where, args.toArray(new String[args.size()]), tail);
		return list.isEmpty() ? null : list.get(0);
	}

	public static void getDrafts(Context context, ArrayList<RecordData> out) {
		ArrayList<RecordData> drafts = query(context, "is_draft = 1", null, ORDER_NEW_FIRST);
		out.clear();
		out.addAll(drafts);
	}

	public static int getDraftCount(Context context) {
		Cursor c = getDB(context).rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE is_draft = 1", null);
		int count = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return count;
	}

	/** One entry per city (cityName, latest createDate), the latest city first; "" is the unknown city. */
	public static void getRecordCitys(Context context, ArrayList<RecordData> out) {
		// Cities with the same latest time are ordered by their newest id.
		Cursor c = getDB(context).rawQuery("SELECT city, MAX(create_date) AS d FROM " + TABLE
				+ " WHERE is_draft = 0 GROUP BY city ORDER BY d DESC, MAX(" + KEY_ID + ") DESC", null);
		while (c.moveToNext()) {
			// A null city becomes "", the same as a record saved without a city.
			out.add(new RecordData(false, 0, c.getString(0) == null ? "" : c.getString(0), c.getInt(1), 0, 0, 0, 0, null, null,
					null, null, 0, 0, 0));
		}
		c.close();
	}

	public static boolean isHasFootprint(Context context) {
		// A record at exactly 0,0 does not count as a footprint.
		return !query(context, "is_draft = 0 AND (la != 0 OR lo != 0)", null, " LIMIT 1").isEmpty();
	}

	/**
	 * Fills out with the located records and infos with the picture count, city count and km
	 * travelled (between located records in time order); returns their box (see setSpan), all 0
	 * when none is located.
	 */
	public static int[] getAllMapRecords(Context context, ArrayList<SimplifyRecordData> out, String[] infos) {
		int[] box = { 0, 0, 0, 0 };
		int pics = 0;
		float meters = 0;
		HashSet<String> citys = new HashSet<String>();
		RecordData pre = null;
		// Oldest first, so the distance follows the route in time order. Only located records add
		// to it, and unlocated ones in between are skipped.
		for (RecordData recordData : query(context, "is_draft = 0", null, " ORDER BY create_date ASC, _id ASC")) {
			if (recordData.hasPic()) {
				pics++;
			}
			if (!TextUtils.isEmpty(recordData.cityName)) {
				citys.add(recordData.cityName);
			}
			if (recordData.hasLocation()) {
				out.add(new SimplifyRecordData(recordData.id, recordData.la, recordData.lo, 1, 0, 0));
				setSpan(box, recordData.la, recordData.lo);
				if (pre != null) {
					float[] result = new float[1];
					Location.distanceBetween(pre.la, pre.lo, recordData.la, recordData.lo, result);
					meters += result[0];
				}
				pre = recordData;
			}
		}
		infos[0] = String.valueOf(pics);
		infos[1] = String.valueOf(citys.size());
		// Rounded to whole km: 1499 m gives 1.
		infos[2] = String.valueOf(Math.round(meters / 1000));
		return box;
	}

	/**
	 * Grows box {maxLaE6, minLaE6, maxLoE6, minLoE6}, scaled by 1.03, to hold the point; an all-0
	 * box is empty. Its callers centre on (max + min) / 2 / 1.03 and zoom to max - min, which
	 * leaves a 3% margin around the points.
	 */
	public static void setSpan(int[] box, float la, float lo) {
		// Example: la 25.0 becomes (int) (25.0 * 1E6 * 1.03) = 25750000. Even lo 180 gives
		// 185400000, which still fits in an int.
		int laE6 = (int) (la * 1E6 * 1.03);
		int loE6 = (int) (lo * 1E6 * 1.03);
		// The box counts as empty only while all four values are 0, so the first point sets both
		// its max and its min.
		if (box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
			box[0] = box[1] = laE6;
			box[2] = box[3] = loE6;
		} else {
			box[0] = Math.max(box[0], laE6);
			box[1] = Math.min(box[1], laE6);
			box[2] = Math.max(box[2], loE6);
			box[3] = Math.min(box[3], loE6);
		}
	}

	/** "<Type>_<poiId>_" for every sent sign-in. */
	public static String getSignedPOIInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		for (RecordData recordData : query(context, "is_draft = 0 AND type = 1", null, "")) {
			// Example: a Hotel sign-in with poi id 12 adds "Hotel_12_". An unknown type id appears
			// as "null".
			sb.append(poiTypeId2PoiType(recordData.poiTypeId)).append("_").append(recordData.poiId).append("_");
		}
		return sb.toString();
	}

	/**
	 * Gives records not archived yet the app's name of their city (geocoder names are matched
	 * against the city list's names, unnamed located records against the known areas) and marks
	 * those so named as archived.
	 */
	public static void archiveRecords(Context context, CityService cityService) {
		if (cityService.downloadDataHashMap == null) {
			return;
		}
		for (RecordData recordData : query(context, "archived = 0", null, "")) {
			String city = null;
			// Records without a city name are named only from the known areas. A record without a
			// location stays unarchived and is tried again on every call.
			if (TextUtils.isEmpty(recordData.cityName)) {
				city = recordData.hasLocation() ? getHardcodeGoogleAdress(recordData.la, recordData.lo) : null;
			} else {
				for (TCDownloadData2 data : cityService.downloadDataHashMap.values()) {
					CityData cityData = (CityData) data;
					// startsWith lets a longer geocoder name match an app city, e.g. "大理市" matches
					// "大理". Wrapping both sides in commas makes googleNames match whole
					// comma-separated entries only. The loop does not break, so the last matching
					// city wins.
					if (recordData.cityName.startsWith(cityData.name) || (!TextUtils.isEmpty(cityData.googleNames)
							&& ("," + cityData.googleNames + ",").contains("," + recordData.cityName + ","))) {
						city = cityData.name;
					}
				}
			}
			// Records that find no city stay archived = 0 and keep their name.
			if (city != null) {
				ContentValues cv = new ContentValues();
				cv.put(RECORD_DB_NAMES[0], city);
				cv.put(RECORD_DB_NAMES[12], 1);
				updateRecordById(context, recordData.id, cv);
			}
		}
	}

	/**
	 * SimpleDateFormat is not thread-safe, so every call makes its own.
	 */
	private static String format(String pattern, int unixSeconds) {
		// The 1000L keeps the multiplication in long. 1400000000 seconds times 1000 is far past
		// the int maximum of 2147483647.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(unixSeconds * 1000L));
	}

	public static String dbTime2Date(Context context, int time) {
		return format("yyyy-MM-dd", time);
	}

	/** {month and day, year} */
	public static String[] dbTime2MonthDayAndYear(Context context, int time) {
		return new String[] { format("M月d日", time), format("yyyy", time) };
	}

	public static String dbTime2HourMinute(Context context, int time) {
		return format("HH:mm", time);
	}

	/** "<time>_<date>" */
	public static String dbTime2TimeAndDate(Context context, int time) {
		return format("HH:mm_yyyy年M月d日", time);
	}

	/** The same name until a record is saved; its folder exists. */
	public static String getNextRecordPicName(Context context) {
		// The folder is made before the path is handed out, because the camera and the copy calls
		// write straight into it.
		new File(RECORD_PIC_DIR).mkdirs();
		return RECORD_PIC_DIR + "record_" + getPref(context).getInt("RECORD_PIC_NO", 1) + ".jpg";
	}

	public static String pickPicFromCamera(Activity activity, int requestCode) {
		String path = getNextRecordPicName(activity);
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path))), requestCode);
		return path;
	}

	/** Copies the picture picked in the gallery to the next record picture; its path, or null. */
	public static String getBitmapFromIntent(Activity activity, Intent data) {
		if (data == null || data.getData() == null) {
			return null;
		}
		String path = getNextRecordPicName(activity);
		try {
			TCUtil.inputStream2File(activity.getContentResolver().openInputStream(data.getData()), path);
		} catch (IOException e) {
			Log.e(TAG, "getBitmapFromIntent", e);
			return null;
		}
		return path;
	}

	/** Copies srcPath to the next record picture, so the record never owns someone else's file. */
	public static String pickPicFromFile(Activity activity, String srcPath) {
		String path = getNextRecordPicName(activity);
		// The name is reused until a record is saved, so an older file may sit there. Deleting it
		// first makes the exists check below reflect this copy only.
		new File(path).delete();
		TCUtil.cpFile(srcPath, path);
		return new File(path).exists() ? path : null;
	}

	private static Bitmap decode(String path, int maxW, int maxH) {
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The first pass reads only the size so the sample size can be chosen before any pixels
		// are decoded.
		options.inSampleSize = YSBitmapUtil.getSampleSize(options, maxW, maxH);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getRecordThumbnail(String path, int w, int h) {
		Bitmap bitmap = decode(path, w, h);
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** The new picture at most about 1024 px a side; a bigger file is rewritten at that size for upload. */
	public static Bitmap getRecordResizePic(Context context, String path) {
		Bitmap bitmap = decode(path, 1024, 1024);
		// Sampling only divides by whole steps, so a side can still exceed 1024. Example:
		// 1500x1000 is scaled by 1024/1500 to 1024x682.
		if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > 1024) {
			float scale = 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
			try {
				// The picture at path is overwritten in place with the smaller JPEG.
				FileOutputStream out = new FileOutputStream(path);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "getRecordResizePic", e);
			}
		}
		return bitmap;
	}

	public static void deleteRecordPic(String path) {
		if (!TextUtils.isEmpty(path)) {
			new File(path).delete();
		}
	}

	public static void initDefaultArea() {
		if (cityScopes.isEmpty()) {
			// Filled only once; later calls keep the same list.
			cityScopes.add(new CityScope(11, "昆明", 26.55f, 24.23f, 103.67f, 102.17f));
			cityScopes.add(new CityScope(12, "大理", 26.70f, 24.68f, 101.05f, 98.87f));
		}
	}

	/** The name of the known area holding the point, or null. */
	public static String getHardcodeGoogleAdress(float la, float lo) {
		initDefaultArea();
		for (CityScope cityScope : cityScopes) {
			// Bounds are inclusive and the first area holding the point wins.
			if (la <= cityScope.maxla && la >= cityScope.minla && lo <= cityScope.maxlo && lo >= cityScope.minlo) {
				return cityScope.name;
			}
		}
		return null;
	}

	/** The address lines of a geocoder result, or its parts when it has none; never null. */
	public static String getGoogleAdress(Address address) {
		StringBuilder sb = new StringBuilder();
		// getMaxAddressLineIndex is -1 when the result has no lines, so this loop is skipped and
		// the parts below are used.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			sb.append(address.getAddressLine(i));
		}
		if (sb.length() == 0) {
			// Parts run from the largest area to the smallest; null parts are skipped.
			for (String part : new String[] { address.getAdminArea(), address.getLocality(), address.getSubLocality(),
					address.getThoroughfare(), address.getFeatureName() }) {
				if (part != null) {
					sb.append(part);
				}
			}
		}
		return sb.toString();
	}

	/** YS/<cityId>/nameplate.png of the app city with that name, or null. */
	public static String getCityNamePlate(String cityName, CityService cityService) {
		if (TextUtils.isEmpty(cityName) || cityService == null || cityService.downloadDataHashMap == null) {
			return null;
		}
		for (TCDownloadData2 data : cityService.downloadDataHashMap.values()) {
			String path = YSUtil.YS_ROOT + ((CityData) data).id + "/nameplate.png";
			// Needs both the exact app name and a nameplate file on disk.
			if (cityName.equals(((CityData) data).name) && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/** Ids 1..5 of Site, Restaurant, Hotel, Shopping, Fun (any case); 0 for anything else. */
	public static int poiType2PoiTypeId(String type) {
		for (int i = 0; i < POI_TYPES.length; i++) {
			if (POI_TYPES[i].equalsIgnoreCase(type)) {
				// Ids are 1-based, so 0 stays free for an unknown type.
				return i + 1;
			}
		}
		return 0;
	}

	/** The table name of a type id, null for 0 and unknown ids. */
	public static String poiTypeId2PoiType(int id) {
		// The inverse of poiType2PoiTypeId; 0 and out-of-range ids give null.
		return id >= 1 && id <= POI_TYPES.length ? POI_TYPES[id - 1] : null;
	}

	/** Fetches the community server's time off the UI thread and keeps server minus device seconds in CityService.TD. */
	public static void setTD() {
		new Thread() {
			@Override
			public void run() {
				String time = RecordJSON.getCurTime();
				if (time != null) {
					try {
						// Example: server 1000100 and device 1000000 give TD 100, which
						// getServerTime adds back to the device clock.
						CityService.TD = (int) (Long.parseLong(time.trim()) - System.currentTimeMillis() / 1000);
					} catch (NumberFormatException e) {
						Log.e(TAG, "setTD " + time, e);
					}
				}
			}
		}.start();
	}

	/** Unix seconds on the server's clock. */
	public static String getServerTime() {
		return String.valueOf(System.currentTimeMillis() / 1000 + CityService.TD);
	}

	public static void addTimeAndMD5(List<NameValuePair> formParams) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The map is filled before t and m are appended, so the MD5 covers only the caller's
		// parameters plus t.
		for (NameValuePair pair : formParams) {
			map.put(pair.getName(), pair.getValue());
		}
		String t = getServerTime();
		formParams.add(new BasicNameValuePair("t", t));
		formParams.add(new BasicNameValuePair("m", NetUtil.getMd5(t, map)));
	}

	/** url + "/t/<t>/m/<m>", signed over no parameters. */
	public static String getTimeAndMD5(String url) {
		String t = getServerTime();
		return url + "/t/" + t + "/m/" + NetUtil.getMd5(t, new HashMap<String, Object>());
	}

	public static void setTCToken(Context context, String accessToken, String type, String nickname) {
		getPref(context).edit().putString("TC_TOKEN", accessToken).putString("TC_TOKEN_TYPE", type)
				.putString("TC_NICKNAME", nickname).commit();
	}

	public static String getTCToken(Context context) {
		return getPref(context).getString("TC_TOKEN", null);
	}

	public static void setTCAnonymousToken(Context context, String token) {
		getPref(context).edit().putString("TC_ANONYMOUS_TOKEN", token).commit();
	}

	public static String getTCAnonymousToken(Context context) {
		return getPref(context).getString("TC_ANONYMOUS_TOKEN", "");
	}

	public static int getTCAnonymousOptionCount(Context context) {
		return getPref(context).getInt("TC_ANONYMOUS_OPTION_COUNT", 0);
	}

	public static void setTCAnonymousOptionCount(Context context, int count) {
		getPref(context).edit().putInt("TC_ANONYMOUS_OPTION_COUNT", count).commit();
	}

	public static int getFollowTCCount(Context context) {
		return getPref(context).getInt("FOLLOW_TC_COUNT", 0);
	}

	public static void setFollowTCCount(Context context, int count) {
		getPref(context).edit().putInt("FOLLOW_TC_COUNT", count).commit();
	}

	public static boolean getIsFirstComeInTab(Context context) {
		return getPref(context).getBoolean("IS_FIRST_COME_IN_TAB", true);
	}

	public static void setIsFirstComeInTabFalse(Context context) {
		getPref(context).edit().putBoolean("IS_FIRST_COME_IN_TAB", false).commit();
	}
}
