/*
 * Shows the saved favorite points of interest for the current city as a list that can be filtered
 * by type, sorted, searched in a dialog and edited in a dialog to delete entries. onResume starts
 * location updates, reads the stored favorites for city_id and runs query(), which starts
 * FavoriteAsyncTask to load the matching items into the shared poi_items on a background thread
 * and hand them to poi_adapter on the UI thread. Three PoiNewAdapter instances, for the main list,
 * the search dialog and the edit dialog, each copy items out of poi_items, filtered by table_names
 * and search_key_word and ordered by itemSorter according to sort_type. updatePoiItems fills in
 * distances from the last known coordinates and priority and flag values from cg_quotas, and
 * location callbacks rerun it for distances only. A delete removes the item from FavoriteHandler
 * and the item lists and sends a status request in the background.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Toast;

import com.darvds.ribbonmenu.SortMenuView;
import com.darvds.ribbonmenu.iSortMenuCallback;
import com.tc.TCFlurryAgent;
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

import net.osmand.access.AccessibleToast;

public class FavoriteGuideNoMapActivity extends YSMainNoMapActivity {
    private static final String TAG = FavoriteGuideNoMapActivity.class.getSimpleName();
    /**
     * Intent extra read in onCreate into is_favorite_activity; when it is true, tapping the title
     * does not open the city picker.
     */
    public static final String KEY_IS_FAVORITE_ACTIVITY = "is_favorite_activity";

    /**
     * Id passed to onCreateDialog and removeDialog for the multi-choice button dialog.
     */
    private static final int MULTI_CHOICE_DIALOG_ID = 10000;

    /**
     * Minimum movement in meters before the location manager delivers another fix to
     * locationListener.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    /**
     * Minimum time between location updates in milliseconds: 1000 * 60 = 60000, one minute.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute

    private LinearLayout title_text_button;
    private TextView title_text;
    private LinearLayout left_button_layout;
    private TextView title_right_button;
    private LinearLayout title_right_layout;
    private ImageView osm_locate_button;
    /**
     * City id of the last successful full query, or of the moment the city picker was opened;
     * query() compares it with city_id to decide whether filter, view state and sort are reset.
     */
    private String last_city_id;

    private String[] favorite_show_array;
    /**
     * Holds one of the two arrays below; multiChoiceButtonListener swaps it and onCreateDialog
     * builds the multi-choice dialog from whichever it holds at that moment.
     */
    private String[] favorite_array;
    private String[] favorite_hide_array;
    private boolean is_favorite_activity;
    /**
     * Built in onCreate from guide_sort_type_array, one entry per "type:text" element, and handed
     * to sortMenuView.
     */
    private final ArrayList<SortMenuView.SortMenuItem> menuItems = new ArrayList<SortMenuView.SortMenuItem>();
    private FavoriteHandler favoriteHandler;
    private TCListView poi_list;
    private FavoriteAsyncTask favoriteTask;
    /**
     * Shared source for all three adapters, filled by the background tasks. While its querying
     * flag is set, changeData and updatePoiItems return without touching it.
     */
    private PoiItems poi_items;
    private PoiNewAdapter poi_adapter;
    /**
     * Set in onCreate and on a city change; QueryAsyncTask runs the full city query only while it
     * is true and clears it after a successful query.
     */
    private boolean need_to_query;
    private QueryAsyncTask queryTask;
    /**
     * Edit mode. Rows then show the modify icon and hide the arrow and distance, and a back press
     * leaves the mode instead of closing the screen.
     */
    private boolean modify;
    private FrameLayout filter_scroll_layout;
    /**
     * Raw stored favorites for city_id, read again on every onResume; FavoriteAsyncTask turns its
     * commas into ';' before use.
     */
    String favorite_pois;
    private LinearLayout filter_container;
    /**
     * Selected filter types. "All" at index 0 means no type filter, and changeData reads only the
     * element at index 0, so a list that is empty there would throw.
     */
    private ArrayList<String> table_names;
    private String list_table_name = "All";
    private ImageDownloader imageDownloader;
    private Bitmap default_bg;
    /**
     * When it equals 1, FavoriteAsyncTask.onPostExecute skips its redraw and updateFavoriteButton
     * leaves the modify button alone; query() resets it to 0 on a city change.
     */
    private int view_state;
    private SortMenuView sortMenuView;
    private String[] guide_sort_type_array;
    /**
     * Entries of the form "key:label"; only the part before ':' is used, as filter tag, table name
     * and drawable name part.
     */
    private String[] guide_filter_type_array;
    /**
     * Key read by itemSorter on every comparison; starts as "hot" and is changed only by the sort
     * menu or a city change.
     */
    private String sort_type;

    private LinearLayout poi_search_edit_layout;
    private EditText search_edit;
    private Dialog editDialog;

    private View favorite_item_empty_view;
    private View list_empty_view;
    private View favorite_list_empty_view;

    YSPoiQuota poi_quota;
    YSSetPoiStatus set_poi_status;
    CGQuotas cg_quotas;
    private LinearLayout favorite_edit_layout;
    private ListView favorite_edit_poi_list;
    private PoiNewAdapter favorite_edit_poi_adapter;
    private LinearLayout guide_search_layout;
    private EditText guide_search_edit;
    /**
     * Text from RecordUtil that row tagging searches for "type_id_" substrings; it is read in the
     * background tasks before rows are drawn.
     */
    String signedPois;
    private TextView guide_search_cancel_button;
    private ListView guide_search_poi_list;
    private PoiNewAdapter guide_search_poi_adapter;
    private View guide_search_list_empty_view;
    private Dialog searchDialog;
    private HorizontalScrollView filterScrollView;
    /**
     * True only while sort_type is "region"; the main and edit lists then draw a region header
     * above each new region.
     */
    private boolean region;
    /**
     * Both stay 0 until a location arrives, and updatePoiItems computes distances only when both
     * are above 1.
     */
    private double latitude;
    private double longitude;

    /**
     * List adapter holding its own list of items copied from poi_items. With isSearch true,
     * matches of the selected type come first, nothing is sorted and no region headers are drawn.
     */
    private class PoiNewAdapter extends BaseAdapter {
        private LayoutInflater li;
        private String defPackage;
        private Context context;
        private List<PoiItem> poiItems;
        /**
         * Maps a lower case type key to the drawable id of "filter_<type>_small"; getIdentifier
         * gives 0 when no such drawable exists.
         */
        private final Map<String, Integer> icon_res_map;
        private boolean isSearch;

        public PoiNewAdapter(Context context, boolean isSearch) {
            this.poiItems = new ArrayList<PoiItem>();
            this.icon_res_map = new HashMap<String, Integer>();
            this.isSearch = isSearch;
            // The stored context is the application context; the constructor parameter is used
            // only for the inflater and for the resource lookups below.
            this.context = applicationContext;
            li = LayoutInflater.from(context);
            defPackage = applicationContext.getPackageName();

            Integer value;
            String type;
            String icon;
            // Example: an entry "Hotel:Hotels" gives key "hotel" and looks up the drawable
            // "filter_hotel_small". guide_filter_type_array must be loaded before any adapter is
            // built.
            for (int i = 0; i < guide_filter_type_array.length; i++) {
                type = guide_filter_type_array[i].split(":")[0].toLowerCase();
                icon = "filter_" + type + "_small";
                value = context.getResources().getIdentifier(icon, "drawable", defPackage);
                icon_res_map.put(type, value);
            }
        }

        /**
         * Empties only this adapter's list; poi_items is untouched.
         */
        public void clearAndNotify() {
            poiItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Appends matches from poi_items without clearing first, so a caller must clear the list
         * before it or every match appears twice.
         */
        public void changeData() {
            // While a query fills poi_items the current rows stay as they are; a later "query"
            // progress step or refresh fills them.
            if (poi_items.querying) {
                return;
            }

            // Only the first selected type decides the filter, even when several are selected.
            String table_name = table_names.get(0);

            if (isSearch) {
                if (table_name.equals("All")) {
                    for (int i = 0; i < poi_items.items.size(); i++) {
                        PoiItem item = poi_items.items.get(i);
                        // Both strings are lower case, and a match is either one containing the
                        // other. With key "tea", "Tea House" and "Tea" both match; an empty key
                        // matches every item, since every string contains "".
                        if (search_key_word.contains(item.name.toLowerCase())
                                || item.name.toLowerCase().contains(search_key_word)) {
                            poiItems.add(item);
                        }
                    }
                } else {
                    int i;

                    // Matches of the selected type first, then the rest
                    for (i = 0; i < poi_items.items.size(); i++) {
                        PoiItem item = poi_items.items.get(i);
                        if ((search_key_word.contains(item.name.toLowerCase()) || item.name
                                .toLowerCase().contains(search_key_word))
                                && table_name.equals(item.type)) {
                            poiItems.add(item);
                        }
                    }

                    for (i = 0; i < poi_items.items.size(); i++) {
                        PoiItem item = poi_items.items.get(i);
                        if ((search_key_word.contains(item.name.toLowerCase()) || item.name
                                .toLowerCase().contains(search_key_word))
                                && !table_name.equals(item.type)) {
                            poiItems.add(item);
                        }
                    }
                }
            } else {
                if (table_name.equals("All")) {
                    for (int i = 0; i < poi_items.items.size(); i++) {
                        PoiItem item = poi_items.items.get(i);
                        if (search_key_word.contains(item.name.toLowerCase())
                                || item.name.toLowerCase().contains(search_key_word)) {
                            poiItems.add(item);
                        }
                    }
                } else {
                    // The main and edit lists show only items of the selected type.
                    for (int i = 0; i < poi_items.items.size(); i++) {
                        PoiItem item = poi_items.items.get(i);
                        if (!item.type.equals(table_name)) {
                            continue;
                        }

                        if (search_key_word.contains(item.name.toLowerCase())
                                || item.name.toLowerCase().contains(search_key_word)) {
                            poiItems.add(item);
                        }
                    }
                }

                // Only non-search lists are sorted, by the current sort_type.
                Collections.sort(poiItems, itemSorter);
            }
        }

        /**
         * Full refresh: clear, refill from poi_items with the current filter, key and sort, then
         * redraw.
         */
        public void notifyDataAndAdapter() {
            clearAndNotify();
            changeData();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return poiItems.size();
        }

        @Override
        public PoiItem getItem(int position) {
            // Returns null only for an empty list; a position past the end still throws from
            // List.get.
            return poiItems.isEmpty() ? null : poiItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = li.inflate(R.layout.guide_items_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PoiItem item = getItem(position);
            holder.handle(this, item, position);

            return convertView;
        }

        /**
         * Caches one row's views. The delete and modify listeners are shared by all rows and find
         * their row through the tags set in handle.
         */
        private class ViewHolder {
            public ImageView icon;
            public TextView delete_button;
            public TextView price_describe;
            public TextView poi_attribute;
            public ImageView modify_icon;
            public ImageView type_icon;
            public TextView name;
            public ImageView arrow;
            public TextView distance;
            public ImageView tag;
            public LinearLayout qutoa_layout;
            public TextView text_sign;
            public TextView text_reply;
            public View divider_line;
            public LinearLayout region_layout;
            public TextView region_text;

            public ViewHolder(View convertView) {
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
             * Fills every view of the row for the item at this position, setting each visibility
             * on every call so a recycled row keeps nothing from its last item.
             */
            private synchronized void handle(PoiNewAdapter adapter, PoiItem item, int position) {

                // The delete button holds the row's item and the modify button the row position,
                // which their click listeners read back.
                delete_button.setTag(item);
                modify_icon.setTag(position);

                region_layout.setVisibility(View.GONE);
                divider_line.setVisibility(View.VISIBLE);

                // The list is sorted by region here, so a header is needed at the first row and
                // wherever the region changes. Example: regions A, A, B give headers on rows 0 and
                // 2 and no divider under row 1.
                if (region && !isSearch) {
                    if (position == 0) {
                        region_layout.setVisibility(View.VISIBLE);
                        region_text.setText(item.region);
                    } else {
                        PoiItem previous_item = adapter.getItem(position - 1);
                        if (!previous_item.region.equals(item.region)) {
                            region_layout.setVisibility(View.VISIBLE);
                            region_text.setText(item.region);
                        }
                    }

                    if (position < adapter.getCount() - 1) {
                        PoiItem next_item = adapter.getItem(position + 1);
                        if (!next_item.region.equals(item.region)) {
                            divider_line.setVisibility(View.GONE);
                        }
                    }
                }

                // In edit mode only the row at modify_index shows the selected icon and the delete
                // button; modify_index -1 selects none.
                if (modify) {
                    modify_icon.setVisibility(View.VISIBLE);
                    if (modify_index == position) {
                        modify_icon.setImageResource(R.drawable.selected);
                        delete_button.setVisibility(View.VISIBLE);
                    } else {
                        modify_icon.setImageResource(R.drawable.modify);
                        delete_button.setVisibility(View.GONE);
                    }
                    arrow.setVisibility(View.GONE);
                } else {
                    arrow.setVisibility(View.VISIBLE);
                    modify_icon.setVisibility(View.GONE);
                    delete_button.setVisibility(View.GONE);
                }

                // Quota entries are keyed by lower case "type:id", so type "Hotel" and id 12 look
                // up "hotel:12".
                String poi = (item.type + ":" + item.id).toLowerCase();
                if (poi_quota.poi_map.containsKey(poi)) {
                    qutoa_layout.setVisibility(View.VISIBLE);
                    YSPoi ys_poi = poi_quota.poi_map.get(poi);
                    text_reply.setText(String.valueOf(ys_poi.commentcount));
                    text_sign.setText(String.valueOf(ys_poi.checkincount));
                } else {
                    qutoa_layout.setVisibility(View.GONE);
                }

                // Unboxing the map value, so the item's type must be one of the filter types or
                // this throws.
                int icon_res_id = icon_res_map.get(item.type.toLowerCase());
                type_icon.setImageResource(icon_res_id);

                name.setText(item.getSLName());
                poi_attribute.setText(item.poi_type);

                // lowercost below zero is shown as free, above zero as the average cost text, and
                // zero hides the price.
                if (item.lowercost < 0) {
                    price_describe.setVisibility(View.VISIBLE);
                    price_describe.setText(getString(R.string.free));
                } else if (item.lowercost > 0) {
                    price_describe.setVisibility(View.VISIBLE);
                    price_describe.setText(item.getAverageCost(applicationContext));
                } else {
                    price_describe.setVisibility(View.GONE);
                }

                // With an icon address the image is loaded through imageDownloader; without one
                // the error drawable is shown.
                if (!TextUtils.isEmpty(item.conf.icon)) {
                    imageDownloader.download(item.conf.icon, icon);
                }else{
                    Log.e(TAG, "XXXXXXX" + item.id);
                    icon.setImageResource(R.drawable.error_icon);
                }
                // Distance is shown only once updatePoiItems has set a value above 0, and never in
                // edit mode.
                if (item.distance > 0 && !modify) {
                    distance.setVisibility(View.VISIBLE);
                    distance.setText(distanceToText(item.distance));
                } else {
                    distance.setVisibility(View.GONE);
                }

                Log.i("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY", item.flag);

                // Only one tag is shown, chosen in this order: priority above 0, flag position 7
                // set, flag position 2 set (coupon), then a signed record.
                tag.setVisibility(View.GONE);
                if (item.priority > 0) {
                    tag.setImageResource(R.drawable.recommend_tag);
                    tag.setVisibility(View.VISIBLE);
                } else if(item.flag.length() > 7 && item.flag.charAt(7) == '1') {
                    tag.setImageResource(R.drawable.recommend_tag);
                    tag.setVisibility(View.VISIBLE);
                } else if(item.flag.charAt(2) == '1') {
                    tag.setImageResource(R.drawable.coupon_tag);
                    tag.setVisibility(View.VISIBLE);
                } else {
                    // The trailing underscore keeps id 1 from matching a record for id 12 of the
                    // same type. signedPois must use the "type_id_" form.
                    String poi_tag = item.type + "_" + item.id + "_";
                    if(signedPois.contains(poi_tag)){
                        tag.setImageResource(R.drawable.sign_tag);
                        tag.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Only stores the state; nothing in this class redraws on the change.
     */
    private void switchToView(int new_view) {
        view_state = new_view;
    }

    /**
     * Opens the detail screen with the item's id and type, no home button, and the title text as
     * the city name.
     */
    private void enterPoiActivity(PoiItem item) {
        Intent intent = new Intent(applicationContext, PoiActivity.class);
        intent.putExtra("poi_id", item.id);
        intent.putExtra("poi_type", item.type);
        intent.putExtra("has_home", false);
        intent.putExtra("city_name", title_text.getText());
        startActivity(intent);
    }

    /**
     * Removing the dialog makes the next request rebuild it from the current favorite_array
     * instead of a cached one.
     */
    private void removeMultiChoiceDialog() {
        removeDialog(MULTI_CHOICE_DIALOG_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        case MULTI_CHOICE_DIALOG_ID:
            return createMultiChoiceButtonDialog(favorite_array, multiChoiceButtonListener);
        default:
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * The left button enters edit mode with no row selected and opens the edit dialog. The title
     * opens the city picker only outside the favorites mode, after closing an open sort menu and
     * storing city_id so the next query can tell whether the city changed.
     */
    final private View.OnClickListener titleButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.left_button_layout) {
                modify = true;
                modify_index = -1;
                showEditDialog();
            } else if (v.getId() == R.id.title_text_layout && !is_favorite_activity) {
                if (sortMenuView.getVisibility() == View.VISIBLE) {
                    sortMenuView.toggleMenu();
                }
                last_city_id = city_id;
                startActivity(new Intent(applicationContext, CityActivity.class));
            }
        }
    };

    /**
     * Redraws each filter image as selected ("_s") or not ("_n"), by index, so child i must belong
     * to filter entry i. Example: with "Hotel" selected, the hotel child shows "filter_hotel_s".
     */
    private void updateFilterLayoutUI() {
        String icon;
        int res_id;

        String defPackage = getPackageName();

        for (int i = 0; i < guide_filter_type_array.length; i++) {
            ImageView filter_image = (ImageView) (filter_container.getChildAt(i));
            String table_name = guide_filter_type_array[i].split(":")[0];
            if (table_names.contains(table_name)) {
                icon = "filter_" + table_name + "_s";
            } else {
                icon = "filter_" + table_name + "_n";
            }
            icon = icon.toLowerCase();
            res_id = getResources().getIdentifier(icon, "drawable", defPackage);
            filter_image.setImageResource(res_id);
        }

        FrameLayout.LayoutParams filter_params = (FrameLayout.LayoutParams) filter_container
                .getLayoutParams();
        // Measuring with 0 specs (UNSPECIFIED) gives the row's natural width, which decides
        // whether it is left aligned and scrolls or is centered.
        filter_container.measure(0, 0);
        if (filter_container.getMeasuredWidth() > ysApplication.screen_width) {
            filter_params.gravity = Gravity.LEFT;
        } else {
            filter_params.gravity = Gravity.CENTER_HORIZONTAL;
        }
        filterScrollView.updateViewLayout(filter_container, filter_params);

        // When all but one filter are in table_names, the first filter image is drawn as selected
        // too.
        if (table_names.size() == guide_filter_type_array.length - 1) {
            ImageView filter_image = (ImageView) (filter_container.getChildAt(0));
            String table_name = guide_filter_type_array[0].split(":")[0];
            icon = "filter_" + table_name + "_s";
            icon = icon.toLowerCase();
            res_id = getResources().getIdentifier(icon, "drawable", defPackage);
            filter_image.setImageResource(res_id);

        }
    }

    /**
     * The clicked image's tag is the filter key set in onCreate. The handler reports the choice as
     * an event, changes table_names, redraws the filter row, refills the main list and updates the
     * empty views.
     */
    final private View.OnClickListener filterImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String icon = (String) v.getTag();

            HashMap<String, String> method_map = new HashMap<String, String>();
            method_map.put("method", icon);

            if (is_favorite_activity) {
                TCFlurryAgent.onEvent("BookmarkTabFilter", method_map);
            } else {
                TCFlurryAgent.onEvent("BookmarkTabFilter", method_map);
            }

            if (icon.equals("All")) {
                if (table_names.contains(icon)) {
                    return;
                }
                // Turning stack-from-bottom on and then off makes the list lay out again from its
                // top for the new selection.
                if (!poi_list.isStackFromBottom())
                    poi_list.setStackFromBottom(true);
                poi_list.setStackFromBottom(false);

                table_names.clear();
                table_names.add("All");
            } else {
                if (!poi_list.isStackFromBottom())
                    poi_list.setStackFromBottom(true);
                poi_list.setStackFromBottom(false);
                table_names.clear();

                if (table_names.contains("All")) {
                    table_names.remove("All");
                }
                if (table_names.size() == 1 && table_names.contains(icon)) {
                    return;
                }

                if (table_names.contains(icon)) {
                    table_names.remove(icon);
                } else {
                    table_names.add(icon);
                }

                // When the selection reaches the filter count minus one, "All" is added to the
                // list as well.
                if (table_names.size() == guide_filter_type_array.length - 1) {
                    table_names.add("All");
                }
            }

            updateFilterLayoutUI();

            poi_adapter.notifyDataAndAdapter();
            updateFavoriteButton();
        }
    };

    /**
     * Per type lists of id strings. updatePoiItems rebuilds item flags only when one of these maps
     * is not empty.
     */
    final Map<String, List<String>> cgcollabs_map = new HashMap<String, List<String>>();
    final Map<String, List<String>> cgcoupons_map = new HashMap<String, List<String>>();
    /**
     * Per type priority text of the form ",id=value,id=value,", rebuilt on each full
     * updatePoiItems run.
     */
    final Map<String, String> priority_map = new HashMap<String, String>();

    /**
     * Handles a button of the multi-choice dialog: "hide" and "show" swap which array the next
     * dialog is built from, and "modify" toggles edit mode and redraws the main list. The dialog
     * is removed first so it is rebuilt next time.
     */
    final private View.OnClickListener multiChoiceButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeMultiChoiceDialog();

            String tag = (String) v.getTag();
            if (tag.equals("hide")) {
                favorite_array = favorite_show_array;
            } else if (tag.equals("show")) {
                favorite_array = favorite_hide_array;
            } else if (tag.equals("modify")) {
                if (modify) {
                    modify = false;
                } else {
                    modify = true;
                }
                poi_adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Shows a toast when external storage is read only or not mounted; nothing happens when it is
     * mounted.
     */
    public void checkExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        } else {
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                AccessibleToast.makeText(this, R.string.sd_mounted_ro, Toast.LENGTH_LONG).show();
            } else {
                AccessibleToast.makeText(this, R.string.sd_unmounted, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCityDataChanged() {
    }

    @Override
    protected void onCityServiceBind() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the filter array must be loaded before any PoiNewAdapter is built,
        // and the filter images must exist before updateFilterLayoutUI indexes them.
        super.onCreate(savedInstanceState);

        // Images are cached under the application root path, use the default background bitmap,
        // and are sized to the screen.
        imageDownloader = new ImageDownloader();
        imageDownloader.setCacheRoot(ysApplication.getYSRootPath());
        default_bg = BitmapFactory.decodeResource(getResources(), R.drawable.list_default_bg);
        imageDownloader.setBitmap(default_bg);
        imageDownloader.setBitmapSize(ysApplication.screen_width, ysApplication.screen_height);

        // poi_quota and cg_quotas are both set up with the "poiquota" name; set_poi_status uses
        // "setpoistatus".
        poi_quota = new YSPoiQuota();
        poi_quota.init(ysApplication, applicationContext, "poiquota");
        cg_quotas = new CGQuotas();
        cg_quotas.init(ysApplication, applicationContext, "poiquota");
        set_poi_status = new YSSetPoiStatus();
        set_poi_status.init(ysApplication, applicationContext, "setpoistatus");

        favorite_show_array = getResources().getStringArray(R.array.favorite_show_array);
        favorite_hide_array = getResources().getStringArray(R.array.favorite_hide_array);
        // The multi-choice dialog starts with the hide array.
        favorite_array = favorite_hide_array;

        Intent intent = getIntent();
        is_favorite_activity = intent.getBooleanExtra(KEY_IS_FAVORITE_ACTIVITY, false);

        sort_type = "hot";
        guide_sort_type_array = getResources().getStringArray(R.array.guide_sort_type_array);
        // The filter entries come from favorite_filter_type_array, not a guide array.
        guide_filter_type_array = getResources().getStringArray(R.array.favorite_filter_type_array);

        poi_items = new PoiItems(ysApplication, applicationContext, getString(R.string.guide));
        // The main list adapter, not a search one; it reads guide_filter_type_array loaded just
        // above.
        poi_adapter = new PoiNewAdapter(applicationContext, false);
        // The first QueryAsyncTask run would do a full city query.
        need_to_query = true;

        // Taken before any query, so the first query() sees no city change.
        last_city_id = city_id;

        setContentView(R.layout.favorite_activity);

        findViewById(R.id.map_view_layout).setVisibility(View.GONE);

        filter_scroll_layout = (FrameLayout) findViewById(R.id.filter_scroll_layout);

        left_button_layout = (LinearLayout) findViewById(R.id.left_button_layout);
        left_button_layout.setOnClickListener(titleButtonClickListener);

        title_text_button = (LinearLayout) findViewById(R.id.title_text_layout);
        title_text_button.setOnClickListener(titleButtonClickListener);
        title_text = (TextView) findViewById(R.id.title_text);

        title_right_button = (TextView) findViewById(R.id.title_right_button);
        title_right_button.setVisibility(View.GONE);
        title_right_layout = (LinearLayout) findViewById(R.id.right_button_layout);
        title_right_layout.setOnClickListener(titleButtonClickListener);

        favoriteHandler = new FavoriteHandler(applicationContext);

        filterScrollView = (HorizontalScrollView) findViewById(R.id.filterScrollView);

        table_names = new ArrayList<String>();
        // The list starts unfiltered.
        table_names.add("All");

        sortMenuView = (SortMenuView) findViewById(R.id.sortMenuView);

        // Example: an entry "hot:Popular" gives type "hot" and text "Popular" and is checked,
        // since it equals the starting sort_type.
        for (int i = 0; i < guide_sort_type_array.length; i++) {
            String[] sa = guide_sort_type_array[i].split(":");

            SortMenuView.SortMenuItem item = new SortMenuView.SortMenuItem();
            item.type = sa[0];
            item.text = sa[1];
            if(item.type.equals(sort_type)) {
                item.checked = true;
            } else {
                item.checked = false;
            }
            menuItems.add(item);
        }

        sortMenuView.setMenuItems(menuItems);
        sortMenuView.setMenuClickCallback(sortMenuCallback);

        filter_container = (LinearLayout) findViewById(R.id.filter_container);
        // One image per filter entry in array order, tagged with its key, so child index and array
        // index stay the same for updateFilterLayoutUI.
        for (int i = 0; i < guide_filter_type_array.length; i++) {
            String icon = guide_filter_type_array[i].split(":")[0];

            ImageView filter_image = new ImageView(applicationContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 5;
            filter_image.setLayoutParams(params);
            filter_image.setOnClickListener(filterImageClickListener);
            filter_image.setTag(icon);
            filter_container.addView(filter_image);
        }
        updateFilterLayoutUI();

        poi_list = (TCListView) findViewById(R.id.poi_list);

        poi_search_edit_layout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.search_layout, null);
        search_edit = (EditText) poi_search_edit_layout.findViewById(R.id.search_edit);
        // The header field is not typed into: lifting the finger opens the search dialog, and
        // returning true consumes the event.
        search_edit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showSearchDialog(false);
                    return true;
                }

                return false;
            }
        });

        findViewById(R.id.down_arrow).setVisibility(View.GONE);

        ((TextView) left_button_layout.findViewById(R.id.left_button)).setText(R.string.modify);

        title_text.setText(R.string.my_favorite);

        poi_list.setOnItemLongClickListener(itemLongClickListener);

        // This view sits in filter_scroll_layout and serves as the list's empty view until the
        // favorites load; later steps swap it for one of the two favorite empty views.
        list_empty_view = getLayoutInflater().inflate(R.layout.guide_empty_list_view, null);
        filter_scroll_layout.addView(list_empty_view);
        poi_list.setEmptyView(list_empty_view);


        favorite_list_empty_view = getLayoutInflater().inflate(R.layout.favorite_empty_list_view,
                null);
        favorite_item_empty_view = getLayoutInflater().inflate(R.layout.favorite_empty_item_view,
                null);

        // Both empty views get the same button handler.
        TextView goto_button = (TextView) favorite_list_empty_view.findViewById(R.id.goto_button);
        goto_button.setOnClickListener(goto_button_click_listener);

        TextView item_goto_button = (TextView) favorite_item_empty_view.findViewById(R.id.goto_button);
        item_goto_button.setOnClickListener(goto_button_click_listener);

        // The search header is added before the adapter, so it takes list position 0 and each item
        // sits at its adapter position plus one.
        poi_list.addHeaderView(poi_search_edit_layout, null, true);
        poi_list.setAdapter(poi_adapter);
        poi_list.setOnItemClickListener(poiItemClickListener);

        // Only fetches the LocationManager; startGps in onResume depends on it being set.
        createGps();

    }

    @Override
    public void onBackPressed() {
        // Outside edit mode, back first closes an open sort menu and only otherwise leaves the
        // screen.
        if (!modify) {
            if (sortMenuView.getVisibility() == View.VISIBLE) {
                sortMenuView.toggleMenu();
                return;
            } else {
                super.onBackPressed();
            }
        } else {
            // In edit mode, back leaves the mode, clears the selection and refills the main list.
            modify = false;
            modify_index = -1;
            poi_adapter.notifyDataAndAdapter();
        }
    }

    /**
     * On a city change the filter goes back to "All", view_state to 0, sort to "hot" and
     * need_to_query to true. Every call then cancels a running FavoriteAsyncTask and starts a new
     * one with the filter entries as parameters.
     */
    private void query() {
        if (!last_city_id.equals(city_id)) {
            if (!(table_names.get(0).equals("All"))) {
                table_names.clear();
                table_names.add("All");
                updateFilterLayoutUI();
            }

            if (view_state != 0) {
                view_state = 0;
            }

            if (!sort_type.equals("hot")) {
                sort_type = "hot";
            }

            need_to_query = true;
        }

        if (favoriteTask != null) {
            favoriteTask.cancel();
            favoriteTask = null;
        }
        favoriteTask = new FavoriteAsyncTask();
        favoriteTask.execute(guide_filter_type_array);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates start before the query so a last known position can already feed the
        // distances.
        startGps();
        // Favorites are read again on each resume, so changes made on other screens show up.
        favorite_pois = favoriteHandler.getPois(city_id);
        query();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No location updates are delivered while the screen is paused.
        stopGps();
    }

    /**
     * Releases the items, closes the favorites store and cancels both tasks so neither writes to a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (default_bg != null && !default_bg.isRecycled()) {
            default_bg.recycle();
        }

        poi_items.release();

        if (favoriteHandler != null) {
            favoriteHandler.close();
            favoriteHandler = null;
        }

        if (favoriteTask != null) {
            favoriteTask.cancel();
            favoriteTask = null;
        }

        if (queryTask != null) {
            queryTask.cancel();
            queryTask = null;
        }

        if (default_bg != null && !default_bg.isRecycled()) {
            default_bg.recycle();
        }
    }

    /**
     * Parameters are the type String, the id Integer and an increase Boolean; the request runs off
     * the UI thread. The delete handler passes false.
     */
    private class SetPoiStatusTask extends YSTask {
        @Override
        protected Object doInBackground(Object... params) {
            String poitype = (String) params[0];
            Integer poiid = (Integer) params[1];
            Boolean increase = (Boolean) params[2];
            return set_poi_status.request(poitype, poiid.intValue(), increase.booleanValue());
        }
    }

    /**
     * Full query of every table of the city, used while need_to_query is true. The modify button
     * is not clickable from onPreExecute until the "button" progress step or the end of the task.
     */
    private class QueryAsyncTask extends YSTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            left_button_layout.setClickable(false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            signedPois = RecordUtil.getSignedPOIInfo(applicationContext);
            favorite_pois = favoriteHandler.getPois(city_id);

            if (need_to_query) {
                List<String> table_names = new ArrayList<String>();

                // "All" and "Favorite" are not tables, so only the other keys are queried.
                for (int i = 0; i < params.length; i++) {
                    String table = ((String) params[i]).split(":")[0];
                    if (table.equals("All") || table.equals("Favorite")) {

                    } else {
                        table_names.add(table);
                    }
                }

                // The adapter is emptied on the UI thread before clearItems, so it never draws
                // items that are being replaced.
                publishProgress("init");
                poi_items.clearItems(ysApplication, city_id);
                boolean querySuccessFul = poi_items.newQuery(ysApplication, city_id, table_names);
                // On failure need_to_query stays true, so the next run tries the full query again.
                if (!querySuccessFul) {
                    return "ERROR";
                }
                last_city_id = city_id;
                // The list takes the new items on the UI thread, in onProgressUpdate.
                publishProgress("query");
                need_to_query = false;
            }

            publishProgress("button");

            // Joins the id lists of all types with ';' in map order; for example "1;2" and "5"
            // give "1;2;5".
            StringBuffer sb_pois = null;
            for (Map.Entry<String, StringBuffer> entry : poi_items.ids_map.entrySet()) {
                StringBuffer sb = entry.getValue();
                if (sb_pois == null) {
                    sb_pois = new StringBuffer(sb.toString());
                } else {
                    sb_pois.append(";").append(sb.toString());
                }
            }

            // A true result publishes "poi_quota", whose only effect is the redraw below, so rows
            // pick up the new counts.
            if (poi_quota.request(sb_pois.toString())) {
                publishProgress("poi_quota");
            }

            updatePoiItems(false);

            return "OK";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            if ("init".equals(values[0])) {
                poi_adapter.clearAndNotify();
            }

            if ("query".equals(values[0])) {
                poi_adapter.changeData();
            }

            if ("button".equals(values[0])) {
                left_button_layout.setClickable(true);
            }

            // Every progress step redraws the main list.
            poi_adapter.notifyDataSetChanged();

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            left_button_layout.setClickable(true);

            // With "hot" sorting the list is sorted again after updatePoiItems has set the
            // priorities.
            if (sort_type.equals("hot")) {
                Collections.sort(poi_adapter.poiItems, itemSorter);
            }
            poi_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads only the stored favorites. While it runs, the filter row and modify button are hidden,
     * the list is emptied and list_empty_view is its empty view; the title's right button stays
     * unclickable until onPostExecute.
     */
    private class FavoriteAsyncTask extends YSTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            filterScrollView.setVisibility(View.GONE);
            left_button_layout.setVisibility(View.INVISIBLE);
            poi_adapter.clearAndNotify();

            if (filter_scroll_layout.getChildCount() - 1 >= 0) {
                if (filter_scroll_layout.getChildCount() - 1 > 2) {
                    filter_scroll_layout.removeViewAt(filter_scroll_layout.getChildCount() - 1);
                }
                filter_scroll_layout.addView(list_empty_view);
            }
            poi_list.setEmptyView(list_empty_view);

            title_right_layout.setClickable(false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            signedPois = RecordUtil.getSignedPOIInfo(applicationContext);

            // Stored favorites are comma separated, the item query expects ';'
            String favorite_pois = FavoriteGuideNoMapActivity.this.favorite_pois.replaceAll(",", ";")
                    .toLowerCase();
            // Example: "a,b" is passed on as "a;b", lower case. initItems runs even for an empty
            // string, so the old items are replaced in every case.
            poi_items.initItems(ysApplication, city_id, favorite_pois);

            // An empty string means no favorites: nothing is queried, and onPostExecute shows the
            // no-favorites view through updateFavoriteButton.
            if (!TextUtils.isEmpty(favorite_pois)) {
                poi_items.queryItems(ysApplication, city_id);

                // The adapter copies the new items on the UI thread.
                publishProgress("query");

                StringBuffer sb_pois = null;
                for (Map.Entry<String, StringBuffer> entry : poi_items.ids_map.entrySet()) {
                    StringBuffer sb = entry.getValue();
                    if (sb_pois == null) {
                        sb_pois = new StringBuffer(sb.toString());
                    } else {
                        sb_pois.append(";").append(sb.toString());
                    }
                }

                // The quota request runs on its own task and this task does not wait for it; the
                // counts show when the rows are next drawn.
                new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... pois) {
                        poi_quota.request(pois[0]);
                        return null;
                    }
                }.execute(sb_pois.toString());

                updatePoiItems(false);
            }

            return "OK";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            if ("query".equals(values[0])) {
                poi_adapter.changeData();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            title_right_layout.setClickable(true);

            // Redraws and fixes the empty views unless view_state is 1.
            if (view_state != 1) {
                poi_adapter.notifyDataSetChanged();
                updateFavoriteButton();
            }
        }
    }

    /**
     * With true, only distances are recomputed, as location updates need; with false, priorities
     * and flags are also rebuilt from cg_quotas and the two maps. It changes the items in
     * poi_items but redraws nothing.
     */
    private void updatePoiItems(boolean only_update_location_for_sort) {
        if (poi_items.querying) {
            return;
        }

        if(!only_update_location_for_sort) {

            // Each type's priority text is wrapped in commas so every entry reads ",id=value,".
            // Example: "12=3,7=1" is stored as ",12=3,7=1,". An empty result leaves the type out
            // of the map.
            String site_priority = cg_quotas.getCGPriority("cgpriority", city_id, "site");
            if (priority_map.containsKey("site")) {
                priority_map.remove("site");
            }
            if(!TextUtils.isEmpty(site_priority)){
                priority_map.put("site", "," + site_priority + ",");
            }

            String restaurant_priority = cg_quotas.getCGPriority("cgpriority", city_id, "restaurant");
            if (priority_map.containsKey("restaurant")) {
                priority_map.remove("restaurant");
            }
            if(!TextUtils.isEmpty(restaurant_priority)){
                priority_map.put("restaurant", "," + restaurant_priority + ",");
            }

            String hotel_priority = cg_quotas.getCGPriority("cgpriority", city_id, "hotel");
            if (priority_map.containsKey("hotel")) {
                priority_map.remove("hotel");
            }
            if(!TextUtils.isEmpty(hotel_priority)){
                priority_map.put("hotel", "," + hotel_priority + ",");
            }

            if (priority_map.containsKey("shopping")) {
                priority_map.remove("shopping");
            }
            String shopping_priority = cg_quotas.getCGPriority("cgpriority", city_id, "shopping");
            if(!TextUtils.isEmpty(shopping_priority)){
                priority_map.put("shopping", "," + shopping_priority + ",");
            }

            String fun_priority = cg_quotas.getCGPriority("cgpriority", city_id, "fun");
            if (priority_map.containsKey("fun")) {
                priority_map.remove("fun");
            }
            if(!TextUtils.isEmpty(fun_priority)){
                priority_map.put("fun", "," + fun_priority + ",");
            }
        }

        PoiItem item;
        for (int i = 0; i < poi_items.items.size(); i++) {
            item = poi_items.items.get(i);

            // Values at or below 1 count as unknown, so the starting 0 coordinates or an item
            // without coordinates keep the old distance.
            if(latitude > 1 && longitude > 1 && item.la > 1 && item.lo > 1){
                item.distance = getDistance(latitude, longitude, item.la, item.lo);
            }

            if(!only_update_location_for_sort) {

                // Priority list has the form ",id=priority,id=priority,"
                item.priority = 0;
                if (priority_map.containsKey(item.type.toLowerCase())) {
                    String points = priority_map.get(item.type.toLowerCase());
                    if (points.contains("," + item.id + "=")) {
                        // Example: points ",12=3,7=1," and id 7: ",7=" is found at 5, start is 5 +
                        // 3 = 8, the next comma is at 9, so priority becomes 1. The leading comma
                        // keeps id 2 from matching "12=".
                        int start = points.indexOf("," + item.id + "=") + ("," + item.id + "=").length();
                        int end = points.indexOf(",", start);
                        item.priority = Integer.parseInt(points.substring(start, end));
                    }
                }

                if (!cgcollabs_map.isEmpty() || !cgcoupons_map.isEmpty()) {
                    // The flag is rebuilt from eight '0' characters, keeping only position 0 from
                    // the old flag and setting 7 for a collab id and 2 for a coupon id. Example:
                    // old flag "1…", id 5 listed for its type in cgcoupons_map, gives "10100000".
                    char[] flag_chars = {'0', '0', '0', '0', '0', '0', '0', '0'};

                    if (item.flag.startsWith("1")) {
                        flag_chars[0] = '1';
                    }

                    if (cgcollabs_map.containsKey(item.type)) {
                        List<String> cgcollabs = cgcollabs_map.get(item.type);
                        if (cgcollabs.contains(String.valueOf(item.id))) {
                            flag_chars[7] = '1';
                        }
                    }

                    if (cgcoupons_map.containsKey(item.type)) {
                        List<String> cgcoupons = cgcoupons_map.get(item.type);
                        if (cgcoupons.contains(String.valueOf(item.id))) {
                            flag_chars[2] = '1';
                        }
                    }

                    if (item.flag.charAt(2) == '1') {
                    }

                    if (item.flag.length() > 7 && item.flag.charAt(7) == '1') {
                    }

                    // Every other position of the old flag is dropped here.
                    item.flag = new String(flag_chars);

                    Log.i("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX", item.flag);
                }
            }

        }
    }

    /**
     * Offers to open the system location settings, or to cancel.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.gps_settings));
        alertDialog.setMessage(getString(R.string.gps_menu));
        alertDialog.setPositiveButton(getString(R.string.setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
        alertDialog.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();

    }

    private void stopGps(){
        // Stops all updates to locationListener from any provider.
        if(locationManager != null){
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Requires createGps to have set locationManager. The network provider is asked first; GPS
     * updates are requested only when the network gave no last known fix.
     */
    private void startGps(){

        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With neither provider enabled, nothing is requested and the coordinates keep their
        // values.
        if (!isGPSEnabled && !isNetworkEnabled) {

        } else {
            this.canGetLocation = false;

            Location location = null;

            if (isNetworkEnabled) {
                // First get location from Network Provider
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                Log.d("Network", "Network");
                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                }
            }
            if (isGPSEnabled) {
                if (location == null) {
                    locationManager
                            .requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    }
                }
            }

            // A last known fix seeds the coordinates at once instead of waiting for the first
            // update.
            if(location != null){
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
    }

    boolean canGetLocation = false;

    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * On each fix the coordinates are replaced and distances recomputed, with no redraw; rows show
     * the new distance when next drawn.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                updatePoiItems(true);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void createGps(){
        locationManager = (LocationManager) applicationContext
                .getSystemService(LOCATION_SERVICE);
    }

    private double rad(double d) {
        // Degrees to radians: 180 becomes pi.
        return Math.PI * d / 180.0;
    }

    // Equirectangular approximation of the distance in meters
    private double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double radLon1 = rad(lon1);
        double radLon2 = rad(lon2);

        double dLat = radLat1 - radLat2;
        double dLon = radLon1 - radLon2;

        // The longitude difference is scaled by the mean cosine of the two latitudes, shrinking it
        // away from the equator.
        double x = 0.5 * dLon * (Math.cos(radLat1) + Math.cos(radLat2));

        // 6371229 is the Earth radius in meters. Example: both latitudes 0 and longitudes 0.01
        // degrees apart give about 6371229 × 0.000174533 ≈ 1112 m.
        double distance = 6371229 * Math.sqrt(Math.pow(dLat, 2.0) + Math.pow(x, 2.0));

        return distance;
    }

    /**
     * Above 1000 meters the text is kilometers with two decimals, so 1112 gives "1.11km";
     * otherwise whole meters with a space, so 850.4 gives "850 m" and exactly 1000 gives "1000 m".
     */
    private String distanceToText(double distance) {
        String distance_text;
        if (distance > 1000) {
            DecimalFormat df = new DecimalFormat("0.00");
            distance_text = df.format(distance / 1000) + "km";
        } else {
            DecimalFormat df = new DecimalFormat("0");
            distance_text = df.format(distance) + " m";
        }

        return distance_text;
    }

    /**
     * Position of the selected row in the edit dialog's list; -1 means no row is selected.
     */
    private int modify_index = -1;

    /**
     * The tag is the row position set in handle; only the edit dialog's list is redrawn.
     */
    private View.OnClickListener modifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof ImageView) {
                modify_index = (Integer) v.getTag();
                favorite_edit_poi_adapter.notifyDataSetChanged();
            }
        }
    };

    final private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item is the row's (its tag), removed from the stored favorites and from all
            // three lists.
            PoiItem item = (PoiItem) v.getTag();

            favoriteHandler.deletePoi(city_id, item.type, item.id);

            poi_items.items.remove(item);
            poi_adapter.poiItems.remove(item);
            favorite_edit_poi_adapter.poiItems.remove(item);
            favorite_edit_poi_adapter.notifyDataSetChanged();

            modify_index = -1;

            // With favorites left the filter row and modify button stay visible; with none the
            // no-favorites view replaces the loading empty view and the edit dialog closes.
            if (poi_items.items.size() > 0) {
                filterScrollView.setVisibility(View.VISIBLE);
                left_button_layout.setVisibility(View.VISIBLE);
            } else {
                filterScrollView.setVisibility(View.GONE);
                left_button_layout.setVisibility(View.INVISIBLE);

                if (filter_scroll_layout.getChildCount() - 1 >= 0) {
                    filter_scroll_layout.removeView(list_empty_view);
                }
                filter_scroll_layout.addView(favorite_list_empty_view);
                poi_list.setEmptyView(favorite_list_empty_view);

                if (editDialog != null) {
                    editDialog.cancel();
                    editDialog = null;
                }
            }

            // Sent after the local removal; the result is not read here.
            SetPoiStatusTask set_poi_status_task = new SetPoiStatusTask();
            set_poi_status_task.execute(item.type, item.id, false);
        }
    };

    /**
     * With favorites, shows the filter row and, unless view_state is 1, the modify button; if the
     * current filter matches none, favorite_item_empty_view replaces the last child of
     * filter_scroll_layout. With no favorites, favorite_list_empty_view takes that place.
     */
    private void updateFavoriteButton() {
        if (poi_items.items.size() > 0) {
            filterScrollView.setVisibility(View.VISIBLE);
            if (view_state != 1) {
                left_button_layout.setVisibility(View.VISIBLE);
            }
            if (poi_adapter.poiItems.size() == 0) {
                if (filter_scroll_layout.getChildCount() - 1 >= 0) {
                    filter_scroll_layout.removeViewAt(filter_scroll_layout.getChildCount() - 1);
                }
                filter_scroll_layout.addView(favorite_item_empty_view);
                poi_list.setEmptyView(favorite_item_empty_view);
            }
        } else {
            if (filter_scroll_layout.getChildCount() - 1 >= 0) {
                filter_scroll_layout.removeViewAt(filter_scroll_layout.getChildCount() - 1);
            }
            filter_scroll_layout.addView(favorite_list_empty_view);
            poi_list.setEmptyView(favorite_list_empty_view);
        }
    }

    @Override
    protected void initActionBar() {

    }

    /**
     * Sends the "TAB_BROADCAST" broadcast with favorite set to true; what receives it is outside
     * this class.
     */
    final private View.OnClickListener goto_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendBroadcast(new Intent("TAB_BROADCAST").putExtra("favorite", true));
        }
    };

    /**
     * Puts the filter back to "All" and refills the main list, then builds a new full screen
     * dialog with a new adapter over poi_items, so every favorite appears there. Closing it
     * restores normal mode through editDialogCancelListener.
     */
    private void showEditDialog() {
        Log.i(TAG, "XXXXXXXXXXXXXX searchClickListener XXXXXXXXXXXXXX");
        if (editDialog != null) {
            editDialog.cancel();
            editDialog = null;
        }

        table_names.clear();
        table_names.add("All");

        poi_adapter.clearAndNotify();
        poi_adapter.changeData();

        editDialog = new Dialog(FavoriteGuideNoMapActivity.this, R.style.tt_dialog);
        editDialog.setCanceledOnTouchOutside(true);

        favorite_edit_layout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.favorite_edit_layout, null);

        editDialog.setContentView(favorite_edit_layout, new WindowManager.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // The dialog takes the screen width and the height of the visible display frame.
        WindowManager.LayoutParams lp = editDialog.getWindow().getAttributes();
        lp.width = ysApplication.screen_width;
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        lp.height = frame.height();
        editDialog.getWindow().setAttributes(lp);
        editDialog.onWindowAttributesChanged(lp);

        editDialog.setOnDismissListener(editDialogCancelListener);

        favorite_edit_poi_list = (ListView) favorite_edit_layout.findViewById(R.id.poi_list);

        favorite_edit_poi_adapter = new PoiNewAdapter(applicationContext, false);

        favorite_edit_poi_list.setAdapter(favorite_edit_poi_adapter);
        // The new adapter is empty, so a single changeData fills it without duplicates.
        favorite_edit_poi_adapter.changeData();
        favorite_edit_poi_adapter.notifyDataSetChanged();

        editDialog.show();
    }

    /**
     * Builds a new search dialog each time with a search-mode adapter. The key is empty when the
     * dialog opens, so the first fill lists every item in poi_items.
     */
    private void showSearchDialog(boolean switch_to_all_filter) {
        Log.i(TAG, "XXXXXXXXXXXXXX searchClickListener XXXXXXXXXXXXXX");

        TCFlurryAgent.onEvent("GuideTabSearch");

        if (searchDialog != null) {
            searchDialog.cancel();
            searchDialog = null;
        }

        searchDialog = new Dialog(FavoriteGuideNoMapActivity.this, R.style.tt_dialog);
        searchDialog.setCanceledOnTouchOutside(true);

        guide_search_layout = (LinearLayout) getLayoutInflater().inflate(
                R.layout.guide_search_layout, null);

        searchDialog.setContentView(guide_search_layout, new WindowManager.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        WindowManager.LayoutParams lp = searchDialog.getWindow().getAttributes();
        lp.width = ysApplication.screen_width;
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        lp.height = frame.height();
        searchDialog.getWindow().setAttributes(lp);
        searchDialog.onWindowAttributesChanged(lp);

        searchDialog.setOnDismissListener(searchDialogCancelListener);
        searchDialog.setOnShowListener(searchDialogShowListener);

        guide_search_poi_list = (ListView) guide_search_layout.findViewById(R.id.poi_list);
        guide_search_list_empty_view = getLayoutInflater().inflate(
                R.layout.guide_search_empty_list_view, null);
        guide_search_layout.addView(guide_search_list_empty_view);
        guide_search_poi_list.setEmptyView(guide_search_list_empty_view);
        guide_search_poi_list.setOnItemClickListener(guideSearchPoiItemClickListener);

        guide_search_edit = (EditText) guide_search_layout.findViewById(R.id.search_edit);
        guide_search_edit.addTextChangedListener(watcher);

        guide_search_cancel_button = (TextView) guide_search_layout
                .findViewById(R.id.cancel_button);
        guide_search_cancel_button.setOnClickListener(guideSearchCancelButtonClickListener);

        guide_search_poi_adapter = new PoiNewAdapter(applicationContext, true);

        guide_search_poi_list.setAdapter(guide_search_poi_adapter);
        guide_search_poi_list.setOnItemClickListener(guideSearchPoiItemClickListener);
        guide_search_poi_list.setOnScrollListener(guideSearchPoiListScrollListener);
        guide_search_poi_adapter.changeData();
        guide_search_poi_adapter.notifyDataSetChanged();

        searchDialog.show();

        // The filter is reset only after the dialog's list was filled with the old selection.
        if (switch_to_all_filter) {
            if (!(table_names.get(0).equals("All"))) {
                table_names.clear();
                table_names.add("All");
                updateFilterLayoutUI();
            }
        }
    }
    private final View.OnClickListener guideSearchCancelButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancelling also runs the dismiss listener, which clears the search key.
            if (searchDialog != null) {
                searchDialog.cancel();
                searchDialog = null;
            }
        }
    };

    private final Dialog.OnShowListener searchDialogShowListener = new Dialog.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialog) {
            // Focuses the search field and asks for the soft keyboard once the dialog is visible.
            guide_search_edit.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(guide_search_edit, InputMethodManager.SHOW_IMPLICIT);
        }
    };
    private final Dialog.OnDismissListener searchDialogCancelListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The key is shared with the main and edit adapters, so it must be cleared before they
            // are refilled.
            search_key_word = "";
        }
    };

    private final AbsListView.OnScrollListener guideSearchPoiListScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            // Any scroll hides the keyboard so it does not cover the results.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(guide_search_edit.getWindowToken(), 0);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private final AdapterView.OnItemClickListener guideSearchPoiItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The search list has no header, so the click position is the adapter position.
            PoiItem item = guide_search_poi_adapter.getItem(position);
            HashMap<String, String> method_map = new HashMap<String, String>();
            method_map.put("method", item.name);
            TCFlurryAgent.onEvent("GuideTabSearchResult", method_map);

            enterPoiActivity(item);
            if (searchDialog != null) {
                searchDialog.cancel();
                searchDialog = null;
            }
        }

    };

    final private DialogInterface.OnDismissListener editDialogCancelListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Leaves edit mode, clears the selection and redraws the filter row and main list.
            modify = false;
            modify_index = -1;
            updateFilterLayoutUI();
            poi_adapter.notifyDataSetChanged();
        }

    };

    final private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            modify = true;
            // Position 0 is the search header. The edit dialog lists every favorite, so the mark
            // goes on the pressed item's row there.
            PoiItem item = position > 0 ? poi_adapter.getItem(position - 1) : null;
            showEditDialog();
            // showEditDialog creates the edit adapter, so the index lookup must come after it. A
            // null item from the header press is not in that list, so indexOf gives -1 and no row
            // is selected.
            modify_index = favorite_edit_poi_adapter.poiItems.indexOf(item);
            return true;
        }

    };

    /**
     * Lower case search text. Every adapter's changeData filters by it, not only the search
     * list's.
     */
    private String search_key_word = "";

    private final TextWatcher watcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit lowercases the text and refills the search list from poi_items.
            search_key_word = s.toString().toLowerCase();
            guide_search_poi_adapter.notifyDataAndAdapter();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    private final AdapterView.OnItemClickListener poiItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Position 0 is the search header, which opens no POI, so adapter positions are one
            // less.
            if (position == 0) {
                return;
            }
            PoiItem item = poi_adapter.getItem(position - 1);
            enterPoiActivity(item);
        }
    };

    /**
     * Orders items by the current sort_type: name and price, distance and region ascending, coupon
     * flag and priority descending. Any other type gives 0 for every pair, and Collections.sort
     * keeps equal items in their order.
     */
    @SuppressWarnings("rawtypes")
    private final Comparator<PoiItem> itemSorter = new Comparator<PoiItem>() {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        public int compareObject(Object o1, Object o2) {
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

            return 1;
        }

        private int compare(Character o1, Character o2) {
            return o1.compareTo(o2);
        }

        // Compares the GB2312 bytes as unsigned values
        public synchronized int compare(String o1, String o2) {

            // Names are compared as lower case, trimmed GB2312 bytes. Single-byte ASCII bytes are
            // below 0x80 and double-byte characters use bytes from 0xA1 up, so Latin names sort
            // before Chinese ones.
            try {
                byte[] v1 = o1.toLowerCase().trim().getBytes("GB2312");
                byte[] v2 = o2.toLowerCase().trim().getBytes("GB2312");
                
                int len1 = v1.length;
                int len2 = v2.length;
                int n = Math.min(len1, len2);
                int i = 0;
                while (n-- != 0) {
                    int c1 = v1[i];
                    int c2 = v2[i];
                    // Java bytes are signed, so adding 256 gives the unsigned value: byte -80
                    // becomes 176.
                    if (c1 < 0)
                        c1 += 256;
                    if (c2 < 0)
                        c2 += 256;

                    if (c1 != c2) {
                        return c1 - c2;
                    }
                    i++;
                }
                // When one is a prefix of the other, the shorter sorts first.
                if (len1 < len2) {
                    return -1;
                } else {
                    return len1 == len2 ? 0 : 1;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Reached only when GB2312 is unavailable; all names then compare equal.
            return 0;
        }

        public int compare(Float o1, Float o2) {
            return o1.compareTo(o2);
        }

        public int compare(Double o1, Double o2) {
            return o1.compareTo(o2);
        }

        public int compare(Integer o1, Integer o2) {
            return o1.compareTo(o2);
        }

        @Override
        public int compare(PoiItem object1, PoiItem object2) {
            int compare = 0;
            if (sort_type.equals("name")) {
                compare = compareObject(object1.name, object2.name);
            } else if (sort_type.equals("coupon")) {
                char flag1 = object1.flag.charAt(2);
                char flag2 = object2.flag.charAt(2);
                // Negated so flag '1', a coupon, comes before '0'.
                compare = -compareObject(flag1, flag2);
            } else if (sort_type.equals("hot")) {
                // Negated so higher priority comes first.
                compare = -compareObject(object1.priority, object2.priority);
            } else if (sort_type.equals("price")) {
                compare = compareObject(object1.lowercost, object2.lowercost);
            } else if (sort_type.equals("distance")) {
                compare = compareObject(object1.distance, object2.distance);
            } else if (sort_type.equals("region")) {
                compare = compareObject(object1.region, object2.region);
            }

            return compare;
        }
    };

    /**
     * Opens the search dialog and then puts the filter back to "All".
     */
    final private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSearchDialog(true);
        }
    };


    final private iSortMenuCallback sortMenuCallback = new iSortMenuCallback() {

        @Override
        public void SortMenuItemClick(String type) {
            // Closes the menu, lays the list out from its top again, reports the choice as an
            // event, then stores the new sort key.
            sortMenuView.toggleMenu();

            if (!poi_list.isStackFromBottom())
                poi_list.setStackFromBottom(true);
            poi_list.setStackFromBottom(false);

            Log.i(TAG, type);

            HashMap<String, String> method_map = new HashMap<String, String>();
            method_map.put("method", type);
            TCFlurryAgent.onEvent("GuideSort", method_map);

            sort_type = type;

            // Region headers are drawn only for the "region" sort, whose ordering keeps each
            // region's items together.
            if(type.equals("region")) {
                region = true;
            } else {
                region = false;
            }

            // Refills and sorts the main list with the new key.
            poi_adapter.notifyDataAndAdapter();
        }
    };
}
