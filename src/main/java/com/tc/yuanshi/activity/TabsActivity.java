/*
 * Main tab screen. onCreate first checks whether the Google Maps classes load, and picks map or
 * no-map activities for the tabs. Then it builds one TabHost tab per "tag:name" entry of
 * tabs_array, plus a custom bar in tab_container with one button per tab whose view id is the tab
 * index. Button clicks and TAB_BROADCAST intents both switch tabs through setTab. setTab relies on
 * selectedIndex, the tags array and the child order of tab_container all matching the tab order. A
 * broadcast with no target tab instead hides or shows the bar with animations. On start, a
 * notification with the draft count is posted when drafts exist and a network is available.
 */
package com.tc.yuanshi.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.discover.NewDiscoverActivity;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordTabActivity;
import com.tc.yuanshi.record.RecordTabNoMapActivity;
import com.tc.yuanshi.record.RecordUtil;

public class TabsActivity extends TabActivity {

	public static final String TAB_BROADCAST = "TAB_BROADCAST";
	public static final String KEY_TITLE = "title";
	public static final String TAB_FILTER = "TAB_FILTER";
	/**
	 * Int extra on a TAB_BROADCAST intent naming the tab index to select; when it is absent the
	 * receiver reads -1.
	 */
	public final static String TAB_GOTO="TAB_GOTO";
	
	/**
	 * Indexed in parallel with tabs_array: entry i opens clazzs[i], so tabs_array must not have
	 * more entries than the five classes here.
	 */
	private Class<?>[] clazzs;

	private TabHost tabHost;
	private String[] TAB_ARRAY;
	private String[] tags;
	private String[] names;
	/**
	 * Starts at 0, so initRadio styles the first button as selected; setTab later reads it to find
	 * the button to unstyle.
	 */
	private int selectedIndex;
	private Animation tab_up_in;
	private Animation tab_down_out;
	private LinearLayout tab_container;
	private final boolean USE_FAVORITE_GUIDE_ACTIVITY = true;

