/*
 * Binds and unbinds the weibo accounts from Settings, which open from More's action-bar button.
 * Tapping an unbound toggle opens the authorize page, and a toast confirms the binding. Tapping a
 * bound toggle asks for confirmation, where cancelling keeps the account and logging out unbinds
 * it. The second test drags the knob across the toggle by hand. After the moves, it compares the
 * toggle's drawing with that of a separate toggle set on.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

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
		SettingActivity setting = openSettings(device);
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
		// Binding also leaves a non-empty token stored by RecordUtil.
		assertFalse(TextUtils.isEmpty(RecordUtil.getTCToken(device.app)));

		device.tap(sina);
		// Cancelling the confirmation keeps both the toggle and the authorization.
		WeiboSteps.tap(device, "取消");
		assertTrue(sina.isChecked() && SinaWeibo.isAuthorised());
		device.tap(sina);
		WeiboSteps.tap(device, "退出登录");
		device.tap(tencent);
		WeiboSteps.tap(device, "退出登录");
		assertFalse(sina.isChecked() || tencent.isChecked() || SinaWeibo.isAuthorised() || TencentWeibo.isAuthorised());
	}

	@Test
	public void aKnobDraggedAcrossFollowsTheFingerAndTurnsTheToggleOnOnce() {
		Device device = Device.boot();
		SettingActivity setting = openSettings(device);
		TCToggleButton sina = (TCToggleButton) setting.findViewById(R.id.setting_sina_toggle);
		// A reference toggle, set on and laid out at the Sina toggle's size, is used only for the
		// pixel comparison and is never attached to the screen.
		TCToggleButton on = new TCToggleButton(setting);
		on.setToggle(true);
		on.layout(0, 0, sina.getWidth(), sina.getHeight());
		// Before the drag, the Sina toggle is off and so draws differently from the reference.
		assertFalse(picture(sina).sameAs(picture(on)));
		// the knob's travel, in four moves, brings it to the far end
		float travel = sina.getWidth() - sina.getHeight(), y = sina.getHeight() / 2f;
		// The knob travels width minus height; for 120 by 40 that is 80, so the moves go from x 1
		// to 21, 41, 61 and 81.
		touch(sina, MotionEvent.ACTION_DOWN, 1, y);
		for (int i = 1; i <= 4; i++) {
			touch(sina, MotionEvent.ACTION_MOVE, 1 + travel * i / 4, y);
		}
		// Before the finger lifts, the toggle already draws as on, so the knob has followed the
		// moves.
		assertTrue(picture(sina).sameAs(picture(on)));
		// Lifting at the far end turns the toggle on, which opens the authorize page.
		touch(sina, MotionEvent.ACTION_UP, 1 + travel, y);
		device.waitFor(YSBindActivity.class, 5000);
		assertTrue(sina.isChecked());
	}

	/** From More's action-bar button. */
	private static SettingActivity openSettings(Device device) {
		device.home();
		device.tab(4);
		device.tap(device.visible().findViewById(R.id.ys_action_bar_right_btn));
		return device.waitFor(SettingActivity.class, 5000);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0, and the event goes straight to the
		// view's dispatch.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static Bitmap picture(View view) {
		// Draws the view into a bitmap of its own size; Bitmap.sameAs then compares configuration
		// and pixels.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
