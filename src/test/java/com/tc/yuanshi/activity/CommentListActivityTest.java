/*
 * Tests the POI comment list against the comment server: paging by pull, sort tabs, likes and the
 * error views. openComments or start opens the list, and loaded waits for its first rows. rows
 * unwraps the ListView from its pull-to-refresh wrapper, row scrolls a position into view, and
 * pull drags the list with touch events. server asks the server directly for the first page of a
 * sort, giving the totals and ids the list is compared with.
 */
package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tc.device.Device;
import com.tc.yuanshi.CommentListHandler;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.YSComment;
import com.tc.yuanshi.YSCommentList;
import com.tc.yuanshi.km.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(DeviceRunner.class)
public class CommentListActivityTest {

	/** From the launcher to POI Site 1101 (as a guide row opens it), then its comments block. */
	public static CommentListActivity openComments(Device device) {
		device.home();
		// These are the extras a guide row passes; Site 1101 is also the POI that server queries.
		PoiActivity poi = device.start(PoiActivity.class, new Intent().putExtra("poi_id", 1101)
				.putExtra("poi_type", "Site").putExtra("has_home", false).putExtra("city_name", "昆明"));
		Dialog guide = ShadowDialog.getLatestDialog(); // the taxi card's one-time guide
		if (guide != null && guide.isShowing()) {
			guide.dismiss();
		}
		device.tap(poi.findViewById(R.id.comment_layout));
		return loaded(device, device.waitFor(CommentListActivity.class, 5000));
	}

	/** The list as PoiActivity opens it, started on its own. */
	static CommentListActivity start(Device device) {
		return device.start(CommentListActivity.class, new Intent().putExtra("poi_id", 1101)
				.putExtra("poi_type", "Site").putExtra("poi_name", "翠湖公园").putExtra("title", "点评"));
	}

	static CommentListActivity loaded(Device device, CommentListActivity list) {
		// Any row counts as loaded; the first page gets up to 10 seconds.
		assertTrue(device.waitFor(() -> rows(list).getCount() > 0, 10000));
		return list;
	}

	public static ListView rows(CommentListActivity list) {
		// The layout holds a PullToRefreshListView, and the rows live in its refreshable view.
		return ((PullToRefreshListView) list.findViewById(R.id.comment_list)).getRefreshableView();
	}

	/** The first page of Site 1101's comments in that sort, asked of the server as the app asks. */
	public static YSCommentList server(Device device, String sort) {
		YSCommentList page = new YSCommentList();
		page.init((YSApplication) device.app, device.app, "commentlist");
		// The count and comments are read straight after this call returns.
		page.request(sort, "Site", 1101);
		return page;
	}

	/** Scrolls the list to the row and returns it as shown. */
	public static View row(Device device, ListView rows, int position) {
		// After setSelection and a 200 ms run the row is laid out. Children are indexed from the
		// first visible position, so position 12 with first visible 9 is child 3.
		rows.setSelection(position);
		device.run(200);
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	/**
	 * A finger's drag over the list by dy pixels (down when positive), after scrolling to its end;
	 * true when the list showed its pull label (the header, or the footer when pulling up).
	 */
	static boolean pull(Device device, CommentListActivity list, int dy) {
		ListView rows = rows(list);
		// A downward pull scrolls to the first row and an upward one to the last, since a pull
		// starts only at that end of the list.
		row(device, rows, dy > 0 ? 0 : rows.getCount() - 1);
		View view = list.findViewById(R.id.comment_list);
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves 20 ms apart each cover another quarter of dy; for dy = -300 the finger is 75,
		// 150, 225 and 300 pixels up.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 4f, 0));
		}
		ViewGroup pull = (ViewGroup) view;
		// The wrapper's first child is taken as the header and its last as the footer, read while
		// the finger is still down.
		boolean shown = pull.getChildAt(dy > 0 ? 0 : pull.getChildCount() - 1).getVisibility() == View.VISIBLE;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
		// A second of device time lets a refresh started by the release load its page.
		device.run(1000);
		return shown;
	}

