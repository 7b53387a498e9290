/*
 * Shows a city's points of interest as a filterable, sortable list, or, when started with the
 * favorite extra set, the user's saved favorites with an edit mode for deleting them. On resume,
 * query() starts one background task: it reloads poi_items when the city changed, requests comment
 * and check-in counts, and recomputes priorities, flags and distances. Each PoiNewAdapter then
 * copies the matching items out of poi_items in changeData(). The shared table_names, sort_type,
 * search_key_word, region and modify/modify_index fields decide what the main list, the edit
 * dialog and the search dialog each show through their own adapter. Location updates only
 * recompute item distances, and the empty view under the list is swapped by replacing the list
 * parent's last child.
 */
package com.tc.yuanshi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.darvds.ribbonmenu.SortMenuView;
import com.darvds.ribbonmenu.iSortMenuCallback;
import com.tc.TCFlurryAgent;
import com.tc.download2.TCDownloadData2;
import com.tc.view.TCListView;
import com.tc.yuanshi.CGQuotas;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.ImageDownloader;
import com.tc.yuanshi.YSMainNoMapActivity;
import com.tc.yuanshi.YSPoi;
import com.tc.yuanshi.YSPoiQuota;
import com.tc.yuanshi.YSSetPoiStatus;
import com.tc.yuanshi.YSTask;
import com.tc.yuanshi.city.CityActivity;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.data.item.PoiItems;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordUtil;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on ysApplication, applicationContext, city_id and cityService, which are not declared
 * here and come from YSMainNoMapActivity.
 */
public class GuideNoMapActivity extends YSMainNoMapActivity {
	private final static String TAG = GuideNoMapActivity.class.getSimpleName();

	/**
	 * Boolean intent extra read in onCreate; true turns on favorites mode: view_state 2, city area
	 * hidden, the modify button shown, and FavoriteAsyncTask used instead of QueryAsyncTask.
	 */
	public static final String KEY_IS_FAVORITE_ACTIVITY = "is_favorite_activity";
	
	/**
	 * Id passed to showDialog/removeDialog and matched in onCreateDialog.
	 */
	private static final int MULTI_CHOICE_DIALOG_ID = 10000;

	/**
	 * Filled once in onCreate from guide_sort_type_array entries of the form "type:text"; the
	 * entry whose type equals sort_type starts checked.
	 */
	private final ArrayList<SortMenuView.SortMenuItem> menuItems = new ArrayList<SortMenuView.SortMenuItem>();
	/**
	 * Placeholder image handed to imageDownloader for rows whose icon is still loading; recycled
	 * in onDestroy.
	 */
	private Bitmap default_bg;
	
	/**
	 * Screen mode. onCreate sets 2 in favorites mode, query() resets it to 0 on a city change, and
	 * 1 hides the list and the left button and shows filter icon 1; adapters are not refreshed
	 * while it is 1.
	 */
	private int view_state = 0;
	private boolean is_favorite_activity;
	private String[] guide_filter_type_array;
	private String[] guide_sort_type_array;
	private LinearLayout poi_search_edit_layout;
	private EditText search_edit;
	private SortMenuView sortMenuView;
	private LinearLayout title_left_button;
	private TextView discover_activity_head_favorite;
	private FrameLayout discover_activity_head_city_area;
	private TextView discover_activity_head_txt_cityname;
	private TextView discover_activity_head_update;
	
	private LinearLayout title_right_layout;
	private TextView title_right_button;
	private LinearLayout filter_container;
	private HorizontalScrollView filterScrollView;
	
	private TCListView poi_list;
	private View list_empty_view;
	private View favorite_list_empty_view;
	private View favorite_item_empty_view;
	private PoiNewAdapter poi_adapter;
	private PoiItems poi_items;
	
	private FavoriteAsyncTask favoriteTask;
	private QueryAsyncTask queryTask;
	private FavoriteHandler favoriteHandler;
	
	/**
	 * Current filter selection. changeData reads only element 0, and "All" there means no type
	 * filter; it starts as ["All"] in onCreate.
	 */
	private List<String> table_names = new ArrayList<String>();
	private Dialog searchDialog;
	private Dialog editDialog;
	private String list_table_name = "All";
	/**
	 * Both stay 0 until a location arrives; updatePoiItems computes distances only when latitude
	 * and longitude are above 1, so an unset position yields no distances.
	 */
	private double latitude;
	private double longitude;
	
	YSPoiQuota poi_quota;
	YSSetPoiStatus set_poi_status;
	CGQuotas cg_quotas;
	
	
	/**
	 * Points at either favorite_show_array or favorite_hide_array; multiChoiceButtonListener swaps
	 * it and onCreateDialog builds the multi-choice dialog from it.
	 */
	private String[] favorite_array;
	private String[] favorite_show_array;
	private String[] favorite_hide_array;
	/**
	 * Favorite ids for city_id, refreshed in onResume and by QueryAsyncTask; FavoriteAsyncTask
	 * turns its commas into semicolons before loading.
	 */
	String favorite_pois;
	/**
	 * Loaded from RecordUtil by each background task; handle() looks for "type_id_" substrings in
	 * it to mark signed-in POIs.
	 */
	String signedPois;
	
	/**
	 * City the list was last loaded for; query() compares it with city_id to decide whether to
	 * reload and reset filter, mode and sort.
	 */
	private String last_city_id;
	
	/**
	 * Type to id lists read by updatePoiItems; flags are rebuilt only when at least one of these
	 * two maps is non-empty.
	 */
	final Map<String, List<String>> cgcollabs_map = new HashMap<String, List<String>>();
	final Map<String, List<String>> cgcoupons_map = new HashMap<String, List<String>>();
	/**
	 * Type to ",id=priority,...," string, rebuilt on each non-position updatePoiItems call.
	 */
	final Map<String, String> priority_map = new HashMap<String, String>();
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	/**
	 * True while sort_type is "region"; handle() then draws region headers and hides dividers at
	 * region boundaries.
	 */
	private boolean region;
	/**
	 * True forces QueryAsyncTask to clear and reload poi_items; set in onCreate and on a city
	 * change, cleared after a successful load so later resumes only refresh quotas and positions.
	 */
	private boolean need_to_query;
	
	/**
	 * The detail screen gets the POI's id and type plus the city name currently shown in the
	 * header.
	 */
	private void enterPoiActivity(PoiItem item){
		Intent intent = new Intent(applicationContext,PoiActivity.class);
		intent.putExtra("poi_id", item.id);
		intent.putExtra("poi_type", item.type);
		intent.putExtra("has_home", false);
		intent.putExtra("city_name", discover_activity_head_txt_cityname.getText());
		startActivity(intent);
	}
	
	private void showMultiChoiceDialog() {
		showDialog(MULTI_CHOICE_DIALOG_ID);
	}
	
