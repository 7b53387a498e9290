/*
 * Application object holding app-wide state: public lookup maps and screen fields, paths under
 * external storage, a lazily built shared HttpClient, and an OsmandApplication it creates in
 * onCreate and passes lifecycle calls on to. clientGet and clientPost build requests and hand them
 * to clientRequest, which runs them on the shared client and returns the reply body for a 200. The
 * client does not follow redirects itself, so clientRequest follows a single 301 or 302.
 * shutdownHttpClient frees the connection pool, and the next request builds a new client.
 */
package com.tc.yuanshi;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.tc.weibo.WeiXin;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.osmand.plus.OsmandApplication;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class YSApplication extends Application {
	
	private static final String TAG = YSApplication.class.getSimpleName();
	
	public Map<Integer,String> ys_items_type_map;
	public Map<String,Integer> ys_items_type_id_map;
	public Map<String,String> ys_type_name_map;
	public Map<Integer,String> ys_sql_table_item_type_map;
	public Map<String,String> traffic_name_type_map;
	public int screen_width;
	public int screen_height;
	public float density;
	public boolean google_map_supported;
	public String guide_app = "1";
	public String appname = "YUANSHI";
	public WeiXin weiXin;
	public int app_ver_code;
	public String app_ver_name;
	public String app_name;
	
	private OsmandApplication osmandApp;
	
	
	private HttpClient httpClient ;
	
	/**
	 * Synchronized so that threads making their first request at the same moment share one client;
	 * after shutdownHttpClient the next call builds a fresh one.
	 */
	private synchronized HttpClient createHttpClient() {
		if (httpClient == null) {
			httpClient = newHttpClient(true);
		}
		return httpClient;
	}

	/**
	 * A new client with the app's settings; https registers that scheme too. The shared client is
	 * one of these, and callers of their own (NetUtil.getHttpClient) shut theirs down.
	 */
	public static HttpClient newHttpClient(boolean https) {
		final HttpParams params = new BasicHttpParams();

		// Default settings
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params, "Android"
				+ Build.VERSION.RELEASE);
		// With automatic redirects off, clientRequest handles 301 and 302 replies itself.
		HttpClientParams.setRedirecting(params, false);

		// Timeout for obtaining a connection from the manager
		ConnManagerParams.setTimeout(params, 10000);

		// Time to establish connection (milliseconds)
		HttpConnectionParams.setConnectionTimeout(params, 10000);

		// Data retrieval timeout
		HttpConnectionParams.setSoTimeout(params, 10000);

		// Register protocols.
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		if (https) {
			schemeRegistry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));
		}
		// The thread-safe manager lets the one shared client serve several threads at once.
		final ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		return new DefaultHttpClient(manager, params);
	}

	/**
	 * Each value is sent as String.valueOf(value), so a null value is posted as "null"; if the
	 * form entity cannot be built the request goes out with no body.
	 */
	public HttpEntity clientPost(String url, Map<String, Object> parameters) {
		HttpPost request = new HttpPost(url);
		if (parameters != null) {
			List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				data.add(new BasicNameValuePair(entry.getKey(), String
						.valueOf(entry.getValue())));
			}

			UrlEncodedFormEntity entity = null;
			try {
				entity = new UrlEncodedFormEntity(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "clientPost", e);
			}
			request.setEntity(entity);
		}
		return clientRequest(request);
	}

	public HttpEntity clientGet(String url, Map<String, Object> parameters) {
		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				// Parameters become path segments rather than a query string, in the map's
				// iteration order and not URL-encoded: base "api" with {city=5} gives
				// "api/city/5".
				url += "/";
				url += entry.getKey() + "/" + entry.getValue();
			}
		}

		HttpGet request = new HttpGet(url);
		return clientRequest(request);
	}

	private HttpEntity clientRequest(HttpRequestBase request) {
		HttpEntity entity = null;
		try {
			HttpClient client = createHttpClient();
			if (client != null) {
				HttpResponse response = client.execute(request);
				if (response != null) {
					int responseStatus = response.getStatusLine()
							.getStatusCode();
					// Only 200 and 301/302 can produce a body; any other status returns null.
					switch (responseStatus) {
					case HttpStatus.SC_OK:
						entity = response.getEntity();
						break;
					case HttpStatus.SC_MOVED_PERMANENTLY:
					case HttpStatus.SC_MOVED_TEMPORARILY:
						Header[] headers = response.getHeaders("Location");
						if (headers != null && headers.length != 0) {
							request.abort();
							// The redirect goes through the same shared client as a GET to the
							// last Location header, even when the first request was a POST. Only
							// one hop is followed, and its body is returned whatever its status.
							HttpClient redirectHttpClient = createHttpClient();
							if (redirectHttpClient != null) {
								HttpGet redirectRequest = new HttpGet(
										headers[headers.length - 1].getValue());
								response = redirectHttpClient
										.execute(redirectRequest);
								entity = response.getEntity();
							}
						}
						break;
					}
					if (entity == null) {
						// An unread reply would keep its connection from the pool.
						request.abort();
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "clientRequest", e);
		} catch (IOException e) {
			Log.e(TAG, "clientRequest", e);
		}
		// Null on any network or protocol error. A returned body must be read by the caller before
		// its connection goes back to the pool.
		return entity;
	}

	public synchronized void shutdownHttpClient() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}

	public String getTouchChinaRootPath() {
		String tcRootPath = null;
		// Null when external storage is not mounted, which makes getYSRootPath null as well.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			tcRootPath = Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "TouchChina" + File.separator;
		return tcRootPath;
	}

	public String getYSRootPath() {
		String ysRootPath = null;
		String tcRootPath = getTouchChinaRootPath();
		if (tcRootPath != null) {
			ysRootPath = tcRootPath + "YS" + File.separator;
		}
		return ysRootPath;
	}
	
	public String getDBPath(String id){
		// For id "12" this gives the YS root followed by "12/cityguide.sqlite", with the platform
		// separator.
		return getYSRootPath()+id+File.separator+"cityguide.sqlite";
	}
	
	public String getMapPath(String id){
		return getYSRootPath()+id+File.separator+"osm"+File.separator;
	}
	
	public String getIntentAction(String action){
		String name = getPackageName();
		// The action "open" becomes "<package name>.action.OPEN".
		return name+".action."+action.toUpperCase();
	}
	
	public OsmandApplication getOsmandApp(){
		return osmandApp;
		
	}
	public void indexOsmMap(){
		osmandApp.reloadIndexesSync();
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
		String ysRoot = getYSRootPath();
		// The OSM application gets the YS root, which is null without mounted storage. It exists
		// only after this point, and the lifecycle methods below forward to it.
		osmandApp= new OsmandApplication(this,ysRoot);
		osmandApp.onCreate();
		weiXin = new WeiXin(getApplicationContext());
	}

    @Override
    public void onTerminate() {
    	osmandApp.onTerminate();
    	// The shared client's connection pool is shut down once the OSM part has terminated.
    	shutdownHttpClient();
    	super.onTerminate();
    }

    @Override
    public void onLowMemory() {
    	osmandApp.onLowMemory();
        super.onLowMemory();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       osmandApp.onConfigurationChanged(newConfig);
       super.onConfigurationChanged(newConfig);
    }

}
