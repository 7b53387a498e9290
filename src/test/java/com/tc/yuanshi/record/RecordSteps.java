package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.device.DeviceStatusBar;
import com.tc.yuanshi.km.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the user does on the record screens, and what the camera and the album hand back, shared by
 * the record tests.
 */
final class RecordSteps {

	private RecordSteps() {
	}

	/** The dialog on top, or null. */
	static Dialog dialog() {
		// Walks back from the newest dialog, so a dismissed dialog left on top does not hide an
		// older one still showing.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Taps item i of the action sheet on top. */
	static void sheet(Device device, int i) {
		// Sheet items are found by an Integer tag equal to their index; a missing index finds
		// null.
		device.tap(dialog().getWindow().getDecorView().findViewWithTag(Integer.valueOf(i)));
	}

	/** Tab 2, with its lead page, shown on the first visit, tapped away. */
	static Activity recordTab(Device device) {
		// Asserts the lead page, so this only works while tab 2 has not been visited yet on this
		// device.
		Activity tab = device.tab(2);
		Dialog lead = dialog();
		assertNotNull("lead page", lead);
		// The lead page is dismissed by a tap on the first child of its content.
		device.tap(((ViewGroup) lead.findViewById(android.R.id.content)).getChildAt(0));
		return tab;
	}

	/** The action bar's right button: "record" on tab 2, "send" on the record screen. */
	static void right(Device device, Activity activity) {
		device.tap(activity.findViewById(R.id.ys_action_bar_right_btn));
	}

	/** Types the text in the editor the record screen opens, and confirms it. */
	static void text(Device device, RecordMainActivity main, String text) {
		device.tap(main.findViewById(R.id.record_main_edit_text));
		Activity edit = device.waitFor(RecordEditActivity.class, 3000);
		((EditText) edit.findViewById(R.id.record_edit_content)).setText(text);
		right(device, edit);
		device.waitFor(RecordMainActivity.class, 3000);
	}

	/**
	 * A solid colour, so bigPictures can tell two pictures apart from a single pixel.
	 */
	private static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Takes a photo: the camera writes it where the app asked and answers OK. */
	static void camera(Device device, RecordMainActivity main) throws IOException {
		device.tap(main.findViewById(R.id.record_main_function_pic_touch_area));
		sheet(device, 0);
		// The newest external intent is the request the tap just started.
		Intent capture = device.external.get(device.external.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Written to the path of the output uri, which therefore has to be a file uri.
		FileOutputStream out = new FileOutputStream(output.getPath());
		out.write(jpeg(Color.BLUE));
		out.close();
		// The camera answers with no data intent; the photo is only the file written above.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		device.run(100);
	}

	/** Picks a photo in the album, which answers with its content uri. */
	static void album(Device device, RecordMainActivity main) {
		device.tap(main.findViewById(R.id.record_main_function_pic_touch_area));
		sheet(device, 1);
		Intent pick = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Numbered by the count of external intents, so each pick on the same device gets its own
		// uri.
		Uri photo = Uri.parse("content://media/external/images/media/" + device.external.size());
		shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg(Color.GREEN)));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		device.run(100);
	}

	/** Sends, anonymously when the app asks how, and waits for the screen to close and the post. */
	static void send(Device device, RecordMainActivity main) {
		right(device, main);
		// If the screen is still open after the tap, the app asked how to send; item 1 sends
		// anonymously.
		if (!main.isFinishing()) {
			assertEquals(main.getString(R.string.first_record_info), texts(dialog().getWindow().getDecorView()).get(0));
			sheet(device, 1);
		}
		// Time for the screen to close, then for the post and its tickers.
		device.waitFor(() -> main.isDestroyed(), 3000);
		device.run(1500);
	}

	/** Writes a record from tab 2: text, a photo from the camera or the album, the location, then send. */
	static void write(Device device, Activity tab, String text, boolean camera) throws IOException {
		right(device, tab);
		RecordMainActivity main = device.waitFor(RecordMainActivity.class, 3000);
		// The fix comes before the text and photo so the record carries the location.
		device.fix();
		text(device, main, text);
		if (camera) {
			camera(device, main);
		} else {
			album(device, main);
		}
		send(device, main);
	}

