/*
 * Checks when the follow prompt appears after a record goes to a bound weibo account. The first
 * test binds through the bind screen, sends one record, follows from the prompt and confirms it
 * with SinaWeibo.hasFollowTC. The second counts finished sends with a receiver of
 * EVENT_DO_RECORD_DONE; the send helper waits for that broadcast and reports whether the prompt
 * came up. Together they show that a failed send is not counted, that the first and fourth
 * successful sends ask, and that never-again stops both prompt and count.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.WeiboSteps;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.km.R;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J22: the prompt to follow the app's official accounts after a record is sent. */
@RunWith(DeviceRunner.class)
public class FollowPromptTest {

	@Test
	public void theFirstRecordSentToWeiboAsksToFollowAndFollowingGoesThroughTheAccount() throws Exception {
		Device device = Device.boot();
		device.home();
		device.tap(device.tab(2).findViewById(R.id.ys_action_bar_right_btn));
		RecordMainActivity main = device.waitFor(RecordMainActivity.class, 5000);
		device.tap(main.findViewById(R.id.record_main_sina));
		device.waitFor(YSBindActivity.class, 5000);
		WeiboSteps.authorize(device, "关注者", true);
		device.tap(main.findViewById(R.id.record_main_edit_text));
		RecordEditActivity edit = device.waitFor(RecordEditActivity.class, 5000);
		((EditText) edit.findViewById(R.id.record_edit_content)).setText("在翠湖看海鸥");
		device.tap(edit.findViewById(R.id.ys_action_bar_right_btn));
		device.waitFor(RecordMainActivity.class, 5000);
		device.tap(main.findViewById(R.id.ys_action_bar_right_btn));
		// The prompt is found by its button text and may take up to 15 s to show.
		assertTrue(device.waitFor(() -> WeiboSteps.dialogShows("立即关注"), 15000));
		device.show("follow-prompt");
		WeiboSteps.tap(device, "立即关注");
		AtomicReference<Object> following = new AtomicReference<Object>();
		// The result comes back through a callback, so it is caught in an AtomicReference and
		// waited for before it must be TRUE.
		SinaWeibo.hasFollowTC((status, result) -> following.set(result));
		device.waitFor(() -> following.get() != null, 5000);
		assertEquals(Boolean.TRUE, following.get());
		// The prompt is gone after the choice.
		assertFalse(WeiboSteps.dialogShows("立即关注"));
	}

	@Test
	public void onlySuccessfulSendsCountAndTheFirstAndFourthAskUntilNever() throws Exception {
		Device device = Device.boot();
		device.home();
		WeiboSteps.bind(device, "TENCENT", "计数者");
		AtomicInteger sent = new AtomicInteger();
		// The done broadcast is awaited for every send, failed ones too, so the receiver tells the
		// helper when a send is over.
		device.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.incrementAndGet();
			}
		}, new IntentFilter(RecordMainActivity.EVENT_DO_RECORD_DONE));

		// The first successful send asks; the later choice dismisses it without stopping future
		// prompts.
		assertTrue(send(device, sent));
		WeiboSteps.tap(device, "以后再说");
		// With the token swapped for an invalid one the send fails and does not ask; once
		// restored, the stored follow count is still 1, so the failure was not counted.
		String token = RecordUtil.getTCToken(device.app);
		RecordUtil.setTCToken(device.app, "expired", "tencent", "计数者");
		assertFalse(send(device, sent));
		RecordUtil.setTCToken(device.app, token, "tencent", "计数者");
		assertEquals(1, RecordUtil.getFollowTCCount(device.app));
		// Successful sends two and three do not ask; the fourth does.
		assertFalse(send(device, sent));
		assertFalse(send(device, sent));
		assertTrue(send(device, sent));
		// After never-again, a further success neither asks nor raises the count past 4.
		WeiboSteps.tap(device, "不再提示");
		assertFalse(send(device, sent));
		assertEquals(4, RecordUtil.getFollowTCCount(device.app));
	}

	/** Writes and sends a record from the Record tab; whether the follow prompt came up. */
	private static boolean send(Device device, AtomicInteger sent) {
		int before = sent.get();
		device.tap(device.tab(2).findViewById(R.id.ys_action_bar_right_btn));
		RecordMainActivity main = device.waitFor(RecordMainActivity.class, 5000);
		((TextView) main.findViewById(R.id.record_main_edit_text)).setText("第" + before + "条");
		device.tap(main.findViewById(R.id.ys_action_bar_right_btn));
		// Waits for the broadcast rather than the screen, since a failed send ends there as well.
		assertTrue(device.waitFor(() -> sent.get() > before, 15000));
		// The extra 300 ms lets a prompt, if any, show before it is checked.
		device.run(300);
		return WeiboSteps.dialogShows("立即关注");
	}
}
