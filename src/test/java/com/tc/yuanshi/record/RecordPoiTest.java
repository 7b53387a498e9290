/*
 * Opens one Kunming site as a POI screen and drives its sign-in and share buttons through the
 * record screen. The tests share one `device`, which `poi()` boots, and the helpers use it.
 * `action()` checks that the button's counter starts at "0", taps it and checks the record
 * screen's pre-filled title and text. Each test then sends. It checks the last status-bar ticker,
 * and `counted()` checks the button's counter and label on the still-open POI screen. The sign-in
 * test also reads what `RecordUtil` stored, and the share test reads the last WeChat request.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.device.DeviceStatusBar;
import com.tc.yuanshi.activity.PoiActivity;
import com.tc.yuanshi.km.R;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J15 and J16 from a POI: the sign-in and the share, and their counters on the POI. */
@RunWith(DeviceRunner.class)
public class RecordPoiTest {

	/**
	 * Expected second visible text of the record screen opened from this POI; the share test also
	 * requires the WeChat message to begin with it.
	 */
	private static final String TEXT = "我在昆明的翠湖公园。分享自城市指南：https://www.share-home.example/";

	/**
	 * Set anew by each `poi()` call, so a test must call `poi()` before `action()` or `counted()`.
	 */
	private Device device;

	/** The Green Lake park, opened as the guide list opens a POI. */
	private PoiActivity poi() {
		device = Device.boot();
		device.home();
		// The type "Site" and id 1101 given here come back as "Site_1101_" from `getSignedPOIInfo`
		// in the sign-in test.
		PoiActivity poi = device.start(PoiActivity.class, new Intent().putExtra("poi_id", 1101).putExtra("poi_type", "Site")
				.putExtra("has_home", false).putExtra("city_name", "昆明"));
		device.run(1500);
		return poi;
	}

	private RecordMainActivity action(PoiActivity poi, String action, String title) {
		// The buttons are told apart by view tag ("sign" or "share") within the POI action layout,
		// not by id.
		View view = poi.findViewById(R.id.poi_action_layout).findViewWithTag(action);
		assertEquals("0", ((TextView) view.findViewById(R.id.type_count_text)).getText().toString());
		device.tap(view);
		RecordMainActivity main = device.waitFor(RecordMainActivity.class, 3000);
		List<String> texts = RecordSteps.texts(main.getWindow().getDecorView());
		// `texts()` collects visible, non-empty texts depth-first, so index 0 is the title and
		// index 1 the share text only in this layout's order.
		assertEquals(title, texts.get(0));
		assertEquals(TEXT, texts.get(1));
		return main;
	}

	private void counted(PoiActivity poi, String action, String label) {
		View view = poi.findViewById(R.id.poi_action_layout).findViewWithTag(action);
		// After one send the counter reads "1", and the label switches to its done form, such as
		// "已签到" for "sign".
		assertEquals("1", ((TextView) view.findViewById(R.id.type_count_text)).getText().toString());
		assertEquals(label, ((TextView) view.findViewById(R.id.type_text)).getText().toString());
	}

	@Test
	public void aSignInIsPostedWithTheLocationAndCountedOnThePoi() {
		PoiActivity poi = poi();
		RecordMainActivity main = action(poi, "sign", "签到");
		// The location fix is taken before sending, since the stored record's latitude is compared
		// with `Device.LAT` below.
		device.fix();
		RecordSteps.send(device, main);
		// Only the newest ticker is checked, since other tickers may come before it; an empty
		// ticker list makes `get(-1)` throw.
		assertEquals("签到发送成功", DeviceStatusBar.tickers().get(DeviceStatusBar.tickers().size() - 1));
		counted(poi, "sign", "已签到");
		assertEquals("Site_1101_", RecordUtil.getSignedPOIInfo(device.app));
		// Id 1 is read as this sign-in, the only record this test writes.
		RecordData sign = RecordUtil.getRecordById(device.app, 1);
		assertEquals(Device.LAT, sign.la, 1e-4);
		assertEquals("昆明", sign.cityName);
	}

	@Test
	public void aShareWithNoTargetAsksForOneAndGoesToWeChat() {
		PoiActivity poi = poi();
		RecordMainActivity main = action(poi, "share", "分享");
		device.tap(main.findViewById(R.id.record_main_weixin_timeline));
		RecordSteps.right(device, main);
		// With the timeline chosen but no target, sending shows a dialog whose first text is
		// `weibo_then_share` instead of closing the screen.
		assertEquals(main.getString(R.string.weibo_then_share),
				RecordSteps.texts(RecordSteps.dialog().getWindow().getDecorView()).get(0));
		// Item 2 of that action sheet is the choice that proceeds to WeChat; `send()` is not used
		// here, because it expects the `first_record_info` dialog instead.
		RecordSteps.sheet(device, 2);
		// The record screen must close first, and 1500 ms more lets the post finish before the
		// ticker and counter are read.
		device.waitFor(() -> main.isDestroyed(), 3000);
		device.run(1500);
		assertEquals("分享发送成功", DeviceStatusBar.tickers().get(DeviceStatusBar.tickers().size() - 1));
		counted(poi, "share", "已分享");
		// The cast fails unless the last request handed to the WeChat API is a
		// `SendMessageToWX.Req`.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		// Only the start is checked, so text appended after `TEXT` is allowed.
		assertTrue(((WXTextObject) req.message.mediaObject).text.startsWith(TEXT));
	}
}
