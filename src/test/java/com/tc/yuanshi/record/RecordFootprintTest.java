/*
 * Tests the footprint map reached from the record tab's side panel. Records go straight into the
 * database with record2DB, openFootprints opens the map, and the tests check the city, picture and
 * distance counts, pin clustering and the popup that opens a record, and centring on the
 * footprints. They also check the share, which stores a card record and sends to WeChat moments,
 * and which recovers when its picture can't be written. The tap helper turns coordinates into
 * pixels through the map's projection so taps land on pins at any zoom; each test sets the device
 * field before the helpers use it.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.tc.device.Device;
import com.tc.device.DeviceStatusBar;
import com.tc.yuanshi.km.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowToast;

/** J19: the footprint map of the located records, its counts, clusters and share card. */
@RunWith(DeviceRunner.class)
public class RecordFootprintTest {

	private Device device;

	/** A finger tap just above the point, on its pin. */
	private void tap(MapView map, float la, float lo) {
		// Degrees become E6 integers for GeoPoint, e.g. 25.040 gives 25040000.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (la * 1e6), (int) (lo * 1e6)), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		// run(100) lets the map react before the caller reads the popup.
		device.run(100);
	}

	private String text(Activity tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/** Tab 2's side panel, then its footprints row: the map of the located records. */
	private Activity openFootprints() {
		Activity tab = RecordSteps.recordTab(device);
		device.tap(tab.findViewById(R.id.ys_action_bar_left_btn));
		// The pauses let the side panel open and the map lay out before anything reads it.
		device.run(1000);
		RecordSteps.tapRow(device, (ListView) tab.findViewById(R.id.record_tab_left_layout_list), "我的足迹");
		device.run(1500);
		return tab;
	}

	@Test
	public void theFootprintCountsClustersOpensAndSharesTheLocatedRecords() {
		device = Device.boot();
		device.home();
		// two records a street apart in Kunming, one in Dali, one with no place
		RecordUtil.record2DB(null, "昆明", 25.040f, 102.710f, 0, 0, "翠湖", "翠湖", "", "", 0, 3, 1);
		RecordUtil.record2DB(null, "昆明", 25.041f, 102.711f, 0, 0, "圆通寺", "圆通寺", "", "", 0, 3, 1);
		RecordUtil.record2DB(null, "大理", 25.606f, 100.267f, 0, 0, "古城", "古城", "", "", 0, 3, 1);
		// The record at 0,0 with no place must not count as a city.
		RecordUtil.record2DB(null, "", 0f, 0f, 0, 0, "", "没有地点", "", "", 0, 3, 0);
		Activity tab = openFootprints();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.record_tab_right_layout_map_area).getVisibility());
		// Two cities, zero pictures and 254 km are expected: the placeless record adds no city.
		assertEquals(Arrays.asList("2", "0", "254"), Arrays.asList(text(tab, R.id.record_tab_right_layout_map_area_share_city),
				text(tab, R.id.record_tab_right_layout_map_area_share_pic), text(tab, R.id.record_tab_right_layout_map_area_share_km)));

		// the two in Kunming are one pin until the map zooms into them
		MapView map = (MapView) tab.findViewById(R.id.record_tab_right_layout_map_area_map);
		// At the first zoom both Kunming records share one pin, so its popup reads 2 records, and
		// tapping the popup zooms in on them.
		tap(map, 25.040f, 102.710f);
		View popup = map.findViewById(R.id.record_map_popview_area);
		assertEquals("2条记录", ((TextView) map.findViewById(R.id.record_map_popview_txt)).getText().toString());
		device.tap(popup);
		// Zoomed in, the second record has a pin of its own, and its popup opens
		// RecordItemActivity.
		tap(map, 25.041f, 102.711f);
		assertEquals("1条记录", ((TextView) map.findViewById(R.id.record_map_popview_txt)).getText().toString());
		device.tap(popup);
		RecordItemActivity item = device.waitFor(RecordItemActivity.class, 3000);
		// texts gathers the strings shown in the window, which must include that record's title.
		assertTrue(RecordSteps.texts(item.getWindow().getDecorView()).contains("圆通寺"));
		device.back();
		device.run(300);

