package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.tc.device.Device;
import com.tc.view.TCToggleButton;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.WeiboSteps;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowToast;

/** J21b: binding and unbinding the weibo accounts from Settings. */
@RunWith(DeviceRunner.class)
public class SettingActivityTest {

	@Test
	public void bothAccountsBindOnTheirAuthorizePagesAndUnbindOnConfirmation() throws Exception {
		Device device = Device.boot();
		device.home();
		device.tab(4);
		device.tap(device.visible().findViewById(R.id.ys_action_bar_right_btn));
		SettingActivity setting = device.waitFor(SettingActivity.class, 5000);
		TCToggleButton sina = (TCToggleButton) setting.findViewById(R.id.setting_sina_toggle);
		TCToggleButton tencent = (TCToggleButton) setting.findViewById(R.id.setting_tencent_toggle);

		device.tap(sina);
		device.waitFor(YSBindActivity.class, 5000);
		WeiboSteps.authorize(device, "设置者", true);
		assertEquals("新浪微博绑定成功", ShadowToast.getTextOfLatestToast());
		device.tap(tencent);
		device.waitFor(YSBindActivity.class, 5000);
		WeiboSteps.authorize(device, "设置者", true);
		assertEquals("腾讯微博绑定成功", ShadowToast.getTextOfLatestToast());
		device.show("setting-bound");
		assertTrue(sina.isChecked() && tencent.isChecked() && SinaWeibo.isAuthorised() && TencentWeibo.isAuthorised());
		assertFalse(TextUtils.isEmpty(RecordUtil.getTCToken(device.app)));

		device.tap(sina);
		WeiboSteps.tap(device, "取消");
		assertTrue(sina.isChecked() && SinaWeibo.isAuthorised());
		device.tap(sina);
		WeiboSteps.tap(device, "退出登录");
		device.tap(tencent);
		WeiboSteps.tap(device, "退出登录");
		assertFalse(sina.isChecked() || tencent.isChecked() || SinaWeibo.isAuthorised() || TencentWeibo.isAuthorised());
	}
}
