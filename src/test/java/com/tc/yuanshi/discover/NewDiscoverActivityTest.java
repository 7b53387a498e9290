/*
 * Checks the Discover tab built from city 11's guides.xml: the header, the album pager and the
 * grouped rows. It also checks which rows open a guide, and that a rebuild happens after
 * CITY_DATA_CHANGED. home() boots and keeps the Discover activity and its list. rows() and
 * tapRow() read and click through the list adapter from position 1 on. guide() tells whether a
 * guide page is showing by looking for a WebView.
 */
package com.tc.yuanshi.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.km.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J4: the Discover tab, built from the current city's guides.xml. */
@RunWith(DeviceRunner.class)
public class NewDiscoverActivityTest {

	private Device device;
	private NewDiscoverActivity discover;
	private ListView list;

	private void home() {
		device = Device.boot();
		device.home();
		discover = (NewDiscoverActivity) device.visible();
		list = (ListView) discover.findViewById(R.id.new_discover_list);
	}

	private String text(int id) {
		return ((TextView) discover.findViewById(id)).getText().toString();
	}

	/** The guide rows under the album, each title followed by ">" when the row shows the arrow of a link. */
	private String rows() {
		// Position 0 is the album, so it is skipped. A group row without an arrow adds "城市漫步 ",
		// and a linked guide adds "翠湖半日> ".
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.new_discover_list_item_title)).getText()).append(
					row.findViewById(R.id.new_discover_list_item_arrow).getVisibility() == View.VISIBLE ? "> " : " ");
		}
		return sb.toString().trim();
	}

	/**
	 * Clicks the first row with this title, if any, then reports whatever guide page shows after
	 * 300 ms.
	 */
	private String tapRow(String title) {
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.new_discover_list_item_title)).getText().toString())) {
				list.performItemClick(row, i, 0);
				device.run(300);
				break;
			}
		}
		return guide();
	}

	/** The title of the guide page showing, null when none shows. */
	private String guide() {
		TextView title = (TextView) device.visible().findViewById(R.id.ys_action_bar_title);
		// Only guide pages hold the webview, so its absence means no guide is showing.
		return device.visible().findViewById(R.id.webview) == null ? null : title.getText().toString();
	}

	@Test
	public void discoverShowsTheCityAlbumAndGroupedGuidesAndATappedPictureOpensItsGuide() {
		home();
		assertEquals("昆明", text(R.id.discover_activity_head_txt_cityname));
		assertTrue(text(R.id.discover_activity_head_temperature).endsWith("℃"));
		assertEquals("城市漫步 翠湖半日> 西山滇池一日> 美食地图>", rows());
		ViewPager pager = (ViewPager) discover.findViewById(R.id.new_discover_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("翠湖半日", text(R.id.new_discover_album_title));
		pager.setCurrentItem(1);
		device.run(300);
		assertEquals("西山滇池一日", text(R.id.new_discover_album_title));
		assertEquals("在山崖上凿出的石道，可望滇池。", text(R.id.new_discover_album_summary));
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The child whose left edge equals the scroll offset is the page currently shown, here
			// item 1.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				device.tap(pager.getChildAt(i));
			}
		}
		device.run(300);
		assertEquals("西山滇池一日", guide());
	}

	@Test
	public void aNormalGroupRowOpensNothingWhileGuideAndLinkGroupRowsOpenTheirGuide() {
		home();
		device.tapItem(list, 0);
		assertSame("the album's header opens nothing", discover, device.visible());
		assertEquals(null, tapRow("城市漫步"));
		assertSame(discover, device.visible());
		// The link row 美食地图 opens a guide page titled 昆明美食.
		assertEquals("昆明美食", tapRow("美食地图"));
		device.back();
		device.run(300);
		assertEquals("翠湖半日", tapRow("翠湖半日"));
	}

	@Test
	public void cityDataChangedRebuildsTheListFlatWhenTheGuidesHaveNoGroupsAndTheAlbumWithFewerPictures() throws Exception {
		home();
		File guides = new File(YSUtil.YS_ROOT + "11/guides.xml");
		String xml = new String(Files.readAllBytes(guides.toPath()), StandardCharsets.UTF_8);
		// Removes every group element and the opening tag of the item with guide_id 2, then writes
		// the file back.
		Files.write(guides.toPath(), xml.replaceAll("<group[^>]*>[^<]*</group>", "").replaceAll("<item guide_id=\"2\"[^>]*>", "")
				.getBytes(StandardCharsets.UTF_8));
		device.app.sendBroadcast(new Intent("CITY_DATA_CHANGED"));
		// Without groups every row is a guide with an arrow, and the former link row now shows as
		// 昆明美食.
		assertTrue(device.waitFor(() -> rows().equals("翠湖半日> 西山滇池一日> 昆明美食>"), 5000));
		ViewPager pager = (ViewPager) discover.findViewById(R.id.new_discover_viewpager);
		// The album shrinks from two pictures to one, and the pager holds a single child.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, pager.getChildCount());
		assertEquals("昆明美食", tapRow("昆明美食"));
	}
}