		// a share needs a usable target: WeChat's moments, once turned back on
		device.tap(tab.findViewById(R.id.record_tab_right_layout_map_area_share_weixin_timeline));
		device.tap(tab.findViewById(R.id.record_tab_right_layout_map_area_share_share));
		assertEquals(tab.getString(R.string.record_tab_right_layout_map_area_share_warning), ShadowToast.getTextOfLatestToast());
		device.tap(tab.findViewById(R.id.record_tab_right_layout_map_area_share_weixin_timeline));
		device.tap(tab.findViewById(R.id.record_tab_right_layout_map_area_share_share));
		device.run(3000);
		// The last status-bar ticker must report success; the whole list is the failure message.
		assertTrue(DeviceStatusBar.tickers().toString(), DeviceStatusBar.tickers().get(DeviceStatusBar.tickers().size() - 1).endsWith("发送成功"));
		// the stored card reloads the map: one more picture
		assertEquals("1", text(tab, R.id.record_tab_right_layout_map_area_share_pic));
		// The card is the newest record, index 0, of type 2, with a content from
		// share_map_random_weibos and a thumbnail readable at 50×50.
		ArrayList<RecordData> records = new ArrayList<RecordData>();
		RecordUtil.getRecords(device.app, null, records);
		RecordData card = records.get(0);
		assertEquals(2, card.type);
		assertTrue(Arrays.asList(tab.getResources().getStringArray(R.array.share_map_random_weibos)).contains(card.content));
		assertNotNull(RecordUtil.getRecordThumbnail(card.imageName, 50, 50));
		// WXAPIFactory.lastReq holds the request sent to WeChat, whose web page object must point
		// at a comment page.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.startsWith("https://community.example/commentsvcs/html/id/"));
	}
	/** Every footprint is on the map, whose centre is theirs. */
	private void assertCentredOn(MapView map, float[][] footprints) {
		for (float[] f : footprints) {
			// Each footprint's pixel must lie strictly inside the map view.
			Point p = map.getProjection().toPixels(new GeoPoint((int) (f[0] * 1e6), (int) (f[1] * 1e6)), null);
			assertTrue(p.toString(), p.x > 0 && p.x < map.getWidth() && p.y > 0 && p.y < map.getHeight());
		}
		GeoPoint centre = map.getMapCenter();
		// The centre must be midway, latitude (25.040 + 25.606) / 2 = 25.323 and longitude
		// (102.710 + 100.267) / 2 = 101.4885, within 0.01 degree.
		assertEquals((25.040 + 25.606) / 2, centre.getLatitudeE6() / 1e6, 0.01);
		assertEquals((102.710 + 100.267) / 2, centre.getLongitudeE6() / 1e6, 0.01);
	}

	@Test
	public void theFootprintMapOpensAndSharesCentredOnTheFootprints() {
		device = Device.boot();
		device.home();
		float[][] footprints = { { 25.040f, 102.710f }, { 25.606f, 100.267f } };
		RecordUtil.record2DB(null, "昆明", footprints[0][0], footprints[0][1], 0, 0, "翠湖", "翠湖", "", "", 0, 3, 1);
		RecordUtil.record2DB(null, "大理", footprints[1][0], footprints[1][1], 0, 0, "古城", "古城", "", "", 0, 3, 1);
		Activity tab = openFootprints();
		MapView map = (MapView) tab.findViewById(R.id.record_tab_right_layout_map_area_map);
		assertCentredOn(map, footprints);

		// dragged away, the map frames them all again for the share
		long t = SystemClock.uptimeMillis();
		// Dragging 300 px right and 200 px down must move the centre's longitude more than 100000
		// E6, i.e. 0.1°, from 101488500, the footprints' midpoint.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400, 300, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 300, 0));
		assertTrue(Math.abs(map.getMapCenter().getLongitudeE6() - 101488500) > 100000);
		// After share, the map frames both footprints again.
		device.tap(tab.findViewById(R.id.record_tab_right_layout_map_area_share_share));
		assertCentredOn(map, footprints);
	}

	@Test
	public void aShareWhosePictureCannotBeWrittenTakesItsCardAwayAndCanBeTriedAgain() {
		device = Device.boot();
		device.home();
		RecordUtil.record2DB(null, "昆明", 25.040f, 102.710f, 0, 0, "翠湖", "翠湖", "", "", 0, 3, 1);
		Activity tab = openFootprints();
		// A directory made at the next picture path means the share's picture can't be written
		// there.
		File picture = new File(RecordUtil.getNextRecordPicName(device.app));
		assertTrue(picture.mkdir());
		device.tap(tab.findViewById(R.id.record_tab_right_layout_map_area_share_share));
		// The share's card view goes away and the static thumbNail is null, so no half-made card
		// is left.
		assertTrue(device.waitFor(() -> tab.findViewById(R.id.record_tab_footprint_reality) == null, 5000));
		assertNull(RecordMainActivity.thumbNail);
		// With the directory removed a second share succeeds and writes the picture as a file.
		assertTrue(picture.delete());
		device.tap(tab.findViewById(R.id.record_tab_right_layout_map_area_share_share));
		assertTrue(device.waitFor(() -> DeviceStatusBar.tickers().toString().contains("发送成功"), 10000));
		assertTrue(picture.isFile());
	}
}
