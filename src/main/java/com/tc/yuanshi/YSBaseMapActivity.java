/*
 * Abstract base for map screens that shows either a Google MapView or an offline OSM map view
 * inside one placeholder frame, swapping them with a fade. The choice is kept per city in shared
 * preferences. onCreate fills app-wide caches on the shared YSApplication and creates the storage
 * directories. onResume reloads the city and its saved choice, then calls updateMap on the first
 * resume or when the choice changed; onPause pauses the OSM view. Subclasses must assign
 * map_view_placeholder and poi_overlay, and switch_osm_button to enable the map switch, before
 * updateMap runs. They also supply createGoogleMapView and initActionBar; setContentView calls
 * initActionBar and then sets the title.
 */
package com.tc.yuanshi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.yuanshi.activity.OverlayAdditions;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordUtil;
import com.tc.yuanshi.utils.OsmFileMgr;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import net.osmand.plus.OsmandApplication;
import net.osmand.plus.OsmandSettings;
import net.osmand.plus.views.OsmMapView;

/**
 * createGoogleMapView must leave map_view non-null, because createGoogleOrOsmMapIfNeeded adds it
 * to the placeholder and touches its overlays right after the call.
 */
public abstract class YSBaseMapActivity extends MapActivity {
	public Context applicationContext;
	/**
	 * Taken from the OsmandApplication in onCreate.
	 */
	protected OsmandSettings settings = null;
	/**
	 * True means the offline OSM map is chosen. loadPref sets it for the current city, the switch
	 * dialog changes it, and updateMap saves it.
	 */
	protected boolean osmPrime = false;
	/**
	 * Pop view size in dp; it is scaled by ysApplication.density when the view is created, so at
	 * density 1.5 the 280 x 105 becomes 420 x 157 px (157.5 truncated by the int cast).
	 */
	protected int pop_view_width = 280;
	protected int pop_view_height = 105;
	
	protected EnhancedMapView map_view;
	protected OsmMapView osm_map_view;
	protected RelativeLayout map_view_layout;
	protected FrameLayout map_view_placeholder;
	protected View google_pop_view, pop_view;
	protected ImageView locate_button, search_button;
	protected TextView switch_osm_button; 	
	protected View onlineCheck;
	protected View offlineCheck;
	protected Dialog dialog;
	protected OsmFileMgr fileMgr;
	protected OverlayAdditions poi_overlay;
	
	/**
	 * Re-read from CityDownloadUtil in both onCreate and onResume. It names the preference key and
	 * the city's OSM data directory.
	 */
	public String city_id, prev_city_id;
	public String title;
	public static final String KEY_TITLE = "title";
	protected static final String OSM_PRIME = "OSM_PRIME";
	protected static final String MAP_PREF = "MAP_PREF";
	public YSApplication ysApplication;
	public static final int ACTIVITY_DIALOG_ID = 10000;
	
	/**
	 * Forces updateMap on the first onResume even when the saved choice equals prev_osm's default
	 * of false.
	 */
	private boolean firstTime = true;
	/**
	 * The osmPrime value seen at the end of the last onResume, compared on the next resume to
	 * decide whether the views must be swapped.
	 */
	private boolean prev_osm = false;
	
	protected boolean isFirstTime() {
		return firstTime;
	}
	
	protected void setFirstTime(boolean firsttime) {
		firstTime = firsttime;
	}
	
