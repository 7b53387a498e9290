/*
 * Recommends the app from the More tab's 推荐给好友 menu and checks what each choice sends out. The
 * first test goes through the compose screen. There, posting from an unbound account opens the
 * authorize page first, and the status read back must match the edited text and carry a picture.
 * It then shares to WeChat Moments. The second test binds the Tencent account beforehand and tries
 * four choices in turn. Mail and SMS leave as external intents, WeChat goes to a chat, and Tencent
 * posts with no authorize page. The WeChat request is read from WXAPIFactory.lastReq.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.tc.device.Device;
import com.tc.weibo.WeiboSteps;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.km.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J25: recommending the app from the More tab. */
@RunWith(DeviceRunner.class)
public class RecommendTest {

	@Test
	public void theAppIsRecommendedOnSinaThroughWeiboActivityAndOnWeChatMoments() throws Exception {
		Device device = Device.boot();
		device.home();
		device.tab(4);
		WeiboSteps.tap(device, "推荐给好友");
		device.show("recommend");
		WeiboSteps.tap(device, "新浪微博");
		WeiboActivity weibo = device.waitFor(WeiboActivity.class, 5000);
		device.show("weibo");
		String text = ((EditText) weibo.findViewById(R.id.weibo_activity_content)).getText().toString();
		// The prefilled text carries the share link.
		assertTrue(text.contains("https://www.share-home.example/"));
		// Sending from an unbound account opens the authorize page before anything is posted.
		device.tap(weibo.findViewById(R.id.ys_action_bar_right_btn));
		device.waitFor(YSBindActivity.class, 5000);
		WeiboSteps.authorize(device, "推荐人", true);
		assertTrue(device.waitFor(() -> device.visible() instanceof MoreActivity, 10000));
		JSONObject status = WeiboSteps.statuses(true).getJSONObject(0);
		// The posted text must equal the prefilled text, and a positive pic_size shows an image
		// was attached.
		assertEquals(text, status.getString("text"));
		assertTrue(status.getInt("pic_size") > 0);

		WeiboSteps.tap(device, "推荐给好友");
		WeiboSteps.tap(device, "微信朋友圈");
		// lastReq holds the latest request handed to the WeChat API; WXSceneTimeline means
		// Moments.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("https://www.share-home.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	@Test
	public void mailAndSmsGoToTheirAppsWeChatToAChatAndABoundTencentPostsAtOnce() throws Exception {
		Device device = Device.boot();
		device.home();
		device.tab(4);
		WeiboSteps.bind(device, "TENCENT", "推荐人");
		// The menu is opened again before each of the four choices.
		for (String choice : new String[] { "邮件", "短信", "微信好友", "腾讯微博" }) {
			WeiboSteps.tap(device, "推荐给好友");
			WeiboSteps.tap(device, choice);
		}
		// External intents 0 and 1 come from the mail and SMS choices, in the order they were
		// tapped.
		Intent mail = device.external.get(0), sms = device.external.get(1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("commonres/guides/cover.jpg"));
		// smsto with no recipient leaves the choice of contact to the messaging app.
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertTrue(sms.getStringExtra("sms_body").contains("https://www.share-home.example/"));
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);

		// The Tencent choice opens the compose screen; the account was bound at the start, so
		// sending returns to More without an authorize page.
		WeiboActivity weibo = device.waitFor(WeiboActivity.class, 5000);
		device.tap(weibo.findViewById(R.id.ys_action_bar_right_btn));
		assertTrue(device.waitFor(() -> device.visible() instanceof MoreActivity, 10000));
		assertTrue(WeiboSteps.statuses(false).getJSONObject(0).getString("text").contains("https://www.share-home.example/"));
	}
}
