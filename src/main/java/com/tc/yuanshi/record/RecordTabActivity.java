/*
 * Shows the user's trip records as two stacked panels: a left menu (all records, footprint map,
 * drafts, one row per city) and a right panel that slides over it and shows either a paged record
 * list or a map of clustered pins. A menu click sets RightAdapter's selectRightList/selectRightMap
 * flags and calls changeView. When the right panel finishes sliding back in, those flags decide
 * whether RightAdapter.selectDB reloads the list, the map data, both, or nothing. Sharing the
 * footprint works in steps: shareFootPrint puts a map snapshot into a card, the card's animation
 * end writes it as a PNG, and doShareMap sends it to the server, stores a record and may share it
 * to WeChat. Panel position and mode live in inRight, isMap and isDoingAnimation, which the back
 * key, onPause and the animation listeners all read or change.
 */
package com.tc.yuanshi.record;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.view.TCListView;
import com.tc.view.TCMapView;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.YSMainMapActivity;
import com.tc.yuanshi.km.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class RecordTabActivity extends YSMainMapActivity {
	/**
	 * Pixel edge used for both width and height of the photo thumbnail shown in a map pin's popup.
	 */
	private static final int THUMBNAIL_SIZE = 50;
	/**
	 * isNeighbour tests this limit on x and y separately, so two pins merge when their screen
	 * points fall within a 20-pixel square of each other, not a circle.
	 */
	private static final int MIN_DISTANCE = 20; // 两个点重叠显示的最小距离
	/**
	 * Dialog id passed to showDialog on the first visit and matched in onCreateDialog to build the
	 * full-screen guide image.
	 */
	private static final int SHOW_LEAD_PAGE = 7;
	private NotificationManager notificationManager;
	/**
	 * The touch area is shown over the right panel while the menu is open, and a click on it
	 * slides the panel back. The footprint view is the share card, inflated once and added to the
	 * root layout only while a share is being captured.
	 */
	private View record_tab_right_touch_area, record_tab_footprint;
	private View record_tab_footprint_reality;
	private ImageView record_tab_footprint_footprint;
	private TextView record_tab_footprint_content;
	/**
	 * Root frame that stacks leftView under rightView; it also hosts the share card for the length
	 * of a capture.
	 */
	private FrameLayout record_tab_layout;
	private View leftView, rightView;
	private TCListView record_tab_left_layout_list;
	private ImageView draft_tip, record_tab_right_layout_changeview;

	private FrameLayout record_tab_right_layout_list_area;

	private RelativeLayout record_tab_right_layout_map_area;
	private TextView record_tab_right_layout_map_area_share_pic, record_tab_right_layout_map_area_share_city,
			record_tab_right_layout_map_area_share_km;
	private ImageView record_tab_right_layout_map_area_share_sina, record_tab_right_layout_map_area_share_tencent,
			record_tab_right_layout_map_area_share_weixin_timeline, record_tab_right_layout_map_area_share_share;
	private TCMapView record_tab_right_layout_map_area_map;
	private TCListView record_tab_right_layout_list;
	private RelativeLayout record_tab_right_layout_no_record;

	private LeftAdapter leftAdapter;
	private RightAdapter rightAdapter;
	private RecordItemizedOverlay recordItemizedOverlay;
	/**
	 * Built lazily by the first changeView call, because the slide distance depends on the
	 * measured width of the action bar button.
	 */
	private TranslateAnimation rightViewInAnimation, rightViewOutAnimation;
	/**
	 * Zero-distance translation started after each slide, once the real layout has been moved, so
	 * the fill-after offset is not drawn on top of the new position.
	 */
	private TranslateAnimation fixAnimation;
	private ProgressDialog dbSelectingProgressDialog;
	/**
	 * Slide distance in pixels: screen width minus the width of the menu button, so the button
	 * stays visible at the edge when the menu is open.
	 */
	private int deltaWidth;
	/**
	 * inRight is true while the right panel covers the screen; isMap picks map over list;
	 * isDoingAnimation makes the back key do nothing during a slide. The three share flags are the
	 * user's targets, and onCreate sets all of them to true.
	 */
	private boolean sina, tencent, weixinTimeline, inRight, isMap, isDoingAnimation;
	/**
	 * Label shown in place of an empty city name, loaded in onCreate.
	 */
	private String recordUnknownCity = null;
	/**
	 * Screenshot animation played on the share card; its end listener captures the card and starts
	 * the upload.
	 */
	private Animation shareFootPrintAnimation;

	/*
	 * 有新的记录插入数据库时，更新行程记录列表中的记录，并将列表滚动到顶端。
	 */
	private BroadcastReceiver recordDBChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			rightAdapter.reset();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (isMap) {// 在地图页面，恢复该页面，显示最近点击过的popup，如若没有，则显示全部的pins
			// popupView's tag is set by onTap to the last tapped cluster. It is null until a pin
			// has been tapped, and then the whole footprint is framed instead.
			SimplifyRecordData simplifyRecordData = (SimplifyRecordData) recordItemizedOverlay.popupView.getTag();
			if (null != simplifyRecordData) {
				// Degrees are scaled by 1E6 to the microdegree integers GeoPoint takes, e.g.
				// latitude 25.04 becomes 25040000.
				record_tab_right_layout_map_area_map.getController().animateTo(
						new GeoPoint((int) (simplifyRecordData.la * 1E6), (int) (simplifyRecordData.lo * 1E6)));
			} else {
				// Recentre on the middle of the footprint bounds. The coordinate array holds max/min
				// latitude then max/min longitude in microdegrees scaled by 1.03 (RecordUtil.setSpan),
				// so dividing by 1.03 gives the centre and the span keeps a 3% margin.
				record_tab_right_layout_map_area_map.getController().setCenter(
						new GeoPoint((int) ((recordItemizedOverlay.coordinates[0] + recordItemizedOverlay.coordinates[1]) / 2 / 1.03f),
								(int) ((recordItemizedOverlay.coordinates[2] + recordItemizedOverlay.coordinates[3]) / 2 / 1.03f)));
				// Example: latitude bounds of 24,000,000 and 26,000,000 microdegrees stored as
				// 24,720,000 and 26,780,000 give a centre of 51,500,000 / 2 / 1.03 = 25,000,000
				// and a span of 2,060,000.
				record_tab_right_layout_map_area_map.getController().zoomToSpan(
						recordItemizedOverlay.coordinates[0] - recordItemizedOverlay.coordinates[1],
						recordItemizedOverlay.coordinates[2] - recordItemizedOverlay.coordinates[3]);
			}
		}
		// Share icons are checked again on every resume, so a return from YSBindActivity after
		// authorising shows the new state.
		checkSina();
		checkTencent();
		checkWeixinTimeline();
		// The draft badge on the right panel follows the stored draft count each time the screen
		// resumes.
		if (RecordUtil.getDraftCount(getApplicationContext()) > 0)
			draft_tip.setVisibility(View.VISIBLE);
		else
			draft_tip.setVisibility(View.GONE);
	}

	/**
	 * Turns the Sina icon blue only when the toggle is on and the account is authorised; it reads
	 * the sina flag and never changes it.
	 */
	private void checkSina() {
		if (sina) {
			if (SinaWeibo.isAuthorised())
				record_tab_right_layout_map_area_share_sina
						.setImageResource(R.drawable.record_tab_right_layout_map_area_share_sina_blue);
			else
				record_tab_right_layout_map_area_share_sina
						.setImageResource(R.drawable.record_tab_right_layout_map_area_share_sina_grey);
		} else {
			record_tab_right_layout_map_area_share_sina
					.setImageResource(R.drawable.record_tab_right_layout_map_area_share_sina_grey);
		}
	}

	/**
	 * Same rule as checkSina, applied to the Tencent toggle and authorisation.
	 */
	private void checkTencent() {
		if (tencent) {
			if (TencentWeibo.isAuthorised())
				record_tab_right_layout_map_area_share_tencent
						.setImageResource(R.drawable.record_tab_right_layout_map_area_share_tencent_blue);
			else
				record_tab_right_layout_map_area_share_tencent
						.setImageResource(R.drawable.record_tab_right_layout_map_area_share_tencent_grey);
		} else {
			record_tab_right_layout_map_area_share_tencent
					.setImageResource(R.drawable.record_tab_right_layout_map_area_share_tencent_grey);
		}
	}

	/**
	 * Blue only when the timeline support check passes and the toggle is on. The click handler
	 * runs the same check with true as the second argument, while the icon refresh here passes
	 * false.
	 */
	private void checkWeixinTimeline() {
		if (ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), false)) {
			if (weixinTimeline)
				record_tab_right_layout_map_area_share_weixin_timeline
						.setImageResource(R.drawable.record_tab_right_layout_map_area_share_weixin_timeline_blue);
			else
				record_tab_right_layout_map_area_share_weixin_timeline
						.setImageResource(R.drawable.record_tab_right_layout_map_area_share_weixin_timeline_grey);
		} else {
			// 不支持微信朋友圈的时候一直显示灰色图
			record_tab_right_layout_map_area_share_weixin_timeline
					.setImageResource(R.drawable.record_tab_right_layout_map_area_share_weixin_timeline_grey);
		}
	}

	@Override
	public void onBackPressed() {
		// A back press during a slide is ignored. With the list in front, the default back runs;
		// with the map in front, or with the menu open, the panel slides instead.
		if (!isDoingAnimation) {
			if (inRight) {
				if (isMap)
					changeView();
				else
					super.onBackPressed();
			} else {
				changeView();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == SHOW_LEAD_PAGE) {
			// bigImgDialog is a final alias of the same dialog, so the image's click listener can
			// dismiss it.
			final Dialog bigImgDialog = dialog = new Dialog(this, R.style.tt_dialog);
			ImageView leadPage = new ImageView(this);
			// FIT_XY stretches the guide image to the window, which is sized to the full display
			// below.
			leadPage.setScaleType(ScaleType.FIT_XY);
			leadPage.setImageResource(R.drawable.record_leadpage);
			leadPage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bigImgDialog.dismiss();
				}
			});
			dialog.setContentView(leadPage, new WindowManager.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			dialog.setCanceledOnTouchOutside(true);

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

			final DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// The window width and height are set to the display's pixel size, so the guide covers
			// the whole screen and not just the dialog theme's default bounds.
			lp.width = dm.widthPixels;
			lp.height = dm.heightPixels;
			dialog.getWindow().setAttributes(lp);
			dialog.onWindowAttributesChanged(lp);

		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The guide appears only on the first visit; the flag is cleared straight after, so a
		// later onCreate skips it.
		if (RecordUtil.getIsFirstComeInTab(getApplicationContext())) {
			showDialog(SHOW_LEAD_PAGE);
			RecordUtil.setIsFirstComeInTabFalse(getApplicationContext());
		}
		// One non-cancelable progress dialog is shared by every database AsyncTask here; each
		// shows it in onPreExecute and dismisses it in onPostExecute.
		dbSelectingProgressDialog = new ProgressDialog(this);
		dbSelectingProgressDialog.setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Both panels are inflated without a parent and get FrameLayout layout params when added
		// below; changeView later resizes leftView through those params.
		leftView = inflater.inflate(R.layout.record_tab_left_layout, null);
		rightView = inflater.inflate(R.layout.record_tab_right_layout, null);
		draft_tip = (ImageView) rightView.findViewById(R.id.draft_tip);
		record_tab_left_layout_list = (TCListView) leftView.findViewById(R.id.record_tab_left_layout_list);
		record_tab_right_touch_area = rightView.findViewById(R.id.record_tab_right_touch_area);
		record_tab_right_touch_area.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeView();
			}
		});
		record_tab_right_layout_changeview = (ImageView) rightView.findViewById(R.id.ys_action_bar_left_btn);
		record_tab_right_layout_list_area = (FrameLayout) rightView.findViewById(R.id.record_tab_right_layout_list_area);
		record_tab_right_layout_map_area = (RelativeLayout) rightView.findViewById(R.id.record_tab_right_layout_map_area);
		record_tab_right_layout_map_area_share_pic = (TextView) rightView
				.findViewById(R.id.record_tab_right_layout_map_area_share_pic);
		record_tab_right_layout_map_area_share_city = (TextView) rightView
				.findViewById(R.id.record_tab_right_layout_map_area_share_city);
		record_tab_right_layout_map_area_share_km = (TextView) rightView
				.findViewById(R.id.record_tab_right_layout_map_area_share_km);
		record_tab_right_layout_map_area_share_sina = (ImageView) rightView
				.findViewById(R.id.record_tab_right_layout_map_area_share_sina);
		// If Sina is authorised, a click toggles the flag. If not, the bind screen opens with
		// BIND_TYPE SINA and the flag stays as it was. Either way the icon is redrawn.
		record_tab_right_layout_map_area_share_sina.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SinaWeibo.isAuthorised())
					sina = !sina;
				else {
					startActivity(new Intent(RecordTabActivity.this, YSBindActivity.class).putExtra("BIND_TYPE", "SINA"));
				}
				checkSina();
			}
		});
		record_tab_right_layout_map_area_share_tencent = (ImageView) rightView
				.findViewById(R.id.record_tab_right_layout_map_area_share_tencent);
		// Same behaviour for Tencent, opening the bind screen with BIND_TYPE TENCENT when the
		// account is not authorised.
		record_tab_right_layout_map_area_share_tencent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TencentWeibo.isAuthorised())
					tencent = !tencent;
				else {
					startActivity(new Intent(RecordTabActivity.this, YSBindActivity.class).putExtra("BIND_TYPE", "TENCENT"));
				}
				checkTencent();
			}
		});
		record_tab_right_layout_map_area_share_weixin_timeline = (ImageView) rightView
				.findViewById(R.id.record_tab_right_layout_map_area_share_weixin_timeline);
		// The flag toggles only when the support check, called with true here, passes; otherwise
		// the icon is simply redrawn grey.
		record_tab_right_layout_map_area_share_weixin_timeline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), true))
					weixinTimeline = !weixinTimeline;
				checkWeixinTimeline();
			}
		});
		record_tab_right_layout_map_area_share_share = (ImageView) rightView
				.findViewById(R.id.record_tab_right_layout_map_area_share_share);
		record_tab_right_layout_map_area_share_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sharing needs at least one target that is both switched on and usable right now;
				// with none, only a toast is shown and nothing is captured.
				if (((sina && SinaWeibo.isAuthorised()) || (tencent && TencentWeibo.isAuthorised()) || (weixinTimeline && ysApplication.weiXin
						.isTimeLineSupport(getApplicationContext(), false)))) {
					shareFootPrint();
				} else {
					Toast.makeText(RecordTabActivity.this, R.string.record_tab_right_layout_map_area_share_warning, Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		record_tab_right_layout_map_area_map = (TCMapView) rightView.findViewById(R.id.record_tab_right_layout_map_area_map);
		record_tab_right_layout_list = (TCListView) rightView.findViewById(R.id.record_tab_right_layout_list);
		record_tab_right_layout_no_record = (RelativeLayout) rightView.findViewById(R.id.record_tab_right_layout_no_record);

		// Start state: the right panel shows the list and the menu is hidden until the first
		// slide-out.
		inRight = true;
		isMap = false;

		record_tab_layout = new FrameLayout(this);
		// The right panel is added after the left one, so it draws on top and covers the menu
		// until changeView moves it.
		record_tab_layout.addView(leftView);
		record_tab_layout.addView(rightView);
		leftView.setVisibility(View.GONE);

		setContentView(record_tab_layout);

		setTitleText(R.string.my_record);

		leftAdapter = new LeftAdapter();
		record_tab_left_layout_list.setAdapter(leftAdapter);
		// Each branch sets the RightAdapter flags that the slide-in end listener reads, then calls
		// changeView to slide the right panel back over the menu.
		record_tab_left_layout_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position为0是所有的行程记录
				// position为1是足迹
				// position为2是草稿
				// 其他为城市的行程记录
				switch (position) {
				case 0:
					isMap = false;
					// A null city filter means "all records". If that is already showing, both
					// flags stay false, so the slide-in only calls showList without querying.
					if (rightAdapter.currentCityName == null) {
						// 当前列表已经显示所有记录，无需切换。。
						rightAdapter.selectRightList = false;
						rightAdapter.selectRightMap = false;
					} else {
						rightAdapter.currentCityName = null;
						// The list is cleared before a reload because selectDB copies recordDatas
						// and appends to the copy; without the clear, rows from the old filter
						// would remain.
						rightAdapter.recordDatas.clear();

						rightAdapter.selectRightList = true;
						rightAdapter.selectRightMap = false;
					}
					changeView();
					// Logs an analytics event naming the chosen menu item; the same is done for
					// footprints, drafts and city filters.
					TCFlurryAgent.onEvent("RecordNew", "SelectRecordItem", "MyRecords");
					break;
				case 1:// 足迹
					// The footprint row does nothing unless the last menu load found footprints.
					// Pins are loaded only while simplifyRecordDatas is empty; otherwise the
					// cached pins are reused.
					if (leftAdapter.isHasFootprint) {
						isMap = true;
						if (rightAdapter.simplifyRecordDatas.isEmpty()) {
							rightAdapter.selectRightList = false;
							rightAdapter.selectRightMap = true;
						} else {
							rightAdapter.selectRightList = false;
							rightAdapter.selectRightMap = false;
						}
						changeView();
						TCFlurryAgent.onEvent("RecordNew", "SelectRecordItem", "MyFootprints");
					}
					break;
				case 2:// 草稿
					// draftCount is refreshed each time row 2 is drawn, so a click while it is
					// zero does nothing. The drafts screen opens on top and the panels do not
					// move.
					if (leftAdapter.draftCount > 0) {
						startActivity(new Intent(RecordTabActivity.this, RecordDraftActivity.class).putExtra("title",
								getString(R.string.draft)));
						if (!isMap)
							sendBroadcast(new Intent("TAB_BROADCAST"));
						TCFlurryAgent.onEvent("RecordNew", "SelectRecordItem", "MyDrafts");
					}
					break;
				default: {
					// City rows come after the three fixed rows, so position 3 maps to recordCitys
					// index 0, position 4 to index 1, and so on.
					String cityName = leftAdapter.recordCitys.get(position - 3).cityName;

					isMap = false;
					if (cityName.equals(rightAdapter.currentCityName)) {
						// 当前列表已经显示这个城市的记录，无需切换。。
						rightAdapter.selectRightList = false;
						rightAdapter.selectRightMap = false;
					} else {
						// A different city sets the new filter and empties the rows, so the
						// slide-in runs a fresh list query for that city.
						rightAdapter.currentCityName = cityName;

						rightAdapter.selectRightList = true;
						rightAdapter.recordDatas.clear();

						rightAdapter.selectRightMap = false;
					}
					changeView();
					TCFlurryAgent.onEvent("RecordNew", "SelectRecordItem", "Filters");
				}
					break;
				}
			}
		});

		rightAdapter = new RightAdapter();
		record_tab_right_layout_list.setAdapter(rightAdapter);
		record_tab_right_layout_list.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires each time the last row is visible, including on an empty list where 0 + 0
				// == 0; getMore does nothing unless the last query reported more rows.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					rightAdapter.getMore();
				}
			}
		});

		// First load: selectRightList starts true and selectRightMap false, so only the list is
		// queried.
		rightAdapter.selectDB();

		Drawable drawable = getResources().getDrawable(R.drawable.pin);
		// The bounds put the marker's anchor, the bounds origin, 16 px from the drawable's left
		// edge and 6 px above its bottom, so that point sits on the location.
		drawable.setBounds(-16, 6 - drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() - 16, 6);
		recordItemizedOverlay = new RecordItemizedOverlay(drawable);
		record_tab_right_layout_map_area_map.getOverlays().add(recordItemizedOverlay);

		// Clusters depend on pixel distances at the current zoom, so every zoom change regroups
		// the pins.
		record_tab_right_layout_map_area_map.setOnZoomChangeListener(new TCMapView.OnZoomChangeListener() {
			@Override
			public void onZoomChange(MapView view, int newZoom, int oldZoom) {
				recordItemizedOverlay.updatePOI();
			}
		});

		recordUnknownCity = getString(R.string.unknown_city);

		registerReceiver(recordDBChangedBroadcastReceiver, new IntentFilter("RECORD_DB_CHANGED"));

		// 分享足迹图片的布局
		record_tab_footprint = inflater.inflate(R.layout.record_tab_footprint, null);
		record_tab_footprint_reality = record_tab_footprint.findViewById(R.id.record_tab_footprint_reality);
		TextView record_tab_footprint_title = (TextView) record_tab_footprint.findViewById(R.id.record_tab_footprint_title);
		// Draws the card title with synthetic bold on its Paint, without needing a bold typeface.
		record_tab_footprint_title.getPaint().setFakeBoldText(true);
		record_tab_footprint_footprint = (ImageView) record_tab_footprint.findViewById(R.id.record_tab_footprint_footprint);
		record_tab_footprint_content = (TextView) record_tab_footprint.findViewById(R.id.record_tab_footprint_content);
		shareFootPrintAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.record_take_screenshot);
		shareFootPrintAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The card snapshot is kept in the static RecordMainActivity.thumbNail.
				// doShareMap's onPostExecute later reads it for the WeChat thumbnail and then
				// recycles it. If the snapshot is null, no file is written and no share starts.
				RecordMainActivity.thumbNail = TCUtil.takeViewShot(record_tab_footprint_reality);
				if (RecordMainActivity.thumbNail != null) {
					try {
						// doShareMap calls getNextRecordPicName again to name the picture it sends
						// and stores, so the file has to be written before doShareMap starts.
						FileOutputStream out = new FileOutputStream(RecordUtil.getNextRecordPicName(getApplicationContext()));
						// PNG is lossless, so the quality argument 100 has no effect on the
						// output.
						RecordMainActivity.thumbNail.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						// Sharing starts only if the PNG was written; a file that cannot be written
						// takes the card away and drops the share without a message.
						doShareMap();
					} catch (IOException e) {
						e.printStackTrace();
						record_tab_layout.removeView(record_tab_footprint);
						YSBitmapUtil.recycle(RecordMainActivity.thumbNail);
						RecordMainActivity.thumbNail = null;
					}
				}
			}
		});

		// All three share targets start switched on; the icons then depend only on authorisation
		// and support.
		sina = tencent = weixinTimeline = true;

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	}

	/**
	 * The share runs in three steps. onPreExecute removes the card from the screen, the background
	 * step posts to the server and stores a local record, and onPostExecute shows the result and,
	 * if chosen, shares to WeChat.
	 */
	private void doShareMap() {
		new AsyncTask<Void, Void, Void>() {

			// 0 means the server accepted the share; 1 means it failed, and that value is stored
			// with the record.
			private int isDraftDB;
			private int notificationId;
			private String shareMapText;// 随机的行程记录文本
			private String shareMapPic;// 行程记录截图
			private String weixinUrl;

			@Override
			protected void onPreExecute() {
				isDraftDB = 0;

				String[] weibos = getResources().getStringArray(R.array.share_map_random_weibos);
				// 随机取个数
				int no = (int) Math.floor((Math.random() * 3));
				shareMapText = weibos[no];
				// The same name the PNG was just written to, used both for upload and for the
				// stored record.
				shareMapPic = RecordUtil.getNextRecordPicName(getApplicationContext());
				Notification notification = new Notification();
				notification.icon = R.drawable.notification_ing;
				notification.tickerText = getString(R.string.send_weibo);
				notification.flags = Notification.FLAG_NO_CLEAR;

				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
				notification.contentIntent = contentIntent;
				notification.extras.putCharSequence(Notification.EXTRA_TITLE, notification.tickerText);

				// Notification id is the current time in seconds, so two notifications within the
				// same second share an id.
				notificationId = (int) (System.currentTimeMillis() / 1000);
				notificationManager.notify(notificationId, notification);
				notificationManager.cancel(notificationId);

				// 截图完成之后移除足迹分享页面
				record_tab_layout.removeView(record_tab_footprint);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Builds a comma list of the active targets. Sina and WeChat give "sina,weixin";
				// Sina and Tencent give "sina,tencent," and the trailing comma is trimmed below.
				StringBuilder sb = new StringBuilder();
				if (sina && SinaWeibo.isAuthorised()) {
					sb.append("sina").append(",");
				}
				if (tencent && TencentWeibo.isAuthorised()) {
					sb.append("tencent").append(",");
				}
				if (weixinTimeline && ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), false)) {
					sb.append("weixin");
				}
				String transmit = sb.toString();
				if (transmit.endsWith(",")) {
					transmit = transmit.substring(0, transmit.length() - 1);
				}
				// The server call runs first, so the stored record carries the result flag; the
				// record is stored whether or not the send succeeded.
				isDraftDB = send2Server(transmit);
				// 备份到数据库
				RecordUtil.record2DB(cityService, "", 0f, 0f, 0, 0, "", shareMapText, transmit, shareMapPic, isDraftDB, RecordMainActivity.COMMENT_TYPE_SHARE,
						0);

				return null;
			}

			// Success requires a non-null result whose first element is "OK". Its second element
			// becomes the page link for the WeChat share; any other outcome returns 1.
			private int send2Server(String transmit) {
				int isDraftDB = 0;
				// 发送到服务器
				String result[] = RecordJSON.comment(RecordTabActivity.this, "0", "0", "-1", shareMapText, shareMapPic, transmit,
						SinaWeibo.access_token, TencentWeibo.access_token, TencentWeibo.openid, "0", "0", "", "", "", "2");
				if (result != null && "OK".equals(result[0])) {// 发送到服务端成功
					weixinUrl = result[1];
					isDraftDB = 0;
				} else {// 发送到服务端失败
					isDraftDB = 1;
				}
				return isDraftDB;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The activity result reports RESULT_CANCELED after a failed send and RESULT_OK
				// after a successful one.
				setResult(1 == isDraftDB ? RESULT_CANCELED : RESULT_OK);

				// Failure and success differ only in icon and ticker text; both carry the share's
				// title.
				if (1 == isDraftDB) {
					Notification notification = new Notification();
					notification.icon = R.drawable.ic_launcher;
					notification.tickerText = getString(R.string.do_record_failed, title);
					notification.flags = Notification.FLAG_NO_CLEAR;
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
					notification.contentIntent = contentIntent;
					notification.extras.putCharSequence(Notification.EXTRA_TITLE, notification.tickerText);
					notificationId = (int) (System.currentTimeMillis() / 1000);
					notificationManager.notify(notificationId, notification);
					notificationManager.cancel(notificationId);
				} else {
					Notification notification = new Notification();
					notification.icon = R.drawable.notification_done;
					notification.tickerText = getString(R.string.do_success, title);
					notification.flags = Notification.FLAG_NO_CLEAR;
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
					notification.contentIntent = contentIntent;
					notification.extras.putCharSequence(Notification.EXTRA_TITLE, notification.tickerText);
					notificationId = (int) (System.currentTimeMillis() / 1000);
					notificationManager.notify(notificationId, notification);
					notificationManager.cancel(notificationId);
				}

				// WeChat is checked again here, not taken from the transmit list. The 100x100
				// thumbnail is cut from the card snapshot, and a fixed page link is used when the
				// server returned none.
				if (weixinTimeline && ysApplication.weiXin.isTimeLineSupport(getApplicationContext(), false)) {
					if (!TextUtils.isEmpty(shareMapText) && !TextUtils.isEmpty(shareMapPic)) {
						Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(RecordMainActivity.thumbNail, 100, 100);
						if (thumbBitmap != null) {
							byte[] thumbByte = TCUtil.bitmap2Bytes(thumbBitmap);
							if (TextUtils.isEmpty(weixinUrl))
								ysApplication.weiXin.shareWebpage2WeiXin(shareMapText, shareMapText, thumbByte, "www.share-site.example", false);
							else
								ysApplication.weiXin.shareWebpage2WeiXin(shareMapText, shareMapText, thumbByte, weixinUrl, false);
						}
					}
				}

				// The snapshot is recycled only after both the PNG write and the WeChat thumbnail
				// have used it; after this point nothing may read thumbNail.
				if (RecordMainActivity.thumbNail != null) {
					RecordMainActivity.thumbNail.recycle();
					RecordMainActivity.thumbNail = null;
				}
			}
		}.execute();
	}

	/**
	 * Frames the whole footprint, regroups the pins for that zoom and snapshots the map view. It
	 * then puts a 190 dp square thumbnail and the city, picture and km counts from the last map
	 * load into the card. Adding the card and starting its animation leads to the write in the
	 * animation end listener.
	 */
	private void shareFootPrint() {
		record_tab_right_layout_map_area_map.getController().setCenter(
				new GeoPoint((int) ((recordItemizedOverlay.coordinates[0] + recordItemizedOverlay.coordinates[1]) / 2 / 1.03f),
						(int) ((recordItemizedOverlay.coordinates[2] + recordItemizedOverlay.coordinates[3]) / 2 / 1.03f)));
		record_tab_right_layout_map_area_map.getController().zoomToSpan(
				recordItemizedOverlay.coordinates[0] - recordItemizedOverlay.coordinates[1],
				recordItemizedOverlay.coordinates[2] - recordItemizedOverlay.coordinates[3]);
		recordItemizedOverlay.updatePOI();
		Bitmap mapShot = TCUtil.takeViewShot(record_tab_right_layout_map_area_map);
		// Without a map snapshot the share stops quietly, and the card is never added.
		if (null == mapShot) {
			return;
		}
		record_tab_footprint_footprint.setImageBitmap(ThumbnailUtils.extractThumbnail(mapShot, TCUtil.dp2px(getApplicationContext(), 190),
				TCUtil.dp2px(getApplicationContext(), 190)));
		record_tab_footprint_content.setText(getString(R.string.i_have_been, rightAdapter.cityCount, rightAdapter.picCount,
				rightAdapter.kmCount));

		// The card is added last, so it draws above both panels while the screenshot animation
		// plays.
		record_tab_layout.addView(record_tab_footprint);
		record_tab_footprint_reality.startAnimation(shareFootPrintAnimation);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(recordDBChangedBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onCityServiceBind() {
	}

	@Override
	protected void onCityDataChanged() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If the activity is left with the menu open, the right panel is put back at x = 0 without
		// animation and the touch area hidden, so a return shows the right panel.
		if (!inRight) {
			record_tab_right_touch_area.setVisibility(View.GONE);
			rightView.layout(0, 0, rightView.getWidth(), rightView.getHeight());
			inRight = true;
		}
	}

	/**
	 * The first call builds the animations. If inRight is true, the panel slides out after the
	 * menu data reloads; if not, it slides back in. inRight flips at once, before any animation
	 * has run.
	 */
	private void changeView() {
		if (rightViewInAnimation == null || rightViewOutAnimation == null) {
			// Example: a 480 px screen with a 60 px button gives a 420 px slide and a 420 px wide
			// menu.
			deltaWidth = ysApplication.screen_width - record_tab_right_layout_changeview.getMeasuredWidth();
			leftView.getLayoutParams().width = deltaWidth;
			rightViewOutAnimation = new TranslateAnimation(0, deltaWidth, 0, 0);
			rightViewOutAnimation.setDuration(500);
			rightViewOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			// fillAfter only keeps the drawing moved, while touches follow the layout. So the end
			// listener moves the layout by deltaWidth and starts fixAnimation to drop the drawn
			// offset.
			rightViewOutAnimation.setFillAfter(true);
			rightViewOutAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isDoingAnimation = true;
					// The menu becomes visible only when the slide-out starts, so it is not drawn
					// under a covering panel.
					leftView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rightView.layout(deltaWidth, 0, rightView.getWidth() + deltaWidth, rightView.getHeight());
					rightView.startAnimation(fixAnimation);
					isDoingAnimation = false;
				}
			});

			rightViewInAnimation = new TranslateAnimation(0, -deltaWidth, 0, 0);
			rightViewInAnimation.setDuration(500);
			rightViewInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			rightViewInAnimation.setFillAfter(true);
			rightViewInAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isDoingAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Once the panel is back in place, the slide-in end hides the menu and the
					// touch area and then refreshes the right side according to the mode and the
					// flags.
					leftView.setVisibility(View.GONE);
					rightView.layout(0, 0, rightView.getWidth(), rightView.getHeight());
					rightView.startAnimation(fixAnimation);
					isDoingAnimation = false;

					record_tab_right_touch_area.setVisibility(View.GONE);
					if (isMap) {
						setTitleText(R.string.my_footprint);
						// In map mode selectDB always runs; the flags it reads decide whether
						// anything is actually queried, and the map is shown either way.
						rightAdapter.selectDB();
					} else {
						setTitleText(R.string.my_record);
						if (rightAdapter.selectRightList) {
							// 选择了某个城市，或选择“我的行程记录”
							rightAdapter.selectDB();
						} else {
							// 未重新选择
							rightAdapter.showList();
						}
						sendBroadcast(new Intent("TAB_BROADCAST"));
					}
				}
			});

			fixAnimation = new TranslateAnimation(0, 0, 0, 0);
		}
		if (inRight) {
			// The menu rows are reloaded off the UI thread, and the slide-out animation starts
			// only once they are ready and redrawn.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					dbSelectingProgressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// leftAdapter.selectDB fills a new list and swaps it in with one assignment,
					// so getView never sees a half-filled list.
					leftAdapter.selectDB();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					dbSelectingProgressDialog.dismiss();
					leftAdapter.notifyDataSetChanged();
					rightView.startAnimation(rightViewOutAnimation);
				}
			}.execute();
			if (!isMap) {
				sendBroadcast(new Intent("TAB_BROADCAST"));
			}
			// The touch area is shown at once, before the slide, so a tap on the moving panel
			// slides it back.
			record_tab_right_touch_area.setVisibility(View.VISIBLE);
		} else {
			rightView.startAnimation(rightViewInAnimation);
		}
		inRight = !inRight;
	}

	@Override
	protected void initActionBar() {
		// The menu button slides the panel without asking for a reload, so coming back shows the
		// current list or map unchanged.
		setLeftAction(R.drawable.ys_action_bar_three, new OnClickListener() {
			@Override
			public void onClick(View v) {
				rightAdapter.selectRightList = false;
				rightAdapter.selectRightMap = false;
				changeView();
			}
		}, -7, -7, null);

		setRightAction(R.drawable.ys_action_bar_record, R.drawable.ys_action_bar_green_bt_bg, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the composer for a plain record, with POI id 0 and POI type "0".
				startActivity(new Intent(RecordTabActivity.this, RecordMainActivity.class).putExtra("COMMENT_TYPE", RecordMainActivity.COMMENT_TYPE_RECORD)
						.putExtra("COMMENT_POI_ID", 0).putExtra("COMMENT_POI_TYPE", "0"));
				TCFlurryAgent.onEvent("NewRecord");
			}
		}, -7, -7, null);

	}

	@Override
	protected void createGoogleMapView() {

	}

	/**
	 * The menu has three fixed rows (all records, footprint, drafts) followed by one row per city
	 * returned by RecordUtil.getRecordCitys.
	 */
	private class LeftAdapter extends BaseAdapter {
		// 有记录的城市
		private ArrayList<RecordData> recordCitys = new ArrayList<RecordData>();
		private int draftCount = 0;
		/**
		 * Grey used for the footprint row when there is no footprint and for the drafts row when
		 * there are no drafts.
		 */
		private int disabledColor = Color.parseColor("#7F7F7F");
		boolean isHasFootprint = false;

		public LeftAdapter() {
		}

		/**
		 * Runs on the AsyncTask thread in changeView; notifyDataSetChanged is called later on the
		 * UI thread.
		 */
		public void selectDB() {
			ArrayList<RecordData> temprecordCitys = new ArrayList<RecordData>();

			RecordUtil.getRecordCitys(getApplicationContext(), temprecordCitys);
			recordCitys = temprecordCitys;

			isHasFootprint = RecordUtil.isHasFootprint(getApplicationContext());
		}

		@Override
		public int getCount() {
			// Even with no cities there are always three rows, so positions 0 to 2 are always
			// valid.
			return recordCitys.size() + 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_tab_left_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The colour is reset on every bind because a recycled row may still be grey from a
			// disabled row.
			viewHolder.record_tab_left_item_name.setTextColor(Color.WHITE);

			if (position == 0) {
				viewHolder.record_tab_left_item_icon.setImageResource(R.drawable.record_my_record);
				viewHolder.record_tab_left_item_name.setText(R.string.my_record);
				viewHolder.record_tab_left_item_date.setVisibility(View.GONE);
				viewHolder.record_tab_left_item_arrow.setVisibility(View.GONE);
			} else if (position == 1) {
				viewHolder.record_tab_left_item_icon.setImageResource(R.drawable.record_footprint);
				viewHolder.record_tab_left_item_name.setText(R.string.my_footprint);
				viewHolder.record_tab_left_item_date.setVisibility(View.GONE);
				viewHolder.record_tab_left_item_arrow.setVisibility(View.GONE);
				if (!isHasFootprint)
					viewHolder.record_tab_left_item_name.setTextColor(disabledColor);
			} else if (position == 2) {
				viewHolder.record_tab_left_item_icon.setImageResource(R.drawable.draftbox);
				viewHolder.record_tab_left_item_name.setText(R.string.draft);
				// The count is read here rather than in selectDB, and the click handler uses this
				// value to decide whether drafts can open.
				draftCount = RecordUtil.getDraftCount(getApplicationContext());
				if (draftCount > 0) {
					viewHolder.record_tab_left_item_date.setText(draftCount + "");
					viewHolder.record_tab_left_item_date.setVisibility(View.VISIBLE);
				} else {
					viewHolder.record_tab_left_item_name.setTextColor(disabledColor);
					viewHolder.record_tab_left_item_date.setVisibility(View.GONE);
				}
				viewHolder.record_tab_left_item_arrow.setVisibility(View.VISIBLE);
			} else {
				viewHolder.record_tab_left_item_icon.setImageResource(R.drawable.record_city_record);
				// City rows show the unknown-city label when the name is empty and the date of the
				// city's record next to it.
				RecordData recordData = recordCitys.get(position - 3);
				viewHolder.record_tab_left_item_name.setText(TextUtils.isEmpty(recordData.cityName) ? recordUnknownCity
						: recordData.cityName);
				viewHolder.record_tab_left_item_date.setText(RecordUtil.dbTime2Date(getApplicationContext(), recordData.createDate));
				viewHolder.record_tab_left_item_date.setVisibility(View.VISIBLE);
				viewHolder.record_tab_left_item_arrow.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private class ViewHolder {
			// 图标 名称 日期 箭头
			ImageView record_tab_left_item_icon;
			TextView record_tab_left_item_name;
			TextView record_tab_left_item_date;
			ImageView record_tab_left_item_arrow;

			/**
			 * The holder stores itself as the row's tag, and getView reads it back when a row is
			 * recycled.
			 */
			public ViewHolder(View convertView) {
				record_tab_left_item_icon = (ImageView) convertView.findViewById(R.id.record_tab_left_item_icon);
				record_tab_left_item_name = (TextView) convertView.findViewById(R.id.record_tab_left_item_name);
				record_tab_left_item_date = (TextView) convertView.findViewById(R.id.record_tab_left_item_date);
				record_tab_left_item_arrow = (ImageView) convertView.findViewById(R.id.record_tab_left_item_arrow);
				convertView.setTag(this);
			}
		}
	}

	/**
	 * Holds the right panel's data: list rows in recordDatas, map pins in simplifyRecordDatas, and
	 * the counts shown on the map. The two select flags tell selectDB which of these to query.
	 */
	private class RightAdapter extends BaseAdapter {
		// 当前筛选的城市名，以及足迹的城市数、图片数、公里数
		String currentCityName = null, cityCount, picCount, kmCount;
		// 列表模式下的用于关联出每条记录的所有数据
		ArrayList<RecordData> recordDatas = new ArrayList<RecordData>();
		// 地图模式下用于关联出每条在地图上的pin的数据
		ArrayList<SimplifyRecordData> simplifyRecordDatas = new ArrayList<SimplifyRecordData>();
		// 是否选取了列表模式
		boolean selectRightList = true;
		// 是否选取了地图模式
		boolean selectRightMap = false;

		/**
		 * Emoticon table handed to TCUtil.txtToImg when row text is rendered.
		 */
		private String[] imageSpans = RecordTabActivity.this.getResources().getStringArray(R.array.tt_image_spans);

		private OnClickListener recordItemOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row position comes from the tag set in getView; the record opens with the
				// current city filter, which is null for all records.
				int position = (Integer) v.getTag();
				startActivity(new Intent(RecordTabActivity.this, RecordItemActivity.class).putExtra("RECORD_ID",
						recordDatas.get(position).id).putExtra("FILTER", rightAdapter.currentCityName));
			}
		};

		/**
		 * True when the last page query reported more rows; getMore sets it to false while
		 * loading, so only one page is fetched at a time.
		 */
		private boolean hasMore = false;

		public RightAdapter() {
		}

		/**
		 * Setting both flags makes the following selectDB query the list and the map data
		 * together.
		 */
		public void reset() {
			simplifyRecordDatas.clear();
			recordDatas.clear();
			notifyDataSetChanged();
			selectRightList = selectRightMap = true;
			selectDB();
		}

		/**
		 * Runs the queries the flags ask for in the background, then shows the map or the list on
		 * the UI thread, with the shared progress dialog up in between.
		 */
		public void selectDB() {
			new AsyncTask<Void, Void, Void>() {
				// The rows and footprints are read into these in the background; the list and the
				// map take them on the UI thread.
				private ArrayList<RecordData> rows = new ArrayList<RecordData>(recordDatas);
				private ArrayList<SimplifyRecordData> footprints = new ArrayList<SimplifyRecordData>();
				private int[] coordinates;

				@Override
				protected void onPreExecute() {
					dbSelectingProgressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					if (selectRightList) {
						// getRecords appends into rows, a copy of recordDatas, and returns whether
						// more rows remain; callers clear the list first when they want a fresh result.
						hasMore = RecordUtil.getRecords(getApplicationContext(), currentCityName, rows);
					}
					if (selectRightMap) {
						String[] returnInfos = { "", "", "" };
						// Fills footprints and returns the framing bounds. returnInfos comes back
						// holding the picture, city and km counts, in that order, which showMap
						// and the share card display.
						coordinates = RecordUtil.getAllMapRecords(getApplicationContext(), footprints, returnInfos);
						picCount = returnInfos[0];
						cityCount = returnInfos[1];
						kmCount = returnInfos[2];
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The adapter's lists change only here on the UI thread; rows is copied back
					// even when only the map was queried.
					recordDatas.clear();
					recordDatas.addAll(rows);
					notifyDataSetChanged();
					// coordinates is non-null only when map data was queried, so a list-only load
					// never moves the map.
					if (coordinates != null) {
						simplifyRecordDatas.addAll(footprints);
						recordItemizedOverlay.coordinates = coordinates;
						// 框定足迹所在范围
						record_tab_right_layout_map_area_map.getController().setCenter(
								new GeoPoint(
										(int) ((recordItemizedOverlay.coordinates[0] + recordItemizedOverlay.coordinates[1]) / 2 / 1.03f),
										(int) ((recordItemizedOverlay.coordinates[2] + recordItemizedOverlay.coordinates[3]) / 2 / 1.03f)));
						record_tab_right_layout_map_area_map.getController().zoomToSpan(
								recordItemizedOverlay.coordinates[0] - recordItemizedOverlay.coordinates[1],
								recordItemizedOverlay.coordinates[2] - recordItemizedOverlay.coordinates[3]);
					}
					if (isMap) {
						dbSelectingProgressDialog.dismiss();
						showMap();
						// A footprint query that finds no pins leaves map mode and shows the list
						// instead.
						if (simplifyRecordDatas.size() == 0) {
							// 如果在足迹下没有发送行程，返回到我的行程记录
							isMap = false;
							showList();
						} else {
							recordItemizedOverlay.updatePOI();
						}
					} else {
						showList();
						notifyDataSetChanged();
						// list回到起点
						record_tab_right_layout_list.setSelection(0);
						if (getCount() == 0) {
							// The empty placeholder follows the row count after every list load.
							record_tab_right_layout_no_record.setVisibility(View.VISIBLE);
						} else {
							record_tab_right_layout_no_record.setVisibility(View.GONE);
						}
						dbSelectingProgressDialog.dismiss();
					}
				}
			}.execute();
		}

		public void getMore() {
			if (hasMore) {
				// One page at a time: the scrolls that come while it loads ask for nothing more.
				hasMore = false;
				new AsyncTask<Void, Void, Void>() {
					private ArrayList<RecordData> rows = new ArrayList<RecordData>(recordDatas);
					private boolean more;

					@Override
					protected void onPreExecute() {
						dbSelectingProgressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// Appends the next page to a copy of the current rows; the copy replaces
						// recordDatas on the UI thread.
						more = RecordUtil.getRecords(getApplicationContext(), currentCityName, rows);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// hasMore is restored from this query, so further scrolling can fetch the
						// next page.
						hasMore = more;
						recordDatas.clear();
						recordDatas.addAll(rows);
						notifyDataSetChanged();
						dbSelectingProgressDialog.dismiss();
					}
				}.execute();
			}
		}

		void showList() {
			// Only the visibility of the two areas changes; the list and map keep their data.
			record_tab_right_layout_map_area.setVisibility(View.GONE);
			record_tab_right_layout_list_area.setVisibility(View.VISIBLE);
		}

		void showMap() {
			// Shows the counts from the last map query, then refreshes the WeChat icon, whose
			// state can change while the map is hidden.
			record_tab_right_layout_map_area_share_pic.setText(picCount);
			record_tab_right_layout_map_area_share_city.setText(cityCount);
			record_tab_right_layout_map_area_share_km.setText(kmCount);
			record_tab_right_layout_map_area.setVisibility(View.VISIBLE);
			record_tab_right_layout_list_area.setVisibility(View.GONE);
			checkWeixinTimeline();
		}

		@Override
		public int getCount() {
			return recordDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_tab_right_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Tags the clickable area with its position, so recordItemOnClickListener can find the
			// row.
			viewHolder.record_tab_right_item_record_area.setTag(position);

			RecordData recordData = recordDatas.get(position);
			// isSameCityAsPre collapses the city header, so consecutive records from one city hang
			// under a single header.
			if (recordData.isSameCityAsPre) {
				// 与上一条记录同城时不显示城市部分
				viewHolder.record_tab_right_item_city_area.setVisibility(View.GONE);
			} else {
				viewHolder.record_tab_right_item_city_area.setVisibility(View.VISIBLE);
				String[] mmddYyyy = RecordUtil.dbTime2MonthDayAndYear(getApplicationContext(), recordData.createDate);
				viewHolder.record_tab_right_item_city_area_date_m_d.setText(mmddYyyy[0]);
				viewHolder.record_tab_right_item_city_area_date_y.setText(mmddYyyy[1]);
				// The first row hides the timeline stub above it and uses the first-circle image,
				// since nothing comes before it.
				if (position == 0) {
					viewHolder.record_tab_right_item_city_area_timeline_up.setVisibility(View.INVISIBLE);
					viewHolder.record_tab_right_item_city_area_timeline_mid
							.setBackgroundResource(R.drawable.record_tab_right_layout_first_big_circle);
				} else {
					viewHolder.record_tab_right_item_city_area_timeline_up.setVisibility(View.VISIBLE);
					viewHolder.record_tab_right_item_city_area_timeline_mid
							.setBackgroundResource(R.drawable.record_tab_right_layout_big_circle);
				}

				String namePlatePath = RecordUtil.getCityNamePlate(recordData.cityName, cityService);
				// A city with no name plate file gets the unknown-city icon.
				if (namePlatePath == null) {
					viewHolder.record_tab_right_item_city_area_icon.setImageResource(R.drawable.unkown_city_icon);
				} else {
					viewHolder.record_tab_right_item_city_area_icon.setImageBitmap(YSBitmapUtil.getBitmapFromFile(namePlatePath, 0, 0));
				}

				viewHolder.record_tab_right_item_city_area_cityname.setText(TextUtils.isEmpty(recordData.cityName) ? recordUnknownCity
						: recordData.cityName);
			}

			// 具体行程记录部分均显示时分
			viewHolder.record_tab_right_item_record_area_date_h_m.setText(RecordUtil.dbTime2HourMinute(getApplicationContext(),
					recordData.createDate));

			if (recordData.hasPic()) {
				// Rows with a picture load a 300x180 thumbnail of the record's image.
				viewHolder.record_tab_right_item_record_area_pic.setImageBitmap(RecordUtil.getRecordThumbnail(recordData.imageName, 300,
						180));
				viewHolder.record_tab_right_item_record_area_pic_area.setVisibility(View.VISIBLE);
			} else {
				viewHolder.record_tab_right_item_record_area_pic_area.setVisibility(View.GONE);
			}

			if (recordData.hasLocation()) {
				viewHolder.record_tab_right_item_record_area_location_area.setVisibility(View.VISIBLE);
				viewHolder.record_tab_right_item_record_area_location_area_address.setText(recordData.locInfo);
			} else {
				viewHolder.record_tab_right_item_record_area_location_area.setVisibility(View.GONE);
			}

			if (TextUtils.isEmpty(recordData.content)) {
				viewHolder.record_tab_right_item_record_area_content_area_txt.setVisibility(View.GONE);
			} else {
				// 文字显示(有表情)
				viewHolder.record_tab_right_item_record_area_content_area_txt.setVisibility(View.VISIBLE);
				viewHolder.record_tab_right_item_record_area_content_area_txt.setText(TCUtil.txtToImg(getApplicationContext(), 0.5f,
						imageSpans, recordData.content));
			}

			if (TextUtils.isEmpty(recordData.shareTo)) {
				viewHolder.record_tab_right_item_record_area_trasmit_sina.setVisibility(View.GONE);
				viewHolder.record_tab_right_item_record_area_trasmit_tencent.setVisibility(View.GONE);
			} else {
				// shareTo is matched by substring, e.g. "sina,tencent" shows both icons; a value
				// with neither name shows none.
				if (recordData.shareTo.contains("sina"))
					viewHolder.record_tab_right_item_record_area_trasmit_sina.setVisibility(View.VISIBLE);
				else
					viewHolder.record_tab_right_item_record_area_trasmit_sina.setVisibility(View.GONE);
				if (recordData.shareTo.contains("tencent"))
					viewHolder.record_tab_right_item_record_area_trasmit_tencent.setVisibility(View.VISIBLE);
				else
					viewHolder.record_tab_right_item_record_area_trasmit_tencent.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			// 上半部分，当List view头一次显示某个city的行程记录时显示：
			// 月日、年、时间线、城市图标、城市名
			// 该部分可隐藏
			RelativeLayout record_tab_right_item_city_area;
			TextView record_tab_right_item_city_area_date_m_d;
			TextView record_tab_right_item_city_area_date_y;
			ImageView record_tab_right_item_city_area_timeline_up;
			ImageView record_tab_right_item_city_area_timeline_mid;
			ImageView record_tab_right_item_city_area_icon;
			TextView record_tab_right_item_city_area_cityname;

			// 下半部分，具体的行程记录：时分、图片、地点、描述文字
			// 此内容各个部分可隐藏显示
			TextView record_tab_right_item_record_area_date_h_m;
			FrameLayout record_tab_right_item_record_area;// 设置tag处用
			FrameLayout record_tab_right_item_record_area_pic_area;
			ImageView record_tab_right_item_record_area_pic;
			LinearLayout record_tab_right_item_record_area_location_area;
			TextView record_tab_right_item_record_area_location_area_address;
			TextView record_tab_right_item_record_area_content_area_txt;

			// 已分享到的微博
			ImageView record_tab_right_item_record_area_trasmit_tencent;
			ImageView record_tab_right_item_record_area_trasmit_sina;

			public ViewHolder(View convertView) {
				// 城市部分
				record_tab_right_item_city_area = (RelativeLayout) convertView.findViewById(R.id.record_tab_right_item_city_area);
				record_tab_right_item_city_area_date_m_d = (TextView) convertView
						.findViewById(R.id.record_tab_right_item_city_area_date_m_d);
				record_tab_right_item_city_area_date_y = (TextView) convertView
						.findViewById(R.id.record_tab_right_item_city_area_date_y);

				record_tab_right_item_city_area_timeline_up = (ImageView) convertView
						.findViewById(R.id.record_tab_right_item_city_area_timeline_up);
				record_tab_right_item_city_area_timeline_mid = (ImageView) convertView
						.findViewById(R.id.record_tab_right_item_city_area_timeline_mid);
				record_tab_right_item_city_area_icon = (ImageView) convertView
						.findViewById(R.id.record_tab_right_item_city_area_icon);
				record_tab_right_item_city_area_cityname = (TextView) convertView
						.findViewById(R.id.record_tab_right_item_city_area_cityname);

				// 具体的行程记录中不显示城市信息
				// 时分
				record_tab_right_item_record_area_date_h_m = (TextView) convertView
						.findViewById(R.id.record_tab_right_item_record_area_date_h_m);

				record_tab_right_item_record_area = (FrameLayout) convertView.findViewById(R.id.record_tab_right_item_record_area);
				record_tab_right_item_record_area.setOnClickListener(recordItemOnClickListener);

				record_tab_right_item_record_area_pic_area = (FrameLayout) convertView
						.findViewById(R.id.record_tab_right_item_record_area_pic_area);
				record_tab_right_item_record_area_pic = (ImageView) convertView
						.findViewById(R.id.record_tab_right_item_record_area_pic);
				record_tab_right_item_record_area_location_area = (LinearLayout) convertView
						.findViewById(R.id.record_tab_right_item_record_area_location_area);
				record_tab_right_item_record_area_location_area_address = (TextView) convertView
						.findViewById(R.id.record_tab_right_item_record_area_location_area_address);
				record_tab_right_item_record_area_content_area_txt = (TextView) convertView
						.findViewById(R.id.record_tab_right_item_record_area_content_area_txt);

				record_tab_right_item_record_area_trasmit_tencent = (ImageView) convertView
						.findViewById(R.id.record_tab_right_item_record_area_trasmit_tencent);
				record_tab_right_item_record_area_trasmit_sina = (ImageView) convertView
						.findViewById(R.id.record_tab_right_item_record_area_trasmit_sina);

				convertView.setTag(this);
			}
		}
	}

	/**
	 * Draws one pin per cluster of footprints that are near each other on screen. A tap opens a
	 * popup, and a popup click either opens the record or zooms into the cluster.
	 */
	private class RecordItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Bounds of the footprint: index 0 minus 1 gives the latitude span and index 2 minus 3 the
		 * longitude span. selectDB sets it from the map query before any framing code reads it.
		 */
		int[] coordinates;
		/**
		 * One representative record per cluster, in the same order as overlayItems, so an onTap
		 * index applies to both lists.
		 */
		ArrayList<SimplifyRecordData> aggregateSimplifyRecordDatas = new ArrayList<SimplifyRecordData>();
		private ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
		private View popupView;
		private ImageView record_map_popview_icon;
		private ImageView record_map_popview_icon_frame;
		private TextView record_map_popview_txt;

		public RecordItemizedOverlay(Drawable defaultMarker) {
			super(defaultMarker);

			// The popup is added to the map once and hidden; onTap moves it onto the tapped pin.
			popupView = LayoutInflater.from(RecordTabActivity.this).inflate(R.layout.record_map_popview, null);
			record_map_popview_icon = (ImageView) popupView.findViewById(R.id.record_map_popview_icon);
			record_map_popview_icon_frame = (ImageView) popupView.findViewById(R.id.record_map_popview_icon_frame);
			record_map_popview_txt = (TextView) popupView.findViewById(R.id.record_map_popview_txt);

			record_tab_right_layout_map_area_map.addView(popupView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			popupView.setVisibility(View.GONE);

			popupView.findViewById(R.id.record_map_popview_area).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SimplifyRecordData simplifyRecordData = (SimplifyRecordData) popupView.getTag();
					// A single record, or a cluster at maximum zoom, opens the record. Otherwise
					// the map zooms to the cluster's span and regroups the pins.
					if (simplifyRecordData.count == 1
							|| record_tab_right_layout_map_area_map.getZoomLevel() == record_tab_right_layout_map_area_map
									.getMaxZoomLevel()) {
						startActivity(new Intent(RecordTabActivity.this, RecordItemActivity.class).putExtra("RECORD_ID", simplifyRecordData.id)
								.putExtra("FILTER", rightAdapter.currentCityName));
					} else {
						record_tab_right_layout_map_area_map.getController().setCenter(
								new GeoPoint((int) (simplifyRecordData.la * 1E6), (int) (simplifyRecordData.lo * 1E6)));
						record_tab_right_layout_map_area_map.getController().zoomToSpan(simplifyRecordData.laSpanE,
								simplifyRecordData.loSpanE);
						updatePOI();
					}
				}
			});
		}

		/**
		 * 如果计算出来pin间间距小于MIN_DISTANCE像素，则重叠显示
		 */
		public void updatePOI() {
			// Regroups the pins, rebuilds the overlay items in the same order, hides the popup and
			// calls populate so the overlay redraws.
			computeAggregateSimplifyRecordDatas();
			overlayItems.clear();
			for (SimplifyRecordData simplifyRecordData : aggregateSimplifyRecordDatas) {
				overlayItems.add(new OverlayItem(new GeoPoint((int) (simplifyRecordData.la * 1E6), (int) (simplifyRecordData.lo * 1E6)), null,
						null));
			}
			popupView.setVisibility(View.GONE);
			populate();
		}

		/**
		 * 将屏幕上相互靠近的pin聚合为一个pin显示，并记下聚合的记录数及这些记录的经纬度范围
		 */
		private void computeAggregateSimplifyRecordDatas() {
			// Groups pins greedily in data order. Each record not yet claimed becomes a
			// representative and claims every unclaimed record within MIN_DISTANCE of it, itself
			// included. Example: A and B 10 px apart with C 100 px away give A a count of 2 and C
			// a count of 1. Neighbours are measured from the representative only, not chained
			// through other records.
			aggregateSimplifyRecordDatas.clear();
			ArrayList<SimplifyRecordData> doneSimplifyRecordDatas = new ArrayList<SimplifyRecordData>();
			ArrayList<SimplifyRecordData> todoSimplifyRecordDatas = new ArrayList<SimplifyRecordData>(rightAdapter.simplifyRecordDatas);
			for (int index = 0; todoSimplifyRecordDatas.size() > 0 && index < rightAdapter.simplifyRecordDatas.size(); index++) {
				SimplifyRecordData simplifyRecordData = rightAdapter.simplifyRecordDatas.get(index);
				if (doneSimplifyRecordDatas.contains(simplifyRecordData))
					continue;
				aggregateSimplifyRecordDatas.add(simplifyRecordData);
				int count = 0;
				// The claimed records' bounds build up here through setSpan, starting from zeros;
				// the spans taken from it drive the zoom when the cluster's popup is clicked.
				int[] tempCoordinates = { 0, 0, 0, 0 };
				Iterator<SimplifyRecordData> iterator = todoSimplifyRecordDatas.iterator();
				while (iterator.hasNext()) {
					SimplifyRecordData simplifyRecordData2 = iterator.next();
					if (isNeighbour(simplifyRecordData, simplifyRecordData2)) {
						doneSimplifyRecordDatas.add(simplifyRecordData2);
						iterator.remove();
						count++;
						RecordUtil.setSpan(tempCoordinates, simplifyRecordData2.la, simplifyRecordData2.lo);
					}
				}
				// count includes the representative itself, because isNeighbour of a record with
				// itself is true at zero distance.
				simplifyRecordData.count = count;
				simplifyRecordData.laSpanE = tempCoordinates[0] - tempCoordinates[1];
				simplifyRecordData.loSpanE = tempCoordinates[2] - tempCoordinates[3];
			}
		}

		/**
		 * Projects both points to screen pixels at the current zoom and compares them axis by
		 * axis, so the result changes with zoom.
		 */
		private boolean isNeighbour(SimplifyRecordData simplifyRecordData1, SimplifyRecordData simplifyRecordData2) {
			Point p1 = new Point();
			record_tab_right_layout_map_area_map.getProjection().toPixels(
					new GeoPoint((int) (simplifyRecordData1.la * 1E6), (int) (simplifyRecordData1.lo * 1E6)), p1);

			Point p2 = new Point();
			record_tab_right_layout_map_area_map.getProjection().toPixels(
					new GeoPoint((int) (simplifyRecordData2.la * 1E6), (int) (simplifyRecordData2.lo * 1E6)), p2);

			return Math.abs(p1.x - p2.x) < MIN_DISTANCE && Math.abs(p1.y - p2.y) < MIN_DISTANCE;
		}

		@Override
		protected OverlayItem createItem(int index) {
			return overlayItems.get(index);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		@Override
		protected boolean onTap(int index) {
			// The tapped index is valid for overlayItems and aggregateSimplifyRecordDatas alike,
			// because updatePOI builds one from the other in the same order.
			OverlayItem overlayItem = overlayItems.get(index);
			record_tab_right_layout_map_area_map.getController().animateTo(overlayItem.getPoint());
			record_tab_right_layout_map_area_map.updateViewLayout(popupView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, overlayItem.getPoint(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			popupView.setVisibility(View.VISIBLE);

			SimplifyRecordData simplifyRecordData = aggregateSimplifyRecordDatas.get(index);
			// The full record is read from the database on each tap to decide between the photo
			// thumbnail and the location icon.
			RecordData recordData = RecordUtil.getRecordById(getApplicationContext(), simplifyRecordData.id);
			if (recordData.hasPic()) {
				record_map_popview_icon_frame.setVisibility(View.VISIBLE);
				record_map_popview_icon.setImageBitmap(RecordUtil.getRecordThumbnail(recordData.imageName, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
			} else {
				record_map_popview_icon_frame.setVisibility(View.GONE);
				record_map_popview_icon.setImageResource(R.drawable.record_map_location);
			}
			record_map_popview_txt.setText(simplifyRecordData.count + getString(R.string.record_count));
			// The tag is what the popup click handler and onResume read as the last tapped
			// cluster.
			popupView.setTag(simplifyRecordData);
			TCFlurryAgent.onEvent("FootPrintPIN");
			return super.onTap(index);
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// Any tap on the map hides the popup first. If the base tap handling throws, the
			// exception is printed and the tap is reported as handled.
			popupView.setVisibility(View.GONE);
			boolean result = true;
			try {
				result = super.onTap(p, mapView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
