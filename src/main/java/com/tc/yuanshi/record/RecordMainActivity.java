/*
 * Composes one post (a sign, a share or a record) with text, an optional picture, an optional GPS
 * fix with a reverse-geocoded address, and @-mentioned friends, then sends it to the server and to
 * any enabled weibo or WeiXin timeline targets. onCreate loads either a saved draft (by DRAFT_ID)
 * or intent extras, starts locating for sign and record types, and binds CityService, whose
 * instance is later passed to RecordUtil.record2DB. User taps go through onClick, the numbered
 * dialogs built in onCreateDialog, and onActivityResult, and these update shared fields such as
 * recordPic, thumbNail, friends and the sina/tencent/weixinTimeline toggles. The confirm button in
 * initActionBar checks those fields and calls doRecord. doRecord's AsyncTask closes the activity
 * at once, then posts and stores the record in the background, shares it, notifies and broadcasts
 * EVENT_DO_RECORD_DONE.
 */
package com.tc.yuanshi.record;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.User;
import com.tc.weibo.WeiboStatusListener;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.city.CityService.CityServiceBinder;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.ProfileImageGetter.OnProfileImageDoneListner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements OnClickListener so that one onClick method serves the text field, the picture area,
 * the location icon and the three share toggles, switching on the view id.
 */
public class RecordMainActivity extends YSBaseActivity implements OnClickListener {

	/**
	 * Values for commentType, read from the COMMENT_TYPE extra or from a draft's type; they pick
	 * the title, whether locating starts on open, and which checks the confirm button applies.
	 */
	public static final int COMMENT_TYPE_SIGN = 1;
	public static final int COMMENT_TYPE_SHARE = 2;
	public static final int COMMENT_TYPE_RECORD = 3;

	/**
	 * Intent extra keys read in onCreate. COMMENT_TYPE, COMMENT_POI_ID, COMMENT_POI_TYPE and
	 * IS_DRAFT are reused as keys in the EVENT_DO_RECORD_DONE broadcast, where IS_DRAFT carries
	 * the int 0 or 1 instead of the boolean read at start.
	 */
	public static final String COMMENT_TYPE = "COMMENT_TYPE";
	public static final String COMMENT_POI_TYPE = "COMMENT_POI_TYPE";
	public static final String COMMENT_POI_ID = "COMMENT_POI_ID";
	public static final String COMMENT_POI_NAME = "COMMENT_POI_NAME";
	public static final String RECORD_CONTENT = "RECORD_CONTENT";
	public static final String RECORD_PIC = "RECORD_PIC";
	public static final String IS_DRAFT = "IS_DRAFT";
	public static final String DRAFT_ID = "DRAFT_ID";

	/**
	 * Broadcast action sent from onPostExecute after every send attempt, whether it succeeded or
	 * failed.
	 */
	public static final String EVENT_DO_RECORD_DONE = "EVENT_DO_RECORD_DONE";

	private TextView record_main_edit_text;
	private FrameLayout record_main_function_pic_touch_area;
	private ImageView record_main_function_pic;
	private ImageView record_main_function_location;
	private ImageView record_main_sina;
	private ImageView record_main_tencent;
	private ImageView record_main_weixin_timeline;
	private GridView record_main_function_friends_gridview;

	/**
	 * Stays -1 when the COMMENT_TYPE extra is missing, in which case no title branch matches and
	 * title stays null.
	 */
	private int commentType;
	/**
	 * POI type id that RecordUtil.poiType2PoiTypeId maps from the COMMENT_POI_TYPE string, or that
	 * is taken from the draft row.
	 */
	private int pointTypeId;
	private int pointId;
	/**
	 * Filled only from the intent; a draft leaves it null, and it is passed as is to
	 * RecordJSON.comment.
	 */
	private String pointName;
	private String title;
	private boolean isDraft;
	private int draftId;

	/**
	 * Trailer appended to the sent text by send2Server, but only when text plus trailer fit within
	 * 140 characters.
	 */
	private String recordFormat;

	/**
	 * Records whether the current picture came from CALL_CAMERA or CALL_LIB, so that a cancelled
	 * filter step in onActivityResult reopens the same source.
	 */
	private int whoCallFilter;

	/**
	 * Dialog ids for showDialog/onCreateDialog and request codes for
	 * startActivityForResult/onActivityResult; every value here is distinct, so no dialog or
	 * result can fall into another's branch.
	 */
	private static final int CALL_PICK_PIC_DIALOG = 7;
	private static final int CALL_CAMERA = 17;
	private static final int CALL_LIB = 27;
	private static final int CALL_BIND_SINA_AND_SEND = 37;
	private static final int CALL_BIND_TENCENT_AND_SEND = 47;
	private static final int CALL_FRIEND_OPTION_DIALOG = 57;
	private static final int CALL_AT_FRIENDS = 67;
	private static final int CALL_EDIT = 77;
	private static final int CALL_DELETE_PIC_DIALOG = 87;
	private static final int CALL_FIRST_DIALOG = 97;
	private static final int CALL_CHOOSE_WEIBO_DIALOG = 107;
	private static final int CALL_THREE_DIALOG = 117;
	private static final int CALL_FILTER = 137;
	private static final int CALL_DELETE_LOCATION_DIALOG = 127;
	private static final int CALL_CANCEL_SINA_WARNING = 147;
	private static final int CALL_CANCEL_TENCENT_WARNING = 157;
	private static final int CALL_NEED_WEIBO2SHARE = 167;
	private static final int CALL_SET_GPS = 177;

	/**
	 * tempRecordPic holds the path chosen for a camera shot or passed in by a draft or extra.
	 * recordPic is the path that is actually sent, stored and deleted; it is set from
	 * tempRecordPic only after the camera returns RESULT_OK or, at start, through
	 * RecordUtil.pickPicFromFile.
	 */
	private String tempRecordPic;
	private String recordPic;
	private static final int THUMBNAIL_SIZE = 100;
	/**
	 * Static, so a caller can set it before starting the activity, and onCreate then shows a
	 * 100x100 crop of it. Its bytes go into the WeiXin webpage share. It is recycled and nulled
	 * after a send and on back.
	 */
	public static Bitmap thumbNail;

	/**
	 * Resource array that TCUtil.txtToImg uses, at scale 0.7f, to render the text with inline
	 * image spans.
	 */
	private String[] imageSpans;

	private ArrayList<User> friends;
	private FriendsAdapter friendsAdapter;

	private ProgressDialog progressDialog;
	/**
	 * Null until AtFriendsActivity first returns. The adapter only calls it for non-empty cells,
	 * and friends only becomes non-empty in the same result branch that creates it.
	 */
	private ProfileImageGetter profileImageGetter;

	/**
	 * User toggles, all set true in onCreate. A weibo target is used only when its toggle is on
	 * and its account is authorised; the timeline is used only when its toggle is on and it is
	 * supported.
	 */
	private boolean sina;
	private boolean tencent;
	private boolean weixinTimeline;

