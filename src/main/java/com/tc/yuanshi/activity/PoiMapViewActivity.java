/*
 * Shows points of interest of the types passed in the intent on a map, using either a Google map
 * view or an OSM view. onCreate loads the matching POI items for the city and builds per-type up
 * and down marker drawables. It then creates PoiItemizedOverlay, which rebuilds its items from
 * poi_items on every updateOverlay call and recenters the map on their bounding box. The locate
 * button's Boolean tag is shared state read by every handler: true shows the locate icon and
 * leaves the user out of the overlay. False shows the navigate icon and adds a "pin" item at the
 * latest fix. Location updates arrive between onResume and onPause, and focus changes raise one
 * marker and move a popup to it.
 */
package com.tc.yuanshi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tc.yuanshi.EnhancedMapView;
import com.tc.yuanshi.YSBaseMapActivity;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.data.item.PoiItems;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PoiMapViewActivity extends YSBaseMapActivity {
	/**
	 * Intent extra holding comma-separated type ids; it must be present, since onCreate calls
	 * replaceAll on it and a missing extra throws NullPointerException.
	 */
	public static final String KEY_TYPE_IDS = "type_ids";
	private final static String TAG = PoiMapViewActivity.class.getSimpleName();
	private String type_ids;
	private PoiItems poi_items;
	private String[] guide_filter_type_array;
	/**
	 * Anchor offsets of a down marker, used by the focus listener to place the Google popup beside
	 * the focused point.
	 */
	private int pin_left, pin_top;

	@Override
	protected void createGoogleMapView() {
		map_view = new EnhancedMapView(this, getResources().getString(R.string.map_key));

		map_view.setClickable(true);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		map_view.setLayoutParams(rlp);
		map_view.init();
		map_view.setOnTouchListener(mapViewTouchListener);
		map_view.setOnZoomChangeListener(new EnhancedMapView.OnZoomChangeListener() {

			@Override
			public void onZoomChange(MapView view, int newZoom, int oldZoom) {

			}
		});
		map_view.setOnPanChangeListener(new EnhancedMapView.OnPanChangeListener() {

			@Override
			public void onPanChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter) {
				// Panning resets the tag to true and restores the locate icon but does not rebuild
				// the overlay, so a drawn pin stays until the next updateOverlay.
				boolean locate = (Boolean) locate_button.getTag();
				if (!locate) {
					locate_button.setTag(true);
					locate_button.setBackgroundResource(R.drawable.locate);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		popview_type = 1;
		pop_view_width = 200;
		pop_view_height = 70;

		Intent intent = getIntent();
		type_ids = intent.getStringExtra(KEY_TYPE_IDS);
		poi_items = new PoiItems(ysApplication, applicationContext, getString(R.string.guide));
		// Turns the extra into the filter string for initItems, e.g. "Site,Food" becomes
		// "site;food".
		String pois = type_ids.replaceAll(",", ";").toLowerCase();
		poi_items.initItems(ysApplication, city_id, pois);
		// Items are initialised with the type filter before the query; updateOverlay later reads
		// the results from poi_items.items.
		poi_items.queryItems(ysApplication, city_id);

		guide_filter_type_array = getResources().getStringArray(R.array.guide_filter_type_array);

		setContentView(R.layout.mapview_activity);

		map_view_layout = (RelativeLayout) findViewById(R.id.map_view_layout);
		map_view_placeholder = (FrameLayout) findViewById(R.id.mapview_placeholder);
		switch_osm_button = (TextView) findViewById(R.id.switch_osm_button);
		switch_osm_button.setOnClickListener(switchMapButtonClickListener);

		String defPackage = getPackageName();
		// Entry 0 of the filter array is skipped. Each other entry's text before the first ':' is
		// the type key, e.g. "Site:..." gives drawables "poi_site_d" and "poi_site_u". A missing
		// drawable gives identifier 0, and getDrawable then throws Resources.NotFoundException.
		for (int i = 1; i < guide_filter_type_array.length; i++) {
			String type = guide_filter_type_array[i].split(":")[0];

			String icon_d = String.format("poi_%1$s_d", type).toLowerCase();
			Drawable d_d = getResources().getDrawable(getResources().getIdentifier(icon_d, "drawable", defPackage));
			int markerWidth = d_d.getIntrinsicWidth();
			int markerHeight = d_d.getIntrinsicHeight();
			// Example: a 78x70 down marker gives pin_left 27, pin_d_bottom 5 and pin_top 65. Its
			// bounds become (-27, -65, 51, 5), so the map point sits 27 px from the left and 5 px
			// above the bottom.
			int pin_left = markerWidth * 27 / 78;
			int pin_d_bottom = markerHeight * 5 / 70;
			pin_top = markerHeight - pin_d_bottom;
			// The field keeps only the values from the last loop pass.
			this.pin_left = pin_left;
			d_d.setBounds(-pin_left, -markerHeight + pin_d_bottom, markerWidth - pin_left, pin_d_bottom);
			default_down_marker_map.put(type, d_d);

			String icon_u = String.format("poi_%1$s_u", type).toLowerCase();
			Drawable d_u = getResources().getDrawable(getResources().getIdentifier(icon_u, "drawable", defPackage));
			markerWidth = d_u.getIntrinsicWidth();
			markerHeight = d_u.getIntrinsicHeight();
			// The up marker reuses the down marker's horizontal offset but has its own bottom
			// ratio; a 74 px high icon gets bottom 2 and top -72.
			int pin_u_bottom = markerHeight * 2 / 74;
			d_u.setBounds(-pin_left, -markerHeight + pin_u_bottom, markerWidth - pin_left, pin_u_bottom);
			default_up_marker_map.put(type, d_u);
		}

		pin_marker = getResources().getDrawable(R.drawable.pin);
		int markerWidth = pin_marker.getIntrinsicWidth();
		int markerHeight = pin_marker.getIntrinsicHeight();
		// The pin's anchor sits 28/36 of its width from the left and 11/49 of its height above
		// its bottom, at any density.
		int pin_left = markerWidth * 28 / 36;
		int pin_bottom = markerHeight * 11 / 49;
		// Example: a 36x49 pin gives bounds (-28, -38, 8, 11). This local pin_left leaves the
		// field unchanged.
		pin_marker.setBounds(-pin_left, -markerHeight + pin_bottom, markerWidth - pin_left, pin_bottom);

		// The "Site" down drawable serves as the overlay's default marker.
		poi_overlay = new PoiItemizedOverlay(default_down_marker_map.get("Site"));
		((PoiItemizedOverlay) poi_overlay).setOnFocusChangeListener(poiOverlayOnFocusChangeListener);

		loadPref(getApplicationContext(), city_id);

		createGoogleOrOsmMapIfNeeded(pop_view_width, pop_view_height, true);

		// create location button
		locate_button = (ImageView) findViewById(R.id.locate_button);
		// Starts in locate mode, so the first overlay build has no user pin.
		locate_button.setTag(true);
		locate_button.setOnClickListener(mapClickListener);
		createGps();
	}

	@Override
	protected void initActionBar() {
	}

	/**
	 * Cached in the pop view's tag, so the name view is looked up once per pop view.
	 */
	private class PopViewHolder {
		public TextView name;

		public PopViewHolder(View pop_view) {
			name = (TextView) pop_view.findViewById(R.id.name);
		}

		public void handle(PoiItem item) {
			name.setText(item.getSLName());
		}
	}

	/**
	 * Returns false so the map still receives the gesture after the tag reset.
	 */
	private final View.OnTouchListener mapViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean locate = (Boolean) locate_button.getTag();
			if (!locate) {
				locate_button.setTag(true);
				locate_button.setBackgroundResource(R.drawable.locate);
			}
			return false;
		}
	};

	/**
	 * The currently raised marker; it is handed to every PoiOverlayItem created on rebuild.
	 */
	protected PoiOverlayItem newFocusPoiOverlayItem;
	public Handler handler = new Handler();
	/**
	 * -1 and null mean no saved Google camera. Once onPause stores them, updateOverlay no longer
	 * recenters or rezooms the Google map.
	 */
	private int map_zoom = -1;
	private GeoPoint map_center;
	/**
	 * ROTATE_MAP 0 resets rotation; values 1 or 2 select map position 1 and any other value
	 * selects 0. The OSM layers are then refreshed.
	 */
	public void updateApplicationModeSettings() {
		int currentMapRotation = settings.ROTATE_MAP.get();
		if (currentMapRotation == 0) {
			osm_map_view.map_view.setRotate(0);
		}
		int currentMode = settings.ROTATE_MAP.get();
		osm_map_view.map_view.setMapPosition(currentMode == 1
				|| currentMode == 2 ? 1
				: 0);
		osm_map_view.map_view.updateLayers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startGps();
		// Rebuilt on each resume so the current items and any fix taken by startGps are drawn.
		poi_overlay.updateOverlay(false);

		// focus the first poi shortly after the map is shown
		timer.schedule(new tapPoiTask(), 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopGps();
		if(isGoogleMapView()) {
			// Keeps the user's Google camera so that later rebuilds leave it alone.
			map_zoom = map_view.getZoomLevel();
			map_center = map_view.getMapCenter();
		}
	}

	/**
	 * Serves over_items to ItemizedOverlay through createItem and size. populate must follow any
	 * change to the list.
	 */
	private class PoiItemizedOverlay extends ItemizedOverlay<PoiOverlayItem> implements OverlayAdditions {

		private final List<PoiOverlayItem> over_items = new ArrayList<PoiOverlayItem>();

		public PoiItemizedOverlay(Drawable defaultMarker) {
			super(defaultMarker);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Passing false for shadow on every call means no marker shadow is drawn.
			super.draw(canvas, mapView, false);
		}

		public void updateOverlay(boolean useCached) {
			over_items.clear();
			// Sentinels let the first point set all four bounds. With no items and no pin,
			// MIN_VALUE plus MAX_VALUE is -1, which halves to 0, so the center lands at latitude
			// 0, longitude 0.
			int nwLat = Integer.MIN_VALUE, nwLng = Integer.MAX_VALUE, seLat = Integer.MAX_VALUE, seLng = Integer.MIN_VALUE;
			for (int i = 0; i < poi_items.items.size(); i++) {
				PoiItem poi_item = poi_items.items.get(i);
				// Coordinates become microdegrees, truncated toward zero. Example: items at (25.0,
				// 102.7) and (25.1, 102.8) center the map at (25050000, 102750000).
				nwLat = Math.max(nwLat, (int) (poi_item.la * 1E6));
				nwLng = Math.min(nwLng, (int) (poi_item.lo * 1E6));
				seLat = Math.min(seLat, (int) (poi_item.la * 1E6));
				seLng = Math.max(seLng, (int) (poi_item.lo * 1E6));

				GeoPoint point = new GeoPoint((int) (poi_item.la * 1E6), (int) (poi_item.lo * 1E6));
				PoiOverlayItem item = new PoiOverlayItem(point, poi_item.type, String.valueOf(poi_item.id), poi_item,
						default_up_marker_map, default_down_marker_map, pin_marker, newFocusPoiOverlayItem);
				over_items.add(item);
			}

			boolean locate = (Boolean) locate_button.getTag();
			// The user point is added only in navigate mode with a fix. Its title is "pin" and it
			// has no PoiItem, so taps and focus skip it.
			if (!locate && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
				nwLat = Math.max(nwLat, (int) (latitude * 1E6));
				nwLng = Math.min(nwLng, (int) (longitude * 1E6));
				seLat = Math.min(seLat, (int) (latitude * 1E6));
				seLng = Math.max(seLng, (int) (longitude * 1E6));
				GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
				PoiOverlayItem item = new PoiOverlayItem(point, "pin", String.valueOf(0), null, default_up_marker_map,
						default_down_marker_map, pin_marker, newFocusPoiOverlayItem);
				over_items.add(item);
			}
			// Clears the old focus index before populate, since the item indexes change on each
			// rebuild.
			setLastFocusedIndex(-1);
			populate();
			// The OSM branch recenters and zooms to 14 on every rebuild, taking degrees. The
			// Google branch uses microdegree GeoPoints and moves only before a camera was saved.
			if(isOsmMapView()) {
				osm_map_view.map_view.setLatLon((nwLat + seLat) / 2 / 1E6, (nwLng + seLng) / 2 / 1E6);
				osm_map_view.zoomTo(14.0);
				osm_map_view.refresh();
			}else{
				if(map_center==null && map_zoom == -1) {
					GeoPoint center = new GeoPoint((nwLat + seLat) / 2, (nwLng + seLng) / 2);
					map_view.getController().animateTo(center);
					map_view.getController().setZoom(14);
				}
			}
		}

		@Override
		protected PoiOverlayItem createItem(int position) {
			return over_items.get(position);
		}

		@Override
		public int size() {
			return over_items.size();
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			return super.onTap(p, mapView);
		}

		@Override
		protected boolean onTap(int position) {
			// Taps on the "pin" item are consumed without a focus change. Tapping the item that is
			// already raised skips setFocus.
			PoiOverlayItem item = over_items.get(position);
			Log.i(TAG, item.getTitle());
			if (!item.getTitle().equals("pin")) {
				if (newFocusPoiOverlayItem == null || !newFocusPoiOverlayItem.isMemoryAddressEquals(item)
						|| poiOverlayOnFocusChangeListener == null) {
					setFocus(item);
				}
			}

			return true;
		}

		@Override
		public boolean onTap2(int position) {
			if (position < 0) {
				pop_view.setVisibility(View.GONE);
			} else {
				PoiOverlayItem item = over_items.get(position);
				PoiItem poiItem = item.poi_item;
				PopViewHolder popViewHolder = (PopViewHolder) pop_view.getTag();
				if (popViewHolder == null) {
					popViewHolder = new PopViewHolder(pop_view);
					pop_view.setTag(popViewHolder);
				}
				popViewHolder.handle(poiItem);
				pop_view.setVisibility(View.VISIBLE);

				osm_map_view.setPopViewPos(item.getPoint().getLatitudeE6()/1e6, item.getPoint().getLongitudeE6()/1e6,
						(int)(-110*ysApplication.density), (int)(-120*ysApplication.density));
			}
			return true;
		}

		@Override
		public int getFullItemSize() {
			return 1;
		}

		@Override
		public PoiOverlayItem getItemInFull(int index) {
			return over_items.get(index);
		}
	};

	/**
	 * A null focus hides the popup and lowers the raised marker. Refocusing the raised item does
	 * the same, acting as a toggle. Any other non-pin item lowers the old marker, raises the new
	 * one, fills the popup, anchors it at the point and animates the map there.
	 */
	private final ItemizedOverlay.OnFocusChangeListener poiOverlayOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
		@Override
		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
			if (newFocus == null) {
				google_pop_view.setVisibility(View.GONE);

				if (newFocusPoiOverlayItem != null) {
					newFocusPoiOverlayItem.down();
					newFocusPoiOverlayItem = null;
				}
			} else if (newFocus instanceof PoiOverlayItem) {
				PoiOverlayItem new_focus_item = (PoiOverlayItem) newFocus;
				if (new_focus_item.isMemoryAddressEquals(newFocusPoiOverlayItem)) {
					google_pop_view.setVisibility(View.GONE);

					if (newFocusPoiOverlayItem != null) {
						newFocusPoiOverlayItem.down();
						newFocusPoiOverlayItem = null;
					}
				} else if (!new_focus_item.getTitle().equals("pin")) {
					if (newFocusPoiOverlayItem != null)
						newFocusPoiOverlayItem.down();
					newFocusPoiOverlayItem = new_focus_item;
					PoiItem item = new_focus_item.poi_item;
					PopViewHolder popViewHolder = (PopViewHolder) google_pop_view.getTag();
					if (popViewHolder == null) {
						popViewHolder = new PopViewHolder(google_pop_view);
						google_pop_view.setTag(popViewHolder);
					}

					popViewHolder.handle(item);

					MapView.LayoutParams layoutParams = (MapView.LayoutParams) google_pop_view.getLayoutParams();
					layoutParams.point = newFocus.getPoint();
					// -pin_left >> 1 halves toward negative infinity. With pin_left 27 at density
					// 1.5 this gives -14 + 12 = -2 px. y = -pin_top lifts the popup to the
					// marker's top, e.g. -65.
					layoutParams.x = (int) ((-pin_left >> 1) + 8 * ysApplication.density);
					layoutParams.y = -pin_top;
					map_view.getController().animateTo(layoutParams.point);
					google_pop_view.setVisibility(View.VISIBLE);

					if (new_focus_item != null)
						new_focus_item.up();
					map_view.updateViewLayout(google_pop_view, layoutParams);
				}
			}
		}
	};

	private final View.OnClickListener switchMapButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both buttons are hidden before the switch dialog opens.
			locate_button.setVisibility(View.GONE);
			switch_osm_button.setVisibility(View.GONE);
			createDialog().show();
		}
	};

	private final View.OnClickListener mapClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.locate_button:
				boolean locate = (Boolean) v.getTag();
				// Entering navigate mode needs an enabled provider. On OSM, a known fix outside
				// the viewport shows the outrage alert and stays in locate mode. Leaving navigate
				// mode needs no checks.
				if (locate) {
					if (!isGPSEnabled && !isNetworkEnabled) {
						showSettingsAlert();
					} else {
						if (isOsmMapView() && !Double.isNaN(longitude) && !Double.isNaN(latitude) && !osm_map_view.viewPortContains(latitude, longitude)) {
							showGpsOutrageAlert();
						} else {
							locate_button.setTag(false);
							updateLocate();
						}
					}

				} else {
					locate_button.setTag(true);
					updateLocate();
				}

				break;
			}
		}
	};

	/**
	 * The icon reflects the tag, and the rebuild adds or removes the user pin to match.
	 */
	private void updateLocate() {
		boolean locate = (Boolean) locate_button.getTag();
		if (locate) {
			locate_button.setBackgroundResource(R.drawable.locate);
		} else {
			locate_button.setBackgroundResource(R.drawable.navigate);
		}
		poi_overlay.updateOverlay(false);
	}

	// gps stuff
	private static final long MIN_TIME_BW_UPDATES = 60000;
	/* 60 * 1 seconds */
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
	/**
	 * Set by createGps in onCreate, which runs before onResume calls startGps, since startGps uses
	 * it without a null check first.
	 */
	protected LocationManager locationManager;
	boolean canGetLocation = false;
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				
				if(isOsmMapView()) {
					osm_map_view.map_view.setLocation(location);
				}
				boolean locate = (Boolean) locate_button.getTag();
				if (!locate) {
					poi_overlay.updateOverlay(false);
				}
			}
		}
	};

	/**
	 * NaN means no fix yet; every reader checks with Double.isNaN.
	 */
	private double latitude = Double.NaN;;
	private double longitude = Double.NaN;

	public void showGpsOutrageAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.gps_outrage));
		alertDialog.setMessage(getString(R.string.gps_outrage_body));
		alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * The positive button opens the system location source settings; cancel just closes the
	 * dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.gps_settings));
		alertDialog.setMessage(getString(R.string.gps_menu));
		alertDialog.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				PoiMapViewActivity.this.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Called from onPause so no updates arrive while the activity is paused.
	 */
	private void stopGps() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}

	}

	/**
	 * Network is registered first. GPS is registered only if the network gave no last known
	 * location, e.g. a cached network fix means GPS is never requested. With both providers
	 * disabled nothing is registered and the previous coordinates stay.
	 */
	private void startGps() {
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (isGPSEnabled || isNetworkEnabled) {
			this.canGetLocation = false;
			Location location = null;
			if (isNetworkEnabled) {

				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
				Log.d("Network", "Network");
				if (locationManager != null) {
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			if (isGPSEnabled) {
				if (location == null) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
					Log.d("GPS Enabled", "GPS Enabled");
					if (locationManager != null) {
						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}
			}
			if (location != null) {

				latitude = location.getLatitude();

				longitude = location.getLongitude();
			}
		}
	}

	private void createGps() {
		locationManager = (LocationManager) applicationContext.getSystemService(LOCATION_SERVICE);
	}

	/**
	 * Keyed by the type text from the filter array, e.g. "Site", and shared by every
	 * PoiOverlayItem.
	 */
	private final HashMap<String, Drawable> default_up_marker_map = new HashMap<String, Drawable>();
	private final HashMap<String, Drawable> default_down_marker_map = new HashMap<String, Drawable>();
	private Drawable pin_marker;

	/**
	 * Runs on the Timer thread and posts to handler, created on the main thread with the activity,
	 * so views are touched only on the UI thread. Index 0 is the first POI, or the pin when only
	 * the pin is present.
	 */
	class tapPoiTask extends TimerTask {
		@Override
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					if(isOsmMapView()) {
						poi_overlay.onTap2(0);
					}else{
						((PoiItemizedOverlay) poi_overlay).setFocus(((PoiItemizedOverlay) poi_overlay).getItem(0));
					}
				}
			});
		}
	}

	/**
	 * One timer serves the activity; each resume schedules another tapPoiTask on it.
	 */
	Timer timer = new Timer();

}
