/*
 * Drives the bind screen through WeiboSteps for the SINA and TENCENT types and checks what ends up
 * stored. A refused authorization must give a canceled result and a failure toast naming the type,
 * leaving neither account authorised and no app token. Two successful binds in a row must store a
 * token and zero the follow count on the first bind. The second bind must keep that same token.
 */
package com.tc.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.tc.device.Device;
import com.tc.yuanshi.record.RecordUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowToast;

/** The bind screen's rules (J21b), started as another screen starts it. */
@RunWith(DeviceRunner.class)
public class YSBindActivityTest {

	@Test
	public void aRefusedAuthorizationFailsAndLeavesTheAccountUnbound() throws Exception {
		Device device = Device.boot();
		// Both instances are created before any bind screen starts, because each test ends by
		// asking them whether they are authorised.
		SinaWeibo.createInstance(device.app);
		TencentWeibo.createInstance(device.app);
		for (String type : new String[] { "SINA", "TENCENT" }) {
			YSBindActivity bind = device.start(YSBindActivity.class, new Intent().putExtra(BindActivity.BIND_TYPE, type));
			WeiboSteps.authorize(device, "拒绝者", false);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(bind).getResultCode());
			assertEquals(("SINA".equals(type) ? "新浪微博" : "腾讯微博") + "绑定失败", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(SinaWeibo.isAuthorised() || TencentWeibo.isAuthorised());
		assertTrue(TextUtils.isEmpty(RecordUtil.getTCToken(device.app)));
	}

	@Test
	public void aBindSignsInToTheAppOnlyWithoutATokenAndRestartsTheFollowCount() throws Exception {
		Device device = Device.boot();
		SinaWeibo.createInstance(device.app);
		TencentWeibo.createInstance(device.app);
		// A nonzero starting count makes the first bind's reset to 0 observable.
		RecordUtil.setFollowTCCount(device.app, 4);
		WeiboSteps.bind(device, "SINA", "登录者");
		String token = RecordUtil.getTCToken(device.app);
		assertFalse(TextUtils.isEmpty(token));
		assertEquals(0, RecordUtil.getFollowTCCount(device.app));
		WeiboSteps.bind(device, "TENCENT", "登录者");
		assertTrue(SinaWeibo.isAuthorised() && TencentWeibo.isAuthorised());
		assertEquals(token, RecordUtil.getTCToken(device.app));
	}
}
