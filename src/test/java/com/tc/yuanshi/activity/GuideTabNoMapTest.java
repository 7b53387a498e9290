/*
 * Checks the guide and favourites tabs where the app starts their no-map variants. The first test
 * lists, filters, sorts and opens a POI, and expects its details screen to have no map button and
 * no address row. The second test favourites two POIs, then in tab three opens, filters,
 * long-presses and deletes them through the edit dialog until the empty view shows. Once the list
 * is empty, that view leads back to the guide tab. Navigation goes through the Guides helpers, and
 * the list's position 0 is the search header, not a POI.
 */
package com.tc.yuanshi.activity;

import static com.tc.yuanshi.activity.Guides.items;
import static com.tc.yuanshi.activity.Guides.openGuide;
import static com.tc.yuanshi.activity.Guides.openPoi;
import static com.tc.yuanshi.activity.Guides.sortBy;
import static com.tc.yuanshi.activity.Guides.shownEmptyText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tc.device.Device;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.km.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;

/** J6 and J9 on a device without maps: GuideNoMapActivity and FavoriteGuideNoMapActivity. */
@RunWith(DeviceRunner.class)
public class GuideTabNoMapTest {

	/**
	 * JUnit makes a new instance for each test method, so each test boots its own device here.
	 */
	private final Device device = Device.boot();

	@Test
	public void theGuideTabListsFiltersSortsAndOpensAPoiWithoutAMap() {
		Activity guide = openGuide(device);
		assertSame(GuideNoMapActivity.class, guide.getClass());
		ListView list = (ListView) guide.findViewById(R.id.poi_list);
		// Guides.items starts at position 1, so the 15 counts POIs only, without the search
		// header.
		assertEquals(15, items(list).size());
		assertEquals(View.GONE, guide.findViewById(R.id.filter_container).findViewWithTag("Favorite").getVisibility());

		// The Site filter narrows the 15 to 3, and sorting by name puts 翠湖公园 first and 圆通寺 last.
		device.tap(guide.findViewById(R.id.filter_container).findViewWithTag("Site"));
		sortBy(device, guide, "name");
		List<PoiItem> sites = items(list);
		assertEquals(3, sites.size());
		assertTrue(sites.get(0).name.startsWith("翠湖公园") && sites.get(2).name.startsWith("圆通寺"));

		// Position 1 is the first row under the header, which is why its id must equal
		// sites.get(0).id.
		device.tapItem(list, 1);
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		assertEquals(sites.get(0).id, poi.getIntent().getIntExtra("poi_id", -1));
		// The right button, which opens the map on the details screen in PoiActivityTest, is gone
		// here.
		assertEquals(View.GONE, poi.findViewById(R.id.right_button_layout).getVisibility());
		assertNull(poi.findViewById(R.id.poi_items_layout).findViewWithTag("address"));
	}

	@Test
	public void aFavouriteIsListedInTabThreeAndDeletedThereWithoutAMap() {
		PoiActivity poi = openPoi(device, "翠湖宾馆");
		// Each favourite tap is followed by a second of running so the save completes before the
		// next step.
		device.tap(poi.findViewById(R.id.poi_action_layout).findViewWithTag("favorite"));
		device.run(1000);
		device.tap(((ViewGroup) poi.findViewById(R.id.nearly_pic_layout)).getChildAt(0));
		device.tap(poi.findViewById(R.id.poi_action_layout).findViewWithTag("favorite"));
		device.run(1000);
		// The first back steps the details screen from the nearby POI back to 翠湖宾馆, and the second
		// leaves it.
		device.back();
		device.back();

		Activity favourites = device.tab(3);
		assertSame(FavoriteGuideNoMapActivity.class, favourites.getClass());
		final ListView list = (ListView) favourites.findViewById(R.id.poi_list);
		// Three rows are the header plus the two favourites just saved.
		assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
		device.tapItem(list, 0);
		device.tap(favourites.findViewById(R.id.title_text_layout));
		// Tapping the header row and the title bar must leave the favourites screen in front.
		assertSame(favourites, device.visible());

		// A long press under a type filter marks the pressed favourite in the edit dialog, which lists all.
		Device.settle();
		PoiItem second = items(list).get(1);
		device.tap(favourites.findViewById(R.id.filter_container).findViewWithTag(second.type));
		// The listener is called directly with a null view; under the type filter, position 1 is
		// the first favourite of that type.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ListView marked = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.poi_list);
		assertSame(second, marked.getItemAtPosition(1));
		View row = marked.getAdapter().getView(1, null, marked);
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete_button).getVisibility());
		// The delete button shows at once for the marked row, and tapping it leaves a single
		// favourite.
		device.tap(row.findViewById(R.id.delete_button));

		device.tap(favourites.findViewById(R.id.left_button_layout));
		Dialog edit = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) edit.findViewById(R.id.poi_list);
		// Tapping the modify icon reveals the delete button, and deleting the last favourite
		// closes the dialog.
		device.tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.modify_icon));
		device.tap(rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_button));
		assertFalse(edit.isShowing());
		assertEquals("还没有收藏任何地点", shownEmptyText(list));

		// The empty view's button switches to the guide tab, and the extra second lets its list
		// start loading.
		device.tap(list.getEmptyView().findViewById(R.id.goto_button));
		assertSame(GuideNoMapActivity.class, device.visible().getClass());
		device.run(1000);
	}
}
