/*
 * Shows current weather and a forecast list from the data held by WeatherService. onCreate binds
 * the service, builds a map from condition strings to background names, looks up the views and
 * registers a receiver for WEATHER_EVENT broadcasts. Once the service connects, the list gets its
 * adapter, refreshUI paints the weather the service already holds, and an update is requested.
 * Each WEATHER_EVENT later repaints through refreshUI and swaps the progress bar back to the
 * refresh button. The header shows the first day entry, and the list shows the entries after it.
 */
package com.tc.weather;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCFlurryAgent;
import com.tc.view.TCListView;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

import java.util.HashMap;

/**
 * 天气窗口<br>
 * 
 */
public class WeatherActivity extends YSBaseActivity {
	/**
	 * These prefixes are joined with a condition string to form drawable names: the big icon for
	 * today and the smaller one for each forecast row.
	 */
	private static final String WEATHER_ICON_BIG = "weather_big_";
	private static final String WEATHER_ICON_ITEM = "weather_in_";

	private ImageView ys_action_bar_right_btn;
	private ProgressBar weather_activity_head_progessbar;

	private RelativeLayout weather_activity; // 父窗口
	private ImageView weather_activity_today_icon; // 今天天气图标
	private ImageView weather_activity_today_no_weather; // 天气无显示（无数据时）
	private TextView weather_activity_today_temperature; // 今天的温度
	private TextView weather_activity_today_info_0; // 今天0
	private TextView weather_activity_today_info_1; // 今天1
	private TextView weather_activity_today_temperatures; // 今天的最高、最低温度
	private TextView weather_activity_today_wind_diretion; // 今天的风向
	private TextView weather_activity_today_humidity; // 今天的空气湿度
	private TextView weather_activity_today_spf; // 今天的SPF

	private TCListView weather_activity_forecast; // 预测
	private TextView weather_activity_footer; // 页脚

	private WeatherService weatherService;

	/** 根据此数组查找背景图片 */
	private String[] weatherBackgrounds = new String[] { "weather_sunny_bg",
			"weather_foggy_bg", "weather_snowy_bg", "weather_cloudy_bg",
			"weather_rainy_bg" };

	/**
	 * Maps a condition string to a background drawable name. A condition listed in more than one
	 * array keeps the background of the later index.
	 */
	private HashMap<String, String> weatherBackgroundHashMap;

