package com.tc;

import com.tc.device.Device;
import com.tc.yuanshi.activity.CompanyActivity;
import com.tc.yuanshi.activity.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/**
 * The start command (README): the launcher started on the device, then a walk through the app, each
 * screen printed and saved as a screenshot in target/screens/.
 */
@RunWith(DeviceRunner.class)
public class Start {

	@Test
	public void walk() {
		Device device = Device.boot();
		device.launch(CompanyActivity.class);
		device.show("company");
		// The company screen goes on to the tabs by itself; the first run also unzips city 11,
		// hence 30 s.
		device.waitFor(TabsActivity.class, 30000);
		device.run(1000);
		device.show("discover");
		// The city walk comes first: Discover then waits for its list to be rebuilt for the new
		// city.
		CityWalk.walk(device);
		DiscoverWalk.walk(device);
		GuideWalk.walk(device);
	}
}
