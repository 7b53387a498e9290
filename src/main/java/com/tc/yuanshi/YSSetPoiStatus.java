/*
 * Posts a favourite change for one place and keeps the server's new favourite count in count. Each
 * call resets count to zero first, so a call without an OK reply leaves zero. A successful reply
 * carries an OK status and a favor number.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YSSetPoiStatus extends YSRequester{
	
	private static final String TAG="setpoistatus";
	
	public int count;

	public void init(YSApplication ysApplication,Context context,String method){
		super.init(ysApplication, context, method);
	}
	
	public HttpEntity request(){
		return super.requestPost();
	}
	
	public boolean request(String poitype, int poiid, boolean incr){
		this.clear();
		boolean result=false;
		// The type is lowercased as in the quota request, and the key names the counter being
		// changed.
		parameters.put(POITYPE_PARAM, poitype.toLowerCase());
		parameters.put(POIID_PARAM, poiid);
		parameters.put(KEY_PARAM, "favor");
		// incr enters the signature as "true" or "false" through its string form.
		parameters.put(INCR_PARAM, incr);
		HttpEntity httpEntity=this.request();
		if(httpEntity!=null){
			try {
				String response=EntityUtils.toString(httpEntity, "UTF-8");
				JSONObject jsonObject=new JSONObject(response).optJSONObject("setpoistatus");
				if(jsonObject!=null && jsonObject.optString("status").equals("OK")){
					result=true;
					this.count=jsonObject.getInt("favor");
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
	
	public void clear(){
		this.count=0;
	}

}
