/*
 * Checks the weather shown for the current city on the Discover header and on WeatherActivity
 * against the data held by the running WeatherService. Each test boots the device and goes home
 * before looking up the service, because DeviceServices.running only returns an instance that
 * already exists. Two tests first point the saved city list at another weathercode, so that the
 * service fails or returns a condition with no background. The helpers at the end read a view's
 * text, find the drawable resource an image was created from, and look up a drawable id by name.
 */
package com.tc.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.device.DeviceServices;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.km.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;

/** J23: the weather of the current city in the Discover header and on WeatherActivity. */
@RunWith(DeviceRunner.class)
public class WeatherTest {

	@Test
	public void theHeaderAndTheWeatherScreenShowTheCitysWeatherAndRefreshIt() {
		Device device = Device.boot();
		device.home();
		WeatherService service = DeviceServices.running(WeatherService.class);
		// Polls for up to 10000 ms until the service holds day forecasts; if it times out, the
		// assertion fails instead of reading null data below.
		assertTrue(device.waitFor(() -> service.weather.getDayWeatherDatas() != null, 10000));
		device.run(200);
		WeatherService.Weather weather = service.weather;
		String condition = weather.getCurrentCondition();
		Activity discover = device.visible();
		assertEquals(weather.getCurrentTemperature() + "℃", text(discover, R.id.discover_activity_head_temperature));
		// The expected icon is the drawable named "weather_out_" plus the condition; drawable()
		// fails the test if no such drawable exists.
		assertEquals(drawable(device, "weather_out_" + condition), picture(discover, R.id.discover_activity_head_weather_icon));

		device.tap(discover.findViewById(R.id.discover_activity_head_weather));
		WeatherActivity screen = device.waitFor(WeatherActivity.class, 5000);
		device.run(1000);
		// Read again once the screen is open, since the service may have put a new weather object
		// in its field by then.
		weather = service.weather;
		// Each entry is a condition and a background name separated by a space. For example, "fog
		// foggy" expects weather_foggy_bg when the condition is fog. Because of the space,
		// startsWith matches at most one entry, and a condition missing from this list checks
		// nothing.
		String[] backgrounds = { "sunny sunny", "fog foggy", "haze foggy", "snow snowy", "sleet snowy", "cloudy cloudy",
				"overcast cloudy", "rain rainy", "shower rainy", "thunderstorm rainy" };
		for (String pair : backgrounds) {
			if (pair.startsWith(condition + " ")) {
				assertEquals(drawable(device, "weather_" + pair.split(" ")[1] + "_bg"),
						shadowOf(screen.findViewById(R.id.weather_activity).getBackground()).getCreatedFromResId());
			}
		}
		assertEquals(drawable(device, "weather_big_" + condition), picture(screen, R.id.weather_activity_today_icon));
		assertEquals(weather.getCurrentTemperature() + "℃", text(screen, R.id.weather_activity_today_temperature));
		assertEquals("昆明    " + service.getCn(condition), text(screen, R.id.weather_activity_today_info_0));
		WeatherService.DayWeatherData today = weather.getDayWeatherDatas().get(0);
		assertEquals(today.getLowTemperature() + "℃/" + today.getHighTemperature() + "℃",
				text(screen, R.id.weather_activity_today_temperatures));
		assertEquals("西南风 3级", text(screen, R.id.weather_activity_today_wind_diretion));
		assertEquals("湿度 55%", text(screen, R.id.weather_activity_today_humidity));
		assertEquals("紫外线 强", text(screen, R.id.weather_activity_today_spf));
		// the server gives five days: today, then four rows of forecast from tomorrow on
		ListView forecast = (ListView) screen.findViewById(R.id.weather_activity_forecast);
		assertEquals(4, forecast.getAdapter().getCount());
		assertEquals(weather.getDayWeatherDatas().get(1).getDate(),
				((WeatherService.DayWeatherData) forecast.getAdapter().getItem(0)).getDate());
		assertEquals("数据更新于：" + weather.getWeatherDate() + "    " + weather.getWeatherTime(),
				text(screen, R.id.weather_activity_footer));

		View refresh = screen.findViewById(R.id.ys_action_bar_right_btn);
		View spinner = screen.findViewById(R.id.weather_activity_head_progessbar);
		// performClick is called directly so the state right after the click can be checked: the
		// spinner is showing and the refresh button is hidden.
		refresh.performClick();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.INVISIBLE, refresh.getVisibility());
		// Once the update ends, the spinner and the button swap back.
		assertTrue(device.waitFor(() -> spinner.getVisibility() == View.INVISIBLE && refresh.getVisibility() == View.VISIBLE,
				10000));
	}

	@Test
	public void aFailedUpdateOnlySaysSoInTheFooter() throws Exception {
		Device device = Device.boot();
		device.home();
		WeatherService service = DeviceServices.running(WeatherService.class);
		assertTrue(device.waitFor(() -> service.weather.getDayWeatherDatas() != null, 10000));
		// the city list now names a weathercode the weather service does not know
		File list = new File(YSUtil.YS_ROOT).listFiles((dir, name) -> name.startsWith("cityguidelist_"))[0];
		// The original text is written back in finally. DeviceStorage keeps one folder for the
		// whole run, so the edited list would otherwise outlive this test.
		String saved = weatherCode(list, "101299999");
		try {
			device.tap(device.visible().findViewById(R.id.discover_activity_head_weather));
			WeatherActivity screen = device.waitFor(WeatherActivity.class, 5000);
			String failed = screen.getString(R.string.weather_failed);
			// After the failure, the footer shows only the failure text, and the lines below check
			// that the earlier temperature and four forecast rows stay on screen.
			assertTrue(device.waitFor(() -> failed.equals(text(screen, R.id.weather_activity_footer)), 10000));
			assertEquals(service.weather.getCurrentTemperature() + "℃", text(screen, R.id.weather_activity_today_temperature));
			assertEquals(4, ((ListView) screen.findViewById(R.id.weather_activity_forecast)).getAdapter().getCount());
		} finally {
			Files.write(list.toPath(), saved.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aConditionWithNoBackgroundLeavesTheScreenWithoutOne() throws Exception {
		Device device = Device.boot();
		device.home();
		WeatherService service = DeviceServices.running(WeatherService.class);
		// the weather service answers this code with a condition the app has no background for
		weatherCode(new File(YSUtil.YS_ROOT).listFiles((dir, name) -> name.startsWith("cityguidelist_"))[0], "101299998");
		device.tap(device.visible().findViewById(R.id.discover_activity_head_weather));
		WeatherActivity screen = device.waitFor(WeatherActivity.class, 5000);
		// Waits for the service to take in the new code's condition before checking that the
		// screen has no background.
		assertTrue(device.waitFor(() -> "dust".equals(service.weather.getCurrentCondition()), 10000));
		device.run(300);
		assertEquals(null, screen.findViewById(R.id.weather_activity).getBackground());
		assertEquals(service.weather.getCurrentTemperature() + "℃", text(screen, R.id.weather_activity_today_temperature));
	}

	/** Makes the saved city list name this weathercode for 昆明; returns the list as it was. */
	static String weatherCode(File list, String code) throws Exception {
		String saved = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
		// Replaces every occurrence of the city's code. If the code is absent, the file is written
		// back unchanged.
		Files.write(list.toPath(), saved.replace("101290101", code).getBytes(StandardCharsets.UTF_8));
		return saved;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int picture(Activity activity, int id) {
		// Robolectric's shadow gives the resource id the drawable was created from, to compare
		// with drawable().
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int drawable(Device device, String name) {
		// getIdentifier returns 0 when no drawable has that name, and the assertion reports that
		// name.
		int id = device.app.getResources().getIdentifier(name, "drawable", device.app.getPackageName());
		assertTrue(name, id != 0);
		return id;
	}
}
