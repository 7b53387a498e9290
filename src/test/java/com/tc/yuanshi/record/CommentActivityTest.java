/*
 * Tests the comment screen and offers its steps as static helpers to other tests in the package:
 * takePhoto answers the latest camera intent, write goes through the text editor, choose taps an
 * item of the latest dialog, and failedAfter waits for the send-failed toast. The tests cover a
 * full send from the comment list through the listed, liked comment and its enlarged photo. They
 * also cover refusal of empty and over-long text, the anonymous prompt at counts 0 and 4, failure
 * when no anonymous token was fetched at start, replacing and deleting the photo, and the share
 * toggles.
 */
package com.tc.yuanshi.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.device.DeviceStatusBar;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.YSComment;
import com.tc.yuanshi.activity.CommentListActivity;
import com.tc.yuanshi.activity.CommentListActivityTest;
import com.tc.yuanshi.activity.PoiActivity;
import com.tc.yuanshi.km.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(DeviceRunner.class)
public class CommentActivityTest {

	/** The device's camera: saves a picture where the app asked and answers RESULT_OK. */
	static void takePhoto(Device device, Activity activity) throws IOException {
		// device.external records the intents the app sent outside itself; the camera's is taken
		// as the latest, so takePhoto must follow the camera tap directly.
		Intent camera = device.external.get(device.external.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The JPEG goes to the Uri the app put in EXTRA_OUTPUT, because the result handed back
		// carries no data intent.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 640×480 picture in a fixed blue is what later checks rely on, e.g. the enlarged
		// photo's width of 640.
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(40, 120, 200));
		try (OutputStream out = device.app.getContentResolver().openOutputStream(output)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// receiveResult answers the camera request with RESULT_OK; turn(20) then advances the
		// device so the app can load and show the picture.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		device.turn(20);
	}

	/** Types the text in RecordEditActivity, opened by tapping the comment's text, and saves it. */
	static void write(Device device, CommentActivity comment, String text) {
		// Tapping the text opens RecordEditActivity; after saving with the right button, the
		// comment screen is waited for again so callers can tap it at once.
		device.tap(comment.findViewById(R.id.comment_edit_text));
		RecordEditActivity edit = device.waitFor(RecordEditActivity.class, 5000);
		((EditText) edit.findViewById(R.id.record_edit_content)).setText(text);
		device.tap(edit.findViewById(R.id.ys_action_bar_right_btn));
		device.waitFor(CommentActivity.class, 5000);
	}

	static void choose(Device device, int item) {
		// The item is found by an Integer tag equal to the int given, in the latest dialog, so
		// that dialog must be the one just raised.
		device.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(item));
	}

	/** The comment screen as CommentListActivity opens it, started on its own. */
	static CommentActivity start(Device device) {
		// Gives the screen POI id 1101, type Site and a title as its extras.
		return device.start(CommentActivity.class, new Intent().putExtra(CommentActivity.COMMENT_POI_ID, 1101)
				.putExtra(CommentActivity.COMMENT_POI_TYPE, "Site").putExtra("title", "翠湖公园"));
	}

	static void send(Device device, CommentActivity comment) {
		device.tap(comment.findViewById(R.id.ys_action_bar_right_btn));
	}

	static boolean shows(Device device, Activity activity, int string) {
		// Matches the resource string against the whole described screen; the tests use it to spot
		// the prompts and warnings a send raises.
		return device.describe().contains(activity.getString(string));
	}

