/*
 * Opens the compose screen directly for the Sina account with a short text and an image path, then
 * tries to post twice. A refused authorization must leave the screen in front and the account
 * unbound. An emptied text, even after a granted authorization, must keep the screen open and post
 * nothing.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.EditText;

import com.tc.device.Device;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.WeiboSteps;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** WeiboActivity's rules (J25): an unbound account is bound first, and nothing is posted on a failure. */
@RunWith(DeviceRunner.class)
public class WeiboActivityTest {

	@Test
	public void aRefusedBindOrAnEmptyTextLeavesTheScreenOpenWithNothingPosted() throws Exception {
		Device device = Device.boot();
		SinaWeibo.createInstance(device.app);
		TencentWeibo.createInstance(device.app);
		WeiboActivity weibo = device.start(WeiboActivity.class,
				new Intent().putExtra("type", "sina").putExtra("content", "推荐").putExtra("image_path", "/nowhere.jpg"));
		device.tap(weibo.findViewById(R.id.ys_action_bar_right_btn));
		device.waitFor(YSBindActivity.class, 5000);
		// The false argument refuses the authorization on the authorize page.
		WeiboSteps.authorize(device, "空白者", false);
		assertSame(weibo, device.visible());
		assertFalse(SinaWeibo.isAuthorised());

		((EditText) weibo.findViewById(R.id.weibo_activity_content)).setText("");
		device.tap(weibo.findViewById(R.id.ys_action_bar_right_btn));
		device.waitFor(YSBindActivity.class, 5000);
		WeiboSteps.authorize(device, "空白者", true);
		// Two seconds of running let any posting attempt finish before the checks.
		device.run(2000);
		assertSame(weibo, device.visible());
		assertFalse(weibo.isFinishing());
		// No status may have been posted for the empty text.
		assertEquals(0, WeiboSteps.statuses(true).length());
	}
}
