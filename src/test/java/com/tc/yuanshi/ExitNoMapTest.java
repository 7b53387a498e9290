package com.tc.yuanshi;

import static org.junit.Assert.assertTrue;

import com.tc.device.Device;
import com.tc.yuanshi.record.RecordTabNoMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J28 on a device without Google Maps, from the Record tab (YSMainNoMapActivity). */
@RunWith(DeviceRunner.class)
public class ExitNoMapTest {

	@Test
	public void backOnTheRecordTabAsksAndOkClosesTheApp() {
		Device device = Device.boot();
		device.home();
		// On this device tab 2 is the no-map Record screen, and Back there must bring the same
		// exit dialog as Discover.
		assertTrue(device.tab(2) instanceof RecordTabNoMapActivity);
		device.back();
		ExitTest.exit(device);
	}
}
