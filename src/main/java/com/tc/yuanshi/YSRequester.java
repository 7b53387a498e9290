/*
 * Base for server calls. init stores the method name, builds the endpoint URL and seeds the app
 * parameter, and subclasses then add their own parameters. requestGet or requestPost signs the map
 * and hands it to the application's HTTP client. The signature is an MD5 over the server time and
 * the sorted key=value pairs, placed under "m" with the time under "t".
 */
package com.tc.yuanshi;

import android.content.Context;
import android.util.Log;

import com.tc.yuanshi.record.RecordUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

public class YSRequester {
	
	private static final String TAG = YSRequester.class.getSimpleName();
	
	/**
	 * Lowercase hex digits indexed by a 4-bit value in toHexString.
	 */
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		
	public  static final String HOME_URL = "https://guide-server.example";
	
	public  static final String YS_URL = "https://guide-server.example/yuanshisvcs/";
	
	public  static final String REST_URL = "https://guide-server.example/restsvcs/";
	
	public  static final String POITYPE_PARAM = "poitype";
		
	public  static final String CGID_PARAM = "cgid";
		
	public  static final String GUIDEAPP_PARAM = "guideapp";
        
	public  static final String ISSUE_PARAM = "issue";
        
	public  static final String IDS_PARAM = "ids";
	
	public  static final String SETPOISTATUS_METHOD= "setpoistatus";
	
	public  static final String KEY_PARAM = "key";
	
	public  static final String POIID_PARAM = "poiid";
	
	public  static final String INCR_PARAM = "incr";
	
	public  static final String POINTTYPE_PARAM ="pointtype";
    
	public  static final String OFFSET_PARAM ="offset";
	
	public  static final String MAX_PARAM = "max";
	
	public  static final String TIMELINE_PARAM = "timeline";
	
	public  static final String SORT_PARAM = "sort";
        
	public  static final String M_PARAM = "m";
    
	public  static final String T_PARAM = "t";
	 
	public  static final String POIQUOTA_METHOD="poiquota";		
	
	public  static final String EMAIL_PARAM="email";
	
	public String method;
	
 	public Context context;
        
 	public YSApplication ysApplication;
    
 	/**
 	 * Entries persist across calls, so each signing covers every key left from earlier requests as
 	 * well as new ones.
 	 */
 	public final Map<String, Object> parameters = new HashMap<String, Object>();
    
	public String url;
    
	/**
	 * Must run before any request; the URL is the service base followed by the method name, e.g.
	 * "poiquota".
	 */
	public void init(YSApplication ysApplication,Context context,String method) {
        this.ysApplication=ysApplication;
        this.context=context;
        this.method=method;
        this.url=YS_URL+method;        	
        parameters.put(GUIDEAPP_PARAM, ysApplication.guide_app);
	}

	public HttpEntity requestGet() {
   	 	this.putRequestParameters();
		return ysApplication.clientGet(url, parameters);
	}
	
    // Re-signs the request: drops any previous signature and time, then adds fresh ones
    private void putRequestParameters(){
        String t=RecordUtil.getServerTime();
        if (parameters.containsKey(M_PARAM)){
        	parameters.remove(M_PARAM);
        }
        if (parameters.containsKey(T_PARAM)){
        	parameters.remove(T_PARAM);
        }
        // The hash is taken before m and t are put back, so neither is part of the signed string.
        String m=this.getMd5(t,parameters);
        parameters.put(M_PARAM,m);
        parameters.put(T_PARAM,t);
    }
    
    public HttpEntity requestPost() {
   	 	this.putRequestParameters();
		return ysApplication.clientPost(url, parameters);
    }
    
    /**
     * Example: {guideapp=x, ids=a} sorts to "guideapp=x&ids=a". Values use their string form, so a
     * boolean becomes "true" or "false". Sorting is on the whole "key=value" text, so order
     * follows the keys unless one key is a prefix of another.
     */
    public String getMd5(String time,Map<String,Object> parameters){
    	List<String> list=new  ArrayList<String>();
   	 	for (Map.Entry<String, Object> entry :parameters.entrySet() ) {
    	  list.add(entry.getKey()+"="+entry.getValue());
   	 	}
   	 	Collections.sort(list);

   	 	StringBuffer stringBuffer = new StringBuffer();

   	 	int size = list.size();
   	 	for (int i = 0; i < size; i++) {
   	 		stringBuffer.append(list.get(i));

   	 		if (i != size - 1) {
   	 			stringBuffer.append("&");
   	 		}
   	 	}
   	 	// The time comes first, then a fixed text, the joined pairs and a second fixed text; the
   	 	// server must build the same string to match.
   	 	String encryption = time+ "<SIGN_SALT_PREFIX>" + stringBuffer.toString()+"<SIGN_SALT_SUFFIX>";
   	 	return this.toMd5(encryption);
    }
    
    public String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Each byte gives two characters, high nibble first; masking with 0xf0 before the
            // unsigned shift keeps sign bits out, e.g. byte -1 gives "ff".
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0xf]);
        }
        return sb.toString();
    }

	public String toMd5(String str) {
		// Uses the platform default charset, so non-ASCII values hash according to that charset.
		return toMd5(str.getBytes());
	}

	/**
	 * Returns a 32-character lowercase hex string, or an empty string if MD5 is unavailable.
	 */
	public String toMd5(byte[] b) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b);
			result = toHexString(md.digest());
		} catch (NoSuchAlgorithmException ex) {
			Log.e(TAG, "toMd5", ex);
		}
		return result;
	}

}
