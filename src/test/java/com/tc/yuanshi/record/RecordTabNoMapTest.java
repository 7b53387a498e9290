/*
 * Runs the shared record-and-detail flow with an album photo against the detail screen without a
 * map, then checks that the map area is absent.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.tc.device.Device;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class RecordTabNoMapTest {

	@Test
	public void aRecordWithAnAlbumPhotoShowsInTheNoMapTab2AndItsDetail() throws Exception {
		Device device = Device.boot();
		Activity detail = RecordSteps.recordAndDetail(device, false, RecordItemNoMapActivity.class);
		// `findViewById` gives null when no view has this id, which is what shows the map area is
		// not in the layout.
		assertNull(detail.findViewById(R.id.record_item_layout_map_layout));
	}
}