	/**
	 * Stays null until the bind in onCreate connects; doRecord passes whatever value it holds at
	 * that moment to record2DB.
	 */
	private CityService cityService;

	private LocationManager locationManager;
	private LocationListener locationListener;
	private Geocoder geocoder;

	/**
	 * A pair of 0 for both means "no location". The checks (la != 0 || lo != 0) use it as that
	 * marker, so a real fix at exactly 0,0 would count as none.
	 */
	private float la;
	private float lo;
	private String googleCityName;
	private String address;
	private boolean hasLocation;
	/**
	 * Blocks a second doLocate from a location-icon tap while a request is pending. It is cleared
	 * on a fix, on cancelling the GPS dialog, or when settings return with no provider.
	 */
	private boolean isLocating;
	/** The anonymous prompt on show, CALL_FIRST_DIALOG or CALL_THREE_DIALOG; its choices close it. */
	private int recordDialog;

	/**
	 * Filled asynchronously by the hasFollowTC callbacks. A flag stays false if its callback has
	 * not arrived yet, reports a non-zero code, or is not requested.
	 */
	private boolean sinaFollow;
	private boolean tencentFollow;
	/**
	 * Persisted counter read through RecordUtil. Follow status is queried and the follow prompt is
	 * considered only while it is below 4.
	 */
	private int tcFollowCount;

	private NotificationManager notificationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sinaFollow = false;
		tencentFollow = false;
		// At a count of 4 or more, neither account is queried and both follow flags stay false;
		// onPostExecute's follow block is skipped as well.
		tcFollowCount = RecordUtil.getFollowTCCount(this);
		if (tcFollowCount < 4) {
			if (SinaWeibo.isAuthorised()) {
				SinaWeibo.hasFollowTC(new WeiboStatusListener() {
					@Override
					public void onWeiboStatus(int what, Object data) {
						// Only a zero status code is taken as success, with data unboxed as
						// Boolean; any other code leaves the flag false.
						if (what == 0) {
							sinaFollow = (Boolean) data;
						}
					}
				});
			}
			if (TencentWeibo.isAuthorised()) {
				TencentWeibo.hasFollowTC(new WeiboStatusListener() {
					@Override
					public void onWeiboStatus(int what, Object data) {
						if (what == 0) {
							tencentFollow = (Boolean) data;
						}
					}
				});
			}
		}

		progressDialog = new ProgressDialog(this, 0);
		progressDialog.setCancelable(false);

