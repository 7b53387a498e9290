/*
 * With Google Maps absent, downloads Dali from the city list and picks it. It checks that the
 * city's notice appears as a tip, is recorded as seen, and that tapping it opens the no-map guide
 * list. Then it fires a guide notice through NoticesTest.tapNotice and checks that the no-map
 * guide page opens with that guide id.
 */
package com.tc.yuanshi.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.tc.device.Device;
import com.tc.device.DeviceServices;
import com.tc.yuanshi.activity.GuideNoMapActivity;
import com.tc.yuanshi.activity.YSHtmlActivityNoMapLoadData;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J24 on a device without Google Maps: a city choice brings that city's notice; its actions take the no-map screens. */
@RunWith(DeviceRunner.class)
public class NoticesNoMapTest {

	@Test
	public void aCityChoiceBringsTheCitysNoticeAndItsActionsTakeTheNoMapScreens() {
		Device device = Device.boot();
		device.home();
		device.tap(device.visible().findViewById(R.id.discover_activity_head_city_area));
		ListView list = (ListView) device.waitFor(CityActivity.class, 5000).findViewById(R.id.city_activity_list);
		device.run(500);
		int position = 0;
		// A linear search by name; it ends only when a row named 大理 exists.
		while (!"大理".equals(((CityData) list.getItemAtPosition(position)).name)) {
			position++;
		}
		// Child views cover only the visible rows, so the position is shifted by the first visible
		// one.
		View dali = list.getChildAt(position - list.getFirstVisiblePosition());
		// The button's tag is the row's CityData, which the wait below polls for the finished
		// download.
		CityData city = (CityData) dali.findViewById(R.id.city_item_right0_btn).getTag();
		device.tap(dali.findViewById(R.id.city_item_right0_btn));
		assertTrue(device.waitFor(city::isDownloaded, 60000));
		list.performItemClick(dali, position, list.getItemIdAtPosition(position));

		assertTrue(device.describe(), device.waitFor(() -> "古城的客栈 看看古城里的客栈。".equals(NoticesTest.tip(device.visible())), 10000));
		// The id of the notice last seen for city 12 is stored as "4".
		assertEquals("4", CityDownloadUtil.getNotifyInfo(device.app, "12"));
		device.tap(device.visible().findViewById(R.id.push_tip_content));
		device.run(300);
		assertTrue(device.describe(), device.visible() instanceof GuideNoMapActivity);

		device.tab(0);
		NoticesTest.tapNotice(device, DeviceServices.running(CityService.class), "app://guide/1");
		assertEquals("1", device.waitFor(YSHtmlActivityNoMapLoadData.class, 5000).getIntent().getStringExtra("CURRENT_GUIDE_ID"));
	}
}
