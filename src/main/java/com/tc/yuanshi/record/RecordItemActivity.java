/*
 * Shows one stored record at a time, with its time, date, picture thumbnail, text, address, a
 * small map and share badges. It also lets the user step to neighbouring records, share the
 * record, see the picture full screen or delete it. onResume loads the record named by the
 * RECORD_ID extra and asks RecordUtil for its two neighbours, scoped by the FILTER extra. The
 * arrow and delete handlers then move along that chain, and each step ends in refreshUI, which
 * redraws every view from the three record fields. The map overlay and the full-screen picture
 * dialog read currentRecordData when they draw or are built, so they follow each step.
 */
package com.tc.yuanshi.record;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tc.TCUtil;
import com.tc.yuanshi.YSBaseMapActivity;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.km.R;

public class RecordItemActivity extends YSBaseMapActivity {
	/**
	 * Intent extra key for the city name that scopes which records count as neighbours in every
	 * RecordUtil lookup; it is also an argument to the share string.
	 */
	public static final String FILTER = "FILTER";
	/**
	 * Intent extra key for the id of the first record to show; onResume uses id 1 when the extra
	 * is absent.
	 */
	public static final String RECORD_ID = "RECORD_ID";
	/**
	 * Dialog ids for showDialog; onCreateDialog builds the matching dialog and hands any other id
	 * to the base class.
	 */
	private static final int SHOW_DELETE_DIALOG = 7;
	private static final int SHOW_BIG_PIC_DIALOG = 77;
	private String cityName;

	/**
	 * Loaded once in onCreate and handed to TCUtil.txtToImg each time refreshUI sets the record
	 * text.
	 */
	private String[] imageSpans;
	/**
	 * preRecordData holds what RecordUtil.getNextRecord returns for the current id, and
	 * nextRecordData what RecordUtil.getPreRecord returns; null means nothing on that side, which
	 * shows the light arrow and blocks the step.
	 */
	private RecordData preRecordData;
	/**
	 * Read by refreshUI, the pin overlay, the share and map handlers and the picture dialog, so it
	 * must be non-null whenever any of them runs.
	 */
	private RecordData currentRecordData;
	private RecordData nextRecordData;

	private ProgressDialog progressDialog;

	private TextView record_item_layout_title_time;
	private TextView record_item_layout_title_date;
	private ImageView record_item_layout_title_next;
	private ImageView record_item_layout_title_pre;
	private FrameLayout record_item_layout_pic_area;
	private ImageView record_item_layout_pic_area_pic;
	private TextView record_item_layout_content;
	private LinearLayout record_item_layout_location;
	private TextView record_item_layout_location_address;
	private FrameLayout record_item_layout_map_layout;
	private MapView record_item_layout_map;
	private ImageView record_item_layout_trasmit_tencent;
	private ImageView record_item_layout_trasmit_sina;
	private ImageView record_item_layout_bottom_share;
	private ImageView record_item_layout_bottom_delete;

