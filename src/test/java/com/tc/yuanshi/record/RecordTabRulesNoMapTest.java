/*
 * Drives tab 2 with the detail screen that has no map. Each test seeds the record database
 * directly with `RecordUtil.record2DB` rather than writing records through the UI. The tests then
 * open the tab, dismissing its lead page, and work its list, left panel, detail screen and draft
 * list. Most tests boot into the shared `device` field before calling the helpers. The big-picture
 * test boots its own device and leaves the field unset.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.device.Device;
import com.tc.device.DeviceStatusBar;
import com.tc.yuanshi.km.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** Tab 2 without maps: paging, the left panel and its city filter, deleting records and drafts. */
@RunWith(DeviceRunner.class)
public class RecordTabRulesNoMapTest {

	/**
	 * Must be booted before `records()`, `tab()` or `leftPanel()` is called, since all of them
	 * read it.
	 */
	private Device device;

	/** Records stored as sent ones (or drafts), oldest first. */
	private void records(String city, int draft, String... texts) {
		RecordUtil.initRecordDB(device.app);
		for (String text : texts) {
			RecordUtil.record2DB(null, city, 25.04f, 102.71f, 0, 0, "", text, "", "", draft, 3, 1);
		}
	}

	/**
	 * Goes home first, and `recordTab` asserts that the lead page shows and taps it away.
	 */
	private Activity tab() {
		device.home();
		return RecordSteps.recordTab(device);
	}

	/**
	 * Returns a one-element list holding the detail screen's third visible text, which the tests
	 * compare with the record's text; it depends on the detail layout's text order.
	 */
	private List<String> titleAndText(Activity detail) {
		List<String> texts = RecordSteps.texts(detail.getWindow().getDecorView());
		return texts.subList(2, 3);
	}

	private void leftPanel(Activity tab) {
		device.tap(tab.findViewById(R.id.ys_action_bar_left_btn));
		// Waits 1000 ms so the panel's list is filled before it is read.
		device.run(1000);
	}

	@Test
	public void theListPagesByTwentyAndTheLeftPanelFiltersByCity() {
		device = Device.boot();
		String[] kunming = new String[22];
		for (int i = 0; i < kunming.length; i++) {
			kunming[i] = "昆明" + i;
		}
		// Inserts 22 Kunming and 3 Dali records, 25 in all, more than one page of 20.
		records("昆明", 0, kunming);
		records("大理", 0, "大理0", "大理1", "大理2");
		Activity tab = tab();
		ListView list = (ListView) tab.findViewById(R.id.record_tab_right_layout_list);
		assertEquals(20, list.getCount());
		// Selecting row 19, the last of the first page, loads the remaining 5 rows, giving 25.
		list.setSelection(19);
		device.run(1000);
		assertEquals(25, list.getCount());

		leftPanel(tab);
		ListView left = (ListView) tab.findViewById(R.id.record_tab_left_layout_list);
		// Index 3 of the panel's texts is not checked, so only the labels at 0, 1, 2 and 4 are
		// compared.
		assertEquals(Arrays.asList("我的记录", "草稿箱", "大理", "昆明"), Arrays.asList(RecordSteps.texts(left).get(0),
				RecordSteps.texts(left).get(1), RecordSteps.texts(left).get(2), RecordSteps.texts(left).get(4)));
		RecordSteps.tapRow(device, left, "草稿箱");
		// No draft was stored (every flag is 0), so tapping the drafts row opens no draft screen.
		assertFalse(device.visible() instanceof RecordDraftActivity);
		RecordSteps.tapRow(device, left, "大理");
		device.run(1000);
		// Filtering by Dali leaves its 3 records.
		assertEquals(3, list.getCount());

		// the detail steps through that city only, and not past its ends
		device.tap(list.getChildAt(0).findViewById(R.id.record_tab_right_item_record_area));
		Activity detail = device.waitFor(RecordItemNoMapActivity.class, 3000);
		// Row 0 is the newest Dali record; "pre" stays on it, there being none newer.
		assertEquals(Arrays.asList("大理2"), titleAndText(detail));
		device.tap(detail.findViewById(R.id.record_item_layout_title_pre));
		assertEquals(Arrays.asList("大理2"), titleAndText(detail));
		for (int i = 0; i < 3; i++) {
			device.tap(detail.findViewById(R.id.record_item_layout_title_next));
		}
		// Three "next" taps go from 大理2 to 大理1 to 大理0 and then stay there, so stepping never
		// reaches the Kunming records.
		assertEquals(Arrays.asList("大理0"), titleAndText(detail));
	}