	@Test
	public void aPoisCommentsArePagedLikedAndTheirPhotoOpened() {
		Device device = Device.boot();
		CommentListActivity list = openComments(device);
		device.show("comments");
		ListView rows = rows(list);
		int total = server(device, "manual").count;
		// The first page holds 10 rows, and one upward pull loads the rest until the count equals
		// the server's total.
		assertEquals(10, rows.getCount());
		assertTrue(pull(device, list, -300));
		assertTrue(device.waitFor(() -> rows.getCount() == total, 10000));

		int photo = 0;
		while (((YSComment) rows.getItemAtPosition(photo)).img == null) {
			photo++;
		}
		View row = row(device, rows, photo);
		assertEquals("2013-01-05", ((TextView) row.findViewById(R.id.create_time_text)).getText().toString());
		assertEquals("Android客户端", ((TextView) row.findViewById(R.id.source_text)).getText().toString());
		assertEquals(1, ((Spanned) ((TextView) row.findViewById(R.id.context_text)).getText())
				.getSpans(0, 100, ImageSpan.class).length);
		device.tap(row.findViewById(R.id.image_layout));
		Dialog big = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) big.findViewById(R.id.big_image);
		assertTrue(device.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 10000));
		device.show("comment-photo");
		big.cancel();

		YSComment comment = (YSComment) rows.getItemAtPosition(photo);
		int likes = comment.like;
		// The row is looked up again after the tap, and its like text must read one more than the
		// count taken before.
		device.tap(row(device, rows, photo).findViewById(R.id.like_layout));
		View liked = row(device, rows, photo);
		assertEquals(String.valueOf(likes + 1), ((TextView) liked.findViewById(R.id.text_like)).getText().toString());
		assertEquals(list.getString(R.string.like),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		device.show("comment-liked");
	}

	@Test
	public void theLastPageEndsPullingUpAndTabsReloadOnlyWhenChanged() {
		Device device = Device.boot();
		CommentListActivity list = loaded(device, start(device));
		ListView rows = rows(list);
		int total = server(device, "manual").count;
		pull(device, list, -300);
		assertEquals(total, rows.getCount());
		// With every comment loaded, another upward pull shows no footer label.
		assertFalse(pull(device, list, -300));

		// Sort tabs are found by ids 0 and 2. Tapping tab 0 leaves all total rows in place, while
		// the downward pull reloads just the first 10.
		device.tap(list.findViewById(0));
		device.run(1000);
		assertEquals(total, rows.getCount());
		assertTrue(pull(device, list, 300));
		assertTrue(device.waitFor(() -> rows.getCount() == 10, 10000));

		// Tab 2 must reload 10 rows headed by the first comment of the server's "new" sort.
		device.tap(list.findViewById(2));
		assertTrue(device.waitFor(() -> rows.getCount() == 10
				&& ((YSComment) rows.getItemAtPosition(0)).id == server(device, "new").comments.get(0).id, 10000));
	}

	@Test
	public void aLikeIsSentOnceWithAnAnonymousTokenAndRemembered() {
		Device device = Device.boot();
		CommentListActivity list = loaded(device, start(device));
		ListView rows = rows(list);
		YSComment comment = (YSComment) rows.getItemAtPosition(0);
		int likes = server(device, "manual").comments.get(0).like;
		device.tap(row(device, rows, 0).findViewById(R.id.like_layout));
		// The like is checked on the server, where the first comment's count must rise by exactly
		// one.
		assertTrue(device.waitFor(() -> server(device, "manual").comments.get(0).like == likes + 1, 10000));
		assertFalse(row(device, rows, 0).findViewById(R.id.like_layout).isClickable());
		// The liked id is kept locally; after reopening, the row still has an unclickable like
		// button and the raised count.
		assertTrue(new CommentListHandler(device.app).has(comment.id));

		device.back();
		list = loaded(device, start(device));
		View row = row(device, rows(list), 0);
		assertFalse(row.findViewById(R.id.like_layout).isClickable());
		assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.text_like)).getText().toString());
	}

	@Test
	public void aRequestTheServerDoesNotAnswerShowsTheErrorView() {
		// servers(false) stands for a server that does not answer; the next test uses
		// network(false) instead.
		Device device = Device.boot().servers(false);
		CommentListActivity list = start(device);
		View empty = rows(list).getEmptyView();
		TextView title = (TextView) empty.findViewById(R.id.title);
		assertTrue(device.waitFor(() -> list.getString(R.string.comment_error).equals(title.getText().toString()), 10000));
		assertEquals(View.GONE, empty.findViewById(R.id.content).getVisibility());
	}

	@Test
	public void withoutNetworkTheListShowsTheErrorView() {
		Device device = Device.boot().network(false);
		CommentListActivity list = start(device);
		device.run(500);
		assertEquals(0, rows(list).getCount());
		View empty = rows(list).getEmptyView();
		assertEquals(list.getString(R.string.comment_error), ((TextView) empty.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, empty.findViewById(R.id.content).getVisibility());
		assertEquals(R.drawable.fail_big, shadowOf(((ImageView) empty.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}
}
