/*
 * A record viewer without a map: it shows one record's time, date, picture, text, address and
 * share badges. From there the user can step to neighbouring records, share, open the picture full
 * screen or delete it. onResume fetches the record and its two neighbours from RecordUtil under
 * the FILTER extra, and the arrow and delete handlers move along that chain. Each step ends in
 * refreshUI, which redraws from the three record fields, and the picture dialog reads the current
 * record when it is built.
 */
package com.tc.yuanshi.record;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.yuanshi.YSBaseNoMapActivity;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.km.R;

public class RecordItemNoMapActivity extends YSBaseNoMapActivity {
	/**
	 * Extra key for the city name that limits neighbour lookups; null if the caller omits it.
	 */
	public static final String FILTER = "FILTER";
	/**
	 * Extra key for the starting record id; id 1 is used when it is missing.
	 */
	public static final String RECORD_ID = "RECORD_ID";
	private static final int SHOW_DELETE_DIALOG = 7;
	private static final int SHOW_BIG_PIC_DIALOG = 77;
	private String cityName;

	/**
	 * Kept from onCreate and given to TCUtil.txtToImg with a 0.7 scale on each text refresh.
	 */
	private String[] imageSpans;
	/**
	 * preRecordData is RecordUtil.getNextRecord of the current id and nextRecordData is
	 * RecordUtil.getPreRecord; a null field shows the light arrow and blocks that step.
	 */
	private RecordData preRecordData;
	/**
	 * Every refresh, dialog and handler reads it, so it must be non-null while the screen is
	 * shown.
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
	private ImageView record_item_layout_trasmit_tencent;
	private ImageView record_item_layout_trasmit_sina;
	private ImageView record_item_layout_bottom_share;
	private ImageView record_item_layout_bottom_delete;

	/**
	 * Dialog button handler keyed on the view tag: 0 deletes and then moves to the nextRecordData
	 * side first, the preRecordData side second, or finishes; 1 just dismisses; other tags are
	 * ignored.
	 */
	private View.OnClickListener picDeleteOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
			case 0:
				RecordUtil.deleteRecordById(getApplicationContext(),
						currentRecordData.id);
				if (nextRecordData != null) {
					// true keeps the deleted record out of preRecordData, so the former neighbour
					// on that side stays.
					getNextRecord(true);
					refreshUI();
				} else if (preRecordData != null) {
					getPreRecord(true);
					refreshUI();
				} else {
					// No record remains on either side, so there is nothing left to show.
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
		cityName = getIntent().getStringExtra(FILTER);
		setContentView(R.layout.record_item_nomap_layout);
		imageSpans = getResources().getStringArray(R.array.tt_image_spans);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		record_item_layout_title_time = (TextView) findViewById(R.id.record_item_layout_title_time);
		record_item_layout_title_date = (TextView) findViewById(R.id.record_item_layout_title_date);
		record_item_layout_title_next = (ImageView) findViewById(R.id.record_item_layout_title_next);
		// A click does nothing while nextRecordData is null.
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
		// A click does nothing while preRecordData is null.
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
		record_item_layout_trasmit_tencent = (ImageView) findViewById(R.id.record_item_layout_trasmit_tencent);
		record_item_layout_trasmit_sina = (ImageView) findViewById(R.id.record_item_layout_trasmit_sina);
		record_item_layout_bottom_share = (ImageView) findViewById(R.id.record_item_layout_bottom_share);
		// Starts RecordMainActivity in share mode, with POI id 0 and type "0", passing the shown
		// record's text and image name.
		record_item_layout_bottom_share
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(RecordItemNoMapActivity.this,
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
		// Built once by onCreateDialog and reused; picDeleteOnClickListener reacts to its buttons.
		record_item_layout_bottom_delete
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialog(SHOW_DELETE_DIALOG, null);
					}
				});

	}

	
	@Override
	protected void initActionBar() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// As in the map variant, the record is loaded only on the first resume, so a record reached
		// by stepping is kept after returning from another screen.
		if (currentRecordData == null) {
			currentRecordData = RecordUtil.getRecordById(getApplicationContext(),
					getIntent().getIntExtra(RECORD_ID, 1));
		}
		// Neighbours are fetched anew on every resume, so changes made elsewhere show up in the
		// arrows.
		preRecordData = RecordUtil.getNextRecord(getApplicationContext(),
				cityName, currentRecordData.id);
		nextRecordData = RecordUtil.getPreRecord(getApplicationContext(),
				cityName, currentRecordData.id);
		refreshUI();
	}

	/**
	 * Moves to RecordUtil.getNextRecord of the current record and fetches that record's own next
	 * as the new preRecordData. Unless isDeleted, the record being left becomes nextRecordData.
	 * Example: current B, pre C, next A gives current C, next B, pre the record after C. A null
	 * result clears preRecordData too.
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
	 * Reverse direction of getPreRecord, built on RecordUtil.getPreRecord: the record being left
	 * becomes preRecordData unless it was deleted, and nextRecordData is cleared when nothing is
	 * found.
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
	 * Rebuilds all views from the current record and both neighbours; call it after any of them
	 * changes.
	 */
	private void refreshUI() {
		// Split on "_": index 0 is the time and index 1 the date, so the formatted string needs at
		// least one "_".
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
		// A 480 by 250 thumbnail is shown; a record without a picture hides the area and so its
		// full-screen click.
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

		// Hidden first so an address from the previous record does not stay visible.
		record_item_layout_location.setVisibility(View.GONE);
		if (currentRecordData.hasLocation()) {
			record_item_layout_location_address
					.setText(currentRecordData.locInfo);
			record_item_layout_location.setVisibility(View.VISIBLE);
		}
		// Substring checks on shareTo, which must be non-null; one value may contain both names.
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
	 * Each dialog id is created once and then reused by the activity; the big picture is removed
	 * before each showing, so it is read from the current record each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == SHOW_DELETE_DIALOG) {
			// Button labels come from R.array.delete_record_dialog, and clicks go to
			// picDeleteOnClickListener.
			return TCUtil.getIOSDialog(this, null,
					getResources().getStringArray(R.array.delete_record_dialog),
					picDeleteOnClickListener);
		}else if (id == SHOW_BIG_PIC_DIALOG) {
			return TCUtil.getFullScreenPicDialog(this, YSBitmapUtil.getBitmapFromFile(currentRecordData.imageName, 0, 0));
		}else {
			return super.onCreateDialog(id, args);
		}
	}

}
