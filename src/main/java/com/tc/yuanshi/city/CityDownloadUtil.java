/*
 * Static helpers for city downloads. Three private SharedPreferences files hold the default city
 * id, a per-city new-download flag and a per-city notification string, and every write is
 * committed synchronously. The remaining helpers format byte sizes and dates for display.
 */
package com.tc.yuanshi.city;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CityDownloadUtil {

	private static final String PUSH_NOTIFY = "PUSH_NOTIFY";
	private static final String DEFAULT_CITY_ID = "DEFAULT_CITY";
	private static final String IS_NEW_DOWNLOADED = "IS_NEW_DOWNLOADED";

	public static boolean isHttps(String url) {
		return url.startsWith("https://");
	}

	/**
	 * The preferences file and its key both use the name DEFAULT_CITY_ID. A null result means no
	 * default has been set.
	 */
	public static String getDefaultCityId(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(DEFAULT_CITY_ID, Context.MODE_PRIVATE);
		return sharedPref.getString(DEFAULT_CITY_ID, null);
	}

	public static void setDefaultCityId(Context context, String cityId) {
		SharedPreferences sharedPref = context.getSharedPreferences(DEFAULT_CITY_ID, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(DEFAULT_CITY_ID, cityId);
		// commit writes before returning, so a read made right after sees the new value. Storing
		// null with putString removes the key.
		edit.commit();
	}

	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

	/**
	 * Uses the largest unit the value reaches, with one decimal: 1536 gives 1.5KB and 1023 gives
	 * 1023B. Negative sizes, and sizes of 1024^3 bytes or more, return an empty string.
	 */
	public static String getDownloadFileSize(long size) {
		String showText = "";
		if (size >= 0) {
			if (size < 1024) {
				showText = size + "B";
			}else if (size < 1024 * 1024) {
				showText = DECIMAL_FORMAT.format(size * 1.0 / 1024) + "KB";
			}else if (size < 1024 * 1024 * 1024) {
				showText = DECIMAL_FORMAT.format(size * 1.0 / 1024 / 1024) + "MB";
			}
		}
		return showText;
	}

	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Takes seconds since the epoch. Multiplying by 1000L in long arithmetic avoids int overflow,
	 * so 1000000000 s becomes 1000000000000 ms. The result is formatted in the device's default
	 * time zone.
	 */
	public static String getDate(int dateSeconds) {
		return SIMPLE_DATE_FORMAT.format(new Date(dateSeconds * 1000L));
	}

	public static boolean isNewDownloaded(Context context, String cityId) {
		SharedPreferences sharedPref = context.getSharedPreferences(IS_NEW_DOWNLOADED, Context.MODE_PRIVATE);
		// A city id that was never stored reads as true, so a city counts as new until
		// setNewDownloaded writes false.
		return sharedPref.getBoolean(cityId, true);
	}

	public static void setNewDownloaded(Context context, String cityId, boolean isNewDownloaded) {
		SharedPreferences sharedPref = context.getSharedPreferences(IS_NEW_DOWNLOADED, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putBoolean(cityId, isNewDownloaded);
		edit.commit();
	}

	public static void setNotifyInfo(Context context, String cityId, String notifyInfo) {
		SharedPreferences sharedPref = context.getSharedPreferences(PUSH_NOTIFY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString(cityId, notifyInfo);
		edit.commit();
	}

	public static String getNotifyInfo(Context context, String cityId) {
		SharedPreferences sharedPref = context.getSharedPreferences(PUSH_NOTIFY, Context.MODE_PRIVATE);
		// Returns "0" when nothing is stored for the city.
		return sharedPref.getString(cityId, "0");
	}
}
