/*
 * Fetches counters for a list of places and caches them in poi_map, keyed by type and id.
 * request(ids) lowercases and URL-encodes the ids, posts the signed request through the parent,
 * and fills the map only when the reply's status is OK.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSPoiQuota extends YSRequester {
	
	private static final String TAG="poiquota";
	
	/**
	 * Keys are type + ":" + id, e.g. type "hotel" and id 12 give "hotel:12"; entries from earlier
	 * calls stay, and a repeated key is overwritten.
	 */
	public final Map<String,YSPoi> poi_map=new HashMap<String, YSPoi>();
	
	public void init(YSApplication ysApplication,Context context,String method){
		super.init(ysApplication, context, method);
	}
	
	public HttpEntity request(){
		return super.requestPost();
	}
	
	public boolean request(String ids){
		boolean result=false;
		ids=ids.toLowerCase();
		parameters.put(IDS_PARAM, URLEncoder.encode(ids));
		HttpEntity httpEntity=this.request();
		if(httpEntity!=null){
			try {
				String response=EntityUtils.toString(httpEntity, "UTF-8");
				JSONObject jsonObject=new JSONObject(response).optJSONObject("poiquota");
				// True on an OK status even if the pois array is missing; a read or parse failure
				// before this point is logged and leaves the result false.
				if(jsonObject!=null && jsonObject.optString("status").equals("OK")){
					result=true;
					JSONArray poi_array=jsonObject.optJSONArray("pois");
					if(poi_array!=null){
						for(int i=0; i<poi_array.length();i++){
							JSONObject poi_json=poi_array.optJSONObject(i);
							YSPoi poi=new YSPoi(poi_json);
							poi_map.put(poi.poitype+":"+poi.poiid, poi);
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "request", e);
			} catch (ParseException e) {
				Log.e(TAG, "request", e);
			} catch (IOException e) {
				Log.e(TAG, "request", e);
			}
		}
		return result;
	}

}
