/*
 * Drives the Guide tab through the shared Device. It waits for the POI list to fill and filters by
 * the type of the item at position 1. It then sorts through the fourth sort-menu entry, opens and
 * favourites the new top item, and prints whether tab 3's list holds it before returning to tab 1.
 */
package com.tc;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import com.tc.device.Device;
import com.tc.yuanshi.activity.PoiActivity;
import com.tc.yuanshi.activity.TabsActivity;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.km.R;

/**
 * The start command's walk through the Guide tab: the current city's POIs, filtered by the type of
 * the first one and sorted by price, then that POI opened and favourited, and found in tab 3.
 */
public class GuideWalk {

	public static void walk(Device device) {
		Activity guide = device.tab(1);
		final ListView list = (ListView) guide.findViewById(R.id.poi_list);
		// Items are read from position 1 on, so a count above 1 means there is an item there.
		device.waitFor(() -> list.getAdapter().getCount() > 1, 10000);
		device.run(500);
		device.show("guide");

		PoiItem first = (PoiItem) list.getItemAtPosition(1);
		// The filter button is found by having the POI's type string as its tag.
		device.tap(guide.findViewById(R.id.filter_container).findViewWithTag(first.type));
		device.show("guide-" + first.type);

		device.tap(guide.findViewById(R.id.left_button_layout));
		device.show("guide-sort-menu");
		ViewGroup menu = (ViewGroup) guide.findViewById(R.id.sortMenuView);
		device.tap(menu.getChildAt(3));
		device.run(300);
		device.show("guide-" + first.type + "-by-price");

		// Read again after sorting, since the top item can differ from first.
		PoiItem item = (PoiItem) list.getItemAtPosition(1);
		device.tapItem(list, 1);
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		device.run(1000);
		device.show("poi");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.taxi_card_guide_x) != null) {
			device.tap(dialog.findViewById(R.id.taxi_card_guide_x));
		}
		View favorite = poi.findViewById(R.id.poi_action_layout).findViewWithTag("favorite");
		TextView label = (TextView) favorite.findViewById(R.id.type_text);
		// Skipped when the label already reads the favorited string, so the tap only happens on a
		// POI not yet marked.
		if (!poi.getString(R.string.favorited).equals(label.getText().toString())) {
			device.tap(favorite);
			device.run(1000);
			device.show("poi-favourited");
		}
		device.back();
		device.waitFor(TabsActivity.class, 5000);

		Activity favourites = device.tab(3);
		final ListView favouriteList = (ListView) favourites.findViewById(R.id.poi_list);
		device.waitFor(() -> favouriteList.getAdapter().getCount() > 1, 5000);
		device.run(300);
		device.show("favourites");
		System.out.println("   (" + item.type + " " + item.id + " " + item.name + " in favourites: "
				+ (position(favouriteList, item) > 0) + ")");
		device.tab(1);
	}

	/**
	 * A row matches only when both type and id equal the item's; the scan starts at position 1, as
	 * the list's other reads do.
	 */
	private static int position(ListView list, PoiItem item) {
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			PoiItem row = (PoiItem) list.getItemAtPosition(i);
			if (row.type.equals(item.type) && row.id == item.id) {
				return i;
			}
		}
		return -1;
	}
}