	/**
	 * removeDialog discards the cached dialog, so the next showMultiChoiceDialog makes
	 * onCreateDialog build it again from the current favorite_array.
	 */
	private void removeMultiChoiceDialog() {
		removeDialog(MULTI_CHOICE_DIALOG_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Any other id falls through to the superclass.
		switch (id) {
		case MULTI_CHOICE_DIALOG_ID:
			return createMultiChoiceButtonDialog(favorite_array,multiChoiceButtonListener);
		}
		return super.onCreateDialog(id, args);
	}
	
	/**
	 * One listener serves the right button layout, the left button layout and the city area; views
	 * are told apart by id.
	 */
	private final View.OnClickListener titleButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Enters modify mode with no row marked (-1) and opens the edit dialog listing every
			// favorite.
			if (v.getId() == R.id.right_button_layout) {
				modify =true;
				modify_index = -1;
				showEditDialog();
			} else if (v.getId() == R.id.left_button_layout) {
				sortMenuView.toggleMenu();
			} else {
				// The city picker is only reachable on the guide screen; the favorites screen
				// hides this area anyway.
				if( v.getId() == R.id.discover_activity_head_city_area ){
					if( !is_favorite_activity ){
						
						if( sortMenuView.getVisibility() == View.VISIBLE ){
							sortMenuView.toggleMenu();
						}
						// Recording the city before leaving lets query() in onResume see a
						// different city_id and reload.
						last_city_id = city_id;
						Intent cityIntent = new Intent(applicationContext,CityActivity.class);
						startActivity(cityIntent);
					}
				}
			}
		}
	};
	private final AdapterView.OnItemClickListener poiItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the search header occupies row 0 and opens no POI
			if (position == 0) return;
			// The adapter index is the list position minus the header row, so position 3 opens
			// poiItems[2].
			PoiItem item = poi_adapter.getItem(position-1);
			enterPoiActivity(item);
		}
	};
	/**
	 * Each filter icon carries its table name as tag (set in onCreate); a tap logs an analytics
	 * event and rebuilds the list for the new selection.
	 */
	private final View.OnClickListener filterImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String icon = (String)v.getTag();
			
			HashMap<String, String> method_map = new HashMap<String, String>();
			method_map.put("method", icon);
			if( GuideNoMapActivity.this.is_favorite_activity ){
				TCFlurryAgent.onEvent("BookmarkTabFilter",method_map);
			}else{
				TCFlurryAgent.onEvent("GuideTabFilter",method_map);
			}
			
			// Tapping "All" when it is already selected does nothing; otherwise the selection
			// becomes just ["All"].
			if(icon.equals("All")){
				if( table_names.contains(icon) ) return;
				// The pair of calls leaves stack-from-bottom off whatever its previous state;
				// switching it on first makes the list lay itself out again.
				if(!poi_list.isStackFromBottom())poi_list.setStackFromBottom(true);
				poi_list.setStackFromBottom(false);
				table_names.clear(); table_names.add("All");
			}else{
				if(!poi_list.isStackFromBottom())poi_list.setStackFromBottom(true);
				poi_list.setStackFromBottom(false);
				// After this clear the tapped type is always added, so table_names ends as [icon];
				// "All" is appended only when the filter array has exactly two entries (size 1
				// equals length - 1).
				table_names.clear(); 
				if(table_names.contains("All"))table_names.remove("All");
				if( table_names.size() == 1 && table_names.contains(icon) ) return;
				if(table_names.contains(icon)){
					table_names.remove(icon);
				}else{
					table_names.add(icon);
				}
				if( table_names.size() == guide_filter_type_array.length -1 ){
					table_names.add("All");
				}
			}
			// Icons are redrawn before the list so the highlighted filter matches table_names.
			updateFilterLayoutUI();
			// notifyDataAndAdapter clears and refills from poi_items; skipped in view_state 1
			// where the list is hidden.
			if(view_state != 1)poi_adapter.notifyDataAndAdapter();
			// In favorites mode the empty view depends on why the list is empty: no favorites at
			// all versus none of the selected type.
			if( GuideNoMapActivity.this.is_favorite_activity ){
				if(GuideNoMapActivity.this.poi_items.items.size()>0){
					GuideNoMapActivity.this.title_right_layout.setVisibility(View.VISIBLE);
					if( GuideNoMapActivity.this.poi_adapter.poiItems.size() == 0 ){
						
						// Replaces the parent's last child, which onCreate made the current empty
						// view, with the matching favorites empty view.
						ViewGroup group = ((ViewGroup)poi_list.getParent());
						if(group.getChildCount()-1 < 0){
							Log.e(TAG,"group.getChildCount() - 1 < 0");
						}
						
						group.removeViewAt(group.getChildCount()-1);
						group.addView(favorite_item_empty_view);
						poi_list.setEmptyView(favorite_item_empty_view);
					}
				}else{
					GuideNoMapActivity.this.title_right_layout.setVisibility(View.GONE);
					
					ViewGroup group = ((ViewGroup)poi_list.getParent());
					if(group.getChildCount()-1 < 0){
						Log.e(TAG,"group.getChildCount() - 1 < 0");
						
					}
					group.removeViewAt(group.getChildCount()-1);
					group.addView(favorite_list_empty_view);
					poi_list.setEmptyView(favorite_list_empty_view);
				}
				
			}else{
				GuideNoMapActivity.this.title_right_layout.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Redraws every filter icon from table_names: "filter_<type>_s" when selected,
	 * "filter_<type>_n" otherwise, lowercased and looked up as a drawable by name.
	 */
	private void updateFilterLayoutUI(){
		String defPackage = getPackageName();
		for(int i=0;i<guide_filter_type_array.length;i++){
			ImageView filter_image = (ImageView)filter_container.getChildAt(i);
			// Filter icon 1 is visible only in view_state 1.
			if(i == 1){
				if(view_state == 1){
					filter_image.setVisibility(View.VISIBLE);
				}else{
					filter_image.setVisibility(View.GONE);
				}
			}
			// Entries look like "type:label"; only the part before the colon names the table and
			// the drawable.
			String table_name = guide_filter_type_array[i].split(":")[0];
			String res_name ;
			if(table_names.contains(table_name)){
				res_name = "filter_" + table_name + "_s";
			}else{
				res_name = "filter_" + table_name + "_n";
			}
			res_name = res_name.toLowerCase();
			// getIdentifier returns 0 for an unknown name, and that id is then passed to
			// setImageResource.
			int res_id = getResources().getIdentifier(res_name, "drawable", defPackage);
			filter_image.setImageResource(res_id);
		}
		FrameLayout.LayoutParams filter_params = (FrameLayout.LayoutParams)filter_container.getLayoutParams();
		// measure(0, 0) is an unspecified measure, giving the row's natural width to compare with
		// the screen width.
		filter_container.measure(0, 0);
		// A row wider than the screen is left-aligned so it can scroll from its first icon; a
		// narrower one is centered.
		if( filter_container.getMeasuredWidth() > ysApplication.screen_width ){
			filter_params.gravity = Gravity.LEFT;
		}else{
			filter_params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		filterScrollView.updateViewLayout(filter_container, filter_params);
		// When all but one type is selected, icon 0 (the first array entry) is drawn selected as
		// well.
		if( table_names.size() == guide_filter_type_array.length -1 ){
			ImageView filter_image = (ImageView)filter_container.getChildAt(0);
			String table_name = guide_filter_type_array[0].split(":")[0];
			String res_name = "filter_" + table_name +"_s";
			res_name = res_name.toLowerCase();
			int res_id = getResources().getIdentifier(res_name, "drawable", defPackage);
			filter_image.setImageResource(res_id);
		}
	}
	/**
	 * View state 1 uses the other button background and hides the left button; otherwise the left
	 * button returns, except in favorites mode where it stays hidden.
	 */
	private void updateTitleRightButtonBackground() {
		int bg_res_id = R.drawable.listview_mapview_title_button_bg;
		
		if (view_state == 1) {
			bg_res_id = R.drawable.mapview_listview_title_button_bg;
			title_left_button.setVisibility(View.INVISIBLE);
		}else{
			if(!is_favorite_activity)title_left_button.setVisibility(View.VISIBLE);
		}
		title_right_button.setBackgroundResource(bg_res_id);
	}
	
	/**
	 * The POI list is hidden only in view_state 1.
	 */
	private void updateContentLayout() {
		if (view_state == 1) {
			poi_list.setVisibility(View.GONE);
		}else{
			poi_list.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Row adapter shared by the main list, the edit dialog and the search dialog; each instance
	 * holds its own filtered, ordered copy of poi_items.items.
	 */
	private class PoiNewAdapter extends BaseAdapter {
		/**
		 * Caches a row's child views and fills them from a PoiItem; stored as the row view's tag.
		 */
		private class ViewHolder {
			
			public LinearLayout qutoa_layout;
			
			public ImageView modify_icon;
			public ImageView type_icon;
			public ImageView icon;
			public TextView name;
			public TextView price_describe;
			public TextView poi_attribute;
			
			public TextView text_sign;
			public TextView text_reply;
			
			public ImageView tag;
			public ImageView arrow;
			
			public TextView delete_button;
			
			public TextView distance;
			
			public LinearLayout region_layout;
			public TextView region_text;
			
			public View divider_line;

			/**
			 * Click listeners are attached once here; the item and position they need travel
			 * through the views' tags set in handle().
			 */
			public ViewHolder(View convertView) {
				
				delete_button = (TextView)convertView.findViewById(R.id.delete_button);
				delete_button.setOnClickListener(deleteClickListener);
				modify_icon = (ImageView)convertView.findViewById(R.id.modify_icon);
				modify_icon.setOnClickListener(modifyClickListener);
				qutoa_layout = (LinearLayout)convertView.findViewById(R.id.qutoa_layout);
				
				text_sign = (TextView)convertView.findViewById(R.id.text_sign);
				
				text_reply = (TextView)convertView.findViewById(R.id.text_reply);
				
				
				type_icon = (ImageView)convertView.findViewById(R.id.type_icon);
				icon = (ImageView)convertView.findViewById(R.id.icon);
				name = (TextView)convertView.findViewById(R.id.name);
				price_describe = (TextView)convertView.findViewById(R.id.price_describe);
				poi_attribute = (TextView)convertView.findViewById(R.id.poi_attribute);
				tag = (ImageView)convertView.findViewById(R.id.tag);
				arrow = (ImageView)convertView.findViewById(R.id.arrow);
				distance = (TextView)convertView.findViewById(R.id.distance);
				
				region_layout = (LinearLayout)convertView.findViewById(R.id.region_layout);
				region_text = (TextView)convertView.findViewById(R.id.region_text);
				
				divider_line = convertView.findViewById(R.id.divider_line);
				
			}
			
			/**
			 * Binds one row; reads the activity's region, modify, modify_index, poi_quota and
			 * signedPois fields as well as this adapter's neighbours.
			 */
			private synchronized void handle(final PoiNewAdapter poi_adapter,final PoiItem item,final int position) {
				
				// deleteClickListener reads the item from this tag and modifyClickListener reads
				// the position, so both must be reset on every bind of a recycled row.
				delete_button.setTag(item);
				modify_icon.setTag(position);
				region_layout.setVisibility(View.GONE);
				divider_line.setVisibility(View.VISIBLE);
				
				// Region headers rely on the region sort placing equal regions next to each other;
				// search lists are unsorted and never show them.
				if(region && !PoiNewAdapter.this.isSearch){
					if(position == 0){
						region_layout.setVisibility(View.VISIBLE);
						region_text.setText(item.region);
					}else{
						// A header appears where the region changes: with regions A, A, B the rows
						// at positions 0 and 2 get headers.
						PoiItem previous_item = poi_adapter.getItem(position-1);
						if(!previous_item.region.equals(item.region)){
							region_layout.setVisibility(View.VISIBLE);
							region_text.setText(item.region);
						}
					}
					
					// The divider under the last row of a region is hidden so the next header
					// follows directly.
					if(position < poi_adapter.getCount()-1){
						PoiItem next_item = poi_adapter.getItem(position+1);
						if( !next_item.region.equals(item.region) ){
							divider_line.setVisibility(View.GONE);
						}
					}
				}
				
				// In modify mode every row shows the modify icon, and only the row at modify_index
				// shows the selected icon and its delete button.
				if(modify){
					modify_icon.setVisibility(View.VISIBLE);
					if(modify_index == position){
						modify_icon.setImageResource(R.drawable.selected);
						delete_button.setVisibility(View.VISIBLE);
					}else{
						modify_icon.setImageResource(R.drawable.modify);
						delete_button.setVisibility(View.GONE);
					}
					arrow.setVisibility(View.GONE);
				}else{
					arrow.setVisibility(View.VISIBLE);
					modify_icon.setVisibility(View.GONE);
					delete_button.setVisibility(View.GONE);
					
				}
				
				// Quota keys are "type:id" lowercased, e.g. type "Site" and id 12 give "site:12";
				// without an entry the counts row is hidden.
				String poi = (item.type + ":" + item.id).toLowerCase();
				if (poi_quota.poi_map.containsKey(poi)) {
					qutoa_layout.setVisibility(View.VISIBLE);
					YSPoi ys_poi = poi_quota.poi_map.get(poi);
					text_reply.setText(String.valueOf(ys_poi.commentcount));
					text_sign.setText(String.valueOf(ys_poi.checkincount));
				} else {
					qutoa_layout.setVisibility(View.GONE);
				}
				
				// icon_res_map is keyed by lowercased type, filled in the adapter constructor.
				int icon_res_id = icon_res_map.get(item.type.toLowerCase());
				type_icon.setImageResource(icon_res_id);
				
				name.setText(item.getSLName());
				
				poi_attribute.setText(item.poi_type);
				// A negative lowercost shows the free label, a positive one the average cost text,
				// and zero hides the price.
				if( item.lowercost < 0 ){
					price_describe.setVisibility(View.VISIBLE);
					price_describe.setText(getString(R.string.free));
				}else if( item.lowercost > 0 ){
					price_describe.setVisibility(View.VISIBLE);
					price_describe.setText(item.getAverageCost(applicationContext));
				}else{
					price_describe.setVisibility(View.GONE);
				}
				
				if (!TextUtils.isEmpty(item.conf.icon)) {
					imageDownloader.download(item.conf.icon, icon);
				} else {
					Log.e(TAG,"XXXXXXX"+item.id);
					icon.setImageResource(R.drawable.error_icon);
				}
				
				// Distances appear only after a location fix set item.distance above 0, and not in
				// modify mode.
				if(item.distance > 0.0 && !modify){
					distance.setVisibility(View.VISIBLE);
					distance.setText(distanceToText(item.distance));
				}else{
					distance.setVisibility(View.GONE);
				}
				
				Log.i("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY",item.flag);
				tag.setVisibility(View.GONE);
				// Tag precedence: a positive priority, then flag character 7, then flag character
				// 2, then a sign-in record; only the first that matches is shown.
				if(item.priority>0){
					tag.setImageResource(R.drawable.recommend_tag);
					tag.setVisibility(View.VISIBLE);
				}else if( item.flag.length() > 7 && item.flag.charAt(7) == '1'){
					//推荐
					tag.setImageResource(R.drawable.recommend_tag);
					tag.setVisibility(View.VISIBLE);
				} else if(item.flag.charAt(2) == '1'){
					//优惠券
					tag.setImageResource(R.drawable.coupon_tag);
					tag.setVisibility(View.VISIBLE);
				} else {
					//是否被签到
					String poi_tag = item.type + "_" + item.id +  "_";
					// The trailing underscore keeps ids apart: "site_1_" is not found inside
					// "site_12_".
					if( signedPois.contains(poi_tag) ){
						tag.setImageResource(R.drawable.sign_tag);
						tag.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		/**
		 * Rows currently shown; changeData appends to it, so callers clear it first.
		 */
		private List<PoiItem> poiItems = new ArrayList<PoiItem>();
		/**
		 * Search adapters keep poi_items order, grouping matches of the selected type first, and
		 * never draw region headers.
		 */
		private boolean isSearch;
		
		/**
		 * Lowercased type to the id of its "filter_<type>_small" drawable, used as the row's type
		 * icon.
		 */
		private final Map<String,Integer> icon_res_map = new HashMap<String,Integer>();
		
		private Context context;
		private LayoutInflater li;
		private String defPackage;

		/**
		 * The context passed in is used for the inflater and resources, while the context field is
		 * set to applicationContext.
		 */
		public PoiNewAdapter(Context context,boolean isSearch) {
			super();
			this.isSearch = isSearch;
			this.context = applicationContext;
			li = LayoutInflater.from(context);
			defPackage = applicationContext.getPackageName();
			
			for(int i=0;i<GuideNoMapActivity.this.guide_filter_type_array.length;i++){
				String type = GuideNoMapActivity.this.guide_filter_type_array[i].split(":")[0].toLowerCase();
				String icon = "filter_"+ type + "_small";
				Integer value = context.getResources().getIdentifier(icon, "drawable", defPackage);
				icon_res_map.put(type, value);
			}
		}
		
		/**
		 * Empties the rows and redraws the list at once, so stale rows are not shown while a
		 * reload runs.
		 */
		public void clearAndNotify(){
			poiItems.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Appends the poi_items entries that match search_key_word and table_names[0]; a name
		 * matches when either lowercased string contains the other.
		 */
		public void changeData(){
			// While poi_items is being queried nothing is added, leaving the list as it was (empty
			// right after a clear).
			if(poi_items.querying)return;
			
			// Only the first selected table is used as the type filter.
			String table_name = table_names.get(0);
			
			if(isSearch){
				// With an empty keyword every item matches, since any name contains "".
				if(table_name.equals("All")){
					for(int i=0;i<poi_items.items.size();i++){
						PoiItem item = poi_items.items.get(i);
						if( 
								search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word) 
							) {
							poiItems.add(item);
						}
					}
				}else{
					// Two passes put matches of the selected type first, then matches of every
					// other type.
					for(int i=0;i<poi_items.items.size();i++){
						PoiItem item = poi_items.items.get(i);
						if( (
								search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word) 
							) && table_name.equals(item.type)
						){
							poiItems.add(item);
						}
					}
					//优先匹配当前选中的分类
					for(int i=0;i<poi_items.items.size();i++){
						PoiItem item = poi_items.items.get(i);
						if( (
								search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word) 
							) && !table_name.equals(item.type)
						){
							poiItems.add(item);
						}
					}
				}
				
				
			}else{
				// The browsing list keeps only items of the selected type unless "All" is
				// selected.
				if(table_name.equals("All")){
					for(int i=0;i<poi_items.items.size();i++){
						PoiItem item = poi_items.items.get(i);
						if( 
								search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word) 
							) {
							poiItems.add(item);
						}
					}
				}else{
					for(int i=0;i<poi_items.items.size();i++){
						PoiItem item = poi_items.items.get(i);
						if( item.type.equals(table_name) 
							&& (
								search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word) 
							)) {
							poiItems.add(item);
						}
					}
				}
				// Only the non-search list is sorted, using the current sort_type.
				Collections.sort(poiItems, itemSorter);
			}
		}
		
		/**
		 * clearAndNotify, then changeData, then notify: the refill only ever sees an empty
		 * poiItems.
		 */
		public void notifyDataAndAdapter(){
			clearAndNotify();
			changeData();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return poiItems.size();
		}

		@Override
		public PoiItem getItem(final int position) {
			// Returns null when there are no rows.
			return poiItems.isEmpty() ? null : poiItems.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the ViewHolder stored in their tag; new rows are inflated without a
		 * parent and get a fresh holder.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = li.inflate(R.layout.guide_items_item,null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final PoiItem item = getItem(position);
			holder.handle(this,item,position);
			return convertView;
		}
	}

	/**
	 * Setup order matters: filter arrays are read before the adapter constructor uses them,
	 * table_names gets "All" before updateFilterLayoutUI, and the empty view is added to the list
	 * parent last so later swaps can remove the parent's last child.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The downloader caches under the application's root path and scales images to the screen
        // size.
        imageDownloader.setCacheRoot(ysApplication.getYSRootPath());
        default_bg = BitmapFactory.decodeResource(getResources(),R.drawable.list_default_bg);
        imageDownloader.setBitmap(default_bg);
        imageDownloader.setBitmapSize(ysApplication.screen_width, ysApplication.screen_height);
        
        // Both quota helpers are initialised with the same "poiquota" name.
        poi_quota = new YSPoiQuota();
		poi_quota.init(ysApplication,applicationContext,"poiquota");
		
		cg_quotas = new CGQuotas();
		cg_quotas.init(ysApplication,applicationContext,"poiquota");
		
		favorite_show_array = getResources().getStringArray(R.array.favorite_show_array);
		favorite_hide_array = getResources().getStringArray(R.array.favorite_hide_array);
		// The multi-choice dialog starts with the hide options.
		favorite_array = favorite_hide_array;
		
		Intent intent = getIntent();
        is_favorite_activity = intent.getBooleanExtra(KEY_IS_FAVORITE_ACTIVITY, false);
        
        guide_sort_type_array = getResources().getStringArray(R.array.guide_sort_type_array);
        guide_filter_type_array = getResources().getStringArray(R.array.guide_filter_type_array);
        poi_items = new PoiItems(ysApplication,applicationContext,getString(R.string.guide));
        
        poi_adapter = new PoiNewAdapter(applicationContext,false);
		
		// The first resume always loads the list, and last_city_id starts equal to city_id so no
		// city-change reset happens then.
		need_to_query = true;
		last_city_id = city_id;
				
		setContentView(R.layout.guide_no_map_activity);
		
		title_left_button = (LinearLayout) findViewById(R.id.left_button_layout);
		title_left_button.setOnClickListener(titleButtonClickListener);
		
		discover_activity_head_favorite = (TextView)findViewById(R.id.discover_activity_head_favorite);
		
		discover_activity_head_city_area = (FrameLayout)findViewById(R.id.discover_activity_head_city_area);
        discover_activity_head_city_area.setOnClickListener(titleButtonClickListener);
		
		discover_activity_head_txt_cityname = (TextView)findViewById(R.id.discover_activity_head_txt_cityname);
		discover_activity_head_update = (TextView)findViewById(R.id.discover_activity_head_update);
		
		title_right_button = (TextView) findViewById(R.id.title_right_button);
		// The right title button is made visible and given empty text, then hidden again further
		// down.
		title_right_button.setVisibility(View.VISIBLE);
		title_right_button.setText("");
		title_right_button.setOnClickListener(titleButtonClickListener);

		title_right_layout = (LinearLayout) findViewById(R.id.right_button_layout);
		title_right_layout.setOnClickListener(titleButtonClickListener);
		
		title_right_button.setVisibility(View.GONE);
		
		favoriteHandler = new FavoriteHandler(applicationContext);
		
		filterScrollView = (HorizontalScrollView)findViewById(R.id.filterScrollView);

		table_names.add("All");
		
		// Favorites mode needs set_poi_status for delete requests; the city area is replaced by
		// the favorites header and the right button reads "modify".
		if (is_favorite_activity){
			set_poi_status = new YSSetPoiStatus();
            set_poi_status.init(ysApplication,applicationContext,"setpoistatus");
            
			view_state = 2;
			discover_activity_head_favorite.setVisibility(View.VISIBLE);
			discover_activity_head_city_area.setVisibility(View.GONE);
			
			title_left_button.setVisibility(View.INVISIBLE);
			title_right_layout.setVisibility(View.VISIBLE);
			TextView right_button = (TextView)title_right_layout.findViewById(R.id.right_button);
			right_button.setText(R.string.modify);
			title_right_button.setVisibility(View.GONE);
		}

		sortMenuView = (SortMenuView) findViewById(R.id.sortMenuView);
		
		// Sort entries are "type:text"; the one matching sort_type ("hot" at this point) starts
		// checked.
		for (int i = 0; i < guide_sort_type_array.length; i++) {
			String[] sa = guide_sort_type_array[i].split(":");
			final SortMenuView.SortMenuItem item = new SortMenuView.SortMenuItem();
			item.type = sa[0];
			item.text = sa[1];
			if (item.type.equals(sort_type)) {
				item.checked = true;
			}else{
				item.checked = false;
			}
			menuItems.add(item);
		}
		
		sortMenuView.setMenuItems(menuItems);
		sortMenuView.setMenuClickCallback(sortMenuCallback);

		filter_container = (LinearLayout)findViewById(R.id.filter_container);
		
		
		// One image per filter entry, tagged with its table name so filterImageClickListener knows
		// which was tapped; their order matches the array so updateFilterLayoutUI can use
		// getChildAt(i).
		for(int i=0;i<guide_filter_type_array.length;i++){
			
			String icon = guide_filter_type_array[i].split(":")[0];
			ImageView filter_image = new ImageView(applicationContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 5;
			filter_image.setLayoutParams(params);
			
			filter_image.setOnClickListener(filterImageClickListener);
			filter_image.setTag(icon);
			filter_container.addView(filter_image);
		}
		
		// Draws the icons for the initial ["All"] selection and aligns the row.
		updateFilterLayoutUI();
		
		poi_list = (TCListView) findViewById(R.id.poi_list);
		
		poi_search_edit_layout = (LinearLayout)getLayoutInflater().inflate(R.layout.search_layout, null);
		search_edit = (EditText)poi_search_edit_layout.findViewById(R.id.search_edit);
	    // The header search field opens the search dialog on finger up instead of taking input
	    // itself.
	    search_edit.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the finger-up; other actions return false and keep their
				// default handling.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					showSearchDialog(false);
				}else return false;
				return true;
			}
	    });
		// Long press opens the edit dialog only in favorites mode; the two favorites empty views
		// are inflated only there.
		if(is_favorite_activity){
			poi_list.setOnItemLongClickListener(itemLongClickListener);
			favorite_list_empty_view = getLayoutInflater().inflate(R.layout.favorite_empty_list_view, null);
			favorite_item_empty_view = getLayoutInflater().inflate(R.layout.favorite_empty_item_view, null);
		}
		
		// Added as the parent's last child, which the empty-view swaps elsewhere depend on.
		list_empty_view = getLayoutInflater().inflate(R.layout.guide_empty_list_view, null);
		((ViewGroup)poi_list.getParent()).addView(list_empty_view);
		poi_list.setEmptyView(list_empty_view);
		// The header becomes list row 0, which is why click handlers subtract one from positions.
		poi_list.addHeaderView(poi_search_edit_layout, null, true);
		
		poi_list.setAdapter(poi_adapter);
		poi_list.setOnItemClickListener(poiItemClickListener);
		
		// locationManager must exist before onResume calls startGps.
		createGps();
		
		updateTitleRightButtonBackground();
		updateContentLayout();
	}

	/**
	 * Sends a favorite status change in the background; params are type (String), id (Integer) and
	 * an increase flag (Boolean).
	 */
	private class SetPoiStatusTask extends YSTask {
		@Override
		protected Object doInBackground(Object... params) {
			String poitype = (String) params[0];
			Integer poiid = (Integer) params[1];
			Boolean increase = (Boolean) params[2];
			return set_poi_status.request(poitype, poiid, increase);
		}
	}

	/**
	 * Favorites load: reads favorite ids, loads them into poi_items, requests quotas and
	 * recomputes priorities and distances; the list is filled in onPostExecute.
	 */
	private class FavoriteAsyncTask extends YSTask{
		@Override
		protected Object doInBackground(Object... params) {
			
			// Read off the UI thread and shared with handle() through the field.
			signedPois = RecordUtil.getSignedPOIInfo(applicationContext);
			
			String favorite_pois = GuideNoMapActivity.this.favorite_pois;
			
			// Copies the field to a local and turns "a,b" into "a;b", lowercased, before passing
			// it to initItems.
			favorite_pois = favorite_pois.replaceAll(",", ";").toLowerCase();
			poi_items.initItems(ysApplication,city_id,favorite_pois);
			// With no favorites the task ends here, skipping the query and the quota request.
			if(TextUtils.isEmpty(favorite_pois)) return "OK";
			poi_items.queryItems(ysApplication,city_id);
			
			// onProgressUpdate makes the right title button clickable again after the query.
			publishProgress("query");
			
			StringBuffer sb_pois = null;
			// Joins every ids_map value with ";" to form one quota request string; e.g. values
			// "1,2" and "3" give "1,2;3".
			for(Map.Entry<String, StringBuffer> entry: poi_items.ids_map.entrySet() ){
				StringBuffer sb = entry.getValue();
				if(sb_pois == null) {
					sb_pois = new StringBuffer(sb.toString());
				}else {
					sb_pois.append(";").append(sb.toString());
				}
				
			}
			// "poi_quota" progress redraws the rows so the new counts appear.
			if( poi_quota.request( sb_pois.toString() ) )
				publishProgress("poi_quota");
			// false also rebuilds priorities from cg_quotas, not only distances.
			updatePoiItems(false);
			
			// The list takes the items on the UI thread, in onPostExecute.
			return "OK";
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if("query".equals(values[0])){
				title_right_button.setClickable(true);
			}
			// Only redraws; the rows themselves are added in onPostExecute.
			if(view_state != 1)poi_adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			poi_adapter.clearAndNotify();
			
			ViewGroup group = ((ViewGroup)poi_list.getParent());
			if(group.getChildCount()-1 < 0){
				Log.e(TAG,"group.getChildCount() - 1 < 0");
			}
			// Depends on the parent's last child being the current empty view.
			group.removeViewAt(group.getChildCount()-1);
			group.addView(list_empty_view);
			poi_list.setEmptyView(list_empty_view);
			
			title_right_layout.setClickable(false);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			poi_adapter.changeData();
			title_right_layout.setClickable(true);
			// Chooses the empty view: favorites exist but none pass the filter, or there are no
			// favorites.
			if(poi_items.items.size()>0){
				GuideNoMapActivity.this.title_right_layout.setVisibility(View.VISIBLE);
				if( GuideNoMapActivity.this.poi_adapter.poiItems.size() == 0 ){
					
					ViewGroup group = ((ViewGroup)poi_list.getParent());
					if(group.getChildCount()-1 < 0){
						Log.e(TAG,"group.getChildCount() - 1 < 0");
					}
					
					group.removeViewAt(group.getChildCount()-1);
					group.addView(favorite_item_empty_view);
					poi_list.setEmptyView(favorite_item_empty_view);
				}
			}else{
				GuideNoMapActivity.this.title_right_layout.setVisibility(View.GONE);
				
				ViewGroup group = ((ViewGroup)poi_list.getParent());
				if(group.getChildCount()-1 < 0){
					Log.e(TAG,"group.getChildCount() - 1 < 0");
				}
				group.removeViewAt(group.getChildCount()-1);
				group.addView(favorite_list_empty_view);
				poi_list.setEmptyView(favorite_list_empty_view);
			}
			if(view_state != 1)poi_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Guide-list load: when need_to_query is set it reloads poi_items for the tables named in
	 * params, then requests quotas and recomputes priorities and distances.
	 */
	private class QueryAsyncTask extends YSTask{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (view_state == 1) {
				if (need_to_query) {
				}
			}
			title_left_button.setClickable(false);
			title_right_button.setClickable(false);
			// The list is cleared on the UI thread before poi_items is refilled in the background.
			if (need_to_query) {
				poi_adapter.clearAndNotify();
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			if("button".equals(values[0])){
				title_left_button.setClickable(true);
				title_right_button.setClickable(true);
			}
			// Redraws happen only while the list is visible (view_state not 1).
			if (view_state != 1) {
				if ("query".equals(values[0])) poi_adapter.changeData();
				poi_adapter.notifyDataSetChanged();
			}
		}

		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			title_left_button.setClickable(true);
			title_right_button.setClickable(true);
			
			if (view_state != 1) {
				// updatePoiItems set priorities after changeData had already sorted, so the "hot"
				// order is sorted again with the new values.
				if(sort_type.equals("hot")) Collections.sort(poi_adapter.poiItems, itemSorter);
				poi_adapter.notifyDataSetChanged();
			}
			
		}

		@Override
		protected Object doInBackground(Object... params) {
			
			// Refreshed on each run so sign-in tags follow new records.
			signedPois = RecordUtil.getSignedPOIInfo(applicationContext);
			
			// Updates the favorite ids for the current city on each run.
			favorite_pois = favoriteHandler.getPois(city_id);
			
			if ( need_to_query ) {
				
				// Shadows the field, so the filter selection is untouched. "All" and "Favorite"
				// are filter entries, not tables, so they are left out.
				List<String> table_names = new ArrayList<String>();
				for(int i=0;i<params.length;i++){
					String table = ((String)params[i]).split(":")[0];
					if(!table.equals("All") && !table.equals("Favorite")){
						table_names.add(table);
					}
				}
				
					// The old items are cleared before newQuery loads the named tables; a failed
					// load returns "ERROR" with need_to_query still true, so the next query()
					// retries.
					poi_items.clearItems(ysApplication,city_id);
					boolean ok = poi_items.newQuery(ysApplication,city_id,table_names);
					if( !ok )return "ERROR";
				
				// Records the loaded city so query() does not reset again for it.
				last_city_id = city_id;
				// The list takes the new items on the UI thread, in onProgressUpdate.
				publishProgress("query");
				// Cleared only after a successful load.
				need_to_query = false;
			}
			
			// Sent whether or not a reload happened.
			publishProgress("button");
			
			// Joins every ids_map value with ";" into one quota request, as in FavoriteAsyncTask.
			StringBuffer sb_pois = null;
			for(Map.Entry<String, StringBuffer> entry: poi_items.ids_map.entrySet() ){
				StringBuffer sb = entry.getValue();
				if(sb_pois == null) {
					sb_pois = new StringBuffer(sb.toString());
				}else {
					sb_pois.append(";").append(sb.toString());
				}
				
			}
			// Only a successful quota request triggers the "poi_quota" redraw.
			if( poi_quota.request( sb_pois.toString() ) )
				publishProgress("poi_quota");
			
			updatePoiItems(false);
			return "OK";
		}
		
	}

	/**
	 * Applies a sort picked from the menu: closes the menu, jumps the list back, logs the choice,
	 * stores sort_type and rebuilds the rows.
	 */
	private final iSortMenuCallback sortMenuCallback = new iSortMenuCallback() {
		@Override
		public void SortMenuItemClick(final String type) {
			sortMenuView.toggleMenu();
			if(!poi_list.isStackFromBottom())poi_list.setStackFromBottom(true);
			poi_list.setStackFromBottom(false);
			
			Log.i(TAG,type);
			
			HashMap<String, String> method_map = new HashMap<String, String>();
			method_map.put("method", type);
			TCFlurryAgent.onEvent("GuideSort",method_map);
		
			// itemSorter reads sort_type, so it must be set before the rebuild below.
			sort_type = type;
			
			// Only the "region" sort turns on region headers in handle().
			if( type.equals("region") ){
				region = true;
			}else{
				region = false;
			}
			
			poi_adapter.notifyDataAndAdapter();
		}
	};
	/**
	 * Shared by itemSorter and QueryAsyncTask; "hot" is the initial sort and the one query()
	 * restores on a city change.
	 */
	private String sort_type = "hot";
	/**
	 * Orders rows by the field chosen by sort_type; an unrecognised sort_type returns 0 for every
	 * pair, so Collections.sort, being stable, keeps the original order.
	 */
	private final Comparator<PoiItem> itemSorter = new Comparator<PoiItem>() {

		@SuppressWarnings("rawtypes")
		public int compareObject(final Object o1, final Object o2) {
			if (o1 instanceof String) {
				return compare((String) o1, (String) o2);
			} else if (o1 instanceof Integer) {
				return compare((Integer) o1, (Integer) o2);
			} else if (o1 instanceof Float) {
				return compare((Float) o1, (Float) o2);
			} else if (o1 instanceof Double) {
				return compare((Double) o1, (Double) o2);
			} else if (o1 instanceof Character) {
				return compare((Character) o1, (Character) o2);
			}
			// Reached only for types not handled above, such as a boxed Long.
			return 1;
		}
		
		
		private int compare(Character o1, Character o2) {
			return o1.compareTo(o2);
		}

		// Compares strings by their lowercased, trimmed GB2312 bytes, each read as unsigned, then
		// by length.
		public synchronized int compare(final String o1, final String o2) {
			try {
				byte[] v1 = o1.toLowerCase().trim().getBytes("GB2312");
				byte[] v2 = o2.toLowerCase().trim().getBytes("GB2312");

				int len1 = v1.length;
				int len2 = v2.length;
				int n = Math.min(len1, len2);

				int pos = 0;
				// Compares byte by byte over the shorter length, e.g. "ab" against "ac" stops at
				// 0x62 versus 0x63 and returns -1.
				while (n-- != 0) {
					int c1 = v1[pos];
					int c2 = v2[pos];
					// Java bytes are signed; adding 256 makes 0x80..0xFF count as 128..255, so
					// multi-byte characters sort after ASCII.
					if (c1 < 0)
						c1 += 256;
					if (c2 < 0)
						c2 += 256;
					if (c1 != c2) {
						return c1 - c2;
					}
					pos++;
				}
				// Equal prefixes put the shorter string first: "ab" before "abc" gives -1.
				return len1 < len2 ? -1 : (len1 == len2 ? 0 : 1);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return 0;// 不可能发生的
		}

		@SuppressWarnings("unused")
		private String changeCharset(String str, String newCharset) {
			if (str != null) {
				try {
					byte[] bs = str.getBytes();
					return new String(bs, newCharset);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "changeCharset", e);
				}
			}
			return "";
		}

		public int compare(final Float o1, final Float o2) {
			return o1.compareTo(o2);
		}

		public int compare(final Double o1, final Double o2) {
			return o1.compareTo(o2);
		}

		public int compare(final Integer o1, final Integer o2) {
			return o1.compareTo(o2);
		}

		// All orders are ascending except "coupon" and "hot", which are negated so higher values
		// come first.
		@Override
		public int compare(final PoiItem object1, final PoiItem object2) {
			int compare = 0;
			// Name order goes through the GB2312 byte comparison.
			if (sort_type.equals("name")) {
				compare = compareObject(object1.name, object2.name);
			} else if (sort_type.equals("coupon")) {
				
				// Flag character 2 marks a coupon; negating puts '1' before '0'.
				char flag1 = object1.flag.charAt(2);
				char flag2 = object2.flag.charAt(2);
				
				compare = -compareObject(flag1, flag2);
			} else if (sort_type.equals("hot")) {
				// Larger priorities first, e.g. 5 before 2 before 0.
				compare = -compareObject(object1.priority, object2.priority);
			} else if (sort_type.equals("price")) {
				// Lowest lowercost first; negative values, shown as free, come before paid ones.
				compare = compareObject(object1.lowercost, object2.lowercost);
			} else if (sort_type.equals("distance")) {
				compare = compareObject(object1.distance, object2.distance);
			}else if (sort_type.equals("region")) {
				// Region order groups equal regions together, which the region headers in handle()
				// need.
				compare = compareObject(object1.region, object2.region);
			}
			
			return compare;
		}
	};

	/**
	 * Handles the buttons of the multi-choice dialog, identified by their tags.
	 */
	private final View.OnClickListener multiChoiceButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removing first means the next show rebuilds the dialog with the updated
			// favorite_array.
			removeMultiChoiceDialog();
			String tag = (String) v.getTag();
			// "hide" switches to the show options and "show" back to the hide options.
			if (tag.equals("hide")) {
				favorite_array = favorite_show_array;
			} else if (tag.equals("show")) {
				favorite_array = favorite_hide_array;
			} else if (tag.equals("modify")) {
				// "modify" flips modify mode and redraws so rows show or hide their modify icons.
				if(modify){
					modify = false;
				}else{
					modify = true;
				}
				poi_adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Row position in the edit dialog's adapter that shows its delete button; -1 means none.
	 */
	private int modify_index = -1;
	private boolean modify;
	
	/**
	 * Marks the tapped row in the edit dialog; the position comes from the tag handle() set.
	 */
	private View.OnClickListener modifyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( v instanceof ImageView ){
				modify_index = (Integer)v.getTag();
				// Only the edit dialog's list is redrawn; the main list follows when that dialog
				// is dismissed.
				favorite_edit_poi_adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Deletes one favorite: from the handler's store, from poi_items and from both adapters, then
	 * sends a status request with increase false.
	 */
	private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The tag is the row's item: the edit dialog's rows may be in another order than poi_adapter's.
			PoiItem item = (PoiItem) v.getTag();
			
			// The store is keyed by city, type and id.
			favoriteHandler.deletePoi(city_id, item.type, item.id);
			
			// Removing the same object from all three lists keeps them consistent without a
			// reload.
			poi_items.items.remove(item);
			poi_adapter.poiItems.remove(item);
			favorite_edit_poi_adapter.poiItems.remove(item);
			favorite_edit_poi_adapter.notifyDataSetChanged();
			// No row stays marked after a delete, since positions have shifted.
			modify_index = -1;
			
			// Deleting the last favorite hides the modify button, shows the no-favorites empty
			// view and closes the edit dialog.
			if(poi_items.items.size()>0){
				GuideNoMapActivity.this.title_right_layout.setVisibility(View.VISIBLE);
			}else{
				GuideNoMapActivity.this.title_right_layout.setVisibility(View.GONE);
				
				ViewGroup group = ((ViewGroup)poi_list.getParent());
				if(group.getChildCount()-1 < 0){
					Log.e(TAG,"group.getChildCount() - 1 < 0");
				}
				
				group.removeViewAt(group.getChildCount()-1);
				group.addView(favorite_list_empty_view);
				poi_list.setEmptyView(favorite_list_empty_view);
				
				if( editDialog != null ){
					editDialog.cancel();
					editDialog = null;
				}
			}
			
			// Runs after the local removal, so the list does not wait on the request.
			SetPoiStatusTask set_poi_status_task = new SetPoiStatusTask();
			set_poi_status_task.execute(item.type, item.id,false);
		}
	};
	
	/**
	 * Long press in favorites mode opens the edit dialog with the pressed favorite marked.
	 */
	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			modify =true;
			// Offset by one for the search header row. The edit dialog lists every favorite, so
			// the mark goes on the pressed item's row there, the position used in handle().
			PoiItem item = position > 0 ? poi_adapter.getItem(position-1) : null;
			showEditDialog();
			// Must follow showEditDialog, which creates a fresh favorite_edit_poi_adapter;
			// indexOf(null) for the header row gives -1, so no row is marked.
			modify_index = favorite_edit_poi_adapter.poiItems.indexOf(item);
			
			// Returning true consumes the long press so no item click follows.
			return true;
		}
		
	};
	
	/**
	 * Lowercased search text read by every adapter's changeData; "" matches every name and is
	 * restored when the search dialog closes.
	 */
	private String search_key_word = "";
	
	private final TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit rebuilds the search results from poi_items.
			search_key_word = s.toString().toLowerCase();
			guide_search_poi_adapter.notifyDataAndAdapter();
		}
	};
	
	private View favorite_edit_layout;
	private ListView favorite_edit_poi_list;
	private PoiNewAdapter favorite_edit_poi_adapter;
	
	/**
	 * Builds a full-screen dialog listing every loaded favorite with the current modify state; a
	 * previous edit dialog is cancelled first.
	 */
	private void showEditDialog() {
		Log.i(TAG, "XXXXXXXXXXXXXX searchClickListener XXXXXXXXXXXXXX");
		
		if (editDialog != null) {
			editDialog.cancel();
			editDialog = null;
		}
		
		// The filter is reset to "All" so the edit dialog and the main list both list every
		// favorite.
		table_names.clear();
		table_names.add("All");
		poi_adapter.clearAndNotify();
		poi_adapter.changeData();
		
		editDialog = new Dialog(GuideNoMapActivity.this, R.style.tt_dialog);
		editDialog.setCanceledOnTouchOutside(true);
		favorite_edit_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.favorite_edit_layout, null);
		// FILL_PARENT here is then replaced by explicit sizes: screen width and the visible frame
		// height.
		editDialog.setContentView(favorite_edit_layout, new WindowManager.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		WindowManager.LayoutParams lp = editDialog.getWindow().getAttributes();
		lp.width = ysApplication.screen_width;
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		// Using the visible display frame keeps the dialog within the area the status bar leaves
		// free.
		lp.height = frame.height();
		editDialog.getWindow().setAttributes(lp);
		editDialog.onWindowAttributesChanged(lp);
		
		// Dismissal, by any route, leaves modify mode.
		editDialog.setOnDismissListener(editDialogCancelListener);
		
		favorite_edit_poi_list = (ListView)favorite_edit_layout.findViewById(R.id.poi_list);
		// A new adapter each time; modifyClickListener, deleteClickListener and
		// itemLongClickListener use whichever one is current.
		favorite_edit_poi_adapter = new PoiNewAdapter(applicationContext,false);
		favorite_edit_poi_list.setAdapter(favorite_edit_poi_adapter);
		// Reads table_names (now "All") and sort_type, so the edit list has the same order as the
		// main list.
		favorite_edit_poi_adapter.changeData();
		favorite_edit_poi_adapter.notifyDataSetChanged();
		
		editDialog.show();
		
	}
	
	/**
	 * Resets modify state and redraws icons and the main list; the filter shows "All" because
	 * showEditDialog reset it.
	 */
	private final DialogInterface.OnDismissListener editDialogCancelListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(final DialogInterface dialog) {
			modify = false;
			modify_index = -1;
			updateFilterLayoutUI();
			poi_adapter.notifyDataSetChanged();
		}
	};
	
	private EditText guide_search_edit;
	private View guide_search_layout;
	private View guide_search_list_empty_view;
	private TextView guide_search_cancel_button;
	/**
	 * Closes the search dialog; its dismiss listener then clears search_key_word.
	 */
	private final View.OnClickListener guideSearchCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			
			if (searchDialog != null) {
				searchDialog.cancel();
				searchDialog = null;
			}
		}
	};
	
	/**
	 * Hides the soft keyboard as soon as the search results start scrolling.
	 */
	private final AbsListView.OnScrollListener guideSearchPoiListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState != SCROLL_STATE_IDLE){
				//隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(guide_search_edit.getWindowToken(), 0);
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	private final AdapterView.OnItemClickListener guideSearchPoiItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The search list has no header, so the position indexes the adapter directly.
			PoiItem item = guide_search_poi_adapter.getItem(position);
			
			HashMap<String, String> method_map = new HashMap<String, String>();
			method_map.put("method", item.name);
			TCFlurryAgent.onEvent("GuideTabSearchResult",method_map);
			
			// Opens the POI unless in view_state 1, then closes the search dialog either way.
			if(view_state != 1){
				enterPoiActivity(item);
			}
			if (searchDialog != null) {
				searchDialog.cancel();
				searchDialog = null;
			}
		}
	};
	
	private final DialogInterface.OnDismissListener searchDialogCancelListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(final DialogInterface dialog) {
			// The next search dialog opens with every item listed.
			search_key_word = "";
		}
	};
	/**
	 * Focuses the search field and asks for the keyboard once the dialog is on screen, when the
	 * field can take focus.
	 */
	private final DialogInterface.OnShowListener searchDialogShowListener = new DialogInterface.OnShowListener() {

		@Override
		public void onShow(DialogInterface dialog) {
			guide_search_edit.requestFocus();
			//显示键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(guide_search_edit, InputMethodManager.SHOW_IMPLICIT);
		}
	};
	
	private PoiNewAdapter guide_search_poi_adapter;
	private ListView guide_search_poi_list;

	/**
	 * Builds a full-screen search dialog with its own search adapter; the main list is left as is.
	 */
	private void showSearchDialog(boolean switch_table) {
		Log.i(TAG, "XXXXXXXXXXXXXX searchClickListener XXXXXXXXXXXXXX");
		
		TCFlurryAgent.onEvent("GuideTabSearch");
		
		if (searchDialog != null) {
			searchDialog.cancel();
			searchDialog = null;
		}
		
		searchDialog = new Dialog(GuideNoMapActivity.this, R.style.tt_dialog);
		searchDialog.setCanceledOnTouchOutside(true);
		guide_search_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.guide_search_layout, null);
		searchDialog.setContentView(guide_search_layout, new WindowManager.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();
		lp.width = ysApplication.screen_width;
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		
		lp.height = frame.height();
		searchDialog.getWindow().setAttributes(lp);
		searchDialog.onWindowAttributesChanged(lp);
		
		searchDialog.setOnDismissListener(searchDialogCancelListener);
		searchDialog.setOnShowListener(searchDialogShowListener);
		
	    guide_search_poi_list = (ListView)guide_search_layout.findViewById(R.id.poi_list);
	    // The empty view is added to the result list's parent and set as its empty view, so an
	    // unmatched keyword shows it.
	    guide_search_list_empty_view = getLayoutInflater().inflate(R.layout.guide_search_empty_list_view, null);
		((ViewGroup)guide_search_poi_list.getParent()).addView(guide_search_list_empty_view);
		guide_search_poi_list.setEmptyView(guide_search_list_empty_view);
		guide_search_poi_list.setOnItemClickListener(guideSearchPoiItemClickListener);
	    
	    guide_search_edit = (EditText)guide_search_layout.findViewById(R.id.search_edit);
	    guide_search_edit.addTextChangedListener(watcher);
	    guide_search_cancel_button = (TextView)guide_search_layout.findViewById(R.id.cancel_button);
	    guide_search_cancel_button.setOnClickListener(guideSearchCancelButtonClickListener);
	    
	    // Search mode means no sorting and no region headers; results follow poi_items order with
	    // the selected type first.
	    guide_search_poi_adapter = new PoiNewAdapter(applicationContext,true);
	    guide_search_poi_list.setAdapter(guide_search_poi_adapter);
	    guide_search_poi_list.setOnItemClickListener(guideSearchPoiItemClickListener);
	    guide_search_poi_list.setOnScrollListener(guideSearchPoiListScrollListener);
	    // search_key_word is "" here, so the dialog opens listing every item that passes the
	    // filter.
	    guide_search_poi_adapter.changeData();
	    guide_search_poi_adapter.notifyDataSetChanged();
	    
		searchDialog.show();
		
		// With switch_table true the filter is reset to "All" after the dialog is shown; the one
		// call here passes false.
		if(switch_table){
			if (!table_names.get(0).equals("All") ) {
				table_names.clear();
				table_names.add("All");
				updateFilterLayoutUI();
			}
			if (view_state == 1) {}
		}
	}
	
	

	@Override
	public void onBackPressed() {
		// Back first leaves modify mode and rebuilds the list, then closes an open sort menu, and
		// only then leaves the screen.
		if (!modify) {
			if(sortMenuView.getVisibility() == View.VISIBLE){
				sortMenuView.toggleMenu();
			}else{
				super.onBackPressed();
			}
		} else {
			modify = false;
			modify_index = -1;
			poi_adapter.notifyDataAndAdapter();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Location updates run only while the screen is resumed; onPause stops them.
		startGps();
		// Refreshes the favorite ids before the task starts; the favorites task reads this field.
		favorite_pois = favoriteHandler.getPois(city_id);
		if (view_state == 1) {
		}
		// Each resume reloads or refreshes the list and the update badge.
		query();
		updateTip();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (view_state == 1) {
		}
		// Removes the listener registered by startGps.
		stopGps();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The default image is recycled twice over the method, each time only if not yet recycled,
		// so the second check finds it done.
		if (default_bg != null && !default_bg.isRecycled()) {
			default_bg.recycle();
		}
		poi_items.release();
		
		if(favoriteHandler != null ){
			favoriteHandler.close();
			favoriteHandler = null;
		}
		
		// Running tasks are cancelled so they stop updating this screen.
		if(favoriteTask != null ){
			favoriteTask.cancel();
			favoriteTask = null;
		}
		
		if(queryTask != null ){
			queryTask.cancel();
			queryTask = null;
		}
		
		if( default_bg != null && !default_bg.isRecycled() ){
			default_bg.recycle();
		}
		
	}
	
	/**
	 * Starts the load for the current mode, first resetting filter, view mode and sort when the
	 * city changed since the last load.
	 */
	private void query(){
		
		
		// A city change resets the filter to "All", the mode to 0 and the sort to "hot", and
		// forces a reload.
		if(!last_city_id.equals(city_id)){
			if( !table_names.get(0).equals("All") ){
				table_names.clear();
				table_names.add("All");
				updateFilterLayoutUI();
			}
			if(view_state != 0){
				view_state = 0;
				updateTitleRightButtonBackground();
				updateContentLayout();
			}
			if(!sort_type.equals("hot")){
				sort_type = "hot";
			}
			
			need_to_query = true;
		}
		if( !is_favorite_activity ){
			// Only one query task runs at a time; the previous one is cancelled before a new one
			// starts.
			if(queryTask != null ){
				queryTask.cancel();
				queryTask = null;
			}
			queryTask = new QueryAsyncTask();
			// The filter entries are passed as params; QueryAsyncTask takes the table names from
			// them.
			queryTask.execute(guide_filter_type_array);
		}else{
			if(favoriteTask != null ){
				favoriteTask.cancel();
				favoriteTask = null;
			}
			favoriteTask = new FavoriteAsyncTask();
			// The favorites task gets the same params but does not read them.
			favoriteTask.execute(guide_filter_type_array);
		}
	}
	
	/**
	 * Left empty so this screen shows no action bar setup from the superclass.
	 */
	@Override
	protected void initActionBar() {}

	@Override
	protected void onCityServiceBind() {
		// Shows the default city's name once the city service is bound; the favorites screen has
		// no city header.
		if( !is_favorite_activity && cityService != null ){
			CityData cityData = (CityData) cityService.downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(GuideNoMapActivity.this));
			discover_activity_head_txt_cityname.setText(cityData.name);
		}
		updateTip();
	}
	
	@Override
	protected void onCityDataChanged() {
		if( !is_favorite_activity && cityService != null ){
			CityData cityData = (CityData) cityService.downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(GuideNoMapActivity.this));
			discover_activity_head_txt_cityname.setText(cityData.name);
		}
	}
	
	/**
	 * Counts city downloads whose hasUpdate() is true; a positive count is shown as a badge, zero
	 * hides it, and a missing service or map leaves it untouched.
	 */
	private void updateTip(){
		if( cityService != null && cityService.downloadDataHashMap != null ){
			int updateCount = 0;
			for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
				TCDownloadData2 data = entry.getValue();
				if( data.hasUpdate() ) updateCount++;
			}
			if( updateCount > 0 ){
				discover_activity_head_update.setText(String.valueOf(updateCount));
				discover_activity_head_update.setVisibility(View.VISIBLE);
			}else{
				discover_activity_head_update.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Recomputes each item's distance; when only_position is false it also rebuilds the per-type
	 * priority strings, item priorities and, when either cg map has entries, item flags.
	 */
	private void updatePoiItems(boolean only_position){
		// Skipped while poi_items is being queried, so a location fix arriving mid-load changes
		// nothing.
		if(poi_items.querying)return;
		if(!only_position){
			// Each of the five types gets its priority list wrapped in commas; an empty list
			// removes the type's entry.
			String site_priority = cg_quotas.getCGPriority("cgpriority", city_id, "site");
			if( priority_map.containsKey("site") ) priority_map.remove("site");
			// The wrapping commas let ",id=" match whole ids only: ",3=" is not found in ",30=2,".
			if( !TextUtils.isEmpty(site_priority) ) priority_map.put("site", "," + site_priority + ",");
			
			String restaurant_priority = cg_quotas.getCGPriority("cgpriority", city_id, "restaurant");
			if( priority_map.containsKey("restaurant") ) priority_map.remove("restaurant");
			if( !TextUtils.isEmpty(restaurant_priority) ) priority_map.put("restaurant", "," + restaurant_priority + ",");
			
			String hotel_priority = cg_quotas.getCGPriority("cgpriority", city_id, "hotel");
			if( priority_map.containsKey("hotel") ) priority_map.remove("hotel");
			if( !TextUtils.isEmpty(hotel_priority) ) priority_map.put("hotel", "," + hotel_priority + ",");
			
			if( priority_map.containsKey("shopping") ) priority_map.remove("shopping");
			String shopping_priority = cg_quotas.getCGPriority("cgpriority", city_id, "shopping");
			if( !TextUtils.isEmpty(shopping_priority) ) priority_map.put("shopping", "," + shopping_priority + ",");
			
			String fun_priority = cg_quotas.getCGPriority("cgpriority", city_id, "fun");
			if( priority_map.containsKey("fun") ) priority_map.remove("fun");
			if( !TextUtils.isEmpty(fun_priority) ) priority_map.put("fun", "," + fun_priority + ",");
			
		}
		
		for (int i = 0; i < poi_items.items.size(); i++) {
			PoiItem item = poi_items.items.get(i);
			// The 1-degree threshold skips the unset 0 position and items without coordinates,
			// keeping their old distance.
			if(latitude >1 && longitude>1 && item.la>1 && item.lo>1){
				item.distance = getDistance(latitude,longitude,item.la,item.lo);
			}
			if(only_position)continue;
			
			// Priority resets to 0 each run, so an item dropped from the list loses its tag.
			item.priority = 0;
			if( priority_map.containsKey(item.type.toLowerCase()) ){
				
				// entries look like ",id=priority,id=priority,"
				String points = priority_map.get(item.type.toLowerCase());
				// With points ",12=5,30=2,", id 30 finds ",30=", start lands after it and end at
				// the next comma, giving priority 2.
				if( points.contains( "," + item.id + "=" ) ){
					int start = points.indexOf( "," + item.id + "=" ) + ("," + item.id + "=").length();
					int end = points.indexOf(",",start);
					item.priority = Integer.parseInt(points.substring(start, end));
				}
			}
			
			// With both cg maps empty, item.flag stays as loaded.
			if( cgcollabs_map.isEmpty() && cgcoupons_map.isEmpty()  ) continue;
			// The rebuilt flag keeps only character 0 from the old one; character 7 comes from
			// collabs and 2 from coupons, the rest are '0'.
			char[] flag_chars = new char[]{'0','0','0','0','0','0','0','0'};
			
			if( item.flag.startsWith("1")){
				flag_chars[0] = '1';
			}
			
			if( cgcollabs_map.containsKey(item.type)){
				List<String> cgcollabs = cgcollabs_map.get(item.type);
				if( cgcollabs.contains(String.valueOf(item.id)) ){
					flag_chars[7] = '1';
				}
			}
			
			if( cgcoupons_map.containsKey(item.type)){
				List<String> cgcoupons = cgcoupons_map.get(item.type);
				if( cgcoupons.contains(String.valueOf(item.id)) ){
					flag_chars[2] = '1';
				}
			}
			
			if( item.flag.charAt(2) == '1'){
				
			}
			if( item.flag.length() > 7 && item.flag.charAt(7) == '1' ){
				
			}
			
			// Always eight characters, so handle() and the coupon sort can read indexes 2 and 7.
			item.flag = new String(flag_chars);
			Log.i("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX",item.flag);
		}
	}
	
	/**
	 * Offers to open the system location settings, or to cancel.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.gps_settings));

		// Setting Dialog Message
		alertDialog.setMessage(getString(R.string.gps_menu));

		// On pressing Settings button
		alertDialog.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		// On pressing cancel button
		alertDialog.setNegativeButton(getString(android.R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}
	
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

			// A fix only updates coordinates and distances; the rows show them on their next
			// redraw.
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				updatePoiItems(true);
			}
		}
	};

	/** flag for GPS status */
	boolean canGetLocation = false;

	boolean isGPSEnabled = false;

	boolean isNetworkEnabled = false;
	
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

	/**
	 * Set in createGps from onCreate; startGps reads it without a null check, so it must run after
	 * onCreate.
	 */
	protected LocationManager locationManager;
	
	private void stopGps() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Registers updates from the network provider, and from GPS only when no network last-known
	 * location was found; with neither enabled nothing is registered and the coordinates keep
	 * their old values.
	 */
	private void startGps() {
		
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {
			
		} else {
			this.canGetLocation = false;

			Location location = null;
			// The last known network location seeds latitude and longitude before any update
			// arrives.
			if (isNetworkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES,locationListener);
				Log.d("Network", "Network");
				if (locationManager != null) {
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			
			// GPS is skipped when the network already gave a location.
			if (isGPSEnabled && location == null) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES,locationListener);
				Log.d("GPS Enabled", "GPS Enabled");
				if (locationManager != null) {
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}

			// Seeds the coordinates; distances follow on the next updatePoiItems call.
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		}
	}
	
	/**
	 * Uses the application context so the manager does not hold this activity.
	 */
	private void createGps() {
		locationManager = (LocationManager) applicationContext.getSystemService(LOCATION_SERVICE);
	}
	
	/**
	 * Degrees to radians, e.g. 180 gives pi.
	 */
	private double rad(double d) {  
		   return d * Math.PI / 180.0;  
		}  
		/** 
		 * 获取距离 
		 * @param lat1 
		 * @param lng1 
		 * @param lat2 
		 * @param lng2 
		 * @return distance 
		 */
		private double getDistance(double lat1, double lng1, double lat2,  
		        double lng2) {  
		    // Two points 0.01 degree of latitude apart on the same longitude give a = 0.01 * pi /
		    // 180, about 0.0001745, and x = 0, so the result is about 0.0001745 * 6371229, roughly
		    // 1112 m.
		    double radLat1 = rad(lat1);  
		    double radLat2 = rad(lat2);  
		    double a = radLat1 - radLat2;  
		    double b = rad(lng1) - rad(lng2);  
		    // equirectangular approximation, result in meters
		    double x = 0.5 * b * (Math.cos(radLat1) + Math.cos(radLat2));
		    return 6371229.0 * Math.sqrt(Math.pow(a, 2.0) + Math.pow(x, 2.0));  
		}  
		
		private String distanceToText(double distance){
			DecimalFormat df;
			String distance_text;
			// Above 1000 m the value is shown in km with two decimals, 1112 m becoming "1.11km";
			// otherwise whole metres, 850 becoming "850 m".
			if(distance>1000){
				df = new DecimalFormat("0.00");
				distance_text = (df.format(distance/1000))+"km";
			}else{
				df = new DecimalFormat("0");
				distance_text = df.format(distance)+" m";
			}
			return distance_text;
		}
	
}
