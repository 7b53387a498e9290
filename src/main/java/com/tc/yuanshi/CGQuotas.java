/*
 * Sends GET requests to a REST endpoint named after method and reads the XML reply with a pull
 * parser. getCGPriority returns the text of a "points" element and caches it in SharedPreferences.
 * It falls back to that cache when no points arrive. getCGQuotas builds a map from a capitalised
 * category tag to its comma-split ids. Both methods first place their arguments in the shared
 * parameters map and then call request. request rebuilds url and drops GUIDEAPP_PARAM. The status
 * and error fields keep whatever the last parse found.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CGQuotas extends YSRequester
{
	public String status;
	public String error;

	public String getCGPriority(String method, String cgid, String pointtype)
	{
		String result = "";
		boolean isRemotePoiPriority = false;
		// The key is lowercased; for example, method "m", cgid "7" and pointtype "Hotel" give
		// "m_7_hotel". The same name is used for both the preferences file and the key inside it.
		String poiPriorityKey = (method + "_" + cgid + "_" + pointtype).toLowerCase();
		SharedPreferences sp = ysApplication.getSharedPreferences(poiPriorityKey, 0);
		parameters.put(CGID_PARAM, cgid);
		parameters.put(POINTTYPE_PARAM, pointtype);
		HttpEntity entity = request(method);
		if (null != entity)
		{
			try (InputStream inputStream = entity.getContent()) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(inputStream, "utf-8");
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String nodeName = xpp.getName();
						// Skips the root element, whose tag equals the method name.
						if (!method.equals(nodeName)) {
							if ("status".equals(nodeName)) {
								status = xpp.nextText();
							} else if ("error".equals(nodeName)) {
								error = xpp.nextText();
							} else if ("points".equals(nodeName)) {
								result=xpp.nextText();
								// A reply of "0=0" becomes an empty string, and that empty value
								// is what gets cached.
								if("0=0".equals(result)){
									result="";
								}
								
								SharedPreferences.Editor e = sp.edit();
								e.putString(poiPriorityKey, result);
								e.commit();
								
								// Marks a fresh value so the cached value below is not used.
								isRemotePoiPriority = true;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				Log.e(method, "parse items", e);
			} catch (FileNotFoundException e) {
				Log.e(method, "parse items", e);
			} catch (IOException e) {
				Log.e(method, "parse items", e);
			}
		}
		// Falls back to the cached value, or "" if there is none. This happens when the request
		// returned nothing, when parsing failed before "points", or when the reply had no "points"
		// tag.
		if (!isRemotePoiPriority) {
			result = sp.getString(poiPriorityKey, "");
		}
		return result;
	}

	public Map<String, List<String>> getCGQuotas(String method, String cgid)
	{
		Map<String, List<String>> quotaMap = new HashMap<String, List<String>>();
		parameters.put(CGID_PARAM, cgid);
		HttpEntity entity = request(method);
		if (null != entity)
		{
			try (InputStream inputStream = entity.getContent()) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(inputStream, "utf-8");
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String nodeName = xpp.getName();
						if (!method.equals(nodeName)) {
							if ("status".equals(nodeName)) {
								status = xpp.nextText();
							} else if ("error".equals(nodeName)) {
								error = xpp.nextText();
							} else if (!method.substring("cg".length()).equals(nodeName)) {
								if ("site".equals(nodeName)
										|| "restaurant".equals(nodeName)
										|| "shopping".equals(nodeName)
										|| "fun".equals(nodeName)
										|| "hotel".equals(nodeName)) {
									String id = xpp.nextText();
									if (!TextUtils.isEmpty(id)) {
										// For example, "hotel" becomes the key "Hotel".
										String table_name = toTableName(nodeName);
										// For example, "3,5,9" gives ["3","5","9"]; Arrays.asList
										// returns a fixed-size list backed by the array.
										String[] sa = id.split(",");
										List<String> ids = Arrays.asList(sa);
										// A repeated category tag replaces the earlier list. Empty
										// tags add no entry at all.
										quotaMap.put(table_name, ids);
									}
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				Log.e(method, "parse items", e);
			} catch (FileNotFoundException e) {
				Log.e(method, "parse items", e);
			} catch (IOException e) {
				Log.e(method, "parse items", e);
			}
		}
		return quotaMap;
	}
	private String toTableName(String type) {
		// Needs a non-empty string, or substring throws.
		return type.substring(0, 1).toUpperCase() + type.substring(1);
	}
	@Override
	public void init(YSApplication ysApplication, Context context, String method) {
		super.init(ysApplication, context, method);
	}
	public HttpEntity request(String method)
	{
		// The url is rebuilt on every call, so the same instance can serve different methods one
		// after another.
		this.url = "https://service.example/restsvcs/" + method;
		// Removed before each call so this parameter is not sent to this endpoint.
		this.parameters.remove(GUIDEAPP_PARAM);
		
		return super.requestGet();
	}
}
