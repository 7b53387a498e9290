package com.tc.yuanshi.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.device.DeviceServices;
import com.tc.yuanshi.activity.GuideActivity;
import com.tc.yuanshi.activity.PoiActivity;
import com.tc.yuanshi.activity.TabsActivity;
import com.tc.yuanshi.activity.YSHtmlActivityLoadData;
import com.tc.yuanshi.discover.NewDiscoverActivity;
import com.tc.yuanshi.km.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.util.ReflectionHelpers;

/** J24 on a device with Google Maps: the server's notices as a tip in Discover and GuideActivity, and their actions. */
@RunWith(DeviceRunner.class)
public class NoticesTest {

	@Test
	public void theNoticesAfterStartAreMarkedSeenAndTippedInDiscoverAndGuide() {
		Device device = Device.boot();
		device.home();
		// notices.json: the global 1 and city 11's 2 and 3 are new; the last one is tipped
		Activity discover = device.visible();
		assertTrue(device.waitFor(() -> tip(discover) != null, 10000));
		assertEquals("住在湖边 翠湖宾馆本周有优惠。", tip(discover));
		// Seen ids are kept per key: "0" holds the global notice 1, and "11" holds 3, the last of
		// city 11.
		assertEquals("1", CityDownloadUtil.getNotifyInfo(device.app, "0"));
		assertEquals("3", CityDownloadUtil.getNotifyInfo(device.app, "11"));

		Activity guide = device.tab(1);
		assertTrue(guide instanceof GuideActivity);
		assertEquals("住在湖边 翠湖宾馆本周有优惠。", tip(guide));
		device.tap(guide.findViewById(R.id.push_tip_close));
		// Closing the tip in Guide hides it there and in Discover as well.
		assertEquals(null, tip(guide));
		assertEquals(null, tip(device.tab(0)));
	}

	@Test
	public void aCityWithNoNewNoticeTakesTheLastCitysTipAway() {
		Device device = Device.boot();
		device.home();
		pick(device, "12");
		assertTrue(device.waitFor(() -> "古城的客栈 看看古城里的客栈。".equals(tip(device.visible())), 10000));
		assertEquals("古城的客栈 看看古城里的客栈。", tip(device.tab(1)));
		device.tab(0);
		pick(device, "11");
		// City 11's notices were seen already, so choosing it again hides the Dali tip in both
		// tabs.
		assertTrue(device.waitFor(() -> tip(device.visible()) == null, 10000));
		assertEquals(null, tip(device.tab(1)));
	}

	/** From Discover's header: the city downloaded if need be, then picked in the downloaded list. */
	private static void pick(Device device, String id) {
		device.tap(device.visible().findViewById(R.id.discover_activity_head_city_area));
		CityActivity cities = device.waitFor(CityActivity.class, 5000);
		device.run(600);
		CityData city = (CityData) DeviceServices.running(CityService.class).downloadDataHashMap.get(id);
		if (!city.isDownloaded()) {
			AdapterView<?> list = (AdapterView<?>) cities.findViewById(R.id.city_activity_list);
			device.tap(device.row(list, item -> id.equals(((CityData) item).id)).findViewById(R.id.city_item_right0_btn));
			assertTrue(device.waitFor(() -> city.isDownloaded(), 30000));
		}
		device.tap(cities.findViewById(R.id.city_activity_downloaded));
		CityDoneActivity done = device.waitFor(CityDoneActivity.class, 5000);
		device.run(600);
		device.tapRow((AdapterView<?>) done.findViewById(R.id.city_done_activity_list), item -> id.equals(((CityData) item).id));
		device.waitFor(NewDiscoverActivity.class, 5000);
		device.run(300);
	}

	@Test
	public void eachActionOfANoticeOpensItsScreen() {
		Device device = Device.boot();
		device.home();
		CityService cityService = DeviceServices.running(CityService.class);

		tapNotice(device, cityService, "app://guidelist");
		device.waitFor(CityActivity.class, 5000);
		device.back();

		tapNotice(device, cityService, "app://poi/hotel/1101");
		Intent poi = device.waitFor(PoiActivity.class, 5000).getIntent();
		assertEquals(1101, poi.getIntExtra("poi_id", 0));
		assertEquals("Hotel", poi.getStringExtra("poi_type"));
		// The POI screen also receives the current city's name.
		assertEquals("昆明", poi.getStringExtra("city_name"));
		device.back();
		device.run(300);

		tapNotice(device, cityService, "app://tab/poilist/hotel");
		assertTrue(device.visible() instanceof GuideActivity);
		// A poilist tab opens GuideActivity with its table_names limited to the one type, Hotel.
		assertEquals(Arrays.asList("Hotel"), ReflectionHelpers.getField(device.visible(), "table_names"));
		device.tab(0);

		// an unknown tab only hides or shows the tab bar
		View tabBar = device.top().findViewById(R.id.tab_container);
		tapNotice(device, cityService, "app://tab/nosuch");
		assertEquals(View.GONE, tabBar.getVisibility());
		assertTrue(device.visible() instanceof NewDiscoverActivity);

		tapNotice(device, cityService, "app://guide/1");
		assertEquals("1", device.waitFor(YSHtmlActivityLoadData.class, 5000).getIntent().getStringExtra("CURRENT_GUIDE_ID"));
		device.back();
		// Backing out of the guide page returns to the tabs.
		assertTrue(device.waitFor(() -> device.top() instanceof TabsActivity, 5000));
	}

	/** A notice as pullNotifycation leaves it, announced, then its tip tapped in Discover. */
	static void tapNotice(Device device, CityService cityService, String action) {
		// Sets the notice field directly, as pullNotifycation would, with id "9" for city "11",
		// instead of fetching it from the server.
		cityService.pushNotifycation = cityService.new PushNotifycation("9", "11", "标题", "内容", action);
		device.app.sendBroadcast(new Intent(CityService.EVENT_PUSH_NOTIFYCATION));
		device.run(100);
		// The tip joins title and content with one space.
		assertEquals("标题 内容", tip(device.visible()));
		device.tap(device.visible().findViewById(R.id.push_tip_content));
		device.run(500);
	}

	/** The tip's title and content, or null when it is not shown. */
	static String tip(Activity activity) {
		// Any tip visibility other than VISIBLE counts as no tip.
		if (activity.findViewById(R.id.push_tip).getVisibility() != View.VISIBLE) {
			return null;
		}
		return ((TextView) activity.findViewById(R.id.push_tip_title)).getText() + " "
				+ ((TextView) activity.findViewById(R.id.push_tip_content)).getText();
	}
}
