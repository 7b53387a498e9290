/*
 * Runs the shared record-and-detail flow with a camera photo against the detail screen that has a
 * map. It then taps the map area and checks that the map screen's latitude and longitude extras
 * match the device's `LAT` and `LON`. It also runs the shared big-picture check on this detail
 * class.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tc.device.Device;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class RecordTabTest {

	@Test
	public void aRecordWithACameraPhotoShowsInTab2AndItsDetailWithItsMap() throws Exception {
		Device device = Device.boot();
		Activity detail = RecordSteps.recordAndDetail(device, true, RecordItemActivity.class);
		device.tap(detail.findViewById(R.id.record_item_layout_map_layout));
		RecordItemMapActivity map = device.waitFor(RecordItemMapActivity.class, 3000);
		assertEquals(Device.LAT, map.getIntent().getFloatExtra(RecordItemMapActivity.LA, 0), 1e-4);
		assertEquals(Device.LON, map.getIntent().getFloatExtra(RecordItemMapActivity.LO, 0), 1e-4);
	}

	@Test
	public void theBigPictureIsThatOfTheRecordShown() throws Exception {
		RecordSteps.bigPictures(Device.boot(), RecordItemActivity.class);
	}
}
