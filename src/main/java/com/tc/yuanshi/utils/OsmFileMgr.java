package com.tc.yuanshi.utils;

import android.graphics.RectF;
import android.util.Log;
import android.util.Xml;

import com.tc.yuanshi.YSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the offline map files of a city: YS/<cityId>/osm/*.osm, OSM XML with a bounds element.
 */
public class OsmFileMgr {

	private static final String TAG = OsmFileMgr.class.getSimpleName();

	/**
	 * The extent of the first map file that has bounds, as RectF(west lon, north lat, east lon,
	 * south lat), or null when there is none.
	 */
	public RectF getViewPortOfMap(YSApplication app, String cityId) {
		// listFiles gives null when the directory is missing or unreadable. The files come in
		// whatever order the file system lists them, so "first" does not mean first by name.
		File[] files = new File(app.getMapPath(cityId)).listFiles();
		if (files == null) {
			return null;
		}
		for (File file : files) {
			if (file.getName().endsWith(".osm")) {
				RectF bounds = readBounds(file);
				if (bounds != null) {
					return bounds;
				}
			}
		}
		return null;
	}

	private RectF readBounds(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "bounds".equals(parser.getName())) {
					// A missing bound attribute makes parseFloat throw; the catch logs it and the
					// next file is tried. The top is maxlat and the bottom minlat, so
					// RectF.height() comes out negative for a real span.
					return new RectF(Float.parseFloat(parser.getAttributeValue(null, "minlon")),
							Float.parseFloat(parser.getAttributeValue(null, "maxlat")),
							Float.parseFloat(parser.getAttributeValue(null, "maxlon")),
							Float.parseFloat(parser.getAttributeValue(null, "minlat")));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "readBounds " + file, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "close", e);
			}
		}
		return null;
	}
}