	/**
	 * J17, J18: from the launcher to tab 2, where a record written with a photo shows with its city,
	 * picture and text, and then in its detail screen, which is returned.
	 */
	static Activity recordAndDetail(Device device, boolean camera, Class<? extends Activity> detailClass) throws IOException {
		device.home();
		Activity tab = recordTab(device);
		assertFalse(RecordUtil.getIsFirstComeInTab(device.app));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.record_tab_right_layout_no_record).getVisibility());
		// The count is taken first so the two new tickers are checked at their own positions.
		int tickers = DeviceStatusBar.tickers().size();
		write(device, tab, "翠湖看海鸥", camera);
		assertEquals(Arrays.asList("正在发送…", "记录发送成功"), DeviceStatusBar.tickers().subList(tickers, tickers + 2));

		ListView list = (ListView) tab.findViewById(R.id.record_tab_right_layout_list);
		assertEquals(1, list.getCount());
		View row = list.getChildAt(0);
		assertTrue(texts(row).toString(), texts(row).containsAll(Arrays.asList("昆明", "翠湖看海鸥")));
		assertEquals(View.VISIBLE, row.findViewById(R.id.record_tab_right_item_record_area_pic_area).getVisibility());
		assertNotNull(((ImageView) row.findViewById(R.id.record_tab_right_item_record_area_pic)).getDrawable());

		device.tap(row.findViewById(R.id.record_tab_right_item_record_area));
		Activity detail = device.waitFor(detailClass, 3000);
		assertTrue(texts(detail.getWindow().getDecorView()).contains("翠湖看海鸥"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.record_item_layout_pic_area).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.record_item_layout_location).getVisibility());
		// the picture full screen
		device.tap(detail.findViewById(R.id.record_item_layout_pic_area));
		// The full-screen picture is the first child of the dialog's content.
		assertTrue(((ImageView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		dialog().dismiss();
		return detail;
	}

	/** Two records with a red and a blue picture: the detail's big picture of each, stepping from the newer. */
	static void bigPictures(Device device, Class<? extends Activity> detailClass) throws IOException {
		// The database is set up with the app first, because record2DB is passed null here.
		RecordUtil.initRecordDB(device.app);
		int[] colors = { Color.RED, Color.BLUE };
		for (int color : colors) {
			// Colour ints are negative, e.g. Color.RED gives "-65536.jpg"; the two names differ.
			File pic = new File(device.app.getCacheDir(), color + ".jpg");
			FileOutputStream out = new FileOutputStream(pic);
			out.write(jpeg(color));
			out.close();
			RecordUtil.record2DB(null, "昆明", 25.04f, 102.71f, 0, 0, "", "", "", pic.getPath(), 0, 3, 1);
		}
		device.home();
		ListView list = (ListView) recordTab(device).findViewById(R.id.record_tab_right_layout_list);
		// Row 0 is the newer record, the blue one written second, hence the loop from the end of
		// colors.
		device.tap(list.getChildAt(0).findViewById(R.id.record_tab_right_item_record_area));
		Activity detail = device.waitFor(detailClass, 3000);
		for (int i = colors.length - 1; i >= 0; i--) {
			device.tap(detail.findViewById(R.id.record_item_layout_pic_area));
			ImageView big = (ImageView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
			int pixel = ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(0, 0);
			// Channels are compared rather than exact pixels, since JPEG shifts colours slightly.
			assertEquals(colors[i] == Color.RED, Color.red(pixel) > Color.blue(pixel));
			dialog().dismiss();
			device.tap(detail.findViewById(R.id.record_item_layout_title_next));
		}
	}

	/**
	 * J20, J30: a record written offline is kept as a draft, not listed; back online, the tabs remind
	 * of it when the app starts again; it reopens from the drafts row and sends from there.
	 */
	static void draftSentFromDrafts(Device device) throws IOException {
		device.home();
		Activity tab = recordTab(device);
		// Offline, the send fails and the record is kept as a draft.
		device.network(false);
		write(device, tab, "没发出去的记录", false);
		assertTrue(DeviceStatusBar.tickers().contains("记录发送失败"));
		assertEquals(1, RecordUtil.getDraftCount(device.app));
		// The draft is not listed, so the empty view stays visible.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.record_tab_right_layout_no_record).getVisibility());

		// A restart back online is what brings the reminder ticker about the draft.
		device.network(true).home();
		assertTrue(DeviceStatusBar.tickers().contains("草稿箱中有1条未发送的记录"));
		tab = device.tab(2);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.draft_tip).getVisibility());
		device.tap(tab.findViewById(R.id.ys_action_bar_left_btn));
		device.run(1000);
		tapRow(device, (ListView) tab.findViewById(R.id.record_tab_left_layout_list), "草稿箱");
		RecordDraftActivity drafts = device.waitFor(RecordDraftActivity.class, 3000);
		device.run(300);
		tapRow(device, (ListView) drafts.findViewById(R.id.record_draft_list), "没发出去的记录");
		RecordMainActivity main = device.waitFor(RecordMainActivity.class, 3000);
		assertTrue(texts(main.getWindow().getDecorView()).contains("没发出去的记录"));
		assertNotNull(((ImageView) main.findViewById(R.id.record_main_function_pic)).getDrawable());
		send(device, main);
		assertEquals("记录发送成功", DeviceStatusBar.tickers().get(DeviceStatusBar.tickers().size() - 1));
		// Sending a draft also closes the drafts screen.
		assertTrue(drafts.isDestroyed());
		assertEquals(0, RecordUtil.getDraftCount(device.app));
		ListView list = (ListView) tab.findViewById(R.id.record_tab_right_layout_list);
		assertEquals(1, list.getCount());
		assertTrue(texts(list.getChildAt(0)).contains("没发出去的记录"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.record_tab_right_item_record_area_pic_area).getVisibility());
	}

	/** The texts shown under view, in order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are not collected, so callers' indexes count only non-empty texts.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the row of the list that shows the text. */
	static void tapRow(Device device, ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				// Only rows on screen are searched; the child index is offset by the first visible
				// position to give the adapter position.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				device.turn(20);
				return;
			}
		}
		// Lists the texts on screen when no row matches.
		throw new AssertionError("no row " + text + " in " + texts(list));
	}
}
