/*
 * Shows one city's points of interest as a filterable, sortable list or as markers on a Google or
 * OSM map, or, when started with the favourite flag, the user's saved favourites with an edit mode
 * for deleting them. onResume calls query, which starts QueryAsyncTask or FavoriteAsyncTask. Each
 * task fills poi_items off the UI thread, works out distance, priority and flags in
 * updatePoiItems, and publishes progress so that PoiNewAdapter.changeData or
 * PoiItemizedOverlay.updateOverlay rebuilds what is shown. All of these share three fields:
 * table_names (the active filter), sort_type (the key used by itemSorter) and view_state (list,
 * map or favourites). The location listener keeps latitude and longitude current; they feed row
 * distances and the user's "pin" marker. The search and edit dialogs each build their own
 * PoiNewAdapter over the same poi_items.
 */
package com.tc.yuanshi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.darvds.ribbonmenu.SortMenuView;
import com.darvds.ribbonmenu.iSortMenuCallback;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tc.TCFlurryAgent;
import com.tc.download2.TCDownloadData2;
import com.tc.view.TCListView;
import com.tc.yuanshi.CGQuotas;
import com.tc.yuanshi.EnhancedMapView;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.ImageDownloader;
import com.tc.yuanshi.YSMainMapActivity;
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

import net.osmand.LogUtil;
import net.osmand.access.AccessibleToast;

/**
 * Fields such as city_id, map_view, osm_map_view, poi_overlay, pop_view, google_pop_view,
 * locate_button and cityService are not declared here, so they come from YSMainMapActivity. Every
 * method below reads them as shared state.
 */
