/*
 * Places the left panel (cities with records, and drafts) under the right panel (the record
 * timeline) in one FrameLayout. changeView slides the right panel sideways by deltaWidth to
 * uncover the left panel, and slides it back again. inRight tracks which panel is showing, and
 * isDoingAnimation blocks the back key while a slide runs. Picking a left row sets rightAdapter's
 * city filter and selectRightList; the reload then runs when the closing slide ends. The right
 * list loads record pages in AsyncTasks behind a shared progress dialog, and reloads from the
 * start on a RECORD_DB_CHANGED broadcast.
 */
package com.tc.yuanshi.record;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.view.TCListView;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.YSMainNoMapActivity;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;

/**
 * Tab 2 without a map: the records list and its left panel, with no footprint map and no
 * footprint share. Records open in RecordItemNoMapActivity.
 */
public class RecordTabNoMapActivity extends YSMainNoMapActivity {
	/**
	 * Dialog id for the full-screen guide image, shown on the first visit only.
	 */
	private static final int SHOW_LEAD_PAGE = 7;
	/**
	 * Visible only while the left panel is open; tapping it slides the list back.
	 */
	private View record_tab_right_touch_area;
	private FrameLayout record_tab_layout;
	private View leftView, rightView;
	private TCListView record_tab_left_layout_list;
	private ImageView draft_tip, record_tab_right_layout_changeview;

	private TCListView record_tab_right_layout_list;
	private RelativeLayout record_tab_right_layout_no_record;

	private LeftAdapter leftAdapter;
	private RightAdapter rightAdapter;
	private TranslateAnimation rightViewInAnimation, rightViewOutAnimation;
	private TranslateAnimation fixAnimation;
	private ProgressDialog dbSelectingProgressDialog;
	/**
	 * Set once in changeView as the screen width minus the width of the left action-bar button.
	 * E.g. a 480 px screen and a 60 px button give a 420 px left panel and a slide of 420 px,
	 * leaving 60 px of the list showing.
	 */
	private int deltaWidth;
	/**
	 * inRight flips when a slide is requested, not when it finishes.
	 */
	private boolean inRight, isDoingAnimation;
	private String recordUnknownCity = null;

