package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;
import java.util.List;

/** Steps through the Guide tab shared by its tests, on either device. */
final class Guides {

	/**
	 * Only holds static steps, so it is never instantiated.
	 */
	private Guides() {
	}

	static Activity openGuide(Device device) {
		device.home();
		Activity guide = device.tab(1);
		final ListView list = (ListView) guide.findViewById(R.id.poi_list);
		// More than one row means at least one POI besides the header at position 0.
		assertTrue(device.waitFor(() -> list.getAdapter().getCount() > 1, 10000));
		// The query lists the items first; their priorities come from the server after that.
		assertTrue(device.waitFor(() -> ((PoiItem) list.getItemAtPosition(1)).priority > 0, 10000));
		device.run(300);
		return guide;
	}

	/** From the start, the Guide tab's row of the POI whose name starts with this, tapped. */
	static PoiActivity openPoi(Device device, String name) {
		ListView list = (ListView) openGuide(device).findViewById(R.id.poi_list);
		// Starts at 1 to skip the header. Every row whose name matches the prefix is tapped, not
		// only the first.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (((PoiItem) list.getItemAtPosition(i)).name.startsWith(name)) {
				device.tapItem(list, i);
			}
		}
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		device.run(500);
		return poi;
	}

	/** Sorts the list through the sort menu by this type of guide_sort_type_array. */
	static void sortBy(Device device, Activity guide, String type) {
		device.tap(guide.findViewById(R.id.left_button_layout));
		ViewGroup menu = (ViewGroup) guide.findViewById(R.id.sortMenuView);
		String[] types = guide.getResources().getStringArray(R.array.guide_sort_type_array);
		for (int i = 0; i < types.length; i++) {
			// Entries of guide_sort_type_array start with "type:". Menu child i is entry i, so the
			// two must stay in the same order.
			if (types[i].startsWith(type + ":")) {
				device.tap(menu.getChildAt(i));
			}
		}
		// Choosing an entry closes the menu. If no entry matches, the menu stays open and this
		// fails.
		assertEquals(View.GONE, menu.getVisibility());
	}

	/** The POIs listed, below the search header. */
	static List<PoiItem> items(ListView list) {
		List<PoiItem> items = new ArrayList<PoiItem>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			items.add((PoiItem) list.getItemAtPosition(i));
		}
		return items;
	}

	/** The row the list shows for the POI whose name starts with this. */
	static View row(ListView list, String name) {
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if (((PoiItem) list.getItemAtPosition(i)).name.startsWith(name)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		// Fails rather than returning null, so a missing POI is reported by name.
		throw new AssertionError(name + " not listed");
	}

	/** The text of the list's empty view, which must be showing. */
	static String shownEmptyText(ListView list) {
		View empty = list.getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		// The empty view's first child must be the TextView that holds the message.
		return ((TextView) ((ViewGroup) empty).getChildAt(0)).getText().toString();
	}

	static String text(Activity activity, int id) {
		// Searches from the decor view, so ids anywhere in the window are found.
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
