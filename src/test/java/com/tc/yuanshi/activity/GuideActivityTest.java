/*
 * Tests the Guide tab for city 11 on a device with maps, opened through Guides.openGuide with 15
 * POIs. The list tests filter through tagged views, sort through sortBy and check each order
 * pairwise. Search runs in a dialog over the names. The map tests read the pins overlay, tap pins
 * with synthetic touches through tapMap, and open POIs from the pop-up. uncovered finds free tap
 * spots on a crowded map. The last test takes locate through disabled providers, a fix outside the
 * offline map and unmounted storage.
 */
package com.tc.yuanshi.activity;

import static com.tc.yuanshi.activity.Guides.items;
import static com.tc.yuanshi.activity.Guides.openGuide;
import static com.tc.yuanshi.activity.Guides.row;
import static com.tc.yuanshi.activity.Guides.sortBy;
import static com.tc.yuanshi.activity.Guides.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tc.device.Device;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.km.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J6 and J7 on a device with maps: the Guide tab's list, filter, sort and search, and its map. */
@RunWith(DeviceRunner.class)
public class GuideActivityTest {

	private final Device device = Device.boot();

	@Test
	public void theGuideTabListsTheCityFiltersSortsAndOpensAPoi() {
		Activity guide = openGuide(device);
		ListView list = (ListView) guide.findViewById(R.id.poi_list);
		assertEquals(15, items(list).size());
		View park = row(list, "翠湖公园");
		assertEquals("免费", text(park, R.id.price_describe));
		assertEquals(View.VISIBLE, park.findViewById(R.id.qutoa_layout).getVisibility());
		assertEquals(View.VISIBLE, park.findViewById(R.id.distance).getVisibility());

		device.tap(guide.findViewById(R.id.filter_container).findViewWithTag("Hotel"));
		for (PoiItem item : items(list)) {
			assertEquals("Hotel", item.type);
		}
		// The Hotel filter keeps 3 of the 15 POIs.
		assertEquals(3, items(list).size());

		sortBy(device, guide, "price");
		List<PoiItem> hotels = items(list);
		for (int i = 1; i < hotels.size(); i++) {
			assertTrue(hotels.get(i - 1).lowercost <= hotels.get(i).lowercost);
		}

		device.tap(guide.findViewById(R.id.filter_container).findViewWithTag("All"));
		sortBy(device, guide, "region");
		List<PoiItem> all = items(list);
		// Adapter positions run one ahead of items, so item i-1 is at position i. A region header
		// shows on the first row and wherever the region changes, so regions A, A, B give headers
		// at positions 1 and 3.
		for (int i = 1; i <= all.size(); i++) {
			boolean header = i == 1 || !all.get(i - 2).region.equals(all.get(i - 1).region);
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(header ? View.VISIBLE : View.GONE, row.findViewById(R.id.region_layout).getVisibility());
		}

		PoiItem first = all.get(0);
		// Position 1 holds the first item of the region order.
		device.tapItem(list, 1);
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		assertEquals(first.id, poi.getIntent().getIntExtra("poi_id", -1));
		assertEquals(first.type, poi.getIntent().getStringExtra("poi_type"));
		assertEquals("昆明", poi.getIntent().getStringExtra("city_name"));
	}

	@Test
	public void eachSortOrdersByItsKeyAndARowShowsOneTag() {
		Activity guide = openGuide(device);
		ListView list = (ListView) guide.findViewById(R.id.poi_list);
		List<PoiItem> hot = items(list);
		for (int i = 1; i < hot.size(); i++) {
			assertTrue(hot.get(i - 1).priority >= hot.get(i).priority);
		}
		// The default order is by priority, highest first, and the top POI has a priority above 0.
		assertTrue(hot.get(0).priority > 0);
		sortBy(device, guide, "coupon");
		List<PoiItem> coupon = items(list);
		for (int i = 1; i < coupon.size(); i++) {
			// The coupon sort orders by the third flag character, and a '1' there comes first.
			assertTrue(coupon.get(i - 1).flag.charAt(2) >= coupon.get(i).flag.charAt(2));
		}
		assertEquals('1', coupon.get(0).flag.charAt(2));
		sortBy(device, guide, "distance");
		List<PoiItem> near = items(list);
		for (int i = 1; i < near.size(); i++) {
			assertTrue(near.get(i - 1).distance <= near.get(i).distance);
		}

		assertEquals(R.drawable.recommend_tag, tag(row(list, "翠湖公园")));
		assertEquals(R.drawable.coupon_tag, tag(row(list, "圆通寺")));
		assertEquals(View.GONE, row(list, "西山龙门").findViewById(R.id.tag).getVisibility());
	}

