/*
 * Reads the item list of one type from an XML file under the application's root folder into
 * itemList. The constructors fix the type, either directly or through the application's type-id
 * map, and init(type_id) then builds the path and appends items as it streams through the file.
 * Errors are logged, and itemList keeps whatever was read before them.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.util.Log;

import com.tc.yuanshi.YSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class YSItems {
	private static final String TAG = YSItems.class.getSimpleName();
	
	public final List<YSItem> itemList = new ArrayList<YSItem>();
	
	private YSApplication ysApplication;
	private Context context;
	private String type;
	private int type_id;
	
	public YSItems() {
	}
	
	public YSItems(YSApplication ysApplication, Context context) {
		this.ysApplication = ysApplication;
		this.context = context;
	}
	
	public YSItems(YSApplication ysApplication, Context context, int type_id) {
		this(ysApplication, context);
		
		this.type_id = type_id;
		this.type = ysApplication.ys_items_type_map.get(type_id);
	}
	
	public YSItems(YSApplication ysApplication, Context context, String type) {
		this(ysApplication, context);

		this.type = type;
	}
	
	public String getTypeXMLFilename(String xml_root_path) {
		return xml_root_path + type + ".xml";
	}
	
	/**
	 * Folder of the file: root "/r/", type_id 3 and type "food" give "/r/3/food/", so the file
	 * read by init is "/r/3/food/food.xml".
	 */
	public String getTypeXMLRootPath(int type_id) {
		return ysApplication.getYSRootPath() + type_id + File.separator + type + File.separator;
	}
	
	/**
	 * Appends to itemList without clearing it, so call release before reading again.
	 */
	public void init(int type_id) {
		InputStream inputStream = null;
		try {
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            String xml_root_path = getTypeXMLRootPath(type_id);
            String xml_filename = getTypeXMLFilename(xml_root_path);
            inputStream = new FileInputStream(xml_filename);
            xpp.setInput(inputStream, "utf-8");

            int eventType = xpp.getEventType();
            YSItem item = null;
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
    				String tag = xpp.getName();
                    // city tags are skipped. An item tag starts a new entry, and an img tag adds
                    // to the album of the latest item, so an img must come after an item.
                    if (!"city".equals(tag)) {
                    	if ("item".equals(tag)) {
                			item = new YSItem();
                			item.id = Integer.parseInt(xpp.getAttributeValue(null, "id"));
                			item.name = xpp.getAttributeValue(null, "name");
                			item.type = xpp.getAttributeValue(null, "type");
                			String url = xpp.getAttributeValue(null, "url");
                			if (url.startsWith(type + "/")) {
                				url = url.substring((type + "/").length());
                			}
                			item.url = "file://" + xml_root_path + url;
                			item.icon = xml_root_path + xpp.getAttributeValue(null, "icon");
                			// Album items still become the current item, so the img tags after
                			// them attach to them, but they are kept out of the visible list.
                			if (!"album".equals(item.type)) {
                				itemList.add(item);
                			}
                		} else if ("img".equals(tag)) {
                			YSImg img = new YSImg();
                			img.thumb = xpp.getAttributeValue(null, "thumb");
                			img.title = xpp.getAttributeValue(null, "title");
                			// nextText reads the element's text and leaves the parser on its end
                			// tag, so the next() call below continues after the img element.
                			img.img = xpp.nextText();
                			item.album.add(img);
                		}
                	}
                }
    
    			eventType = xpp.next();
            } // end while
		} catch (XmlPullParserException e) {
			Log.e(TAG, "parse items", e);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "parse items", e);
		} catch (IOException e) {
			Log.e(TAG, "parse items", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "close items", e);
				}
			}
		}
	}
	
	public void release() {
		itemList.clear();
	}
}