	/*
	 * 有新的记录插入数据库时，更新行程记录列表中的记录，并将列表滚动到顶端。
	 */
	private BroadcastReceiver recordDBChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// reset clears the list and reloads it, which also sends the list back to the top.
			rightAdapter.reset();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning from the draft screen updates the tip.
		if (RecordUtil.getDraftCount(getApplicationContext()) > 0)
			draft_tip.setVisibility(View.VISIBLE);
		else
			draft_tip.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored during a slide. From the right list it leaves the activity; from the left
		// panel it slides the list back.
		if (!isDoingAnimation) {
			if (inRight) {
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
			final Dialog bigImgDialog = dialog = new Dialog(this, R.style.tt_dialog);
			ImageView leadPage = new ImageView(this);
			leadPage.setScaleType(ScaleType.FIT_XY);
			leadPage.setImageResource(R.drawable.record_leadpage);
			leadPage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bigImgDialog.dismiss();
				}
			});
			// The image fills the dialog, and the window is then sized to the display's full pixel
			// size.
			dialog.setContentView(leadPage, new WindowManager.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			dialog.setCanceledOnTouchOutside(true);

			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

			final DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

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

		// The flag is cleared right after the guide is shown, so it appears only once.
		if (RecordUtil.getIsFirstComeInTab(getApplicationContext())) {
			showDialog(SHOW_LEAD_PAGE);
			RecordUtil.setIsFirstComeInTabFalse(getApplicationContext());
		}
		dbSelectingProgressDialog = new ProgressDialog(this);
		// Not cancelable, so it stays up until the task that showed it dismisses it in
		// onPostExecute.
		dbSelectingProgressDialog.setCancelable(false);

		LayoutInflater inflater = LayoutInflater.from(this);
		leftView = inflater.inflate(R.layout.record_tab_left_layout, null);
		rightView = inflater.inflate(R.layout.record_tab_nomap_right_layout, null);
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
		record_tab_right_layout_list = (TCListView) rightView.findViewById(R.id.record_tab_right_layout_list);
		record_tab_right_layout_no_record = (RelativeLayout) rightView.findViewById(R.id.record_tab_right_layout_no_record);

		// The screen starts on the record list with the left panel hidden.
		inRight = true;

		record_tab_layout = new FrameLayout(this);
		record_tab_layout.addView(leftView);
		// Added last, so the list is drawn above the left panel and uncovers it when it slides
		// away.
		record_tab_layout.addView(rightView);
		leftView.setVisibility(View.GONE);

		setContentView(record_tab_layout);

		setTitleText(R.string.my_record);

		leftAdapter = new LeftAdapter();
		record_tab_left_layout_list.setAdapter(leftAdapter);
		record_tab_left_layout_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position为0是所有的行程记录
				// position为1是草稿
				// 其他为城市的行程记录
				switch (position) {
				case 0:
					// A null city means all records. Clearing the rows makes the next selectDB
					// read from the start, because getRecords appends to a copy of recordDatas.
					if (rightAdapter.currentCityName == null) {
						// 当前列表已经显示所有记录，无需切换。。
						rightAdapter.selectRightList = false;
					} else {
						rightAdapter.currentCityName = null;
						rightAdapter.recordDatas.clear();

						rightAdapter.selectRightList = true;
					}
					// The reload is not started here; it runs when the closing slide ends, where
					// selectRightList is checked.
					changeView();
					TCFlurryAgent.onEvent("RecordNew", "SelectRecordItem", "MyRecords");
					break;
				case 1:// 草稿
					// draftCount is refreshed in LeftAdapter.getView for this row, so a click uses
					// the count from the last draw. With no drafts the click does nothing and the
					// panel stays open.
					if (leftAdapter.draftCount > 0) {
						startActivity(new Intent(RecordTabNoMapActivity.this, RecordDraftActivity.class).putExtra("title",
								getString(R.string.draft)));
						sendBroadcast(new Intent("TAB_BROADCAST"));
						TCFlurryAgent.onEvent("RecordNew", "SelectRecordItem", "MyDrafts");
					}
					break;
				default: {
					// Subtracting 2 skips the two fixed rows, e.g. position 2 is
					// recordCitys.get(0).
					String cityName = leftAdapter.recordCitys.get(position - 2).cityName;

					// Picking the city already shown keeps the list as it is and skips the reload.
					if (cityName.equals(rightAdapter.currentCityName)) {
						// 当前列表已经显示这个城市的记录，无需切换。。
						rightAdapter.selectRightList = false;
					} else {
						rightAdapter.currentCityName = cityName;

						rightAdapter.selectRightList = true;
						rightAdapter.recordDatas.clear();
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
				// This fires whenever the last row is visible, even when a short list fits the
				// screen; getMore checks hasMore before it loads.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					rightAdapter.getMore();
				}
			}
		});

		// First load: selectRightList starts true and the city is null, so all records are read.
		rightAdapter.selectDB();

		recordUnknownCity = getString(R.string.unknown_city);

		// Registered here and removed in onDestroy, so the two calls stay paired.
		registerReceiver(recordDBChangedBroadcastReceiver, new IntentFilter("RECORD_DB_CHANGED"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(recordDBChangedBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Empty: this tab uses no map and no city data.
	 */
	@Override
	protected void onCityServiceBind() {
	}

	@Override
	protected void onCityDataChanged() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving with the panel open snaps the list back without a slide and hides the touch
		// area, so the screen comes back showing the list.
		if (!inRight) {
			record_tab_right_touch_area.setVisibility(View.GONE);
			rightView.layout(0, 0, rightView.getWidth(), rightView.getHeight());
			inRight = true;
		}
	}

	private void changeView() {
		// Built on the first call rather than in onCreate, because the button's measured width is
		// known only after layout.
		if (rightViewInAnimation == null || rightViewOutAnimation == null) {
			deltaWidth = ysApplication.screen_width - record_tab_right_layout_changeview.getMeasuredWidth();
			leftView.getLayoutParams().width = deltaWidth;
			rightViewOutAnimation = new TranslateAnimation(0, deltaWidth, 0, 0);
			rightViewOutAnimation.setDuration(500);
			rightViewOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			// fillAfter holds the slid position when the slide ends; onAnimationEnd then moves the
			// real layout there and starts the zero-length fixAnimation. That replaces the held
			// offset so the view is not shifted twice.
			rightViewOutAnimation.setFillAfter(true);
			rightViewOutAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isDoingAnimation = true;
					// The left panel becomes visible as the slide starts, so it shows while the
					// list moves away.
					leftView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The real bounds are moved to where the slide left the view, so touches reach
					// the touch area where it is drawn.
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
					// The left panel is hidden only once the list covers it again.
					leftView.setVisibility(View.GONE);
					rightView.layout(0, 0, rightView.getWidth(), rightView.getHeight());
					rightView.startAnimation(fixAnimation);
					isDoingAnimation = false;

					record_tab_right_touch_area.setVisibility(View.GONE);
					setTitleText(R.string.my_record);
					// A reload happens only when a left row asked for one; the action-bar button
					// and picking the current row both set selectRightList to false.
					if (rightAdapter.selectRightList) {
						// 选择了某个城市，或选择“我的行程记录”
						rightAdapter.selectDB();
					}
					sendBroadcast(new Intent("TAB_BROADCAST"));
				}
			});

			fixAnimation = new TranslateAnimation(0, 0, 0, 0);
		}
		// Opening reads the city list in the background first and starts the slide only in
		// onPostExecute; the touch area is shown at once.
		if (inRight) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					dbSelectingProgressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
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
			sendBroadcast(new Intent("TAB_BROADCAST"));
			record_tab_right_touch_area.setVisibility(View.VISIBLE);
		} else {
			rightView.startAnimation(rightViewInAnimation);
		}
		// This flips before either slide finishes, e.g. opening sets inRight to false while the
		// city read is still running.
		inRight = !inRight;
	}

	@Override
	protected void initActionBar() {
		setLeftAction(R.drawable.ys_action_bar_three, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening from the button never reloads the list when the panel closes.
				rightAdapter.selectRightList = false;
				changeView();
			}
		}, -7, -7, null);

		setRightAction(R.drawable.ys_action_bar_record, R.drawable.ys_action_bar_green_bt_bg, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a new record that is not tied to a place: POI id 0 and POI type "0".
				startActivity(new Intent(RecordTabNoMapActivity.this, RecordMainActivity.class).putExtra("COMMENT_TYPE", RecordMainActivity.COMMENT_TYPE_RECORD)
						.putExtra("COMMENT_POI_ID", 0).putExtra("COMMENT_POI_TYPE", "0"));
				TCFlurryAgent.onEvent("NewRecord");
			}
		}, -7, -7, null);

	}

	private class LeftAdapter extends BaseAdapter {
		// 有记录的城市
		private ArrayList<RecordData> recordCitys = new ArrayList<RecordData>();
		private int draftCount = 0;
		/**
		 * Grey for the draft row when there are no drafts.
		 */
		private int disabledColor = Color.parseColor("#7F7F7F");

		public LeftAdapter() {
		}

		/**
		 * The query fills a new list that then replaces recordCitys whole; changeView calls
		 * notifyDataSetChanged after this returns.
		 */
		public void selectDB() {
			ArrayList<RecordData> temprecordCitys = new ArrayList<RecordData>();

			RecordUtil.getRecordCitys(getApplicationContext(), temprecordCitys);
			recordCitys = temprecordCitys;
		}

		@Override
		public int getCount() {
			// Two fixed rows ("my records" and drafts) come before the cities.
			return recordCitys.size() + 2;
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

			// Reset on every bind, because a recycled row may still be grey from the draft row.
			viewHolder.record_tab_left_item_name.setTextColor(Color.WHITE);

			if (position == 0) {
				viewHolder.record_tab_left_item_icon.setImageResource(R.drawable.record_my_record);
				viewHolder.record_tab_left_item_name.setText(R.string.my_record);
				viewHolder.record_tab_left_item_date.setVisibility(View.GONE);
				viewHolder.record_tab_left_item_arrow.setVisibility(View.GONE);
			} else if (position == 1) {
				viewHolder.record_tab_left_item_icon.setImageResource(R.drawable.draftbox);
				viewHolder.record_tab_left_item_name.setText(R.string.draft);
				// Queried on each draw of this row; the click handler reads this same field.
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
				RecordData recordData = recordCitys.get(position - 2);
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

			public ViewHolder(View convertView) {
				record_tab_left_item_icon = (ImageView) convertView.findViewById(R.id.record_tab_left_item_icon);
				record_tab_left_item_name = (TextView) convertView.findViewById(R.id.record_tab_left_item_name);
				record_tab_left_item_date = (TextView) convertView.findViewById(R.id.record_tab_left_item_date);
				record_tab_left_item_arrow = (ImageView) convertView.findViewById(R.id.record_tab_left_item_arrow);
				convertView.setTag(this);
			}
		}
	}

	private class RightAdapter extends BaseAdapter {
		// 当前筛选的城市名
		String currentCityName = null;
		// 列表模式下的用于关联出每条记录的所有数据
		ArrayList<RecordData> recordDatas = new ArrayList<RecordData>();
		// 是否选取了列表模式
		boolean selectRightList = true;

		private String[] imageSpans = RecordTabNoMapActivity.this.getResources().getStringArray(R.array.tt_image_spans);

		private OnClickListener recordItemOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is set as the tag on each bind in getView, so a recycled row opens
				// its current record.
				int position = (Integer) v.getTag();
				startActivity(new Intent(RecordTabNoMapActivity.this, RecordItemNoMapActivity.class).putExtra(
						RecordItemNoMapActivity.RECORD_ID, recordDatas.get(position).id).putExtra(RecordItemNoMapActivity.FILTER,
						rightAdapter.currentCityName));
			}
		};

		/**
		 * False until a load reports more rows, so getMore does nothing before the first page
		 * arrives.
		 */
		private boolean hasMore = false;

		public RightAdapter() {
		}

		/**
		 * The cleared list shows empty at once. selectRightList is forced to true so selectDB
		 * really queries, while the city filter is kept.
		 */
		public void reset() {
			recordDatas.clear();
			notifyDataSetChanged();
			selectRightList = true;
			selectDB();
		}

		public void selectDB() {
			new AsyncTask<Void, Void, Void>() {
				// The rows are read into this in the background; the list takes them on the UI thread.
				private ArrayList<RecordData> rows = new ArrayList<RecordData>(recordDatas);

				@Override
				protected void onPreExecute() {
					dbSelectingProgressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					// When it is false, rows stays a copy of the current list, so the list is set
					// again unchanged and scrolled to the top.
					if (selectRightList) {
						// getRecords appends into rows, a copy of recordDatas, and returns whether
						// more rows remain; callers clear the list first when they want a fresh result.
						hasMore = RecordUtil.getRecords(getApplicationContext(), currentCityName, rows);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The adapter's list is replaced only here, on the UI thread, where ListView
					// expects its data to change.
					recordDatas.clear();
					recordDatas.addAll(rows);
					notifyDataSetChanged();
					// list回到起点
					record_tab_right_layout_list.setSelection(0);
					// The "no record" view shows whenever the result has zero rows.
					if (getCount() == 0) {
						record_tab_right_layout_no_record.setVisibility(View.VISIBLE);
					} else {
						record_tab_right_layout_no_record.setVisibility(View.GONE);
					}
					dbSelectingProgressDialog.dismiss();
				}
			}.execute();
		}

		public void getMore() {
			if (hasMore) {
				// One page at a time: the scrolls that come while it loads ask for nothing more.
				hasMore = false;
				new AsyncTask<Void, Void, Void>() {
					// The copy is taken when the task is created on the UI thread; the new page is
					// appended to it.
					private ArrayList<RecordData> rows = new ArrayList<RecordData>(recordDatas);
					private boolean more;

					@Override
					protected void onPreExecute() {
						dbSelectingProgressDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						more = RecordUtil.getRecords(getApplicationContext(), currentCityName, rows);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// hasMore is restored only once the page has arrived, so the next scroll
						// to the bottom can fetch the next page.
						hasMore = more;
						recordDatas.clear();
						recordDatas.addAll(rows);
						notifyDataSetChanged();
						dbSelectingProgressDialog.dismiss();
					}
				}.execute();
			}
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

			viewHolder.record_tab_right_item_record_area.setTag(position);

			RecordData recordData = recordDatas.get(position);
			// isSameCityAsPre comes with the data and hides the city header for runs of one city.
			if (recordData.isSameCityAsPre) {
				// 与上一条记录同城时不显示城市部分
				viewHolder.record_tab_right_item_city_area.setVisibility(View.GONE);
			} else {
				viewHolder.record_tab_right_item_city_area.setVisibility(View.VISIBLE);
				String[] mmddYyyy = RecordUtil.dbTime2MonthDayAndYear(getApplicationContext(), recordData.createDate);
				viewHolder.record_tab_right_item_city_area_date_m_d.setText(mmddYyyy[0]);
				viewHolder.record_tab_right_item_city_area_date_y.setText(mmddYyyy[1]);
				// The first row has no line above its circle and uses the "first" circle image.
				if (position == 0) {
					viewHolder.record_tab_right_item_city_area_timeline_up.setVisibility(View.INVISIBLE);
					viewHolder.record_tab_right_item_city_area_timeline_mid
							.setBackgroundResource(R.drawable.record_tab_right_layout_first_big_circle);
				} else {
					viewHolder.record_tab_right_item_city_area_timeline_up.setVisibility(View.VISIBLE);
					viewHolder.record_tab_right_item_city_area_timeline_mid
							.setBackgroundResource(R.drawable.record_tab_right_layout_big_circle);
				}

				// With no plate path the unknown-city icon is shown; otherwise the plate is
				// decoded at its own size.
				String namePlatePath = RecordUtil.getCityNamePlate(recordData.cityName, cityService);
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
				// A 300 x 180 thumbnail of the record's image is asked for.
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
				// Matched by substring, so a value such as "sina,tencent" shows both icons.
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
}
