/*
 * Holds one Weather object built from JSON saved in private preferences, reloads it when the
 * service is created, and on each start command fetches fresh JSON in the background for the
 * default city. A fetched body is saved only when the reply is 200 and parses as JSON. The saved
 * text is then parsed again into the public weather field, which bound clients read through the
 * binder.
 */
package com.tc.weather;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tc.TCUtil;
import com.tc.net.NetUtil;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityDownloadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the weather of the default city (the last one fetched survives restarts) and refreshes it
 * from the weather service, keyed by the city list's weathercode; each refresh ends with the
 * "WEATHER_EVENT" broadcast carrying its success.
 */
public class WeatherService extends Service {
	private static final String TAG = WeatherService.class.getSimpleName();
	private static final String WEATHER_URL = "https://weather.example/forecast";
	private static final String PREF = "WEATHER";
	/**
	 * Parallel to CONDITIONS_CN by index, so getCn maps "rain" at index 7 to the Chinese name at
	 * index 7.
	 */
	private static final String[] CONDITIONS = { "sunny", "fog", "haze", "snow", "sleet", "cloudy", "overcast", "rain",
			"shower", "thunderstorm" };
	private static final String[] CONDITIONS_CN = { "晴", "雾", "霾", "雪", "雨夹雪", "多云", "阴", "雨", "阵雨", "雷阵雨" };

	/**
	 * Hands bound clients the service itself, so they can read weather and call updateWeather
	 * directly.
	 */
	private WeatherBinder weatherBinder = new WeatherBinder();
	/** Never null; with no data its values are "" (the condition "cloudy", which has pictures). */
	public Weather weather = new Weather(new JSONObject());

	public class WeatherBinder extends Binder {
		public WeatherService getWeatherService() {
			return WeatherService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadWeather();
	}

	private void loadWeather() {
		try {
			// With nothing saved, the default "{}" gives an empty Weather; saved text that fails
			// to parse leaves the current object in place.
			weather = new Weather(new JSONObject(getSharedPreferences(PREF, MODE_PRIVATE).getString("json", "{}")));
		} catch (Exception e) {
			Log.e(TAG, "saved weather", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return weatherBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command launches a new refresh task.
		updateWeather();
		return super.onStartCommand(intent, flags, startId);
	}

	public void updateWeather() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// A fresh client per refresh, shut down in finally whatever the outcome.
				HttpClient httpClient = NetUtil.getHttpClient(true);
				try {
					String code = getWeatherCode();
					// With no default city or no matching entry, nothing is requested and the task
					// ends with null, so the broadcast reports failure.
					if (code != null) {
						HttpResponse httpResponse = httpClient.execute(new HttpGet(WEATHER_URL + "?code=" + Uri.encode(code)));
						// The body is read before the status check so that an error reply can be
						// logged with it.
						String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// Parsed only to validate; a body that isn't JSON throws, is caught
							// below and is never saved.
							new JSONObject(body);
							return body;
						}
						Log.e(TAG, code + ": " + body);
					}
				} catch (Exception e) {
					Log.e(TAG, "updateWeather", e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String json) {
				if (json != null) {
					getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("json", json).commit();
					// Rebuilds weather from the text just committed, so the field and the
					// preferences hold the same data.
					loadWeather();
				}
				// Sent after both success and failure; the boolean extra tells them apart.
				sendBroadcast(new Intent("WEATHER_EVENT").putExtra("WEATHER_EVENT", json != null));
			}
		}.execute();
	}

	/** The default city's weathercode from the saved city list, or null. */
	private String getWeatherCode() throws Exception {
		String id = CityDownloadUtil.getDefaultCityId(this);
		String[] files = new File(YSUtil.YS_ROOT).list();
		// Scans every file in the app root whose name starts with "cityguidelist_"; a missing
		// directory lists null and the loop does not run.
		for (int f = 0; id != null && files != null && f < files.length; f++) {
			if (files[f].startsWith("cityguidelist_")) {
				// Each list holds an object of groups, each an array of cities, and the first city
				// whose id matches gives the code. A list that can't be read becomes "", and its
				// parse throws, which fails the whole refresh.
				JSONObject guides = new JSONObject(TCUtil.file2String(YSUtil.YS_ROOT + files[f])).getJSONObject("cityguidelist")
						.getJSONObject("guides");
				for (Iterator<?> iterator = guides.keys(); iterator.hasNext();) {
					JSONArray citys = guides.getJSONArray((String) iterator.next());
					for (int i = 0; i < citys.length(); i++) {
						if (id.equals(citys.getJSONObject(i).getString("id"))) {
							return citys.getJSONObject(i).getString("weathercode");
						}
					}
				}
			}
		}
		return null;
	}

	/** The Chinese name of a condition code, "" for an unknown one. */
	public String getCn(String condition) {
		for (int i = 0; i < CONDITIONS.length; i++) {
			if (CONDITIONS[i].equals(condition)) {
				return CONDITIONS_CN[i];
			}
		}
		return "";
	}

	public static class Weather {
		private JSONObject json, current;
		private List<DayWeatherData> days;

		Weather(JSONObject json) {
			this.json = json;
			// A missing "current" object is replaced by an empty one, so the current getters
			// return their defaults instead of failing.
			current = json.optJSONObject("current") == null ? new JSONObject() : json.optJSONObject("current");
			JSONArray array = json.optJSONArray("days");
			for (int i = 0; array != null && i < array.length(); i++) {
				// Created lazily, so days stays null when "days" is missing or empty, the case
				// getWeatherWeek and getDayWeatherDatas check.
				if (days == null) {
					days = new ArrayList<DayWeatherData>();
				}
				days.add(new DayWeatherData(array.optJSONObject(i)));
			}
		}

		public String getCurrentCondition() {
			return current.optString("condition", "cloudy");
		}

		public String getCurrentTemperature() {
			return current.optString("temperature");
		}

		public String getCurrentWind() {
			return current.optString("wind");
		}

		public String getCurrentHumidity() {
			return current.optString("humidity");
		}

		public String getSPF() {
			return current.optString("spf");
		}

		public String getCityName() {
			return json.optString("city");
		}

		public String getWeatherDate() {
			return json.optString("date");
		}

		public String getWeatherTime() {
			return json.optString("time");
		}

		/** The day of the week of today */
		public String getWeatherWeek() {
			return days == null ? "" : days.get(0).getDayOfWeek();
		}

		/** Today first, then the days ahead; null with no data. */
		public List<DayWeatherData> getDayWeatherDatas() {
			return days;
		}
	}

	public static class DayWeatherData {
		private JSONObject json;

		DayWeatherData(JSONObject json) {
			this.json = json;
		}

		public String getCondition() {
			return json.optString("condition");
		}

		public String getDayOfWeek() {
			return json.optString("week");
		}

		public String getDate() {
			return json.optString("date");
		}

		public String getLowTemperature() {
			return json.optString("low");
		}

		public String getHighTemperature() {
			return json.optString("high");
		}
	}
}
