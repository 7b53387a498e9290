/*
 * Runs the same guide-page journey as the map build, but against the no-map activity. It checks
 * what that activity does differently: no map button, a different script after loading, and
 * favourites that reach the page without a resume. open() clicks Discover position 2 and waits for
 * the POI table and the first init script. script() reads the last URL the WebView shadow
 * recorded, which every assertion on the page's state goes through. The link tests for images,
 * videos and guides mirror the map build.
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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J5 on a device without Google Maps: the guide page of Discover without its map. */
@RunWith(DeviceRunner.class)
public class YSHtmlActivityNoMapLoadDataNoMapTest {

	/**
	 * Set by open(), which every test calls first.
	 */
	private Device device;
	private YSHtmlActivityNoMapLoadData page;
	private WebView web;

	/** From the tabs, the Discover row of the first guide, until its first resume has sent the page its state. */
	private void open() {
		device = Device.boot();
		device.home();
		ListView list = (ListView) device.visible().findViewById(R.id.new_discover_list);
		// Position 0 is the album and 1 the group header 城市漫步, so 2 is the first guide, 翠湖半日.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		page = device.waitFor(YSHtmlActivityNoMapLoadData.class, 5000);
		web = (WebView) page.findViewById(R.id.webview);
		assertTrue(device.waitFor(() -> !page.poi_quota.poi_map.isEmpty() && script().startsWith("javascript:init"), 5000));
	}

	private String script() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void aGuideFromDiscoverLoadsFromTheCityWithItsViewportAndItsPoiLinkOpensThePoi() {
		open();
		assertEquals("翠湖半日", ((TextView) page.findViewById(R.id.ys_action_bar_title)).getText().toString());
		// Without Google Maps the title's map button is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.title_right_button).getVisibility());
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("file://" + YSUtil.YS_ROOT + "11/guide/", loaded.baseUrl);
		assertTrue(loaded.data.contains("<meta name=\"viewport\" content=\"target-densitydpi=160, width=320, height=470, "
				+ "initial-scale=0.490000, minimum-scale=0.490000, maximum-scale=0.490000\" />"));
		assertNotNull(page.poi_quota.poi_map.get("shopping:1102"));
		shadowOf(web).getWebViewClient().onPageFinished(web, loaded.baseUrl);
		// After loading, this build asks the page to show its guide anchors rather than to collect
		// POIs.
		assertEquals("javascript:showGuideAnchors()", script());
		device.link(web, "poi://hotel:1101");
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		// A hotel link becomes the capitalised poi_type Hotel.
		assertEquals("Hotel", poi.getIntent().getStringExtra("poi_type"));
		assertEquals(1101, poi.getIntent().getIntExtra("poi_id", 0));
		device.tap(poi.findViewById(R.id.left_button_layout));
		assertTrue(device.waitFor(() -> device.top() instanceof TabsActivity, 5000));
	}

	@Test
	public void theFavouriteAndTheDoneShareOfAPoiAreSentBackToThePage() {
		open();
		assertEquals("javascript:init('' , '')", script());
		int favors = page.poi_quota.poi_map.get("site:1101").favorcount;
		device.link(web, "favorite://site:1101");
		assertEquals("已收藏", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText());
		// The counter rises asynchronously, so the test waits for favors + 1 instead of asserting
		// at once.
		assertTrue(device.waitFor(() -> page.set_poi_status.count == favors + 1, 5000));
		device.link(web, "share://site:1101");
		Intent share = device.waitFor(RecordMainActivity.class, 5000).getIntent();
		assertEquals("我在城市指南上看到一篇昆明的攻略，推荐给你：https://www.share-site.example/guide/1",
				share.getStringExtra("RECORD_CONTENT"));
		// COMMENT_POI_TYPE 1 stands for site here, and IS_DRAFT 0 marks the record as a real
		// share.
		device.app.sendBroadcast(new Intent("EVENT_DO_RECORD_DONE").putExtra("COMMENT_TYPE", 2)
				.putExtra("COMMENT_POI_ID", 1101).putExtra("COMMENT_POI_TYPE", 1).putExtra("IS_DRAFT", 0));
		device.back();
		assertTrue(device.waitFor(() -> device.visible() == page, 5000));
		device.run(300);
		// After returning, one init carries the favourite and the share, each as
		// {"site":["1101"]}.
		assertEquals("javascript:init('{\"site\":[\"1101\"]}' , '{\"site\":[\"1101\"]}')", script());
		assertEquals(favors + 1, page.poi_quota.poi_map.get("site:1101").favorcount);
	}

	@Test
	public void imageVideoAndGuideLinksAndCloseAllClosesEveryGuidePage() {
		open();
		device.link(web, "image://album1.jpg");
		Dialog big = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) big.findViewById(R.id.big_image);
		assertTrue(device.waitFor(() -> image.getDrawable() != null, 5000));
		device.tap(big.findViewById(R.id.big_image_layout));
		assertFalse(big.isShowing());
		device.link(web, "tcvideo://video.example/11/guide1.mp4");
		// The last intent sent to another app is the video, with tcvideo replaced by http and type
		// video/mp4.
		Intent video = device.external.get(device.external.size() - 1);
		assertEquals("http://video.example/11/guide1.mp4", video.getDataString());
		assertEquals("video/mp4", video.getType());
		device.link(web, "guide://9");
		device.run(300);
		// Guide 9 is absent from the city, yet a new page still opens.
		assertNotSame("a guide the city lacks opens an empty page", page, device.visible());
		device.back();
		assertTrue(device.waitFor(() -> device.visible() == page, 5000));
		device.link(web, "guide://2");
		device.run(300);
		YSHtmlActivityNoMapLoadData next = (YSHtmlActivityNoMapLoadData) device.visible();
		assertNotSame(page, next);
		assertEquals("西山滇池一日", ((TextView) next.findViewById(R.id.ys_action_bar_title)).getText().toString());
		// Close-all from the second page ends on the tabs, closing both guide pages.
		device.tap(next.findViewById(R.id.title_left_closeall));
		assertTrue(device.waitFor(() -> device.top() instanceof TabsActivity, 5000));
	}
}