	private static int tag(View row) {
		ImageView tag = (ImageView) row.findViewById(R.id.tag);
		assertEquals(View.VISIBLE, tag.getVisibility());
		return shadowOf(tag.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void searchMatchesPartOfTheNameAndAWordWithNoMatchShowsTheEmptyView() {
		Activity guide = openGuide(device);
		EditText search = (EditText) guide.findViewById(R.id.search_edit);
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP on the search field opens the search dialog; no DOWN is needed.
		search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView results = (ListView) dialog.findViewById(R.id.poi_list);
		EditText word = (EditText) dialog.findViewById(R.id.search_edit);

		word.setText("翠湖");
		// Setting the text filters at once, without running the device; two names contain this
		// word.
		assertEquals(2, results.getAdapter().getCount());
		word.setText("没有这个地方");
		assertEquals(0, results.getAdapter().getCount());
		assertEquals(View.VISIBLE, results.getEmptyView().getVisibility());

		word.setText("米线");
		PoiItem noodles = (PoiItem) results.getItemAtPosition(0);
		device.tapItem(results, 0);
		assertFalse(dialog.isShowing());
		assertEquals(noodles.id, device.waitFor(PoiActivity.class, 5000).getIntent().getIntExtra("poi_id", -1));
	}

	@Test
	public void theMapShowsPinsOfTheFilterWhoseArrowOpensThePoi() {
		Activity guide = openGuide(device);
		device.tap(guide.findViewById(R.id.title_right_button));
		MapView map = (MapView) ((ViewGroup) guide.findViewById(R.id.mapview_placeholder)).getChildAt(0);
		// getFullItemSize counts every POI of the current filter, whatever the map shows.
		OverlayAdditions pins = (OverlayAdditions) map.getOverlays().get(0);
		assertEquals(15, pins.getFullItemSize());

		device.tap(guide.findViewById(R.id.filter_container).findViewWithTag("Hotel"));
		assertEquals(3, pins.getFullItemSize());
		PoiOverlayItem hotel = pins.getItemInFull(0);
		assertEquals("Hotel", hotel.poi_item.type);
		tapMap(map, hotel.getPoint());
		View pop = map.findViewById(R.id.poi_info_layout);
		// The pop-up's parent is what turns visible on a pin tap, and the second tap moves it to
		// the other hotel.
		assertEquals(View.VISIBLE, ((View) pop.getParent()).getVisibility());
		assertEquals(hotel.poi_item.getSLName(), text(pop, R.id.name));
		hotel = pins.getItemInFull(1);
		tapMap(map, hotel.getPoint());
		assertEquals(hotel.poi_item.getSLName(), text(pop, R.id.name));

		device.tap(guide.findViewById(R.id.locate_button));
		// Locating appends a pin titled "pin" as the last full item.
		assertEquals("pin", pins.getItemInFull(pins.getFullItemSize() - 1).getTitle());

		device.tap(pop);
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		assertEquals(hotel.poi_item.id, poi.getIntent().getIntExtra("poi_id", -1));
	}

	/** Each pin the update left on the crowded map, tapped where no pin above it covers it, shows its own POI. */
	@Test
	public void eachPinLeftOnACrowdedMapShowsItsOwnPoi() {
		Activity guide = openGuide(device);
		device.tap(guide.findViewById(R.id.title_right_button));
		MapView map = (MapView) ((ViewGroup) guide.findViewById(R.id.mapview_placeholder)).getChildAt(0);
		GuideActivity.PoiItemizedOverlay pins = (GuideActivity.PoiItemizedOverlay) map.getOverlays().get(0);
		// Fewer pins are shown (size) than the filter holds (getFullItemSize), and only shown pins
		// are tapped.
		assertTrue(pins.size() < pins.getFullItemSize());
		PoiOverlayItem pin = null;
		int tapped = 0;
		for (int i = 0; i < pins.size(); i++) {
			// Pins with no free spot are skipped, but at least two must be found and tapped.
			Point at = uncovered(map, pins, i);
			if (at != null) {
				pin = pins.getItem(i);
				tapMap(map, at);
				assertEquals(pin.poi_item.getSLName(), text(map.findViewById(R.id.poi_info_layout), R.id.name));
				tapped++;
			}
		}
		assertTrue(tapped > 1);
		// The pop-up belongs to the last pin tapped, so the POI it opens must be that pin's.
		device.tap(map.findViewById(R.id.poi_info_layout));
		assertEquals(pin.poi_item.id, device.waitFor(PoiActivity.class, 5000).getIntent().getIntExtra("poi_id", -1));
	}

	/** A spot on the map of pin i's marker that no later pin's marker covers, or null. */
	private static Point uncovered(MapView map, GuideActivity.PoiItemizedOverlay pins, int i) {
		// Marker bounds are relative to the pin's point; offsetting them by its screen position
		// gives the marker's rectangle on the map.
		Rect own = new Rect(pins.getItem(i).getMarker(0).getBounds());
		Point p = map.getProjection().toPixels(pins.getItem(i).getPoint(), null);
		own.offset(p.x, p.y);
		// Samples every fourth pixel, starting 2 inside the corner. A spot off the map counts as
		// covered, as does one inside the marker of any later pin, which lies above this one.
		for (int y = own.top + 2; y < own.bottom; y += 4) {
			for (int x = own.left + 2; x < own.right; x += 4) {
				boolean covered = x < 0 || y < 0 || x >= map.getWidth() || y >= map.getHeight();
				for (int j = i + 1; j < pins.size() && !covered; j++) {
					Point q = map.getProjection().toPixels(pins.getItem(j).getPoint(), null);
					// Shifts the spot into pin j's marker coordinates before testing its bounds.
					covered = pins.getItem(j).getMarker(0).getBounds().contains(x - q.x, y - q.y);
				}
				if (!covered) {
					return new Point(x, y);
				}
			}
		}
		return null;
	}

	@Test
	public void locatingNeedsAProviderAndOnTheOfflineMapAPlaceInsideIt() {
		Activity guide = openGuide(device);
		device.tap(guide.findViewById(R.id.title_right_button));
		LocationManager lm = (LocationManager) device.app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Each change to providers or storage below is followed by a switch to tab 0 and back to
		// tab 1 before the next step.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		device.tab(0);
		device.tab(1);
		device.tap(guide.findViewById(R.id.locate_button));
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(guide.getString(R.string.gps_settings), shadowOf(settings).getTitle().toString());
		device.tap(settings.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", device.external.get(0).getAction());

		// A network fix at 39.9, 116.4 lies outside city 11's offline map, so locating there gives
		// the out-of-range dialog.
		Location beijing = new Location(LocationManager.NETWORK_PROVIDER);
		beijing.setLatitude(39.9);
		beijing.setLongitude(116.4);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, beijing);
		device.tab(0);
		device.tab(1);
		// Switches to the offline map through the map-type dialog before locating.
		device.tap(guide.findViewById(R.id.switch_osm_button));
		device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.offline));
		device.tap(guide.findViewById(R.id.locate_button));
		AlertDialog outside = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(guide.getString(R.string.gps_outrage), shadowOf(outside).getTitle().toString());

		device.tab(0);
		// Unmounting storage while away from the tab brings the sd_unmounted toast on return.
		device.storage(Environment.MEDIA_UNMOUNTED);
		device.tab(1);
		assertEquals(guide.getString(R.string.sd_unmounted), ShadowToast.getTextOfLatestToast());
	}

	void tapMap(MapView map, GeoPoint point) {
		// Projects the geographic point to screen pixels and taps there.
		tapMap(map, map.getProjection().toPixels(point, null));
	}

	void tapMap(MapView map, Point at) {
		// A DOWN and an UP 50 ms later at one spot make a tap, and 300 ms of device time lets the
		// map handle it.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		device.run(300);
	}
}
