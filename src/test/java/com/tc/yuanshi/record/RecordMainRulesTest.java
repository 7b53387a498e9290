/*
 * Tests the record screen's own rules: what send refuses, when the anonymous prompt comes and how
 * it stops, photo handling and the text editor. open starts RecordMainActivity with the extras a
 * POI or tab 2 gives, booting the device on its first call so a test can open the screen several
 * times on one device. alertOnSend reads and closes the alert a send raises; the other steps come
 * from RecordSteps.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.device.DeviceStatusBar;
import com.tc.yuanshi.km.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The checks the record screen makes before it sends, its anonymous prompt, and its text editor. */
@RunWith(DeviceRunner.class)
public class RecordMainRulesTest {

	private Device device;

	/** The record screen as a POI (sign 1, share 2) or tab 2 (record 3) opens it. */
	private RecordMainActivity open(int type, String text) {
		// Only the first call in a test boots; later calls reuse the device, so what one open
		// stored is seen by the next.
		if (device == null) {
			device = Device.boot();
			device.home();
		}
		// Type 3 gets POI id 0 and type "0"; types 1 and 2 get POI 1101 of type Site.
		return device.start(RecordMainActivity.class, new Intent().putExtra(RecordMainActivity.COMMENT_TYPE, type)
				.putExtra(RecordMainActivity.COMMENT_POI_ID, type == 3 ? 0 : 1101)
				.putExtra(RecordMainActivity.COMMENT_POI_TYPE, type == 3 ? "0" : "Site")
				.putExtra(RecordMainActivity.RECORD_CONTENT, text));
	}

	/** The title of the alert a tap on send raises, which is then closed. */
	private String alertOnSend(RecordMainActivity main) {
		RecordSteps.right(device, main);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		alert.dismiss();
		// The title is read from the shadow after dismissing, which still holds it.
		return shadowOf(alert).getTitle().toString();
	}

	private static String repeat(String s, int n) {
		// n NUL characters are each replaced by s, e.g. repeat("好", 3) gives 好好好.
		return new String(new char[n]).replace("\0", s);
	}

	@Test
	public void sendRefusesTooLongOrEmptyTextAndARecordOfNothing() {
		// 141 characters on a sign are too long, empty text on a share is empty, and a record with
		// neither text nor anything else has nothing to record.
		assertEquals("内容过长", alertOnSend(open(1, repeat("好", 141))));
		assertEquals("内容为空", alertOnSend(open(2, "")));
		RecordMainActivity record = open(3, null);
		assertEquals("没有可记录的内容", alertOnSend(record));
		// a record no weibo takes may be longer than 140
		RecordSteps.text(device, record, repeat("好", 150));
		// The send then goes on to the anonymous prompt, whose first text is first_record_info.
		RecordSteps.right(device, record);
		assertEquals(record.getString(R.string.first_record_info),
				RecordSteps.texts(RecordSteps.dialog().getWindow().getDecorView()).get(0));
	}

	@Test
	public void theAnonymousPromptComesFirstAndNotAgainOnceTurnedOff() {
		RecordMainActivity record = open(3, "第一条");
		// Item 3 closes the prompt without finishing the screen.
		RecordSteps.right(device, record);
		RecordSteps.sheet(device, 3);
		assertFalse(record.isFinishing());
		// Item 2 sends and turns the prompt off: the screen is destroyed and the stored option
		// count becomes -1.
		RecordSteps.right(device, record);
		RecordSteps.sheet(device, 2);
		device.waitFor(() -> record.isDestroyed(), 3000);
		device.run(1500);
		assertEquals(-1, RecordUtil.getTCAnonymousOptionCount(device.app));
		// With the count at -1 the next record sends without a prompt and the screen finishes at
		// once.
		RecordMainActivity next = open(3, "第二条");
		RecordSteps.right(device, next);
		assertTrue(next.isFinishing());
		device.run(1500);
		// The first and last success tickers are 2 apart, so both sends succeeded with one other
		// ticker between them.
		assertEquals(2, DeviceStatusBar.tickers().lastIndexOf("记录发送成功") - DeviceStatusBar.tickers().indexOf("记录发送成功"));
	}

	@Test
	public void theRepeatedAnonymousPromptClosesOnItsChoiceAndBackingOutStopsTheLocating() {
		device = Device.boot();
		device.home();
		LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
		// The listener count before opening is the baseline the screen must return to.
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		RecordMainActivity record = open(3, "第五条");
		// Count 4 makes the repeated prompt show.
		RecordUtil.setTCAnonymousOptionCount(device.app, 4);
		RecordSteps.right(device, record);
		Dialog prompt = RecordSteps.dialog();
		assertEquals(record.getString(R.string.three_record_info), RecordSteps.texts(prompt.getWindow().getDecorView()).get(0));
		RecordSteps.sheet(device, 3);
		assertFalse(prompt.isShowing());
		// backed out before any fix came
		device.back();
		// Backing out destroys the screen, and its location listener must be gone, bringing the
		// count back to the baseline.
		assertTrue(device.waitFor(() -> record.isDestroyed(), 3000));
		assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void aNewPhotoIsDeletedFromItsSheetAndThrownAwayOnBack() throws Exception {
		RecordMainActivity record = open(3, null);
		// RecordSteps.camera takes a photo into the next record picture path.
		RecordSteps.camera(device, record);
		File photo = new File(RecordUtil.getNextRecordPicName(device.app));
		assertTrue(photo.exists());
		// Item 0 of the picture's sheet deletes the file and hides the picture.
		device.tap(record.findViewById(R.id.record_main_function_pic_touch_area));
		RecordSteps.sheet(device, 0);
		assertFalse(photo.exists());
		assertEquals(View.GONE, record.findViewById(R.id.record_main_function_pic).getVisibility());
		RecordSteps.camera(device, record);
		assertTrue(photo.exists());
		// Back finishes the screen and deletes the photo taken after the deletion.
		device.back();
		assertTrue(record.isFinishing());
		assertFalse(photo.exists());
	}

	@Test
	public void theEditorCountsDownInRedPast140AndAddsEmoticons() {
		RecordMainActivity record = open(3, null);
		device.tap(record.findViewById(R.id.record_main_edit_text));
		RecordEditActivity edit = device.waitFor(RecordEditActivity.class, 3000);
		((EditText) edit.findViewById(R.id.record_edit_content)).setText(repeat("好", 145));
		TextView count = (TextView) edit.findViewById(R.id.record_edit_bottom_count);
		assertEquals("-5", count.getText().toString());
		assertEquals(Color.RED, count.getCurrentTextColor());
		((EditText) edit.findViewById(R.id.record_edit_content)).setText("开心");
		// The emoticon dialog's item tagged imageSpans[微笑] appends its code [微笑] to the text.
		device.tap(edit.findViewById(R.id.record_edit_bottom_express));
		device.tap(RecordSteps.dialog().getWindow().getDecorView().findViewWithTag("imageSpans[微笑]"));
		assertEquals("开心[微笑]", ((EditText) edit.findViewById(R.id.record_edit_content)).getText().toString());
		// Saving carries the text, code included, back to the record screen.
		RecordSteps.right(device, edit);
		device.waitFor(RecordMainActivity.class, 3000);
		assertEquals("开心[微笑]", ((TextView) record.findViewById(R.id.record_main_edit_text)).getText().toString());
	}
}