	@Test
	public void deletingInTheDetailShowsTheOlderThenTheNewerRecordThenCloses() {
		device = Device.boot();
		records("昆明", 0, "旧", "中", "新");
		Activity tab = tab();
		ListView list = (ListView) tab.findViewById(R.id.record_tab_right_layout_list);
		// Stored oldest first, the list shows 新, 中, 旧, so row 1 opens "中".
		device.tap(list.getChildAt(1).findViewById(R.id.record_tab_right_item_record_area));
		Activity detail = device.waitFor(RecordItemNoMapActivity.class, 3000);
		// After each delete the screen shows the older record ("中" then "旧"). With no older one
		// left it shows the newer ("新"), and the third delete closes it.
		for (String shown : new String[] { "中", "旧", "新" }) {
			// the share screen left with Back returns to the record shown, though the one opened is deleted
			device.tap(detail.findViewById(R.id.record_item_layout_bottom_share));
			device.waitFor(RecordMainActivity.class, 3000);
			device.back();
			device.waitFor(RecordItemNoMapActivity.class, 3000);
			assertEquals(Arrays.asList(shown), titleAndText(detail));
			device.tap(detail.findViewById(R.id.record_item_layout_bottom_delete));
			// Item 0 of the action sheet confirms the delete.
			RecordSteps.sheet(device, 0);
		}
		device.run(1000);
		assertTrue(detail.isDestroyed());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.record_tab_right_layout_no_record).getVisibility());
	}

	@Test
	public void theBigPictureIsThatOfTheRecordShown() throws Exception {
		// Shares the big-picture steps with `RecordTabTest`, using the no-map detail class.
		RecordSteps.bigPictures(Device.boot(), RecordItemNoMapActivity.class);
	}

	@Test
	public void draftsAreDeletedByALongPressAndTheirListClosesWhenEmpty() {
		device = Device.boot();
		// Two drafts with an empty city; "草稿二", inserted last, is newest and listed first.
		records("", 1, "草稿一", "草稿二");
		// J30: no reminder while the network is down
		device.network(false);
		Activity tab = tab();
		assertFalse(DeviceStatusBar.tickers().toString(), DeviceStatusBar.tickers().contains("草稿箱中有2条未发送的记录"));
		leftPanel(tab);
		RecordSteps.tapRow(device, (ListView) tab.findViewById(R.id.record_tab_left_layout_list), "草稿箱");
		RecordDraftActivity drafts = device.waitFor(RecordDraftActivity.class, 3000);
		device.run(500);
		ListView list = (ListView) drafts.findViewById(R.id.record_draft_list);
		assertEquals(Arrays.asList("草稿二", "草稿一"), Arrays.asList(RecordSteps.texts(list).get(0), RecordSteps.texts(list).get(2)));
		// The long-press listener is called directly on row 0 instead of through a touch.
		AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
		longPress.onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		device.run(100);
		View delete = list.getChildAt(0).findViewById(R.id.record_draft_item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// in delete mode a tap opens nothing, and Back only leaves the mode
		RecordSteps.tapRow(device, list, "草稿二");
		device.back();
		assertTrue(device.visible() == drafts);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.record_draft_item_delete).getVisibility());
		// `left` is the expected draft count after each delete, 1 then 0. Each round re-enters
		// delete mode on the top row before tapping its delete button.
		for (int left = 1; left >= 0; left--) {
			longPress.onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
			device.run(100);
			device.tap(list.getChildAt(0).findViewById(R.id.record_draft_item_delete));
			device.run(500);
			assertEquals(left, RecordUtil.getDraftCount(device.app));
		}
		// The draft screen closes itself once its last draft is deleted.
		assertTrue(drafts.isDestroyed());
	}
}