public class GuideActivity extends YSMainMapActivity
{
    private static final String TAG = GuideActivity.class.getSimpleName();
    /**
     * onCreate sizes the push tip to this fraction of the screen width, so a 720 px wide display
     * gives a tip 522 px wide.
     */
    public static final float PUSH_TIP_WIDTH_PERCENT = 0.725f;
    /**
     * Intent extra read once in onCreate. When it is true the activity runs in favourites mode:
     * view_state becomes VS_FAVORITE and FavoriteAsyncTask loads the data instead of
     * QueryAsyncTask.
     */
    public static final String KEY_IS_FAVORITE_ACTIVITY = "is_favorite_activity";
    /**
     * Broadcast action that filterBroadcastReceiver is registered for in onCreate. It is
     * unregistered again in onDestroy.
     */
    public static final String EVENT_FILTER = "EVENT_FILTER";
    /**
     * Dialog id that onCreateDialog recognises. removeMultiChoiceDialog removes the dialog by the
     * same id, so it is rebuilt from the current favorite_array the next time it is shown.
     */
    private static final int MULTI_CHOICE_DIALOG_ID = 10000;
    /**
     * Pending filter type, static so it can be set before this activity instance exists. Whichever
     * of onResume or the EVENT_FILTER receiver first finds it non-empty passes it to doFilter and
     * then sets it back to null, so it is applied only once.
     */
    public static String filter                                     = null;
    /**
     * Filled once in onCreate from guide_sort_type_array and handed to sortMenuView. The checked
     * flag marks the entry whose type equals sort_type at that moment.
     */
    private final ArrayList<SortMenuView.SortMenuItem> menuItems    = new ArrayList<SortMenuView.SortMenuItem>();
    private boolean is_favorite_activity;
    private PoiItems poi_items;
    /**
     * Adapter of the main list. The list also has the search header at position 0, so list
     * positions are one higher than this adapter's positions.
     */
    private PoiNewAdapter poi_adapter;
    /**
     * At most one task of each kind runs at a time: query cancels the previous one before it
     * starts a new one, and onDestroy cancels both.
     */
    private FavoriteAsyncTask favoriteTask;
    private QueryAsyncTask queryTask;
    private Dialog editDialog;
    private Dialog searchDialog;
    /**
     * True when the next QueryAsyncTask must reload poi_items from storage and not just refresh
     * tags. It is set in onCreate and by query on a city change or a forced query, and it is
     * cleared only after a successful load.
     */
    private boolean need_to_query;
    /**
     * The city whose data was last loaded. query compares it with city_id to detect that the user
     * picked another city in CityActivity.
     */
    private String last_city_id;
    /**
     * Empty views swapped in as the last child of poi_list's parent. The code that swaps them
     * removes that last child and assumes it is the empty view currently shown.
     */
    private View list_empty_view;
    private View favorite_list_empty_view;
    private View favorite_item_empty_view;
    private LinearLayout push_tip;
    private ImageView push_tip_close;
    private TextView push_tip_title;
    private TextView push_tip_content;
    private Animation pushTipAppearAnimation;
    private Animation pushTipDisappearAnimation;
    private TextView discover_activity_head_favorite;
    private FrameLayout discover_activity_head_city_area;
    private TextView discover_activity_head_txt_cityname;
    private TextView discover_activity_head_update;
    private HorizontalScrollView filterScrollView;
    private LinearLayout filter_container;
    private TextView title_right_button;
    private LinearLayout title_left_button;
    private ImageView osm_locate_button;
    private LinearLayout poi_search_edit_layout;
    private SortMenuView sortMenuView;
    private EditText search_edit;
    private LinearLayout title_right_layout;
    private TCListView poi_list;
    private Drawable pin_marker;
    /**
     * Placeholder bitmap handed to imageDownloader for rows whose image has not arrived yet.
     * onDestroy recycles it.
     */
    private Bitmap   default_bg;
    private final ImageDownloader imageDownloader       = new ImageDownloader();
    /**
     * Both values are overwritten in each pass of the marker loop in onCreate, so they end up with
     * the last filter type's marker sizes. pin_top offsets the Google pop view above its marker.
     */
    private int pin_left;
    private int pin_top;
    /**
     * String read in the background from RecordUtil. ViewHolder.handle looks inside it for
     * "type_id_" to show the signed tag.
     */
    String signedPois;
    /**
     * Favourites string of the current city, passed to favoriteHandler.hasPoi. FavoriteAsyncTask
     * turns its commas into semicolons and lowercases it before handing it to poi_items.
     */
    String favorite_pois;
    private String[] guide_sort_type_array;
    /**
     * Each entry is split on ':' and the part before the colon is a POI type. The marker loop
     * starts at index 1, and index 0 is the image lit when every other type is chosen, so index 0
     * is the "All" entry.
     */
    private String[] guide_filter_type_array;
    /**
     * favorite_array points at one of the two resource arrays below, and the multi-choice dialog
     * is built from it. The "hide" and "show" buttons switch it to the other array.
     */
    private String[] favorite_show_array;
    private String[] favorite_hide_array;
    private String[] favorite_array;
    private FavoriteHandler favoriteHandler;
    private View favorite_edit_layout;
    private ListView favorite_edit_poi_list;
    private PoiNewAdapter favorite_edit_poi_adapter;
    private PoiNewAdapter guide_search_poi_adapter;
    /**
     * True only while sort_type is "region". ViewHolder.handle then draws a region header above
     * each new region, except in the search list.
     */
    private boolean region;
    /**
     * Edit mode. Rows show a modify icon in place of the arrow, and the selected row shows a
     * delete button. Back, the edit dialog's dismiss and the "modify" menu button all leave it.
     */
    private boolean modify;
    /**
     * The value 0x01 is not used. VS_FAVORITE is neither list nor map, so in favourites mode
     * isListView and isMapView are both false and the list stays visible.
     */
    private final int VS_LIST_VIEW = 0x00;
    private final int VS_OSM_MAP_VIEW = 0x02;
    private final int VS_FAVORITE = 0x03;
    private int view_state = VS_LIST_VIEW;
    /**
     * Used by both favourites empty views. It broadcasts TAB_BROADCAST with favorite=true;
     * whatever receives that broadcast is outside this activity.
     */
    private final View.OnClickListener goto_button_click_listener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            sendBroadcast(new Intent("TAB_BROADCAST").putExtra("favorite", true));
        }
    };
    
    // Google Map View's zoom and center
    private int map_zoom                                            = -1;
    /**
     * Together with map_zoom (-1 when nothing is saved), this holds the Google map view saved on
     * pause or when leaving the map. onResume and QueryAsyncTask.onPostExecute restore it and then
     * reset both fields.
     */
    private GeoPoint map_center;
    /**
     * cg_quotas supplies the "cgpriority" strings read in updatePoiItems. poi_quota supplies the
     * comment and check-in counts shown in rows and pop views.
     */
    CGQuotas cg_quotas;
    YSPoiQuota poi_quota;
    /**
     * Created only in favourites mode. It is used solely by SetPoiStatusTask after a favourite is
     * deleted.
     */
    YSSetPoiStatus set_poi_status;
    String currentMapName;
    /**
     * The active filter. The list adapter and the overlay read only index 0, either "All" or one
     * type, so any code that empties this list must add an entry back before the next refresh.
     */
    private List<String> table_names                    = new ArrayList<String>();
    /**
     * The list's filter, kept while the map is shown so that switching back to the list restores
     * it.
     */
    private String list_table_name                      = "All";

    /**
     * Hides the three map buttons before showing the dialog from createDialog. What that dialog
     * does with them lies outside this activity.
     */
    private final View.OnClickListener switchMapButtonClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			locate_button.setVisibility(View.INVISIBLE);
			search_button.setVisibility(View.INVISIBLE);
            switch_osm_button.setVisibility(View.INVISIBLE);
            
            createDialog().show();
		}
    };
    
    /**
     * One listener for the title buttons and the city area, chosen by view id. The right title
     * button toggles between list and map outside favourites mode, and enters edit mode inside it.
     */
    private final View.OnClickListener titleButtonClickListener     = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (v.getId() == R.id.title_right_button)
            {
                // In favourites mode the right title button enters edit mode with no row selected.
                if (is_favorite_activity)
                {
                    modify = true;
                    modify_index = -1;
                    showEditDialog();
                }
                else
                {
                    // Closes an open sort menu first, so the menu never stays over the view being
                    // switched to.
                    if (sortMenuView.getVisibility() == View.VISIBLE)
                    {
                        sortMenuView.toggleMenu();
                    }

                    // Map to list: restore the list's own filter. For a Google map, also save the
                    // zoom and centre so the next return to the map can put them back.
                    if (isMapView())
                    {
                        switchToView(VS_LIST_VIEW);

                        table_names.clear();
                        table_names.add(list_table_name);

                        // record the Google Map View's zoom and center
                        if (isGoogleMapView())
                        {
                            map_zoom = map_view.getZoomLevel();
                            map_center = map_view.getMapCenter();
                        }
                    }
                    else if (isListView())
                    {
                        // List to map: attach the chosen map view and remember the list's filter.
                        // table_names is left unchanged, so the map opens with the same filter the
                        // list had.
                        switchToView(VS_OSM_MAP_VIEW);
                        initMapView();

                        list_table_name = table_names.get(0);
                    }

                    // After the view state changes, the title, content visibility and data are
                    // refreshed in this order, so the data is rebuilt for the view that is now
                    // visible.
                    updateTitleRightButtonBackground();
                    updateContentLayout();
                    if (isMapView())
                    {
                        poi_overlay.updateOverlay(false);
                    }
                    else
                    {
                        poi_adapter.notifyDataAndAdapter();
                    }
                    updateFilterLayoutUI();
                }
            }
            else if (v.getId() == R.id.right_button_layout)
            {
                modify = true;
                modify_index = -1;
                showEditDialog();
            }
            else if (v.getId() == R.id.left_button_layout)
            {
                sortMenuView.toggleMenu();
            }
            else if (v.getId() == R.id.discover_activity_head_city_area)
            {
                if (!is_favorite_activity)
                {
                    // Closes an open sort menu, then records the current city so that query can
                    // tell on return whether a different city was picked.
                    if (sortMenuView.getVisibility() == View.VISIBLE)
                    {
                        sortMenuView.toggleMenu();
                    }

                    last_city_id = city_id;
                    startActivity(new Intent(applicationContext, CityActivity.class));
                }
            }
        }
    };

    private final AdapterView.OnItemClickListener poiItemClickListener = new AdapterView.OnItemClickListener()
    {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Position 0 is the search header added in onCreate, which opens no POI, so list
            // positions are shifted by one.
            if (position == 0)
            {
                return;
            }
            PoiItem item = poi_adapter.getItem(position - 1);
            enterPoiActivity(item);
        }
    };
    /**
     * Each filter image has its type string as its tag (set in onCreate), which goes straight to
     * doFilter.
     */
    private final View.OnClickListener                  filterImageClickListener    = new View.OnClickListener()
                                                                                    {
                                                                                        @Override
                                                                                        public void onClick(View v)
                                                                                        {
                                                                                            String icon = (String) v.getTag();
                                                                                            doFilter(icon);
                                                                                        }
                                                                                    };

    /**
     * Applies the static filter if one is pending when EVENT_FILTER arrives. It is cleared
     * afterwards, so onResume does not apply it a second time.
     */
    private BroadcastReceiver filterBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(!TextUtils.isEmpty(filter))
            {
                doFilter(filter);
                filter = null;
            }
        }
    };
    /**
     * Keyed by POI type, holding POI ids as strings. updatePoiItems sets flag characters 7 and 2
     * from these maps, and rebuilds flags only when one of them is non-empty.
     */
    final Map<String, List<String>>                     cgcollabs_map               = new HashMap<String, List<String>>();
    final Map<String, List<String>>                     cgcoupons_map               = new HashMap<String, List<String>>();
    /**
     * Keyed by lower-case type, holding the city's "cgpriority" string wrapped in commas, e.g.
     * ",12=3,45=1,". It is rebuilt on each full updatePoiItems.
     */
    final Map<String, String>                           priority_map                = new HashMap<String, String>();

    /**
     * Only changes the state. Callers must then call updateTitleRightButtonBackground,
     * updateContentLayout and a data refresh themselves.
     */
    private void switchToView(int newView)
    {
        view_state = newView;
    }

    private boolean isListView()
    {
        return (view_state == VS_LIST_VIEW);
    }

    private boolean isMapView()
    {
        return (view_state == VS_OSM_MAP_VIEW);
    }

    /**
     * Both branches create the maps if needed with the same arguments. osmPrime only decides which
     * view goes into the placeholder, and removeAllViewsInLayout first clears it so only one map
     * view is ever attached.
     */
    private void initMapView()
    {
        // The OSM view is resumed and made visible before it is attached, since it may have been
        // paused or hidden.
        if (osmPrime)
        {
            createGoogleOrOsmMapIfNeeded(280, 105, true);

            osm_map_view.onResume();
            osm_map_view.setVisibility(View.VISIBLE);

            map_view_placeholder.removeAllViewsInLayout();
            map_view_placeholder.addView(osm_map_view);
        }
        else
        {
            createGoogleOrOsmMapIfNeeded(280, 105, true);

            map_view_placeholder.removeAllViewsInLayout();
            map_view_placeholder.addView(map_view);
        }
    }

    /**
     * Opens the detail screen for one POI. The city name is copied from the header text, so it
     * shows whatever city the header currently displays.
     */
    private void enterPoiActivity(PoiItem item)
    {
        Intent intent = new Intent(applicationContext, PoiActivity.class);
        intent.putExtra("poi_id", item.id);
        intent.putExtra("poi_type", item.type);
        intent.putExtra("has_home", false);
        intent.putExtra("city_name", discover_activity_head_txt_cityname.getText());
        startActivity(intent);
    }
    
    /**
     * Logs the filter choice under a tab-specific event name, updates table_names, then redraws
     * the filter images and either the overlay or the list. In favourites mode it also picks the
     * right empty view.
     */
    private void doFilter(String icon)
    {
        HashMap<String, String> method_map = new HashMap<String, String>();
        method_map.put("method", icon);
        if (is_favorite_activity)
        {
            TCFlurryAgent.onEvent("BookmarkTabFilter", method_map);
        }
        else
        {
            TCFlurryAgent.onEvent("GuideTabFilter", method_map);
        }

        // "All" is exclusive. If it is already active nothing changes; otherwise every type choice
        // is dropped and "All" alone stays.
        if(icon.equals("All"))
        {
            if(table_names.contains(icon)) return;

            // cancel listview state
            if (!poi_list.isStackFromBottom())
            {
                // Setting stack-from-bottom to true and straight back to false clears the list's
                // current stacking state before the rows change.
                poi_list.setStackFromBottom(true);
            }
            poi_list.setStackFromBottom(false);

            // exclusive model for fliters
            table_names.clear();
            table_names.add("All");
        }
        else
        {
            // cancel listview state
            if (!poi_list.isStackFromBottom())
            {
                poi_list.setStackFromBottom(true);
            }
            poi_list.setStackFromBottom(false);

            table_names.clear();
            if(table_names.contains("All"))
            {
                table_names.remove("All");
            }
            if(table_names.size() == 1 && table_names.contains(icon))
            {
                return;
            }

            if(table_names.contains(icon))
            {
                table_names.remove(icon);
            }
            else
            {
                table_names.add(icon);
            }

            // select all filters?
            if(table_names.size() == guide_filter_type_array.length - 1)
            {
                // When the chosen types number one less than the array length, for example 5 of a
                // 6-entry array, every type except the "All" entry is chosen. "All" is then
                // appended as well, so updateFilterLayoutUI lights its image too.
                table_names.add("All");
            }
        }

        updateFilterLayoutUI();
        if(isMapView())
        {
            poi_overlay.updateOverlay(false);
        }
        else
        {
            poi_adapter.notifyDataAndAdapter();
        }

        // Favourites mode only. If favourites exist but the filter hides all of them,
        // favorite_item_empty_view is shown. If there are none at all, the edit button is hidden
        // and favorite_list_empty_view is shown. Either way the view replaces the parent's last
        // child.
        if (is_favorite_activity)
        {
            if (poi_items.items.size() > 0)
            {
                title_right_layout.setVisibility(View.VISIBLE);

                if (poi_adapter.poiItems.size() == 0)
                {
                    ViewGroup group = (ViewGroup) poi_list.getParent();
                    if(group.getChildCount() - 1 < 0)
                    {
                        Log.e(TAG, "group.getChildCount() - 1 < 0");
                    }
                    group.removeViewAt(group.getChildCount() - 1);
                    group.addView(favorite_item_empty_view);
                    poi_list.setEmptyView(favorite_item_empty_view);
                }
            }
            else
            {
                title_right_layout.setVisibility(View.GONE);

                ViewGroup group = (ViewGroup) poi_list.getParent();
                if(group.getChildCount() - 1 < 0)
                {
                    Log.e(TAG, "group.getChildCount() - 1 < 0");
                }
                group.removeViewAt(group.getChildCount() - 1);
                group.addView(favorite_list_empty_view);
                poi_list.setEmptyView(favorite_list_empty_view);
            }
        }
        else
        {
            title_right_layout.setVisibility(View.GONE);
        }
    }

    /**
     * The button tags are "hide", "show" and "modify". "hide" and "show" swap which resource array
     * the next multi-choice dialog is built from; "modify" flips edit mode and redraws the rows.
     * The dialog is removed first in every case.
     */
    private final View.OnClickListener multiChoiceButtonListener   = new View.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(View v)
                                                                        {
                                                                            removeMultiChoiceDialog();
                                                                            String tag = (String) v.getTag();
                                                                            if (tag.equals("hide"))
                                                                            {
                                                                                favorite_array = favorite_show_array;
                                                                            }
                                                                            else if (tag.equals("show"))
                                                                            {
                                                                                favorite_array = favorite_hide_array;
                                                                            }
                                                                            else if (tag.equals("modify"))
                                                                            {
                                                                                if (modify)
                                                                                {
                                                                                    modify = false;
                                                                                }
                                                                                else
                                                                                {
                                                                                    modify = true;
                                                                                }
                                                                                poi_adapter.notifyDataSetChanged();
                                                                            }
                                                                        }
                                                                    };
    
    /**
     * Uses removeDialog and not dismiss, so the activity drops its cached dialog and
     * onCreateDialog builds it again next time.
     */
    private void removeMultiChoiceDialog()
    {
        removeDialog(MULTI_CHOICE_DIALOG_ID);
    }

    /**
     * Builds the multi-choice dialog from whichever array favorite_array points to when it is
     * created, and leaves every other id to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        if (id == MULTI_CHOICE_DIALOG_ID)
        {
            return createMultiChoiceButtonDialog(favorite_array, multiChoiceButtonListener);
        }
        else
        {
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * Child i of filter_container is array entry i, since onCreate added them in the same order.
     * Each image shows its selected or normal drawable according to table_names. The strip is then
     * left- or centre-aligned, and the push tip is refreshed.
     */
    private void updateFilterLayoutUI()
    {
        String defPackage = getPackageName();

        // 1. Updating the filter tags
        for (int i = 0; i < guide_filter_type_array.length; i++)
        {
            ImageView filter_image = (ImageView) filter_container.getChildAt(i);
            // Image index 1 is shown only on the map. In list mode it is hidden, so that type
            // cannot be picked there.
            if(i == 1)
            {
                if (isMapView())
                {
                    filter_image.setVisibility(View.VISIBLE);
                }
                else
                {
                    filter_image.setVisibility(View.GONE);
                }
            }

            // Builds the drawable name from the type and its state, lowercased. For example a
            // selected "Site" gives "filter_site_s" and an unselected one gives "filter_site_n".
            String table_name = guide_filter_type_array[i].split(":")[0];
            String res_name;
            if(table_names.contains(table_name))
            {
                res_name = "filter_" + table_name + "_s";
            }
            else
            {
                res_name = "filter_" + table_name + "_n";
            }
            res_name = res_name.toLowerCase();
            int res_id = getResources().getIdentifier(res_name, "drawable", defPackage);
            filter_image.setImageResource(res_id);
        }

        // 2. Updating layouts of filter list view
        FrameLayout.LayoutParams filter_params = (FrameLayout.LayoutParams) filter_container.getLayoutParams();
        // measure with unspecified spec
        filter_container.measure(0, 0);
        // Measured at its natural width: a strip wider than the screen is left-aligned so the
        // scroll view starts at its first image, and a narrower one is centred.
        if (filter_container.getMeasuredWidth() > ysApplication.screen_width)
        {
            filter_params.gravity = Gravity.LEFT;
        }
        else
        {
            filter_params.gravity = Gravity.CENTER_HORIZONTAL;
        }

        filterScrollView.updateViewLayout(filter_container, filter_params);

        // Updating all filter tag
        if(table_names.size() == guide_filter_type_array.length - 1)
        {
            // Re-lights image 0 when every other type is selected. Loop 1 has already drawn it as
            // unselected unless "All" itself was in table_names.
            ImageView filter_image = (ImageView) filter_container.getChildAt(0);
            String table_name = guide_filter_type_array[0].split(":")[0];
            String res_name = "filter_" + table_name + "_s";
            res_name = res_name.toLowerCase();
            int res_id = getResources().getIdentifier(res_name, "drawable", defPackage);
            filter_image.setImageResource(res_id);
        }

        // Kept here so each filter change also refreshes the update badge and the push tip.
        updateTip();
    }

    /**
     * A locate_button tag of true shows the locate icon. false shows the navigate icon and means
     * the user's "pin" marker is on the map, since updateOverlay adds that marker only when the
     * tag is false.
     */
    private void updateLocate()
    {
        boolean locate = (Boolean) locate_button.getTag();
        if (locate)
        {
            locate_button.setBackgroundResource(R.drawable.locate);
        }
        else
        {
            locate_button.setBackgroundResource(R.drawable.navigate);
        }
        // The overlay is rebuilt because the "pin" marker appears or disappears with the tag.
        poi_overlay.updateOverlay(false);
    }

    /**
     * The background shows which view a tap will switch to. The left sort button is hidden on the
     * map and shown in the list, but never in favourites mode.
     */
    private void updateTitleRightButtonBackground()
    {
        int bg_res_id = R.drawable.listview_mapview_title_button_bg;
        if (isMapView())
        {
            bg_res_id = R.drawable.mapview_listview_title_button_bg;
            title_left_button.setVisibility(View.INVISIBLE);
        }
        else
        {
            if (is_favorite_activity == false)
            {
                title_left_button.setVisibility(View.VISIBLE);
            }
        }

        title_right_button.setBackgroundResource(bg_res_id);
    }

    /**
     * In favourites mode isMapView is false, so the list is the view shown.
     */
    private void updateContentLayout()
    {
        if (isMapView())
        {
            map_view_layout.setVisibility(View.VISIBLE);
            poi_list.setVisibility(View.GONE);
        }
        else
        {
            map_view_layout.setVisibility(View.GONE);
            poi_list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the Google map view with the key from resources and the touch listener that resets
     * the locate tag. A zoom change re-runs the overlay's 20-pixel thinning, because screen
     * distances between markers change with zoom.
     */
    @Override
    protected void createGoogleMapView()
    {
        map_view = new EnhancedMapView(this, getResources().getString(R.string.map_key));
        map_view.setClickable(true);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        map_view.setLayoutParams(rlp);
        map_view.init();
        map_view.setOnTouchListener(mapViewTouchListener);
        map_view.setOnZoomChangeListener(new EnhancedMapView.OnZoomChangeListener()
        {
            public void onZoomChange(MapView view, int newZoom, int oldZoom)
            {
                ((PoiItemizedOverlay) poi_overlay).update();
            }

        });
    }

    /**
     * The order of steps matters. The string arrays must be loaded before any PoiNewAdapter is
     * created, because its constructor reads guide_filter_type_array. The location manager is
     * created at the end, before onResume's startGps uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The image cache lives under the app's root path, and downloads are scaled to the screen
        // size.
        imageDownloader.setCacheRoot(ysApplication.getYSRootPath());

        default_bg = BitmapFactory.decodeResource(getResources(), R.drawable.list_default_bg);
        imageDownloader.setBitmap(default_bg);
        imageDownloader.setBitmapSize(ysApplication.screen_width, ysApplication.screen_height);

        // Both quota objects are initialised with the same "poiquota" name.
        poi_quota = new YSPoiQuota();
        poi_quota.init(ysApplication, applicationContext, "poiquota");

        cg_quotas = new CGQuotas();
        cg_quotas.init(ysApplication, applicationContext, "poiquota");

        favorite_show_array = getResources().getStringArray(R.array.favorite_show_array);
        favorite_hide_array = getResources().getStringArray(R.array.favorite_hide_array);
        // The multi-choice dialog starts from the hide array.
        favorite_array = favorite_hide_array;

        is_favorite_activity = getIntent().getBooleanExtra(KEY_IS_FAVORITE_ACTIVITY, false);

        guide_sort_type_array = getResources().getStringArray(R.array.guide_sort_type_array);
        guide_filter_type_array = getResources().getStringArray(R.array.guide_filter_type_array);

        poi_items = new PoiItems(ysApplication, applicationContext, getString(R.string.guide));
        // Created only after guide_filter_type_array is set, since the adapter's constructor
        // builds its icon map from that array.
        poi_adapter = new PoiNewAdapter(applicationContext, false);

        // need_to_query is true and last_city_id equals city_id, so the first query(false) from
        // onResume still loads the data, but without resetting the filter or the sort.
        need_to_query = true;
        last_city_id = city_id;

        setContentView(R.layout.guide_activity);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        push_tip = (LinearLayout) findViewById(R.id.push_tip);
        // Example: at 1080 px the tip is 783 px wide.
        push_tip.getLayoutParams().width = (int) (displayMetrics.widthPixels * PUSH_TIP_WIDTH_PERCENT);
        pushTipAppearAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_tip_appear);
        pushTipDisappearAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_tip_disappear);

        push_tip_close = (ImageView) findViewById(R.id.push_tip_close);
        push_tip_close.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
			    // Closing the tip drops the pending notification, and updateTip then hides the tip
			    // with its disappear animation.
			    cityService.pushNotifycation = null;
			    updateTip();
			}
		});

        push_tip_title = (TextView) findViewById(R.id.push_tip_title);
        push_tip_content = (TextView) findViewById(R.id.push_tip_content);
        push_tip_content.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
			    // Tapping the content runs the notification's action first, then clears it and
			    // hides the tip.
			    cityService.pushNotifycation.doAction();
			    cityService.pushNotifycation = null;
			    updateTip();
			}
		});

        // Lets the city service refresh the push tip while this screen is open. It is unregistered
        // in onDestroy.
        registerReceiver(pushNotifycationBroadcastReceiver, new IntentFilter("EVENT_PUSH_NOTIFYCATION"));
        
        title_left_button = (LinearLayout) findViewById(R.id.left_button_layout);
        title_left_button.setOnClickListener(titleButtonClickListener);

        discover_activity_head_favorite = (TextView) findViewById(R.id.discover_activity_head_favorite);
        discover_activity_head_city_area = (FrameLayout) findViewById(R.id.discover_activity_head_city_area);
        discover_activity_head_city_area.setOnClickListener(titleButtonClickListener);
        discover_activity_head_txt_cityname = (TextView) findViewById(R.id.discover_activity_head_txt_cityname);
        discover_activity_head_update = (TextView) findViewById(R.id.discover_activity_head_update);
        
        // The right title button starts with no text, because its background drawable shows the
        // list or map state.
        title_right_button = (TextView) findViewById(R.id.title_right_button);
        title_right_button.setVisibility(View.VISIBLE);
        title_right_button.setText("");
        switch_osm_button = (TextView) findViewById(R.id.switch_osm_button);
        switch_osm_button.setOnClickListener(switchMapButtonClickListener);

        title_right_button.setOnClickListener(titleButtonClickListener);
        title_right_layout = (LinearLayout) findViewById(R.id.right_button_layout);
        title_right_layout.setOnClickListener(titleButtonClickListener);

        favoriteHandler = new FavoriteHandler(applicationContext);

        filterScrollView = (HorizontalScrollView) findViewById(R.id.filterScrollView);

        // table_names starts with "All", so table_names.get(0) is valid before any filter is
        // chosen.
        table_names.add("All");
        // Favourites mode creates the status requester, switches to VS_FAVORITE, shows the
        // favourites header in place of the city picker, and uses right_button_layout with the
        // "modify" text in place of the list/map toggle.
        if (is_favorite_activity)
        {
            set_poi_status = new YSSetPoiStatus();
            set_poi_status.init(ysApplication, applicationContext, "setpoistatus");

            switchToView(VS_FAVORITE);

            discover_activity_head_favorite.setVisibility(View.VISIBLE);
            discover_activity_head_city_area.setVisibility(View.GONE);

            title_left_button.setVisibility(View.INVISIBLE);
            title_right_layout.setVisibility(View.VISIBLE);
            TextView right_button = (TextView) title_right_layout.findViewById(R.id.right_button);
            right_button.setText(R.string.modify);

            title_right_button.setVisibility(View.GONE);
        }

        sortMenuView = (SortMenuView) findViewById(R.id.sortMenuView);
        // Each entry is "type:text". An item starts checked when its type equals sort_type, which
        // is still its initial "hot" at this point.
        for (int i = 0; i < guide_sort_type_array.length; i++)
        {
            String[] sa = guide_sort_type_array[i].split(":");
            SortMenuView.SortMenuItem item = new SortMenuView.SortMenuItem();
            item.type = sa[0];
            item.text = sa[1];
            if (item.type.equals(sort_type))
            {
                item.checked = true;
            }
            else
            {
                item.checked = false;
            }
            menuItems.add(item);
        }
        sortMenuView.setMenuItems(menuItems);
        sortMenuView.setMenuClickCallback(sortMenuCallback);

        filter_container = (LinearLayout) findViewById(R.id.filter_container);
        // One image per filter entry, in array order, with a 5 px left margin. The tag is the type
        // string that filterImageClickListener passes to doFilter.
        for (int i = 0; i < guide_filter_type_array.length; i++)
        {
            String icon = guide_filter_type_array[i].split(":")[0];
            ImageView filter_image = new ImageView(applicationContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 5;
            filter_image.setLayoutParams(params);
            filter_image.setOnClickListener(filterImageClickListener);
            filter_image.setTag(icon);
            filter_container.addView(filter_image);
        }
        updateFilterLayoutUI();

        // find the newest last known location of all providers
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Keeps the most recent last-known fix over all providers, by comparing getTime. A
        // provider that throws IllegalArgumentException is logged and skipped.
        Location location = null;
        for (String provider : service.getAllProviders())
        {
            try
            {
                Location loc = service.getLastKnownLocation(provider);
                if (location == null)
                {
                    location = loc;
                }
                else
                {
                    // select the newest update location
                    if (loc != null && location.getTime() < loc.getTime())
                    {
                        // Only replaces the kept fix when the new one is non-null and newer. A
                        // null first result is replaced by the next non-null one.
                        location = loc;
                    }
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.d(LogUtil.TAG, "Location provider not available"); //$NON-NLS-1$
            }
        }

        String defPackage = getPackageName();
        // Index 0 ("All") gets no marker. For every other type this loads the down ("_d") and up
        // ("_u") marker drawables and sets their bounds so the marker's anchor point sits on the
        // item's GeoPoint.
        for (int i = 1; i < guide_filter_type_array.length; i++)
        {
            String type = guide_filter_type_array[i].split(":")[0];
            String icon_d = String.format("poi_%1$s_d", type).toLowerCase();
            Drawable d_d = getResources().getDrawable(getResources().getIdentifier(icon_d, "drawable", defPackage));
            int markerWidth = d_d.getIntrinsicWidth();
            int markerHeight = d_d.getIntrinsicHeight();
            
            // The down marker's anchor is 27/78 of its width from the left and 5/70 of its height
            // above its bottom. A 78×70 image gives pin_left 27, pin_d_bottom 5, bounds (-27, -65,
            // 51, 5) and pin_top 65.
            int pin_left = markerWidth * 27 / 78;
            int pin_d_bottom = markerHeight * 5 / 70;
            pin_top = markerHeight - pin_d_bottom;
            // Copies the loop's local pin_left into the field, so the field keeps the last type's
            // value.
            this.pin_left = pin_left;
            d_d.setBounds(-pin_left, -markerHeight + pin_d_bottom, markerWidth - pin_left, pin_d_bottom);
            default_down_marker_map.put(type, d_d);

            String icon_u = String.format("poi_%1$s_u", type).toLowerCase();
            Drawable d_u = getResources().getDrawable(getResources().getIdentifier(icon_u, "drawable", defPackage));
            markerWidth = d_u.getIntrinsicWidth();
            markerHeight = d_u.getIntrinsicHeight();
            // The up marker reuses the down marker's horizontal anchor but has its own vertical
            // one: 2/74 of its height. A 74 px tall image gives a bottom of 2 and a top of -72.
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
        pin_marker.setBounds(-pin_left, -markerHeight + pin_bottom, markerWidth - pin_left, pin_bottom);

        // Site's down marker is the overlay's default. The focus listener drives the Google pop
        // view.
        poi_overlay = new PoiItemizedOverlay(default_down_marker_map.get("Site"));
        ((PoiItemizedOverlay) poi_overlay).setOnFocusChangeListener(poiOverlayOnFocusChangeListener);

        map_view_layout = (RelativeLayout) findViewById(R.id.map_view_layout);
        map_view_placeholder = (FrameLayout) findViewById(R.id.mapview_placeholder);

        // Saved map preferences are loaded for the current city before the map is created, and
        // onPause saves them back.
        loadPref(getApplicationContext(), city_id);
        createGoogleOrOsmMapIfNeeded(280, 105, true);

        locate_button = (ImageView) findViewById(R.id.locate_button);
        search_button = (ImageView) findViewById(R.id.search_button);
        search_button.setOnClickListener(searchClickListener);
        
        // Both fields refer to the same locate_button view. Its tag must be set to a Boolean
        // before updateOverlay, updateLocate or the touch listener cast it.
        osm_locate_button = (ImageView) findViewById(R.id.locate_button);
        osm_locate_button.setTag(true);
        osm_locate_button.setOnClickListener(locateClickListener);

        poi_list = (TCListView) findViewById(R.id.poi_list);
        
        // Search box shown as the list's header. Touching it opens the search dialog, and the
        // typing happens in the dialog's own edit text.
        poi_search_edit_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.search_layout, null);
        search_edit = (EditText) poi_search_edit_layout.findViewById(R.id.search_edit);
        // On ACTION_UP this opens the search dialog and keeps the current filter. Returning true
        // for that event keeps the header's edit text from handling the release; all other events
        // are passed on.
        search_edit.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean consume = true;
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    showSearchDialog(false);
                }
                else
                {
                    consume = false;
                }
                
                return consume;
            }
        });
        
        // Favourites mode adds long-press to edit, plus two extra empty views whose buttons send
        // the tab broadcast.
        if (is_favorite_activity)
        {
            poi_list.setOnItemLongClickListener(itemLongClickListener);

            favorite_list_empty_view = getLayoutInflater().inflate(R.layout.favorite_empty_list_view, null);
            favorite_item_empty_view = getLayoutInflater().inflate(R.layout.favorite_empty_item_view, null);

            TextView goto_button = (TextView) favorite_list_empty_view.findViewById(R.id.goto_button);
            goto_button.setOnClickListener(goto_button_click_listener);
            TextView item_goto_button = (TextView) favorite_item_empty_view.findViewById(R.id.goto_button);
            item_goto_button.setOnClickListener(goto_button_click_listener);
        }

        // The list's empty view is appended as the last child of poi_list's parent. Later swaps
        // rely on it, or its replacement, being that last child.
        list_empty_view = getLayoutInflater().inflate(R.layout.guide_empty_list_view, null);

        ((ViewGroup) poi_list.getParent()).addView(list_empty_view);

        poi_list.setEmptyView(list_empty_view);
        // The header must be added before setAdapter. On older Android versions addHeaderView
        // throws once an adapter is set.
        poi_list.addHeaderView(poi_search_edit_layout, null, true);

        poi_list.setAdapter(poi_adapter);

        poi_list.setOnItemClickListener(poiItemClickListener);

        // The location manager is created here. startGps in onResume calls it without a null
        // check.
        createGps();
        updateTitleRightButtonBackground();
        updateContentLayout();
        
        registerReceiver(filterBroadcastReceiver, new IntentFilter(EVENT_FILTER));
    }
    
    /**
     * Back first leaves edit mode and rebuilds the list. Outside edit mode it closes an open sort
     * menu, and only then falls through to the default behaviour.
     */
    @Override
    public void onBackPressed()
    {
        if (!modify)
        {
            if(sortMenuView.getVisibility() == View.VISIBLE)
            {
                sortMenuView.toggleMenu();
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            modify = false;
            modify_index = -1;
            poi_adapter.notifyDataAndAdapter();
        }
    }
    
    /**
     * Once the city service is bound, the header shows the default city's name from its download
     * map. The badge and tip are refreshed in both modes.
     */
    @Override
    protected void onCityServiceBind()
    {
        if (!is_favorite_activity)
        {
            if(cityService != null)
            {
                CityData cityData = (CityData) cityService.downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(this));
                discover_activity_head_txt_cityname.setText(cityData.name);
            }
        }

        updateTip();
    }
    
    /**
     * Same header update as on bind, for a later data change. The filter strip is also redrawn,
     * which in turn refreshes the update badge.
     */
    @Override
    protected void onCityDataChanged()
    {
        if (!is_favorite_activity)
        {
            if(cityService != null)
            {
                CityData cityData = (CityData) cityService.downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(this));
                discover_activity_head_txt_cityname.setText(cityData.name);
                
                updateFilterLayoutUI();
            }
        }
    }

    /**
     * If the city changed or force is true, this resets the filter to "All", returns to the list
     * after a city change, sets sort_type back to "hot" and marks the data for reload. It then
     * always cancels any running task of the current mode and starts a new one with
     * guide_filter_type_array as its parameters.
     */
    private void query(boolean force)
    {
        if(!last_city_id.equals(city_id) || force)
        {
            if(!table_names.get(0).equals("All"))
            {
                table_names.clear();
                table_names.add("All");
                updateFilterLayoutUI();
            }
            
            // After a city change the map view would show the old city, so the screen falls back
            // to the list.
            if(!isListView() && !last_city_id.equals(city_id))
            {
                switchToView(VS_LIST_VIEW);
                updateTitleRightButtonBackground();
                updateContentLayout();
            }
            // The sort menu's checked items are not changed here; only sort_type goes back to
            // "hot".
            if(!sort_type.equals("hot"))
            {
                sort_type = "hot";
            }
            
            need_to_query = true;
        }

        if (!is_favorite_activity)
        {
            // The previous task is cancelled and dropped before the new one starts, so only one
            // query task per mode is live.
            if (queryTask != null)
            {
                queryTask.cancel();
                queryTask = null;
            }

            queryTask = new QueryAsyncTask();
            queryTask.execute(guide_filter_type_array);
        }
        else
        {
            if (favoriteTask != null)
            {
                favoriteTask.cancel();
                favoriteTask = null;
            }

            favoriteTask = new FavoriteAsyncTask();
            favoriteTask.execute(guide_filter_type_array);
        }
    }
    
    /**
     * Only reports the state. A read-only mount and any state other than mounted each show a long
     * toast, and a normal mount shows nothing.
     */
    public void checkExternalStorage()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            AccessibleToast.makeText(this, R.string.sd_mounted_ro, Toast.LENGTH_LONG).show();
        }
        else
        {
            AccessibleToast.makeText(this, R.string.sd_unmounted, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Despite its name, it only ever turns the map position display on.
     */
    public void showAndHideMapPosition()
    {
        osm_map_view.map_view.setShowMapPosition(true);
    }

    /**
     * Runs only after the city service and its download map exist. It counts downloads that report
     * an update for the header badge, for example two out of three gives "2". It shows the push
     * tip when a notification is pending, and hides a visible tip otherwise.
     */
    private void updateTip()
    {
        if(cityService != null && cityService.downloadDataHashMap != null)
        {
            int updateCount = 0;
            for(Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet())
            {
                if(entry.getValue().hasUpdate())
                {
                    updateCount += 1;
                }
            }
            
            if(updateCount > 0)
            {
                discover_activity_head_update.setText(String.valueOf(updateCount));
                discover_activity_head_update.setVisibility(View.VISIBLE);
            }
            else
            {
                discover_activity_head_update.setVisibility(View.GONE);
            }
            
            // The appear animation restarts on every call while a notification is pending. The
            // disappear animation runs only when the tip was visible.
            if(cityService.pushNotifycation != null)
            {
                push_tip_title.setText(cityService.pushNotifycation.title);
                push_tip_content.setText(cityService.pushNotifycation.content);
                
                push_tip.setVisibility(View.VISIBLE);
                push_tip.startAnimation(pushTipAppearAnimation);
            }
            else
            if(push_tip.getVisibility() == View.VISIBLE)
            {
                push_tip.setVisibility(View.GONE);
                push_tip.startAnimation(pushTipDisappearAnimation);
            }
        }
    }
    
    /**
     * Applies a pending filter, starts location updates, rereads favourites so markers and filters
     * see any change, restores the saved Google map view, then calls query(false), which reloads
     * only if a load is still pending or the city changed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(!TextUtils.isEmpty(filter))
        {
            doFilter(filter);
            filter = null;
        }

        startGps();
        
        // Read on the UI thread here as well as in the tasks, so favourites changed on another
        // screen are known before the overlay is rebuilt.
        favorite_pois = favoriteHandler.getPois(city_id);

        if(isMapView())
        {
            if (isGoogleMapView())
            {
                // reset the Google Map View's zoom and center
                if (map_zoom != -1 && map_center != null)
                {
                    // The saved zoom and centre are applied but not cleared here.
                    // QueryAsyncTask.onPostExecute applies them again and then resets them.
                    map_view.getController().animateTo(map_center);
                    map_view.getController().setZoom(map_zoom);
                }
            }
            else
            {
                // On the OSM map, rotation settings, the storage check and the position display
                // are reapplied on each resume.
                updateApplicationModeSettings();
                checkExternalStorage();
                showAndHideMapPosition();
            }
        }

        query(false);
    
        updateTip();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Map preferences are saved for the current city. A Google map's zoom and centre are also
        // kept so onResume can restore them.
        savePref(getApplicationContext(), city_id);

        if(isMapView() && (isGoogleMapView()))
        {
            map_zoom = map_view.getZoomLevel();
            map_center = map_view.getMapCenter();
        }

        // Location updates stop while paused. startGps registers them again in onResume.
        stopGps();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Both receivers were registered in onCreate. Unregistering them here stops callbacks into
        // a destroyed activity.
        unregisterReceiver(filterBroadcastReceiver);
        unregisterReceiver(pushNotifycationBroadcastReceiver);

        if (default_bg != null && !default_bg.isRecycled())
        {
            default_bg.recycle();
        }

        // Releases poi_items, closes the favourite handler and cancels any running task, so no
        // background work keeps using this activity.
        poi_items.release();

        if (favoriteHandler != null)
        {
            favoriteHandler.close();
            favoriteHandler = null;
        }

        if (favoriteTask != null)
        {
            favoriteTask.cancel();
            favoriteTask = null;
        }

        if (queryTask != null)
        {
            queryTask.cancel();
            queryTask = null;
        }

        if (default_bg != null && !default_bg.isRecycled())
        {
            default_bg.recycle();
        }
    }

    @Override
    protected void initActionBar()
    {
    }

    ////////////////////////////// create new dialog //////////////////////////
    private void showEditDialog()
    {
        // Opens the full-screen edit dialog. First it resets the filter to "All" and rebuilds the
        // main list. The dialog's own adapter lists every item whose name matches search_key_word
        // (every item while the keyword is empty), sorted by itemSorter, and its rows show the
        // modify and delete controls while modify is true.
        Log.i(TAG, "XXXXXXXXXXXXXX searchClickListener XXXXXXXXXXXXXX");
        
        // Any earlier edit dialog is cancelled first, so only one is open.
        if (editDialog != null)
        {
            editDialog.cancel();
            editDialog = null;
        }
        
        table_names.clear();
        table_names.add("All");
        
        // The main list is rebuilt with the "All" filter just set, so after the dialog closes it
        // shows every favourite.
        poi_adapter.clearAndNotify();
        poi_adapter.changeData();
        
        editDialog = new Dialog(this, R.style.tt_dialog);
        editDialog.setCanceledOnTouchOutside(true);
        favorite_edit_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.favorite_edit_layout, null);
        editDialog.setContentView(favorite_edit_layout, new WindowManager.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // The dialog is as wide as the screen and as tall as the activity's visible display frame.
        // That frame excludes the status bar, so the dialog fills exactly the visible window area.
        WindowManager.LayoutParams lp = editDialog.getWindow().getAttributes();
        lp.width = ysApplication.screen_width;
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        lp.height = frame.height();
        
        editDialog.getWindow().setAttributes(lp);
        editDialog.onWindowAttributesChanged(lp);
        // Dismissing the dialog, by cancel or by touching outside, leaves edit mode and redraws
        // the main list.
        editDialog.setOnDismissListener(editDialogCancelListener);

        favorite_edit_poi_list = (ListView) favorite_edit_layout.findViewById(R.id.poi_list);
        favorite_edit_poi_adapter = new PoiNewAdapter(applicationContext, false);
        favorite_edit_poi_list.setAdapter(favorite_edit_poi_adapter);
        
        favorite_edit_poi_adapter.changeData();
        favorite_edit_poi_adapter.notifyDataSetChanged();

        editDialog.show();
    }

    /**
     * Finds an overlay item by identity in the full, unthinned list. It returns that index, the
     * kind of index onTap2 expects, or -1 when the item is absent.
     */
    private int findItemInOverlay(PoiOverlayItem item)
    {
        int i = -1;
        OverlayAdditions overlayAddition = poi_overlay;
        for (i = 0; i < overlayAddition.getFullItemSize(); i++)
        {
            PoiOverlayItem item_in_overlay = overlayAddition.getItemInFull(i);
            if (item_in_overlay.isMemoryAddressEquals(item))
            {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Opens the full-screen search dialog. switchToAll is true from the map's search button and
     * false from the list header, and only the map case resets the filter to "All" and rebuilds
     * the overlay.
     */
    private void showSearchDialog(boolean switchToAll)
    {
        Log.i(TAG, "XXXXXXXXXXXXXX searchClickListener XXXXXXXXXXXXXX");
        
        TCFlurryAgent.onEvent("GuideTabSearch");
        // A previous search dialog is cancelled, which also clears search_key_word through its
        // dismiss listener.
        if(searchDialog != null)
        {
            searchDialog.cancel();
            searchDialog = null;
        }
        searchDialog = new Dialog(this, R.style.tt_dialog);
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

        // The empty view is added next to the search list inside the dialog layout, so "no
        // results" shows there and not in the main list.
        guide_search_poi_list = (ListView) guide_search_layout.findViewById(R.id.poi_list);
        guide_search_list_empty_view = getLayoutInflater().inflate(R.layout.guide_search_empty_list_view, null);
        ((ViewGroup) guide_search_poi_list.getParent()).addView(guide_search_list_empty_view);
        guide_search_poi_list.setEmptyView(guide_search_list_empty_view);
        guide_search_poi_list.setOnItemClickListener(guideSearchPoiItemClickListener);
        
        guide_search_edit = (EditText) guide_search_layout.findViewById(R.id.search_edit);
        guide_search_edit.addTextChangedListener(watcher);
        
        guide_search_cancel_button = (TextView) guide_search_layout.findViewById(R.id.cancel_button);
        guide_search_cancel_button.setOnClickListener(guideSearchCancelButtonClickListener);

        // isSearch is true, so results are not sorted and rows get no region headers. When a type
        // filter is active, its matches come first.
        guide_search_poi_adapter = new PoiNewAdapter(applicationContext, true);
        
        guide_search_poi_list.setAdapter(guide_search_poi_adapter);
        guide_search_poi_list.setOnItemClickListener(guideSearchPoiItemClickListener);
        guide_search_poi_list.setOnScrollListener(guideSearchPoiListScrollListener);
        
        guide_search_poi_adapter.changeData();
        guide_search_poi_adapter.notifyDataSetChanged();
        
        searchDialog.show();
        
        if(switchToAll)
        {
            if(!table_names.get(0).equals("All"))
            {
                table_names.clear();
                table_names.add("All");
                updateFilterLayoutUI();
            }
            
            if(isMapView())
            {
                poi_overlay.updateOverlay(false);
            }
        }
    }
    
    public void updateApplicationModeSettings()
    {
        // ROTATE_MAP 0 resets the rotation to 0. Values 1 and 2 select map position 1, and any
        // other value selects position 0.
        int currentMapRotation = settings.ROTATE_MAP.get();
        if(currentMapRotation == 0)
        {
            osm_map_view.map_view.setRotate(0f);
        }

        osm_map_view.map_view.setMapPosition(settings.ROTATE_MAP.get() == 2 || settings.ROTATE_MAP.get() == 1 ? 1 : 0);
        osm_map_view.map_view.updateLayers();
    }

    /**
     * Keyed by the POI type string from guide_filter_type_array. onCreate fills them with the
     * anchored down and up marker drawables passed to each PoiOverlayItem.
     */
    private final HashMap<String, Drawable> default_up_marker_map    = new HashMap<String, Drawable>();
    private final HashMap<String, Drawable> default_down_marker_map  = new HashMap<String, Drawable>();
    /**
     * The Google map item whose pop view is open. It is raised with up() and lowered with down()
     * when it loses focus or the overlay is rebuilt.
     */
    private PoiOverlayItem newFocusPoiOverlayItem;
    /**
     * Any scrolling of the search results hides the soft keyboard.
     */
    private final AbsListView.OnScrollListener guideSearchPoiListScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            switch (scrollState)
            {
                case SCROLL_STATE_FLING:
                case SCROLL_STATE_TOUCH_SCROLL:
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(guide_search_edit.getWindowToken(), 0);
                    break;
                default:
                    // do nothing
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    };

    /**
     * Runs both off the UI thread, from the tasks' doInBackground, and on the UI thread, from
     * location updates. It does nothing while poi_items is querying. With onlyPosition true it
     * only recomputes distances; otherwise it also rebuilds the priority map, each item's priority
     * and, when a collaboration or coupon map is non-empty, its flag string.
     */
    private void updatePoiItems(boolean onlyPosition)
    {
        if (poi_items.querying)
        {
            return;
        }

        if(!onlyPosition)
        {
            // Each type's priority string is wrapped in commas so every "id=value" pair, even the
            // first and last, is delimited the same way. An empty string removes the type's entry.
            String site_priority = cg_quotas.getCGPriority("cgpriority", city_id, "site");
            if (priority_map.containsKey("site"))
            {
                priority_map.remove("site");
            }
            if (!TextUtils.isEmpty(site_priority))
            {
                priority_map.put("site", "," + site_priority + ",");
            }

            String restaurant_priority = cg_quotas.getCGPriority("cgpriority", city_id, "restaurant");
            if (priority_map.containsKey("restaurant"))
            {
                priority_map.remove("restaurant");
            }
            if (!TextUtils.isEmpty(restaurant_priority))
            {
                priority_map.put("restaurant", "," + restaurant_priority + ",");
            }

            String hotel_priority = cg_quotas.getCGPriority("cgpriority", city_id, "hotel");
            if (priority_map.containsKey("hotel"))
            {
                priority_map.remove("hotel");
            }
            if (!TextUtils.isEmpty(hotel_priority))
            {
                priority_map.put("hotel", "," + hotel_priority + ",");
            }

            if (priority_map.containsKey("shopping"))
            {
                priority_map.remove("shopping");
            }
            String shopping_priority = cg_quotas.getCGPriority("cgpriority", city_id, "shopping");
            if (!TextUtils.isEmpty(shopping_priority))
            {
                priority_map.put("shopping", "," + shopping_priority + ",");
            }

            String fun_priority = cg_quotas.getCGPriority("cgpriority", city_id, "fun");
            if (priority_map.containsKey("fun"))
            {
                priority_map.remove("fun");
            }
            if (!TextUtils.isEmpty(fun_priority))
            {
                priority_map.put("fun", "," + fun_priority + ",");
            }
        }

        for (int i = 0; i < poi_items.items.size(); i++)
        {
            PoiItem item = poi_items.items.get(i);
            // A distance is set only when both the user position and the item position are
            // numbers. Otherwise the item keeps whatever distance it had before.
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude))
            {
                if (!Double.isNaN(item.la) && !Double.isNaN(item.lo))
                {
                    item.distance = getDistance(latitude, longitude, item.la, item.lo);
                }
            }
            
            if(!onlyPosition)
            {
                // Priority starts at 0 for each item and stays 0 unless its id appears in its
                // type's string.
                item.priority = 0;
                if (priority_map.containsKey(item.type.toLowerCase()))
                {
                    String points = priority_map.get(item.type.toLowerCase());
                    // The leading comma stops id 5 from matching inside "45=". For example
                    // ",12=3,45=1," and id 45: start is just after ",45=", end is the next comma,
                    // and priority becomes 1.
                    if (points.contains("," + item.id + "="))
                    {
                        int start = points.indexOf("," + item.id + "=") + ("," + item.id + "=").length();
                        int end = points.indexOf(",", start);
                        item.priority = Integer.parseInt(points.substring(start, end));
                    }
                }
    
                if (!cgcollabs_map.isEmpty() || !cgcoupons_map.isEmpty())
                {
                    // The flag is rebuilt as 8 characters. Character 0 is kept from the old flag
                    // when it was '1', character 7 marks a collaboration and character 2 a coupon,
                    // and every other position becomes '0'.
                    char[] flag_chars = new char[] { '0', '0', '0', '0', '0', '0', '0', '0' };
                    if(item.flag.startsWith("1"))
                    {
                        flag_chars[0] = '1';
                    }

                        if (cgcollabs_map.containsKey(item.type))
                        {
                            List<String> cgcollabs = cgcollabs_map.get(item.type);
                            if (cgcollabs.contains(String.valueOf(item.id)))
                            {
                                flag_chars[7] = '1';
                            }
                        }
    
                        if (cgcoupons_map.containsKey(item.type))
                        {
                            List<String> cgcoupons = cgcoupons_map.get(item.type);
                            if (cgcoupons.contains(String.valueOf(item.id)))
                            {
                                flag_chars[2] = '1';
                            }
                        }
    
                    if (item.flag.charAt(2) == '1')
                    {
                    }
    
                    if (item.flag.length() > 7 && item.flag.charAt(7) == '1')
                    {
                    }
    
                    item.flag = new String(flag_chars);
                    Log.i("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX", item.flag);
                }
            }
        }
    }
    
    /**
     * ItemizedOverlay for the Google map that also implements OverlayAdditions for the OSM path.
     * over_items holds every marker built by updateOverlay; visible_items is the thinned subset
     * that populate draws through createItem and size.
     */
    public class PoiItemizedOverlay extends ItemizedOverlay<PoiOverlayItem> implements OverlayAdditions
    {
        /**
         * Full marker list in build order. onTap2, getItemInFull and findItemInOverlay use indexes
         * into this list.
         */
        private final List<PoiOverlayItem> over_items       = new ArrayList<PoiOverlayItem>();
        /**
         * Markers actually drawn on the Google map. onTap positions index this list and not
         * over_items.
         */
        private final List<PoiOverlayItem> visible_items    = new ArrayList<PoiOverlayItem>();
        
        public PoiItemizedOverlay(Drawable defaultMarker)
        {
            super(defaultMarker);
        }

        /**
         * Used when a search picks an item hidden by thinning: the item is added to the drawn set,
         * the overlay is repopulated and the item is focused so its pop view opens.
         */
        public void focusOnInvisibleItems(PoiOverlayItem item)
        {
            visible_items.add(item);
            populate();
            setFocus(item);
        }
        
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {
            super.draw(canvas, mapView, false);
        }
        
        /**
         * Rebuilds over_items for the current filter, works out their bounding box in
         * microdegrees, adds the user pin when locate is off, thins markers on the Google map,
         * then fits the view to the box unless a saved view is waiting. Both pop views are hidden
         * and any raised marker is lowered first.
         */
        @Override
        public void updateOverlay(boolean useCached)
        {
            if (pop_view != null)
            {
                pop_view.setVisibility(View.GONE);
            }
            
            if (google_pop_view != null)
            {
                google_pop_view.setVisibility(View.GONE);
            }
            
            if (newFocusPoiOverlayItem != null)
            {
                newFocusPoiOverlayItem.down();
                newFocusPoiOverlayItem = null;
            }
            over_items.clear();
            // The box starts inverted so the first point sets all four edges: north-west takes the
            // largest latitude and the smallest longitude, south-east the opposite. Points (25.04,
            // 102.71) and (25.02, 102.73) give nw (25040000, 102710000) and se (25020000,
            // 102730000).
            int nwLat = Integer.MIN_VALUE, nwLng = Integer.MAX_VALUE;
            int seLat = Integer.MAX_VALUE, seLng = Integer.MIN_VALUE;
            String table_name = table_names.get(0);

            // With "All", every item is drawn. Favourites get the "Favorite" title; the title and
            // type are passed to PoiOverlayItem along with both marker maps.
            if (table_name.equals("All"))
            {
                for (int i = 0; i < poi_items.items.size(); i++)
                {
                    PoiItem poi_item = poi_items.items.get(i);

                    nwLat = Math.max(nwLat, (int) (poi_item.la * 1e6));
                    nwLng = Math.min(nwLng, (int) (poi_item.lo * 1e6));
                    seLat = Math.min(seLat, (int) (poi_item.la * 1e6));
                    seLng = Math.max(seLng, (int) (poi_item.lo * 1e6));

                    GeoPoint point = new GeoPoint((int) (poi_item.la * 1e6), (int) (poi_item.lo * 1e6));
                    PoiOverlayItem item;
                    if (favoriteHandler.hasPoi(favorite_pois, city_id, poi_item.type, poi_item.id))
                    {
                        item = new PoiOverlayItem(point, "Favorite", String.valueOf(poi_item.id), poi_item, default_up_marker_map, default_down_marker_map, pin_marker, newFocusPoiOverlayItem);
                    }
                    else
                    {
                        item = new PoiOverlayItem(point, poi_item.type, String.valueOf(poi_item.id), poi_item, default_up_marker_map, default_down_marker_map, pin_marker, newFocusPoiOverlayItem);
                    }

                    over_items.add(item);
                }
            }
            else
            {
                for (int i = 0; i < poi_items.items.size(); i++)
                {
                    PoiItem poi_item = poi_items.items.get(i);
                    
                    // The "Favorite" filter shows only saved items and gives them the "Site"
                    // title.
                    if ("Favorite".equals(table_name))
                    {

                        if (favoriteHandler.hasPoi(favorite_pois, city_id, poi_item.type, poi_item.id))
                        {
                            nwLat = Math.max(nwLat, (int) (poi_item.la * 1e6));
                            nwLng = Math.min(nwLng, (int) (poi_item.lo * 1e6));
                            seLat = Math.min(seLat, (int) (poi_item.la * 1e6));
                            seLng = Math.max(seLng, (int) (poi_item.lo * 1e6));

                            GeoPoint point = new GeoPoint((int) (poi_item.la * 1e6), (int) (poi_item.lo * 1e6));
                            PoiOverlayItem item = new PoiOverlayItem(point, "Site", String.valueOf(poi_item.id), poi_item, default_up_marker_map, default_down_marker_map, pin_marker, newFocusPoiOverlayItem);
                            over_items.add(item);
                        }
                    }
                    else
                    {
                        // A type filter shows that type's items minus the favourites.
                        if (poi_item.type.equals(table_name))
                        {
                            if (!favoriteHandler.hasPoi(favorite_pois, city_id, poi_item.type, poi_item.id))
                            {
                                nwLat = Math.max(nwLat, (int) (poi_item.la * 1e6));
                                nwLng = Math.min(nwLng, (int) (poi_item.lo * 1e6));
                                seLat = Math.min(seLat, (int) (poi_item.la * 1e6));
                                seLng = Math.max(seLng, (int) (poi_item.lo * 1e6));

                                GeoPoint point = new GeoPoint((int) (poi_item.la * 1e6), (int) (poi_item.lo * 1e6));
                                PoiOverlayItem item = new PoiOverlayItem(point, poi_item.type, String.valueOf(poi_item.id), poi_item, default_up_marker_map, default_down_marker_map, pin_marker, newFocusPoiOverlayItem);
                                over_items.add(item);
                            }
                        }
                    }
                }
            }

            // With locate off, the user's position joins the box and gets a "pin" item with id 0
            // and no PoiItem. Taps on a "pin" item open no pop view.
            boolean locate = (Boolean) locate_button.getTag();
            if (!locate)
            {
                if (!Double.isNaN(latitude) && !Double.isNaN(longitude))
                {
                    nwLat = Math.max(nwLat, (int) (latitude * 1e6));
                    nwLng = Math.min(nwLng, (int) (longitude * 1e6));
                    seLat = Math.min(seLat, (int) (latitude * 1e6));
                    seLng = Math.max(seLng, (int) (longitude * 1e6));

                    GeoPoint point = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
                    PoiOverlayItem item = new PoiOverlayItem(point, "pin", String.valueOf(0), null, default_up_marker_map, default_down_marker_map, pin_marker, newFocusPoiOverlayItem);
                    over_items.add(item);
                }
            }
            
            // Only the Google map is thinned here. The OSM path reads over_items directly.
            if(isGoogleMapView())
            {
                update();
            }

            // A saved view skips the fit once and is then cleared, so the next rebuild fits again.
            if (useCached && (map_zoom != -1 || map_center != null))
            {
                map_zoom = -1;
                map_center = null;
            }
            else
            {
                if (isGoogleMapView())
                {
                    // The Google map centres on the box's midpoint and zooms to the box grown by
                    // 10%: a span of 20000 microdegrees asks for 22000.
                    GeoPoint center = new GeoPoint((nwLat + seLat) / 2, (nwLng + seLng) / 2);
                    int spanLatDelta = (int) (Math.abs(nwLat - seLat) * 1.1);
                    int spanLngDelta = (int) (Math.abs(seLng - nwLng) * 1.1);
                    map_view.getController().animateTo(center);
                    map_view.getController().zoomToSpan(spanLatDelta, spanLngDelta);
                }
                else if (isOsmMapView())
                {
                    // On OSM the extra item shown by a search is cleared, and the view is fitted
                    // only while locate is on, so a visible user pin keeps its own framing.
                    osm_map_view.map_view.setAdditionItemToShow(null);
                    if (locate)
                    {
                        if (over_items.size() > 1)
                        {
                            // The box is widened by 10% of its size on each side. Latitudes 25.04
                            // to 25.02 give a delta of 0.002, so the viewport runs from 25.042 to
                            // 25.018.
                            double deltay = 0.1 * (nwLat - seLat) / 1e6;
                            double deltax = 0.1 * (seLng - nwLng) / 1e6;
                            osm_map_view.zoomToViewPort(nwLat / 1e6 + deltay, seLat / 1e6 - deltay, nwLng / 1e6 - deltax, seLng / 1e6 + deltax);
                        }
                        else if (over_items.size() > 0)
                        {
                            // A single marker is centred at zoom 14, and with no markers only the
                            // zoom is set.
                            osm_map_view.map_view.setLatLon((nwLat + seLat) / 1e6 / 2, (nwLng + seLng) / 1e6 / 2);
                            osm_map_view.zoomTo(14);
                        }
                        else
                        {
                            osm_map_view.zoomTo(14);
                        }
                    }
                }
            }
        }
        
        /**
         * Greedy thinning in over_items order: an item is drawn only if it lies at least 20 px
         * from every item already kept. Markers at (100,100) and (110,112) are 10 and 12 px apart,
         * 244 < 400, so the second is hidden. It uses the Google map's projection.
         */
        public void update()
        {
            visible_items.clear();
            for (int i = 0; i < over_items.size(); i++)
            {
                PoiOverlayItem item = over_items.get(i);
                boolean found = false;
                for (int j = 0; j < visible_items.size(); j++)
                {
                    PoiOverlayItem visible_item = visible_items.get(j);
                    Point p1 = new Point();
                    Point p2 = new Point();
                    map_view.getProjection().toPixels(item.getPoint(), p1);
                    map_view.getProjection().toPixels(visible_item.getPoint(), p2);
                    // hide items closer than 20 pixels to an already visible one
                    if ((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y) < 400)
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    visible_items.add(item);
                }
            }
            // populate must run after the drawn set changes. The focus index is reset first
            // because old indexes may now point to other items.
            setLastFocusedIndex(-1);
            populate();
        }

        @Override
        protected PoiOverlayItem createItem(int position)
        {
            return visible_items.get(position);
        }

        /**
         * Looks up by identity among the drawn markers only. It returns null when the POI is
         * hidden by thinning or filtered out.
         */
        protected PoiOverlayItem getItem(PoiItem poi_item)
        {
            PoiOverlayItem item = null;
            for (int i = 0; i < visible_items.size(); i++)
            {
                if (visible_items.get(i).poi_item == poi_item)
                {
                    item = visible_items.get(i);
                    break;
                }
            }

            return item;
        }

        public int size()
        {
            return visible_items.size();
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView)
        {
            return super.onTap(p, mapView);
        }

        /**
         * OSM tap handler; position indexes over_items, unlike onTap. A negative position hides
         * the pop view. Any other position except the "pin" fills the shared PopViewHolder,
         * centres the map on the item and places the pop view 55 and 150 dp up and left of it, for
         * example (-110, -300) px at density 2.
         */
        @Override
        public boolean onTap2(int position)
        {
            if (position < 0)
            {
                pop_view.setVisibility(View.GONE);
            }
            else
            {
                PoiOverlayItem item = over_items.get(position);
                if (!item.getTitle().equals("pin"))
                {
                    PoiItem poiItem = item.poi_item;
    
                    PopViewHolder popViewHolder = (PopViewHolder) pop_view.getTag();
    
                    // The holder is created once per pop view and stored in its tag, then rebound
                    // to each new item.
                    if(popViewHolder == null)
                    {
                        popViewHolder = new PopViewHolder(pop_view, arrowClickListener, poi_quota, applicationContext, imageDownloader);
                        pop_view.setTag(popViewHolder);
                    }
    
                    popViewHolder.handle(poiItem);
    
                    osm_map_view.map_view.setLatLon(item.getPoint().getLatitudeE6() / 1e6, item.getPoint().getLongitudeE6() / 1e6);
                    pop_view.setVisibility(View.VISIBLE);
                    osm_map_view.setPopViewPos(item.getPoint().getLatitudeE6() / 1e6, item.getPoint().getLongitudeE6() / 1e6, -(int) (55 * ysApplication.density), -(int) (150 * ysApplication.density));
                }
            }
            
            return true;
        }

        /**
         * Google tap handler; position indexes visible_items. A "pin" is ignored. Focus is set
         * unless the item is already the focused one while a focus listener exists.
         */
        @Override
        protected boolean onTap(int position)
        {
            PoiOverlayItem item = visible_items.get(position);
            Log.i(TAG, "onTap on item:" + item.getTitle());

            if (!item.getTitle().equals("pin"))
            {
                if (newFocusPoiOverlayItem == null || !newFocusPoiOverlayItem.isMemoryAddressEquals(item) || poiOverlayOnFocusChangeListener == null)
                {
                    setFocus(item);
                }
            }

            return true;
        }

        /**
         * Looks a POI up by identity in the full list, so it also finds markers hidden by
         * thinning. It returns null if the filter left the POI out.
         */
        public PoiOverlayItem getItemInFull(PoiItem poi_item)
        {
            PoiOverlayItem item = null;
            for(int i = 0; i < over_items.size(); i++)
            {
                if(over_items.get(i).poi_item == poi_item)
                {
                    item = over_items.get(i);
                    break;
                }
            }
            return item;
        }

        @Override
        public int getFullItemSize()
        {
            return over_items.size();
        }

        @Override
        public PoiOverlayItem getItemInFull(int index)
        {
            return over_items.get(index);
        }
    }

    /**
     * The map's search button opens search and resets the filter to "All".
     */
    private final View.OnClickListener searchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showSearchDialog(true);
        }
    };

    /**
     * The tag flips between "follow my position" states. Switching the user pin on needs GPS or
     * network location enabled, and on OSM a known position inside the viewport; otherwise an
     * alert is shown and nothing changes. Switching off always flips. The icon and overlay are
     * then redrawn, and OSM is moved back to the location and refreshed.
     */
    private final View.OnClickListener locateClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            boolean locate = (Boolean) view.getTag();
            if (locate)
            {
                if(!isGPSEnabled && !isNetworkEnabled)
                {
                    showSettingsAlert();
                    return;
                }
                else
                {
                    if(isOsmMapView() && !Double.isNaN(longitude) && !Double.isNaN(latitude))
                    {
                        // A known position outside the OSM viewport shows showGpsOutrageAlert and
                        // leaves the tag as it was.
                        if(!osm_map_view.viewPortContains(latitude, longitude))
                        {
                            showGpsOutrageAlert();
                            return;
                        }
                    }
    
                    locate_button.setTag(!locate);
                }
            }
            else
            {
                locate_button.setTag(!locate);
            }

            updateLocate();

            if (isOsmMapView())
            {
                osm_map_view.map_view.backToLocationImpl();
                poi_overlay.updateOverlay(false);
                osm_map_view.refresh();
            }
        }
    };
    
    /**
     * On the Google map, the first touch-down while the user pin is shown turns locate back on and
     * consumes that one event. Any other touch goes to the map.
     */
    private final View.OnTouchListener mapViewTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View view, MotionEvent e)
        {
            if (e.getAction() == MotionEvent.ACTION_DOWN)
            {
                boolean locate = (Boolean) locate_button.getTag();
                if (!locate)
                {
                    locate_button.setTag(true);
                    locate_button.setBackgroundResource(R.drawable.locate);
    
                    return true;
                }
            }
    
            return false;
        }
    };
    
    /**
     * Refreshes the badge and push tip whenever the city service announces a push notification.
     */
    private BroadcastReceiver pushNotifycationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateTip();
        }
    };
    
    /**
     * Google focus handling. A null focus hides the pop view and lowers the raised marker.
     * Refocusing the same item closes its pop view. A new item other than "pin" lowers the old
     * marker, binds and positions the pop view, centres on the point, then raises the new marker.
     */
    private final ItemizedOverlay.OnFocusChangeListener poiOverlayOnFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener()
    {
        public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus)
        {
            Log.i(TAG, "focus changed");
            if (newFocus == null)
            {
                // if 'new_focus == null' means we called 'setFocus(null)' or list is empty. So clear the pop
                // view.
                google_pop_view.setVisibility(View.GONE);
                if (newFocusPoiOverlayItem != null)
                {
                    newFocusPoiOverlayItem.down();
                    newFocusPoiOverlayItem = null;
                }
            }
            else if (newFocus instanceof PoiOverlayItem)
            {
                // The pop view closes when the new focus is the item already raised, so a second
                // tap on a marker acts as a toggle.
                PoiOverlayItem new_focus_item = (PoiOverlayItem) newFocus;

                // if old focus poi item and new focus poi item point to the same item then the pop view is hidden
                if (new_focus_item.isMemoryAddressEquals(newFocusPoiOverlayItem))
                {
                    google_pop_view.setVisibility(View.GONE);
                    if (newFocusPoiOverlayItem != null)
                    {
                        newFocusPoiOverlayItem.down();
                        newFocusPoiOverlayItem = null;
                    }
                }
                else
                {
                    // the location pin has no pop view
                    if (!new_focus_item.getTitle().equals("pin"))
                    {
                        // update pop view with informantion from new focus poi item
                        if (newFocusPoiOverlayItem != null)
                        {
                            newFocusPoiOverlayItem.down();
                        }
                        newFocusPoiOverlayItem = new_focus_item;

                        PoiItem item = new_focus_item.poi_item;
                        PopViewHolder popViewHolder = (PopViewHolder) google_pop_view.getTag();

                        // there is no pop view holder
                        if (popViewHolder == null)
                        {
                            // create PopViewHolder
                            popViewHolder = new PopViewHolder(google_pop_view, arrowClickListener, poi_quota, applicationContext, imageDownloader);
                            google_pop_view.setTag(popViewHolder);
                        }

                        // Update PopViewHolder
                        popViewHolder.handle(item);

                        MapView.LayoutParams lp = (MapView.LayoutParams) google_pop_view.getLayoutParams();
                        lp.point = newFocus.getPoint();
                        // The pop view sits 49 dp left of the marker point and 4 dp above its top.
                        // At density 1.5 with pin_top 65 this is x = -73 (truncated from -73.5)
                        // and y = -71.
                        lp.x = (int) (-46 * ysApplication.density - 3 * ysApplication.density);
                        lp.y = (int) (-pin_top - 4 * ysApplication.density);

                        // After the pan finishes, popviewMovetoCenterWorker moves the map sideways
                        // so the pop view, not the marker, ends up centred.
                        map_view.getController().animateTo(lp.point, popviewMovetoCenterWorker);

                        google_pop_view.setVisibility(View.VISIBLE);
                        if (new_focus_item != null)
                        {
                            new_focus_item.up();
                        }
                        map_view.updateViewLayout(google_pop_view, lp);
                    }
                }
            }
        }
    };
    
    private final Runnable popviewMovetoCenterWorker = new Runnable()
    {
        public void run()
        {
            // Scrolls 93 dp to the right, for example 186 px at density 2.
            map_view.getController().scrollBy((int) (93 * ysApplication.density), 0);
        }
    };
    
    /**
     * Position, in favorite_edit_poi_adapter, of the row whose delete button is shown. -1 means no
     * row is selected.
     */
    private int modify_index = -1;
    /**
     * The modify icon's tag is its row position, set in ViewHolder.handle. Only the edit dialog's
     * list is redrawn.
     */
    private View.OnClickListener modifyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v instanceof ImageView)
            {
                modify_index = (Integer) v.getTag();
                favorite_edit_poi_adapter.notifyDataSetChanged();
            }
        }
    };
    
    private final View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag holds the row's item, set in handle(). The item is removed from the
            // backing list and from both adapters' copies, so all views stay consistent.
            PoiItem item = (PoiItem) v.getTag();

            // The stored favourite is deleted before the item leaves the in-memory lists. The item
            // removal, the visibility update and the background status call all use the same tag
            // item.
            favoriteHandler.deletePoi(city_id, item.type, item.id);

            poi_items.items.remove(item);
            poi_adapter.poiItems.remove(item);
            favorite_edit_poi_adapter.poiItems.remove(item);

            favorite_edit_poi_adapter.notifyDataSetChanged();

            modify_index = -1;
            // When the last favourite goes, the edit button is hidden, the main list gets the "no
            // favourites" empty view in place of its last child, and the edit dialog is closed.
            if (poi_items.items.size() > 0)
            {
                title_right_layout.setVisibility(View.VISIBLE);
            }
            else
            {
                title_right_layout.setVisibility(View.GONE);

                ViewGroup group = (ViewGroup) poi_list.getParent();
                if(group.getChildCount() - 1 < 0)
                {
                    Log.e(TAG, "group.getChildCount() - 1 < 0");
                }
                group.removeViewAt(group.getChildCount() - 1);
                group.addView(favorite_list_empty_view);
                poi_list.setEmptyView(favorite_list_empty_view);

                if (editDialog != null)
                {
                    editDialog.cancel();
                    editDialog = null;
                }
            }

            // Reports the removal in the background with increase = false. The parameter order
            // (type, id, flag) must match the casts in SetPoiStatusTask.
            SetPoiStatusTask set_poi_status_task = new SetPoiStatusTask();
            set_poi_status_task.execute(item.type, item.id, false);
        }
    };
    
    /**
     * Builds its own filtered, ordered copy of poi_items.items in poiItems. The main list, the
     * edit dialog and the search dialog each use one instance, and isSearch selects the search
     * ordering.
     */
    private class PoiNewAdapter extends BaseAdapter
    {
        /**
         * Maps a lower-case type to the drawable id of its small filter icon. It is built once in
         * the constructor.
         */
        private final Map<String, Integer> icon_res_map = new HashMap<String, Integer>();
        LayoutInflater                   li;
        private List<PoiItem>            poiItems       = new ArrayList<PoiItem>();
        private Context                  context;
        private boolean isSearch;
        private String                          defPackage;

        /**
         * The context argument is used for the inflater and the resource lookup, while the stored
         * context is the application context.
         */
        public PoiNewAdapter(Context context, boolean isSearch)
        {
            this.isSearch = isSearch;
            this.context = applicationContext;
            li = LayoutInflater.from(context);

            defPackage = applicationContext.getPackageName();
            for (int i = 0; i < guide_filter_type_array.length; i++)
            {
                // "Hotel" becomes key "hotel" and drawable "filter_hotel_small".
                String type = guide_filter_type_array[i].split(":")[0].toLowerCase();
                String icon = "filter_" + type + "_small";
                Integer value = context.getResources().getIdentifier(icon, "drawable", defPackage);
                icon_res_map.put(type, value);
            }
        }

        public void clearAndNotify()
        {
            poiItems.clear();
            notifyDataSetChanged();
        }
        
        /**
         * Appends matches to poiItems without clearing it first, so callers clear it before
         * calling (notifyDataAndAdapter does both). It does nothing while a query is running. A
         * name matches when the lower-cased name contains search_key_word or the keyword contains
         * the name, so an empty keyword matches every name.
         */
        public void changeData()
        {
            if (poi_items.querying)
            {
                return;
            }
            
            String table_name = table_names.get(0);
            if(isSearch)
            {
                // In search mode with "All", matches are kept in poi_items order and not sorted.
                if (table_name.equals("All"))
                {
                    for (int i = 0; i < poi_items.items.size(); i++)
                    {
                        PoiItem item = poi_items.items.get(i);

                        // Keyword "park" matches "People Park". Keyword "city park tour" also
                        // matches "City Park", because the keyword contains the name.
                        if (search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word))
                        {
                            poiItems.add(item);
                        }
                    }
                }
                else
                {
                    // In search mode with a type filter, this first pass adds matches of that
                    // type. The pass below adds the other matches after them.
                    for (int i = 0; i < poi_items.items.size(); i++)
                    {
                        PoiItem item = poi_items.items.get(i);

                        if (search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word))
                        {
                            if (table_name.equals(item.type))
                            {
                                poiItems.add(item);
                            }
                        }
                    }

                    for (int i = 0; i < poi_items.items.size(); i++)
                    {
                        PoiItem item = poi_items.items.get(i);

                        if (search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word))
                        {
                            if (!table_name.equals(item.type))
                            {
                                poiItems.add(item);
                            }
                        }
                    }
                }
            }
            else
            {
                // In list mode, matches of the filter type, or all matches, are sorted by
                // itemSorter for the current sort_type.
                if (table_name.equals("All"))
                {
                    for (int i = 0; i < poi_items.items.size(); i++)
                    {
                        PoiItem item = poi_items.items.get(i);
                        if (search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word))
                        {
                            poiItems.add(item);
                        }
                    }
                }
                else
                {
                    for (int i = 0; i < poi_items.items.size(); i++)
                    {
                        PoiItem item = poi_items.items.get(i);
                        if (item.type.equals(table_name))
                        {
                            if (search_key_word.contains(item.name.toLowerCase()) || item.name.toLowerCase().contains(search_key_word))
                            {
                                poiItems.add(item);
                            }
                        }
                    }
                }
                
                Collections.sort(poiItems, itemSorter);
            }
        }

        /**
         * Full rebuild: clear with a redraw, refill from poi_items, redraw again.
         */
        public void notifyDataAndAdapter()
        {
            clearAndNotify();
            changeData();
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return poiItems.size();
        }

        @Override
        public PoiItem getItem(int position)
        {
            // Returns null only for an empty list. On a non-empty list, any position outside 0 to
            // size-1 throws from List.get.
            return poiItems.isEmpty() ? null : poiItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // Rows are inflated once and then reused with their ViewHolder from the tag, so handle
            // must reset every view it may have changed for an earlier item.
            if (convertView == null)
            {
                convertView = li.inflate(R.layout.guide_items_item, null);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            PoiItem item = getItem(position);
            holder.handle(this, item, position);

            return convertView;
        }

        private class ViewHolder
        {
            public TextView     price_describe;
            public ImageView    icon;
            public ImageView    tag;
            public ImageView    arrow;
            public TextView     distance;
            public TextView     delete_button;
            public ImageView    modify_icon;
            public LinearLayout qutoa_layout;
            public TextView     text_sign;
            public TextView     text_reply;
            public View         divider_line;
            public LinearLayout region_layout;
            public TextView     region_text;
            public ImageView    type_icon;
            public TextView     name;
            public TextView     poi_attribute;
            /**
             * Listeners are attached once per inflated row. The tags that tell them which item or
             * position was clicked are rewritten on every bind.
             */
            public ViewHolder(View convertView)
            {
                delete_button = (TextView) convertView.findViewById(R.id.delete_button);
                delete_button.setOnClickListener(deleteClickListener);
                modify_icon = (ImageView) convertView.findViewById(R.id.modify_icon);
                modify_icon.setOnClickListener(modifyClickListener);

                qutoa_layout = (LinearLayout) convertView.findViewById(R.id.qutoa_layout);
                text_sign = (TextView) convertView.findViewById(R.id.text_sign);
                text_reply = (TextView) convertView.findViewById(R.id.text_reply);
                divider_line = convertView.findViewById(R.id.divider_line);

                region_layout = (LinearLayout) convertView.findViewById(R.id.region_layout);
                region_text = (TextView) convertView.findViewById(R.id.region_text);
                type_icon = (ImageView) convertView.findViewById(R.id.type_icon);
                name = (TextView) convertView.findViewById(R.id.name);
                poi_attribute = (TextView) convertView.findViewById(R.id.poi_attribute);
                price_describe = (TextView) convertView.findViewById(R.id.price_describe);
                icon = (ImageView) convertView.findViewById(R.id.icon);
                tag = (ImageView) convertView.findViewById(R.id.tag);
                arrow = (ImageView) convertView.findViewById(R.id.arrow);
                
                distance = (TextView) convertView.findViewById(R.id.distance);
            }

            /**
             * The delete view carries the row's item and the modify view the row position as their
             * tags. The click listeners read them back.
             */
            private synchronized void handle(PoiNewAdapter poi_adapter, PoiItem item, final int position)
            {
                delete_button.setTag(item);
                modify_icon.setTag(position);

                // Headers are hidden and dividers shown by default, because a reused row may still
                // carry the previous item's state.
                region_layout.setVisibility(View.GONE);
                divider_line.setVisibility(View.VISIBLE);
                // Region sort outside search: a header appears on the first row and wherever the
                // region differs from the previous row, and the divider is hidden when the next
                // row starts a new region. Regions A, A, B give header A on row 0, no divider on
                // row 1 and header B on row 2.
                if (region && !isSearch)
                {
                    if (position == 0)
                    {
                        region_layout.setVisibility(View.VISIBLE);
                        region_text.setText(item.region);
                    }
                    else
                    {
                        PoiItem previous_item = poi_adapter.getItem(position - 1);
                        if (!previous_item.region.equals(item.region))
                        {
                            region_layout.setVisibility(View.VISIBLE);
                            region_text.setText(item.region);
                        }
                    }

                    if (position < poi_adapter.getCount() - 1)
                    {
                        PoiItem next_item = poi_adapter.getItem(position + 1);
                        if (!next_item.region.equals(item.region))
                        {
                            divider_line.setVisibility(View.GONE);
                        }
                    }
                }

                if (modify)
                {
                    modify_icon.setVisibility(View.VISIBLE);
                    // Only the selected row shows the selected icon and the delete button. The
                    // arrow is hidden for all rows while editing.
                    if (modify_index == position)
                    {
                        modify_icon.setImageResource(R.drawable.selected);

                        delete_button.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        modify_icon.setImageResource(R.drawable.modify);

                        delete_button.setVisibility(View.GONE);
                    }

                    arrow.setVisibility(View.GONE);
                }
                else
                {
                    arrow.setVisibility(View.VISIBLE);
                    modify_icon.setVisibility(View.GONE);

                    delete_button.setVisibility(View.GONE);
                }

                // The quota key is "type:id" in lower case, for example "site:12" for a Site with
                // id 12. Rows with no quota entry hide the counts.
                String poi = (item.type + ":" + item.id).toLowerCase();
                if (poi_quota.poi_map.containsKey(poi))
                {
                    qutoa_layout.setVisibility(View.VISIBLE);
                    YSPoi ys_poi = poi_quota.poi_map.get(poi);
                    text_reply.setText(String.valueOf(ys_poi.commentcount));
                    text_sign.setText(String.valueOf(ys_poi.checkincount));
                }
                else
                {
                    qutoa_layout.setVisibility(View.GONE);
                }
                
                int icon_res_id = icon_res_map.get(item.type.toLowerCase());
                type_icon.setImageResource(icon_res_id);
                name.setText(item.getSLName());
                
                poi_attribute.setText(item.poi_type);
                // A negative lowercost shows the "free" text, a positive one shows the average
                // cost, and zero hides the price.
                if(item.lowercost < 0)
                {
                    price_describe.setVisibility(View.VISIBLE);
                    price_describe.setText(getString(R.string.free));
                }
                else if(item.lowercost > 0)
                {
                    price_describe.setVisibility(View.VISIBLE);
                    price_describe.setText(item.getAverageCost(applicationContext));
                }
                else
                {
                    price_describe.setVisibility(View.GONE);
                }
                
                // Rows with an icon URL load it through imageDownloader, and rows without one show
                // error_icon.
                if(!TextUtils.isEmpty(item.conf.icon))
                {
                    imageDownloader.download(item.conf.icon, icon);
                }
                else
                {
                    icon.setImageResource(R.drawable.error_icon);
                }
                
                // Distance is hidden while editing and when no positive distance has been computed
                // yet.
                if(item.distance > 0 && !modify)
                {
                    distance.setVisibility(View.VISIBLE);
                    distance.setText(distanceToText(item.distance));
                }
                else
                {
                    distance.setVisibility(View.GONE);
                }
                
                Log.i("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY", item.flag);
                // Only one tag is shown, checked in order: priority above 0, flag character 7,
                // flag character 2, then the signed record. Priority and collaboration both show
                // the recommend tag.
                tag.setVisibility(View.GONE);
                if(item.priority > 0)
                {
                    tag.setImageResource(R.drawable.recommend_tag);
                    tag.setVisibility(View.VISIBLE);
                }
                else if(item.flag.length() > 7 && item.flag.charAt(7) == '1')
                {
                    tag.setImageResource(R.drawable.recommend_tag);
                    tag.setVisibility(View.VISIBLE);
                }
                else if(item.flag.charAt(2) == '1')
                {
                    tag.setImageResource(R.drawable.coupon_tag);
                    tag.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Looks for "type_id_" in signedPois, for example "Site_12_". The trailing
                    // underscore keeps id 12 from matching "Site_123_".
                    String poi_tag = item.type + "_" + item.id + "_";
                    if(signedPois.contains(poi_tag))
                    {
                        tag.setImageResource(R.drawable.sign_tag);
                        tag.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    };

    /**
     * Lower-cased search text read by every adapter's changeData, including the main list's. The
     * search dialog's dismiss listener sets it back to empty so the main list is unfiltered again.
     */
    private String search_key_word = "";
    private final TextWatcher watcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        // Each edit stores the lower-cased text and rebuilds the search results from scratch.
        public void afterTextChanged(Editable s)
        {
            search_key_word = s.toString().toLowerCase();
            guide_search_poi_adapter.notifyDataAndAdapter();
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Long press enters edit mode. The header row, position 0, maps to no item.
            modify = true;
            // This uses the same header offset: the first POI row is list position 1. The edit
            // dialog lists every favourite, so the mark goes on the pressed item's row there.
            PoiItem item = position > 0 ? poi_adapter.getItem(position - 1) : null;
            
            showEditDialog();
            // Runs after showEditDialog has filled the edit list. indexOf gives -1 for a null or
            // absent item, so then no row is selected.
            modify_index = favorite_edit_poi_adapter.poiItems.indexOf(item);

            return true;
        }
    };

    private View guide_search_layout;
    private ListView guide_search_poi_list;
    private View guide_search_list_empty_view;
    private EditText guide_search_edit;
    private TextView guide_search_cancel_button;
    /**
     * Cancelling also fires the dismiss listener, which clears the keyword.
     */
    private final View.OnClickListener guideSearchCancelButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(searchDialog != null)
            {
                searchDialog.cancel();
                searchDialog = null;
            }
        }
    };
    
    /**
     * The search list has no header, so position is used as it is. On the map the chosen POI is
     * focused: a drawn marker is tapped or focused directly, a marker hidden by thinning is shown
     * as an extra OSM item or forced into the Google drawn set. Outside the map it opens the POI
     * screen. The dialog is closed in every case.
     */
    private final AdapterView.OnItemClickListener guideSearchPoiItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            PoiItem item = guide_search_poi_adapter.getItem(position);

            HashMap<String, String> method_map = new HashMap<String, String>();
            method_map.put("method", item.name);
            TCFlurryAgent.onEvent("GuideTabSearchResult", method_map);

            if (isMapView())
            {
                PoiOverlayItem overlayItem = ((PoiItemizedOverlay) poi_overlay).getItem(item);
                ((PoiItemizedOverlay) poi_overlay).size();
                if (overlayItem == null)
                {
                    // The thinned set did not contain it, so the full list is searched. A null
                    // result means the current filter left the POI out.
                    overlayItem = ((PoiItemizedOverlay) poi_overlay).getItemInFull(item);
                    if (overlayItem == null)
                    {
                        // the item is not on the map, nothing to focus
                    }
                    else if(isOsmMapView())
                    {
                        // On OSM the item is shown as an extra item and then tapped through its
                        // full-list index, so its pop view opens.
                        osm_map_view.map_view.setAdditionItemToShow(overlayItem);
                        osm_map_view.refresh();

                        int index = findItemInOverlay(overlayItem);
                        poi_overlay.onTap2(index);
                    }
                    else
                    {
                        ((PoiItemizedOverlay) poi_overlay).focusOnInvisibleItems(overlayItem);
                    }
                }
                else
                {
                    // On OSM both lookups end in onTap2 with the full-list index, because onTap2
                    // reads over_items.
                    if(isOsmMapView())
                    {
                        int index = findItemInOverlay(overlayItem);
                        poi_overlay.onTap2(index);
                    }
                    else
                    {
                        ((PoiItemizedOverlay) poi_overlay).setFocus(overlayItem);
                    }
                }
            }
            else
            {
                enterPoiActivity(item);
            }
            
            if(searchDialog != null)
            {
                searchDialog.cancel();
                searchDialog = null;
            }
        }
    };
    
    /**
     * Clears the keyword on any dismissal, so the main list's next rebuild is not filtered by old
     * search text.
     */
    private final DialogInterface.OnDismissListener searchDialogCancelListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            search_key_word = "";
        }
    };
    
    /**
     * The edit text gets focus and the keyboard once the dialog is on screen. Requesting them
     * earlier has no window to attach to.
     */
    private final DialogInterface.OnShowListener searchDialogShowListener = new DialogInterface.OnShowListener()
    {
        @Override
        public void onShow(DialogInterface dialog)
        {
            guide_search_edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(guide_search_edit, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    /**
     * Loads or refreshes the city's POIs. The title buttons stay disabled until the "button"
     * progress, and if the load fails, until onPostExecute.
     */
    private class QueryAsyncTask extends YSTask
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // When a reload is pending on the map, an open OSM pop view is hidden, since its item
            // is about to be replaced.
            if(isMapView() && need_to_query && pop_view.getVisibility() == View.VISIBLE)
            {
                pop_view.setVisibility(View.GONE);
            }

            title_left_button.setClickable(false);
            title_right_button.setClickable(false);

            // The list is emptied only when data will really be reloaded. A plain refresh keeps
            // the rows on screen.
            if (need_to_query)
            {
                poi_adapter.clearAndNotify();
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Signed records and favourites are reread on every run, so tags and markers reflect
            // changes made on other screens.
            signedPois = RecordUtil.getSignedPOIInfo(applicationContext);
            favorite_pois = favoriteHandler.getPois(city_id);

            if(need_to_query)
            {
                // The table list holds only the real types: "Site:..." gives "Site", while "All"
                // and "Favorite" are skipped.
                List<String> table_names = new ArrayList<String>();
                for(int i = 0; i < params.length; i++)
                {
                    String table = ((String)params[i]).split(":")[0];
                    if(!table.equals("All") && !table.equals("Favorite"))
                    {
                        table_names.add(table);
                    }
                }
                poi_items.clearItems(ysApplication, city_id);
                // When newQuery fails the task returns "ERROR" early. last_city_id and
                // need_to_query are then left unchanged, so the next query tries again.
                if (!poi_items.newQuery(ysApplication, city_id, table_names))
                {
                    return "ERROR";
                }

                last_city_id = city_id;

                // The list or the map takes the new items on the UI thread, in onProgressUpdate.
                publishProgress("query");
                // The flag is cleared only after the "query" progress, so the rebuild on the UI
                // thread always follows a finished load.
                need_to_query = false;
            }
            
            publishProgress("button");

            // Joins every type's id string with ';' and sends it to poi_quota.request on a
            // separate AsyncTask, so the quota fetch does not hold up this task.
            StringBuffer sb_pois = null;
            for (Map.Entry<String, StringBuffer> entry : poi_items.ids_map.entrySet())
            {
                StringBuffer sb = entry.getValue();

                if (sb_pois == null)
                {
                    sb_pois = new StringBuffer(sb.toString());
                }
                else
                {
                    sb_pois.append(";").append(sb.toString());
                }
            }

            new AsyncTask<String, Void, Void>()
            {
                @Override
                protected Void doInBackground(String... params)
                {
                    poi_quota.request(params[0]);
                    return null;
                }
            }.execute(sb_pois.toString());

            // Priorities and flags are set after the "query" progress has already refilled the
            // list. onPostExecute therefore sorts again when the order depends on priority.
            updatePoiItems(false);

            return "OK";
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            // "button" re-enables the title buttons. "query" refills the list adapter in list
            // mode, or rebuilds the overlay on the map.
            if("button".equals(values[0]))
            {
                title_left_button.setClickable(true);
                title_right_button.setClickable(true);
            }

            if (!isMapView())
            {
                if ("query".equals(values[0]))
                {
                    poi_adapter.changeData();
                }
                poi_adapter.notifyDataSetChanged();
            }
            else if ("query".equals(values[0]))
            {
                poi_overlay.updateOverlay(false);
            }
        }

        /**
         * Re-enables the buttons, then either restores a saved Google map view or, in list mode,
         * sorts by the priorities that now exist.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            title_left_button.setClickable(true);
            title_right_button.setClickable(true);

            if (isMapView())
            {
                if (isGoogleMapView())
                {
                    // reset the Google Map View's zoom and center
                    if (map_zoom != -1 && map_center != null)
                    {
                        ((PoiItemizedOverlay) poi_overlay).update();
                        // The saved zoom and centre are applied and then cleared, so later
                        // rebuilds fit the markers again.
                        map_view.getController().setZoom(map_zoom);
                        map_view.getController().animateTo(map_center);
                        map_center = null;
                        map_zoom = -1;
                    }
                }
            }
            else
            {
                if (sort_type.equals("hot"))
                {
                    Collections.sort(poi_adapter.poiItems, itemSorter);
                }
                poi_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the favourites named in favorite_pois and requests their quotas. It follows the same
     * refill, flag and empty-view steps as the query path, but takes no parameters from its
     * caller.
     */
    private class FavoriteAsyncTask extends YSTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            signedPois = RecordUtil.getSignedPOIInfo(applicationContext);
            // The local copy replaces the commas with semicolons and lowercases the text before it
            // reaches poi_items.initItems. The field keeps its original form for hasPoi.
            String favorite_pois = GuideActivity.this.favorite_pois.replaceAll(",", ";").toLowerCase();
            poi_items.initItems(ysApplication, city_id, favorite_pois);
            // An empty favourites string skips the query, the quota request and updatePoiItems.
            // The task still returns "OK", so onPostExecute shows the "no favourites" view.
            if (!TextUtils.isEmpty(favorite_pois))
            {
                poi_items.queryItems(ysApplication, city_id);

                publishProgress("query");

                StringBuffer sb_pois = null;
                for (Map.Entry<String, StringBuffer> entry : poi_items.ids_map.entrySet())
                {
                    StringBuffer sb = entry.getValue();
                    if (sb_pois == null)
                    {
                        sb_pois = new StringBuffer(sb.toString());
                    }
                    else
                    {
                        sb_pois.append(";").append(sb.toString());
                    }
                }

                new AsyncTask<String, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(String... params)
                    {
                        poi_quota.request(params[0]);
                        return null;
                    }
                }.execute(sb_pois.toString());
                
                updatePoiItems(false);
            }

            return "OK";
        }

        /**
         * The "query" progress refills the adapter and re-enables the title button. Because
         * VS_FAVORITE counts as not-map, the list is always redrawn in this mode.
         */
        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            if ("query".equals(values[0]))
            {
                poi_adapter.changeData();
                title_right_button.setClickable(true);
            }

            if (!isMapView())
            {
                poi_adapter.notifyDataSetChanged();
            }
        }

        /**
         * Clears the rows and puts the general empty view back in place of the parent's last
         * child, so no favourites message shows while loading. The edit button is disabled until
         * onPostExecute.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            poi_adapter.clearAndNotify();

            ViewGroup group = (ViewGroup) poi_list.getParent();
            if(group.getChildCount() - 1 < 0)
            {
                Log.e(TAG, "group.getChildCount() - 1 < 0");
            }
            group.removeViewAt(group.getChildCount() - 1);
            group.addView(list_empty_view);
            poi_list.setEmptyView(list_empty_view);

            title_right_layout.setClickable(false);
        }

        /**
         * Same choice as in doFilter: favourites exist but none match gives the item empty view,
         * and no favourites at all hides the edit button and gives the list empty view.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            title_right_layout.setClickable(true);

            if (poi_items.items.size() > 0)
            {
                title_right_layout.setVisibility(View.VISIBLE);

                if(poi_adapter.poiItems.size() == 0)
                {
                    ViewGroup group = (ViewGroup) poi_list.getParent();
                    if(group.getChildCount() - 1 < 0)
                    {
                        Log.e(TAG, "group.getChildCount() - 1 < 0");
                    }
                    group.removeViewAt(group.getChildCount() - 1);
                    group.addView(favorite_item_empty_view);
                    poi_list.setEmptyView(favorite_item_empty_view);
                }
            }
            else
            {
                title_right_layout.setVisibility(View.GONE);

                ViewGroup group = (ViewGroup) poi_list.getParent();
                if(group.getChildCount() - 1 < 0)
                {
                    Log.e(TAG, "group.getChildCount() - 1 < 0");
                }
                group.removeViewAt(group.getChildCount() - 1);
                group.addView(favorite_list_empty_view);
                poi_list.setEmptyView(favorite_list_empty_view);
            }

            if (!isMapView())
            {
                poi_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The parameters must be passed as (String type, Integer id, Boolean increase). The casts rely
     * on that order, and the call's result becomes the task's result.
     */
    private class SetPoiStatusTask extends YSTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            String poitype = (String) params[0];
            Integer poiid = (Integer) params[1];
            Boolean increase = (Boolean) params[2];
            return set_poi_status.request(poitype, poiid, increase);
        }
    }

    /**
     * The clicked view's tag holds the PoiItem to open.
     */
    private final View.OnClickListener arrowClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {

            PoiItem item = (PoiItem) v.getTag();
            enterPoiActivity(item);
        }
    };

    /**
     * NaN until a fix arrives. Distances and the user pin are skipped while either value is NaN.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    
    /**
     * Orders rows by sort_type. "name" and "region" compare GB2312 bytes. "price" and "distance"
     * sort ascending. "hot" puts higher priority first and "coupon" puts flag character 2 '1'
     * before '0'. Any other sort_type returns 0, and Collections.sort is stable, so the order is
     * left as it was.
     */
    private final Comparator<PoiItem> itemSorter = new Comparator<PoiItem>()
    {
        private int compare(final Character o1, final Character o2)
        {
            return o1.compareTo(o2);
        }

        // Picks the overload from the runtime type of the first argument, which decides how a
        // boxed primitive field is compared. Any type not listed returns 1.
        private int compareObject(final Object o1, final Object o2)
        {
            if (o1 instanceof String)
            {
                return compare((String) o1, (String) o2);
            }
            else if (o1 instanceof Integer)
            {
                return compare((Integer) o1, (Integer) o2);
            }
            else if (o1 instanceof Float)
            {
                return compare((Float) o1, (Float) o2);
            }
            else if (o1 instanceof Double)
            {
                return compare((Double) o1, (Double) o2);
            }
            else if (o1 instanceof Character)
            {
                return compare((Character) o1, (Character) o2);
            }
            else
            {
                return 1;
            }
        }

        // compares the GB2312 bytes as unsigned values
        public synchronized int compare(final String o1, final String o2)
        {
            // Both names are lowercased, trimmed and encoded as GB2312, and the bytes are compared
            // as unsigned values (-80 counts as 176). On a shared prefix the shorter name sorts
            // first, so "ab" comes before "abc". Common GB2312 characters are laid out in pinyin
            // order, so Chinese names sort roughly alphabetically.
            try
            {
                byte[] v1 = o1.toLowerCase().trim().getBytes("GB2312");
                byte[] v2 = o2.toLowerCase().trim().getBytes("GB2312");
                int len1 = v1.length;
                int len2 = v2.length;
                int n = Math.min(len1, len2);
                for (int i = 0; n-- != 0; i++)
                {
                    int c1 = v1[i];
                    int c2 = v2[i];
                    if (c1 < 0)
                    {
                        c1 += 256;
                    }
                    if (c2 < 0)
                    {
                        c2 += 256;
                    }
                    if (c1 != c2)
                    {
                        return c1 - c2;
                    }
                }
                if (len1 < len2)
                {
                    return -1;
                }
                else
                {
                    return (len1 == len2) ? 0 : 1;
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            // An unsupported charset makes the two strings compare as equal.
            return 0;
        }

        // Encodes with the platform default charset and decodes with newCharset. It returns "" for
        // null input or an unsupported charset.
        private String changeCharset(String str, String newCharset)
        {
            String newStr = "";
            if (str != null)
            {
                try
                {
                    byte[] bs = str.getBytes();
                    newStr = new String(bs, newCharset);
                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e(TAG, "changeCharset", e);
                }
            }
            return newStr;
        }
        
        public int compare(final Float o1, final Float o2)
        {
            return o1.compareTo(o2);
        }
        
        public int compare(final Double o1, final Double o2)
        {
            return o1.compareTo(o2);
        }

        public int compare(final Integer o1, final Integer o2)
        {
            return o1.compareTo(o2);
        }

        @Override
        public int compare(final PoiItem object1, final PoiItem object2)
        {
            int compare = 0;
            if (sort_type.equals("name"))
            {
                compare = compareObject(object1.name, object2.name);
            }
            else if (sort_type.equals("coupon"))
            {
                // Flag character 2 is the coupon mark, and negating the comparison puts '1' before
                // '0'.
                char flag1 = object1.flag.charAt(2);
                char flag2 = object2.flag.charAt(2);
                compare = -compareObject(flag1, flag2);
            }
            else if (sort_type.equals("hot"))
            {
                // Negated, so a higher priority comes first: priorities 3, 0, 1 sort as 3, 1, 0.
                compare = -compareObject(object1.priority, object2.priority);
            }
            else if (sort_type.equals("price"))
            {
                compare = compareObject(object1.lowercost, object2.lowercost);
            }
            else if (sort_type.equals("distance"))
            {
                compare = compareObject(object1.distance, object2.distance);
            }
            else if (sort_type.equals("region"))
            {
                compare = compareObject(object1.region, object2.region);
            }
            
            return compare;
        }
    };

    /**
     * This listener handling dialog's cancel action.
     */
    private final DialogInterface.OnDismissListener editDialogCancelListener = new DialogInterface.OnDismissListener()
    {
        // Closing the edit dialog leaves edit mode and redraws the filter strip and the main rows
        // without reloading any data.
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            modify = false;
            modify_index = -1;

            updateFilterLayoutUI();
            poi_adapter.notifyDataSetChanged();
        }
    };
    
    /**
     * One of the sort menu types: "name", "coupon", "hot", "price", "distance" or "region". query
     * resets it to "hot" when the city changes or a reload is forced.
     */
    private String sort_type = "hot";

    private final iSortMenuCallback sortMenuCallback = new iSortMenuCallback()
    {
        public void SortMenuItemClick(String type)
        {
            // Closes the menu and resets the list's stacking, logs the choice, sets sort_type and
            // the region flag, and rebuilds the list so itemSorter applies the new order.
            sortMenuView.toggleMenu();

            // cancel listview state
            if (!poi_list.isStackFromBottom())
            {
                poi_list.setStackFromBottom(true);
            }
            poi_list.setStackFromBottom(false);

            Log.i(TAG, type);
            HashMap<String, String> method_map = new HashMap<String, String>();
            method_map.put("method", type);
            TCFlurryAgent.onEvent("GuideSort", method_map);

            sort_type = type;

            if (sort_type.equals("region"))
            {
                region = true;
            }
            else
            {
                region = false;
            }

            poi_adapter.notifyDataAndAdapter();
        }
    };

    private double rad(double d)
    {
        return d * Math.PI / 180.0;
    }

    // equirectangular approximation, result in meters
    private double getDistance(double lat1, double lng1, double lat2, double lng2)
    {
        // An equirectangular estimate in metres: the longitude difference is scaled by the mean
        // cosine of the two latitudes, then the straight-line angle is multiplied by a radius of
        // 6,371,229 m. A move of 0.01 degrees in latitude gives about 1112 m.
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double radLng1 = rad(lng1);
        double radLng2 = rad(lng2);
        double a = radLat1 - radLat2;
        double b = radLng1 - radLng2;
        double x = 0.5 * b * (Math.cos(radLat1) + Math.cos(radLat2));
        double s = Math.sqrt(Math.pow(a, 2) + Math.pow(x, 2));
        
        s = s * 6.371229E06;
        return s;
    }

    /**
     * Offers to open the system location settings, or to cancel. It is shown when the user asks
     * for their position with both location providers off.
     */
    public void showSettingsAlert()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.gps_settings));
        alertDialog.setMessage(getString(R.string.gps_menu));
        alertDialog.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
    
    /**
     * Distances over 1000 m print as kilometres with two decimals, so 1234.5 gives "1.23km".
     * Anything else prints as whole metres with a space before the unit: 999.6 gives "1000 m" and
     * exactly 1000 also stays in metres.
     */
    private String distanceToText(double distance)
    {
        String distance_text;
        if (distance > 1000)
        {
            DecimalFormat df = new DecimalFormat("0.00");
            distance_text = df.format(distance / 1000) + "km";
        }
        else
        {
            DecimalFormat df = new DecimalFormat("0");
            distance_text = df.format(distance) + " m";
        }
        
        return distance_text;
    };
 
    // The minimum distance to change Updates in meters
    private static final long   MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    // The minimum time between updates in milliseconds
    private static final long   MIN_TIME_BW_UPDATES             = 1000 * 60 * 1;

    // flag for GPS status
    boolean                     canGetLocation                  = false;
    /**
     * Set by startGps from the providers' enabled state. locateClickListener reads them to decide
     * whether to show the settings alert.
     */
    boolean                     isGPSEnabled                                = false;
    // flag for network status
    boolean                     isNetworkEnabled                            = false;

    private final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        // Stores the new position, passes it to the OSM map, recomputes distances only, and
        // rebuilds the overlay when the user pin is shown so the pin follows the position.
        @Override
        public void onLocationChanged(Location location)
        {
            if (location != null)
            {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                if(isOsmMapView())
                {
                    osm_map_view.map_view.setLocation(location);
                }
                updatePoiItems(true);
                
                boolean locate = (Boolean) locate_button.getTag();
                if (!locate)
                {
                    poi_overlay.updateOverlay(false);
                }
            }
        }
    };

    /**
     * Guarded because onPause may run before createGps has set the manager.
     */
    private void stopGps()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(locationListener);
        }
    }

    protected LocationManager    locationManager;

    /**
     * Must run after createGps. It registers network updates first and adds GPS only if network
     * gave no last-known fix. The last-known fix, when there is one, seeds latitude and longitude
     * before the first update arrives.
     */
    private void startGps()
    {
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled || isNetworkEnabled)
        {
            canGetLocation = false;

            Location location = null;

            if (isNetworkEnabled)
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                Log.d("Network", "Network");
                if (locationManager != null)
                {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            
            // GPS is registered only when the network path produced no cached location. With
            // network on and a cached fix, only network updates are requested.
            if (isGPSEnabled && location == null)
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                Log.d("GPS Enabled", "GPS Enabled");
                if (locationManager != null)
                {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }

            if (location != null)
            {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
    }
    
    /**
     * Uses the application context's location service. startGps and stopGps both read this field.
     */
    private void createGps()
    {
        locationManager = (LocationManager) applicationContext.getSystemService(LOCATION_SERVICE);
    }
}
