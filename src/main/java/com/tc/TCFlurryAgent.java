/*
 * Wraps the Flurry analytics calls so that each event is first written to the Android log under
 * the "FlurryAgent" tag, and any exception the library throws is logged instead of reaching the
 * caller. The one-parameter event overload builds a single-entry map and hands it to the map
 * overload.
 */
package com.tc;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class TCFlurryAgent {

	public static void onEvent(String eventID) {
		try {
			Log.i("FlurryAgent", eventID);
			FlurryAgent.onEvent(eventID);
		} catch (Exception e) {
			Log.i("FlurryAgent", "onEvent", e);
		}
	}

	public static void onEvent(String eventID, String paramName, String paramValue) {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put(paramName, paramValue);
		onEvent(eventID, paramsMap);
	}

	public static void onEvent(String eventID, Map<String, String> paramsMap) {
		try {
			// A null paramsMap throws here, inside the try, so it is logged like a library failure
			// rather than thrown.
			Log.i("FlurryAgent", eventID + " , " + paramsMap.toString());
			FlurryAgent.onEvent(eventID, paramsMap);
		} catch (Exception e) {
			Log.i("FlurryAgent", "onEvent", e);
		}
	}

	public static void onStartSession(Context context, String flurry_id) {
		try {
			FlurryAgent.onStartSession(context, flurry_id);
		} catch (Exception e) {
			Log.i("FlurryAgent", "onStartSession", e);
		}
	}

	public static void onEndSession(Context context) {
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			Log.i("FlurryAgent", "onEndSession", e);
		}
	}
}
