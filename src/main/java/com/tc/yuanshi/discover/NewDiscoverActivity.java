/*
 * Shows a discover screen for the current default city: a header with the city name, a count of
 * city downloads that have updates, the current weather and a dismissible push tip, above a list
 * whose header holds an image pager. refreshLayout reads the city's guides.xml on a background
 * thread into album image views, the shared CityService.newDiscoverGuides list and a list of
 * groups; onPostExecute then installs the album into the pager and rebuilds the list rows through
 * NewDiscoverListAdapter.updateData. A weather service binding and two broadcast receivers, set up
 * in onCreate and released in onDestroy, drive setWeather and updateTip. Tapping a pager image or
 * a "link" row opens a guide's HTML screen.
 */
package com.tc.yuanshi.discover;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.view.TCCirclePageIndicator;
import com.tc.view.TCListView;
import com.tc.weather.WeatherActivity;
import com.tc.weather.WeatherService;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.YSMainActivity;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.activity.YSHtmlActivityLoadData;
import com.tc.yuanshi.activity.YSHtmlActivityNoMapLoadData;
import com.tc.yuanshi.city.CityActivity;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.km.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewDiscoverActivity extends YSMainActivity {
	/**
	 * Prefix of a drawable resource name; setWeather appends the weather service's current
	 * condition and looks the drawable up by name at runtime.
	 */
	private static final String WEATHER_ICON = "weather_out_";
	/**
	 * Filled from <group> elements by refreshLayout; when it ends up empty, updateData falls back
	 * to one row per guide.
	 */
	private ArrayList<NewDiscoverGroup> newDiscoverGroups;
	private NewDiscoverListAdapter newDiscoverListAdapter;
	private LinearLayout push_tip;
	private TextView push_tip_title;
	private TextView push_tip_content;
	private ImageView push_tip_close;
	private TextView discover_activity_head_txt_cityname;
	private TextView discover_activity_head_update;
	private LinearLayout discover_activity_head_weather;
	private ImageView discover_activity_head_weather_icon;
	private TextView discover_activity_head_temperature;
	private FrameLayout discover_activity_head_city_area;
	private WeatherService weatherService;
	private TCListView new_discover_list;
	private FrameLayout new_discover_layout_list_head;
	private TCCirclePageIndicator new_discover_indicator;
	private TextView new_discover_album_title;
	private TextView new_discover_album_summary;
	private ViewPager new_discover_viewpager;
	private NewDiscoverPagerAdapter newDiscoverPagerAdapter;
	/**
	 * Redraws temperature and icon whenever a "WEATHER_EVENT" broadcast arrives.
	 */
	private BroadcastReceiver weatherHasUpdatedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setWeather();
		}
	};
	/**
	 * Keeps the bound WeatherService; on connect it fills the weather header and the tip at once,
	 * since nothing was shown before the binding existed. A disconnect leaves weatherService as it
	 * was.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			weatherService = ((com.tc.weather.WeatherService.WeatherBinder) service).getWeatherService();
			setWeather();
			updateTip();
		}
	};
	private Animation pushTipAppearAnimation;
	private Animation pushTipDisappearAnimation;
	/**
	 * Re-reads cityService.pushNotifycation on each "EVENT_PUSH_NOTIFYCATION" broadcast.
	 */
	private BroadcastReceiver pushNotifycationBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateTip();
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_discover_layout);
		// Bound through the application context and unbound through the same context in onDestroy;
		// the two calls have to use the same context and the same ServiceConnection.
		getApplicationContext().bindService(new Intent(this, WeatherService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		// Screen metrics are read only to size the push tip; on a 1080-pixel-wide screen the tip
		// becomes (int)(1080 × 0.725) = 783 pixels.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.push_tip = (LinearLayout) findViewById(R.id.push_tip);
		// The push tip takes 72.5% of the screen width.
		this.push_tip.getLayoutParams().width = (int) (dm.widthPixels * PUSH_TIP_WIDTH_PERCENT);
		this.pushTipAppearAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.push_tip_appear);
		this.pushTipDisappearAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),
				R.anim.push_tip_disappear);
		this.push_tip_close = (ImageView) findViewById(R.id.push_tip_close);
		this.push_tip_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Discards the pending notification without running it, so updateTip takes its
				// hide branch and plays the disappear animation.
				cityService.pushNotifycation = null;
				updateTip();
			}
		});
		this.push_tip_title = (TextView) findViewById(R.id.push_tip_title);
		this.push_tip_content = (TextView) findViewById(R.id.push_tip_content);
		this.push_tip_content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action runs before the notification is cleared, because clearing first would
				// drop the only reference to it; updateTip then hides the tip.
				cityService.pushNotifycation.doAction();
				cityService.pushNotifycation = null;
				updateTip();
			}
		});
		registerReceiver(this.pushNotifycationBroadcastReceiver, new IntentFilter("EVENT_PUSH_NOTIFYCATION"));

		this.discover_activity_head_city_area = (FrameLayout) findViewById(R.id.discover_activity_head_city_area);
		this.discover_activity_head_city_area.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewDiscoverActivity.this, CityActivity.class));
			}
		});
		this.discover_activity_head_txt_cityname = (TextView) findViewById(R.id.discover_activity_head_txt_cityname);
		this.discover_activity_head_update = (TextView) findViewById(R.id.discover_activity_head_update);
		this.discover_activity_head_weather = (LinearLayout) findViewById(R.id.discover_activity_head_weather);
		this.discover_activity_head_weather.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(NewDiscoverActivity.this, WeatherActivity.class).putExtra("title",
						getString(R.string.weather)));
				TCFlurryAgent.onEvent("Weather");
			}
		});
		this.discover_activity_head_temperature = (TextView) findViewById(R.id.discover_activity_head_temperature);
		this.discover_activity_head_weather_icon = (ImageView) findViewById(R.id.discover_activity_head_weather_icon);
		registerReceiver(this.weatherHasUpdatedBroadcastReceiver, new IntentFilter("WEATHER_EVENT"));

		// Inflated without a parent so it can be added to the list with addHeaderView; it holds
		// the pager, album title, album summary and indicator.
		this.new_discover_layout_list_head = (FrameLayout) LayoutInflater.from(this).inflate(
				R.layout.new_discover_list_head, null);
		this.new_discover_viewpager = (ViewPager) this.new_discover_layout_list_head
				.findViewById(R.id.new_discover_viewpager);
		this.new_discover_album_title = (TextView) this.new_discover_layout_list_head
				.findViewById(R.id.new_discover_album_title);
		this.new_discover_album_summary = (TextView) this.new_discover_layout_list_head
				.findViewById(R.id.new_discover_album_summary);
		this.newDiscoverPagerAdapter = new NewDiscoverPagerAdapter();
		this.new_discover_viewpager.setAdapter(this.newDiscoverPagerAdapter);
		this.new_discover_indicator = (TCCirclePageIndicator) this.new_discover_layout_list_head
				.findViewById(R.id.new_discover_indicator);
		// Page changes are watched through the indicator; each page's tag, a NewDiscoverAlbumItem
		// set in refreshLayout, supplies the title and summary for the page now shown.
		this.new_discover_indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				NewDiscoverAlbumItem albumItem = (NewDiscoverAlbumItem) NewDiscoverActivity.this.newDiscoverPagerAdapter.newDiscoverAlbum
						.get(position).getTag();
				NewDiscoverActivity.this.new_discover_album_title.setText(albumItem.title);
				NewDiscoverActivity.this.new_discover_album_summary.setText(albumItem.intro);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		this.new_discover_list = (TCListView) findViewById(R.id.new_discover_list);
		this.new_discover_list.setTCScrollEnable();
		this.new_discover_list.addHeaderView(this.new_discover_layout_list_head);
		this.newDiscoverListAdapter = new NewDiscoverListAdapter();
		this.new_discover_list.setAdapter(this.newDiscoverListAdapter);
		this.new_discover_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header, which opens nothing
				if (position < 1) {
					return;
				}
				// The header takes list position 0, so position n maps to adapter item n − 1;
				// tapping position 3 reads item 2. Rows typed "link" open their first guide, other
				// rows only record the event.
				NewDiscoverListItem item = NewDiscoverActivity.this.newDiscoverListAdapter.newDiscoverListItems
						.get(position - 1);
				if ("link".equals(item.type)) {
					startYSHtmlActivityLoadData(item.guides[0].id);
				}
				TCFlurryAgent.onEvent("RaidersTabList");
			}
		});
		// Created before refreshLayout starts, because the background parse clears and fills this
		// list.
		this.newDiscoverGroups = new ArrayList<NewDiscoverGroup>();
		refreshLayout();
	}

	/**
	 * Opens a guide's HTML screen, choosing the map or no-map activity from
	 * ysApplication.google_map_supported; both receive the city name now shown in the header and
	 * the guide id.
	 */
	private void startYSHtmlActivityLoadData(String guideid) {
		if (ysApplication.google_map_supported) {
			Intent intent = new Intent(NewDiscoverActivity.this, YSHtmlActivityLoadData.class);
			intent.putExtra("city_name", discover_activity_head_txt_cityname.getText());
			intent.putExtra("CURRENT_GUIDE_ID", guideid);
			startActivity(intent);
		} else {
			Intent intent = new Intent(NewDiscoverActivity.this, YSHtmlActivityNoMapLoadData.class);
			intent.putExtra("city_name", discover_activity_head_txt_cityname.getText());
			intent.putExtra("CURRENT_GUIDE_ID", guideid);
			startActivity(intent);
		}
	}

	/**
	 * Reads the default city's entry from the city service's download map as CityData; does
	 * nothing until the city service is bound.
	 */
	private void setCityName() {
		if (cityService != null) {
			CityData city = (CityData) cityService.downloadDataHashMap.get(CityDownloadUtil
					.getDefaultCityId(NewDiscoverActivity.this));
			this.discover_activity_head_txt_cityname.setText(city.name);
		}
	}

	/**
	 * Runs only once the service is bound and holds weather data. The temperature gets the degree
	 * string appended, and a condition value c selects the drawable named "weather_out_c" in this
	 * package.
	 */
	private void setWeather() {
		if (weatherService != null && weatherService.weather != null) {
			this.discover_activity_head_temperature.setText(weatherService.weather.getCurrentTemperature()
					+ getString(R.string.weather_degree));
			this.discover_activity_head_weather_icon.setImageResource(getResources().getIdentifier(WEATHER_ICON
					+ weatherService.weather.getCurrentCondition(), "drawable", this.getPackageName()));
		}
	}

	@Override
	protected void onCityServiceBind() {
		setCityName();
	}

	/**
	 * A city change refreshes the whole screen, including a new parse of guides.xml for the new
	 * default city.
	 */
	@Override
	protected void onCityDataChanged() {
		setCityName();
		setWeather();
		refreshLayout();
	}

	@Override
	protected void initActionBar() {}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks the service for fresh weather; the header changes only through setWeather, which
		// the receiver and the service connection call.
		if (weatherService != null) {
			weatherService.updateWeather();
		}
		updateTip();
	}

	/**
	 * Does nothing until the city service and its download map exist. The badge counts entries
	 * whose hasUpdate is true, so 3 such entries out of 5 show "3", and 0 hides the badge. While a
	 * notification is pending, each call shows the tip and replays the appear animation, onResume
	 * included.
	 */
	private void updateTip() {
		if (cityService != null && cityService.downloadDataHashMap != null) {
			int updateCount = 0;
			for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
				if (entry.getValue().hasUpdate()) {
					updateCount++;
				}
			}
			if (updateCount > 0) {
				this.discover_activity_head_update.setText(String.valueOf(updateCount));
				this.discover_activity_head_update.setVisibility(View.VISIBLE);
			} else {
				this.discover_activity_head_update.setVisibility(View.GONE);
			}
			if (cityService.pushNotifycation != null) {
				this.push_tip_title.setText(cityService.pushNotifycation.title);
				this.push_tip_content.setText(cityService.pushNotifycation.content);
				this.push_tip.setVisibility(View.VISIBLE);
				this.push_tip.startAnimation(pushTipAppearAnimation);
			} else {
				// The disappear animation runs only if the tip is visible, so repeated calls with
				// no notification do not animate again.
				if (this.push_tip.getVisibility() == View.VISIBLE) {
					this.push_tip.setVisibility(View.GONE);
					this.push_tip.startAnimation(pushTipDisappearAnimation);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases both receivers and the service binding made in onCreate.
		unregisterReceiver(pushNotifycationBroadcastReceiver);
		unregisterReceiver(weatherHasUpdatedBroadcastReceiver);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	private void refreshLayout() {
		// Parses the city's guides.xml off the UI thread and applies the result on it; the
		// non-cancelable dialog blocks input until onPostExecute dismisses it.
		new AsyncTask<Void, Void, Void>() {

			private ProgressDialog progressDialog;
			// Album pages built during the parse and handed to the pager adapter only in
			// onPostExecute; stays null if the file has no <album>, which leaves the pager empty.
			private ArrayList<View> tempNewDiscoverAlbum;
			// Set only when parsing reaches the end without an exception; onPostExecute rebuilds
			// the list rows only then.
			private boolean parsed;

			@Override
			protected void onPreExecute() {
				this.progressDialog = new ProgressDialog(NewDiscoverActivity.this);
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				InputStream is = null;
				// The file read is YS_ROOT + default city id + "/guides.xml".
				try {
					is = new FileInputStream(YSUtil.YS_ROOT
							+ CityDownloadUtil.getDefaultCityId(NewDiscoverActivity.this.applicationContext)
							+ "/guides.xml");
					xmlPullParser.setInput(is, "UTF-8");
					// Each <poi> is appended to the list of the <guide> that started most
					// recently, because this same list object was passed into that guide's
					// constructor.
					ArrayList<NewDiscoverGuideItem> poiInCurrentGuide = null;
					NewDiscoverActivity.this.newDiscoverGroups.clear();
					for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser
							.next()) {
						if (event == XmlPullParser.START_TAG) {
							// Only start tags are handled, so which <guide> a <poi> belongs to is
							// decided by document order, not by end tags.
							if ("album".equals(xmlPullParser.getName())) {
								this.tempNewDiscoverAlbum = new ArrayList<View>();
							} else if ("list".equals(xmlPullParser.getName())) {
								// A <list> element empties the static guide list in CityService
								// before the <guide> elements that follow refill it.
								CityService.newDiscoverGuides.clear();
							} else if ("item".equals(xmlPullParser.getName())) {
								// Each <item> becomes one pager page, built from its guide_id,
								// title, intro and image attributes.
								NewDiscoverAlbumItem item = new NewDiscoverAlbumItem(xmlPullParser.getAttributeValue(
										null, "guide_id"), xmlPullParser.getAttributeValue(null, "title"),
										xmlPullParser.getAttributeValue(null, "intro"), xmlPullParser
												.getAttributeValue(null, "image"));
								// Each page is as wide as the screen and 355 pixels high, with the
								// image stretched by FIT_XY; the image file sits in the city's
								// folder, and the tag carries the item for the click listener and
								// page selection.
								ImageView image_view = new ImageView(NewDiscoverActivity.this.ysApplication
										.getApplicationContext());
								image_view.setLayoutParams(new ViewGroup.LayoutParams(
										NewDiscoverActivity.this.ysApplication.screen_width, 355));
								image_view.setScaleType(ImageView.ScaleType.FIT_XY);
								image_view.setImageBitmap(YSBitmapUtil.getBitmapFromFile(YSUtil.YS_ROOT
										+ CityDownloadUtil
												.getDefaultCityId(NewDiscoverActivity.this.applicationContext) + "/"
										+ item.image, 0, 0));
								image_view.setTag(item);
								image_view
										.setOnClickListener(NewDiscoverActivity.this.newDiscoverPagerAdapter.pagerItemOnClickListener);
								this.tempNewDiscoverAlbum.add(image_view);
							} else if ("guide".equals(xmlPullParser.getName())) {
								poiInCurrentGuide = new ArrayList<NewDiscoverGuideItem>();
								CityService.newDiscoverGuides.add(new NewDiscoverGuide(xmlPullParser.getAttributeValue(
										null, "id"), xmlPullParser.getAttributeValue(null, "title"),
										xmlPullParser.getAttributeValue(null, "uri"), xmlPullParser
												.getAttributeValue(null, "icon"), xmlPullParser.getAttributeValue(
												null, "tinyicon"), poiInCurrentGuide));
							} else if ("poi".equals(xmlPullParser.getName())) {
								// The id, type_id and segment_id attributes go through
								// Integer.parseInt, so they must be decimal integers.
								poiInCurrentGuide.add(new NewDiscoverGuideItem(xmlPullParser.getAttributeValue(null,
										"title"), Integer.parseInt(xmlPullParser.getAttributeValue(null,
										"id")), Integer.parseInt(xmlPullParser.getAttributeValue(null,
										"type_id")), xmlPullParser.getAttributeValue(null, "text"),
										xmlPullParser.getAttributeValue(null, "image"), Integer.parseInt(xmlPullParser
												.getAttributeValue(null, "segment_id"))));
							} else if ("group".equals(xmlPullParser.getName())) {
								// nextText reads the group's text body and moves the parser to its
								// end tag; the body is split on commas into guide ids, so
								// "12,15,20" gives three ids.
								NewDiscoverActivity.this.newDiscoverGroups.add(new NewDiscoverGroup(xmlPullParser
										.getAttributeValue(null, "name"), xmlPullParser.getAttributeValue(null,
										"icon"), xmlPullParser.getAttributeValue(null, "type"), xmlPullParser
										.nextText().split(",")));
							}
						}
					}
					// The list items are swapped in onPostExecute, on the UI thread that the list
					// reads them on. If parsing throws before this line, the previous list items
					// stay.
					this.parsed = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The album is always replaced, so a failed parse shows an empty pager, while the
				// list rows stay as before unless the parse succeeded.
				NewDiscoverActivity.this.newDiscoverPagerAdapter.newDiscoverAlbum.clear();
				if (this.tempNewDiscoverAlbum != null) {
					NewDiscoverActivity.this.newDiscoverPagerAdapter.newDiscoverAlbum.addAll(this.tempNewDiscoverAlbum);
				}
				// Setting the adapter again makes the pager rebuild its pages from the new album.
				NewDiscoverActivity.this.new_discover_viewpager.setAdapter(NewDiscoverActivity.this.newDiscoverPagerAdapter);
				NewDiscoverActivity.this.new_discover_indicator.setViewPager(NewDiscoverActivity.this.new_discover_viewpager);
				// The indicator is dp2px(15) wide per page, so 4 pages give 4 × dp2px(15) pixels.
				NewDiscoverActivity.this.new_discover_indicator.getLayoutParams().width = TCUtil.dp2px(
						NewDiscoverActivity.this.getApplicationContext(), 15)
						* NewDiscoverActivity.this.newDiscoverPagerAdapter.getCount();
				// Moving to page 1 and back to 0 makes the pager register a change to page 0 even
				// if it was already there, since ViewPager reports no selection of the page it
				// already shows.
				NewDiscoverActivity.this.new_discover_viewpager.setCurrentItem(1);
				NewDiscoverActivity.this.new_discover_viewpager.setCurrentItem(0);
				NewDiscoverActivity.this.new_discover_indicator.setCurrentItem(0);


				// The pager is sized to the screen width and to the header's last measured height.
				NewDiscoverActivity.this.new_discover_viewpager.setLayoutParams(new FrameLayout.LayoutParams(NewDiscoverActivity.this.ysApplication.screen_width,NewDiscoverActivity.this.new_discover_layout_list_head.getMeasuredHeight()));
				if (this.parsed) {
					NewDiscoverActivity.this.newDiscoverListAdapter.updateData();
				}
				NewDiscoverActivity.this.newDiscoverListAdapter.notifyDataSetChanged();
				// Setting the adapter again makes the list rebuild its rows, header included.
				NewDiscoverActivity.this.new_discover_list.setAdapter(NewDiscoverActivity.this.newDiscoverListAdapter);
				this.progressDialog.dismiss();
			}
		}.execute();
	}

	/**
	 * Rows form one flat list of group header rows and guide rows; getItem returns null, so the
	 * click handler reads newDiscoverListItems directly.
	 */
	private class NewDiscoverListAdapter extends BaseAdapter {
		ArrayList<NewDiscoverListItem> newDiscoverListItems;

		public NewDiscoverListAdapter() {
			this.newDiscoverListItems = new ArrayList<NewDiscoverActivity.NewDiscoverListItem>();
		}

		/**
		 * Without groups, each guide becomes a bold "link" row. With groups, each group adds a
		 * header row holding its guides by id position; for "normal" groups each matched guide
		 * also gets a "link" row, using tinyIcon when it is non-empty and icon otherwise. For a
		 * "normal" group with ids "a,b" where only a exists, this gives the header and row a, and
		 * the header's second guide stays null.
		 */
		public void updateData() {
			ArrayList<NewDiscoverListItem> temp = new ArrayList<NewDiscoverActivity.NewDiscoverListItem>();
			if (NewDiscoverActivity.this.newDiscoverGroups.isEmpty()) {
				for (NewDiscoverGuide discoverGuide : CityService.newDiscoverGuides) {
					temp.add(new NewDiscoverListItem(true, discoverGuide.title, discoverGuide.icon, "link",
							new NewDiscoverGuide[] { discoverGuide }));
				}
			} else {
				for (NewDiscoverGroup newDiscoverGroup : NewDiscoverActivity.this.newDiscoverGroups) {
					NewDiscoverGuide[] oneGroup = new NewDiscoverGuide[newDiscoverGroup.guideIds.length];
					temp.add(new NewDiscoverListItem(true, newDiscoverGroup.name, newDiscoverGroup.icon,
							newDiscoverGroup.type, oneGroup));
					for (int i = 0; i < newDiscoverGroup.guideIds.length; i++) {
						String id = newDiscoverGroup.guideIds[i];
						// Linear search over all guides, stopping at the first guide whose id
						// matches; ids with no match add no row.
						for (NewDiscoverGuide newDiscoverGuide : CityService.newDiscoverGuides) {
							if (newDiscoverGuide.id.equals(id)) {
								oneGroup[i] = newDiscoverGuide;
								if ("normal".equals(newDiscoverGroup.type)) {
									temp.add(new NewDiscoverListItem(false, newDiscoverGuide.title,
											TextUtils.isEmpty(newDiscoverGuide.tinyIcon) ? newDiscoverGuide.icon
													: newDiscoverGuide.tinyIcon, "link", new NewDiscoverGuide[] { newDiscoverGuide }));
								}
								break;
							}
						}
					}
				}
			}
			// Rows are built in temp and swapped in at the end, so the visible list changes in a
			// single step.
			this.newDiscoverListItems.clear();
			this.newDiscoverListItems.addAll(temp);
		}

		@Override
		public int getCount() {
			return this.newDiscoverListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses the recycled row view. Group rows stretch their icon with FIT_XY and pass size 0
		 * to the bitmap loader, guide rows center theirs and pass dp2px(20); group titles are
		 * drawn fake-bold. The arrow is hidden for "normal" rows and shown for "link" rows.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(NewDiscoverActivity.this).inflate(R.layout.new_discover_list_item,
						null);
			}
			NewDiscoverListItem newDiscoverListItem = this.newDiscoverListItems.get(position);
			ImageView new_discover_list_item_icon = (ImageView) convertView
					.findViewById(R.id.new_discover_list_item_icon);
			if (newDiscoverListItem.isGroup) {
				new_discover_list_item_icon.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				new_discover_list_item_icon.setScaleType(ImageView.ScaleType.CENTER);
			}
			int size = newDiscoverListItem.isGroup ? 0 : TCUtil.dp2px(NewDiscoverActivity.this.getApplicationContext(), 20);
			new_discover_list_item_icon.setImageBitmap(YSBitmapUtil.getBitmapFromFile(YSUtil.YS_ROOT
					+ CityDownloadUtil.getDefaultCityId(NewDiscoverActivity.this.applicationContext) + "/"
					+ newDiscoverListItem.icon, size, size));
			TextView new_discover_list_item_title = (TextView) convertView
					.findViewById(R.id.new_discover_list_item_title);

			new_discover_list_item_title.getPaint().setFakeBoldText(newDiscoverListItem.isGroup);

			new_discover_list_item_title.setText(newDiscoverListItem.name);
			View new_discover_list_item_arrow = convertView.findViewById(R.id.new_discover_list_item_arrow);
			if ("normal".equals(newDiscoverListItem.type)) {
				new_discover_list_item_arrow.setVisibility(View.GONE);
			} else if ("link".equals(newDiscoverListItem.type)) {
				new_discover_list_item_arrow.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Pages are prebuilt views, so instantiateItem only adds the stored view and returns it as its
	 * key, and isViewFromObject compares by identity.
	 */
	private class NewDiscoverPagerAdapter extends PagerAdapter {

		ArrayList<View> newDiscoverAlbum;
		/**
		 * Shared by every album page; the tag set in refreshLayout gives the guide id to open.
		 */
		View.OnClickListener pagerItemOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewDiscoverAlbumItem newDiscoverAlbumItem = (NewDiscoverAlbumItem) v.getTag();
				startYSHtmlActivityLoadData(newDiscoverAlbumItem.guideId);
				TCFlurryAgent.onEvent("RaidersTabPic");
			}
		};

		public NewDiscoverPagerAdapter() {
			this.newDiscoverAlbum = new ArrayList<View>();
		}

		@Override
		public int getCount() {
			return this.newDiscoverAlbum.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(this.newDiscoverAlbum.get(position));
			return this.newDiscoverAlbum.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * Attributes of one <item> element: the guide the page opens, the title and intro shown under
	 * the pager, and the image file name.
	 */
	private class NewDiscoverAlbumItem {

		String guideId;
		String title;
		String intro;
		String image;

		public NewDiscoverAlbumItem(String guide_id, String title, String intro, String image) {
			this.guideId = guide_id;
			this.title = title;
			this.intro = intro;
			this.image = image;
		}
	}

	/**
	 * isGroup marks header rows; guides holds one guide for a guide row, or a group's guides in
	 * the order of its ids.
	 */
	private class NewDiscoverListItem {

		boolean isGroup;
		String name;
		String icon;
		String type;
		NewDiscoverGuide[] guides;

		public NewDiscoverListItem(boolean isGroup, String name, String icon, String type, NewDiscoverGuide[] guides) {
			this.isGroup = isGroup;
			this.name = name;
			this.icon = icon;
			this.type = type;
			this.guides = guides;
		}
	}

	/**
	 * Fraction of the screen width given to the push tip in onCreate.
	 */
	public static final float PUSH_TIP_WIDTH_PERCENT = 0.725f;

	/**
	 * One <group> element: its name, icon and type, and the guide ids from its comma-separated
	 * text, in the order the rows are built.
	 */
	private class NewDiscoverGroup {

		String name;
		String icon;
		String type;
		String[] guideIds;

		public NewDiscoverGroup(String name, String icon, String type, String[] guideIds) {
			this.name = name;
			this.icon = icon;
			this.type = type;
			this.guideIds = guideIds;
		}
	}
}
