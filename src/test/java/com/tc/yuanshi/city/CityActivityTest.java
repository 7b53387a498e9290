/*
 * Exercises the city list of the running CityService. It covers the province headers, downloads
 * with progress, a lost network, resuming from a partial cache, stale and older caches, unzipping
 * while the app closes, cancelling, updates of the current city, and deletion. Each test boots a
 * Device and reaches the list through openCities(). Rows are found by city id through the
 * service's downloadDataHashMap. Progress is read from the row's percent and button views, and
 * completion from the CityData state and the files unzipped under YS_ROOT.
 */
package com.tc.yuanshi.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.device.DeviceServices;
import com.tc.view.TCListView;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.discover.NewDiscoverActivity;
import com.tc.yuanshi.km.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2 and J3: the city list, downloads, updates, cancel and delete. */
@RunWith(DeviceRunner.class)
public class CityActivityTest {

	/**
	 * Cache file prefix for Dali's basic package: basic_, then the package value, then an
	 * underscore. The full byte length is appended to form the file name.
	 */
	private static final String DALI_BASIC = "basic_1370100000_";
	private Device device;
	private CityActivity cities;

	/** From the tabs of the first start, the city name in Discover's header opens the city list. */
	private void openCities() {
		device.home();
		device.tap(device.visible().findViewById(R.id.discover_activity_head_city_area));
		cities = device.waitFor(CityActivity.class, 5000);
		device.run(600);
	}

	private TCListView list() {
		return (TCListView) cities.findViewById(R.id.city_activity_list);
	}

	/**
	 * The live CityData of the running service, keyed by city id, so the state seen is the one the
	 * service changes.
	 */
	private CityData city(String id) {
		return (CityData) DeviceServices.running(CityService.class).downloadDataHashMap.get(id);
	}

	private View row(AdapterView<?> list, String id) {
		return device.row(list, item -> id.equals(((CityData) item).id));
	}

	private void tapButton(String id) {
		device.tap(row(list(), id).findViewById(R.id.city_item_right0_btn));
	}

	/**
	 * Joins the percent text and the button text, each followed by a space and only when shown. A
	 * download at zero percent therefore contains "0% ", and a hidden percent adds nothing.
	 */
	private String rowText(String id) {
		StringBuilder text = new StringBuilder();
		for (int v : new int[] { R.id.city_item_midle2_percent, R.id.city_item_right0_text }) {
			TextView view = (TextView) row(list(), id).findViewById(v);
			text.append(view.isShown() ? view.getText() + " " : "");
		}
		return text.toString();
	}

	private void download(String id) {
		tapButton(id);
		// A whole download and unzip is allowed up to 30 s of device time.
		assertTrue(device.waitFor(() -> city(id).isDownloaded(), 30000));
	}

	@Test
	public void citiesAreListedByProvinceAndADownloadedOnePickedInTheDownloadedListBecomesTheCity() {
		device = Device.boot();
		openCities();
		// Dali's row carries the province initial 云南 as its section header.
		assertEquals("云南", ((TextView) row(list(), "12").findViewById(R.id.city_item_initial)).getText());
		download("12");
		device.tap(cities.findViewById(R.id.city_activity_downloaded));
		CityDoneActivity done = device.waitFor(CityDoneActivity.class, 5000);
		device.run(600);
		AdapterView<?> downloaded = (AdapterView<?>) done.findViewById(R.id.city_done_activity_list);
		// Two downloaded cities: the preinstalled 11 and the newly downloaded 12.
		assertEquals(2, downloaded.getCount());
		device.tapRow(downloaded, item -> "12".equals(((CityData) item).id));
		NewDiscoverActivity discover = device.waitFor(NewDiscoverActivity.class, 5000);
		device.waitFor(() -> "大理".contentEquals(
				((TextView) discover.findViewById(R.id.discover_activity_head_txt_cityname)).getText()), 10000);
		// Picking in the downloaded list stores 12 as the default city, and Discover's header
		// shows 大理.
		assertEquals("12", CityDownloadUtil.getDefaultCityId(device.app));
		assertEquals("大理", ((TextView) discover.findViewById(R.id.discover_activity_head_txt_cityname)).getText());
	}

	@Test
	public void aDownloadShowsItsProgressWaitsOutALostNetworkAndEndsWithTheCityUnzipped() {
		device = Device.boot();
		openCities();
		device.servers(false);
		tapButton("12");
		device.run(600);
		// With the servers off, the row still shows 0% and the city stays in the downloading state
		// instead of failing.
		assertTrue(rowText("12"), rowText("12").contains("0%"));
		assertTrue(city("12").isDownloading());
		device.servers(true);
		assertTrue(device.waitFor(() -> city("12").isDownloaded(), 30000));
		assertTrue(new File(YSUtil.YS_ROOT + "12/cityguide.sqlite").exists());
		assertTrue(new File(YSUtil.YS_ROOT + "12/osm/12.osm").exists());
		// The basictimestamp file receives the same value as upgradeTo in the download URL.
		assertEquals("1370100000", read(YSUtil.YS_ROOT + "12/basictimestamp"));
	}

