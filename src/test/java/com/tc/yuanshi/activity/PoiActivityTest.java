/*
 * Opens a POI's details screen from the guide tab and checks its contents, back navigation, map,
 * phone, video, website and taxi card. Intents sent outside the app are read from device.external
 * in the order they were fired. The index each test reads shows how many intents the earlier steps
 * sent. Opening a POI also shows a taxi-card guide dialog, which closeTaxiGuide dismisses before
 * the screen is used. Tilts reach the screen as accelerometer events sent by tilt, and strip picks
 * a picture from the like or nearby strips.
 */
package com.tc.yuanshi.activity;

import static com.tc.yuanshi.activity.Guides.openPoi;
import static com.tc.yuanshi.activity.Guides.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.google.android.maps.MapView;
import com.tc.device.Device;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/** J8, J10, J11 and J12: a POI's details, its map, call, website and video, and the taxi card. */
@RunWith(DeviceRunner.class)
public class PoiActivityTest {

	/**
	 * A new instance, and so a freshly booted device, for each test method.
	 */
	private final Device device = Device.boot();

	@Test
	public void aPoiShowsItsDetailsAndBackReturnsAlongTheStrips() {
		PoiActivity poi = openPoi(device, "翠湖公园");
		closeTaxiGuide();
		assertEquals("景点信息", text(poi, R.id.title_text));
		// The flipper has two pages; the second is the one that plays the video in the call test.
		assertEquals(2, ((ViewGroup) poi.findViewById(R.id.view_flipper)).getChildCount());
		assertEquals(View.VISIBLE, poi.findViewById(R.id.point_layout).getVisibility());
		assertEquals("城中的湖，冬天有红嘴鸥。", text(poi, R.id.poi_context_text));
		View rows = poi.findViewById(R.id.poi_items_layout);
		for (String tag : new String[] { "address", "phone", "web", "card" }) {
			assertNotNull(tag, rows.findViewWithTag(tag));
		}
		// This POI has no opening-time row, while the other four rows are present.
		assertNull(rows.findViewWithTag("time"));
		assertEquals(2, ((ViewGroup) poi.findViewById(R.id.comment_items_layout)).getChildCount());
		// The left button is hidden on the first POI and appears once a strip has been followed.
		assertEquals(View.GONE, poi.findViewById(R.id.left_button_layout).getVisibility());

		device.tap(strip(poi, R.id.like_pic_layout, 0));
		String liked = text(poi, R.id.poi_title_text);
		assertEquals(View.VISIBLE, poi.findViewById(R.id.left_button_layout).getVisibility());
		device.tap(strip(poi, R.id.nearly_pic_layout, 0));
		assertFalse(liked.equals(text(poi, R.id.poi_title_text)));
		// Back walks the history in reverse: nearby to liked, liked to 翠湖公园, then out of the
		// details screen to the guide.
		device.back();
		assertEquals(liked, text(poi, R.id.poi_title_text));
		device.back();
		assertTrue(text(poi, R.id.poi_title_text).startsWith("翠湖公园"));
		device.back();
		assertSame(GuideActivity.class, device.visible().getClass());
	}

