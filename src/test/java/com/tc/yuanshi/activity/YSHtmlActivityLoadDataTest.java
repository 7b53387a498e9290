/*
 * Drives the map build's guide page from a freshly booted Device and checks what the activity
 * pushes into its WebView and what each custom link opens. open() walks from the tabs to the
 * Discover row with a given title. It then waits until the POI table is filled and an init script
 * has been loaded, so every test starts after the first resume. script() reads the last URL the
 * WebView shadow recorded, which is how the tests see each javascript: call. resume() leaves for a
 * POI and comes back to force a fresh init. The tests then fire poi, favorite, share, image,
 * tcvideo and guide links and the map button, and assert the intents, toasts, dialogs, counters
 * and scripts that follow.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.tc.device.Device;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordMainActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J5 on a device with Google Maps: a guide page opened from Discover. */
@RunWith(DeviceRunner.class)
public class YSHtmlActivityLoadDataTest {

	/**
	 * Set by open() and read by every helper, so each test calls open() before anything else.
	 */
	private Device device;
	private YSHtmlActivityLoadData page;
	private WebView web;

	/** From the tabs, the Discover row of this guide, until its first resume has sent the page its state. */
	private void open(String title) {
		device = Device.boot();
		device.home();
		ListView list = (ListView) device.visible().findViewById(R.id.new_discover_list);
		// Position 0 is the album header, so the search starts at 1; the loop ends only when page
		// is set, so the title must match a row.
		for (int i = 1; page == null; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.new_discover_list_item_title)).getText().toString())) {
				list.performItemClick(row, i, 0);
				page = device.waitFor(YSHtmlActivityLoadData.class, 5000);
			}
		}
		web = (WebView) page.findViewById(R.id.webview);
		// Both conditions are needed: the POI map is filled while loading, but the init script
		// comes only with the resume that follows.
		assertTrue(device.waitFor(() -> !page.poi_quota.poi_map.isEmpty() && script().startsWith("javascript:init"), 5000));
	}

	/** The last script or address the app gave the page. */
	private String script() {
		// Javascript calls go through loadUrl and are recorded here, while the HTML itself is
		// recorded separately as the last loadDataWithBaseURL.
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Leaves the page for one of its POIs and comes back, so that it resumes. */
	private void resume() {
		// A POI link pushes PoiActivity over the page; backing out of it makes the page resume,
		// and resuming is what sends init again.
		device.link(web, "poi://site:1101");
		device.waitFor(PoiActivity.class, 5000);
		device.back();
		assertTrue(device.waitFor(() -> device.visible() == page && script().startsWith("javascript:init"), 5000));
		// A further 300 ms of device time lets work posted after init settle before the caller
		// reads script() or the counters.
		device.run(300);
	}

	@Test
	public void aGuideFromDiscoverLoadsFromTheCityWithItsViewportAndItsPoiLinkOpensThePoi() {
		open("翠湖半日");
		assertEquals("翠湖半日", ((TextView) page.findViewById(R.id.ys_action_bar_title)).getText().toString());
		// The base URL is the guide folder of city 11 under YS_ROOT, so relative images and links
		// in the HTML resolve there.
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("file://" + YSUtil.YS_ROOT + "11/guide/", loaded.baseUrl);
		assertTrue(loaded.data.contains("<meta name=\"viewport\" content=\"target-densitydpi=160, width=320, height=470, "
				+ "initial-scale=0.490000, minimum-scale=0.490000, maximum-scale=0.490000\" />"));
		assertTrue(loaded.data.contains("<h2>翠湖半日</h2>"));
		// POIs are keyed as type:id, with the type spelled out in full, as in restaurant:1101.
		for (String poi : new String[] { "site:1101", "restaurant:1101", "hotel:1101", "shopping:1102" }) {
			assertNotNull(poi, page.poi_quota.poi_map.get(poi));
		}
		// Calling onPageFinished by hand stands for the page finishing its load; the client
		// answers by asking the page for its POIs.
		shadowOf(web).getWebViewClient().onPageFinished(web, loaded.baseUrl);
		assertEquals("javascript:collectPOIs()", script());
		device.link(web, "poi://site:1101");
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		// The link's lower-case type site becomes the capitalised poi_type Site, and its number
		// becomes the int extra 1101.
		assertEquals("Site", poi.getIntent().getStringExtra("poi_type"));
		assertEquals(1101, poi.getIntent().getIntExtra("poi_id", 0));
		device.tap(poi.findViewById(R.id.left_button_layout));
		assertTrue(device.waitFor(() -> device.top() instanceof TabsActivity, 5000));
	}

	@Test
	public void aFavoriteLinkTogglesTheFavouriteHereAndOnTheServerAndEachResumeSendsItToThePage() {
		open("翠湖半日");
		// The first init carries two empty JSON strings, which hold the favourites and the shares.
		assertEquals("javascript:init('' , '')", script());
		int favors = page.poi_quota.poi_map.get("restaurant:1101").favorcount;
		device.link(web, "favorite://restaurant:1101");
		assertEquals("已收藏", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());
		resume();
		// The link said restaurant, but the page's JSON uses the key rest; the favourite shows up
		// in init only after a resume.
		assertEquals("javascript:init('{\"rest\":[\"1101\"]}' , '')", script());
		// Both counters rise by one. With favorcount 5, the link makes them 6, and the second link
		// brings the POI back to 5.
		assertEquals(favors + 1, page.set_poi_status.count);
		assertEquals(favors + 1, page.poi_quota.poi_map.get("restaurant:1101").favorcount);
		device.link(web, "favorite://restaurant:1101");
		resume();
		assertEquals("javascript:init('' , '')", script());
		assertEquals(favors, page.poi_quota.poi_map.get("restaurant:1101").favorcount);
	}

	@Test
	public void aShareLinkOpensARecordWhoseDoneShareIsSentToThePage() {
		open("翠湖半日");
		// Here the short type rest is used in the link, and the record screen receives it as
		// restaurant with COMMENT_TYPE 2.
		device.link(web, "share://rest:1101");
		Intent share = device.waitFor(RecordMainActivity.class, 5000).getIntent();
		assertEquals(2, share.getIntExtra("COMMENT_TYPE", 0));
		assertEquals("restaurant", share.getStringExtra("COMMENT_POI_TYPE"));
		assertEquals("我在城市指南上看到一篇昆明的攻略，推荐给你：https://www.share-site.example/guide/2",
				share.getStringExtra("RECORD_CONTENT"));
		assertEquals(YSUtil.YS_ROOT + "11/guide/album1.jpg", share.getStringExtra("RECORD_PIC"));
		// COMMENT_POI_TYPE 2 stands for the restaurant type; it comes out as the rest key in the
		// share list below.
		Intent done = new Intent("EVENT_DO_RECORD_DONE").putExtra("COMMENT_TYPE", 2).putExtra("COMMENT_POI_ID", 1101)
				.putExtra("COMMENT_POI_TYPE", 2);
		device.app.sendBroadcast(done);
		device.run(300);
		device.back();
		assertTrue(device.waitFor(() -> device.visible() == page, 5000));
		device.run(300);
		// The first broadcast has no IS_DRAFT extra, and the second argument of init stays empty
		// after returning.
		assertEquals("a draft is no share", "javascript:init('' , '')", script());
		device.app.sendBroadcast(done.putExtra("IS_DRAFT", 0));
		// With IS_DRAFT 0 the share reaches the page while it is showing, without another resume,
		// as the second argument of init.
		assertTrue(device.waitFor(() -> script().equals("javascript:init('' , '{\"rest\":[\"1101\"]}')"), 5000));
	}

	@Test
	public void imageVideoAndGuideLinksAndCloseAllClosesEveryGuidePage() {
		open("翠湖半日");
		device.link(web, "image://album1.jpg");
		Dialog big = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) big.findViewById(R.id.big_image);
		// The big image is filled in asynchronously, so the test waits for a drawable before
		// tapping to dismiss.
		assertTrue(device.waitFor(() -> image.getDrawable() != null, 5000));
		device.tap(big.findViewById(R.id.big_image_layout));
		assertFalse(big.isShowing());
		device.link(web, "tcvideo://video.example/11/guide1.mp4");
		// device.external collects intents meant for other apps; the tcvideo scheme is swapped for
		// http and sent as ACTION_VIEW with type video/mp4.
		Intent video = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://video.example/11/guide1.mp4", video.getDataString());
		assertEquals("video/mp4", video.getType());
		device.link(web, "guide://9");
		device.run(300);
		// An id missing from the city still starts a new page rather than being ignored.
		assertNotSame("a guide the city lacks opens an empty page", page, device.visible());
		device.back();
		assertTrue(device.waitFor(() -> device.visible() == page, 5000));
		device.link(web, "guide://2");
		device.run(300);
		YSHtmlActivityLoadData next = (YSHtmlActivityLoadData) device.visible();
		assertNotSame(page, next);
		assertEquals("西山滇池一日", ((TextView) next.findViewById(R.id.ys_action_bar_title)).getText().toString());
		// Close-all on the second page returns to the tabs, taking both guide pages with it.
		device.tap(next.findViewById(R.id.title_left_closeall));
		assertTrue(device.waitFor(() -> device.top() instanceof TabsActivity, 5000));
	}

	@Test
	public void theTitleButtonShowsTheGuideAndPagePoisOnTheMapWhosePinOpensItsPoi() throws Exception {
		open("翠湖半日");
		// The OSM switch shows only because city 11 ships an osm/ folder.
		assertEquals("the city has osm/", View.VISIBLE, page.findViewById(R.id.switch_osm_button).getVisibility());
		device.tap(page.findViewById(R.id.title_right_button));
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.map_view_layout).getVisibility());
		// The map is added at run time as the first child of the placeholder, and its first
		// overlay holds the pins.
		MapView map = (MapView) ((ViewGroup) page.findViewById(R.id.mapview_placeholder)).getChildAt(0);
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
		// Four pins at first, one for each POI of the guide's own table.
		assertEquals(4, pins.size());
		// what the page's collectPOIs() hands back: its poi:// links, the guide's own and 圆通寺 (site:1102)
		Object bridge = shadowOf(web).getJavascriptInterface("androidJavascriptBridge");
		Method collect = bridge.getClass().getMethod("collectPOIs", String.class);
		// setAccessible lets the reflective call through even when the bridge's class is not
		// public.
		collect.setAccessible(true);
		collect.invoke(bridge, "{\"site\":[1101,1102],\"restaurant\":[1101],\"hotel\":[1101],\"shopping\":[1102]}");
		// The overlay is read again after the callback, and the count checked on what now sits at
		// index 0.
		pins = (ItemizedOverlay<?>) map.getOverlays().get(0);
		// The five distinct type:id pairs in the JSON give five pins, and the pin at index 4 is
		// site:1102.
		assertEquals(5, pins.size());
		pins.onTap(pins.getItem(4).getPoint(), map);
		device.run(300);
		assertTrue(((TextView) map.findViewById(R.id.name)).getText().toString().startsWith("圆通寺"));
		device.tap(map.findViewById(R.id.poi_info_layout));
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		assertEquals("Site", poi.getIntent().getStringExtra("poi_type"));
		assertEquals(1102, poi.getIntent().getIntExtra("poi_id", 0));
	}
}