	@Test
	public void aDownloadCutOffResumesFromItsCacheWithARangeAndAStaleCacheIsDropped() throws Exception {
		device = Device.boot();
		// The same package the app will fetch, downloaded directly so its exact length is known.
		byte[] zip = get("https://service.example/svcs/download/type/basic/id/12/current/0/upgradeTo/1370100000");
		File cache = new File(YSUtil.YS_ROOT + "12/Cache/");
		cache.mkdirs();
		// The file name claims the full length but holds only the first half, which is what a
		// cut-off download leaves.
		Files.write(new File(cache, DALI_BASIC + zip.length).toPath(), Arrays.copyOf(zip, zip.length / 2));
		// A cache file that matches no current package; opening the list must delete it.
		Files.write(new File(cache, "offlineMap_1_999").toPath(), new byte[10]);
		openCities();
		assertFalse(new File(cache, "offlineMap_1_999").exists());
		// The half already cached counts as downloaded, so the download continues from there.
		assertEquals(zip.length / 2, city("12").getDownloadedSize());
		download("12");
		assertTrue(new File(YSUtil.YS_ROOT + "12/cityguide.sqlite").exists());
		// Once unzipped, the partial file is gone from the cache.
		assertFalse(new File(cache, DALI_BASIC + zip.length).exists());
	}

	@Test
	public void theCacheOfAnOlderPackageIsNotResumedIntoTheNewOne() throws Exception {
		device = Device.boot();
		device.home();
		// Backing out of the tabs shows a dialog, confirmed with its positive button before the
		// files are edited.
		device.back();
		device.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
		device.run(300);
		// the saved list names an older package of Dali, a part of which is in the cache
		File list = new File(YSUtil.YS_ROOT).listFiles((dir, name) -> name.startsWith("cityguidelist_"))[0];
		// Every occurrence of the current package value in the saved list becomes the older one.
		Files.write(list.toPath(), read(list.getPath()).replace("1370100000", "1360100000").getBytes(StandardCharsets.UTF_8));
		new File(YSUtil.YS_ROOT + "12/Cache/").mkdirs();
		// 1000 bytes of a claimed 2000 for the older package; the download must not continue from
		// them.
		Files.write(new File(YSUtil.YS_ROOT + "12/Cache/basic_1360100000_2000").toPath(), new byte[1000]);
		openCities();
		download("12");
		assertTrue(new File(YSUtil.YS_ROOT + "12/cityguide.sqlite").exists());
		// The city still ends with the current package, as basictimestamp shows.
		assertEquals("1370100000", read(YSUtil.YS_ROOT + "12/basictimestamp"));
	}

	@Test
	public void aCityUnzippingAsTheAppClosesIsUnzippedAllTheSame() {
		device = Device.boot();
		openCities();
		tapButton("12");
		// Two backs leave the list and then the tabs while the download runs.
		device.back();
		device.back();
		assertTrue(device.waitFor(() -> city("12").isUnzipping(), 30000));
		device.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
		// The positive button confirms the closing dialog, yet the offline map is still unzipped
		// and its timestamp written.
		assertTrue(device.waitFor(() -> "1370100600".equals(read(YSUtil.YS_ROOT + "12/offlineMaptimestamp")), 10000));
		device.run(300);
		// Once the work is done, the service is no longer running.
		assertEquals(null, DeviceServices.running(CityService.class));
	}

	@Test
	public void aDownloadCancelledDropsItsCacheAndTheRowOffersTheDownloadAgain() {
		device = Device.boot();
		openCities();
		device.servers(false);
		tapButton("12");
		device.run(300);
		// A second tap on the same button, while the download waits on the network, opens the
		// dialog of choices.
		tapButton("12");
		// The choice tagged 0 is the one that cancels.
		device.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0));
		device.servers(true);
		device.run(1500);
		assertTrue(city("12").isPaused());
		assertFalse(city("12").isDownloaded());
		String[] cache = new File(YSUtil.YS_ROOT + "12/Cache/").list();
		// The list may be null when the folder itself is gone, which counts as an empty cache.
		assertTrue(cache == null || cache.length == 0);
		assertFalse(rowText("12"), rowText("12").contains("%"));
	}

	@Test
	public void anUpdateOfTheCurrentCityIsUnzippedWhenTheTabsComeBack() throws Exception {
		device = Device.boot();
		device.home();
		device.back();
		device.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
		device.run(300);
		// An older basictimestamp makes the server's current package an update for city 11.
		Files.write(new File(YSUtil.YS_ROOT + "11/basictimestamp").toPath(), "1360000000".getBytes());
		openCities();
		assertTrue(device.waitFor(() -> city("11").hasUpdate(), 10000));
		tapButton("11");
		// Tapping queues the current city in wait4unzip instead of unzipping it at once.
		device.waitFor(() -> DeviceServices.running(CityService.class).wait4unzip.contains("11"), 30000);
		// Returning to the tabs is what releases the queued unzip.
		device.back();
		device.waitFor(() -> "1370000000".equals(read(YSUtil.YS_ROOT + "11/basictimestamp")), 10000);
		assertFalse(city("11").hasUpdate());
		assertEquals("1370000000", read(YSUtil.YS_ROOT + "11/basictimestamp"));
	}

	@Test
	public void deletingTheCurrentCityRemovesItsFilesAndLeavesNoCityChosen() {
		device = Device.boot();
		openCities();
		View row = row(list(), "11");
		int position = list().getPositionForView(row);
		// A long click on the row starts deletion; the dialog's positive button confirms it.
		list().getOnItemLongClickListener().onItemLongClick(list(), row, position, position);
		device.tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
		device.waitFor(() -> CityDownloadUtil.getDefaultCityId(device.app) == null, 10000);
		assertFalse(new File(YSUtil.YS_ROOT + "11").exists());
		assertEquals(null, CityDownloadUtil.getDefaultCityId(device.app));
		device.back();
		// With no city left, the screen text includes the no_city_selected string.
		assertTrue(device.describe().contains(device.app.getString(R.string.no_city_selected)));
	}

	/**
	 * Returns the file's trimmed UTF-8 text, or null on any failure, so a wait on a missing file
	 * simply keeps waiting.
	 */
	private static String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fetches the whole body at the URL, closing the stream even when the read fails.
	 */
	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
