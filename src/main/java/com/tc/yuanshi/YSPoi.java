/*
 * Holds one place's type, id and four counters read from a JSON object; absent keys give an empty
 * type and zero counts.
 */
package com.tc.yuanshi;

import org.json.JSONObject;

public class YSPoi {
	
	public String poitype;
	
	public int poiid;
	
	public int commentcount;
	
	public int favorcount;
	
	public int sharecount;
	
	public int checkincount;
	
	public YSPoi(JSONObject poi_json){
		poitype=poi_json.optString("poitype");
		poiid=poi_json.optInt("poiid");
		commentcount=poi_json.optInt("commentcount");
		favorcount=poi_json.optInt("favorcount");
		sharecount=poi_json.optInt("sharecount");
		checkincount=poi_json.optInt("checkincount");
	}
}