	@Test
	public void theMapButtonShowsThePoiOnAMap() {
		PoiActivity poi = openPoi(device, "翠湖宾馆");
		device.tap(poi.findViewById(R.id.right_button_layout));
		PoiMapViewActivity map = device.waitFor(PoiMapViewActivity.class, 5000);
		// The type_ids extra joins the POI's type name and id with a colon, as in Hotel:1101.
		assertEquals("Hotel:1101", map.getIntent().getStringExtra("type_ids"));
		device.run(1000);
		MapView view = (MapView) ((ViewGroup) map.findViewById(R.id.mapview_placeholder)).getChildAt(0);
		// The first overlay holds the pins; before locating it has a single item, the POI.
		OverlayAdditions pins = (OverlayAdditions) view.getOverlays().get(0);
		assertEquals(1, pins.getFullItemSize());
		assertEquals(View.VISIBLE, view.findViewById(R.id.name).getVisibility());
		assertEquals("翠湖宾馆", text(view, R.id.name));

		device.tap(map.findViewById(R.id.locate_button));
		// Locating adds a second item, titled pin, after the POI at index 0.
		assertEquals("pin", pins.getItemInFull(1).getTitle());

		// Offline, the map centres between the POI and the own position south of it: the POI shows above the middle.
		device.tap(map.findViewById(R.id.switch_osm_button));
		// Choosing offline in the map-source dialog applies to the next map opened, so the test
		// goes back and opens it again.
		device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.offline));
		device.back();
		device.tap(poi.findViewById(R.id.right_button_layout));
		map = device.waitFor(PoiMapViewActivity.class, 5000);
		device.run(1000);
		device.tap(map.findViewById(R.id.locate_button));
		View osm = ((ViewGroup) map.findViewById(R.id.mapview_placeholder)).getChildAt(0);
		View pop = osm.findViewById(R.id.name);
		// Walks up from the name label to the view placed with AbsoluteLayout parameters, which is
		// the popup's container.
		while (!(pop.getLayoutParams() instanceof AbsoluteLayout.LayoutParams)) {
			pop = (View) pop.getParent();
		}
		// The popup's top plus 120 dp in pixels; at density 2 that adds 240 px, and the sum must
		// stay above half the map height, e.g. under 400 of 800.
		float y = ((AbsoluteLayout.LayoutParams) pop.getLayoutParams()).y + 120 * map.getResources().getDisplayMetrics().density;
		assertTrue(y + " of " + osm.getHeight(), y < osm.getHeight() / 2);
	}

	@Test
	public void aPoiCallsItsNumbersOpensItsWebsiteAndPlaysItsVideo() {
		PoiActivity poi = openPoi(device, "翠湖公园");
		closeTaxiGuide();
		View rows = poi.findViewById(R.id.poi_items_layout);
		device.tap(rows.findViewWithTag("phone"));
		// A POI with a single number asks for confirmation, and the positive button fires
		// ACTION_CALL as external intent 0.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		device.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Intent.ACTION_CALL, device.external.get(0).getAction());
		assertEquals("tel:0871-65000001", device.external.get(0).getDataString());

		// Tapping the second page fires external intent 1, with the mp4 URL and its MIME type.
		device.tap(((ViewGroup) poi.findViewById(R.id.view_flipper)).getChildAt(1));
		assertEquals("http://video.example/11/site/1101.mp4", device.external.get(1).getDataString());
		assertEquals("video/mp4", device.external.get(1).getType());

		// The website opens inside the app, in HtmlActivity, so no external intent is added; the
		// next call is therefore index 2.
		device.tap(rows.findViewWithTag("web"));
		HtmlActivity web = device.waitFor(HtmlActivity.class, 5000);
		assertEquals("http://www.example.org", web.getIntent().getStringExtra("url"));
		device.back();

		device.tap(strip(poi, R.id.nearly_pic_layout, 0));
		assertTrue(text(poi, R.id.poi_title_text).startsWith("过桥米线老店"));
		device.tap(rows.findViewWithTag("phone"));
		// A POI with two numbers shows a chooser list instead of a confirmation, and tapping item
		// 1 calls the second number at once.
		ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(2, numbers.getAdapter().getCount());
		device.tapItem(numbers, 1);
		assertEquals("tel:0871-65000012", device.external.get(2).getDataString());
	}

	@Test
	public void theTaxiCardOpensOnATapOrAShakeAndClosesOnATilt() {
		PoiActivity poi = openPoi(device, "翠湖公园");
		// The taxi-card guide dialog is already showing as soon as the POI opens.
		Dialog guide = ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		closeTaxiGuide();

		device.tap(poi.findViewById(R.id.poi_items_layout).findViewWithTag("card"));
		TaxiCardActivity card = device.waitFor(TaxiCardActivity.class, 5000);
		String html = card.getIntent().getStringExtra("HTML_SRC");
		assertTrue(html.contains("<h1>翠湖公园</h1>") && html.contains("翠湖南路") && !html.contains("{address}"));
		// A lone reading of y 9 keeps the card; a reading of y 1 followed by y 9 is the tilt that
		// closes it.
		tilt(0, 9);
		assertSame(card, device.visible());
		tilt(0, 1);
		tilt(0, 9);
		assertSame(poi, device.visible());

		// An x reading of 10 acts as a shake and opens a new card instance; after its y of 0, a y
		// of 9 closes it.
		tilt(10, 0);
		assertFalse(card == device.waitFor(TaxiCardActivity.class, 5000));
		tilt(0, 9);
		assertSame(poi, device.visible());

		device.tap(strip(poi, R.id.like_pic_layout, 0));
		// Following a strip shows no new guide dialog, since the latest dialog is still the one
		// seen on opening.
		assertSame(guide, ShadowDialog.getLatestDialog());
	}

	/**
	 * Sends one accelerometer reading to every registered listener, then runs 100 ms so any screen
	 * change completes.
	 */
	private void tilt(float x, float y) {
		SensorManager sensors = (SensorManager) device.app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, 0 })
				.build());
		device.run(100);
	}

	/**
	 * Expects the latest dialog to be the taxi-card guide, and checks that its close button hides
	 * it.
	 */
	private void closeTaxiGuide() {
		Dialog guide = ShadowDialog.getLatestDialog();
		device.tap(guide.findViewById(R.id.taxi_card_guide_x));
		assertFalse(guide.isShowing());
	}

	/**
	 * Returns the picture at index i of a strip layout, such as the like or nearby strip.
	 */
	private static View strip(PoiActivity poi, int id, int i) {
		return ((ViewGroup) poi.findViewById(id)).getChildAt(i);
	}
}
