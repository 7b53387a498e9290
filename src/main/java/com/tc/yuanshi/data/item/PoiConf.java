/*
 * Loads the configuration of one point of interest from a conf.xml file and fills the public
 * fields from its tags. The file lives in a directory built by getConfRoot from the application
 * root path, the city id, the lower-cased type and the id. The intro HTML paths and the icon path
 * are built under that same directory. parseConfXml walks the XML with a pull parser and picks
 * each field by tag name, or for item tags by their icon attribute. Any other tag found between a
 * card start and end tag is stored in taxiCardHashMap. Parse and I/O errors are only logged, so
 * fields keep whatever was read before the failure.
 */
package com.tc.yuanshi.data.item;

import android.text.TextUtils;
import android.util.Log;

import com.tc.yuanshi.YSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A single thing that has a POI entry
 */
public class PoiConf {
	public String id;
	public String type;

	public String average_cost;
	public String icon;

	/**
	 * Filled together with video, one entry per img tag, so index i in both lists refers to the
	 * same image.
	 */
	public List<String> album = new ArrayList<String>();
	public List<String> video = new ArrayList<String>();
	public String open_close_time = "";
	public String address = "";
	public String phone = "";
	public String exit_entrance = "";
	public String like = "";
	public String nearby = "";
	public String other_tip = "";
	public String web_site_url;
	public String web_site;

	public HashMap<String, String> taxiCardHashMap;
	public String html_content;
	public String address_filepath;
	public String introduce_filepath;

	private static final String TAG = PoiConf.class.getSimpleName();

	public PoiConf(String type, String id) {
		this.type = type;
		this.id = id;
	}
	public void parseConfXml(YSApplication ys_application, String city_id) {
		InputStream is = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			String tagName;
			// Set between the card start and end tags so that unrecognised tags outside a card are
			// ignored.
			boolean is_in_card = false;

			String xml_root_path = getConfRoot(ys_application, city_id);
			String xml_path = xml_root_path + "conf.xml";
			is = new FileInputStream(xml_path);
			xpp.setInput(is, "utf-8");
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = xpp.getName();
					if ("conf".equals(tagName)) {

					} else if ("icon".equals(tagName)) {
						// The tag's content is not read; the icon always points at icon.jpg in the
						// configuration directory, as a file URL.
						icon = "file://" + xml_root_path + "icon.jpg";
					} else if ("album".equals(tagName)) {
					} else if ("img".equals(tagName)) {
						String file = xpp.getAttributeValue(null, "url");
						if (file == null) {
							// An empty placeholder keeps video the same length as album when an
							// img has no url attribute.
							video.add("");
						} else {
							video.add(file);
						}
						// nextText is called after the attribute read because it moves the parser
						// on to the element's end tag.
						album.add(xpp.nextText());
					} else if ("like".equals(tagName)) {
						like = xpp.nextText();
					} else if ("nearby".equals(tagName)) {
						nearby = xpp.nextText();
					} else if ("summary".equals(tagName)) {
						html_content = xpp.nextText();
					} else if ("item".equals(tagName)) {
						String icon_name = xpp.getAttributeValue(null, "icon");
						// The meaning of an item comes from its icon attribute value; item tags
						// with any other icon value are skipped.
						if (icon_name.equals("location.png")) {
							address = xpp.nextText();
						} else if (icon_name.equals("tel.png")) {
							phone = xpp.nextText();
						} else if (icon_name.equals("time.png")) {
							open_close_time = xpp.nextText();
						}  else if (icon_name.equals("website.png")) {
							web_site_url = xpp.getAttributeValue(null, "url");
							if (!TextUtils.isEmpty(web_site_url)
									&& !web_site_url.startsWith("http")
									&& web_site_url.contains("www")) {
								web_site_url = "http://" + web_site_url;
							}
							web_site = xpp.nextText();
						} else if (icon_name.equals("traffic.png")) {
							exit_entrance = xpp.nextText();
						}
					} else if ("card".equals(tagName)) {
						// Each card tag starts a fresh map, so only the last card in the file is
						// kept.
						taxiCardHashMap = new HashMap<String, String>();
						is_in_card = true;
					} else {
						if (is_in_card) {
							// The child tag name becomes the key and its text the value; a
							// repeated tag name overwrites the earlier value.
							taxiCardHashMap.put(tagName, xpp.nextText());
						}
					}
					break;

				case XmlPullParser.END_TAG:
					tagName = xpp.getName();
					if ("card".equals(tagName)) {
						is_in_card = false;
					}
					break;
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "parse items", e);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "parse items", e);
		} catch (IOException e) {
			Log.e(TAG, "parse items", e);
		} finally {
			// The stream is closed on both success and failure paths.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "close items", e);
				}
			}
		}
	}

	public String getAddressPath(YSApplication ys_application, String city_id) {
		return getIntroRoot(ys_application, city_id) + "address.html";
	}

	public String getIntroducePath(YSApplication ys_application,
			String city_id) {
		// Site entries use guide.html and every other type uses introduce.html, both in the intro
		// subdirectory.
		if(type.equals("Site")){
			return getIntroRoot(ys_application, city_id) + "guide.html";
		} else{
			return getIntroRoot(ys_application, city_id) + "introduce.html";
		}
	}

	public String getIntroduceUrl(YSApplication ys_application,
			String city_id) {
		return "file://" + getIntroducePath(ys_application, city_id)
				;
	}

	private String getIntroRoot(YSApplication ys_application, String city_id) {
		return getConfRoot(ys_application, city_id) + "intro" + File.separator;
	}

	@SuppressWarnings("unused")
	private String getConfXmlFilePath(YSApplication ys_application,
			String city_id) {
		return getConfRoot(ys_application, city_id) + "conf.xml";
	}

	private String getConfRoot(YSApplication ys_application, String city_id) {
		// For type "Site", id "34" and city "12", this appends "12/site/34/" to the root path,
		// using the platform separator. The root is joined with no separator in between, so it
		// needs to end with one.
		return ys_application.getYSRootPath() + city_id + File.separator
				+ type.toLowerCase() + File.separator + id + File.separator;
	}
}
