/*
 * Shows one point of interest: a swipeable photo album with page dots, its name and intro,
 * favorite/sign/share counters, detail rows read by reflection from the POI config, an optional
 * taxi card row, the latest two comments, and up to four liked and four nearby POIs. onCreate
 * builds the fixed views and pushes the starting POI onto poi_items_stack. intoMySelf then fills
 * every POI-specific section for the POI on top, and update starts background tasks for server
 * counters and comments. Tapping a liked or nearby picture pushes that POI and Back pops it, so
 * one activity walks a history of POIs. Favorite toggles a local record and reports to the server,
 * while sign and share go through RecordMainActivity and a completion broadcast bumps the matching
 * counter.
 */
package com.tc.yuanshi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.yuanshi.FavoriteHandler;
import com.tc.yuanshi.ImageDownloader;
import com.tc.yuanshi.MyScrollView;
import com.tc.yuanshi.ShareHandler;
import com.tc.yuanshi.SignHandler;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSCommentList;
import com.tc.yuanshi.YSPoi;
import com.tc.yuanshi.YSPoiQuota;
import com.tc.yuanshi.YSSetPoiStatus;
import com.tc.yuanshi.YSTask;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.data.item.PoiItems;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordMainActivity;
import com.tc.yuanshi.record.RecordUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the gesture listener so one GestureDetector can serve both the scroll view and the
 * flipper; only onFling acts, and the other callbacks return false or do nothing.
 */
public class PoiActivity extends YSBaseActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener {
	/**
	 * Intent extra keys read in onCreate; a missing poi id falls back to -1, and a missing
	 * has_home flag to false.
	 */
	public static final String KEY_HAS_HOME = "has_home";
	public static final String KEY_POI_ID = "poi_id";
	public static final String KEY_POI_TYPE = "poi_type";
	public static final String KEY_CITY_NAME = "city_name";
	private static final String TAG = PoiActivity.class.getSimpleName();
	/**
	 * When true, the left title button stays visible even when only the starting POI is on the
	 * stack.
	 */
	private boolean has_home;
	/**
	 * poi_type and poi_id start from the intent but intoMySelf overwrites them, so they always
	 * name the POI currently shown; update and the comment screen read them.
	 */
	private String poi_type;
	private int poi_id;

	/**
	 * Placeholder bitmap the downloader shows until a picture arrives; onDestroy recycles it.
	 */
	private Bitmap default_bg;

	private LinearLayout title_left_layout;
	private TextView title_text;
	private LinearLayout title_text_button;
	private LinearLayout title_right_layout;

	private GestureDetector detector;
	private MyScrollView scroll_layout;
	private ViewFlipper view_flipper;
	private LinearLayout point_layout;
	private TextView poi_title_text;
	private RelativeLayout context_text_layout;
	private TextView poi_context_text;
	private LinearLayout poi_action_layout;

	private LayoutInflater li;
	private LinearLayout poi_items_layout;
	private RelativeLayout comment_count_layout;
	private TextView comment_count;
	private LinearLayout comment_items_layout;
	private RelativeLayout comment_layout;

	private RelativeLayout like_title_layout;
	private LinearLayout like_pic_layout;
	private RelativeLayout nearly_title_layout;
	private LinearLayout nearly_pic_layout;

	/**
	 * One PoiItem reused for every POI: intoMySelf reinitialises it, so every later read of item.*
	 * refers to the POI on top of poi_items_stack.
	 */
	private final PoiItem item = new PoiItem();
	private FavoriteHandler favoriteHandler;
	private ShareHandler shareHandler;
	private SignHandler signHandler;

	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Lists behind the liked and nearby picture rows; each is refilled by intoMySelf from the
	 * config's like and nearby strings.
	 */
	private PoiItems like_pic_poi_items;
	private PoiItems nearly_pic_poi_items;

	private YSCommentList ysCommentList;
	private String city_name;
	/**
	 * Resource arrays split on ':': guide filter entries give the title at index 1, action entries
	 * are "action:label" and detail entries are "iconName:fieldName"; imageSpans feeds txtToImg
	 * for comments.
	 */
	private String[] guide_filter_type_array;
	private String[] poi_action_array;
	private String[] poi_item_items_array;
	private String[] imageSpans;
	/**
	 * Counter TextViews by action name; the text itself holds the count, and it is parsed back to
	 * an int whenever a counter is incremented or decremented.
	 */
	private final Map<String, TextView> poi_action_count_map = new HashMap<String, TextView>();

	private Map<String, TextView> poi_action_text_map = new HashMap<String, TextView>();
	/**
	 * Width of the vertical dividers between action buttons, and the gap counted once per picture
	 * column edge when sizing the four picture cells.
	 */
	private static final int PIC_VIEW_SPACING = 4;
	private static final int PIC_COUNT = 4;
	/**
	 * Request objects and the task currently using each; a new task always cancels the previous
	 * one of its kind first.
	 */
	YSPoiQuota poi_quota;
	PoiQuotaTask poi_quota_task;
	YSSetPoiStatus set_poi_status;
	SetPoiStatusTask set_poi_status_task;

	private TextView favorited_text;
	private ImageView favorited_icon;
	private TextView favorited_count_text;
	private TextView sign_text;
	private ImageView sign_icon;
	private TextView sign_count_text;
	private TextView share_text;
	private ImageView share_icon;
	private TextView share_count_text;

	private CommentListTask commentListTask;