	/**
	 * The key holds the city, e.g. city "12" reads "OSM_PRIME_12"; an unknown city defaults to
	 * false, the online map. A null city concatenates to "OSM_PRIME_null".
	 */
	protected void loadPref(Context context, String city) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(MAP_PREF, Context.MODE_PRIVATE);
		osmPrime = sharedPreferences.getBoolean(OSM_PRIME + "_" + city, false);
	}
	
	protected void savePref(Context context, String city) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(MAP_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(OSM_PRIME + "_" + city, osmPrime);	
		// commit writes synchronously, so a following loadPref in another activity sees the new
		// value.
		editor.commit();
	}	
	
	/**
	 * Needs switch_osm_button to be non-null, which holds on the paths that reach it from
	 * onResume.
	 */
	protected void refreshOsmButton() {
		if (osmPrime) {
			switch_osm_button.setText(R.string.offline_map);
		} else {
			switch_osm_button.setText(R.string.online_map);
		}		
	}
	
	/**
	 * Makes sure the view for the current mode exists, fades the placeholder out over 250 ms, and
	 * then, after the same delay, replaces its children with that view and fades back in. It then
	 * saves the choice, refreshes the overlay and relabels the button.
	 */
	protected void updateMap() {
		if (!osmPrime) {
			createGoogleOrOsmMapIfNeeded(pop_view_width, pop_view_height);
			// Pauses the OSM view when switching to Google, so it does not keep running while
			// hidden.
			if (osm_map_view != null) {
				osm_map_view.onPause();						
			}			
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(250);
			// The swap is delayed by exactly the fade-out duration, so the old map stays on screen
			// until it has fully faded. clearAnimation then ends the fade-out before the fade-in
			// starts.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					map_view_placeholder.clearAnimation();
					// createGoogleOrOsmMapIfNeeded may already have added a new view directly.
					// Removing all children leaves the placeholder with the single chosen map,
					// while the other view stays in its field and can be re-added later.
					map_view_placeholder.removeAllViews();
					map_view_placeholder.addView(map_view);				
					Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setDuration(250);
					map_view_placeholder.startAnimation(fadeIn);
				}
			}, fadeOut.getDuration());
			map_view_placeholder.startAnimation(fadeOut);			
		} else {
			createGoogleOrOsmMapIfNeeded(pop_view_width, pop_view_height);
			// Resumes the OSM view that the Google branch paused.
			if (osm_map_view != null) {
				osm_map_view.onResume();
			}
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(250);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					map_view_placeholder.clearAnimation();
					map_view_placeholder.removeAllViews();
					map_view_placeholder.addView(osm_map_view);			
					Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setDuration(250);
					map_view_placeholder.startAnimation(fadeIn);
				}
			}, fadeOut.getDuration());
			map_view_placeholder.startAnimation(fadeOut);
			// Moves the OSM map to the city's viewport once it is shown.
			prepareOsmMap();						
		}
		// Stored under the current city, so the next onResume's loadPref restores this mode.
		savePref(getApplicationContext(), city_id);
		// poi_overlay is attached to both map views when they are created, so it is refreshed
		// after every switch.
		poi_overlay.updateOverlay(false);
		refreshOsmButton();
	}
	
	/**
	 * Informational alert only; its single button just cancels it.
	 */
	protected void showGpsOutrageAlert() {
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
	 * Builds the online/offline choice panel on every call, so its check mark follows the current
	 * osmPrime. It stores the dialog in the field that switchMapListener dismisses, so the panel
	 * must come from here for that dismissal to close it.
	 */
	protected Dialog createDialog() {
		dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		Window window = dialog.getWindow();
		  window.setGravity(Gravity.CENTER);
		  // Spans the full width and wraps its height, centred on screen.
		  window.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.osm_switch_panel);
		   
		onlineCheck = dialog.findViewById(R.id.online);
		onlineCheck.setOnClickListener(switchMapListener);
		offlineCheck = dialog.findViewById(R.id.offline);
		offlineCheck.setOnClickListener(switchMapListener);		
		
	    
	    View checkOnline = dialog.findViewById(R.id.check_image_online);
	    View checkOffline = dialog.findViewById(R.id.check_image_offline);
	    
	    if (osmPrime) {
	    	checkOnline.setVisibility(View.GONE);
	    	checkOffline.setVisibility(View.VISIBLE);
	    } else {
	    	checkOnline.setVisibility(View.VISIBLE);
	    	checkOffline.setVisibility(View.GONE);
	    }
		
		return dialog;		
	}
	
	/**
	 * True only when <YS root><city_id>/osm exists and is a directory. For example, a root of
	 * "/sdcard/ys/" and city "5" checks "/sdcard/ys/5/osm". The root is concatenated directly, so
	 * it must end with a separator.
	 */
	protected boolean OsmMapInstalled() {
		String osmPath = ysApplication.getYSRootPath() + city_id + File.separator + "osm";
		File osmFilePath = new File(osmPath);
		return osmFilePath.exists() && osmFilePath.isDirectory();		
	}	
	
	/**
	 * Remembers the last value passed, so that the two-argument overload reuses it. It only
	 * reaches the OSM view at creation time.
	 */
	protected boolean filterByDistance = true;
	protected void createGoogleOrOsmMapIfNeeded(int popWidth, int popHeight) {
		createGoogleOrOsmMapIfNeeded(popWidth, popHeight, filterByDistance);
	}
	
	/**
	 * Lazily creates at most one view of each kind: the OSM view when its data is installed and
	 * chosen, otherwise the Google view. A later call for an existing view changes nothing on it,
	 * so new popWidth or filterByDistance values only update the field.
	 */
	protected void createGoogleOrOsmMapIfNeeded(int popWidth, int popHeight, boolean filterByDistance) {
		this.filterByDistance = filterByDistance;
		if (OsmMapInstalled() && osmPrime) {
			Log.i("xxxxxx", "create osm_map_view");
			if (osm_map_view == null) {
				osm_map_view = new OsmMapView(this);
				osm_map_view.onCreate();
				fileMgr = new OsmFileMgr();									
				// Added directly here; updateMap's delayed runnable later clears the placeholder
				// and adds the chosen view again.
				map_view_placeholder.addView(osm_map_view);	
				osm_map_view.map_view.setFilterByDistance(filterByDistance);
				osm_map_view.map_view.addGoogleOverlay(poi_overlay);

				if (popview_type == POPVIEW_TYPE_GUIDE) {
					pop_view = getLayoutInflater().inflate(R.layout.guide_map_pop_view, null);
				} else {
					pop_view = getLayoutInflater().inflate(R.layout.poi_map_pop_view, null);
				}
				// Placed at 0,0 in absolute layout, with the dp size converted to pixels by
				// density.
				pop_view.setLayoutParams(new AbsoluteLayout.LayoutParams(
						(int) (popWidth * ysApplication.density),
						(int) (popHeight * ysApplication.density),
						0, 0));
				osm_map_view.addPopView(pop_view);
				pop_view.setVisibility(View.GONE);
			}
		} else {
			if (map_view == null) {
				createGoogleMapView();
				map_view_placeholder.addView(map_view);
				// Clearing first leaves poi_overlay as the only overlay; the cast requires
				// poi_overlay to be an ItemizedOverlay.
				map_view.getOverlays().clear();
				map_view.getOverlays().add((ItemizedOverlay) poi_overlay);
				MapView.LayoutParams layoutParams;
				if (popview_type == POPVIEW_TYPE_GUIDE) {
					google_pop_view = getLayoutInflater().inflate(R.layout.guide_map_pop_view, null);
				} else {
					google_pop_view = getLayoutInflater().inflate(R.layout.poi_map_pop_view, null);
				}
				// The guide pop view is anchored by its bottom-left corner and the POI pop view by
				// its bottom centre; both have a null geo point at creation.
				if (popview_type == POPVIEW_TYPE_GUIDE) {
					layoutParams = new MapView.LayoutParams((int)(popWidth*ysApplication.density), (int)(popHeight*ysApplication.density), 
						null, 
						MapView.LayoutParams.BOTTOM_LEFT);
				} else {
					layoutParams = new MapView.LayoutParams((int)(popWidth*ysApplication.density), (int)(popHeight*ysApplication.density), 
							null, 
							MapView.LayoutParams.BOTTOM_CENTER);					
				}
				google_pop_view.setLayoutParams(layoutParams);
				map_view.addView(google_pop_view);
				// Both pop views start hidden.
				google_pop_view.setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * Based only on the saved preference, unlike osmMapChoosed, which also requires the city's OSM
	 * data to be installed.
	 */
	protected boolean isGoogleMapView() {
		return !osmPrime;
	}

	protected boolean isOsmMapView() {
		return osmPrime;
	}
	
	protected boolean osmMapChoosed() {
		return OsmMapInstalled() && osmPrime;
	}
	
	/**
	 * Asks OsmFileMgr for the city's viewport and fits the map to it; without a viewport it only
	 * logs, and the map keeps its position. The viewport step dereferences osm_map_view before the
	 * null check, so callers must have created it first.
	 */
	protected void prepareOsmMap() {
		if (fileMgr == null) {
			fileMgr = new OsmFileMgr();
		}
		RectF viewPort = fileMgr.getViewPortOfMap(ysApplication, city_id);
		if (viewPort != null) {
			osm_map_view.map_view.setToViewPort(viewPort);
		} else {
			Log.i("xxxxxxxx", "no viewport found");
		}							
		if (osm_map_view != null) {
			osm_map_view.refresh();
		}
	}
	
	/**
	 * Sentinel passed to setLeftAction/setRightAction to mean that no image or background resource
	 * is given.
	 */
	protected static final int NO_RES_ID = -7;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session start, paired with the end call in onStop.
		TCFlurryAgent.onStartSession(this, getString(R.string.flurry_id));		
	}

	@Override
	protected void onStop() {
		super.onStop();
		TCFlurryAgent.onEndSession(this);		
	}

	/**
	 * The OSM application object lives inside YSApplication; its settings and resource manager are
	 * used here.
	 */
	public OsmandApplication getMyApplication() {
		return ((YSApplication) getApplication()).getOsmandApp();
	}
	
	/**
	 * One Toast is created lazily and reused. Each call inflates a fresh layout and installs it,
	 * so the toast shows the latest icon and text, long, centred and offset 12 by 40 px.
	 */
	private Toast	myToast;
	public void showMyToast(int iconResourceId, int textResourceId) {
		View layout = getLayoutInflater().inflate(R.layout.my_toast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.icon);
		image.setImageResource(iconResourceId);
		TextView title = (TextView) layout.findViewById(R.id.text);
		title.setText(textResourceId);
		if (null == myToast) {
			myToast = new Toast(applicationContext);
			myToast.setGravity(Gravity.CENTER, 12, 40);
			myToast.setDuration(Toast.LENGTH_LONG);
			myToast.setView(layout);
		}
		myToast.setView(layout);
		myToast.show();
	}
	
	/**
	 * Same as the resource overload but takes literal text.
	 */
	public void showMyToast(int iconResourceId, String text) {
		View layout = getLayoutInflater().inflate(R.layout.my_toast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.icon);
		image.setImageResource(iconResourceId);
		TextView title = (TextView) layout.findViewById(R.id.text);
		title.setText(text);
		if (null == myToast) {
			myToast = new Toast(applicationContext);
			myToast.setGravity(Gravity.CENTER, 12, 40);
			myToast.setDuration(Toast.LENGTH_LONG);
			myToast.setView(layout);
		}
		myToast.setView(layout);
		myToast.show();
	}
	
	/**
	 * Subclasses set popview_type before the map views are first built. It picks the pop layout
	 * and, on Google, the anchor, and is not read again afterwards.
	 */
	protected final int POPVIEW_TYPE_GUIDE = 0;
	protected final int POPVIEW_TYPE_POI = 1;
	protected int popview_type = POPVIEW_TYPE_GUIDE;
	
	/**
	 * Sets the mode from whichever row was tapped; any other view leaves osmPrime as it was but
	 * still runs the update. It logs the choice, swaps the map, closes the dialog field and makes
	 * the switch, locate and search buttons visible; the last two are optional.
	 */
	protected View.OnClickListener switchMapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			if (v == onlineCheck) {
				osmPrime = false;
			} else if (v == offlineCheck) {
				osmPrime = true;
			}
			
			TCFlurryAgent.onEvent("Osm", "Osm switch to ", osmPrime ? "on" : "off");
			
			updateMap();
			dialog.dismiss();			
			
			switch_osm_button.setVisibility(View.VISIBLE);
			if (locate_button != null) {
				locate_button.setVisibility(View.VISIBLE); 
			}
			if (search_button != null) {
				search_button.setVisibility(View.VISIBLE); 
			}
		}
	};

	/**
	 * Must assign map_view.
	 */
	protected abstract void createGoogleMapView();
	
	
	/**
	 * Maps "rest" to "restaurant" and then capitalises, so "rest" becomes "Restaurant" and "hotel"
	 * becomes "Hotel". An empty string throws from substring(0, 1).
	 */
	public String firstCharUpperCase(String src) {
		if (src.equals("rest")) {
			src = "restaurant";
		}
		return src.substring(0, 1).toUpperCase() + src.substring(1);
	}
	
	/**
	 * Builds a bottom-anchored dialog with one button per entry plus a final Cancel button. Every
	 * entry button shares button_listener, which tells them apart by their tags.
	 */
	public Dialog createMultiChoiceButtonDialog(String[] button_text_array, View.OnClickListener button_listener) {
		final Dialog dialog = new Dialog(this, R.style.multi_choice_dialog);
	    WindowManager.LayoutParams layout_params = dialog.getWindow().getAttributes();
	    layout_params.gravity = Gravity.BOTTOM;
	    
	    LinearLayout button_container = new LinearLayout(applicationContext);
	    button_container.setLayoutParams(layout_params);
	    button_container.setBackgroundResource(R.drawable.multi_choice_dialog_bg);
	    button_container.setOrientation(LinearLayout.VERTICAL);
	    
	    // Runs length + 1 times; the extra index, equal to length, builds the Cancel button.
	    for (int i=0;i<button_text_array.length+1;i++) {
	    	TextView button = new TextView(applicationContext);
	    	button.setGravity(Gravity.CENTER);
	    	button.setTextColor(getResources().getColor(android.R.color.black));
	    	button.setTextSize(18.0F);
	    	// Width is the screen width minus 20 px, matching the 10 px left and right margins.
	    	LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(ysApplication.screen_width-20, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	button_params.gravity = Gravity.CENTER_HORIZONTAL;
	    	if (i<button_text_array.length) {
	    		button_params.setMargins(10, 10, 10, 0);
	    		String title = button_text_array[i];
	    		// An entry such as "2:Hotels" shows "Hotels" with tag "2". Only the first two
	    		// parts are used, and the text after the first colon must be non-empty or index 1
	    		// is out of range.
	    		if (title.contains(":")) {
	    			//text is "type:title", tag is type, text is title
	    			button.setText(title.split(":")[1]);
	    			button.setTag(title.split(":")[0]);
	    		} else {
	    			//text is "title", tag is title
	    			button.setText(title);
	    			button.setTag(title);
	    		}
		    	button.setBackgroundResource(R.drawable.multi_choice_dialog_button_bg);
		    	button.setOnClickListener(button_listener);
	    	} else {
	    		// The last button also gets a bottom margin, so it sits apart from the dialog
	    		// edge.
	    		button_params.setMargins(10, 10, 10, 10);
	    		button.setText(android.R.string.cancel);
		    	button.setTextColor(getResources().getColor(android.R.color.white));
		    	button.setBackgroundResource(R.drawable.multi_choice_dialog_button_cancel_bg);
		    	button.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			dialog.cancel();
		    		}
		    	});
	    	}

	    	button_container.addView(button, button_params);
	    }
	    // Applies the bottom gravity set on these attributes to the dialog window.
	    dialog.onWindowAttributesChanged(layout_params);
	    dialog.setContentView(button_container);
	    
	    return dialog;
	}
	
	/**
	 * Always shows the left button. With no function image, only the left divider is shown.
	 * Otherwise the function button appears with its divider, plus either a background with 8 dp
	 * padding or, when no background is given, the left divider too.
	 */
	protected void setLeftAction(int leftImgResId, View.OnClickListener leftOnClickListener, 
			int leftFuncImgResId, int leftFuncBgResId, View.OnClickListener leftFuncClickListener) {
		ImageView ys_action_bar_left_btn = (ImageView)findViewById(R.id.ys_action_bar_left_btn);
		ys_action_bar_left_btn.setImageResource(leftImgResId);
		ys_action_bar_left_btn.setOnClickListener(leftOnClickListener);
		ys_action_bar_left_btn.setVisibility(View.VISIBLE);
		if (NO_RES_ID == leftFuncImgResId) {
			findViewById(R.id.ys_action_bar_left_btn_divider).setVisibility(View.VISIBLE);
		} else {
			ImageView ys_action_bar_left_function_btn = (ImageView)findViewById(R.id.ys_action_bar_left_function_btn);
			ys_action_bar_left_function_btn.setImageResource(leftFuncImgResId);
			ys_action_bar_left_function_btn.setOnClickListener(leftFuncClickListener);
			if (NO_RES_ID == leftFuncBgResId) {
				findViewById(R.id.ys_action_bar_left_btn_divider).setVisibility(View.VISIBLE);
			} else {
				ys_action_bar_left_function_btn.setBackgroundResource(leftFuncBgResId);
				int padding = TCUtil.dp2px(getApplicationContext(), 8);
				ys_action_bar_left_function_btn.setPadding(padding, padding, padding, padding);
			}
			ys_action_bar_left_function_btn.setVisibility(View.VISIBLE);
			findViewById(R.id.ys_action_bar_left_function_btn_divider).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Back arrow that behaves like the system back key, with no function button.
	 */
	protected void setLeftJustBack() {
		setLeftAction(R.drawable.ys_action_bar_arrow_left_normal, new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}, NO_RES_ID, NO_RES_ID, null);
	}
	
	/**
	 * Always shows the right button. With no background, its divider shows; otherwise the
	 * background gets 8 dp padding. The function button is shown only when its image is given, and
	 * follows the same background/divider rule.
	 */
	protected void setRightAction(int rightImgResId, int rightBgResId, View.OnClickListener rightOnClickListener,
			int rightFuncImgResId, int rightFuncBgResId, View.OnClickListener rightFuncOnClickListener) {
		ImageView ys_action_bar_right_btn = (ImageView)findViewById(R.id.ys_action_bar_right_btn);
		ys_action_bar_right_btn.setImageResource(rightImgResId);
		ys_action_bar_right_btn.setOnClickListener(rightOnClickListener);
		if (NO_RES_ID == rightBgResId) {
			findViewById(R.id.ys_action_bar_right_btn_divider).setVisibility(View.VISIBLE);
		} else {
			ys_action_bar_right_btn.setBackgroundResource(rightBgResId);
			int padding = TCUtil.dp2px(getApplicationContext(), 8);
			ys_action_bar_right_btn.setPadding(padding, padding, padding, padding);			
		}
		ys_action_bar_right_btn.setVisibility(View.VISIBLE);
		if (NO_RES_ID != rightFuncImgResId) {
			ImageView ys_action_bar_right_function_btn = (ImageView)findViewById(R.id.ys_action_bar_right_function_btn);
			ys_action_bar_right_function_btn.setImageResource(rightFuncImgResId);
			ys_action_bar_right_function_btn.setOnClickListener(rightFuncOnClickListener);
			if (NO_RES_ID == rightFuncBgResId) {
				findViewById(R.id.ys_action_bar_right_function_btn_divider).setVisibility(View.VISIBLE);
			} else {
				ys_action_bar_right_function_btn.setBackgroundResource(rightFuncBgResId);
				int padding = TCUtil.dp2px(getApplicationContext(), 8);
				ys_action_bar_right_function_btn.setPadding(padding, padding, padding, padding);				
			}
			ys_action_bar_right_function_btn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called from both setContentView overloads right after the layout is set, so the action bar
	 * views can already be found.
	 */
	protected abstract void initActionBar();
	
	public boolean isNetAvailable() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // False when there is no active network at all, not only when it is unavailable.
        return null != ni && ni.isAvailable();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initActionBar();
		// The title comes from the intent in onCreate, so a setContentView before that point
		// passes null.
		setTitleText(title);
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initActionBar();
		setTitleText(title);
	}
	
	@Override
	protected void onResume() {
		// The city is re-read before anything else, since another screen may have changed the
		// default city.
		city_id = CityDownloadUtil.getDefaultCityId(applicationContext);
		super.onResume();
		TCAgent.onResume(this);
		
		// Only screens that have a switch button take part in the map swap below.
		if (switch_osm_button != null) {
			loadPref(getApplicationContext(), city_id);
			
			// The switch is offered only when the city has OSM data installed.
			if (OsmMapInstalled()) {
				switch_osm_button.setVisibility(View.VISIBLE);
			} else {
				switch_osm_button.setVisibility(View.GONE);
			}
			
			// For example, if prev_osm is false and the city's stored value is true, the views
			// swap; equal values skip it after the first resume.
			if (isFirstTime() || (prev_osm != osmPrime) ) {
				updateMap();			
			}
			
			setFirstTime(false);
			prev_osm = osmPrime;
			
			// Re-centres and resumes the OSM view on every resume, since onPause paused it.
			if (osmMapChoosed()) {
				prepareOsmMap();
				osm_map_view.onResume();		
				osm_map_view.setVisibility(View.VISIBLE);
			}			
			
			// Logs the mode only for cities that have OSM data.
			if (OsmMapInstalled()) {
				TCFlurryAgent.onEvent("Osm", "City " + city_id, osmPrime ? "offline" : "online");
			}
		}		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
		// Uses the preference alone, so the OSM view must exist whenever osmPrime is true here.
		if (isOsmMapView()) {
			osm_map_view.onPause();
			// stop any pending map rendering
			getMyApplication().getResourceManager().interruptRendering();
			// drop the busy indicator
			getMyApplication().getResourceManager().setBusyIndicator(null);
		}
	}	
	
	/**
	 * Required by MapActivity; no route is shown on these screens.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = getApplicationContext();
		ysApplication = (YSApplication) getApplication();
		// These blocks fill YSApplication once per process: each runs only while its value is
		// still unset, so the first activity created does the work.
		if( (0 == ysApplication.screen_height) && (0 == ysApplication.screen_width) ) {
			final DisplayMetrics dm=new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
			ysApplication.screen_width = dm.widthPixels;
			ysApplication.screen_height = dm.heightPixels;
			ysApplication.density = dm.density;
		}
		String packageName = getPackageName();
		// If the package lookup fails, the values stay unset and a later onCreate tries again.
		if( (null == ysApplication.app_ver_name) && (0 == ysApplication.app_ver_code)) {
            PackageInfo pi;
			try {
				pi = getPackageManager().getPackageInfo(packageName, 0);
				if(pi != null){
					ysApplication.app_ver_code = pi.versionCode;
					ysApplication.app_ver_name = pi.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}

		}
		if (null == ysApplication.app_name) {
			int resId = getResources().getIdentifier("app_name", "string", packageName);
			ysApplication.app_name = getString(resId);
		}
		if (null == ysApplication.ys_items_type_map) {
			ysApplication.ys_items_type_map = new HashMap<Integer, String>();
			// Entries look like "id:type", e.g. "3:hotel" maps 3 to "hotel"; a non-numeric id
			// throws NumberFormatException.
			int resId = getResources().getIdentifier("item_type_array", "array", packageName);
			String[] entries = getResources().getStringArray(resId);
			for(int i = 0; i < entries.length; i++) {
				String[] typeid_type = entries[i].split(":");
				ysApplication.ys_items_type_map.put(Integer.parseInt(typeid_type[0]), typeid_type[1]);
			}
		}
		if (null == ysApplication.ys_type_name_map) {
			ysApplication.ys_type_name_map = new HashMap<String, String>();
			// Same "key:name" format, but the key stays a string.
			int resId = getResources().getIdentifier("ys_type_name_array", "array", packageName);
			String[] entries = getResources().getStringArray(resId);
			for(int i = 0; i < entries.length; i++) {
				String[] typeid_type = entries[i].split(":");
				ysApplication.ys_type_name_map.put(typeid_type[0], typeid_type[1]);
			}
		}
		String tcRootPath = ysApplication.getTouchChinaRootPath();
		// A null root means no usable storage: the user is warned and no directories are created.
		if(null == tcRootPath) {
			Toast.makeText(applicationContext, R.string.media_unmounted, Toast.LENGTH_LONG).show();
		} else {
			File tcRoot = new File(tcRootPath);
			if(!tcRoot.exists()) {
				tcRoot.mkdirs();
			}
			// A .nomedia file keeps the Android media scanner out of this tree; a failure to
			// create it is ignored.
			File nomedia = new File(tcRoot, ".nomedia");
			if(!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {}
			}
			String ysRootPath = ysApplication.getYSRootPath();
			File ysRoot = new File(ysRootPath);
			if(!ysRoot.exists()) {
				ysRoot.mkdirs();
			}				
		}
		title = getIntent().getStringExtra(KEY_TITLE);
		city_id = CityDownloadUtil.getDefaultCityId(applicationContext);
		settings = getMyApplication().getSettings();
		
		// Registered here and unregistered in onDestroy, so the receiver is live for the
		// activity's whole life.
		registerReceiver(showFollowTCBroadcastReceiver, new IntentFilter(EVENT_FOLLOW_TC_DIALOG));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(showFollowTCBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Ends with a separator, so callers can append file names directly.
	 */
	public String getCityRootPath() {
		return ysApplication.getYSRootPath() + city_id + File.separator;
	}
	
	/**
	 * Unlike the String overload, this does not check for a missing title view.
	 */
	public void setTitleText(int text) {
		TextView title_text = (TextView) findViewById(R.id.ys_action_bar_title);
		title_text.setText(text);
	}
	
	public void setTitleText(String text) {
		TextView title_text = (TextView) findViewById(R.id.ys_action_bar_title);
		if(null != title_text) {
			title_text.setText(text);
		}
	}
	
	/**
	 * Finishes directly, bypassing onBackPressed.
	 */
	public void titleLeftClick(View v) {
		finish();
	}
	
	public void titleRightClick(View v) {
		//should be override in derived
	}
	
	/**
	 * Managed dialog id; dismissProgress before any showProgress makes dismissDialog throw
	 * IllegalArgumentException.
	 */
	private static final int PROGRESS_DIALOG_ID = 100;
	public void showProgress() {
		showDialog(PROGRESS_DIALOG_ID);
	}
	
	public void dismissProgress() {
		dismissDialog(PROGRESS_DIALOG_ID);
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (PROGRESS_DIALOG_ID == id) {
			dialog = new ProgressDialog(this);
			dialog.setCancelable(true);
			((ProgressDialog)dialog).setMessage(getString(R.string.progress_bar_text));
		} else if (SHOW_FOLLOW_TC_DIALOG == id) {
			dialog = TCUtil.getIOSDialog(this, getString(R.string.follow_tc_dialog_title), getResources().getStringArray(R.array.follow_tc_dialog), followTCOnClickListener);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Intent extra: true shows the follow dialog, false or absent dismisses it.
	 */
	protected static final String SHOW_FOLLOW_TC_DIALOG_OR_DISMISS = "SHOW_FOLLOW_TC_DIALOG_OR_DISMISS";
	protected static final String EVENT_FOLLOW_TC_DIALOG = "EVENT_FOLLOW_TC_DIALOG";
	protected static final String IS_TC_SINA_FOLLOW = "IS_TC_SINA_FOLLOW";
	protected static final String IS_TC_TENCENT_FOLLOW = "IS_TC_TENCENT_FOLLOW";
	private static final int SHOW_FOLLOW_TC_DIALOG = 1234;
	private boolean sinaFollow;
	private boolean tencentFollow;
	
	private View.OnClickListener followTCOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag must be an Integer, or the cast throws.
			switch((Integer)v.getTag()) {
				// Follows on each service the broadcast reported as not yet followed.
				case 0: {
					if(!sinaFollow) {
						SinaWeibo.followTC(null);
					}
					if(!tencentFollow) {
						TencentWeibo.followTC(null);
					}
					break;
				}
				case 1: {
					break;
				}
				case 2: {
					// Stores a follow count of 4 through RecordUtil.
					RecordUtil.setFollowTCCount(YSBaseMapActivity.this, 4);
					break;
				}
				default: {
					break;
				}
			}
			// Sent without the show extra, so every registered receiver, this activity's included,
			// takes it as a dismiss, and each choice closes the dialog.
			sendBroadcast(new Intent(EVENT_FOLLOW_TC_DIALOG));
		}	
	};
	
	private BroadcastReceiver showFollowTCBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Records which services are already followed before showing, so the "follow" choice
			// skips them.
			if(intent.getBooleanExtra(SHOW_FOLLOW_TC_DIALOG_OR_DISMISS, false)) {
				sinaFollow = intent.getBooleanExtra(IS_TC_SINA_FOLLOW, false);
				tencentFollow= intent.getBooleanExtra(IS_TC_TENCENT_FOLLOW, false);
				showDialog(SHOW_FOLLOW_TC_DIALOG);
			} else {
				dismissDialog(SHOW_FOLLOW_TC_DIALOG);
			}
		}
	};
}