	private WeatherBaseAdapter weatherBaseAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_activity);

		// The service is bound through the application context, and onDestroy unbinds through that
		// same context, which the unbind has to match.
		getApplicationContext().bindService(
				new Intent(this, WeatherService.class), serviceConnection,
				BIND_AUTO_CREATE);

		weatherBackgroundHashMap = new HashMap<String, String>();
		for (int i = 0; i < weatherBackgrounds.length; i++) {
			String conditions[] = getResources().getStringArray(
					getResources().getIdentifier("weather_bg_" + i, "array",
							getPackageName()));
			for (String condition : conditions) {
				weatherBackgroundHashMap.put(condition, weatherBackgrounds[i]);
			}
		}

		// ActionBar初始化
		ys_action_bar_right_btn = (ImageView) findViewById(R.id.ys_action_bar_right_btn);
		weather_activity_head_progessbar = (ProgressBar) findViewById(R.id.weather_activity_head_progessbar);

		// 父窗口背景
		weather_activity = (RelativeLayout) findViewById(R.id.weather_activity);

		// 今日天气
		weather_activity_today_icon = (ImageView) findViewById(R.id.weather_activity_today_icon);
		weather_activity_today_no_weather = (ImageView) findViewById(R.id.weather_activity_today_no_weather);
		weather_activity_today_temperature = (TextView) findViewById(R.id.weather_activity_today_temperature);
		weather_activity_today_info_0 = (TextView) findViewById(R.id.weather_activity_today_info_0);
		weather_activity_today_info_0.getPaint().setFakeBoldText(true);
		weather_activity_today_info_1 = (TextView) findViewById(R.id.weather_activity_today_info_1);
		weather_activity_today_info_1.getPaint().setFakeBoldText(true);
		weather_activity_today_temperatures = (TextView) findViewById(R.id.weather_activity_today_temperatures);
		weather_activity_today_wind_diretion = (TextView) findViewById(R.id.weather_activity_today_wind_diretion);
		weather_activity_today_humidity = (TextView) findViewById(R.id.weather_activity_today_humidity);
		weather_activity_today_spf = (TextView) findViewById(R.id.weather_activity_today_spf);

		// 预测天气
		weather_activity_forecast = (TCListView) findViewById(R.id.weather_activity_forecast);
		weather_activity_footer = (TextView) findViewById(R.id.weather_activity_footer);

		// The adapter is created here but attached only in onServiceConnected, because getCount
		// reads weatherService.
		weatherBaseAdapter = new WeatherBaseAdapter();

		registerReceiver(weatherHasUpdatedBroadcastReceiver, new IntentFilter(
				"WEATHER_EVENT"));
	}

	private BroadcastReceiver weatherHasUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before the service connects are dropped, because refreshUI
			// reads weatherService. The boolean extra picks between repainting the data and
			// showing the failure text, and a missing extra counts as failure.
			if (weatherService != null) {
				refreshUI(intent.getBooleanExtra("WEATHER_EVENT",
						false));
				weather_activity_head_progessbar.setVisibility(View.INVISIBLE);
				ys_action_bar_right_btn.setVisibility(View.VISIBLE);
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			weatherService = ((WeatherService.WeatherBinder) service)
					.getWeatherService();
			// The adapter is attached only now that weatherService is set. refreshUI(true) paints
			// the data the service already holds before updateWeather is asked for new data.
			weather_activity_forecast.setAdapter(weatherBaseAdapter);
			refreshUI(true);
			weatherService.updateWeather();
		}
	};

	/**
	 * When result is true, the header views and the footer are filled from weatherService.weather
	 * and the list is told to reload. When it is false, only the footer changes, to the failure
	 * text, and the previous data stays on screen.
	 */
	private void refreshUI(boolean result) {
		if (result) {
			String background = weatherBackgroundHashMap.get(weatherService.weather
					.getCurrentCondition());
			// A condition with no mapping gives resource id 0, which removes the background.
			weather_activity.setBackgroundResource(background == null ? 0 : getResources()
					.getIdentifier(background, "drawable", getPackageName()));
			weather_activity_today_icon.setImageResource(getResources()
					.getIdentifier(
							WEATHER_ICON_BIG
									+ weatherService.weather
											.getCurrentCondition(), "drawable",
							getPackageName()));
			String temperature = weatherService.weather.getCurrentTemperature()
					+ getString(R.string.weather_degree);
			// The temperature text equals the degree suffix alone only when the current
			// temperature adds no characters. In that case the no-weather image replaces the
			// temperature.
			if (getString(R.string.weather_degree).equals(temperature)) {
				// 无显示
				weather_activity_today_temperature.setVisibility(View.GONE);
				weather_activity_today_no_weather.setVisibility(View.VISIBLE);
			} else {
				// 有显示
				weather_activity_today_temperature.setText(temperature);
				weather_activity_today_temperature.setVisibility(View.VISIBLE);
				weather_activity_today_no_weather.setVisibility(View.GONE);
			}

			weather_activity_today_info_0.setText(weatherService.weather
					.getCityName()
					+ "    "
					+ weatherService.getCn(weatherService.weather
							.getCurrentCondition()));
			// Day entry 0 is today: it supplies the date and the low/high pair, shown as
			// low°/high°. With no day entries, a no-data message appears instead.
			if (weatherService.weather.getDayWeatherDatas() != null
					&& weatherService.weather.getDayWeatherDatas().size() > 0) {
				weather_activity_today_info_1.setText(weatherService.weather
						.getDayWeatherDatas().get(0).getDate()
						+ "    " + weatherService.weather.getWeatherWeek());
				weather_activity_today_temperatures
						.setText(weatherService.weather.getDayWeatherDatas()
								.get(0).getLowTemperature()
								+ getString(R.string.weather_degree)
								+ "/"
								+ weatherService.weather.getDayWeatherDatas()
										.get(0).getHighTemperature()
								+ getString(R.string.weather_degree));
			} else {
				weather_activity_today_temperatures
						.setText(getString(R.string.weather_no_data_now));
			}
			weather_activity_today_wind_diretion.setText(weatherService.weather
					.getCurrentWind());
			weather_activity_today_humidity.setText(weatherService.weather
					.getCurrentHumidity());
			weather_activity_today_spf.setText(weatherService.weather.getSPF());
			// notifyDataSetChanged makes the list call getCount again, which also shows or hides
			// the footer.
			weatherBaseAdapter.notifyDataSetChanged();
			weather_activity_footer.setText(getString(R.string.weather_data_update_time)
					+ weatherService.weather.getWeatherDate()
					+ "    "
					+ weatherService.weather.getWeatherTime());
		} else {
			weather_activity_footer.setText(R.string.weather_failed);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the receiver registration and the service binding made in onCreate.
		unregisterReceiver(weatherHasUpdatedBroadcastReceiver);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void initActionBar() {
		setRightAction(R.drawable.ys_action_bar_refresh,
				NO_RES_ID, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only with a bound service, the refresh button is hidden and the progress
						// bar shown until the receiver reverses that on the next WEATHER_EVENT.
						// The analytics event is logged on every tap, bound or not.
						if (weatherService != null) {
							weatherService.updateWeather();
							ys_action_bar_right_btn
									.setVisibility(View.INVISIBLE);
							weather_activity_head_progessbar
									.setVisibility(View.VISIBLE);
						}
						TCFlurryAgent.onEvent("WeatherRefresh");
					}
				}, NO_RES_ID, NO_RES_ID, null);
	}

	private class WeatherBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Forecast rows leave out day entry 0, which the header shows: 5 entries give 4 rows,
			// and 0 or 1 entries give none. As a side effect, the footer is shown whenever weather
			// and day data exist and is hidden otherwise.
			int count = 0;
			if (weatherService.weather != null
					&& weatherService.weather.getDayWeatherDatas() != null) {
				weather_activity_footer.setVisibility(View.VISIBLE);
				if (weatherService.weather.getDayWeatherDatas().size() > 1) {
					count = weatherService.weather.getDayWeatherDatas().size() - 1;
				}
			} else {
				weather_activity_footer.setVisibility(View.GONE);
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Row position p maps to day entry p + 1, matching the offset taken off in getCount.
			return weatherService.weather.getDayWeatherDatas().get(
					position + 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and a new one is inflated only when convertView is
			// null.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.weather_activity_list_item, null);
			}

			ImageView weather_activity_list_item_icon = (ImageView) convertView
					.findViewById(R.id.weather_activity_list_item_icon);
			TextView weather_activity_list_item_week = (TextView) convertView
					.findViewById(R.id.weather_activity_list_item_week);
			weather_activity_list_item_week.getPaint().setFakeBoldText(true);
			TextView weather_activity_list_item_date = (TextView) convertView
					.findViewById(R.id.weather_activity_list_item_date);
			TextView weather_activity_list_item_temperature = (TextView) convertView
					.findViewById(R.id.weather_activity_list_item_temperature);

			WeatherService.DayWeatherData dayWeatherData = (WeatherService.DayWeatherData) getItem(position);
			weather_activity_list_item_icon.setImageResource(getResources()
					.getIdentifier(
							WEATHER_ICON_ITEM + dayWeatherData.getCondition(),
							"drawable", getPackageName()));
			weather_activity_list_item_week.setText(dayWeatherData
					.getDayOfWeek());
			weather_activity_list_item_date
					.setText(dayWeatherData.getDate());
			weather_activity_list_item_temperature.setText(dayWeatherData
					.getLowTemperature() + getString(R.string.weather_degree)
					+ "/" + dayWeatherData.getHighTemperature() + getString(R.string.weather_degree));

			// Even rows get weather_item_bg, while odd rows keep whatever background their view
			// already has.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.weather_item_bg);
			}

			return convertView;
		}
	}
}
