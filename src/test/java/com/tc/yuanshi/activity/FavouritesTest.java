package com.tc.yuanshi.activity;

import static com.tc.yuanshi.activity.Guides.items;
import static com.tc.yuanshi.activity.Guides.openPoi;
import static com.tc.yuanshi.activity.Guides.shownEmptyText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.YSPoiQuota;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;

/** J9 on a device with maps: the favourite toggle, and tab 3 (FavoriteGuideActivity). */
@RunWith(DeviceRunner.class)
public class FavouritesTest {

	/**
	 * JUnit makes a new instance for each test method, so each test boots its own device.
	 */
	private final Device device = Device.boot();

	@Test
	public void theToggleTakesTheServersCountAndTabThreeListsTheFavourite() {
		PoiActivity poi = openPoi(device, "翠湖公园");
		int before = favorCount("site:1101");
		assertEquals(String.valueOf(before), favorite(poi, R.id.type_count_text));

		toggleFavourite(poi);
		assertEquals(poi.getString(R.string.favorited), favorite(poi, R.id.type_text));
		assertEquals(before + 1, favorCount("site:1101"));
		assertEquals(String.valueOf(before + 1), favorite(poi, R.id.type_count_text));
		toggleFavourite(poi);
		assertEquals(before, favorCount("site:1101"));
		assertEquals(poi.getString(R.string.unfavorited), favorite(poi, R.id.type_text));
		toggleFavourite(poi);

		device.back();
		Activity favourites = device.tab(3);
		assertSame(FavoriteGuideActivity.class, favourites.getClass());
		ListView list = favouriteList(favourites, 1);
		assertEquals(1101, items(list).get(0).id);
		assertEquals("Site", items(list).get(0).type);
	}

	@Test
	public void modifyModeDeletesFavouritesAndTheEmptyViewsLeadToTheGuideTab() {
		PoiActivity poi = openPoi(device, "翠湖公园");
		toggleFavourite(poi);
		// The first child of like_pic_layout leads to a second POI screen, hence two Backs;
		// toggling there makes two favourites.
		device.tap(((ViewGroup) poi.findViewById(R.id.like_pic_layout)).getChildAt(0));
		toggleFavourite(poi);
		device.back();
		device.back();
		Activity favourites = device.tab(3);
		ListView list = favouriteList(favourites, 2);

		device.tap(favourites.findViewById(R.id.filter_container).findViewWithTag("Hotel"));
		// No favourite is a Hotel, so the filter shows its own empty text.
		assertEquals(0, items(list).size());
		assertEquals("这个分类里还没有收藏", shownEmptyText(list));
		device.tap(favourites.findViewById(R.id.filter_container).findViewWithTag("All"));
		// the long press is on a row shown, once All has listed them again
		favouriteList(favourites, 2);
		// the pressed favourite is the one marked in the editor, wherever the editor lists it
		PoiItem first = items(list).get(0);
		// The long press goes straight to the listener at position 1, where item 0 sits; the
		// adapter holds one row more than the favourites, which is also why favouriteList waits
		// for count + 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Dialog edit = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) edit.findViewById(R.id.poi_list);
		// Settles pending work so the editor's list is filled before it is searched.
		Device.settle();
		int count = favorCount("site:" + first.id), at = 0;
		// Finds the pressed favourite in the editor by id; its row is built from the adapter
		// rather than taken from the screen.
		while (((PoiItem) rows.getItemAtPosition(at)).id != first.id) {
			at++;
		}
		View row = rows.getAdapter().getView(at, null, rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.delete_button).getVisibility());
		device.tap(row.findViewById(R.id.delete_button));
		// The delete reaches the server, whose count is polled for up to five seconds before the
		// assertion.
		device.waitFor(() -> favorCount("site:" + first.id) == count - 1, 5000);
		assertEquals(count - 1, favorCount("site:" + first.id));
		assertEquals(1, rows.getAdapter().getCount());

		row = rows.getAdapter().getView(0, null, rows);
		// The remaining row hides its delete button until modify_icon is tapped; a fresh view is
		// built after the tap to see the change.
		assertEquals(View.GONE, row.findViewById(R.id.delete_button).getVisibility());
		device.tap(row.findViewById(R.id.modify_icon));
		row = rows.getAdapter().getView(0, null, rows);
		device.tap(row.findViewById(R.id.delete_button));
		// Deleting the last favourite closes the editor and shows the text for having no
		// favourites at all.
		assertFalse(edit.isShowing());
		assertEquals("还没有收藏任何地点", shownEmptyText(list));

		device.tap(list.getEmptyView().findViewById(R.id.goto_button));
		assertSame(GuideActivity.class, device.visible().getClass());
		device.run(1000);
	}

	@Test
	public void aGuidePageLinkTogglesTheFavouriteToo() {
		device.home();
		Activity discover = device.visible();
		final ListView guides = (ListView) discover.findViewById(R.id.new_discover_list);
		assertTrue(device.waitFor(() -> guides.getAdapter().getCount() > 1, 10000));
		// Tries guide rows from position 1 on until one of them opens a screen other than
		// Discover.
		for (int i = 1; i < guides.getAdapter().getCount() && device.visible() == discover; i++) {
			device.tapItem(guides, i);
		}
		WebView page = (WebView) device.waitFor(YSHtmlActivityLoadData.class, 5000).findViewById(R.id.webview);
		int before = favorCount("site:1102");
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "favorite://site:1102"));
		device.run(1000);
		assertEquals(before + 1, favorCount("site:1102"));
		assertTrue(new FavoriteHandler(device.app).hasPoi("11", "Site", 1102));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "favorite://site:1102");
		device.run(1000);
		assertEquals(before, favorCount("site:1102"));
		assertFalse(new FavoriteHandler(device.app).hasPoi("11", "Site", 1102));
	}

	private ListView favouriteList(Activity favourites, final int count) {
		final ListView list = (ListView) favourites.findViewById(R.id.poi_list);
		assertTrue(device.waitFor(() -> list.getAdapter().getCount() == count + 1, 5000));
		return list;
	}

	private void toggleFavourite(PoiActivity poi) {
		device.tap(poi.findViewById(R.id.poi_action_layout).findViewWithTag("favorite"));
		device.run(1000);
	}

	private static String favorite(PoiActivity poi, int id) {
		return ((TextView) poi.findViewById(R.id.poi_action_layout).findViewWithTag("favorite").findViewById(id))
				.getText().toString();
	}

	/** The favourite count the server keeps for a POI ("type:id"). */
	private int favorCount(String poi) {
		YSPoiQuota quota = new YSPoiQuota();
		quota.init((YSApplication) device.app, device.app, "poiquota");
		// The request must succeed, and its map is keyed by the same "type:id" text.
		assertTrue(quota.request(poi));
		return quota.poi_map.get(poi).favorcount;
	}
}