	/** Whether the comment screen's send-failed toast comes next after the toasts already shown. */
	static boolean failedAfter(Device device, CommentActivity comment, int toasts) {
		// The expected text is do_failed formatted with the comment_list string.
		String failed = comment.getString(R.string.do_failed, comment.getString(R.string.comment_list));
		// Exactly one new toast is required since the count passed in, and the latest must carry
		// that text; e.g. with toasts = 3 the fourth toast has to be the failure.
		return device.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1 && ((TextView) ShadowToast
				.getLatestToast().getView().findViewById(R.id.text)).getText().toString().equals(failed), 10000);
	}

	@Test
	public void aCommentWithAPhotoIsSentListedLikedAndItsPhotoOpened() throws IOException {
		Device device = Device.boot();
		// openComments reaches a POI's comment list, whose right action button opens the comment
		// screen.
		CommentListActivity list = CommentListActivityTest.openComments(device);
		device.tap(list.findViewById(R.id.ys_action_bar_right_btn));
		CommentActivity comment = device.waitFor(CommentActivity.class, 5000);
		write(device, comment, "湖边很美[微笑]");
		// The camera area sends the capture intent that takePhoto answers, after which the picture
		// view shows.
		device.tap(comment.findViewById(R.id.comment_pic_pick_area_camera));
		takePhoto(device, comment);
		assertEquals(View.VISIBLE, comment.findViewById(R.id.comment_pic).getVisibility());
		device.show("comment-written");

		// The first send raises the first_record_info prompt; choosing its item 1 lets the send go
		// on and return to the list.
		send(device, comment);
		assertTrue(shows(device, comment, R.string.first_record_info));
		choose(device, 1);
		device.waitFor(CommentListActivity.class, 10000);
		ListView rows = CommentListActivityTest.rows(list);
		// The list reloads, and the new comment must be at position 0 with its content, emoticon
		// code included, exactly as typed.
		assertTrue(device.waitFor(() -> rows.getCount() > 0
				&& "湖边很美[微笑]".equals(((YSComment) rows.getItemAtPosition(0)).content), 10000));
		device.show("comment-listed");

		View row = CommentListActivityTest.row(device, rows, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image_layout).getVisibility());
		// A like raises the row's count to 1; the row is fetched again after the tap rather than
		// reusing the old view.
		device.tap(row.findViewById(R.id.like_layout));
		assertEquals("1", ((TextView) CommentListActivityTest.row(device, rows, 0).findViewById(R.id.text_like))
				.getText().toString());
		// Tapping the image opens a dialog whose big image must load the full 640-pixel-wide photo
		// within 10 s.
		device.tap(CommentListActivityTest.row(device, rows, 0).findViewById(R.id.image_layout));
		ImageView big = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.big_image);
		assertTrue(device.waitFor(() -> big.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth() == 640, 10000));
		ShadowDialog.getLatestDialog().cancel();

		// Back on the POI, the count title must equal the server's count for the manual source
		// formatted with comment_count_format, and the new text must appear on the page.
		device.back();
		PoiActivity poi = device.waitFor(PoiActivity.class, 5000);
		String count = poi.getString(R.string.comment_count_format, CommentListActivityTest.server(device, "manual").count);
		TextView shown = (TextView) poi.findViewById(R.id.comment_count_layout).findViewById(R.id.title);
		assertTrue(device.waitFor(() -> count.equals(shown.getText().toString()), 10000));
		assertTrue(device.describe(), device.describe().contains("湖边很美"));
	}

	@Test
	public void emptyOrLongTextIsRefusedAndAnonymousSendsArePromptedAtFirstAndEveryFourth() {
		Device device = Device.boot();
		CommentActivity comment = start(device);
		// Sending with no text raises the record_0warnig_title alert.
		send(device, comment);
		assertTrue(shows(device, comment, R.string.record_0warnig_title));
		ShadowDialog.getLatestDialog().dismiss();

		device.tap(comment.findViewById(R.id.comment_edit_text));
		RecordEditActivity edit = device.waitFor(RecordEditActivity.class, 5000);
		((EditText) edit.findViewById(R.id.record_edit_content)).setText(new String(new char[141]).replace('\0', '湖'));
		TextView counter = (TextView) edit.findViewById(R.id.record_edit_bottom_count);
		assertEquals("-1", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());
		device.tap(edit.findViewById(R.id.ys_action_bar_right_btn));
		device.waitFor(CommentActivity.class, 5000);
		// The comment screen then refuses it on send with record_140warnig_title.
		send(device, comment);
		assertTrue(shows(device, comment, R.string.record_140warnig_title));
		ShadowDialog.getLatestDialog().dismiss();

		write(device, comment, "湖边很美");
		// An option count of 4 together with a token the server never issued sets up the repeated
		// prompt and a send that fails.
		RecordUtil.setTCAnonymousOptionCount(comment, 4);
		RecordUtil.setTCAnonymousToken(comment, "never-issued");
		send(device, comment);
		// At count 4 the prompt is three_record_info rather than the first-record one.
		assertTrue(shows(device, comment, R.string.three_record_info));
		Dialog prompt = ShadowDialog.getLatestDialog();
		int toasts = ShadowToast.shownToastCount();
		// Choosing item 1 closes the prompt, the send fails with one toast, and the count
		// afterwards is 1.
		choose(device, 1);
		assertFalse(prompt.isShowing());
		assertTrue(failedAfter(device, comment, toasts));
		assertEquals(1, RecordUtil.getTCAnonymousOptionCount(comment));
		// At count 1 no prompt comes: a ProgressDialog shows and a second toast follows.
		send(device, comment);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(device.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2, 10000));

		// Count 0 brings first_record_info again, and the screen stays open while that prompt
		// waits.
		RecordUtil.setTCAnonymousOptionCount(comment, 0);
		send(device, comment);
		assertTrue(shows(device, comment, R.string.first_record_info));
		assertFalse(comment.isFinishing());
	}

	@Test
	public void withNoAnonymousTokenFetchedAtStartAnAnonymousCommentAndRecordAreRefusedAsFailed() throws IOException {
		Device device = Device.boot();
		// Going home with the network off means no anonymous token is fetched at start; turning
		// the network back on afterwards does not fetch it.
		device.network(false).home();
		device.network(true);
		CommentActivity comment = start(device);
		write(device, comment, "湖边很美");
		int toasts = ShadowToast.shownToastCount();
		// Sending anonymously with item 1 then ends in the send-failed toast.
		send(device, comment);
		choose(device, 1);
		assertTrue(failedAfter(device, comment, toasts));
		device.back();

		// A record written from the record tab fails the same way: the status bar reports it and
		// it is kept as one draft.
		RecordSteps.write(device, RecordSteps.recordTab(device), "翠湖看海鸥", false);
		assertTrue(DeviceStatusBar.tickers().contains("记录发送失败"));
		assertEquals(1, RecordUtil.getDraftCount(device.app));
	}

	@Test
	public void aPhotoIsReplacedFromTheAlbumThenDeleted() throws IOException {
		Device device = Device.boot();
		CommentActivity comment = start(device);
		device.tap(comment.findViewById(R.id.comment_pic_pick_area_camera));
		takePhoto(device, comment);
		ImageView pic = (ImageView) comment.findViewById(R.id.comment_pic);

		// Tapping the photo opens its sheet; item 2 asks for the album with ACTION_GET_CONTENT.
		device.tap(pic);
		choose(device, 2);
		Intent album = device.external.get(device.external.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// A 300×300 green picture is saved in the cache and scanned into the media store to get
		// the content Uri the album returns.
		File picked = new File(device.app.getCacheDir(), "gallery.jpg");
		Bitmap green = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		try (OutputStream out = new FileOutputStream(picked)) {
			green.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri chosen = MediaStore.scanFile(device.app.getContentResolver(), picked);
		shadowOf(comment).receiveResult(album, Activity.RESULT_OK, new Intent().setData(chosen));
		device.turn(20);
		// Pixel (200, 100) must be strongly green and weakly blue, showing the album picture
		// replaced the blue camera one; the margins allow for JPEG loss.
		int shown = ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(200, 100);
		assertTrue(Color.green(shown) > 200 && Color.blue(shown) < 100);

		device.tap(pic);
		// Item 0 deletes: the view hides and the app's own photo file goes, while the picked album
		// file stays.
		choose(device, 0);
		assertEquals(View.GONE, pic.getVisibility());
		assertFalse(new File(RecordUtil.getNextRecordPicName(comment)).exists());
		assertTrue(picked.exists());
	}

	@Test
	public void unboundWeibosOpenBindingAndWeChatToggles() {
		Device device = Device.boot();
		CommentActivity comment = start(device);
		// The arrays pair each toggle with the BIND_TYPE extra the bind screen must receive.
		String[] types = { "SINA", "TENCENT" };
		int[] toggles = { R.id.comment_sina, R.id.comment_tencent };
		// With neither account bound, each toggle opens YSBindActivity, and back returns to the
		// comment screen.
		for (int i = 0; i < 2; i++) {
			device.tap(comment.findViewById(toggles[i]));
			Activity bind = device.waitFor(YSBindActivity.class, 5000);
			assertEquals(types[i], bind.getIntent().getStringExtra("BIND_TYPE"));
			device.back();
			device.waitFor(CommentActivity.class, 5000);
		}
		ImageView weixin = (ImageView) comment.findViewById(R.id.comment_weixin_timeline);
		// The moments toggle starts on, with the blue drawable, and one tap turns it grey.
		assertEquals(R.drawable.weixin_timeline_blue, shadowOf(weixin.getDrawable()).getCreatedFromResId());
		device.tap(weixin);
		assertEquals(R.drawable.weixin_timeline_grey, shadowOf(weixin.getDrawable()).getCreatedFromResId());
	}
}
