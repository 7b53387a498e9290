/*
 * Checks the exit confirmation raised by Back on a tab root. Back on the dialog and its negative
 * button leave the tabs running. The positive button ends every activity and stops the weather and
 * city services. That positive-button path lives in exit, so ExitNoMapTest reuses it after its own
 * Back press.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tc.device.Device;
import com.tc.device.DeviceServices;
import com.tc.weather.WeatherService;
import com.tc.yuanshi.activity.TabsActivity;
import com.tc.yuanshi.city.CityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;

/** J28: Back on a tab root asks; OK closes the app and stops its services. */
@RunWith(DeviceRunner.class)
public class ExitTest {

	@Test
	public void backOnDiscoverAsksAndOnlyOkClosesTheAppAndStopsItsServices() {
		Device device = Device.boot();
		device.home();
		device.back();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
		// Back pressed on the dialog itself must not dismiss it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		device.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(dialog.isShowing());
		assertTrue(device.top() instanceof TabsActivity);

		device.back();
		exit(device);
	}

	/** Taps OK on the exit dialog and checks that the app and its services are gone. */
	static void exit(Device device) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		device.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// Gives the app 300 ms of device time to finish its activities and stop both services
		// before the checks.
		device.run(300);
		assertNull(device.top());
		assertNull(DeviceServices.running(WeatherService.class));
		assertNull(DeviceServices.running(CityService.class));
	}
}
