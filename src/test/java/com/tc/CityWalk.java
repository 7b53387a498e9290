/*
 * Taps the city area in the current screen's head, starts city 12's download from its row's
 * right-hand button, polls until the list's item at position 1 reports isDownloaded, then opens
 * city 12 by its row.
 */
package com.tc;

import com.tc.device.Device;
import com.tc.view.TCListView;
import com.tc.yuanshi.city.CityActivity;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.km.R;

import android.app.Activity;

/** The start command's walk through the city jobs: the city list, a download, the new city opened. */
public class CityWalk {

	public static void walk(Device device) {
		device.tap(device.visible().findViewById(R.id.discover_activity_head_city_area));
		CityActivity cities = device.waitFor(CityActivity.class, 5000);
		device.run(500);
		device.show("cities");
		TCListView list = (TCListView) cities.findViewById(R.id.city_activity_list);
		// row scrolls the matching item into view first, so its child view exists to search.
		device.tap(device.row(list, item -> "12".equals(((CityData) item).id)).findViewById(R.id.city_item_right0_btn));
		device.run(300);
		device.show("downloading");
		device.waitFor(() -> ((CityData) list.getItemAtPosition(1)).isDownloaded(), 30000);
		device.run(600);
		device.show("downloaded");
		device.tapRow(list, item -> "12".equals(((CityData) item).id));
		device.run(1500);
		device.show("city 12");
	}
}
