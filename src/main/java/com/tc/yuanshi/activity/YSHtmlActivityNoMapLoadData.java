/*
 * Shows one locally stored HTML guide in a WebView and routes the page's custom link schemes to
 * native screens, favorites and sharing. onCreate reads the guide id and city name from the intent
 * and measures the screen. reload() then finds the guide in CityService.newDiscoverGuides, reads
 * its file, rewrites the viewport tag to fit the screen width and loads the page. Each resume
 * starts QueryTask, which pushes the stored favorite and shared marks into the page through its
 * JavaScript init function, and PoiQuotaTask, which sends the guide's POI ids to poi_quota. A
 * finished, non-draft share record for the POI shared from this page adds it to the share store
 * and refreshes those marks.
 */
package com.tc.yuanshi.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.TCFlurryAgent;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.MyWebViewClient;
import com.tc.yuanshi.ShareHandler;
import com.tc.yuanshi.YSBaseNoMapActivity;
import com.tc.yuanshi.YSPoiQuota;
import com.tc.yuanshi.YSSetPoiStatus;
import com.tc.yuanshi.YSTask;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.data.item.PoiItems;
import com.tc.yuanshi.discover.NewDiscoverGuide;
import com.tc.yuanshi.discover.NewDiscoverGuideItem;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordMainActivity;
import com.tc.yuanshi.record.RecordUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSHtmlActivityNoMapLoadData extends YSBaseNoMapActivity {
	private static final String TAG = YSHtmlActivityNoMapLoadData.class
			.getSimpleName();
	// 传值KEY
	public static final String CURRENT_GUIDE_ID = "CURRENT_GUIDE_ID";
	public static final String KEY_CITY_NAME = "city_name";
	private WebView webview;
	private YSWebViewClient webViewClient;
	private TextView title_right_button;
	private View title_left_closeall;
	/**
	 * Id and type of the POI last sent to the share screen, kept so recordDoneBroadcastReceiver
	 * reacts only to the share started from this page.
	 */
	private int share_id;
	private String share_type;
	private String[] guide_filter_type_array;
	YSPoiQuota poi_quota;
	PoiQuotaTask poi_quota_task;
	private int view_state = 0;

	private PoiItems poi_items;
	private FavoriteHandler favoriteHandler;
	private ShareHandler shareHandler;
	private String currentGuideId;
	private String favorite_pois;
	private String share_pois;
	private String base_url;
	private String data;
	private ArrayList<NewDiscoverGuideItem> pois;
	private String file_path;
	private String city_name;
	private QueryTask query_task;
	YSSetPoiStatus set_poi_status;
	SetPoiStatusTask set_poi_status_task;

	/**
	 * Screen metrics captured in onCreate before reload(), which writes them into the page's
	 * viewport tag.
	 */
	private int width;
	private int height;
	private float density;
	private int densityDpi;

	/**
	 * Reads the whole file as text, ending every line with CRLF. On an IOException the error is
	 * logged and the text read so far is returned, so a missing file yields an empty page rather
	 * than an exception.
	 */
	private String readFileByLines(String file_path) {
		StringBuffer sb = new StringBuffer();

		File f = new File(file_path);

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\r\n");
			}
		} catch (IOException e) {
			Log.e(TAG, "readFileByLines", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return sb.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		poi_quota = new YSPoiQuota();
		poi_quota.init(ysApplication, applicationContext, "poiquota");
		currentGuideId = getIntent().getStringExtra(CURRENT_GUIDE_ID);
		city_name = getIntent().getStringExtra(KEY_CITY_NAME);
		//网络请求
		set_poi_status = new YSSetPoiStatus();
		set_poi_status.init(ysApplication, applicationContext, "setpoistatus");
		//数据库操作
		favoriteHandler = new FavoriteHandler(applicationContext);
		shareHandler = new ShareHandler(applicationContext);

		// Metrics must be read before reload() below, because the viewport rewrite uses width,
		// height and densityDpi.
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
         width = metric.widthPixels;  // 屏幕宽度（像素）
         height = metric.heightPixels;  // 屏幕高度（像素）
         density = metric.density;  // 屏幕密度
         densityDpi = metric.densityDpi;  // 屏幕密度DPI

		setContentView(R.layout.ys_html_no_map_activity);

		title_left_closeall = findViewById(R.id.title_left_closeall);
		title_left_closeall.setVisibility(View.VISIBLE);
		// Broadcasting instead of finishing directly closes every registered screen listening for
		// ACTION_CLOSE_ALL, including this one through closeAllBroadcastReceiver.
		title_left_closeall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("ACTION_CLOSE_ALL");
				sendBroadcast(intent);
			}
		});
		// Unregistered in onDestroy.
		registerReceiver(closeAllBroadcastReceiver, new IntentFilter("ACTION_CLOSE_ALL"));
		title_right_button = (TextView) findViewById(R.id.title_right_button);
		title_right_button.setVisibility(View.GONE);

		guide_filter_type_array = getResources().getStringArray(R.array.guide_filter_type_array);
			webview = (WebView) findViewById(R.id.webview);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setDefaultTextEncodingName("utf-8");// 避免中文乱码
			webViewClient = new YSWebViewClient(this);
			webview.setWebViewClient(webViewClient);
			
			// Runs after the WebView client is set, so the first page load already has its links
			// intercepted and its onPageFinished hook.
			reload();

		// Registered last; onDestroy unregisters it along with closeAllBroadcastReceiver.
		registerReceiver(recordDoneBroadcastReceiver, new IntentFilter("EVENT_DO_RECORD_DONE"));
		
	}
	
	/**
	 * Loads only the first guide whose id equals the id from the intent. If none matches, no page
	 * is loaded and poi_items stays empty.
	 */
	private void reload() {
		// Starts with an empty item set, so onResume finds an empty ids_map and skips its tasks
		// when no guide matches.
		poi_items = new PoiItems(ysApplication, applicationContext);
		poi_items.clearItems(ysApplication, city_id);
		for (NewDiscoverGuide guide : CityService.newDiscoverGuides) {
			if (!guide.id.equals(currentGuideId)) {
				continue;
			}
			pois = guide.newDiscoverGuideItems;
			setTitleText(guide.title);
			// Replaced with a set built for the matching guide; onResume and the tasks read
			// ids_map from it.
			poi_items = new PoiItems(ysApplication, applicationContext, guide.title);
			poi_items.initNewItems(ysApplication, city_id, pois);
			poi_items.queryItems(ysApplication, city_id);
			file_path = toFilePath(guide.uri);
			// The base URL is the directory of the HTML file, so relative resources in the page
			// resolve next to it.
			base_url = "file://" + file_path.substring(0, file_path.lastIndexOf("/") + 1);
			// Returns an empty or partial page if the file cannot be read; the error is logged.
			data = readFileByLines(file_path);
			// 动态替换size
	        String viewPort = "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=640\" />";
	        // The scale maps a 640-wide layout to the screen width minus 0.01; for a 1080-pixel
	        // screen, 1080/640 − 0.01 = 1.6775, written as 1.677500 for the initial, minimum and
	        // maximum scale, which fixes the zoom.
	        String viewPortNew = String.format(Locale.US, "<meta name=\"viewport\" content=\"target-densitydpi=%1$d, width=%2$d, height=%3$d, initial-scale=%4$f, minimum-scale=%5$f, maximum-scale=%6$f\" />", densityDpi, width, height,(width/640f-0.01),(width/640f-0.01),(width/640f-0.01));
			// replaceAll treats viewPort as a regular expression; the tag has no special
			// characters, so it matches literally.
			data = data.replaceAll(viewPort, viewPortNew);
			webview.loadDataWithBaseURL(base_url, data, null, "utf-8", null);
			break;
		}
	}

	/**
	 * Turns the page's custom URLs into native actions; schemes not handled here fall through to
	 * MyWebViewClient.
	 */
	private class YSWebViewClient extends MyWebViewClient {
		public YSWebViewClient(Activity activity) {
			super(activity);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs the page's own showGuideAnchors function once the document has loaded.
			webview.loadUrl("javascript:showGuideAnchors()");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean bret = false;
			if (url.startsWith("image://")) {
				url = url.substring("image://".length());
				if (!url.contains("://")) {
					String dir = file_path
							.substring(
									0,
									file_path.lastIndexOf(java.io.File.separator) + 1);
					url = "image://" + dir + url;
				} else {
					url = "image://" + url;
				}
				bret = super.shouldOverrideUrlLoading(view, url);
			} else if (url.startsWith("poi://")) {
				url = url.substring("poi://".length());
				String[] type_id = url.split(":");
				String type = firstCharUpperCase(type_id[0]);
				int id = Integer.parseInt(type_id[1]);
				
				HashMap<String, String> eventParams = new HashMap<String, String> ();
				eventParams.put("id", String.valueOf(id));
				TCFlurryAgent.onEvent("RaidersToPOI ", eventParams);

				Intent intent = new Intent(applicationContext,
						PoiActivity.class);
				intent.putExtra("poi_id", id);
				intent.putExtra("poi_type", type);
				intent.putExtra("city_name", city_name);
				intent.putExtra("has_home", true);
				intent.putExtra("title", "");
                // Started for a result so that onActivityResult can close this screen when the POI
                // screen returns RESULT_OK.
                YSHtmlActivityNoMapLoadData.this.startActivityForResult(intent, POI_REQUEST_CODE);
				bret = true;
			}  else if (url.startsWith("favorite://")) {
				// Read fresh on each click, so the toggle sees changes made since the last
				// QueryTask.
				favorite_pois = favoriteHandler.getPois(city_id);
				boolean increase = true;
				url = url.substring("favorite://".length());
				String[] type_id = url.split(":");
				String type = firstCharUpperCase(type_id[0]);
				int id = Integer.parseInt(type_id[1]);
				increase = !favorite_pois.contains(type + ":" + id + ",");
				if (!increase) {
					favoriteHandler.deletePoi(city_id, type, id);
				} else {
					HashMap<String, String> eventParams = new HashMap<String, String>();
					eventParams.put("id", String.valueOf(id));
					TCFlurryAgent.onEvent("RaidersBookmark", eventParams);
					favoriteHandler.insertPoi(city_id, type, id);
			    	showMyToast(R.drawable.favorite, R.string.favorite);
				}

				// An earlier status request still running is cancelled, so only the latest toggle
				// is sent.
				if (set_poi_status_task != null) {
					set_poi_status_task.cancel();
					set_poi_status_task = null;
				}
				set_poi_status_task = new SetPoiStatusTask();
				set_poi_status_task.execute(type, id, increase);
				bret = true;
			} else if (url.startsWith("share://")) {
				url = url.substring("share://".length());
				String[] type_id = url.split(":");
				String type = type_id[0];
				if (type.equals("rest")) {
					type = "restaurant";
				}
				int id = Integer.parseInt(type_id[1]);
				// If no guide item matches both id and type id, segment_id stays 0 and pic stays
				// null, and the share text and intent carry those values.
				int segment_id = 0;
				String pic = null;
				for (int i = 0; i < pois.size(); i++) {
					NewDiscoverGuideItem guideItem = pois.get(i);
					int poiTypeId = ysApplication.ys_items_type_id_map.get(type);
					if (guideItem.id == id && guideItem.typeId == poiTypeId) {
						segment_id = guideItem.segmentId;
						pic = YSUtil.YS_ROOT + CityDownloadUtil.getDefaultCityId(applicationContext) + "/" + guideItem.image;
						break;
					}
				}
				String content = String.format(getString(R.string.guide_format), getString(R.string.share_name), city_name, String.format(getString(R.string.guide_html_format), segment_id));
				Intent intent = new Intent(applicationContext, RecordMainActivity.class);
				intent.putExtra("COMMENT_TYPE", RecordMainActivity.COMMENT_TYPE_SHARE);
				intent.putExtra("COMMENT_POI_ID", id);
				intent.putExtra("COMMENT_POI_TYPE", type);
				intent.putExtra("RECORD_CONTENT", content);
				intent.putExtra("RECORD_PIC", pic);
				// Remembered so the record-done broadcast can be matched to this share.
				share_id = id;
				share_type = type;
				HashMap<String, String> eventParams = new HashMap<String, String> ();
				eventParams.put("id", String.valueOf(id));
				TCFlurryAgent.onEvent("RaidersShare", eventParams);
				startActivity(intent);
				bret = true;
			}  else if (url.startsWith("tcvideo://")) {
				Intent intent;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					intent = new Intent(Intent.ACTION_VIEW);
					String videourl = url.replace("tcvideo://", "http://");
					intent.setDataAndType(Uri.parse(videourl), "video/mp4"); 
					startActivity(intent); 
				}
				
				bret = true;
			} else if (url.startsWith("guide://")) {
				Intent intent = new Intent(YSHtmlActivityNoMapLoadData.this, YSHtmlActivityNoMapLoadData.class);
				intent.putExtra(YSHtmlActivityNoMapLoadData.KEY_CITY_NAME, city_name);
				intent.putExtra(YSHtmlActivityNoMapLoadData.CURRENT_GUIDE_ID, url.replace("guide://", ""));
				startActivity(intent);
				bret = true;
			} else 
				bret = super.shouldOverrideUrlLoading(view, url);
			return bret;
		}
	}

	/**
	 * Request code for the POI screen; a RESULT_OK answer to it finishes this screen.
	 */
	private final int POI_REQUEST_CODE = 1000;
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && POI_REQUEST_CODE == requestCode) {
            finish();
        }
    }

	/**
	 * Finishes this screen whenever any screen broadcasts ACTION_CLOSE_ALL.
	 */
	private BroadcastReceiver closeAllBroadcastReceiver = new BroadcastReceiver () {
		@Override
		public void onReceive(Context context, Intent intent) {			
			finish();
		}
	};
	
	/**
	 * Builds the JSON of favorite POIs among the guide's items. It joins all ids_map values with
	 * ";" and then parses each part as "type:id1,id2". A POI counts when the lowercased favorite
	 * list contains "type:id,", so the types in ids_map must already be lowercase to match. For
	 * example, the part "restaurant:5,7" with favorites "Restaurant:5,Hotel:3," gives
	 * {"rest":["5"]}. Returns "" when the map is empty or nothing matches. Requires favorite_pois
	 * to be set first.
	 */
	private String getFavorite(Map<String, StringBuffer> ids_map) {
		if (!ids_map.isEmpty()) {
			StringBuffer sb_pois = new StringBuffer();
            Iterator iter = ids_map.entrySet().iterator(); 
            while (iter.hasNext()) { 
                Map.Entry<String, StringBuffer> entry = (Map.Entry<String, StringBuffer>) iter.next(); 
                StringBuffer sb = entry.getValue();
				if (sb_pois.length() > 0) { 
					sb_pois.append(";").append(sb.toString());
				} else {
					sb_pois.append(sb.toString());
				}
            } 
            // Only the stored list is lowercased, which makes stored types such as "Restaurant"
            // comparable with lowercase types.
            String favorite_pois_ = favorite_pois.toLowerCase();
            String[] types = sb_pois.toString().split(";");
            Map<String, StringBuffer> map = new HashMap<String, StringBuffer>();
			for (int i = 0; i < types.length; i++) { 
				String[] type_ids = types[i].split(":");
	        	String type = type_ids[0];
				String[] ids;
	    			if (type_ids[1].contains(",")) {
						ids = type_ids[1].split(",");
					} else {
						ids = new String[] { type_ids[1] };
					}
	    			for (int j = 0; j < ids.length; j++) {
	    				Log.i(TAG, favorite_pois_);
	    				Log.i(TAG, type + ":" + ids[j] + ",");
						if (favorite_pois_.contains(type + ":" + ids[j] + ",")) {
							if (map.containsKey(type)) {
								StringBuffer sb = map.get(type);
								sb.append(",").append(ids[j]);
							} else {
								map.put(type, new StringBuffer(ids[j]));
							}
						}
					}
			}
			if (!map.isEmpty()) {
				JSONObject holder = new JSONObject();
				iter = map.entrySet().iterator(); 
	            while (iter.hasNext()) { 
	                Map.Entry<String, StringBuffer> entry = (Map.Entry<String, StringBuffer>) iter.next(); 
	                String key = entry.getKey(); 
	                // Restaurant types are renamed to "rest" in the JSON, the short form the
	                // page's links use.
	                if (key.equals("restaurant"))
	                	key = "rest";
	                StringBuffer value = entry.getValue(); 
	    			String[] values = value.toString().split(",");
	    			JSONArray list = new JSONArray();
	    			try {
	    				for (int i = 0; i < values.length; i++) {
	    					list.put(values[i]);
	    				}
	    				holder.put(key, list);
	    			} catch (JSONException e) {
	    				Log.e(TAG, "json 写入出错", e);
	    			}
	            } 
				return holder.toString();
			}
		}
		return "";
	}
	
	/**
	 * Same parsing and matching as getFavorite, but against the shared-POI list in share_pois,
	 * which must be set first.
	 */
	private String getShare(Map<String, StringBuffer> ids_map) {
		if (!ids_map.isEmpty()) {
			StringBuffer sb_pois = new StringBuffer();
            Iterator iter = ids_map.entrySet().iterator(); 
            while (iter.hasNext()) { 
                Map.Entry<String, StringBuffer> entry = (Map.Entry<String, StringBuffer>) iter.next(); 
                StringBuffer sb = entry.getValue();
				if (sb_pois.length() > 0) { 
					sb_pois.append(";").append(sb.toString());
				} else {
					sb_pois.append(sb.toString());
				}
            } 
            String share_pois_ = share_pois.toLowerCase();
            String[] types = sb_pois.toString().split(";");
            Map<String, StringBuffer> map = new HashMap<String, StringBuffer>();
			for (int i = 0; i < types.length; i++) { 
				String[] type_ids = types[i].split(":");
	        	String type = type_ids[0];
				String[] ids;
	    			if (type_ids[1].contains(",")) {
						ids = type_ids[1].split(",");
					} else {
						ids = new String[] { type_ids[1] };
					}
	    			for (int j = 0; j < ids.length; j++) {
	    				Log.i(TAG, share_pois_);
	    				Log.i(TAG, type + ":" + ids[j] + ",");
						if (share_pois_.contains(type + ":" + ids[j] + ",")) {
							if (map.containsKey(type)) {
								StringBuffer sb = map.get(type);
								sb.append(",").append(ids[j]);
							} else {
								map.put(type, new StringBuffer(ids[j]));
							}
						}
					}
			}
			if (!map.isEmpty()) {
				JSONObject holder = new JSONObject();
				iter = map.entrySet().iterator(); 
	            while (iter.hasNext()) { 
	                Map.Entry<String, StringBuffer> entry = (Map.Entry<String, StringBuffer>) iter.next(); 
	                String key = entry.getKey(); 
	                if (key.equals("restaurant"))
	                	key = "rest";
	                StringBuffer value = entry.getValue(); 
	    			String[] values = value.toString().split(",");
	    			JSONArray list = new JSONArray();
	    			try {
	    				for (int i = 0; i < values.length; i++) {
	    					list.put(values[i]);
	    				}
	    				holder.put(key, list);
	    			} catch (JSONException e) {
	    				Log.e(TAG, "json 写入出错", e);
	    			}
	            } 
				return holder.toString();
			}
		}
		return "";
	}

	/**
	 * Both helpers prefix the city root path; toFilePath is the form reload() uses to read the
	 * guide.
	 */
	public String toFileScheme(String path) {
		return "file://" + getCityRootPath() + path;
	}

	public String toFilePath(String path) {
		return getCityRootPath() + path;
	}

	/**
	 * Releases what onCreate and onResume acquired: both receivers, both database handlers and any
	 * running tasks.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeAllBroadcastReceiver);
        favoriteHandler.close();
        shareHandler.close();
        if (query_task != null) {
			query_task.cancel();
			query_task = null;
		}
        if (poi_quota_task != null) {
			poi_quota_task.cancel();
			poi_quota_task = null;
		}
		if(set_poi_status_task != null) {
			set_poi_status_task.cancel();
			set_poi_status_task = null;
		}
		unregisterReceiver(recordDoneBroadcastReceiver);
    }
	/**
	 * Loads the favorite and share lists off the main thread, builds both JSON strings and joins
	 * them with "SPLIT" for onPostExecute to take apart.
	 */
	private class QueryTask extends YSTask {
		@Override
		protected Object doInBackground(Object... params) {
			Map<String, StringBuffer> ids_map = (Map<String, StringBuffer>) params[0];
			favorite_pois = favoriteHandler.getPois(city_id);
			share_pois = shareHandler.getPois(city_id);
			return getFavorite(ids_map) + "SPLIT" +getShare(ids_map);
		}

		@Override
		protected void onPostExecute(Object result) {
			String favoriteAndShare = (String)result;
			String favorite = "";
			// When both parts are empty, the result is just "SPLIT" and favorite stays "".
			// Otherwise, for "{…}SPLIT", favorite is "{…}" and share is "".
			if (favoriteAndShare.length() > "SPLIT".length()) {
				favorite = favoriteAndShare.substring(0, favoriteAndShare.indexOf("SPLIT"));
			}
			String share = favoriteAndShare.substring(favoriteAndShare.indexOf("SPLIT") + "SPLIT".length());
			// Both JSON strings are put inside single quotes in the JavaScript call for the page's
			// init function.
			webview.loadUrl("javascript:init('"+favorite+"' , '"+share+"')");
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	/**
	 * Params must be given in the order type (String), id (Integer), increase (Boolean); a failed
	 * request is only logged.
	 */
	private class SetPoiStatusTask extends YSTask {
		@Override
		protected Object doInBackground(Object... params) {
			String poitype = (String) params[0];
			Integer poiid = (Integer) params[1];
			Boolean increase = (Boolean) params[2];
			return set_poi_status.request(poitype, poiid, increase);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean succeeded = (Boolean) result;
			if (!succeeded) {
				Log.i(TAG, "error");
			} 
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Both tasks run only when the guide has items. Any earlier run is cancelled first, so
		// returning from another screen refreshes the marks without running the same task twice.
		if (!poi_items.ids_map.isEmpty()) {
			if (query_task != null) {
				query_task.cancel();
				query_task = null;
			}
			query_task = new QueryTask();
			query_task.execute(poi_items.ids_map);
			
			if (poi_quota_task != null) {
				poi_quota_task.cancel();
				poi_quota_task = null;
			}
			poi_quota_task = new PoiQuotaTask();
			poi_quota_task.execute(poi_items.ids_map);
		}
	}
	
	
	/**
	 * Joins all ids_map values with ";" and sends them through poi_quota. It needs a non-empty
	 * map, which onResume ensures, because sb_pois stays null for an empty one.
	 */
	private class PoiQuotaTask extends YSTask {
		@Override
		protected Object doInBackground(Object... params) {
			Map<String, StringBuffer> ids_map = (Map<String, StringBuffer>) params[0];
			StringBuffer sb_pois = null;
            Iterator iter = ids_map.entrySet().iterator(); 
            while (iter.hasNext()) { 
                Map.Entry<String, StringBuffer> entry = (Map.Entry<String, StringBuffer>) iter.next(); 
                StringBuffer sb = entry.getValue();
				if (sb_pois == null) {
					sb_pois = new StringBuffer(sb.toString());
				} else {
					sb_pois.append(";").append(sb.toString());
				}
            } 
			poi_quota.request(sb_pois.toString());
            return sb_pois.toString();
		}
	}
	@Override
	protected void initActionBar() {
		
	}
	
	private BroadcastReceiver recordDoneBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, Intent intent) {
			int comment_type = intent.getIntExtra("COMMENT_TYPE", -1);
			String comment_poi_type = RecordUtil.poiTypeId2PoiType(intent.getIntExtra("COMMENT_POI_TYPE", 0));
			int comment_poi_id = intent.getIntExtra("COMMENT_POI_ID", 0);
			int is_draft = intent.getIntExtra("IS_DRAFT", 1);
			
			// 仅处理本页发起的分享
			if (is_draft == 0 && share_type != null && share_type.equalsIgnoreCase(comment_poi_type) && comment_poi_id == share_id) {
				if (comment_type == RecordMainActivity.COMMENT_TYPE_SHARE) {
					// The POI is added only once per city; a new QueryTask then refreshes the
					// page's share marks.
					boolean has_poi = shareHandler.hasPoi(city_id, share_type, share_id);
					if (!has_poi) {
						shareHandler.insertPoi(city_id, share_type, share_id);
						QueryTask query_task = new QueryTask();
						query_task.execute(poi_items.ids_map);
					}
					
				}
			} 

		}

	};
}