	/**
	 * Created lazily in checkTaxiGuide the first time a POI with a taxi card is shown; while
	 * sensor is null, onResume and onPause skip registration.
	 */
	private SensorManager sensorManager;
	private Sensor sensor;
	private SensorEventListener sensorEventListener;
	private Dialog taxiGuideDialog;
	/**
	 * HTML built from the city's card template for the current POI, handed to TaxiCardActivity on
	 * shake or tap.
	 */
	private String taxiCardHtmlSrc;
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Uses only the start and end x; velocity is ignored. On a 720px screen the threshold is 720
	 * >> 2 = 180px: a leftward drag over 180px shows the next picture unless the last is shown, a
	 * rightward one the previous unless the first is. The old dot is reset, the new one
	 * highlighted, and true is returned only when the picture changed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		// A horizontal fling longer than a quarter of the screen switches the album picture
		int curIndex = 0;
		if (e1.getX() - e2.getX() > (ysApplication.screen_width >> 2)) {
			curIndex = view_flipper.getDisplayedChild();
			// Bound comes from the album size, which matches the flipper's child count because
			// intoMySelf adds one ImageView per album entry.
			if (curIndex < item.conf.album.size() - 1) {
				TCFlurryAgent.onEvent("POISlideOnPhoto");
				Animation rInAnim = AnimationUtils.loadAnimation(this,
						R.anim.push_left_in);
				Animation rOutAnim = AnimationUtils.loadAnimation(this,
						R.anim.push_left_out);
				view_flipper.setInAnimation(rInAnim);
				view_flipper.setOutAnimation(rOutAnim);
				point_layout.getChildAt(curIndex).setBackgroundResource(
						R.drawable.point_n);
				view_flipper.showNext();
				curIndex = view_flipper.getDisplayedChild();
				point_layout.getChildAt(curIndex).setBackgroundResource(
						R.drawable.point_s);
				result = true;
			}
		} else if (e1.getX() - e2.getX() < -(ysApplication.screen_width >> 2)) {
			curIndex = view_flipper.getDisplayedChild();
			if (curIndex > 0) {
				TCFlurryAgent.onEvent("POISlideOnPhoto");
				Animation lInAnim = AnimationUtils.loadAnimation(this,
						R.anim.push_right_in);
				Animation lOutAnim = AnimationUtils.loadAnimation(this,
						R.anim.push_right_out);
				view_flipper.setInAnimation(lInAnim);
				view_flipper.setOutAnimation(lOutAnim);
				point_layout.getChildAt(curIndex).setBackgroundResource(
						R.drawable.point_n);
				view_flipper.showPrevious();
				curIndex = view_flipper.getDisplayedChild();
				point_layout.getChildAt(curIndex).setBackgroundResource(
						R.drawable.point_s);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Order matters: the resource arrays must be loaded before the action-button loop, and that
	 * loop must assign the favorite, share and sign views before intoMySelf writes to them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The downloader caches under the app root and scales to the screen size; intoMySelf
		// clears its cache for each POI.
		imageDownloader.setCacheRoot(ysApplication.getYSRootPath());
		default_bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.poi_default_bg);
		imageDownloader.setBitmap(default_bg);
		imageDownloader.setBitmapSize(ysApplication.screen_width,
				ysApplication.screen_height);

		poi_quota = new YSPoiQuota();
		poi_quota.init(ysApplication, applicationContext, "poiquota");

		set_poi_status = new YSSetPoiStatus();
		set_poi_status.init(ysApplication, applicationContext, "setpoistatus");

		favoriteHandler = new FavoriteHandler(applicationContext);
		shareHandler = new ShareHandler(applicationContext);
		signHandler = new SignHandler(applicationContext);

		like_pic_poi_items = new PoiItems(ysApplication, applicationContext,
				getString(R.string.like_title));
		nearly_pic_poi_items = new PoiItems(ysApplication, applicationContext,
				getString(R.string.nearly_title));

		ysCommentList = new YSCommentList();
		ysCommentList.init(ysApplication, applicationContext, "commentlist");

		guide_filter_type_array = getResources().getStringArray(R.array.guide_filter_type_array);
		poi_action_array = getResources().getStringArray(R.array.poi_action_array);
		poi_item_items_array = getResources().getStringArray(R.array.poi_item_items_array);
		imageSpans = getResources().getStringArray(R.array.tt_image_spans);

		Intent intent = getIntent();
		has_home = intent.getBooleanExtra(KEY_HAS_HOME, false);
		poi_id = intent.getIntExtra(KEY_POI_ID, -1);
		poi_type = intent.getStringExtra(KEY_POI_TYPE);
		city_name = intent.getStringExtra(KEY_CITY_NAME);

		setContentView(R.layout.poi_activity);

		title_left_layout = (LinearLayout) findViewById(R.id.left_button_layout);
		title_left_layout.setOnClickListener(titleButtonClickListener);
		title_text_button = (LinearLayout) findViewById(R.id.title_text_layout);
		title_text_button.setOnClickListener(titleButtonClickListener);
		title_text = (TextView) findViewById(R.id.title_text);
		title_right_layout = (LinearLayout) findViewById(R.id.right_button_layout);
		// The right title button opens the map, so it is hidden when maps are unsupported.
		if (ysApplication.google_map_supported) {
			title_right_layout.setVisibility(View.VISIBLE);
		} else {
			title_right_layout.setVisibility(View.GONE);
		}
		title_right_layout.setOnClickListener(titleButtonClickListener);

		// The same detector is handed to the scroll view and to the flipper's touch listener, so a
		// fling over either reaches onFling.
		detector = new GestureDetector(this);
		scroll_layout = (MyScrollView) findViewById(R.id.scroll_layout);
		scroll_layout.setGestureDetector(detector);

		view_flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		// Because onDown returns false, the touch listener returns false for ACTION_DOWN; being
		// long-clickable lets the flipper consume that event itself, so the rest of the gesture
		// still reaches the listener.
		view_flipper.setLongClickable(true);
		view_flipper.setOnTouchListener(viewFlipperTouchListener);
		// Height is 43/64 of the width: a 720px screen gives 720 * 43 / 64 = 483px with integer
		// division; album images use the same size.
		view_flipper.setLayoutParams(new FrameLayout.LayoutParams(
		 ysApplication.screen_width,
		 ysApplication.screen_width * 43 / 64));
		point_layout = (LinearLayout) findViewById(R.id.point_layout);

		poi_title_text = (TextView) findViewById(R.id.poi_title_text);
		context_text_layout = (RelativeLayout) findViewById(R.id.context_text_layout);
		context_text_layout.setOnClickListener(this);
		poi_context_text = (TextView) findViewById(R.id.poi_context_text);

		poi_action_layout = (LinearLayout) findViewById(R.id.poi_action_layout);
		li = getLayoutInflater();
		String defPackage = this.getPackageName();
		// For each "action:label" entry, inflates a button whose icon is looked up by name, e.g.
		// "favorite" gives poi_action_type_favorite_n, and starts its counter at 0. Dividers go
		// only between buttons, so three actions yield three buttons and two dividers.
		for (int i = 0; i < poi_action_array.length; i++) {
			String[] sa = poi_action_array[i].split(":");
			String action = sa[0];
			RelativeLayout action_view = (RelativeLayout) li.inflate(R.layout.ys_action_type_item, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			action_view.setLayoutParams(params);
			// The weight still applies after setLayoutParams because the view holds this same
			// params object.
			params.weight = 1;

			ImageView type_icon = (ImageView) action_view
					.findViewById(R.id.type_icon);
			TextView type_text = (TextView) action_view
					.findViewById(R.id.type_text);
			TextView type_count_text = (TextView) action_view
					.findViewById(R.id.type_count_text);
			type_count_text.setText(String.valueOf(0));
			String res_name = String.format("poi_action_type_%1$s_n", action);
			int resId = getResources().getIdentifier(res_name, "drawable",
					defPackage);
			type_icon.setImageResource(resId);
			type_text.setText(sa[1]);
			// Only favorite, share and sign keep direct view references; intoMySelf and the
			// receiver write to them, so the array must contain all three actions.
			if (action.equals("favorite")) {
				favorited_text = type_text;
				favorited_icon = type_icon;
				favorited_count_text = type_count_text;
			} else if (action.equals("share")) {
				share_text = type_text;
				share_icon = type_icon;
				share_count_text = type_count_text;
			} else if (action.equals("sign")) {
				sign_text = type_text;
				sign_icon = type_icon;
				sign_count_text = type_count_text;
			}
			// The tag is the action name that actionOnClickListener dispatches on.
			action_view.setTag(action);
			action_view.setOnClickListener(actionOnClickListener);
			poi_action_layout.addView(action_view);
			poi_action_count_map.put(action, type_count_text);
			if (i != poi_action_array.length - 1) {
				View v_divider_line = li.inflate(R.layout.v_divider_line, null);
				LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(
						PIC_VIEW_SPACING, LinearLayout.LayoutParams.WRAP_CONTENT);
				v_divider_line.setLayoutParams(divider_params);
				poi_action_layout.addView(v_divider_line);

			}
		}

		poi_items_layout = (LinearLayout) findViewById(R.id.poi_items_layout);

		comment_count_layout = (RelativeLayout) findViewById(R.id.comment_count_layout);
		comment_count = (TextView) comment_count_layout
				.findViewById(R.id.title);
		ImageView comment_count_icon = (ImageView) comment_count_layout
				.findViewById(R.id.icon_image);
		comment_count_icon.setImageResource(R.drawable.comment_count);
		comment_layout = (RelativeLayout) findViewById(R.id.comment_layout);
		comment_layout.setOnClickListener(this);
		comment_items_layout = (LinearLayout) findViewById(R.id.comment_items_layout);

		like_title_layout = (RelativeLayout) findViewById(R.id.like_title_layout);
		// One params object is shared by the liked and nearby title rows, so both get the same
		// 15px top and bottom margins.
		LinearLayout.LayoutParams title_layout_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		title_layout_params.bottomMargin = 15;
		title_layout_params.topMargin = 15;
		like_title_layout.setGravity(Gravity.CENTER_VERTICAL);
		like_title_layout.setLayoutParams(title_layout_params);
		like_pic_layout = (LinearLayout) findViewById(R.id.like_pic_layout);

		nearly_title_layout = (RelativeLayout) findViewById(R.id.nearly_title_layout);
		nearly_title_layout.setGravity(Gravity.CENTER_VERTICAL);
		nearly_title_layout.setLayoutParams(title_layout_params);
		// The nearby title is fixed here; the liked title is set in intoMySelf because its icon
		// depends on the POI type.
		modifyTitleLayout(nearly_title_layout, R.string.nearly_title,
				R.drawable.title_type_site);
		nearly_pic_layout = (LinearLayout) findViewById(R.id.nearly_pic_layout);

		// Seeds the history with the starting POI as "type:id", e.g. type X and id 12 give "X:12";
		// Back pops it last.
		poi_items_stack.push(poi_type + ':' + poi_id);
		intoMySelf(poi_id, poi_type);

		// Listens for finished sign or share records; unregistered in onDestroy.
		registerReceiver(recordDoneBroadcastReceiver, new IntentFilter("EVENT_DO_RECORD_DONE"));
	}


	private final View.OnTouchListener viewFlipperTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return detector.onTouchEvent(event);
		}
	};

	/**
	 * Rebuilds every POI-specific section for the given POI, removing views left from the previous
	 * one. Callers push or pop poi_items_stack first so the back-button check sees the right size.
	 * It fetches no server counters or comments; callers follow it with update, and after onCreate
	 * onResume does so.
	 */
	private void intoMySelf(int poi_id, String poi_type) {


		this.poi_id = poi_id;
		this.poi_type = poi_type;

		// Drops images cached for the previous POI before the new album and pictures load.
		imageDownloader.clearCache();

		item.init(ysApplication, city_id, poi_type, poi_id);
		int i;
		// Matches by substring, so the first entry in array order whose text contains the type
		// wins; if none matches, title_text keeps its previous text.
		for (i = 0; i < guide_filter_type_array.length; i++) {
			if (guide_filter_type_array[i].contains(poi_type)) {
				title = guide_filter_type_array[i].split(":")[1]
						+ getString(R.string.infomation);
				title_text.setText(title);
				break;
			}
		}

		// The back button shows when the caller asked for it or when there is an earlier POI to
		// return to.
		if (has_home) {
			title_left_layout.setVisibility(View.VISIBLE);
		} else if (poi_items_stack.size() > 1) {
			title_left_layout.setVisibility(View.VISIBLE);
		} else {
			title_left_layout.setVisibility(View.GONE);
		}

		// ViewAnimator resets to its first child when emptied, which the first highlighted dot
		// below relies on.
		view_flipper.removeAllViews();
		point_layout.removeAllViews();


		// One picture and one 10px dot per album entry. The video list is indexed in step with the
		// album, so it needs an entry for each picture; an empty entry makes a tap on that picture
		// do nothing.
		for (i = 0; i < item.conf.album.size(); i++) {
			ImageView image_view = new ImageView(
					ysApplication.getApplicationContext());
			image_view.setLayoutParams(new ViewGroup.LayoutParams(
					ysApplication.screen_width,
					ysApplication.screen_width * 43 / 64));
			image_view.setScaleType(ImageView.ScaleType.FIT_XY);
			imageDownloader.download(item.conf.album.get(i), image_view);
			view_flipper.addView(image_view);
			image_view.setTag(item.conf.video.get(i));
			image_view.setOnClickListener(picVideoOnClickListener);

			ImageView point_view = new ImageView(
					ysApplication.getApplicationContext());
			if (i == 0) {
				point_view.setBackgroundResource(R.drawable.point_s);
			} else {
				point_view.setBackgroundResource(R.drawable.point_n);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10,
					10);
			params.rightMargin = 10;
			point_view.setLayoutParams(params);
			point_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			point_layout.addView(point_view);
		}

		// Dots are hidden when there are zero or one pictures, since there is nothing to swipe to.
		if (item.conf.album.size() > 1) {
			point_layout.setVisibility(View.VISIBLE);
		} else {
			point_layout.setVisibility(View.GONE);
		}

		poi_title_text.setText(item.getRNName());
		poi_context_text.setText(item.conf.html_content);

		// Counters start at 1 or 0 from the local record only; PoiQuotaTask replaces them with
		// server counts once update runs.
		if (favoriteHandler.hasPoi(city_id, item.type, item.id)) {
			favorited_count_text.setText(String.valueOf(1));
			favorited_text.setText(getString(R.string.favorited));
			favorited_icon.setImageResource(R.drawable.poi_action_type_favorite_s);
		} else {
			favorited_count_text.setText(String.valueOf(0));
			favorited_text.setText(getString(R.string.unfavorited));
			favorited_icon.setImageResource(R.drawable.poi_action_type_favorite_n);
		}

		if (signHandler.hasPoi(city_id, item.type, item.id)) {
			sign_count_text.setText(String.valueOf(1));
			sign_text.setText(getString(R.string.signed));
			sign_icon.setImageResource(R.drawable.poi_action_type_sign_s);
		} else {
			sign_count_text.setText(String.valueOf(0));
			sign_text.setText(getString(R.string.unsigned));
			sign_icon.setImageResource(R.drawable.poi_action_type_sign_n);
		}

		if (shareHandler.hasPoi(city_id, item.type, item.id)) {
			share_count_text.setText(String.valueOf(1));
			share_text.setText(getString(R.string.shared));
			share_icon.setImageResource(R.drawable.poi_action_type_share_s);
		} else {
			share_count_text.setText(String.valueOf(0));
			share_text.setText(getString(R.string.unshared));
			share_icon.setImageResource(R.drawable.poi_action_type_share_n);
		}

		poi_items_layout.removeAllViews();
		String defPackage = this.getPackageName();
		for (i = 0; i < poi_item_items_array.length; i++) {
			// Each entry is "iconName:fieldName"; the text is read from that field of the POI config
			String[] sa = poi_item_items_array[i].split(":");
			String iconName = sa[0];
			String fieldName = sa[1];
			Field field = null;
			// If the lookup fails, the exception is logged; a non-public field makes get throw
			// IllegalAccessException, which is logged and leaves stringField null, so no row is
			// added.
			try {
				field = item.conf.getClass().getDeclaredField(fieldName);
			} catch (SecurityException e) {
				Log.e(TAG, fieldName, e);
			} catch (NoSuchFieldException e) {
				Log.e(TAG, fieldName, e);
			}

			String stringField = null;
			try {
				stringField = (String) field.get(item.conf);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, fieldName, e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, fieldName, e);
			}

			Log.i(TAG, "field " + fieldName + stringField);

			// Only values longer than four characters make a row: "12345" shows, "1234" does not.
			if (stringField != null && stringField.length() > 4) {
				RelativeLayout item_item_view = (RelativeLayout) li.inflate(R.layout.poi_item_item_layout, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.bottomMargin = 15;
				params.topMargin = 15;
				item_item_view.setLayoutParams(params);
				ImageView icon = (ImageView) item_item_view
						.findViewById(R.id.icon_image);
				TextView title = (TextView) item_item_view
						.findViewById(R.id.title);
				ImageView arrow = (ImageView) item_item_view
						.findViewById(R.id.arrow);

				int resId = getResources().getIdentifier(iconName,
						"drawable", defPackage);
				icon.setImageResource(resId);

				TextPaint tp = title.getPaint();
				// Address (only with maps), phone, web and other_tip rows get an arrow, bold text,
				// a click listener and their icon name as tag for onClick; other rows stay plain
				// and untagged.
				if ((iconName.equals("address") && ysApplication.google_map_supported)
						|| iconName.equals("phone")
						|| iconName.equals("web")
						|| iconName.equals("other_tip")) {
					arrow.setVisibility(View.VISIBLE);
					item_item_view.setOnClickListener(this);
					item_item_view.setTag(iconName);
					tp.setFakeBoldText(true);
				}

				title.setText(stringField);
				poi_items_layout.addView(item_item_view);
				View h_divider_line = li.inflate(R.layout.h_divider_line, null);
				LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 2);

				h_divider_line.setLayoutParams(divider_params);
				poi_items_layout.addView(h_divider_line);
			}
		}
		// The taxi card row follows the detail rows, and the guide and shake listener are set up
		// only when the config has a taxi card map.
		if(item.conf.taxiCardHashMap != null) {
			addTaxiCard();
			checkTaxiGuide();
		}
		// Reset to the no-comments text; updateCommentItemsLayout overwrites it only when the
		// server count is above zero.
		comment_count.setText(R.string.no_commented);
		comment_items_layout.removeAllViews();

		// Square cells: on a 720px screen, (720 - 5 * 4) / 4 = 175px each.
		int pic_column_width = (ysApplication.screen_width - (PIC_COUNT + 1)
				* PIC_VIEW_SPACING)
				/ PIC_COUNT;
		int pic_column_height = pic_column_width;
		// The liked-row icon is found by name from the lowercased type, e.g. type X gives
		// title_type_x.
		String type_name = "title_type_" + item.type.toLowerCase();
		int title_icon_res_id = getResources().getIdentifier(type_name,
				"drawable", defPackage);
		modifyTitleLayout(like_title_layout, R.string.like_title, title_icon_res_id);

		String like_pois = item.conf.like;
		like_pic_poi_items.initItems(ysApplication, city_id, like_pois);
		like_pic_poi_items.queryItems(ysApplication, city_id);
		like_pic_layout.removeAllViews();

		// A section whose list comes back empty hides its title; the picture row is only filled
		// when there are items.
		if (like_pic_poi_items.items.size() == 0) {
			like_title_layout.setVisibility(View.GONE);
		} else {
			like_title_layout.setVisibility(View.VISIBLE);
			addPicLayout(like_pic_layout, like_pic_poi_items, like_pois,
					pic_column_width, pic_column_height, likeViewClickListener);
		}
		String nearly_pois = item.conf.nearby;
		nearly_pic_poi_items.initItems(ysApplication, city_id, nearly_pois);
		nearly_pic_poi_items.queryItems(ysApplication, city_id);
		nearly_pic_layout.removeAllViews();

		if (nearly_pic_poi_items.items.size() == 0) {
			nearly_title_layout.setVisibility(View.GONE);
		} else {
			nearly_title_layout.setVisibility(View.VISIBLE);
			addPicLayout(nearly_pic_layout, nearly_pic_poi_items, nearly_pois,
					pic_column_width, pic_column_height, nearlyViewClickListener);
		}
	}

	/**
	 * Builds a row shaped like the detail rows; its icon is card.png in the city's contacticons
	 * folder, and decodeFile returns null when that file is missing, leaving the icon empty. The
	 * "card" tag routes taps to TaxiCardActivity in onClick.
	 */
	private void addTaxiCard() {
		RelativeLayout item_item_view = (RelativeLayout) li.inflate(R.layout.poi_item_item_layout, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 15;
		params.topMargin = 15;
		item_item_view.setLayoutParams(params);
		ImageView icon = (ImageView) item_item_view
				.findViewById(R.id.icon_image);
		TextView title = (TextView) item_item_view.findViewById(R.id.title);
		ImageView arrow = (ImageView) item_item_view.findViewById(R.id.arrow);

		Bitmap bitmap = BitmapFactory.decodeFile(
				ysApplication.getYSRootPath() + city_id + File.separator + "contacticons" +
						File.separator + "card.png"
		);

		icon.setImageBitmap(bitmap);

		TextPaint tp = title.getPaint();
		arrow.setVisibility(View.VISIBLE);
		item_item_view.setOnClickListener(this);
		item_item_view.setTag("card");
		tp.setFakeBoldText(true);

		title.setText(R.string.taxi_card);
		poi_items_layout.addView(item_item_view);
		View h_divider_line = li.inflate(R.layout.h_divider_line, null);
		LinearLayout.LayoutParams divider_params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 2);

		h_divider_line.setLayoutParams(divider_params);
		poi_items_layout.addView(h_divider_line);
	}

	/**
	 * The guide dialog shows once per install: the "TaxiCard" preference defaults to true and is
	 * stored as false right after the first display.
	 */
	private void checkTaxiGuide() {
		SharedPreferences sharedPreferences = getSharedPreferences("TaxiCard", Context.MODE_PRIVATE);
		if(sharedPreferences.getBoolean("TaxiCard", true)) {
			View view = getLayoutInflater().inflate(R.layout.taxi_card_guide, null);
			view.findViewById(R.id.taxi_card_guide_x).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// taxiGuideDialog is assigned below before the dialog is shown, so it is set
					// by the time this button can be tapped.
					taxiGuideDialog.dismiss();
				}
			});
			taxiGuideDialog = TCUtil.getFullScreenDialog(this, view, false);
			taxiGuideDialog.show();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("TaxiCard", false);
			editor.commit();
		}
		// Rebuilt for each POI with a taxi card, so shake and tap both open the card of the POI
		// shown.
		taxiCardHtmlSrc = taxiCardHtmlSource(item.conf.taxiCardHashMap);

		// The listener is created here but registered only in onResume, so when this first runs
		// while navigating inside the activity it stays idle until the next resume.
		if(sensor == null) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Shaking the device opens the taxi card
			sensorEventListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					// Fires when the x-axis acceleration exceeds 8 m/s² in either direction, while
					// the POI shown has a taxi card. The listener then stops until onResume, so a
					// sustained shake starts TaxiCardActivity once.
					if(item.conf.taxiCardHashMap != null && Math.abs(event.values[0]) > 8) {
						if(taxiGuideDialog != null && taxiGuideDialog.isShowing()) {
							taxiGuideDialog.dismiss();
						}
						// Unregistering before starting the card keeps repeated shake events from
						// launching it again.
						sensorManager.unregisterListener(this, sensor);
						startActivity(new Intent(PoiActivity.this, TaxiCardActivity.class).putExtra(TaxiCardActivity.HTML_SRC, taxiCardHtmlSrc));
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {

				}
			};
		}
	}

	/**
	 * Replaces each "{key}" placeholder in the city's template with its value: an entry name to
	 * "X" turns "{name}" into "X". Empty or null values become "", since replace cannot take null;
	 * placeholders with no map entry stay as written.
	 */
	private String taxiCardHtmlSource(HashMap<String, String> taxiCardHashMap) {
		String taxiCardTemplate = TCUtil.file2String(ysApplication.getYSRootPath() +
				city_id + File.separator + "cardTemplate.html");
		for(Map.Entry<String, String> entry : taxiCardHashMap.entrySet()) {
			if(TextUtils.isEmpty(entry.getValue())) {
				taxiCardTemplate = taxiCardTemplate.replace("{" + entry.getKey() + "}", "");
			} else {
				taxiCardTemplate = taxiCardTemplate.replace("{" + entry.getKey() + "}", entry.getValue());
			}
		}

		return taxiCardTemplate;
	}

	/**
	 * Sets bold title text and the icon of a section header; used for the liked and nearby
	 * headers.
	 */
	private void modifyTitleLayout(RelativeLayout title_layout,
			int titleResId, int iconResId) {
		TextView title_view = (TextView) title_layout
				.findViewById(R.id.title);
		TextPaint tp = title_view.getPaint();
		tp.setFakeBoldText(true);
		title_view.setText(getString(titleResId));
		ImageView title_icon_image = (ImageView) title_layout
				.findViewById(R.id.icon_image);
		title_icon_image.setImageResource(iconResId);
	}

	/**
	 * Always adds PIC_COUNT cells so the row keeps four equal columns. Cells past the end of the
	 * list are INVISIBLE rather than GONE, so with two items the two filled cells keep their
	 * quarter width. The image area is 4/5 of the cell height, e.g. 175 * 4 / 5 = 140px.
	 */
	private void addPicLayout(LinearLayout pic_layout,
			PoiItems pic_poi_items,
			String pois, int pic_column_width, int pic_column_height,
			View.OnClickListener picViewClickListener) {

		RelativeLayout pic_view;
		ImageView nearly_image;
		TextView nearly_title_text;
		PoiItem poiItem;
		for (int i = 0; i < PIC_COUNT; i++) {
			pic_view = (RelativeLayout) li.inflate(
					R.layout.poi_poi_item, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					pic_column_width, pic_column_height);
			params.weight = 1;
			pic_view.setLayoutParams(params);

			FrameLayout image_type_layout = (FrameLayout) pic_view
					.findViewById(R.id.image_type_layout);
			RelativeLayout.LayoutParams image_type_params = new RelativeLayout.LayoutParams(
					pic_column_width, pic_column_height * 4 / 5);
			image_type_layout.setLayoutParams(image_type_params);
			nearly_image = (ImageView) pic_view.findViewById(R.id.image);
			nearly_title_text = (TextView) pic_view
					.findViewById(R.id.title_text);

			pic_layout.addView(pic_view);

			poiItem = null;
			if (i < pic_poi_items.items.size()) {
				poiItem = pic_poi_items.items.get(i);
			}

			if (poiItem != null) {
				// The "type:id" tag is split by the liked and nearby listeners to navigate to this
				// POI.
				pic_view.setTag(poiItem.type + ':' + poiItem.id);
				pic_view.setOnClickListener(picViewClickListener);
				pic_view.setVisibility(View.VISIBLE);

				nearly_title_text.setText(poiItem.getSLName());
				imageDownloader.download(poiItem.conf.icon, nearly_image);
			} else {
				pic_view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fills the comment preview from the shared ysCommentList after CommentListTask finishes; at
	 * most the first two comments show, each as "username : content" passed through txtToImg with
	 * the image span table.
	 */
	private void updateCommentItemsLayout() {

		if (ysCommentList.count > 0) {
			comment_count.setText(String.format(
					getString(R.string.comment_count_format),
					ysCommentList.count));
		}
		comment_items_layout.removeAllViews();

		int count = ysCommentList.comments.size() <= 2 ? ysCommentList.comments
				.size() : 2;
		for (int i = 0; i < count; i++) {
			RelativeLayout comment_items_item = (RelativeLayout) li
					.inflate(R.layout.comment_items_item, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			comment_items_item.setLayoutParams(params);
			TextView context_text = (TextView) comment_items_item
					.findViewById(R.id.context_text);
			String content = ysCommentList.comments.get(i).username + " : " + ysCommentList.comments.get(i).content;

			context_text.setText(txtToImg(applicationContext, imageSpans,
					content, 0.5f));
			comment_items_layout.addView(comment_items_item);
		}
	}

	@Override
	protected void initActionBar() {
	}

	/**
	 * Pops the POI being shown; with nothing left, the default Back finishes the activity,
	 * otherwise the POI below is split from "type:id", e.g. "X:12" gives type X and id 12, then
	 * redrawn and refreshed.
	 */
	@Override
	public void onBackPressed() {

		poi_items_stack.pop();
		if (poi_items_stack.empty()) {
			super.onBackPressed();
		} else {
			String[] sa = poi_items_stack.peek().split(":");
			String type = sa[0];
			int poi_id = Integer.parseInt(sa[1]);
			intoMySelf(poi_id, type);
			update();
		}
	}

	/**
	 * Restarts both network tasks for the POI shown, cancelling any still running. The quota key
	 * is the lowercased type and id, e.g. "x:12", which PoiQuotaTask later looks up in poi_map.
	 */
	public void update() {

			if (poi_quota_task != null) {
				poi_quota_task.cancel();
				poi_quota_task = null;
			}
			poi_quota_task = new PoiQuotaTask();
			poi_quota_task.execute(item.type.toLowerCase() + ':' + item.id);

			if (commentListTask != null) {
				commentListTask.cancel();
				commentListTask = null;
			}
			commentListTask = new CommentListTask();
			commentListTask.execute("manual", poi_type, poi_id);
	}

	/**
	 * Registers the shake listener only if a sensor was set up, then refreshes counters and
	 * comments each time the activity comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(sensor != null) {
			sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(sensor != null) {
			sensorManager.unregisterListener(sensorEventListener, sensor);
		}
	}


	/**
	 * Cancels the three tasks and closes the local record handlers. The second recycle check is a
	 * no-op once the first has run, because isRecycled is then true.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (default_bg != null && !default_bg.isRecycled()) {
			default_bg.recycle();
		}

		favoriteHandler.close();
		shareHandler.close();
		signHandler.close();

		if (commentListTask != null) {
			commentListTask.cancel();
			commentListTask = null;
		}

		if (poi_quota_task != null) {
			poi_quota_task.cancel();
			poi_quota_task = null;
		}

		if (set_poi_status_task != null) {
			set_poi_status_task.cancel();
			set_poi_status_task = null;
		}

		if (default_bg != null && !default_bg.isRecycled()) {
			default_bg.recycle();
		}

		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(recordDoneBroadcastReceiver);
	}

	/**
	 * The intro and comment areas are matched by view id; everything else reaching here is a
	 * RelativeLayout row whose tag names its action, i.e. the clickable detail rows and the taxi
	 * card row.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.context_text_layout) {
			TCFlurryAgent.onEvent("POIDetaiInfo");
			Intent intent = new Intent(this, HtmlActivity.class);
			intent.putExtra("title", item.getSLName());
			intent.putExtra("url", item.conf.getIntroducePath(
					ysApplication, city_id));
			startActivity(intent);
		} else if (id == R.id.comment_layout) {
			TCFlurryAgent.onEvent("POIComment");
			Intent intent = new Intent(this, CommentListActivity.class);
			intent.putExtra("title",
					getString(R.string.comment_list));
			intent.putExtra("poi_id", poi_id);
			intent.putExtra("poi_name", item.getSLName());
			intent.putExtra("poi_type", poi_type);
			startActivity(intent);
		} else {
			if (v instanceof RelativeLayout) {

				String iconName = (String) v.getTag();
				if (!TextUtils.isEmpty(iconName)) {
					if (iconName.equals("address")) {
						if (ysApplication.google_map_supported) {
							TCFlurryAgent.onEvent("POIAddress");
							enterToMap();
						}

					} else if (iconName.equals("phone")) {
						TCFlurryAgent.onEvent("POIPhoneNo");

						// Several numbers separated by line breaks are offered as a list
						Pattern CRLF = Pattern.compile("(\r\n|\r|\n|\n\r)");
						Matcher m = CRLF.matcher(item.conf.phone);
						if (m.find()) {
							// After trimming the ends, each line break becomes the marker SPLIT
							// and the text is split on it, so "111\n222" gives ["111", "222"] for
							// the choice dialog.
							String phone = item.conf.phone.trim().replaceAll(
									"(\r\n|\r|\n|\n\r)", "SPLIT");
							Bundle args = new Bundle();
							args.putStringArray(KEY_PHONE_LIST,
									phone.split("SPLIT"));
							// showDialog with arguments goes to onCreateDialog below; a single
							// number goes to a confirm dialog instead.
							showDialog(DIALOG_LIST, args);
						} else {
							Bundle args = new Bundle();
							args.putString("phone", item.conf.phone);
							showDialog(DIALOG_PHONE, args);
						}
					} else if (iconName.equals("other_tip")) {

					} else if (iconName.equals("web")) {
						TCFlurryAgent.onEvent("POIOfficeWeb");
						Intent intent = new Intent(this,
								HtmlActivity.class);
						intent.putExtra("title",
								item.getSLName());
						intent.putExtra("url",
								item.conf.web_site_url);

						startActivity(intent);
					} else if (iconName.equals("card")) {
						startActivity(new Intent(this, TaxiCardActivity.class).
								putExtra(TaxiCardActivity.HTML_SRC, taxiCardHtmlSrc).
								putExtra(TaxiCardActivity.IS_START_BY_CLICK, true)
						);
					}
				}
			}
		}
	}

	/**
	 * Passes the POI as "type:id" so the map screen can locate it.
	 */
	private void enterToMap() {
		Intent intent = new Intent(applicationContext,
				PoiMapViewActivity.class);
		intent.putExtra("title", item.getSLName());
		intent.putExtra(PoiMapViewActivity.KEY_TYPE_IDS, item.type + ":" + item.id);
		startActivity(intent);
	}

	private static final int DIALOG_LIST = 3;
	private static final int DIALOG_PHONE = 4;
	private static final String KEY_PHONE_LIST = "phone_list";

	/**
	 * Every button calls removeDialog instead of only dismissing, because Android caches a dialog
	 * per id and would otherwise reuse the old phone list or number on the next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog dialog = null;
		if (id == DIALOG_LIST) {
			final String[] items = args.getStringArray(KEY_PHONE_LIST);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.phone_list_title)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_LIST);
							// ACTION_CALL dials immediately, without the dialer asking again.
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
									+ items[which])));
						}
					})
					.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									removeDialog(DIALOG_LIST);
								}
							}).create();
		} else if (id == DIALOG_PHONE) {
			final String phone = args.getString("phone");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setMessage(
							String.format(getString(R.string.call_tip_format),
									phone))
					.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									removeDialog(DIALOG_PHONE);
								}
							})
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									removeDialog(DIALOG_PHONE);
									startActivity(new Intent(Intent.ACTION_CALL, Uri
											.parse("tel:" + phone)));
								}
							}).create();
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	/**
	 * Favorite toggles the local record and adjusts the counter by one, e.g. "5" becomes "6", then
	 * tells the server through SetPoiStatusTask, whose result may overwrite the counter. Sign and
	 * share only open RecordMainActivity; their counters change later in
	 * recordDoneBroadcastReceiver.
	 */
	private final View.OnClickListener actionOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String action = (String) v.getTag();
			if ("favorite".equals(action)) {
				boolean hasPoi = favoriteHandler.hasPoi(city_id,
						item.type, item.id);
				boolean increase = false;
				TextView favorite_count_text = poi_action_count_map
						.get("favorite");
				int count = Integer.parseInt(favorite_count_text.getText()
						.toString());
				if (hasPoi) {
					favoriteHandler.deletePoi(city_id, item.type,
							item.id);
					--count;
					favorited_text.setText(getString(R.string.unfavorited));
					favorited_icon.setImageResource(R.drawable.poi_action_type_favorite_n);
				} else {
					HashMap<String, String> method_map = new HashMap<String, String>();
					method_map.put("name", item.name);
					TCFlurryAgent.onEvent("POIBookmark", method_map);
					favoriteHandler.insertPoi(city_id, item.type,
							item.id);
					increase = true;
					++count;
					favorited_text.setText(getString(R.string.favorited));
					favorited_icon.setImageResource(R.drawable.poi_action_type_favorite_s);
					showMyToast(R.drawable.favorite,R.string.favorite);
				}
				favorite_count_text.setText(String.valueOf(count));

				// Only the latest toggle is sent: a request still pending from an earlier tap is
				// cancelled first.
				if (set_poi_status_task != null) {
					set_poi_status_task.cancel();
					set_poi_status_task = null;
				}
				set_poi_status_task = new SetPoiStatusTask();
				set_poi_status_task.execute(item.type, item.id, increase);

			} else if ("sign".equals(action)) {

				HashMap<String, String> method_map = new HashMap<String, String>();
				method_map.put("name", item.name);
				TCFlurryAgent.onEvent("POICheckIn", method_map);

				Intent intent = new Intent(applicationContext, RecordMainActivity.class);
				// The receiver below uses the same comment types to choose which counter to increment.
				intent.putExtra("COMMENT_TYPE", RecordMainActivity.COMMENT_TYPE_SIGN);
				intent.putExtra("COMMENT_POI_ID", item.id);
				intent.putExtra("COMMENT_POI_TYPE", item.type);
				intent.putExtra("RECORD_CONTENT", getString(R.string.poi_sign_share_format, city_name, item.getCHName(),
						getString(R.string.share_name), getString(R.string.app_url)));
				startActivity(intent);

			} else if ("share".equals(action)) {

				HashMap<String, String> method_map = new HashMap<String, String>();
				method_map.put("name", item.name);
				TCFlurryAgent.onEvent("POIShare", method_map);

				Intent intent = new Intent(applicationContext, RecordMainActivity.class);
				intent.putExtra("COMMENT_TYPE", RecordMainActivity.COMMENT_TYPE_SHARE);
				intent.putExtra("COMMENT_POI_ID", item.id);
				intent.putExtra("COMMENT_POI_TYPE", item.type);
				intent.putExtra("RECORD_CONTENT", getString(R.string.poi_sign_share_format, city_name, item.getCHName(),
						getString(R.string.share_name), getString(R.string.app_url)));
				startActivity(intent);
			}
		}

	};

	/**
	 * The right button opens the map; the left one finishes the whole activity with RESULT_OK
	 * rather than popping one POI off the stack.
	 */
	private final View.OnClickListener titleButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.right_button_layout) {
				TCFlurryAgent.onEvent("POILocated");
				enterToMap();
			} else if (v.getId() == R.id.left_button_layout) {
				TCFlurryAgent.onEvent("POIGoHome");
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	private View.OnClickListener picVideoOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String url = (String) v.getTag();
			if (!TextUtils.isEmpty(url)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url.replace("tcvideo://", "http://")), "video/mp4");
					startActivity(intent);
				}
			}
		}
	};
	/**
	 * History of POIs shown, as "type:id" strings; the bottom is the starting POI and the top is
	 * the one on screen.
	 */
	private final Stack<String> poi_items_stack = new Stack<String>();

	private final View.OnClickListener nearlyViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String[] sa = ((String) v.getTag()).split(":");
			String type = sa[0];
			int poi_id = Integer.parseInt(sa[1]);
			TCFlurryAgent.onEvent("POIAroundPOI");
			// The tapped POI goes on top, so Back pops it and returns to this one.
			poi_items_stack.push(type + ':' + poi_id);
			intoMySelf(poi_id, type);
			update();
		}
	};

	/**
	 * Same as the nearby listener apart from the analytics event: push, redraw, refresh.
	 */
	private final View.OnClickListener likeViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String[] sa = ((String) v.getTag()).split(":");
			String type = sa[0];
			int poi_id = Integer.parseInt(sa[1]);
			TCFlurryAgent.onEvent("POIULike");
			// Pushing before intoMySelf makes the back button visible, since the stack now holds
			// more than one entry.
			poi_items_stack.push(type + ':' + poi_id);
			intoMySelf(poi_id, type);
			update();
		}
	};

	/**
	 * Params are (sort, type, id). It clears the shared ysCommentList and fills it again off the
	 * UI thread; onPostExecute then reads that list directly rather than the returned object.
	 */
	private class CommentListTask extends YSTask {

		@Override
		protected Object doInBackground(Object... params) {
			String sort = (String) params[0];
			String poitype = (String) params[1];
			int poiid = (Integer) params[2];
			ysCommentList.clear();
			if (!ysCommentList.request(sort, poitype, poiid)) {

			}
			return ysCommentList.comments;
		}

		@Override
		protected void onPostExecute(Object result) {
			updateCommentItemsLayout();
		}

	}

	/**
	 * Fetches server counters for one "type:id" key and passes the key on to onPostExecute, which
	 * looks it up in poi_quota.poi_map; a missing key leaves the counters unchanged.
	 */
	private class PoiQuotaTask extends YSTask {

		@Override
		protected Object doInBackground(Object... params) {
			String pois = (String) params[0];
			if (!poi_quota.request(pois)) {

			}
			return pois;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			String pois = (String) result;
			if (poi_quota.poi_map.containsKey(pois)) {
				YSPoi poi = poi_quota.poi_map.get(pois);
				int favorite_count = poi.favorcount;
				// A server favorite count of 0 falls back to the local record, so a POI favorited
				// on this device shows 1 instead of 0; sign and share use the server counts as
				// they are.
				if (favorite_count == 0) {
					if (favoriteHandler.hasPoi(city_id, item.type,
							item.id)) {
						favorite_count = 1;
					} else {
						favorite_count = 0;
					}
				}
				poi_action_count_map.get("favorite")
						.setText(String.valueOf(favorite_count));
				poi_action_count_map.get("sign")
						.setText(String.valueOf(poi.checkincount));
				poi_action_count_map.get("share")
						.setText(String.valueOf(poi.sharecount));
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Params are (type, id, increase); returns the request's success flag, and on success the
	 * favorite counter shows the server's new count.
	 */
	private class SetPoiStatusTask extends YSTask {

		@Override
		protected Object doInBackground(Object... params) {
			String poitype = (String) params[0];
			Integer poiid = (Integer) params[1];
			Boolean increase = (Boolean) params[2];
			return set_poi_status.request(poitype, poiid, increase);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean succeeded = (Boolean) result;
			if (succeeded) {
				poi_action_count_map.get("favorite")
						.setText(String.valueOf(set_poi_status.count));
			} else {
				Log.i(TAG, "error");
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Acts only on finished records: IS_DRAFT must be 0, and a missing value counts as a draft.
	 * The type id is mapped back to a type name and compared without case, so a record for another
	 * POI is ignored. The matching counter goes up by one, e.g. "3" to "4", and the first time the
	 * POI is marked signed or shared locally.
	 */
	private BroadcastReceiver recordDoneBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int commentType = intent.getIntExtra("COMMENT_TYPE", -1);
			String type = RecordUtil.poiTypeId2PoiType(intent.getIntExtra(
					"COMMENT_POI_TYPE", 0));
			int poiId = intent.getIntExtra("COMMENT_POI_ID", 0);
			int isDraft = intent.getIntExtra("IS_DRAFT", 1);
			if (isDraft == 0 && item.type.equalsIgnoreCase(type) && poiId == item.id) {
				if (commentType == RecordMainActivity.COMMENT_TYPE_SIGN) {
					TextView sign_count_text = poi_action_count_map.get("sign");
					int count = Integer.parseInt(sign_count_text.getText().toString()) + 1;
					sign_count_text.setText(String.valueOf(count));

					boolean hasPoi = signHandler.hasPoi(city_id, item.type, item.id);
	                if (!hasPoi) {

	                    signHandler.insertPoi(city_id, item.type, item.id);
	                    sign_text.setText(getString(R.string.signed));
	                    sign_icon.setImageResource(R.drawable.poi_action_type_sign_s);
	                }
				} else if (commentType == RecordMainActivity.COMMENT_TYPE_SHARE) {
					TextView share_count_text = poi_action_count_map.get("share");
					int count = Integer.parseInt(share_count_text.getText().toString()) + 1;
					share_count_text.setText(String.valueOf(count));

					boolean hasPoi = shareHandler.hasPoi(city_id, item.type, item.id);
	                if (!hasPoi) {

	                    shareHandler.insertPoi(city_id, item.type, item.id);
	                    share_text.setText(getString(R.string.shared));
	                    share_icon.setImageResource(R.drawable.poi_action_type_share_s);
	                }
				}
			}

		}
	};
}
