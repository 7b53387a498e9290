/*
 * Shows one discover guide as a local HTML page in a WebView, with a map of the guide's POIs that
 * the title-bar button switches to. onCreate builds per-type marker drawables and the overlay,
 * then reload finds the guide by the id from the intent, reads and patches its HTML, queries its
 * POIs into osmItems and exposes a JavaScript bridge through which the page can add more POIs.
 * Custom URL schemes clicked in the page open POIs, toggle favorites, start shares, play videos or
 * open another guide. onResume reruns background tasks that push favorite and share state back
 * into the page through javascript:init, and two broadcast receivers close the page or refresh
 * share state once a record is saved.
 */
package com.tc.yuanshi.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tc.TCFlurryAgent;
import com.tc.yuanshi.EnhancedMapView;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.ImageDownloader;
import com.tc.yuanshi.MyWebViewClient;
import com.tc.yuanshi.ShareHandler;
import com.tc.yuanshi.YSBaseMapActivity;
import com.tc.yuanshi.YSPoiQuota;
import com.tc.yuanshi.YSSetPoiStatus;
import com.tc.yuanshi.YSTask;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.data.item.PoiItem;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSHtmlActivityLoadData extends YSBaseMapActivity implements
		View.OnClickListener {

	private static final String TAG = YSHtmlActivityLoadData.class.getSimpleName();

	/**
	 * Every POI placed on the map. reload adds the guide's own items and each collectPOIs batch
	 * appends more; overlay rebuilds read this list, and nothing here ever clears it.
	 */
	final ArrayList<PoiItem> osmItems = new ArrayList<PoiItem>();
	/**
	 * 0 shows the web page and 1 shows the map; onClick flips between the two, and any other value
	 * falls to the map branch of updateContentLayout.
	 */
	private int view_state = 0;
	private WebView webview;
	private String file_path;

	private FavoriteHandler favoriteHandler;
	private ShareHandler shareHandler;
	private int share_id;
	/**
	 * Share records for the city as read by QueryTask, searched by getShare.
	 */
	private String share_pois;
	private String share_type;

	private TextView title_right_button;
	private View title_left_closeall;
	private BroadcastReceiver recordDoneBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int commentType = intent.getIntExtra("COMMENT_TYPE", -1);
			String type = RecordUtil.poiTypeId2PoiType(intent.getIntExtra(
					"COMMENT_POI_TYPE", 0));
			int pointId = intent.getIntExtra("COMMENT_POI_ID", 0);
			int isDraft = intent.getIntExtra("IS_DRAFT", 1);
			if (isDraft == 0
					&& share_type != null
					&& share_type.equalsIgnoreCase(type)
					&& pointId == share_id
					&& commentType == RecordMainActivity.COMMENT_TYPE_SHARE) {
				// hasPoi keeps the same share from being stored twice, and the page is refreshed
				// through a new QueryTask only when a new share was stored.
				boolean haspoi = shareHandler.hasPoi(city_id, share_type,
						share_id);
				if (haspoi == false) {
					shareHandler.insertPoi(city_id, share_type, share_id);
					new QueryTask().execute(poi_items.ids_map);
				}

			}

		}
	};

	/**
	 * Each instance registers this in onCreate, so the close-all title button finishes every
	 * registered instance, this one included.
	 */
	private BroadcastReceiver closeAllBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			YSHtmlActivityLoadData.this.finish();
		}
	};

	private int width;
	private int height;
	private float density;

	public static final String CURRENT_GUIDE_ID = "CURRENT_GUIDE_ID";
	public static final String KEY_CITY_NAME = "city_name";

	private String currentGuideId;
	private ArrayList<NewDiscoverGuideItem> pois;
	private YSWebViewClient webViewClient;

	private String base_url;

	private String data;
	/**
	 * Entries of the form type:..., whose first entry is skipped when markers are built.
	 */
	private String[] filters;
	private PoiItems poi_items;
	/**
	 * Item currently raised on the Google map, or null; the focus listener sets and clears it.
	 */
	private PoiOverlayItem newFocusPoiOverlayItem;

	/**
	 * Height of a down marker above its anchor, holding the value from the last type in the marker
	 * loop; the Google pop-up is lifted by it.
	 */
	private int pin_top;

	private int pin_left;

	private Drawable pin_marker;

	private String city_name;

	private int densityDpi;

	private String favorite_pois;
	private QueryTask query_task;

	YSPoiQuota poi_quota;
	PoiQuotaTask poi_quota_task;
	YSSetPoiStatus set_poi_status;
	SetPoiStatusTask set_poi_status_task;

	/**
	 * Request code for POI screens; an OK result from one finishes this page as well.
	 */
	private final int POI_REQUEST_CODE = 1000;

	/**
	 * Read errors are logged, and a missing file yields "" or a partial text. Each line ends
	 * with CRLF.
	 */
	private String readFileByLines(String fileName) {
		StringBuffer sb = new StringBuffer();
		File file = new File(fileName);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				sb.append(tempString).append("\r\n");
			}
		} catch (IOException e) {
			Log.e(TAG, "readFileByLines", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * The map key comes from resources, and init runs only after the view is made clickable and
	 * given full-size layout params.
	 */
	@Override
	protected void createGoogleMapView() {
		map_view = new EnhancedMapView(this, getResources().getString(
				R.string.map_key));
		map_view.setClickable(true);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		map_view.setLayoutParams(rlp);
		map_view.init();
	}

	/**
	 * Handlers and screen metrics are set up first, then the layout, marker drawables, overlay,
	 * map and web view, because the overlay needs the markers and reload needs all of them. Both
	 * receivers registered here are unregistered in onDestroy.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageDownloader.setCacheRoot(ysApplication.getYSRootPath());
		poi_quota = new YSPoiQuota();
		poi_quota.init(ysApplication, applicationContext, "poiquota");
		currentGuideId = getIntent().getStringExtra(CURRENT_GUIDE_ID);
		city_name = getIntent().getStringExtra(KEY_CITY_NAME);
		set_poi_status = new YSSetPoiStatus();
		set_poi_status.init(ysApplication, applicationContext, "setpoistatus");
		favoriteHandler = new FavoriteHandler(applicationContext);
		shareHandler = new ShareHandler(applicationContext);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		width = metric.widthPixels; // 屏幕宽度（像素）
		height = metric.heightPixels; // 屏幕高度（像素）
		density = metric.density; // 屏幕密度（0.75 /
									// 1.0 / 1.5）
		densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 /
										// 240）

		setContentView(R.layout.ys_html_activity);
		title_left_closeall = findViewById(R.id.title_left_closeall);
		title_left_closeall.setVisibility(View.VISIBLE);
		title_left_closeall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("ACTION_CLOSE_ALL");
				sendBroadcast(intent);

			}
		});
		IntentFilter closeAllIntentFilter = new IntentFilter("ACTION_CLOSE_ALL");
		registerReceiver(closeAllBroadcastReceiver, closeAllIntentFilter);
		title_right_button = (TextView) findViewById(R.id.title_right_button);
		title_right_button.setVisibility(View.VISIBLE);
		title_right_button.setText("");
		title_right_button.setOnClickListener(this);
		filters = getResources().getStringArray(R.array.guide_filter_type_array);
		map_view_layout = (RelativeLayout) findViewById(R.id.map_view_layout);
		map_view_placeholder = (FrameLayout) findViewById(R.id.mapview_placeholder);
		switch_osm_button = (TextView) findViewById(R.id.switch_osm_button);
		switch_osm_button.setOnClickListener(switchMapButtonClickListener);
		String defPackage = this.getPackageName();
		// Starts at 1, skipping the first filter entry. Each type loads drawables named
		// poi_<type>_d and poi_<type>_u in lower case; a type with no such drawable makes
		// getIdentifier return 0 and getDrawable throw.
		for (int i = 1; i < filters.length; i++) {
			String type = filters[i].split(":")[0];
			String down_marker_icon_id = String.format("poi_%1$s_d", type)
					.toLowerCase();
			Drawable d_down = getResources().getDrawable(
					getResources().getIdentifier(down_marker_icon_id,
							"drawable", defPackage));
			int w = d_down.getIntrinsicWidth();
			int h = d_down.getIntrinsicHeight();
			// Bounds put the map point p_left from the marker's left edge and p_bottom above its
			// bottom. For a 78x70 down marker, p_left = 27 and p_bottom = 5, so the bounds are
			// (-27, -65, 51, 5).
			int p_left = w * 27 / 78, p_bottom = h * 5 / 70;
			pin_top = h - p_bottom;
			pin_left = p_left;
			d_down.setBounds(-p_left, -h + p_bottom, w - p_left, p_bottom);
			default_down_marker_map.put(type, d_down);

			String up_marker_icon_id = String.format("poi_%1$s_u", type)
					.toLowerCase();
			Drawable d_up = getResources().getDrawable(
					getResources().getIdentifier(up_marker_icon_id, "drawable",
							defPackage));
			w = d_up.getIntrinsicWidth();
			h = d_up.getIntrinsicHeight();
			// The up marker reuses the down marker's p_left so both states share a horizontal
			// anchor; a 74-pixel-high up marker sits 2 pixels lower.
			int p_bottom2 = h * 2 / 74;
			d_up.setBounds(-p_left, -h + p_bottom2, w - p_left, p_bottom2);
			default_up_marker_map.put(type, d_up);
		}
		pin_marker = getResources().getDrawable(R.drawable.pin);
		int w = pin_marker.getIntrinsicWidth();
		int h = pin_marker.getIntrinsicHeight();
		// As with the per-type markers, the offsets scale with the size. For example, a 36x48 pin
		// gives p_left = 28 and p_bottom = 11.
		int p_left = w * 28 / 36, p_bottom = h * 11 / 48;
		pin_marker.setBounds(-p_left, -h + p_bottom, w - p_left, p_bottom);
		// The Site down marker is only the overlay's default; each item is given the full marker
		// maps.
		poi_overlay = new PoiItemizedOverlay(default_down_marker_map
				.get("Site"));

		((PoiItemizedOverlay) poi_overlay)
				.setOnFocusChangeListener(poiOverlayOnFocusChangeListener);
		// Preferences are loaded before the map is created, and reload needs both the web view and
		// the overlay ready.
		loadPref(getApplicationContext(), city_id);
		createGoogleOrOsmMapIfNeeded(pop_view_width, pop_view_height, false);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webViewClient = new YSWebViewClient(this);
		webview.setWebViewClient(webViewClient);
		updateTitleRightButtonBackground();
		updateContentLayout();
		reload();
		IntentFilter intentFilter = new IntentFilter("EVENT_DO_RECORD_DONE");
		registerReceiver(recordDoneBroadcastReceiver, intentFilter);

	}

	@Override
	protected void initActionBar() {

	}

	private boolean isInPois(int typeId, int id) {
		for (NewDiscoverGuideItem guideItem : pois) {
			if (guideItem.id == id && guideItem.typeId == typeId) {
				return true;
			}
		}
		return false;
	}

	private void reload() {
		// Only the first guide whose id matches is loaded; if none matches, the page stays empty
		// with no POIs.
		pois = new ArrayList<NewDiscoverGuideItem>();
		// clearItems runs for the city before any guide is looked up, so a guide id with no match
		// leaves poi_items without items.
		poi_items = new PoiItems(ysApplication, applicationContext);
		poi_items.clearItems(ysApplication, city_id);
		for (NewDiscoverGuide guide : CityService.newDiscoverGuides) {
			if (guide.id.equals(currentGuideId)) {
				pois = guide.newDiscoverGuideItems;
				setTitleText(guide.title);
				poi_items = new PoiItems(ysApplication, applicationContext,
						guide.title);
				poi_items.initNewItems(ysApplication, city_id, pois);
				poi_items.queryItems(ysApplication, city_id);
				file_path = toFilePath(guide.uri);
				int indx = file_path.lastIndexOf("/");
				base_url = "file://" + file_path.substring(0, indx + 1);
				data = readFileByLines(file_path);
				// Swaps the page's fixed 640-wide viewport tag for one sized to the screen, with
				// all three scales set to width / 640 minus 0.01; on a 720-pixel screen that is
				// 1.115. Only an exact text match is replaced, and Locale.US keeps a dot as the
				// decimal separator.
				data = data
						.replaceAll(
								"<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=640\" />",
								String.format(Locale.US,
										"<meta name=\"viewport\" content=\"target-densitydpi=%1$d, width=%2$d, height=%3$d, initial-scale=%4$f, minimum-scale=%5$f, maximum-scale=%6$f\" />",
										densityDpi, width, height, width
												/ 640f - 0.01, width / 640f
												- 0.01, width / 640f - 0.01));
				if (pois.isEmpty()) {
					title_right_button.setVisibility(View.GONE);
				} else {
					title_right_button.setVisibility(View.VISIBLE);
				}
				// The guide's items are added before the overlay is rebuilt, and the overlay is
				// then attached to whichever map is active.
				osmItems.addAll(poi_items.items);
				((PoiItemizedOverlay) poi_overlay).updateOverlay(osmItems);
				if (isGoogleMapView()) {
					map_view.getOverlays().clear();
					map_view.getOverlays()
							.add((PoiItemizedOverlay) poi_overlay);
				} else {
					if (OsmMapInstalled() && osmPrime) {
						osm_map_view.map_view.addGoogleOverlay(poi_overlay);
					}
				}
				webview.loadDataWithBaseURL(base_url, data, null, "utf-8", null);
				// The page reaches this object under the name androidJavascriptBridge.
				webview.addJavascriptInterface(new Object() {

					// This is called from the page's JavaScript with JSON shaped like {type: [id,
					// ...]}. POIs already in the guide's own pois are skipped, so they are not
					// queried twice.
					public void collectPOIs(String poisJson) {
						System.out.println(poisJson);
						if (TextUtils.isEmpty(poisJson)) {
							return;
						}

						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(poisJson);
							Iterator<String> iterator = jsonObject.keys();
							while (iterator.hasNext()) {
								String type = iterator.next();
								// A non-array value or a non-integer id throws JSONException,
								// which abandons the remaining keys.
								JSONArray jsonArray = jsonObject
										.getJSONArray(type);
								ArrayList<NewDiscoverGuideItem> guideItems = new ArrayList<NewDiscoverGuideItem>();
								for (int i = 0; i < jsonArray.length(); i++) {
									int id = jsonArray.getInt(i);
									int typeId = RecordUtil
											.poiType2PoiTypeId(type);
									if (isInPois(typeId, id)) {
										continue;
									}
									guideItems
											.add(new NewDiscoverGuideItem(null,
													id, typeId, null, null, 0));
								}
								// queryItems runs on the bridge's calling thread, so only the list
								// and overlay changes are moved to the UI thread.
								final PoiItems poiItems = new PoiItems(ysApplication,
										applicationContext);
								poiItems.initNewItems(ysApplication, city_id,
										guideItems);
								poiItems.queryItems(ysApplication, city_id);
								// Each type key in the JSON triggers its own query and a full
								// overlay rebuild. The page calls in on its own thread, so the
								// list and the overlays change on the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										osmItems.addAll(poiItems.items);
										((PoiItemizedOverlay) poi_overlay)
												.updateOverlay(osmItems);
										if (OsmMapInstalled() && osmPrime) {
											osm_map_view.map_view
													.addGoogleOverlay(poi_overlay);
										} else {
											map_view.getOverlays().clear();
											map_view.getOverlays().add(
													(PoiItemizedOverlay) poi_overlay);
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, "androidJavascriptBridge");
				// Only the first guide with a matching id is used.
				break;
			}
		}
	}

	/**
	 * Handles the guide page's custom link schemes and passes every other URL to MyWebViewClient.
	 */
	private class YSWebViewClient extends MyWebViewClient {

		public YSWebViewClient(Activity activity) {
			super(activity);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After each page load, calls the page-side functions showGuideAnchors and collectPOIs
			// by name.
			webview.loadUrl("javascript:showGuideAnchors()");
			webview.loadUrl("javascript:collectPOIs()");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("image://")) {
				String imageUrl = url.substring("image://".length());
				if (!imageUrl.contains("://")) {
					String root = file_path.substring(0,
							file_path.lastIndexOf(File.separator) + 1);
					imageUrl = "image://" + root + imageUrl;
				} else {
					imageUrl = "image://" + imageUrl;
				}
				return super.shouldOverrideUrlLoading(view, imageUrl);
			} else if (url.startsWith("poi://")) {
				String type_id = url.substring("poi://".length());
				String[] sa = type_id.split(":");
				String type = firstCharUpperCase(sa[0]);
				int id = Integer.parseInt(sa[1]);
				HashMap<String, String> flurrymap = new HashMap<String, String>();
				flurrymap.put("id", String.valueOf(id));
				TCFlurryAgent.onEvent("RaidersToPOI ", flurrymap);
				Intent intent = new Intent(applicationContext, PoiActivity.class);
				intent.putExtra("poi_id", id);
				intent.putExtra("poi_type", type);
				intent.putExtra(KEY_CITY_NAME, city_name);
				intent.putExtra("has_home", true);
				intent.putExtra("title", "");
				startActivityForResult(intent, POI_REQUEST_CODE);
				return true;
			} else if (url.startsWith("favorite://")) {
				favorite_pois = favoriteHandler.getPois(city_id);
				boolean increase = true;
				String type_id = url.substring("favorite://".length());
				String[] sa = type_id.split(":");
				String type = firstCharUpperCase(sa[0]);
				int id = Integer.parseInt(sa[1]);
				if (favorite_pois.contains(type + ":" + id + ",")) {
					increase = false;
				}
				if (!increase) {
					favoriteHandler.deletePoi(city_id, type, id);
				} else {
					HashMap<String, String> flurrymap = new HashMap<String, String>();
					flurrymap.put("id", String.valueOf(id));
					TCFlurryAgent.onEvent("RaidersBookmark", flurrymap);
					favoriteHandler.insertPoi(city_id, type, id);
					showMyToast(R.drawable.favorite, R.string.favorite);
				}

				// Any pending status task is cancelled before a new one reports the toggle, with
				// increase true for an add and false for a removal.
				if (set_poi_status_task != null) {
					set_poi_status_task.cancel();
					set_poi_status_task = null;
				}
				set_poi_status_task = new SetPoiStatusTask();
				set_poi_status_task.execute(type, id, increase);
				return true;
			} else if (url.startsWith("share://")) {
				String type_id = url.substring("share://".length());
				String[] sa = type_id.split(":");
				// Unlike the other schemes the type keeps its case, and rest becomes restaurant.
				String type = sa[0];
				if (type.equals("rest"))
					type = "restaurant";
				int id = Integer.parseInt(sa[1]);
				int segment_id = 0;
				String pic = null;
				// Takes the segment id and image path from the guide item with this id and type;
				// with no match, segment_id stays 0 and pic stays null.
				for (int i = 0; i < pois.size(); i++) {
					NewDiscoverGuideItem guideItem = pois.get(i);
					// Unboxing fails if the type has no entry in ys_items_type_id_map.
					int poiTypeId = ysApplication.ys_items_type_id_map.get(type);
					if (guideItem.id == id
							&& guideItem.typeId == poiTypeId) {
						segment_id = guideItem.segmentId;
						pic = YSUtil.YS_ROOT
								+ CityDownloadUtil
										.getDefaultCityId(applicationContext)
								+ "/" + guideItem.image;
						break;
					}
				}
				String content = String.format(getString(R.string.guide_format), getString(R.string.share_name), city_name, String.format(getString(R.string.guide_html_format), segment_id));
				Intent intent = new Intent(applicationContext,
						RecordMainActivity.class);
				intent.putExtra("COMMENT_TYPE", RecordMainActivity.COMMENT_TYPE_SHARE);
				intent.putExtra("COMMENT_POI_ID", id);
				intent.putExtra("COMMENT_POI_TYPE", type);
				intent.putExtra("RECORD_CONTENT", content);
				intent.putExtra("RECORD_PIC", pic);
				// Remembered so recordDoneBroadcastReceiver can match the record saved by the
				// share screen.
				share_id = id;
				share_type = type;
				HashMap<String, String> flurrymap = new HashMap<String, String>();
				flurrymap.put("id", String.valueOf(id));
				TCFlurryAgent.onEvent("RaidersShare", flurrymap);
				startActivity(intent);
				return true;
			} else if (url.startsWith("tcvideo://")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					String videourl = url.replace("tcvideo://", "http://");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(videourl);
					intent.setDataAndType(uri, "video/mp4");
					YSHtmlActivityLoadData.this.startActivity(intent);
				}
				return true;
			} else if (url.startsWith("guide://")) {
				// Opens the linked guide in a new instance of this activity, with the rest of the
				// URL as its guide id; this page stays underneath.
				Intent intent = new Intent(YSHtmlActivityLoadData.this,
						YSHtmlActivityLoadData.class);
				intent.putExtra(KEY_CITY_NAME, city_name);
				intent.putExtra(CURRENT_GUIDE_ID, url.replace("guide://", ""));
				YSHtmlActivityLoadData.this.startActivity(intent);
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}

	/**
	 * Plain concatenation, so s must carry whatever separator the city root path lacks.
	 */
	public String toFileScheme(String s) {
		return "file://" + getCityRootPath() + s;
	}

	public String toFilePath(String s) {
		return getCityRootPath() + s;
	}

	/**
	 * Unregisters both receivers from onCreate, closes the two handlers and cancels any of the
	 * three stored tasks that are still set.
	 */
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

		if (set_poi_status_task != null) {
			set_poi_status_task.cancel();
			set_poi_status_task = null;
		}
		unregisterReceiver(recordDoneBroadcastReceiver);
	}

	public void updateApplicationModeSettings() {

		// ROTATE_MAP 0 resets rotation; values 1 or 2 select map position 1 and any other value
		// selects 0, then the layers refresh.
		int currentOsmMapRotation = settings.ROTATE_MAP.get();
		if (currentOsmMapRotation == 0) {
			osm_map_view.map_view.setRotate(0);
		}
		osm_map_view.map_view
				.setMapPosition(settings.ROTATE_MAP.get() == 1
						|| settings.ROTATE_MAP.get() == 2 ? 1 : 0);
		osm_map_view.map_view.updateLayers();
		
	}

	protected void onResume() {
		super.onResume();
		Log.i("xxxxxxxx", "call the onResume");
		if (OsmMapInstalled()) {
			switch_osm_button.setVisibility(View.VISIBLE);
		} else {
			switch_osm_button.setVisibility(View.GONE);
		}

		// The map is rebuilt on the first resume or when the OSM preference changed since the last
		// one, and the OSM map is prepared whenever it is the chosen map.
		loadPref(getApplicationContext(), city_id);
		if (firstTime || (prev_osm != osmPrime)) {
			updateMap();
		}
		firstTime = false;
		prev_osm = osmPrime;
		if (osmMapChoosed()) {
			prepareOsmMap();
		}
		
		// With no guide POIs, no tasks run; PoiQuotaTask depends on this, since an empty map
		// leaves it nothing to join.
		if (!poi_items.ids_map.isEmpty()) {

			// Each task is cancelled and replaced, so only one query and one quota request are
			// stored at a time.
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
			if (isGoogleMapView()) {
				// The zoom and centre saved in onPause are restored once and then cleared, so
				// later overlay rebuilds can fit the map again.
				if (map_zoom != -1 && map_center != null) {
					map_view.getController().setZoom(map_zoom);
					map_view.getController().animateTo(map_center);
					map_center = null;
					map_zoom = -1;
				}
			} else {
				// An OSM map is reset to zoom 14 on every resume instead.
				osm_map_view.zoomTo(14d);
				updateApplicationModeSettings();
			}
		}
	}

	protected void onPause() {
		super.onPause();
		// Saved only for a Google map with POIs; updateOverlay skips its fit-to-bounds while these
		// values are set.
		if (!poi_items.ids_map.isEmpty() && isGoogleMapView()) {
			map_zoom = map_view.getZoomLevel();
			map_center = map_view.getMapCenter();
		}
	}

	private void updateTitleRightButtonBackground() {
		// The background depends only on view_state and is refreshed after each toggle.
		int bg_res_id = (view_state == 1) ? R.drawable.mapview_webview_title_button_bg
				: R.drawable.webview_mapview_title_button_bg;
		title_right_button.setBackgroundResource(bg_res_id);
	}

	private boolean isMapView() {
		return view_state == 1;
	}

	private boolean isWebView() {
		return view_state == 0;
	}

	private void updateContentLayout() {
		if (isMapView()) {
			map_view_layout.setVisibility(View.VISIBLE);
			webview.setVisibility(View.GONE);
		} else if (isWebView()) {
			webview.setVisibility(View.VISIBLE);
			map_view_layout.setVisibility(View.GONE);
		} else {
			Log.i(TAG, "view_state  参数异常XXXX " + view_state);
			webview.setVisibility(View.GONE);
			map_view_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the title button is handled; it flips view_state between 0 and 1, and any other value
	 * is left as it is.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_button) {
			if (view_state == 1) {
				view_state = 0;
			} else if (view_state == 0) {
				view_state = 1;
			}
			updateTitleRightButtonBackground();
			updateContentLayout();
		}
	}

	private class SetPoiStatusTask extends YSTask {

		@Override
		protected Object doInBackground(Object... params) {
			String poitype = (String) params[0];
			Integer poiid = (Integer) params[1];
			Boolean increase = (Boolean) params[2];
			return set_poi_status.request(poitype, poiid, increase);
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(Object result) {
			Boolean succeeded = ((Boolean) result).booleanValue();
			if (!succeeded) {
				Log.i(TAG, "error");
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Reads favorites and shares off the UI thread and joins the two JSON strings with SPLIT;
	 * onPostExecute splits them again and calls the page's init function.
	 */
	private class QueryTask extends YSTask {

		protected Object doInBackground(Object... params) {
			Map<String, StringBuffer> ids_map = (Map<String, StringBuffer>) params[0];
			favorite_pois = favoriteHandler.getPois(city_id);
			share_pois = shareHandler.getPois(city_id);
			return getFavorite(ids_map) + "SPLIT" + getShare(ids_map);
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(Object result) {
			String favoriteAndShare = (String) result;
			String favorite = "";
			// A result of just SPLIT (length 5) leaves favorite empty; otherwise the text before
			// the first SPLIT is taken. For {"site":["3"]}SPLIT, favorite is that JSON and share
			// is empty.
			if (favoriteAndShare.length() > "SPLIT".length()) {
				favorite = favoriteAndShare.substring(0, favoriteAndShare.indexOf("SPLIT"));
			}
			String share = favoriteAndShare.substring(favoriteAndShare.indexOf("SPLIT")
					+ "SPLIT".length());
			// Both strings are placed between single quotes inside a javascript: URL.
			webview.loadUrl("javascript:init('" + favorite + "' , '" + share + "')");
			super.onPostExecute(result);
		}
	}

	/**
	 * Expects each ids_map value in the form type:id1,id2. Values are joined with ; and split
	 * again, and each id is kept when the favorite list contains type:id, with its comma. Kept ids
	 * are grouped per type into a JSON object of string arrays. A value site:1,2 with favorites
	 * site:2, gives {"site":["2"]}; an empty map or no match gives an empty string.
	 */
	private String getFavorite(Map<String, StringBuffer> ids_map) {

		String json = "";
		if (ids_map.isEmpty()) {
			return json;
		}

		StringBuffer pois = new StringBuffer();
		Set<Map.Entry<String, StringBuffer>> set = ids_map.entrySet();
		for (Iterator<Map.Entry<String, StringBuffer>> it = set.iterator(); it
				.hasNext();) {
			Entry<String, StringBuffer> entry = it.next();
			if (pois.length() > 0) {
				pois.append(";").append(entry.getValue().toString());
			} else {
				pois.append(entry.getValue().toString());
			}
		}

		// Only the stored list is lowercased, so ids_map types must already be lower case to
		// match.
		String favorite_pois = this.favorite_pois.toLowerCase();
		String[] poisa = pois.toString().split(";");
		String[] sa = null;
		String type = null;
		String[] ids_array = null;
		Map<String, StringBuffer> pois_map = new HashMap<String, StringBuffer>();

		for (int i = 0; i < poisa.length; i++) {
			// A value without a colon makes sa[1] throw.
			sa = poisa[i].split(":");
			type = sa[0];
			if (sa[1].contains(",")) {
				ids_array = sa[1].split(",");
			} else {
				ids_array = new String[] { sa[1] };
			}

			for (int j = 0; j < ids_array.length; j++) {
				Log.i(TAG, favorite_pois);
				Log.i(TAG, type + ":" + ids_array[j] + ",");
				// The trailing comma keeps id 1 from matching an entry such as site:12,.
				if (favorite_pois.contains(type + ":" + ids_array[j] + ",")) {
					if (pois_map.containsKey(type)) {
						StringBuffer sb = pois_map.get(type);
						sb.append(",").append(ids_array[j]);
					} else {
						pois_map.put(type, new StringBuffer(ids_array[j]));
					}
				}
			}
		}

		if (!pois_map.isEmpty()) {
			JSONObject holder = new JSONObject();
			set = pois_map.entrySet();
			for (Iterator<Map.Entry<String, StringBuffer>> it = set.iterator(); it
					.hasNext();) {
				Entry<String, StringBuffer> entry = it.next();
				String key = entry.getKey();
				// The page expects the key rest where the stored type is restaurant.
				if (key.equals("restaurant")) {
					key = "rest";
				}

				StringBuffer value = entry.getValue();
				sa = value.toString().split(",");

				JSONArray array = new JSONArray();
				for (int i = 0; i < sa.length; i++) {
					array.put(sa[i]);
				}
				try {
					holder.put(key, array);
				} catch (JSONException e) {
					Log.e(TAG, "json 写入出错",e);
				}
			}
			return holder.toString();
		}

		return json;
	}

	/**
	 * Same steps and output format as getFavorite, matched against the lowercased share list read
	 * by QueryTask.
	 */
	private String getShare(Map<String, StringBuffer> ids_map) {

		String json = "";
		if (ids_map.isEmpty()) {
			return json;
		}

		StringBuffer pois = new StringBuffer();
		Set<Map.Entry<String, StringBuffer>> set = ids_map.entrySet();
		for (Iterator<Map.Entry<String, StringBuffer>> it = set.iterator(); it
				.hasNext();) {
			Entry<String, StringBuffer> entry = it.next();
			if (pois.length() > 0) {
				pois.append(";").append(entry.getValue().toString());
			} else {
				pois.append(entry.getValue().toString());
			}
		}

		String share_pois = this.share_pois.toLowerCase();
		String[] poisa = pois.toString().split(";");
		String[] sa = null;
		String type = null;
		String[] ids_array = null;
		Map<String, StringBuffer> pois_map = new HashMap<String, StringBuffer>();

		for (int i = 0; i < poisa.length; i++) {
			sa = poisa[i].split(":");
			type = sa[0];
			if (sa[1].contains(",")) {
				ids_array = sa[1].split(",");
			} else {
				ids_array = new String[] { sa[1] };
			}

			for (int j = 0; j < ids_array.length; j++) {
				Log.i(TAG, share_pois);
				Log.i(TAG, type + ":" + ids_array[j] + ",");
				if (share_pois.contains(type + ":" + ids_array[j] + ",")) {
					if (pois_map.containsKey(type)) {
						StringBuffer sb = pois_map.get(type);
						sb.append(",").append(ids_array[j]);
					} else {
						pois_map.put(type, new StringBuffer(ids_array[j]));
					}
				}
			}
		}

		if (!pois_map.isEmpty()) {
			JSONObject holder = new JSONObject();
			set = pois_map.entrySet();
			for (Iterator<Map.Entry<String, StringBuffer>> it = set.iterator(); it
					.hasNext();) {
				Entry<String, StringBuffer> entry = it.next();
				String key = entry.getKey();
				if (key.equals("restaurant")) {
					key = "rest";
				}

				StringBuffer value = entry.getValue();
				sa = value.toString().split(",");

				JSONArray array = new JSONArray();
				for (int i = 0; i < sa.length; i++) {
					array.put(sa[i]);
				}
				try {
					holder.put(key, array);
				} catch (JSONException e) {
					Log.e(TAG, "json 写入出错",e);
				}
			}

			json = holder.toString();
		}

		return json;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from a POI screen opened with POI_REQUEST_CODE finishes this page as well.
		if (resultCode == Activity.RESULT_OK && POI_REQUEST_CODE == requestCode) {
			finish();
		}
	}

	/**
	 * Holds one overlay item per POI with a location. Each rebuild clears the items, resets focus,
	 * repopulates and fits the active map to the items' bounding box.
	 */
	private class PoiItemizedOverlay extends ItemizedOverlay<PoiOverlayItem>
			implements OverlayAdditions {
		private final List<PoiOverlayItem> over_items = new ArrayList<PoiOverlayItem>();

		public PoiItemizedOverlay(Drawable defaultMarker) {
			super(defaultMarker);
		}

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, false);
		}

		/**
		 * The flag is ignored; this always rebuilds from osmItems.
		 */
		public void updateOverlay(boolean flag) {
			updateOverlay(osmItems);
		}

		public void updateOverlay(List<PoiItem> updatePoiItems) {
			over_items.clear();
			// Bounds start inverted so the first POI sets them; nw keeps the largest latitude and
			// smallest longitude, se the reverse, in microdegrees. POIs at (25.0, 102.7) and
			// (25.1, 102.8) give nwLat 25100000, seLat 25000000, nwLng 102700000 and seLng
			// 102800000.
			int nwLat = Integer.MIN_VALUE, nwLng = Integer.MAX_VALUE, seLat = Integer.MAX_VALUE, seLng = Integer.MIN_VALUE;
			// A null list falls back to the current guide's own items.
			if (updatePoiItems == null) {
				for (int i = 0; i < poi_items.items.size(); i++) {
					PoiItem poi_item = poi_items.items.get(i);
					// A POI at exactly 0,0 counts as having no location and is left off the map.
					if (poi_item.lo != 0.0 || poi_item.la != 0.0) {
						nwLat = Math.max(nwLat, (int) (poi_item.la * 1e6));
						nwLng = Math.min(nwLng, (int) (poi_item.lo * 1e6));
						seLat = Math.min(seLat, (int) (poi_item.la * 1e6));
						seLng = Math.max(seLng, (int) (poi_item.lo * 1e6));
						GeoPoint point = new GeoPoint(
								(int) (poi_item.la * 1e6), (int) (poi_item.lo * 1e6));
						PoiOverlayItem item = new PoiOverlayItem(
								point,
								poi_item.type,
								String.valueOf(poi_item.id),
								poi_item,
								default_up_marker_map,
								default_down_marker_map,
								pin_marker,
								newFocusPoiOverlayItem);
						over_items.add(item);
					}
				}
			} else {
				for (int i = 0; i < updatePoiItems.size(); i++) {
					PoiItem poi_item = updatePoiItems.get(i);
					if (poi_item.lo != 0.0 || poi_item.la != 0.0) {
						nwLat = Math.max(nwLat, (int) (poi_item.la * 1e6));
						nwLng = Math.min(nwLng, (int) (poi_item.lo * 1e6));
						seLat = Math.min(seLat, (int) (poi_item.la * 1e6));
						seLng = Math.max(seLng, (int) (poi_item.lo * 1e6));
						GeoPoint point = new GeoPoint(
								(int) (poi_item.la * 1e6), (int) (poi_item.lo * 1e6));
						PoiOverlayItem item = new PoiOverlayItem(
								point,
								poi_item.type,
								String.valueOf(poi_item.id),
								poi_item,
								default_up_marker_map,
								default_down_marker_map,
								pin_marker,
								newFocusPoiOverlayItem);
						over_items.add(item);
					}
				}
			}
			// Focus is reset before populate, because indexes into the old items no longer apply.
			setLastFocusedIndex(-1);
			populate();
			if (isOsmMapView()) {
				if (over_items.size() > 0) {
					// Only a box with extent on both axes is fitted; a single POI, or none, zooms
					// to 14 instead.
					if (nwLat > seLat && seLng > nwLng) {
						osm_map_view.zoomToViewPort(nwLat / 1e6, seLat / 1e6,
								nwLng / 1e6, seLng / 1e6);
					} else {
						osm_map_view.zoomTo(14d);
					}
				} else {
					osm_map_view.zoomTo(14d);
				}
				osm_map_view.refresh();
			} else {
				// Centres a Google map on the box and zooms to 1.6 times its latitude span and 1.1
				// times its longitude span, unless onPause saved a view that onResume has not yet
				// restored. For the spans of 100000 above, that gives 160000 and 110000.
				if (map_center == null && map_zoom == -1) {
					GeoPoint center = new GeoPoint((nwLat + seLat) / 2,
							(nwLng + seLng) / 2);
					int spanLatDelta = (int) (Math.abs(nwLat - seLat) * 1.6);
					int spanLngDelta = (int) (Math.abs(seLng - nwLng) * 1.1);
					map_view.getController().animateTo(center);
					map_view.getController().zoomToSpan(spanLatDelta,
							spanLngDelta);
				}
			}
			if (pois.isEmpty()) {
				title_right_button.setVisibility(View.GONE);
			} else {
				title_right_button.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * populate reads items through createItem and size, both backed by over_items.
		 */
		protected PoiOverlayItem createItem(int i) {
			return over_items.get(i);
		}

		public int size() {
			return over_items.size();
		}

		public boolean onTap(GeoPoint p, MapView mapView) {
			return super.onTap(p, mapView);
		}

		/**
		 * Pin items swallow the tap. Tapping the already raised item does nothing here; any other
		 * item is focused, which runs poiOverlayOnFocusChangeListener.
		 */
		protected boolean onTap(int index) {
			PoiOverlayItem item = over_items.get(index);
			Log.i(TAG, item.getTitle());
			if (item.getTitle().equals("pin")) {
				return true;
			}
			if (newFocusPoiOverlayItem != null
					&& newFocusPoiOverlayItem.isMemoryAddressEquals(item)
					&& poiOverlayOnFocusChangeListener != null) {
			} else {
				setFocus(item);
			}
			return true;
		}

		@Override
		public boolean onTap2(int index) {
			Log.i(TAG, "onTap2");
			if (index < 0) {
				pop_view.setVisibility(View.GONE);
			} else {
				PoiOverlayItem item = over_items.get(index);
				PoiItem poi_item = item.poi_item;
				PopViewHolder holder = (PopViewHolder) pop_view.getTag();
				if (holder == null) {
					holder = new PopViewHolder(pop_view, arrowClickListener,
							poi_quota, applicationContext, imageDownloader);
					pop_view.setTag(holder);
				}
				holder.handle(poi_item);
				pop_view.setVisibility(View.VISIBLE);
				osm_map_view.setPopViewPos(item.getPoint()
						.getLatitudeE6() / 1E6d, item.getPoint()
						.getLongitudeE6() / 1E6d, -(int)(55.0f * ysApplication.density), -(int)(150.0f * ysApplication.density));
			}
			return true;
		}

		@Override
		public int getFullItemSize() {
			return over_items.size();
		}

		@Override
		public PoiOverlayItem getItemInFull(int idx) {
			return over_items.get(idx);
		}

	}

	/**
	 * The pop-up's arrow view carries its PoiItem as its tag.
	 */
	private final View.OnClickListener arrowClickListener
			= new View.OnClickListener() {
		public void onClick(View v) {
			final PoiItem item = (PoiItem) v.getTag();

			enterPoiActivity(item);
		}
	};

	/**
	 * Opened with POI_REQUEST_CODE, so an OK result from the POI screen finishes this page.
	 */
	private void enterPoiActivity(PoiItem item) {
		final Intent intent = new Intent(applicationContext, PoiActivity.class);
		intent.putExtra("poi_id", item.id);
		intent.putExtra("poi_type", item.type);
		intent.putExtra("has_home", true);
		intent.putExtra(KEY_CITY_NAME, city_name);
		startActivityForResult(intent, POI_REQUEST_CODE);
	}

	/**
	 * Joins the ids_map values with ; into one string such as site:1,2;rest:5 and sends it to
	 * poi_quota.request; the outcome is not used and the joined string is returned. An empty map
	 * would leave sb_pois null.
	 */
	private class PoiQuotaTask extends YSTask {
		protected Object doInBackground(Object... params) {
			Map<String, StringBuffer> ids_map = (Map<String, StringBuffer>) params[0];
			StringBuffer sb_pois = null;
			Set<Map.Entry<String, StringBuffer>> set = ids_map.entrySet();
			for (Iterator<Map.Entry<String, StringBuffer>> it = set.iterator(); it
					.hasNext();) {
				Entry<String, StringBuffer> entry = it.next();
				StringBuffer sb = entry.getValue();
				if (sb_pois == null) {
					sb_pois = new StringBuffer(sb.toString());
				} else {
					sb_pois.append(";").append(sb.toString());
				}
			}
			if (!poi_quota.request(sb_pois.toString())) {
			}
			return sb_pois.toString();
		}
	}

	/**
	 * Google path. A null focus hides the pop-up and lowers the raised item. Focusing the item
	 * that is already raised toggles it off, and pin items are ignored.
	 */
	private final ItemizedOverlay.OnFocusChangeListener poiOverlayOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {

		@SuppressWarnings("rawtypes")
		public void onFocusChanged(ItemizedOverlay overlay,
				OverlayItem newFocus) {
			if (newFocus == null) {
				google_pop_view.setVisibility(View.GONE);
				if (newFocusPoiOverlayItem != null) {
					newFocusPoiOverlayItem.down();
					newFocusPoiOverlayItem = null;
				}
				return;
			}
			if (newFocus instanceof PoiOverlayItem) {
				final PoiOverlayItem new_focus_item = (PoiOverlayItem) newFocus;
				if (new_focus_item
						.isMemoryAddressEquals(newFocusPoiOverlayItem)) {
					pop_view.setVisibility(View.GONE);
					if (newFocusPoiOverlayItem != null) {
						newFocusPoiOverlayItem.down();
						newFocusPoiOverlayItem = null;
					}
					return;
				}
				if (new_focus_item.getTitle().equals("pin")) {
					return;
				}

				// Any other item becomes the raised item, and its pop-up is filled through a
				// PopViewHolder cached in the view's tag.
				newFocusPoiOverlayItem = new_focus_item;
				final PoiItem item = new_focus_item.poi_item;
				PopViewHolder holder = (PopViewHolder) google_pop_view
						.getTag();
				if (holder == null) {
					holder = new PopViewHolder(google_pop_view,
							arrowClickListener, poi_quota, applicationContext, imageDownloader);
					google_pop_view.setTag(holder);
				}
				holder.handle(item);

				final MapView.LayoutParams layoutParams;
				layoutParams = (MapView.LayoutParams) google_pop_view
						.getLayoutParams();
				layoutParams.point = newFocus.getPoint();

				// Shifts the pop-up left by 49 density pixels and up by pin_top plus 3; at density
				// 1.5, x is -(69 + 4.5) = -73.5, truncated to -73.
				layoutParams.x = (int) (-(46 * ysApplication.density)
						- 3 * ysApplication.density);
				layoutParams.y = (int) (-pin_top - 3 * ysApplication.density);
				// The map animates to the point, and popviewMovetoCenterWorker runs when that
				// animation ends.
				map_view.getController().animateTo(layoutParams.point,
						popviewMovetoCenterWorker);
				google_pop_view.setVisibility(View.VISIBLE);
				if (new_focus_item != null) {
					new_focus_item.up();
				}
				map_view.updateViewLayout(google_pop_view, layoutParams);
			}
		}
	};

	/**
	 * Scrolls the map 93 density pixels along x after the animation; at density 1.5 that is 139
	 * pixels.
	 */
	private final Runnable popviewMovetoCenterWorker = new Runnable() {
		public void run() {
			final MapController controller = map_view.getController();
			controller.scrollBy((int) (93 * ysApplication.density), 0);
		}
	};

	private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * Keyed by the type part of each filter entry, filled in onCreate and handed to every overlay
	 * item.
	 */
	private final HashMap<String, Drawable> default_up_marker_map = new HashMap<String, Drawable>();
	private final HashMap<String, Drawable> default_down_marker_map = new HashMap<String, Drawable>();

	/**
	 * Hides the switch button and shows the map-choice dialog from createDialog.
	 */
	protected final View.OnClickListener switchMapButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch_osm_button.setVisibility(View.GONE);
			final Dialog dialog = createDialog();
			dialog.show();

		}
	};
	/**
	 * Let onResume rebuild the map only on the first resume or when osmPrime changed since the
	 * last one.
	 */
	private boolean firstTime = true;
	private boolean prev_osm = false;
	/**
	 * -1 and null mean no Google map view is saved; onPause sets these values and onResume uses
	 * them once, then resets them.
	 */
	private int map_zoom = -1;
	private GeoPoint map_center;
}
