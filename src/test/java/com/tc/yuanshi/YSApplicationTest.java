/*
 * Checks that the application object made from the manifest has its map engine, can index the
 * offline map without throwing, and that its weiXin helper reports support.
 */
package com.tc.yuanshi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(DeviceRunner.class)
public class YSApplicationTest {

	@Test
	public void theManifestApplicationStartsWithItsMapEngineAndWeChat() {
		YSApplication app = (YSApplication) RuntimeEnvironment.getApplication();
		assertNotNull(app.getOsmandApp());
		app.indexOsmMap();
		assertTrue(app.weiXin.isWeiXinInstalledOrSupport(app, false));
	}
}