		// 评论图文混编图片
		imageSpans = getResources().getStringArray(R.array.tt_image_spans);
		// record
		isLocating = false;
		hasLocation = false;
		// draftId is read only for drafts and defaults to -1 when the extra is missing.
		isDraft = getIntent().getBooleanExtra(IS_DRAFT, false);
		if (isDraft) {
			draftId = getIntent().getIntExtra(DRAFT_ID, -1);
		}

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		geocoder = new Geocoder(this);
		locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			// Takes the first non-null fix and unregisters at once, so each request gives a single
			// fix. Coordinates are narrowed to float before being stored.
			public void onLocationChanged(final Location location) {
				if (location != null) {
					locationManager.removeUpdates(this);
					la = (float) location.getLatitude();
					lo = (float) location.getLongitude();
					record_main_function_location.setImageResource(R.drawable.record_locationed);
					hasLocation = true;
					isLocating = false;

					// Reverse geocoding runs off the UI thread and writes googleCityName and
					// address directly. If no address comes back, both keep the values
					// resetLocation gave them (null and ""). On IOException only the city is
					// filled, from RecordUtil.getHardcodeGoogleAdress(la, lo).
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								// Asks for at most one result and uses only the first address.
								List<Address> addrs =
										geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
								if (addrs != null && addrs.size() > 0) {
									Address address = addrs.get(0);
									googleCityName = address.getLocality();
									RecordMainActivity.this.address = RecordUtil.getGoogleAdress(address);
									Log.v("", RecordMainActivity.this.address);
								}
							} catch (IOException e) {
								e.printStackTrace();
								googleCityName = RecordUtil.getHardcodeGoogleAdress(la, lo);
							}
							return null;
						}
					}.execute();
				}
			}
		};

		// 城市
		getApplicationContext().bindService(new Intent(this, CityService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.record_main);

		record_main_edit_text = (TextView) findViewById(R.id.record_main_edit_text);
		record_main_edit_text.setOnClickListener(this);

		record_main_function_pic_touch_area =
				(FrameLayout) findViewById(R.id.record_main_function_pic_touch_area);
		record_main_function_pic = (ImageView) findViewById(R.id.record_main_function_pic);
		record_main_function_pic_touch_area.setOnClickListener(this);

		String recordContent;
		if (isDraft) {
			// A draft restores its type, POI ids, content and picture name from the database row;
			// pointName is not restored.
			RecordData rd = RecordUtil.getRecordById(getApplicationContext(), draftId);
			commentType = rd.type;
			pointTypeId = rd.poiTypeId;
			pointId = rd.poiId;
			recordContent = rd.content;
			tempRecordPic = rd.imageName;
		} else {
			commentType = getIntent().getIntExtra(COMMENT_TYPE, -1);
			pointTypeId = RecordUtil.poiType2PoiTypeId(getIntent().getStringExtra(COMMENT_POI_TYPE));
			pointId = getIntent().getIntExtra(COMMENT_POI_ID, 0);
			pointName = getIntent().getStringExtra(COMMENT_POI_NAME);
			recordContent = getIntent().getStringExtra(RECORD_CONTENT);
			tempRecordPic = getIntent().getStringExtra(RECORD_PIC);
		}
		// title is also used in the failure and success notification tickers.
		if (COMMENT_TYPE_SIGN == commentType) {
			title = getString(R.string.sign);
		} else if (COMMENT_TYPE_SHARE == commentType) {
			title = getString(R.string.share);
		} else if (COMMENT_TYPE_RECORD == commentType) {
			title = getString(R.string.record);
		}
		setTitleText(title);

		// 纪录GPS
		resetLocation();
		// Only sign and record start locating on open; a share starts without a location unless
		// the user taps the location icon.
		if (COMMENT_TYPE_SIGN == commentType || COMMENT_TYPE_RECORD == commentType) {
			doLocate();
		}

		// 纪录CONTENT
		if (!TextUtils.isEmpty(recordContent)) {
			// The stored plain text is shown with image spans; onClick and doRecord read it back
			// through getText().toString().
			record_main_edit_text
					.setText(TCUtil.txtToImg(this, 0.7f, imageSpans, recordContent));
		}

		// 纪录PIC
		if (thumbNail != null) {
			// A preset static thumbNail takes priority over a path. recordPic gets a fresh name
			// from getNextRecordPicName and the preview is a 100x100 crop. Otherwise the draft or
			// extra picture is loaded from tempRecordPic, and its thumbnail replaces thumbNail.
			recordPic = RecordUtil.getNextRecordPicName(getApplicationContext());
			record_main_function_pic.setImageBitmap(
					ThumbnailUtils.extractThumbnail(thumbNail, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
		} else if (!TextUtils.isEmpty(tempRecordPic)) {
			recordPic = RecordUtil.pickPicFromFile(this, tempRecordPic);
			thumbNail = RecordUtil.getRecordThumbnail(recordPic, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			record_main_function_pic.setImageBitmap(thumbNail);
		}

		record_main_function_location = (ImageView) findViewById(R.id.record_main_function_location);
		record_main_function_location.setOnClickListener(this);

		record_main_sina = (ImageView) findViewById(R.id.record_main_sina);
		record_main_sina.setOnClickListener(this);
		record_main_tencent = (ImageView) findViewById(R.id.record_main_tencent);
		record_main_tencent.setOnClickListener(this);
		record_main_weixin_timeline = (ImageView) findViewById(R.id.record_main_weixin_timeline);
		record_main_weixin_timeline.setOnClickListener(this);

		friends = new ArrayList<User>();
		record_main_function_friends_gridview =
				(GridView) findViewById(R.id.record_main_function_friends_gridview);
		friendsAdapter = new FriendsAdapter();
		record_main_function_friends_gridview.setAdapter(friendsAdapter);
		// With no friends picked, a tap opens the picker directly. Otherwise the option dialog
		// offers clear (0), re-pick (1) or cancel (2), as handled in friendOnClickListener.
		record_main_function_friends_gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (friends.size() == 0) {
					startActivityForResult(
							new Intent(RecordMainActivity.this, AtFriendsActivity.class)
									.putParcelableArrayListExtra("BACK_USRERS",
											friends),
							CALL_AT_FRIENDS);
				} else {
					showDialog(CALL_FRIEND_OPTION_DIALOG, null);
				}
			}
		});

		// All three targets start on; onResume's check methods then paint the matching icons.
		sina = true;
		tencent = true;
		weixinTimeline = true;

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Built from the share_name and app_url strings, once per screen.
		recordFormat = getString(R.string.record_format, getString(R.string.share_name),
				getString(R.string.app_url));
	}

	/**
	 * The icon is blue only when the toggle is on and the account is authorised. The toggle can
	 * stay true while unauthorised, so doRecord checks both again.
	 */
	private void checkSina() {
		if (sina) {
			if (SinaWeibo.isAuthorised()) {
				record_main_sina.setImageResource(R.drawable.sina_blue);
			} else {
				record_main_sina.setImageResource(R.drawable.sina_grey);
			}
		} else {
			record_main_sina.setImageResource(R.drawable.sina_grey);
		}
	}

	/**
	 * Same rule as checkSina, for the Tencent toggle and account.
	 */
	private void checkTencent() {
		if (tencent) {
			if (TencentWeibo.isAuthorised()) {
				record_main_tencent.setImageResource(R.drawable.tencent_blue);
			} else {
				record_main_tencent.setImageResource(R.drawable.tencent_grey);
			}
		} else {
			record_main_tencent.setImageResource(R.drawable.tencent_grey);
		}
	}

	/**
	 * Timeline support is checked before the toggle, so an unsupported client always shows grey
	 * whatever weixinTimeline holds.
	 */
	private void checkWeixinTimeline() {
		if (ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), false)) {
			if (weixinTimeline) {
				record_main_weixin_timeline.setImageResource(R.drawable.weixin_timeline_blue);
			} else {
				record_main_weixin_timeline.setImageResource(R.drawable.weixin_timeline_grey);
			}
		} else {
			record_main_weixin_timeline.setImageResource(R.drawable.weixin_timeline_grey);
		}
	}

	@Override
	protected void onPause() {
		// Stops avatar loading when the screen leaves the foreground; the getter exists only after
		// friends were picked.
		if (profileImageGetter != null) {
			profileImageGetter.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repaints on every resume, which picks up an account bound in YSBindActivity after
		// onClick started it without a request code.
		checkSina();
		checkTencent();
		checkWeixinTimeline();
	}

	/**
	 * isLocating is set before the provider check, and resetLocation clears any earlier fix, so a
	 * failed attempt leaves no location. With no provider, a dialog offers the system location
	 * settings (returning to CALL_SET_GPS); cancelling it clears isLocating. Otherwise updates are
	 * requested every 1000 ms with no minimum distance, and the listener removes itself after the
	 * first fix.
	 */
	private void doLocate() {
		isLocating = true;
		resetLocation();

		String provider = TCUtil.getBestProvider(locationManager);
		if (provider == null) {
			new AlertDialog.Builder(this).setTitle(R.string.gps_settings)
					.setMessage(R.string.gps_menu)
					.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(
									new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
									CALL_SET_GPS);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isLocating = false;
						}
					}).show();
		} else {
			locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
		}
	}

	/**
	 * Sets the 0,0 "no location" marker and an empty address rather than null; googleCityName goes
	 * back to null.
	 */
	private void resetLocation() {
		hasLocation = false;
		la = 0;
		lo = 0;
		googleCityName = null;
		address = "";
	}

	/**
	 * onPreExecute runs on the UI thread, posts a "sending" notification and calls finish(), so
	 * the activity closes while the background work still reads its fields and views. isDraftDB is
	 * 0 for a successful send and 1 for a failed one. It stays 0 when send2Server is never called,
	 * which happens for a record with no sharing target.
	 */
	private void doRecord() {
		new AsyncTask<Void, Void, Void>() {
			private int isDraftDB;
			private int notificationId;
			private String weixinUrl;

			@Override
			protected void onPreExecute() {
				isDraftDB = 0;

				Notification noti = new Notification();
				noti.icon = R.drawable.notification_ing;
				noti.tickerText = getString(R.string.send_weibo);
				noti.flags = Notification.FLAG_NO_CLEAR;
				noti.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
				noti.extras.putCharSequence(Notification.EXTRA_TITLE, noti.tickerText);
				// The id is the current time in seconds, cast to int.
				notificationId = (int) (System.currentTimeMillis() / 1000);
				notificationManager.notify(notificationId, noti);
				notificationManager.cancel(notificationId);

				finish();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Builds a comma list of the active targets. For example, sina on and authorised,
				// tencent off, and timeline supported and on gives "sina,weixin". Sina alone first
				// gives "sina,", which is trimmed to "sina"; no targets give "".
				StringBuilder transmitSB = new StringBuilder();
				if (sina && SinaWeibo.isAuthorised()) {
					transmitSB.append("sina");
					transmitSB.append(",");
				}
				if (tencent && TencentWeibo.isAuthorised()) {
					transmitSB.append("tencent");
					transmitSB.append(",");
				}
				if (weixinTimeline && ysApplication.weiXin
						.isTimeLineSupport(getApplicationContext(), false)) {
					transmitSB.append("weixin");
				}
				String transmit = transmitSB.toString();
				if (transmit.endsWith(",")) {
					transmit = transmit.substring(0, transmit.length() - 1);
				}

				// Sign and share are always posted. A record is posted only when a weibo target is
				// active, or when the timeline is active and the post has both text and a picture;
				// otherwise it is stored locally with isDraftDB 0.
				if (COMMENT_TYPE_SIGN == commentType || COMMENT_TYPE_SHARE == commentType) {
					isDraftDB = send2Server(transmit);
				} else {
					if (transmit.contains("sina") || transmit.contains("tencent")
							|| (weixinTimeline && ysApplication.weiXin
							.isTimeLineSupport(getApplicationContext(), false)
							&& !TextUtils.isEmpty(record_main_edit_text.getText().toString()) && !TextUtils
							.isEmpty(recordPic))) {
						isDraftDB = send2Server(transmit);
					}
				}

				// For a draft that now succeeded, the old row is deleted and a fresh record is
				// inserted. For a draft that failed again, the existing row is updated in place
				// instead.
				if (isDraft) {
					if (isDraftDB == 0) {
						RecordUtil.deleteRecordById(getApplicationContext(), draftId);

						RecordUtil.record2DB(cityService, googleCityName, la, lo, pointTypeId, pointId, address,
								record_main_edit_text.getText().toString(), // content
								transmit, recordPic, isDraftDB, commentType, 0);
					} else {
						RecordData rd = RecordUtil.getRecordById(getApplicationContext(), draftId);
						// When a draft already had a picture, a new picture is copied over the
						// draft's file and that file name is reused. When it had none, recordPic
						// keeps its own path.
						if (!TextUtils.isEmpty(recordPic)) {
							if (rd.hasPic()) {
								TCUtil.cpFile(recordPic, rd.imageName);
								recordPic = rd.imageName;
							}
						}

						ContentValues cv = new ContentValues();
						// Column 1 gets the time in seconds, columns 2 and 3 the coordinates, 7
						// the content, 8 the target list, and 9 the picture name ("" when none).
						cv.put(RecordUtil.RECORD_DB_NAMES[1],
								System.currentTimeMillis() / 1000);
						cv.put(RecordUtil.RECORD_DB_NAMES[2], la);
						cv.put(RecordUtil.RECORD_DB_NAMES[3], lo);
						cv.put(RecordUtil.RECORD_DB_NAMES[7],
								record_main_edit_text.getText().toString());
						cv.put(RecordUtil.RECORD_DB_NAMES[8], transmit);
						cv.put(RecordUtil.RECORD_DB_NAMES[9],
								recordPic == null ? "" : recordPic);
						// City (column 0) and address (column 6) are written only when a location
						// is set; otherwise those columns keep their earlier values.
						if (la != 0 || lo != 0) {
							cv.put(RecordUtil.RECORD_DB_NAMES[0], googleCityName);
							cv.put(RecordUtil.RECORD_DB_NAMES[6], address);
						}

						RecordUtil.updateRecordById(getApplicationContext(), draftId, cv);
					}
				} else {
					// A new record is inserted with the isDraftDB flag, so a failed send is stored
					// with 1.
					RecordUtil.record2DB(cityService, googleCityName, la, lo, pointTypeId, pointId, address,
							record_main_edit_text.getText().toString(), transmit, recordPic, isDraftDB, commentType, 0);
				}

				// Analytics events are counted per feature: picture, location, any SNS target, and
				// the number of mentioned friends.
				if (!TextUtils.isEmpty(recordPic)) {
					TCFlurryAgent.onEvent("RecordWithPic");
				}
				if (la != 0 || lo != 0) {
					TCFlurryAgent.onEvent("RecordWithLocation");
				}
				if (!TextUtils.isEmpty(transmit)) {
					TCFlurryAgent.onEvent("RecordShareWithSNS");
				}
				if (friends.size() > 0) {
					TCFlurryAgent.onEvent("Record@Friends", "FriendCount", friends.size() + "");
				}
				return null;
			}

			// Builds one mention string per network: SINA users as "@screen_name ", TENCENT users
			// as "@name ", each with a trailing space; other types are skipped. The trailer is
			// added only if it fits: for example, 120 characters of text and a 25-character
			// trailer make 145, which is over 140, so the text is sent without it. A result whose
			// first element is "OK" returns 0 and keeps result[1] as weixinUrl; a null or any
			// other result returns 1. Coordinates go out as strings, "0.0" when there is no
			// location.
			private int send2Server(String transmit) {
				StringBuilder sinaBuilder = new StringBuilder();
				StringBuilder tencentBuilder = new StringBuilder();
				for (User user : friends) {
					if ("SINA".equals(user.type)) {
						sinaBuilder.append("@" + user.screen_name + " ");
					} else if ("TENCENT".equals(user.type)) {
						tencentBuilder.append("@" + user.name + " ");
					}
				}

				String content = record_main_edit_text.getText().toString();
				if (content.length() + recordFormat.length() <= 140) {
					content += recordFormat;
				}

				String[] result = RecordJSON
						.comment(RecordMainActivity.this, pointTypeId + "", pointId + "", "-1", content, recordPic,
								transmit, SinaWeibo.access_token, TencentWeibo.access_token, TencentWeibo.openid,
								la + "", lo + "", pointName, tencentBuilder.toString(),
								sinaBuilder.toString(), commentType + "");
				int isDraftDB2;
				if (result != null && "OK".equals(result[0])) {
					isDraftDB2 = 0;
					weixinUrl = result[1];
				} else {
					isDraftDB2 = 1;
				}
				return isDraftDB2;
			}

			@Override
			protected void onPostExecute(Void result) {
				setResult(1 == isDraftDB ? RESULT_CANCELED : RESULT_OK);
				// Failure and success each post their own ticker notification, using title in the
				// text; the success branch also counts "RecordSuccessed" for records.
				if (1 == isDraftDB) {
					Notification noti = new Notification();
					noti.icon = R.drawable.ic_launcher;
					noti.tickerText = getString(R.string.do_record_failed, title);
					noti.flags = Notification.FLAG_NO_CLEAR;
					noti.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
					noti.extras.putCharSequence(Notification.EXTRA_TITLE, noti.tickerText);
					notificationId = (int) (System.currentTimeMillis() / 1000);
					notificationManager.notify(notificationId, noti);
					notificationManager.cancel(notificationId);
				} else {
					Notification noti = new Notification();
					noti.icon = R.drawable.notification_done;
					noti.tickerText = getString(R.string.do_success, title);
					noti.flags = Notification.FLAG_NO_CLEAR;
					noti.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
					noti.extras.putCharSequence(Notification.EXTRA_TITLE, noti.tickerText);
					notificationId = (int) (System.currentTimeMillis() / 1000);
					notificationManager.notify(notificationId, noti);
					notificationManager.cancel(notificationId);

					if (COMMENT_TYPE_RECORD == commentType) {
						TCFlurryAgent.onEvent("RecordSuccessed");
					}
				}

				// The timeline share runs whenever the timeline is on and supported, even after a
				// failed server send. Text with a picture is sent as a webpage with the thumbnail
				// bytes, using the server's URL or, if none came back, a fixed fallback. Text
				// alone is shared as text, and a picture alone as an image file.
				if (weixinTimeline && ysApplication.weiXin
						.isTimeLineSupport(getApplicationContext(), false)) {
					if (!TextUtils.isEmpty(record_main_edit_text.getText().toString()) && !TextUtils
							.isEmpty(recordPic)) {
						if (TextUtils.isEmpty(weixinUrl)) {
							ysApplication.weiXin
									.shareWebpage2WeiXin(record_main_edit_text.getText().toString(),
											record_main_edit_text.getText().toString(),
											TCUtil.bitmap2Bytes(thumbNail), "www.share-site.example", false);
						} else {
							ysApplication.weiXin
									.shareWebpage2WeiXin(record_main_edit_text.getText().toString(),
											record_main_edit_text.getText().toString(),
											TCUtil.bitmap2Bytes(thumbNail), weixinUrl, false);
						}
					} else if (!TextUtils
							.isEmpty(record_main_edit_text.getText().toString())) {
						ysApplication.weiXin
								.shareText2WeiXin(record_main_edit_text.getText().toString(),
										false);
					} else if (!TextUtils.isEmpty(recordPic)) {
						ysApplication.weiXin.shareImg2WeiXin(recordPic, false);
					}
				}

				// Runs only after a successful send, while the count is under 4, with at least one
				// weibo target active. The count is increased and saved. For example, 0 becomes 1
				// and the prompt is broadcast unless both follows are known; 2 and 3 pass quietly;
				// at 4 it is broadcast again, and later sends skip the block. When both are
				// already followed, the count is forced to 4.
				if (1 != isDraftDB && tcFollowCount < 4 && (sina && SinaWeibo.isAuthorised() ||
						tencent && TencentWeibo.isAuthorised())) {
					RecordUtil.setFollowTCCount(RecordMainActivity.this, ++tcFollowCount);
					if (tcFollowCount == 1 || tcFollowCount == 4) {
						if (!sinaFollow || !tencentFollow) {
							sendBroadcast(new Intent("EVENT_FOLLOW_TC_DIALOG")
									.putExtra("SHOW_FOLLOW_TC_DIALOG_OR_DISMISS", true)
									.putExtra("IS_TC_SINA_FOLLOW", sinaFollow)
									.putExtra("IS_TC_TENCENT_FOLLOW", tencentFollow)
							);
						}
					}
					if (sinaFollow && tencentFollow) {
						RecordUtil.setFollowTCCount(RecordMainActivity.this, 4);
					}
				}

				// Recycled only after the timeline share has turned it into bytes; moving this
				// earlier would hand a recycled bitmap to bitmap2Bytes.
				YSBitmapUtil.recycle(thumbNail);
				thumbNail = null;
				sendBroadcast(new Intent(EVENT_DO_RECORD_DONE).putExtra(COMMENT_TYPE, commentType)
						.putExtra(COMMENT_POI_ID, pointId).putExtra(COMMENT_POI_TYPE, pointTypeId)
						.putExtra(IS_DRAFT, isDraftDB));
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		// A new post's picture file is deleted on cancel; a draft's picture is kept. The static
		// thumbnail is released in both cases, so the next launch does not pick it up.
		if (!isDraft) {
			RecordUtil.deleteRecordPic(recordPic);
		}
		YSBitmapUtil.recycle(thumbNail);
		thumbNail = null;
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// Opens RecordEditActivity with the current plain text; the edited text comes back under
		// CALL_EDIT.
		if (vid == R.id.record_main_edit_text) {
			startActivityForResult(new Intent(RecordMainActivity.this,
					RecordEditActivity.class).putExtra(RECORD_CONTENT,
					record_main_edit_text.getText().toString()), CALL_EDIT);
		} else if (vid == R.id.record_main_function_pic_touch_area) {
			// With no picture, the pick dialog is shown; with one, the delete/replace dialog.
			if (recordPic == null) {
				showDialog(CALL_PICK_PIC_DIALOG, null);
			} else {
				showDialog(CALL_DELETE_PIC_DIALOG, null);
			}
		} else if (vid == R.id.record_main_function_location) {
			// With a fix, the tap offers to remove it. Without one, it shows a toast and starts
			// locating only if no request is already pending.
			if (hasLocation) {
				showDialog(CALL_DELETE_LOCATION_DIALOG, null);
			} else {
				Toast.makeText(RecordMainActivity.this, R.string.is_locating,
						Toast.LENGTH_SHORT)
						.show();
				if (!isLocating) {
					doLocate();
				}
			}
		} else if (vid == R.id.record_main_sina) {
			// When authorised, switching Sina off while Sina friends are mentioned asks first,
			// because the warning's "yes" removes them; otherwise the toggle simply flips. When
			// unauthorised, the bind screen opens and onResume repaints on return.
			if (SinaWeibo.isAuthorised()) {
				if (sina && isFriendsContainSina()) {
					showDialog(CALL_CANCEL_SINA_WARNING, null);
				} else {
					sina = sina ? false : true;
				}
			} else {
				startActivity(new Intent(this, YSBindActivity.class).putExtra(
						"BIND_TYPE", "SINA"));
			}
			checkSina();
		} else if (vid == R.id.record_main_tencent) {
			if (TencentWeibo.isAuthorised()) {
				if (tencent && isFriendsContainTencent()) {
					showDialog(CALL_CANCEL_TENCENT_WARNING, null);
				} else {
					tencent = tencent ? false : true;
				}
			} else {
				startActivity(new Intent(this, YSBindActivity.class).putExtra(
						"BIND_TYPE", "TENCENT"));
			}
			checkTencent();
		} else if (vid == R.id.record_main_weixin_timeline) {
			// The toggle flips only when the timeline is supported; otherwise only the repaint
			// runs.
			if (ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), true)) {
				weixinTimeline = weixinTimeline ? false : true;
			}
			checkWeixinTimeline();
		}
	}

	/**
	 * Managed dialogs are built once per id and reused; each listener dismisses by the same id.
	 * The option order in each string array must match the tag cases in its listener.
	 * CALL_FIRST_DIALOG and CALL_THREE_DIALOG share one array and one listener and differ only in
	 * their message.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
			case CALL_PICK_PIC_DIALOG:
				dialog = TCUtil.getIOSDialog(this, null,
						getResources().getStringArray(R.array.pic_dialog), picPickOnClickListener);
				break;
			case CALL_FRIEND_OPTION_DIALOG:
				dialog = TCUtil.getIOSDialog(this, null,
						getResources().getStringArray(R.array.friend_option_dialog), friendOnClickListener);
				break;
			case CALL_DELETE_PIC_DIALOG:
				dialog = TCUtil.getIOSDialog(this, null,
						getResources().getStringArray(R.array.record_delete_pic_dialog), picDeleteOnClickListener);
				break;
			case CALL_DELETE_LOCATION_DIALOG:
				dialog = TCUtil.getIOSDialog(this, null,
						getResources().getStringArray(R.array.record_delete_location_dialog),
						locationDeleteOnClickListener);
				break;
			case CALL_FIRST_DIALOG:
				dialog = TCUtil.getIOSDialog(this, getString(R.string.first_record_info),
						getResources().getStringArray(R.array.record_info_dialog), recordOnClickListener);
				break;
			case CALL_CHOOSE_WEIBO_DIALOG:
				dialog = TCUtil.getIOSDialog(this, null,
						getResources().getStringArray(R.array.choose_weibo_dialog), chooseWeiboOnClickListener);
				break;
			case CALL_THREE_DIALOG:
				dialog = TCUtil.getIOSDialog(this, getString(R.string.three_record_info),
						getResources().getStringArray(R.array.record_info_dialog), recordOnClickListener);
				break;
			case CALL_CANCEL_SINA_WARNING:
				dialog = TCUtil.getIOSDialog(this, getString(R.string.cancel_will_delete),
						getResources().getStringArray(R.array.yes_or_no_dialog), cancelSinaWarnningOnClickListener);
				break;
			case CALL_CANCEL_TENCENT_WARNING:
				dialog = TCUtil.getIOSDialog(this, getString(R.string.cancel_will_delete),
						getResources().getStringArray(R.array.yes_or_no_dialog), cancelTencentWarnningOnClickListener);
				break;
			case CALL_NEED_WEIBO2SHARE:
				dialog = TCUtil.getIOSDialog(this, getString(R.string.weibo_then_share),
						getResources().getStringArray(R.array.need_weibo4share_dialog), needWeibo2ShareOnClickListener);
				break;
			default:
				dialog = super.onCreateDialog(id, args);
				break;
		}
		return dialog;
	}

	/**
	 * Relies on each option view's tag being its Integer position in pic_dialog: 0 is the camera,
	 * whose output path is kept in tempRecordPic for the result; 1 is the library; 2 is cancel.
	 */
	private OnClickListener picPickOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					tempRecordPic = RecordUtil.pickPicFromCamera(RecordMainActivity.this, CALL_CAMERA);
					dismissDialog(CALL_PICK_PIC_DIALOG);
					break;
				case 1:
					YSBitmapUtil.pickPicFromLib(RecordMainActivity.this, CALL_LIB);
					dismissDialog(CALL_PICK_PIC_DIALOG);
					break;
				case 2:
					dismissDialog(CALL_PICK_PIC_DIALOG);
					break;
			}
		}
	};

	/**
	 * 0 removes the picture: it hides the preview, deletes the file and nulls recordPic, so the
	 * next tap shows the pick dialog. 1 and 2 replace it from the camera or library, and 3
	 * cancels.
	 */
	private OnClickListener picDeleteOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					record_main_function_pic.setVisibility(View.GONE);
					RecordUtil.deleteRecordPic(recordPic);
					recordPic = null;
					YSBitmapUtil.recycle(thumbNail);
					dismissDialog(CALL_DELETE_PIC_DIALOG);
					break;
				case 1:
					tempRecordPic =
							RecordUtil.pickPicFromCamera(RecordMainActivity.this, CALL_CAMERA);
					dismissDialog(CALL_DELETE_PIC_DIALOG);
					break;
				case 2:
					YSBitmapUtil.pickPicFromLib(RecordMainActivity.this, CALL_LIB);
					dismissDialog(CALL_DELETE_PIC_DIALOG);
					break;
				case 3:
					dismissDialog(CALL_DELETE_PIC_DIALOG);
					break;
			}
		}
	};

	/**
	 * 0 restores the no-location icon and zeros the coordinates, so every (la, lo) check treats
	 * the post as having no location; 1 cancels.
	 */
	private OnClickListener locationDeleteOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					record_main_function_location.setImageResource(R.drawable.record_no_location);
					resetLocation();
					dismissDialog(CALL_DELETE_LOCATION_DIALOG);
					break;
				case 1:
					dismissDialog(CALL_DELETE_LOCATION_DIALOG);
					break;
			}
		}
	};

	private OnProfileImageDoneListner onProfileImageDoneListner =
			new OnProfileImageDoneListner() {

				@Override
				public void OnProfileImageDone(String uid, String type) {
					// Redraws the grid when an avatar is ready, so getView can read its path.
					friendsAdapter.notifyDataSetChanged();
				}
			};

	/**
	 * 0 clears every mention, 1 reopens the picker with the current list so it can be edited, 2
	 * cancels. Clearing leaves the share toggles unchanged.
	 */
	private OnClickListener friendOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					friends.clear();
					friendsAdapter.notifyDataSetChanged();
					dismissDialog(CALL_FRIEND_OPTION_DIALOG);
					break;
				case 1:
					startActivityForResult(
							new Intent(RecordMainActivity.this, AtFriendsActivity.class).putParcelableArrayListExtra(
									"BACK_USRERS", friends), CALL_AT_FRIENDS);
					dismissDialog(CALL_FRIEND_OPTION_DIALOG);
					break;
				case 2:
					dismissDialog(CALL_FRIEND_OPTION_DIALOG);
					break;
			}
		}
	};

	/**
	 * Always shows six cells. Cells past the end of friends show the placeholder, and friends
	 * beyond the sixth are not shown.
	 */
	private class FriendsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return isBeyondFriendsSize(position) ? null : friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.record_friend_item, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.record_friend_item_icon);
			User user = (User) getItem(position);
			if (user == null) {
				icon.setBackgroundResource(R.drawable.no_friend);
			} else {
				// A null path shows the placeholder; a later OnProfileImageDone redraw fills in
				// the avatar.
				String imagePath = profileImageGetter.getProfilePath(user);
				if (imagePath == null) {
					icon.setBackgroundResource(R.drawable.no_friend);
				} else {
					icon.setBackgroundDrawable(new BitmapDrawable(imagePath));
				}
			}
			return convertView;
		}

	}

	/**
	 * True for every position at or past the list size, including all positions when friends is
	 * empty.
	 */
	private boolean isBeyondFriendsSize(int position) {
		return position >= friends.size();
	}

	/**
	 * Tags: 0 goes to the choose-weibo dialog to bind an account; 1 adds one to the anonymous
	 * option count and sends; 2 sets the count to -1 and sends; 3 cancels. The dialog is dismissed
	 * through recordDialog, since either prompt may be on screen.
	 */
	private OnClickListener recordOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					dismissDialog(recordDialog);
					showDialog(CALL_CHOOSE_WEIBO_DIALOG, null);
					break;
				case 1:
					RecordUtil.setTCAnonymousOptionCount(RecordMainActivity.this,
							RecordUtil.getTCAnonymousOptionCount(RecordMainActivity.this) + 1);
					dismissDialog(recordDialog);
					doRecord();
					break;
				case 2:
					RecordUtil.setTCAnonymousOptionCount(RecordMainActivity.this, -1);
					dismissDialog(recordDialog);
					doRecord();
					break;
				case 3:
					dismissDialog(recordDialog);
					break;
			}
		}
	};

	/**
	 * 0 and 1 bind Sina or Tencent with a request code, so onActivityResult sends only if the bind
	 * succeeded; 2 cancels.
	 */
	private OnClickListener chooseWeiboOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					startActivityForResult(new Intent(RecordMainActivity.this, YSBindActivity.class).putExtra(
							"BIND_TYPE", "SINA"),
							CALL_BIND_SINA_AND_SEND);
					dismissDialog(CALL_CHOOSE_WEIBO_DIALOG);
					break;
				case 1:
					startActivityForResult(new Intent(RecordMainActivity.this, YSBindActivity.class).putExtra(
							"BIND_TYPE", "TENCENT"),
							CALL_BIND_TENCENT_AND_SEND);
					dismissDialog(CALL_CHOOSE_WEIBO_DIALOG);
					break;
				case 2:
					dismissDialog(CALL_CHOOSE_WEIBO_DIALOG);
					break;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service reference is taken from the binder; a disconnect leaves the last
			// reference in place.
			cityService = ((CityServiceBinder) service).getCityService();
		}
	};

	/**
	 * 0 turns Sina off and removes every SINA-typed friend through the iterator, which avoids a
	 * ConcurrentModificationException while looping; 1 keeps things as they are.
	 */
	private OnClickListener cancelSinaWarnningOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					sina = false;
					checkSina();
					Iterator<User> iterator = friends.iterator();
					while (iterator.hasNext()) {
						User user = iterator.next();
						if (user.type.equals("SINA")) {
							iterator.remove();
						}
					}
					friendsAdapter.notifyDataSetChanged();
					dismissDialog(CALL_CANCEL_SINA_WARNING);
					break;
				case 1:
					dismissDialog(CALL_CANCEL_SINA_WARNING);
					break;
			}
		}
	};

	/**
	 * Same as the Sina warning, for the Tencent toggle and TENCENT-typed friends.
	 */
	private OnClickListener cancelTencentWarnningOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					tencent = false;
					checkTencent();
					Iterator<User> iterator = friends.iterator();
					while (iterator.hasNext()) {
						User user = iterator.next();
						if (user.type.equals("TENCENT")) {
							iterator.remove();
						}
					}
					friendsAdapter.notifyDataSetChanged();
					dismissDialog(CALL_CANCEL_TENCENT_WARNING);
					break;
				case 1:
					dismissDialog(CALL_CANCEL_TENCENT_WARNING);
					break;
			}
		}
	};

	/**
	 * Shown for a share with no active target. 0 and 1 switch on Sina or Tencent and send at once
	 * if authorised; otherwise they bind first and send on return. 2 switches on and sends to the
	 * timeline only when it is supported; otherwise nothing is sent. 3 cancels.
	 */
	private OnClickListener needWeibo2ShareOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
				case 0:
					sina = true;
					checkSina();
					if (SinaWeibo.isAuthorised()) {
						doRecord();
					} else {
						startActivityForResult(new Intent(RecordMainActivity.this, YSBindActivity.class).putExtra(
								"BIND_TYPE", "SINA"),
								CALL_BIND_SINA_AND_SEND);
					}
					dismissDialog(CALL_NEED_WEIBO2SHARE);
					break;
				case 1:
					tencent = true;
					checkTencent();
					if (TencentWeibo.isAuthorised()) {
						doRecord();
					} else {
						startActivityForResult(new Intent(RecordMainActivity.this, YSBindActivity.class).putExtra(
								"BIND_TYPE", "TENCENT"),
								CALL_BIND_TENCENT_AND_SEND);
					}
					dismissDialog(CALL_NEED_WEIBO2SHARE);
					break;
				case 2:
					if (ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), true)) {
						weixinTimeline = true;
						checkWeixinTimeline();
						doRecord();
					}
					dismissDialog(CALL_NEED_WEIBO2SHARE);
					break;
				case 3:
					dismissDialog(CALL_NEED_WEIBO2SHARE);
					break;
			}
		}
	};

	/**
	 * Stops at the first SINA-typed user; false for an empty list.
	 */
	private boolean isFriendsContainSina() {
		boolean isContain = false;
		for (User user : friends) {
			if ("SINA".equals(user.type)) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}

	private boolean isFriendsContainTencent() {
		boolean isContain = false;
		for (User user : friends) {
			if ("TENCENT".equals(user.type)) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case CALL_CAMERA:
				// A successful shot makes the remembered camera path the picture, then callFilter
				// builds the preview.
				if (resultCode == RESULT_OK) {
					recordPic = tempRecordPic;
					whoCallFilter = CALL_CAMERA;
					callFilter();
				}
				break;
			case CALL_LIB:
				if (resultCode == RESULT_OK) {
					// The library result is turned into a picture path through
					// RecordUtil.getBitmapFromIntent.
					recordPic = RecordUtil.getBitmapFromIntent(this, data);
					whoCallFilter = CALL_LIB;
					callFilter();
				}
				break;
			case CALL_BIND_SINA_AND_SEND:
				// Repaints the toggle and sends only if the bind succeeded; a declined bind leaves
				// the post on screen.
				checkSina();
				if (SinaWeibo.isAuthorised()) {
					doRecord();
				}
				break;
			case CALL_BIND_TENCENT_AND_SEND:
				checkTencent();
				if (TencentWeibo.isAuthorised()) {
					doRecord();
				}
				break;
			case CALL_AT_FRIENDS:
				// The returned list replaces the old one and a new avatar getter is made for it.
				// Any network with a mentioned friend has its toggle forced back on.
				friends = data.getParcelableArrayListExtra("BACK_USRERS");
				friendsAdapter.notifyDataSetChanged();
				profileImageGetter = new ProfileImageGetter(friends, onProfileImageDoneListner);
				if (isFriendsContainSina()) {
					sina = true;
					checkSina();
				}
				if (isFriendsContainTencent()) {
					tencent = true;
					checkTencent();
				}
				break;
			case CALL_EDIT:
				if (data != null) {
					// A null intent or null content leaves the current text unchanged.
					String recordContent = data.getStringExtra(RECORD_CONTENT);
					if (recordContent != null) {
						record_main_edit_text
								.setText(TCUtil.txtToImg(this, 0.7f, imageSpans, recordContent));
					}
				}
				break;
			case CALL_FILTER:
				// A cancel discards the picture and reopens the same source it came from.
				if (RESULT_OK == resultCode) {
					// The new thumbnail is set on the view before the old one is recycled, so the
					// preview never draws a recycled bitmap.
					Bitmap previousThumb = thumbNail;
					thumbNail = RecordUtil.getRecordThumbnail(recordPic, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
					record_main_function_pic.setImageBitmap(thumbNail);
					record_main_function_pic.setVisibility(View.VISIBLE);
					YSBitmapUtil.recycle(previousThumb);
				} else if (RESULT_CANCELED == resultCode) {
					// The picture file is deleted and recordPic is nulled before the source is
					// reopened.
					record_main_function_pic.setVisibility(View.GONE);
					RecordUtil.deleteRecordPic(recordPic);
					recordPic = null;
					if (whoCallFilter == CALL_CAMERA) {
						tempRecordPic =
								RecordUtil.pickPicFromCamera(RecordMainActivity.this, CALL_CAMERA);
					} else if (whoCallFilter == CALL_LIB) {
						YSBitmapUtil.pickPicFromLib(RecordMainActivity.this, CALL_LIB);
					}
				}
				break;
			case CALL_SET_GPS:
				// The provider is checked again after the settings screen. With none, isLocating
				// is cleared so that the next icon tap retries.
				String provider = TCUtil.getBestProvider(locationManager);
				if (provider != null) {
					locationManager
							.requestLocationUpdates(TCUtil.getBestProvider(locationManager), 1000, 0,
									locationListener);
				} else {
					isLocating = false;
				}
				break;
		}
	}

	/**
	 * Loads a resized copy of recordPic and crops it to 100x100 for the preview. The old thumbnail
	 * is recycled only after the new one is shown. If loading returns null, the old thumbnail and
	 * preview stay as they were.
	 */
	private void callFilter() {
		Bitmap previousThumb = thumbNail;
		thumbNail = RecordUtil.getRecordResizePic(this, recordPic);
		if (thumbNail != null) {
			thumbNail = ThumbnailUtils.extractThumbnail(thumbNail, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			record_main_function_pic.setImageBitmap(thumbNail);
			record_main_function_pic.setVisibility(View.VISIBLE);
			YSBitmapUtil.recycle(previousThumb);
		} else {
			thumbNail = previousThumb;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes any location request still pending, and unbinds through the same application
		// context used for the bind.
		locationManager.removeUpdates(locationListener);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void initActionBar() {
		// The cross goes through onBackPressed, so the same picture cleanup and RESULT_CANCELED
		// apply as for the back key.
		setLeftAction(R.drawable.ys_action_bar_cross, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		}, -7, -7, null);

		// Checks run in order and the first match wins: text length, empty text, nothing at all to
		// record, a share with no target, then the anonymous prompt or a direct send.
		setRightAction(R.drawable.ys_action_bar_sure, R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 140-character limit applies to sign and share, or whenever an authorised
				// weibo target is on. A 150-character record with no weibo target passes this
				// check.
				if ((COMMENT_TYPE_SIGN == commentType || COMMENT_TYPE_SHARE == commentType || (
						sina && SinaWeibo.isAuthorised())
						|| (tencent && TencentWeibo.isAuthorised()))
						&& (record_main_edit_text.getText().toString().length() > 140)) {
					new AlertDialog.Builder(RecordMainActivity.this).setCancelable(false)
							.setTitle(R.string.record_140warnig_title)
							.setMessage(R.string.record_140warnig_msg)
							.setPositiveButton(android.R.string.ok, null).show();
				} else if ((COMMENT_TYPE_SIGN == commentType || COMMENT_TYPE_SHARE == commentType
						|| (COMMENT_TYPE_RECORD == commentType && ((sina
						&& SinaWeibo.isAuthorised()) || (tencent && TencentWeibo.isAuthorised())))) &&
						(record_main_edit_text.getText().toString().length() == 0)) {
					// Empty text is refused for sign and share, and for a record with an active
					// weibo target; a record without one may be empty if it has a location or a
					// picture.
					new AlertDialog.Builder(RecordMainActivity.this).setCancelable(false)
							.setTitle(R.string.record_0warnig_title)
							.setMessage(R.string.record_0warnig_msg)
							.setPositiveButton(android.R.string.ok, null).show();
				} else if (COMMENT_TYPE_RECORD == commentType
						&& !(sina && SinaWeibo.isAuthorised())
						&& !(tencent && TencentWeibo.isAuthorised())
						&& la == 0 && lo == 0 && recordPic == null
						&& record_main_edit_text.getText().toString().length() == 0) {
					// nothing at all to record
					new AlertDialog.Builder(RecordMainActivity.this).setCancelable(false)
							.setTitle(R.string.record_only_title)
							.setMessage(R.string.record_only_msg)
							.setPositiveButton(android.R.string.ok, null).show();
				} else if (COMMENT_TYPE_SHARE == commentType
						&& !(sina && SinaWeibo.isAuthorised())
						&& !(tencent && TencentWeibo.isAuthorised())
						&& !(weixinTimeline && ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), false))) {
					// A share needs at least one target, so this prompt lets the user enable one
					// and send from there.
					showDialog(CALL_NEED_WEIBO2SHARE, null);
				} else if (TextUtils.isEmpty(RecordUtil.getTCToken(getApplicationContext()))) {
					// Used when no token is stored. Example: after choosing option 1 on the first
					// prompt, the count is 1. The next three confirms raise it to 2, 3 and 4 and
					// send silently. At 4 (greater than 3) it resets to 0, shows the three-record
					// prompt, and option 1 makes it 1 again. A count of -1 never prompts and is
					// never changed.
					int anonymousOptionCount =
							RecordUtil.getTCAnonymousOptionCount(getApplicationContext());
					if (anonymousOptionCount == 0) {
						// recordDialog records which prompt is showing, so recordOnClickListener
						// dismisses the right one.
						showDialog(recordDialog = CALL_FIRST_DIALOG, null);
					} else if (anonymousOptionCount > 3) {
						RecordUtil.setTCAnonymousOptionCount(getApplicationContext(), 0);
						showDialog(recordDialog = CALL_THREE_DIALOG, null);
					} else {
						if (anonymousOptionCount > 0) {
							RecordUtil.setTCAnonymousOptionCount(getApplicationContext(), anonymousOptionCount + 1);
						}
						doRecord();
					}
				} else {
					// With a stored token, the post is sent without any anonymous prompt.
					doRecord();
				}
			}
		}, -7, -7, null);
	}

}