	/**
	 * Handles both buttons of the delete dialog by the pressed view's tag: 0 deletes the record
	 * from storage and then shows the nextRecordData side if it has a record, else the
	 * preRecordData side, else closes the screen; 1 only closes the dialog; any other tag does
	 * nothing.
	 */
	private View.OnClickListener picDeleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
			case 0:
				RecordUtil.deleteRecordById(getApplicationContext(),
						currentRecordData.id);
				if (nextRecordData != null) {
					// Passing true stops getNextRecord from copying the deleted record into
					// preRecordData, so the old preRecordData stays as the neighbour on that side.
					getNextRecord(true);
					refreshUI();
				} else if (preRecordData != null) {
					getPreRecord(true);
					refreshUI();
				} else {
					// Neither side has a record left, so the screen closes instead of showing an
					// empty record.
					finish();
				}
				dismissDialog(SHOW_DELETE_DIALOG);
				break;
			case 1:
				dismissDialog(SHOW_DELETE_DIALOG);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Null when the extra is missing; it is passed unchanged to each neighbour lookup.
		cityName = getIntent().getStringExtra(FILTER);
		setContentView(R.layout.record_item_layout);
		imageSpans = getResources().getStringArray(R.array.tt_image_spans);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		record_item_layout_title_time = (TextView) findViewById(R.id.record_item_layout_title_time);
		record_item_layout_title_date = (TextView) findViewById(R.id.record_item_layout_title_date);
		record_item_layout_title_next = (ImageView) findViewById(R.id.record_item_layout_title_next);
		// Steps only when a record exists on that side; refreshUI shows the light arrow icon when
		// it does not.
		record_item_layout_title_next
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (nextRecordData != null) {
							getNextRecord(false);
						}
					}
				});
		record_item_layout_title_pre = (ImageView) findViewById(R.id.record_item_layout_title_pre);
		// Same guard on the other side: a null preRecordData makes the click do nothing.
		record_item_layout_title_pre
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (preRecordData != null) {
							getPreRecord(false);
						}
					}
				});
		record_item_layout_pic_area = (FrameLayout) findViewById(R.id.record_item_layout_pic_area);
		record_item_layout_pic_area
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removed first, so the dialog is built again from the record shown now.
						removeDialog(SHOW_BIG_PIC_DIALOG);
						showDialog(SHOW_BIG_PIC_DIALOG, null);
					}
				});
		record_item_layout_pic_area_pic = (ImageView) findViewById(R.id.record_item_layout_pic_area_pic);
		record_item_layout_content = (TextView) findViewById(R.id.record_item_layout_content);
		record_item_layout_location = (LinearLayout) findViewById(R.id.record_item_layout_location);
		record_item_layout_location_address = (TextView) findViewById(R.id.record_item_layout_location_address);
		record_item_layout_map_layout = (FrameLayout) findViewById(R.id.record_item_layout_map_layout);
		record_item_layout_map = (MapView) findViewById(R.id.record_item_layout_map);
		// Opens the full map for the current record with its address and coordinates;
		// RecordItemMapActivity reads LA and LO with getFloatExtra and uses 0 for a missing one.
		record_item_layout_map_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(RecordItemActivity.this,
								RecordItemMapActivity.class);
						intent.putExtra(RecordItemMapActivity.ADDRESS,
								currentRecordData.locInfo);
						intent.putExtra(RecordItemMapActivity.LA,
								currentRecordData.la);
						intent.putExtra(RecordItemMapActivity.LO,
								currentRecordData.lo);
						startActivity(intent);
					}
				});
		// On every draw this projects the current record's position to screen pixels and draws the
		// pin with its top-left 16 px left of and 71 px above that point. Degrees are scaled by
		// 1e6 to the integer microdegrees GeoPoint takes, so 30.5 becomes 30500000. The pin bitmap
		// is decoded from resources on each draw.
		record_item_layout_map.getOverlays().add(new Overlay() {
			@Override
			public void draw(Canvas canvas, MapView mapView, boolean shadow) {
				Point p = record_item_layout_map.getProjection().toPixels(new GeoPoint((int)(currentRecordData.la * 1e6), (int)(currentRecordData.lo* 1e6)), null);
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin), p.x - 16, p.y - 71 , new Paint(Paint.ANTI_ALIAS_FLAG));
			}
		});
		record_item_layout_trasmit_tencent = (ImageView) findViewById(R.id.record_item_layout_trasmit_tencent);
		record_item_layout_trasmit_sina = (ImageView) findViewById(R.id.record_item_layout_trasmit_sina);
		record_item_layout_bottom_share = (ImageView) findViewById(R.id.record_item_layout_bottom_share);
		// Opens RecordMainActivity in share mode with a POI id of 0 and POI type "0", carrying the
		// current record's text and image file name.
		record_item_layout_bottom_share
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(RecordItemActivity.this,
								RecordMainActivity.class);
						intent.putExtra("COMMENT_TYPE", RecordMainActivity.COMMENT_TYPE_SHARE);
						intent.putExtra("COMMENT_POI_ID", 0);
						intent.putExtra("COMMENT_POI_TYPE", "0");
						getString(
								R.string.record_share_string, cityName,
								getString(R.string.share_name),
								getString(R.string.app_url));
						intent.putExtra("RECORD_CONTENT",
								currentRecordData.content);
						intent.putExtra("RECORD_PIC",
								currentRecordData.imageName);
						startActivity(intent);
					}
				});
		record_item_layout_bottom_delete = (ImageView) findViewById(R.id.record_item_layout_bottom_delete);
		// The dialog is built by onCreateDialog on first use and then reused;
		// picDeleteOnClickListener handles its buttons.
		record_item_layout_bottom_delete
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(SHOW_DELETE_DIALOG, null);
					}
				});

	}
	
	/**
	 * Left empty; this screen uses the MapView found in its own layout in onCreate.
	 */
	@Override
	protected void createGoogleMapView() {
		
	}
	
	@Override
	protected void initActionBar() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loaded only on the first resume, so a record reached by stepping stays on screen after
		// coming back from another activity.
		if (currentRecordData == null) {
			currentRecordData = RecordUtil.getRecordById(
					getApplicationContext(),
					getIntent().getIntExtra(RECORD_ID, 1));
		}
		// Neighbours are looked up again on every resume, so the arrows match what storage holds
		// now.
		preRecordData = RecordUtil.getNextRecord(getApplicationContext(),
				cityName, currentRecordData.id);
		nextRecordData = RecordUtil.getPreRecord(getApplicationContext(),
				cityName, currentRecordData.id);
		refreshUI();
	}

	/**
	 * Steps towards the preRecordData side. The new current record is RecordUtil.getNextRecord of
	 * the old one, and that record's own getNextRecord result becomes preRecordData. With
	 * isDeleted false, the old current record becomes nextRecordData; with true, nextRecordData is
	 * kept, because the old record is gone. Trace: current B, pre C, next A; the step gives
	 * current C, next B and pre the record after C. If the lookup returns null, preRecordData is
	 * cleared as well.
	 */
	private void getPreRecord(boolean isDeleted) {

		if (!isDeleted) {
			nextRecordData = currentRecordData;
		}
		currentRecordData = RecordUtil.getNextRecord(getApplicationContext(),
				cityName, currentRecordData.id);
		if (currentRecordData == null) {
			preRecordData = null;
		} else {
			preRecordData = RecordUtil.getNextRecord(getApplicationContext(),
					cityName, currentRecordData.id);
		}
		refreshUI();
	}

	/**
	 * Mirror of getPreRecord: it moves with RecordUtil.getPreRecord, puts the old current record
	 * into preRecordData unless it was deleted, and clears nextRecordData when nothing is found.
	 */
	private void getNextRecord(boolean isDeleted) {
		if (!isDeleted) {
			preRecordData = currentRecordData;
		}
		currentRecordData = RecordUtil.getPreRecord(getApplicationContext(),
				cityName, currentRecordData.id);
		if (currentRecordData == null) {
			nextRecordData = null;
		} else {
			nextRecordData = RecordUtil.getPreRecord(getApplicationContext(),
					cityName, currentRecordData.id);
		}
		refreshUI();
	}

	/**
	 * Redraws every view from currentRecordData and both neighbour fields, so it has to run after
	 * any of them changes.
	 */
	private void refreshUI() {
		// The result is split on "_" into time first and date second, so it must contain "_" for
		// timeDate[1] to exist.
		String[] timeDate = RecordUtil.dbTime2TimeAndDate(getApplicationContext(),
				currentRecordData.createDate).split("_");
		record_item_layout_title_time.setText(timeDate[0]);
		record_item_layout_title_date.setText(timeDate[1]);
		if (nextRecordData == null) {
			record_item_layout_title_next
					.setImageResource(R.drawable.ys_action_bar_arrow_right_light);
		} else {
			record_item_layout_title_next
					.setImageResource(R.drawable.ys_action_bar_arrow_right_normal);
		}
		if (preRecordData == null) {
			record_item_layout_title_pre
					.setImageResource(R.drawable.ys_action_bar_arrow_left_light);
		} else {
			record_item_layout_title_pre
					.setImageResource(R.drawable.ys_action_bar_arrow_left_normal);
		}
		// The thumbnail is requested at 480 by 250; without a picture the whole area is hidden,
		// and its full-screen click handler with it.
		if (currentRecordData.hasPic()) {
			record_item_layout_pic_area_pic
					.setImageBitmap(RecordUtil.getRecordThumbnail(
							currentRecordData.imageName, 480, 250));
			record_item_layout_pic_area.setVisibility(View.VISIBLE);
		} else {
			record_item_layout_pic_area.setVisibility(View.GONE);
		}
		record_item_layout_content.setText(TCUtil.txtToImg(
				getApplicationContext(), 0.7f, imageSpans,
				currentRecordData.content));

		// Both location views are hidden first, so a record without a location does not keep the
		// previous record's address or map.
		record_item_layout_location.setVisibility(View.GONE);
		record_item_layout_map_layout.setVisibility(View.GONE);
		if (currentRecordData.hasLocation()) {
			record_item_layout_location_address
					.setText(currentRecordData.locInfo);
			record_item_layout_location.setVisibility(View.VISIBLE);
			record_item_layout_map_layout.setVisibility(View.VISIBLE);
			// Centres the small map on the same point the pin overlay draws.
			MapController mc = record_item_layout_map.getController();
			mc.animateTo(new GeoPoint(
					(int) (currentRecordData.la * 1e6),
					(int) (currentRecordData.lo * 1e6)));
		}
		// shareTo is matched by substring, so one string can switch on both badges; it must be
		// non-null.
		if (currentRecordData.shareTo.contains("sina")) {
			record_item_layout_trasmit_sina.setVisibility(View.VISIBLE);
		} else {
			record_item_layout_trasmit_sina.setVisibility(View.GONE);
		}
		if (currentRecordData.shareTo.contains("tencent")) {
			record_item_layout_trasmit_tencent.setVisibility(View.VISIBLE);
		} else {
			record_item_layout_trasmit_tencent.setVisibility(View.GONE);
		}
	}


	/**
	 * The activity creates each dialog id only once, so this runs on the first showDialog call for
	 * that id; the big picture is removed before each showing, so it runs for each of those.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == SHOW_DELETE_DIALOG) {
			// The delete dialog's buttons come from R.array.delete_record_dialog, and its clicks
			// go to picDeleteOnClickListener.
			return TCUtil.getIOSDialog(this, null,
					getResources().getStringArray(R.array.delete_record_dialog),
					picDeleteOnClickListener);
		}else if (id == SHOW_BIG_PIC_DIALOG) {
			return TCUtil.getFullScreenPicDialog(this,
					YSBitmapUtil.getBitmapFromFile(currentRecordData.imageName, 0, 0));
		}else {
			return super.onCreateDialog(id, args);
		}
	}

}
