/*
 * An Android screen for writing a comment on a place, with an optional photo, posted to the server
 * and optionally forwarded to Sina and Tencent weibo and the WeChat timeline. The place id and
 * type come from the launching intent, and the three forwarding toggles start on, with their icons
 * turning blue only when a toggle is on and the account is authorised or the timeline is
 * supported. The confirm action checks the text length, shows an anonymous-send prompt when no
 * weibo account is logged in, and then runs doComment, which posts in the background and
 * afterwards may show a follow prompt and share to WeChat. Photos come from the camera or the
 * library, go through callFilter to become a 400x200 preview, and the photo file is deleted when
 * the screen is left or destroyed.
 */
package com.tc.yuanshi.record;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.WeiboStatusListener;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.km.R;

public class CommentActivity extends YSBaseActivity implements
		View.OnClickListener {

	/**
	 * The CALL_ values serve both as dialog ids for showDialog and as request codes for
	 * startActivityForResult, so they are kept distinct to avoid clashes in onCreateDialog and
	 * onActivityResult.
	 */
	private static final int CALL_CHOOSE_WEIBO_DIALOG = 17;
	private static final int CALL_BIND_SINA_AND_SEND = 37;
	private static final int CALL_BIND_TENCENT_AND_SEND = 47;
	private static final int CALL_EDIT = 57;
	private static final int CALL_DELETE_PIC_DIALOG = 67;
	private static final int CALL_CAMERA = 77;
	private static final int CALL_LIB = 87;
	private static final int CALL_FILTER = 97;

	/**
	 * Passed as the last argument of RecordJSON.comment.
	 */
	private static final String COMMENT_TYPE_COMMENT = "0";

	/**
	 * Intent extra keys: the id is read as an int that defaults to 0, and the type string is
	 * mapped through RecordUtil.poiType2PoiTypeId.
	 */
	public static final String COMMENT_POI_ID = "COMMENT_POI_ID";
	public static final String COMMENT_POI_TYPE = "COMMENT_POI_TYPE";

	private static final int CALL_FIRST_DIALOG = 7;
	private static final int CALL_THREE_DIALOG = 27;

	/**
	 * Used both to pass the current text to RecordEditActivity and to read the edited text back in
	 * onActivityResult.
	 */
	public static final String RECORD_CONTENT = "RECORD_CONTENT";

	private ImageView comment_tencent;
	private ImageView comment_sina;
	private ImageView comment_weixin_timeline;
	private ImageView comment_pic_pick_area_camera;
	private ImageView comment_pic_pick_area_album;
	private ImageView comment_pic;
	private TextView comment_edit_text;

	/**
	 * Forwarding toggles, all set true in onCreate; a toggle only takes effect when its channel is
	 * also authorised or supported.
	 */
	private boolean sina;
	private boolean tencent;
	private boolean weixinTimeline;
	private ProgressDialog progressDialog;

	/**
	 * Path of the attached photo, where null or empty means no photo; tempRecordPic holds the
	 * camera target until the camera returns RESULT_OK.
	 */
	private String recordPic;
	private String tempRecordPic;
	/**
	 * Preview bitmap, recycled when it is replaced and on destroy, and also sent as bytes with the
	 * WeChat webpage share.
	 */
	private Bitmap thumbNail;

	private int poiId;
	private int poiTypeId;

	private static final int CALL_FOLLOW_TC = 107;
	/**
	 * Filled asynchronously by the hasFollowTC callbacks and stay false until a callback reports
	 * status 0, so they can still be false when a send finishes.
	 */
	private boolean sinaFollow;
	private boolean tencentFollow;
	/**
	 * Persisted follow-prompt counter; once it reaches 4, onCreate skips the follow checks.
	 */
	private int tcFollowCount;

	/**
	 * Records whether the photo came from the camera or the library, so a cancelled filter result
	 * can reopen the same source.
	 */
	private int whoCallFilter;
	// the anonymous prompt shown, the first or the third, which recordOnClickListener closes
	private int recordDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		sinaFollow = false;
		tencentFollow = false;

		// The follow status is looked up only while the stored count is below 4, and only for
		// accounts that are already authorised.
		tcFollowCount = RecordUtil.getFollowTCCount(this);
		if (tcFollowCount < 4) {
			if (SinaWeibo.isAuthorised()) {
				SinaWeibo.hasFollowTC(new WeiboStatusListener() {

					@Override
					public void onWeiboStatus(int weiboStatus, Object data) {

						if (weiboStatus == 0) {
							// Only a zero status carries a Boolean in data; other statuses leave
							// the flag false.
							sinaFollow = (Boolean) data;
						}
					}
				});
			}
			if (TencentWeibo.isAuthorised()) {
				TencentWeibo.hasFollowTC(new WeiboStatusListener() {

					@Override
					public void onWeiboStatus(int weiboStatus, Object data) {

						if (weiboStatus == 0) {
							tencentFollow = (Boolean) data;
						}
					}
				});
			}
		}

		setContentView(R.layout.comment_layout);

		// Non-cancelable progress dialog, shown for the whole background send.
		progressDialog = new ProgressDialog(this, 0);
		progressDialog.setCancelable(false);

		comment_tencent = (ImageView) findViewById(R.id.comment_tencent);
		comment_sina = (ImageView) findViewById(R.id.comment_sina);
		comment_weixin_timeline = (ImageView) findViewById(R.id.comment_weixin_timeline);
		comment_pic_pick_area_camera = (ImageView) findViewById(R.id.comment_pic_pick_area_camera);
		comment_pic_pick_area_album = (ImageView) findViewById(R.id.comment_pic_pick_area_album);
		comment_pic = (ImageView) findViewById(R.id.comment_pic);
		comment_edit_text = (TextView) findViewById(R.id.comment_edit_text);

		poiId = getIntent().getIntExtra(COMMENT_POI_ID, 0);
		poiTypeId = RecordUtil.poiType2PoiTypeId(getIntent().getStringExtra(
				COMMENT_POI_TYPE));

		comment_tencent.setOnClickListener(this);
		comment_sina.setOnClickListener(this);
		comment_weixin_timeline.setOnClickListener(this);
		comment_edit_text.setOnClickListener(this);
		comment_pic_pick_area_camera.setOnClickListener(this);
		comment_pic_pick_area_album.setOnClickListener(this);
		comment_pic.setOnClickListener(this);

		// All channels start on; the icons show the real state after the checks in onResume.
		sina = true;
		tencent = true;
		weixinTimeline = true;

		TCFlurryAgent.onEvent("NewComment");
	}

	/**
	 * Each id is turned into an option dialog through TCUtil.getIOSDialog, using a string array
	 * and a listener that reads the tapped row from its tag; unknown ids go to the superclass.
	 * Managed dialogs are created on the first showDialog for an id and reused after that.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog;
		switch (id) {
		// The first and third prompts share the same options and listener and differ only in
		// title, so recordDialog tells the listener which one to dismiss.
		case CALL_FIRST_DIALOG:

			dialog = TCUtil.getIOSDialog(this,
					getString(R.string.first_record_info), this
							.getResources().getStringArray(
									R.array.record_info_dialog),
					recordOnClickListener);
			break;
		case CALL_CHOOSE_WEIBO_DIALOG:

			dialog = TCUtil.getIOSDialog(this, null, this
					.getResources().getStringArray(
							R.array.choose_weibo_dialog),
					chooseWeiboOnClickListener);
			break;
		case CALL_THREE_DIALOG:

			dialog = TCUtil.getIOSDialog(this,
					getString(R.string.three_record_info), this
							.getResources().getStringArray(
									R.array.record_info_dialog),
					recordOnClickListener);
			break;
		case CALL_DELETE_PIC_DIALOG:
			dialog = TCUtil.getIOSDialog(this, null, this
					.getResources().getStringArray(
							R.array.record_delete_pic_dialog),
					picDeleteOnClickListener);
			break;
		case CALL_FOLLOW_TC:
			dialog = TCUtil.getIOSDialog(this,
					getString(R.string.follow_tc_dialog_title), this
							.getResources().getStringArray(
									R.array.follow_tc_dialog),
					followTCOnClickListener);
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}

	/**
	 * Refreshing here updates the icons after the user comes back from a bind screen that the icon
	 * taps open without expecting a result.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		checkSina();
		checkTencent();
		checkWeixinTimeline();
	}

	/**
	 * Blue only when the toggle is on and the account is authorised; otherwise grey, and the
	 * toggle itself stays unchanged.
	 */
	private void checkSina() {

		if (sina) {

			if (SinaWeibo.isAuthorised()) {

				comment_sina.setImageResource(R.drawable.sina_blue);
			} else {

				comment_sina.setImageResource(R.drawable.sina_grey);
			}
		} else {

			comment_sina.setImageResource(R.drawable.sina_grey);
		}
	}

	private void checkTencent() {

		if (tencent) {

			if (TencentWeibo.isAuthorised()) {

				comment_tencent.setImageResource(R.drawable.tencent_blue);
			} else {

				comment_tencent.setImageResource(R.drawable.tencent_grey);
			}
		} else {

			comment_tencent.setImageResource(R.drawable.tencent_grey);
		}
	}

	/**
	 * Blue only when the timeline check passes and the toggle is on; this check passes false,
	 * while the icon tap passes true.
	 */
	private void checkWeixinTimeline() {

		if (ysApplication.weiXin.isTimeLineSupport(getApplicationContext(),
				false)) {

			if (weixinTimeline) {

				comment_weixin_timeline
						.setImageResource(R.drawable.weixin_timeline_blue);
			} else {

				comment_weixin_timeline
						.setImageResource(R.drawable.weixin_timeline_grey);
			}
		} else {

			comment_weixin_timeline
					.setImageResource(R.drawable.weixin_timeline_grey);
		}
	}

	/**
	 * Returns true if either account is authorised, whatever the toggles say; when it returns
	 * false, both icons are refreshed to grey.
	 */
	private boolean isAnyWeiboLogin() {

		if (SinaWeibo.isAuthorised() || TencentWeibo.isAuthorised()) {

			return true;
		} else {

			checkSina();
			checkTencent();

			return false;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Runs after a successful send too, since finish leads here, so the photo file is removed
		// once the post is done.
		YSBitmapUtil.recycle(thumbNail);
		RecordUtil.deleteRecordPic(recordPic);
	}

	@Override
	protected void initActionBar() {

		// The cross follows the back path, which deletes the photo and reports RESULT_CANCELED.
		setLeftAction(R.drawable.ys_action_bar_cross, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		}, -7, -7, null);

		setRightAction(R.drawable.ys_action_bar_sure,
				R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Empty text and text over 140 characters are both rejected with a
						// warning, so 140 characters is accepted and 141 is not.
						if (comment_edit_text.getText().toString().length() == 0) {

							new AlertDialog.Builder(CommentActivity.this)
									.setCancelable(false)
									.setTitle(R.string.record_0warnig_title)
									.setMessage(R.string.record_0warnig_msg)
									.setPositiveButton(android.R.string.ok,
											null).show();
						} else if (comment_edit_text.getText().toString()
								.length() > 140) {

							new AlertDialog.Builder(CommentActivity.this)
									.setCancelable(false)
									.setTitle(R.string.record_140warnig_title)
									.setMessage(R.string.record_140warnig_msg)
									.setPositiveButton(android.R.string.ok,
											null).show();
						} else if (isAnyWeiboLogin()) {

							// Being logged into at least one weibo skips the anonymous prompt
							// entirely.
							doComment();
						} else {

							// Anonymous sends are counted: 0 shows the first prompt, 1 to 3 send
							// directly and count on, and above 3 the count resets to 0 and the
							// third prompt shows, so the prompt recurs every few anonymous sends.
							int count = RecordUtil
									.getTCAnonymousOptionCount(getApplicationContext());

							if (count == 0) {

								// The assignment records which prompt is open so
								// recordOnClickListener can dismiss it.
								showDialog(recordDialog = CALL_FIRST_DIALOG, null);
							} else if (count > 3) {

								RecordUtil
										.setTCAnonymousOptionCount(
												getApplicationContext(), 0);
								showDialog(recordDialog = CALL_THREE_DIALOG, null);
							} else {

								// The else branch also gets negative counts such as the stored -1,
								// and this guard leaves those unchanged; a count of 3 becomes 4
								// here, so the next anonymous send resets it and prompts.
								if (count > 0) {
									RecordUtil.setTCAnonymousOptionCount(getApplicationContext(), count + 1);
								}
								doComment();
							}
						}
					}
				}, -7, -7, null);
	}

	/**
	 * Must be started from the UI thread: onPreExecute shows the progress dialog, doInBackground
	 * posts, and onPostExecute reports the result, handles the follow prompt and shares to WeChat.
	 */
	private void doComment() {

		new AsyncTask<Void, Void, Void>() {

			// success is 1 after an "OK" reply and 0 otherwise; weixinUrl is the link the server
			// returned, and stays null on failure.
			private int success;
			private String weixinUrl;

			@Override
			protected void onPreExecute() {

				success = 0;
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {

				// Builds the comma-separated channel list: with only Sina and WeChat it is
				// "sina,weixin", with only Sina and Tencent it is "sina,tencent," before trimming,
				// and with none it is empty.
				StringBuilder stringBuilder = new StringBuilder();

				if (sina && SinaWeibo.isAuthorised()) {

					stringBuilder.append("sina");
					stringBuilder.append(",");
				}

				if (tencent && TencentWeibo.isAuthorised()) {

					stringBuilder.append("tencent");
					stringBuilder.append(",");
				}

				if (weixinTimeline
						&& ysApplication.weiXin.isTimeLineSupport(
								getApplicationContext(), false)) {

					stringBuilder.append("weixin");
				}

				String transmit = stringBuilder.toString();

				// A trailing comma is left only when "weixin" was not appended last.
				if (transmit.endsWith(",")) {

					transmit = transmit.substring(0, transmit.length() - 1);
				}

				success = send2Server(transmit);
				if (!TextUtils.isEmpty(recordPic)) {
					TCFlurryAgent.onEvent("CommentAddPhoto");
				}
				// The analytics event fires only when at least one channel was forwarded to.
				if (!TextUtils.isEmpty(transmit)) {
					TCFlurryAgent.onEvent("CommentShareWithSNS");
				}

				return null ;
			}

			private int send2Server(String transmit) {

				// Both weibo tokens and the Tencent openid are passed whether or not those
				// channels are selected; the server reply counts as success only when it is
				// non-null and its first element is "OK", and its second element becomes the
				// WeChat link.
				String[] status = RecordJSON.comment(CommentActivity.this, ""
						+ poiTypeId, "" + poiId, "-1",
						comment_edit_text.getText().toString(), recordPic,
						transmit, SinaWeibo.access_token,
						TencentWeibo.access_token, TencentWeibo.openid, null,
						null, null, null, null, COMMENT_TYPE_COMMENT);
				int result;
				if (status != null && "OK".equals(status[0])) {

					weixinUrl = status[1];
					result = 1;
				} else {

					result = 0;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Void result) {

				progressDialog.dismiss();

				// The caller sees RESULT_OK only after a successful post.
				setResult(1 == success ? RESULT_OK : RESULT_CANCELED);
				if (1 == success) {

					showMyToast(
							R.drawable.success,
							getString(R.string.do_success,
									getString(R.string.comment_list)));

					// Entered when the count is below 4 and Sina is selected and authorised, or
					// when Tencent is selected and authorised.
					if (((tcFollowCount < 4) && ((sina && SinaWeibo
							.isAuthorised())) || (tencent && TencentWeibo
							.isAuthorised()))) {

						 // The count is increased and stored before the check: a first counted
						 // send (0 to 1) or a fourth (3 to 4) shows the follow prompt, while
						 // counts 2 and 3 finish straight away.
						 RecordUtil.setFollowTCCount(CommentActivity.this, ++tcFollowCount);

						if ((tcFollowCount == 1 || tcFollowCount == 4)
								&& !(sinaFollow && tencentFollow)) {

							showDialog(CALL_FOLLOW_TC, null);
						} else {

							finish();
						}

						// When both accounts already follow, storing 4 stops onCreate from
						// checking again.
						if (sinaFollow && tencentFollow) {

							RecordUtil.setFollowTCCount(CommentActivity.this, 4);
							finish();
						}
					} else {

						finish();
					}
				} else {

					// On failure the screen stays open so the user can retry, and the result stays
					// RESULT_CANCELED.
					showMyToast(
							R.drawable.fail,
							getString(R.string.do_failed,
									getString(R.string.comment_list)));
				}

				// The WeChat share runs after both success and failure whenever the toggle is on
				// and the timeline is supported.
				if (weixinTimeline
						&& ysApplication.weiXin.isTimeLineSupport(
								getApplicationContext(), false)) {
					if (!TextUtils.isEmpty(comment_edit_text.getText()
							.toString())
							&& !TextUtils.isEmpty(recordPic)) {
						// The link is empty when the post failed or the server sent none, so the
						// fixed fallback address is shared instead.
						if (TextUtils.isEmpty(weixinUrl)) {

							ysApplication.weiXin
									.shareWebpage2WeiXin(
											comment_edit_text.getText()
													.toString(),
											comment_edit_text.getText()
													.toString(),
											TCUtil.bitmap2Bytes(thumbNail),
											"www.share-home.example", false);
						} else {

							ysApplication.weiXin
									.shareWebpage2WeiXin(
											comment_edit_text.getText()
													.toString(),
											comment_edit_text.getText()
													.toString(),
											TCUtil.bitmap2Bytes(thumbNail),
											weixinUrl, false);
						}
					} else if (!TextUtils.isEmpty(comment_edit_text.getText()
							.toString())) {

						ysApplication.weiXin.shareText2WeiXin(comment_edit_text
								.getText().toString(), false);
					} else if (!TextUtils.isEmpty(recordPic)) {

						ysApplication.weiXin.shareImg2WeiXin(recordPic, false);
					}
				}
			};
		}.execute();
	}

	@Override
	public void onBackPressed() {

		// The photo file is deleted and a cancel is reported before the default back handling
		// finishes the screen.
		RecordUtil.deleteRecordPic(recordPic);
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	// Dialog items carry their position as an Integer tag
	private View.OnClickListener recordOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Row 0 goes to the weibo chooser, rows 1 and 2 send without weibo, and row 3 only
			// closes the prompt.
			switch ((Integer) v.getTag()) {

			case 0:

				// The prompt is dismissed first so the chooser is not stacked on top of it.
				dismissDialog(recordDialog);
				showDialog(CALL_CHOOSE_WEIBO_DIALOG, null);
				break;
			case 1:

				// Choosing anonymous once bumps the counter; the other anonymous choice stores -1,
				// which is neither 0 nor above 3 and is not counted on, so later sends skip the
				// prompt.
				RecordUtil.setTCAnonymousOptionCount(CommentActivity.this,
						RecordUtil.getTCAnonymousOptionCount(
								CommentActivity.this) + 1);
				dismissDialog(recordDialog);
				doComment();
				break;
			case 2:

				RecordUtil.setTCAnonymousOptionCount(CommentActivity.this,
						-1);
				dismissDialog(recordDialog);
				doComment();
				break;
			case 3:

				dismissDialog(recordDialog);
				break;
			}
		}
	};

	private View.OnClickListener chooseWeiboOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch ((Integer) v.getTag()) {

			// Both bind rows start for a result, and onActivityResult sends only if the bind left
			// that account authorised.
			case 0:
				// 新浪
				startActivityForResult(new Intent(CommentActivity.this,
						YSBindActivity.class).putExtra("BIND_TYPE", "SINA"),
						CALL_BIND_SINA_AND_SEND);
				dismissDialog(CALL_CHOOSE_WEIBO_DIALOG);
				break;
			case 1:
				// 腾讯
				startActivityForResult(new Intent(CommentActivity.this,
						YSBindActivity.class).putExtra("BIND_TYPE", "TENCENT"),
						CALL_BIND_TENCENT_AND_SEND);
				dismissDialog(CALL_CHOOSE_WEIBO_DIALOG);
				break;
			case 2:
				// 取消
				dismissDialog(CALL_CHOOSE_WEIBO_DIALOG);
				break;
			}
		}
	};

	private View.OnClickListener picDeleteOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch ((Integer) v.getTag()) {

			// Removing the photo hides the preview, deletes the file, clears the path and recycles
			// the preview bitmap.
			case 0:

				comment_pic.setVisibility(View.GONE);
				RecordUtil.deleteRecordPic(recordPic);
				recordPic = null;
				YSBitmapUtil.recycle(thumbNail);
				dismissDialog(CALL_DELETE_PIC_DIALOG);
				break;
			case 1:

				// The new camera path replaces recordPic only after the camera returns RESULT_OK.
				tempRecordPic = RecordUtil.pickPicFromCamera(
						CommentActivity.this, CALL_CAMERA);
				dismissDialog(CALL_DELETE_PIC_DIALOG);
				break;
			case 2:

				YSBitmapUtil.pickPicFromLib(CommentActivity.this, CALL_LIB);
				dismissDialog(CALL_DELETE_PIC_DIALOG);
				break;
			case 3:

				dismissDialog(CALL_DELETE_PIC_DIALOG);
				break;

			default:
				break;
			}
		}
	};

	private View.OnClickListener followTCOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch ((Integer) v.getTag()) {

			// Row 0 follows on each account not yet known to follow, passing no listener; row 2
			// stores 4 so the prompt never returns.
			case 0:

				if (!sinaFollow) {

					SinaWeibo.followTC(null);
				}
				if (!tencentFollow) {

					TencentWeibo.followTC(null);
				}
				break;
			case 1:

				if (tcFollowCount == 4) {

					RecordUtil.setFollowTCCount(CommentActivity.this, 4);
				}
				break;
			case 2:

				RecordUtil.setFollowTCCount(CommentActivity.this, 4);
				break;
			}

			// Every row closes the prompt and finishes the screen, because the prompt only ever
			// appears after a successful post.
			dismissDialog(CALL_FOLLOW_TC);
			finish();
		}
	};

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// Views are dispatched by id: the text opens RecordEditActivity with the current text, and
		// the weibo icons toggle when the account is authorised or otherwise open its bind screen.
		if (id == R.id.comment_edit_text) {

			startActivityForResult(
					new Intent(this, RecordEditActivity.class).putExtra(
							RECORD_CONTENT, comment_edit_text.getText()
									.toString()), CALL_EDIT);
		} else if (id == R.id.comment_pic_pick_area_camera) {

			tempRecordPic = RecordUtil.pickPicFromCamera(CommentActivity.this,
					CALL_CAMERA);
		} else if (id == R.id.comment_pic_pick_area_album) {

			YSBitmapUtil.pickPicFromLib(CommentActivity.this, CALL_LIB);
		} else if (id == R.id.comment_pic) {

			showDialog(CALL_DELETE_PIC_DIALOG, null);
		} else if (id == R.id.comment_sina) {

			if (SinaWeibo.isAuthorised()) {

				sina = !sina;
			} else {

				startActivity(new Intent(this, YSBindActivity.class).putExtra(
						"BIND_TYPE", "SINA"));
			}

			checkSina();
		} else if (id == R.id.comment_tencent) {

			if (TencentWeibo.isAuthorised()) {

				tencent = !tencent;
			} else {

				startActivity(new Intent(this, YSBindActivity.class).putExtra(
						"BIND_TYPE", "TENCENT"));
			}

			checkTencent();
		} else if (id == R.id.comment_weixin_timeline) {

			// The WeChat toggle flips only when the timeline check passes; otherwise only the icon
			// is refreshed.
			if (ysApplication.weiXin.isTimeLineSupport(getApplicationContext(),
					true)) {

				weixinTimeline = !weixinTimeline;
			}

			checkWeixinTimeline();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case CALL_EDIT:

			if (data != null) {

				String recordContent = data.getStringExtra(RECORD_CONTENT);
				if (recordContent != null) {

					// The returned text goes through TCUtil.txtToImg with a 0.6 factor and the
					// tt_image_spans array before it is shown; a null extra leaves the text as it
					// was.
					comment_edit_text.setText(TCUtil.txtToImg(this, 0.6f,
							getResources().getStringArray(R.array.tt_image_spans),
							recordContent));
				}
			}
			break;
		case CALL_CAMERA:

			// A cancelled camera keeps the earlier photo path, because recordPic takes
			// tempRecordPic only on RESULT_OK.
			if (resultCode == RESULT_OK) {

				recordPic = tempRecordPic;
				whoCallFilter = CALL_CAMERA;
				callFilter();
			}
			break;
		case CALL_LIB:
			if (resultCode == RESULT_OK) {

				// The library photo path is taken from the returned intent data by
				// RecordUtil.getBitmapFromIntent.
				recordPic = RecordUtil.getBitmapFromIntent(this, data);
				whoCallFilter = CALL_LIB;
				callFilter();
			}
			break;
		case CALL_BIND_SINA_AND_SEND:

			// The icon is refreshed and the send happens only if the account is now authorised,
			// whatever the resultCode.
			checkSina();
			if (SinaWeibo.isAuthorised()) {

				doComment();
			}
			break;
		case CALL_BIND_TENCENT_AND_SEND:

			checkTencent();
			if (TencentWeibo.isAuthorised()) {

				doComment();
			}
			break;
		case CALL_FILTER:
			if (RESULT_OK == resultCode) {

				// The new thumbnail is set on the view before the old one is recycled, so the view
				// never draws a recycled bitmap.
				Bitmap previousThumb = thumbNail;
				thumbNail = RecordUtil.getRecordThumbnail(recordPic, 400, 200);
				comment_pic.setImageBitmap(thumbNail);
				comment_pic.setVisibility(View.VISIBLE);
				YSBitmapUtil.recycle(previousThumb);
			} else if (RESULT_CANCELED == resultCode) {

				// On cancel the photo is dropped and the same source, camera or library, is opened
				// again as recorded in whoCallFilter.
				comment_pic.setVisibility(View.VISIBLE);
				RecordUtil.deleteRecordPic(recordPic);
				recordPic = null;

				if (whoCallFilter == CALL_CAMERA) {

					tempRecordPic = RecordUtil.pickPicFromCamera(
							CommentActivity.this, CALL_CAMERA);
				} else if (whoCallFilter == CALL_LIB) {

					YSBitmapUtil.pickPicFromLib(CommentActivity.this, CALL_LIB);
				}
			}
			break;
		}
	}

	/**
	 * Loads the resized photo and centre-crops it to a 400x200 preview with
	 * ThumbnailUtils.extractThumbnail.
	 */
	private void callFilter() {

		Bitmap previousThumb = thumbNail;
		thumbNail = RecordUtil.getRecordResizePic(this, recordPic);
		
		if (thumbNail != null) {

			thumbNail = ThumbnailUtils.extractThumbnail(thumbNail, 400, 200);
			comment_pic.setImageBitmap(thumbNail);
			comment_pic.setVisibility(View.VISIBLE);
			// The old preview is recycled only after the view shows the new one.
			YSBitmapUtil.recycle(previousThumb);
		} else {
			// If loading fails, the previous preview stays in place.
			thumbNail = previousThumb;
		}
	}
}