	private YSApplication ysApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs_activity);

		ysApplication = (YSApplication) getApplication();
		// Set to true first, so the flag is always assigned here; it turns false only when
		// Class.forName below fails to load the map class.
		ysApplication.google_map_supported = true;
		try {
			Class.forName("com.google.android.maps.MapActivity");
		} catch (Exception e) {
			ysApplication.google_map_supported = false;
			Toast.makeText(getApplicationContext(), "Oop! google地图不可用", Toast.LENGTH_SHORT).show();
		}

		if (ysApplication.google_map_supported) {
			clazzs = new Class[] { NewDiscoverActivity.class, GuideActivity.class, RecordTabActivity.class,
					FavoriteGuideActivity.class, MoreActivity.class };
		} else {
			clazzs = new Class[] { NewDiscoverActivity.class, GuideNoMapActivity.class, RecordTabNoMapActivity.class,
					FavoriteGuideNoMapActivity.class, MoreActivity.class };
		}

		tabHost = getTabHost();
		TAB_ARRAY = getResources().getStringArray(R.array.tabs_array);
		tags = new String[TAB_ARRAY.length];
		names = new String[TAB_ARRAY.length];

		tab_container = (LinearLayout) findViewById(R.id.tab_container);

		// Each entry must contain a colon, or sa[1] throws. For example "guide:Guide" gives tag
		// "guide" and name "Guide"; any text after a second colon is dropped.
		for (int i = 0; i < TAB_ARRAY.length; i++) {
			String[] sa = TAB_ARRAY[i].split(":");
			tags[i] = sa[0];
			names[i] = sa[1];

			TabSpec tabSpec = tabHost.newTabSpec(tags[i]).setIndicator(tags[i]);
			Intent intent = new Intent(this, clazzs[i]);
			intent.putExtra(KEY_TITLE, names[i]);
			// USE_FAVORITE_GUIDE_ACTIVITY is a constant true, so this extra is true only for the
			// tab at index 3.
			intent.putExtra(GuideActivity.KEY_IS_FAVORITE_ACTIVITY, USE_FAVORITE_GUIDE_ACTIVITY && i == 3);
			tabSpec.setContent(intent);
			tabHost.addTab(tabSpec);

			// Buttons are added in tab order, so child i of tab_container belongs to tab i; setTab
			// and the click listener both depend on this.
			tab_container.addView(initRadio(i));
		}

		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(tabBroadcastReceiver, new IntentFilter(TAB_BROADCAST));
		tab_up_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tab_up_in);
		tab_up_in.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The bar becomes visible only when the slide-in animation ends. On the hide path it
			// is set GONE before the slide-out starts.
			public void onAnimationEnd(Animation animation) {
				tab_container.setVisibility(View.VISIBLE);
			}
		});

		tab_down_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tab_down_out);

		int draftCount = RecordUtil.getDraftCount(getApplicationContext());
		// Needs both at least one draft and a network with isAvailable true; either missing skips
		// the notification.
		if (draftCount > 0 && isNetAvailable()) {

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();

			notification.icon = R.drawable.ic_launcher;
			notification.tickerText = getString(R.string.draft_count_notification, draftCount);
			notification.flags = Notification.FLAG_NO_CLEAR;
			notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, notification.tickerText);

			// The ID is the current time in whole seconds, cast to int, and the same value is
			// passed to both notify and cancel.
			final int ID = (int) (System.currentTimeMillis() / 1000L);
			notificationManager.notify(ID, notification);
			notificationManager.cancel(ID);
		}
	}
	
	private boolean isNetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which is treated as
		// unavailable.
		return ni != null && ni.isAvailable();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(tabBroadcastReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver tabBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			// The "favorite" extra wins over TAB_GOTO and always selects tab 1.
			if (intent.getBooleanExtra("favorite", false)) {

				setTab(1);
				Log.i("TAB", "AAAAAAAAAAAA");
			} else {

				int index = intent.getIntExtra(TAB_GOTO, -1);
				// Only a non-negative TAB_GOTO picks a tab. Without one, each broadcast flips the
				// bar: hidden if it is visible, shown with the slide-in if not.
				if (index > -1) {
					setTab(index);
				} else if (tab_container.getVisibility() == View.VISIBLE) {
					tab_container.setVisibility(View.GONE);
					tab_container.startAnimation(tab_down_out);
				} else {
					tab_container.startAnimation(tab_up_in);
				}
			}
		}
	};

	private final OnClickListener radioButtonLayoutClickListener = new OnClickListener() {
		public void onClick(View v) {					
			int index = v.getId();
			// Clicking the tab that is already selected does nothing: no analytics event and no
			// restyling.
			if (selectedIndex == index) {} else {
				String event = "";
				// Maps the button id, which is the tab index, to an analytics event name. Any
				// other id sends no event but still reaches setTab.
				switch (index) {
				case 0:
					event = "RaidersTab";
					break;
				case 1:
					event = "GuideTab";
					break;
				case 2:
					event = "RecordTab";
					break;
				case 3:
					event = "BookmarkTab";
					break;
				case 4:
					event = "MoreTab";
					break;
				default:
					break;
				}
				if (!TextUtils.isEmpty(event)) {
					TCFlurryAgent.onEvent(event);
				}
				setTab(index);
			}
		}
	};

	/**
	 * Restyles two buttons through selectedIndex, then switches content. The old button gets a
	 * transparent background, the unselected colour and icon "tab_icon_<index+1>". The new one
	 * gets white text and the "_s" icon. For example, moving from 0 to 3 sets button 0 to
	 * tab_icon_1 and button 3 to tab_icon_4_s.
	 */
	private void setTab(int index) {
		String packageName = getPackageName();

		LinearLayout radioLayout = (LinearLayout) tab_container.getChildAt(selectedIndex);
		ImageView icon = (ImageView) radioLayout.getChildAt(0);
		TextView text = (TextView) radioLayout.getChildAt(1);

		radioLayout.setBackgroundResource(android.R.color.transparent);
		text.setTextColor(getResources().getColor(R.color.unselected_text));
		int resId = getResources().getIdentifier("tab_icon_" + (selectedIndex + 1), "drawable", packageName);
		icon.setImageResource(resId);

		selectedIndex = index;

		radioLayout = (LinearLayout) tab_container.getChildAt(selectedIndex);
		icon = (ImageView) radioLayout.getChildAt(0);
		text = (TextView) radioLayout.getChildAt(1);

		// The button at index 2 never gets the selected background here; only its icon and text
		// colour change.
		if (selectedIndex == 2) {
		} else {
			radioLayout.setBackgroundResource(R.drawable.tab_button_bg_s);
		}

		text.setTextColor(getResources().getColor(android.R.color.white));
		resId = getResources().getIdentifier("tab_icon_" + (selectedIndex + 1) + "_s", "drawable", packageName);
		icon.setImageResource(resId);

		// tags[selectedIndex] is the tag given in onCreate to the tab at the same index, so the
		// content and the bar stay in step.
		tabHost.setCurrentTabByTag(tags[selectedIndex]);
	}

	/**
	 * Builds one bar button: a vertical layout with the icon above the label. Index 2 gets weight
	 * 0.9 instead of 1 and a hidden label. The button whose index equals selectedIndex gets the
	 * selected background, white text and the "_s" icon.
	 */
	private LinearLayout initRadio(int i) {
		Context context = getApplicationContext();

		LinearLayout radio_button_layout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		radio_button_layout.setGravity(Gravity.CENTER_HORIZONTAL);
		radio_button_layout.setOrientation(LinearLayout.VERTICAL);
		if (i == 2) {
			lp.weight = 0.9f;
		} else {
			lp.weight = 1f;
		}

		radio_button_layout.setLayoutParams(lp);

		ImageView icon = new ImageView(context);
		LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		icon.setLayoutParams(icon_params);

		TextView text = new TextView(context);
		LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		text_params.bottomMargin = 5;
		text.setLayoutParams(text_params);
		text.setText(names[i]);

		if (i == 2) {
			text.setVisibility(View.GONE);
		}

		int resId;
		if (selectedIndex == i) {
			radio_button_layout.setBackgroundResource(R.drawable.tab_button_bg_s);			

			text.setTextColor(getResources().getColor(android.R.color.white));
			resId = context.getResources().getIdentifier("tab_icon_" + (i + 1) + "_s", "drawable",
					context.getPackageName());

		} else {
			text.setTextColor(getResources().getColor(R.color.unselected_text));
			resId = context.getResources().getIdentifier("tab_icon_" + (i + 1), "drawable", context.getPackageName());
		}

		icon.setImageResource(resId);

		radio_button_layout.addView(icon);
		radio_button_layout.addView(text);

		// The view id doubles as the tab index that radioButtonLayoutClickListener passes to
		// setTab.
		radio_button_layout.setId(i);
		radio_button_layout.setOnClickListener(radioButtonLayoutClickListener);

		return radio_button_layout;
	}
}
