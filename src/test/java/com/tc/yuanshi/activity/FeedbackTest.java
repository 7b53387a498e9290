package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.yuanshi.YSIssues;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J27: feedback from the More tab, posted to the server, and each of its checks. */
@RunWith(DeviceRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackIsPostedWithTheDevicePrefixAndTheScreenCloses() {
		Device device = Device.boot();
		device.home();
		device.tap(AboutTest.row(device.tab(4), "feedback:"));
		FeedbackActivity feedback = device.waitFor(FeedbackActivity.class, 5000);
		// The send's result is read from the toast it brings.
		assertEquals(feedback.getString(R.string.feedback_send_successful), send(device, feedback, "traveller@mail.example", "地图很好用"));
		assertTrue(device.waitFor(() -> device.visible() instanceof MoreActivity, 5000));
		YSIssues issues = ReflectionHelpers.getField(feedback, "ys_issues");
		assertEquals("traveller@mail.example", issues.parameters.get("email"));
		String issue = (String) issues.parameters.get("issue");
		// The issue text puts model, system version and product before the message, which comes
		// after "  反馈内容:".
		assertTrue(issue, issue.startsWith("机型：" + Build.MODEL + "  系统版本：" + Build.VERSION.RELEASE + "  产品："));
		assertTrue(issue, issue.endsWith("  反馈内容:地图很好用"));
	}

	@Test
	public void aBadEmailAnEmptyMessageARefusalAndNoNetworkEachGiveTheirToast() {
		Device device = Device.boot();
		FeedbackActivity feedback = device.start(FeedbackActivity.class, new Intent().putExtra("title", "意见反馈"));
		// An address without a domain is refused before anything is sent.
		assertEquals(feedback.getString(R.string.feedback_email_error), send(device, feedback, "traveller@", "地图很好用"));
		// An empty email passes, but a message of only spaces is refused.
		assertEquals(feedback.getString(R.string.feedback_error), send(device, feedback, "", "  "));
		// the server refuses what it does not serve
		ReflectionHelpers.<YSIssues>getField(feedback, "ys_issues").url = "https://service.example/commentsvcs/nosuch";
		// The refusal is the server's, as this form passes the local checks.
		assertEquals(feedback.getString(R.string.feedback_send_error), send(device, feedback, "", "地图很好用"));
		device.network(false);
		// With the network off the send gives its own toast.
		assertEquals(feedback.getString(R.string.feedback_net_error), send(device, feedback, "", "地图很好用"));
		// No failure closes the screen; only a successful send does.
		assertFalse(feedback.isFinishing());
	}

	/** Fills in the form, taps "sure" and returns the toast it brings. */
	static String send(Device device, FeedbackActivity feedback, String email, String message) {
		((EditText) feedback.findViewById(R.id.email_edit)).setText(email);
		((EditText) feedback.findViewById(R.id.feedback_edit)).setText(message);
		// Counted before the tap, so an earlier toast with the same text is not taken for this
		// send's.
		int toasts = ShadowToast.shownToastCount();
		device.tap(feedback.findViewById(R.id.ys_action_bar_right_btn));
		assertTrue(device.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000));
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
