/*
 * Covers the first launch through CompanyActivity. With storage and network, it unpacks city 11's
 * data, makes 11 the default city and opens five tabs on Discover. With storage unmounted, it
 * toasts, finishes and drops its location listener. With no network and an unreadable cached city
 * list, it shows a dialog that leads to the system settings.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.discover.NewDiscoverActivity;
import com.tc.yuanshi.km.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1: the first start, and the two ways it can stop. */
@RunWith(DeviceRunner.class)
public class CompanyActivityTest {

	@Test
	public void theFirstStartUnzipsCity11MakesItTheCityAndOpensFiveTabsOnDiscover() {
		Device device = Device.boot();
		TabsActivity tabs = device.home();
		YSApplication app = (YSApplication) device.app;
		assertTrue(new File(app.getDBPath("11")).exists());
		assertEquals("11", CityDownloadUtil.getDefaultCityId(app));
		assertEquals(5, tabs.getTabHost().getTabWidget().getTabCount());
		NewDiscoverActivity discover = (NewDiscoverActivity) device.visible();
		assertEquals("昆明", ((TextView) discover.findViewById(R.id.discover_activity_head_txt_cityname)).getText());
	}

	@Test
	public void withoutStorageItSaysSoAndCloses() {
		Device device = Device.boot().storage(Environment.MEDIA_UNMOUNTED);
		CompanyActivity company = device.launch(CompanyActivity.class);
		// The wait's result is ignored; the isFinishing assertion below does the check.
		device.waitFor(company::isFinishing, 10000);
		assertEquals(device.app.getString(R.string.media_unmounted), ShadowToast.getTextOfLatestToast());
		assertTrue(company.isFinishing());
		LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue("no fix came, yet its listener goes",
				device.waitFor(() -> shadowOf(lm).getRequestLocationUpdateListeners().isEmpty(), 5000));
	}

	@Test
	public void whenTheCityListCanBeHadNeitherFromTheServerNorOnTheDeviceItLeadsToTheSettings() throws Exception {
		Device device = Device.boot().network(false);
		File ys = new File(((YSApplication) device.app).getYSRootPath());
		ys.mkdirs();
		// The cached list stops after its first key, so it cannot be parsed, and with the network
		// off no list can be had.
		Files.write(new File(ys, "cityguidelist_1").toPath(), "{\"cityguidelist\":".getBytes());
		device.launch(CompanyActivity.class);
		// Waits up to 20 seconds for a showing dialog whose text offers the go-to-settings action.
		device.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& device.describe().contains(device.app.getString(R.string.goto_setting)), 20000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(device.describe(), device.describe().contains(device.app.getString(R.string.first_bad_net_info)));
		// button1 is the dialog's positive button; the intent it fires is recorded in
		// device.external.
		device.tap(dialog.findViewById(android.R.id.button1));
		assertEquals(android.provider.Settings.ACTION_SETTINGS, device.external.get(0).getAction());
	}
}
