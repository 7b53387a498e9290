/*
 * Drives the friend-tagging screen on a booted device in two tests. The first reaches it from the
 * record screen's friends grid with nothing bound, binds an account through the bind screen, picks
 * two friends and checks they come back to the grid in click order. The second starts the screen
 * directly with both account types bound and checks the filter, the tab switch and the back key.
 * Both wait on the friends helper until the shown list's adapter reports an exact count, because
 * the friends arrive only after the screen is up.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.User;
import com.tc.weibo.WeiboSteps;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J21: tagging weibo friends in a record. */
@RunWith(DeviceRunner.class)
public class AtFriendsActivityTest {

	@Test
	public void friendsOfTheAccountBoundFromThePickerAreTaggedInARecord() throws Exception {
		Device device = Device.boot();
		device.home();
		// Tab 2's action-bar right button opens RecordMainActivity, which is waited for up to 5000
		// ms.
		device.tap(device.tab(2).findViewById(R.id.ys_action_bar_right_btn));
		RecordMainActivity main = device.waitFor(RecordMainActivity.class, 5000);
		GridView grid = (GridView) main.findViewById(R.id.record_main_function_friends_gridview);
		// With no account bound, clicking grid position 0 opens the tagging screen, and the
		// no-bind tip is checked before anything is bound.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AtFriendsActivity at = device.waitFor(AtFriendsActivity.class, 5000);
		assertEquals("您还没有绑定新浪微博", ((TextView) at.findViewById(R.id.at_friends_no_bind_tip)).getText().toString());
		// The bind-now button leads to YSBindActivity, and WeiboSteps.authorize completes it as
		// the given user; after that the tagging screen is expected to list that account's
		// friends.
		device.tap(at.findViewById(R.id.at_friends_no_bind_bind_now));
		device.waitFor(YSBindActivity.class, 5000);
		WeiboSteps.authorize(device, "标记者", true);
		// 24 is the exact friend count expected for this account, and friends throws if it is not
		// reached within 15 s.
		ListView list = friends(device, at, 24);
		// The view for row 23, the last of the 24, is built and its icon must get a BitmapDrawable
		// background within 10 s, so avatars load even for the bottom row.
		assertTrue(device.waitFor(() -> list.getAdapter().getView(23, null, list).findViewById(R.id.friends_item_icon)
				.getBackground() instanceof BitmapDrawable, 10000));
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 0);
		device.show("at-friends");
		// Two picks give 3 children, so the strip holds one view besides the picked friends.
		assertEquals(3, ((ViewGroup) at.findViewById(R.id.at_friends_nll)).getChildCount());
		// Confirming returns to the record screen, whose grid adapter holds the two picks in click
		// order and null at position 2.
		device.tap(at.findViewById(R.id.ys_action_bar_right_btn));
		device.waitFor(RecordMainActivity.class, 5000);
		assertEquals("李雷", ((User) grid.getAdapter().getItem(0)).screen_name);
		assertEquals("王芳", ((User) grid.getAdapter().getItem(1)).screen_name);
		assertNull(grid.getAdapter().getItem(2));
	}

	@Test
	public void theFilterShowsNoMatchOnlyForAListWithFriendsAndBackKeepsTheFormerSelection() throws Exception {
		Device device = Device.boot();
		// Both weibo clients are created on the app before WeiboSteps.bind stores an account of
		// each type.
		SinaWeibo.createInstance(device.app);
		TencentWeibo.createInstance(device.app);
		WeiboSteps.bind(device, "SINA", "筛选者");
		WeiboSteps.bind(device, "TENCENT", "lilei");
		// BACK_USRERS is an empty list, so nothing is preselected and the result on back can be
		// compared with an empty selection.
		AtFriendsActivity at = device.start(AtFriendsActivity.class,
				new Intent().putParcelableArrayListExtra(AtFriendsActivity.BACK_USRERS, new ArrayList<User>()));
		ListView list = friends(device, at, 24);
		View noMatch = at.findViewById(R.id.at_friends_no_match);
		EditText input = (EditText) at.findViewById(R.id.at_friends_input);
		// A one-character filter narrows the 24 friends to exactly one match.
		input.setText("韩");
		assertEquals(1, list.getAdapter().getCount());
		// A filter that matches nothing shows the no-match view while the list has friends.
		input.setText("zzz");
		assertEquals(View.VISIBLE, noMatch.getVisibility());
		// The other account's tab holds 0 friends, and the same unmatched filter then leaves
		// no-match GONE: the hint is only for a list that has friends.
		device.tap(at.findViewById(R.id.at_friends_button_tencent));
		friends(device, at, 0);
		input.setText("zzz");
		assertEquals(View.GONE, noMatch.getVisibility());

		// Back on the first tab with the filter cleared, the friend at position 5 is selected, yet
		// backing out returns the list passed in, which is empty, so this visit's selection is
		// dropped.
		device.tap(at.findViewById(R.id.at_friends_button_sina));
		input.setText("");
		list.performItemClick(null, 5, 0);
		device.back();
		assertEquals(0, shadowOf(at).getResultIntent().getParcelableArrayListExtra(AtFriendsActivity.BACK_USRERS).size());
	}

	/** The friend list of the tab shown, once it holds that many. */
	private static ListView friends(Device device, AtFriendsActivity at, int count) {
		ListView list = (ListView) at.findViewById(R.id.at_friends_list);
		// The adapter may still be null while the friends load, hence the null check before
		// getCount; the count must be equal, so an extra or a missing friend fails.
		if (!device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 15000)) {
			// device.describe() is added to the message so a failure shows the screen's state.
			throw new AssertionError("expected " + count + " friends: " + device.describe());
		}
		return list;
	}
}
