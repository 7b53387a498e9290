/*
 * Describes one city and drives the download of its data. The constructor builds a task for the
 * basic package and, when offlinemapLastTimeStamp is positive, a second task for the offline map,
 * then hands both to the superclass with a completion listener. Each task asks the update server
 * for the latest modified stamp and builds a download URL from its type, the city id and its
 * current and target stamps. When downloads finish, the data is either unzipped at once or queued
 * in cityService.wait4unzip. toUpdateJSON reports each task's stamps and relies on the basic task
 * being first.
 */
package com.tc.yuanshi.city;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.download2.TCDownloadService2;
import com.tc.download2.TCDownloadTask;
import com.tc.net.ClientUtils;
import com.tc.net.NetUtil;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CityData extends TCDownloadData2 {
	public static final int DOWNLOAD_NUM_LIMITED = 3;
	private static final String DOWNLOAD_SERVER = "https://service.example/svcs/download";
	private static final String UPDATE_SERVER = "https://service.example/svcs/package";
	private static final String TYPE_BASIC = "basic";
	private static final String TYPE_OFFLINEMAP = "offlineMap";

	public String initial, id, name, googleNames, weatherCode, yahooWeatherCode;
	public float deltalng, deltalat;
	public boolean hasMap, inChina, isFirstInitial;
	public String provinceId;

	/**
	 * Size of the pending update; while it is 0, hasUpdate reports false.
	 */
	public long updateSize;

	private String dataSizePath;
	private CityService cityService;

	public CityData(String initial, String id, String name, String googleNames, String weatherCode,
			String yahooWeatherCode, float deltalng, float deltalat, boolean hasMap, boolean inChina, String provinceId,
			int basicLastTimeStamp, long basicFileSize, int offlinemapLastTimeStamp, long offlinemapFileSize,
			CityService cityService) {
		// The city's root folder is YS_ROOT plus the id, and each task is also given that root's
		// Cache subfolder.
		super(YSUtil.YS_ROOT + id + "/", cityService);

		this.initial = initial;
		this.id = id;
		this.name = name;
		this.googleNames = googleNames;
		this.weatherCode = weatherCode;
		this.yahooWeatherCode = yahooWeatherCode;
		this.deltalng = deltalng;
		this.deltalat = deltalat;
		this.hasMap = hasMap;
		this.inChina = inChina;
		this.provinceId = provinceId;
		this.cityService = cityService;

		// The basic task is always added first and the offline map task second, which is the order
		// toUpdateJSON reads by index.
		ArrayList<TCDownloadTask> tcDownloadTasks = new ArrayList<TCDownloadTask>();
		TCDownloadTask basicTcDownloadTask = new TCDownloadTask(YSUtil.YS_ROOT + id + "/Cache/", TYPE_BASIC,
				YSUtil.YS_ROOT + id + "/", basicLastTimeStamp, basicFileSize) {
			@Override
			protected int onUpdateLatestTimeStamp() {
				int upgradeTo = 0;

				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("type", TYPE_BASIC);
				parameters.put("id", CityData.this.id);

				// GET with type and id; a null stream, or a JSONException while reading
				// detail.modified, leaves the result at 0.
				InputStream inputStream = ClientUtils.clientGet(CityData.this.cityService, UPDATE_SERVER, parameters);

				if (null != inputStream) {
					try {
						upgradeTo = (new JSONObject(TCUtil.inputStream2String(inputStream))).getJSONObject("detail")
								.getInt("modified");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				return upgradeTo;
			}

			@Override
			protected String onDownload() {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("type", TYPE_BASIC);
				parameters.put("id", CityData.this.id);
				parameters.put("current", getCurrent());
				parameters.put("upgradeTo", getUpgradeTo());

				// Adds the md5 and time entries to the same map using the server time, so they
				// also become path segments below.
				NetUtil.addMd5AndTime(RecordUtil.getServerTime(), parameters);

				String url = DOWNLOAD_SERVER;

				if (null != parameters) {
					// Each entry becomes a /key/value path segment, and HashMap sets no order, so
					// segment order can vary; for example, type basic and id 12 add /type/basic
					// and /id/12.
					for (Map.Entry<String, Object> entry : parameters.entrySet()) {
						url += "/";
						url += entry.getKey() + "/" + entry.getValue();
					}
				}

				return url;
			}
		};
		tcDownloadTasks.add(basicTcDownloadTask);

		// A non-positive offline map stamp means no offline map task, so the list holds only the
		// basic task.
		if (offlinemapLastTimeStamp > 0) {
			TCDownloadTask offlinemapTcDownloadTask = new TCDownloadTask(YSUtil.YS_ROOT + id + "/Cache/",
					TYPE_OFFLINEMAP, YSUtil.YS_ROOT + id + "/", offlinemapLastTimeStamp, offlinemapFileSize) {

				// Same lookup as the basic task, but with type offlineMap.
				@Override
				protected int onUpdateLatestTimeStamp() {
					int upgradeTo = 0;

					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("type", TYPE_OFFLINEMAP);
					parameters.put("id", CityData.this.id);

					InputStream inputStream = ClientUtils.clientGet(CityData.this.cityService, UPDATE_SERVER,
							parameters);

					if (null != inputStream) {
						try {
							upgradeTo = (new JSONObject(TCUtil.inputStream2String(inputStream))).getJSONObject(
									"detail").getInt("modified");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					return upgradeTo;
				}

				@Override
				protected String onDownload() {
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("type", TYPE_OFFLINEMAP);
					parameters.put("id", CityData.this.id);
					parameters.put("current", getCurrent());
					parameters.put("upgradeTo", getUpgradeTo());

					NetUtil.addMd5AndTime(RecordUtil.getServerTime(), parameters);

					String url = DOWNLOAD_SERVER;

					if (null != parameters) {
						for (Map.Entry<String, Object> entry : parameters.entrySet()) {
							url += "/";
							url += entry.getKey() + "/" + entry.getValue();
						}
					}

					return url;
				}

			};
			tcDownloadTasks.add(offlinemapTcDownloadTask);
		}

		// The listener picks its branch from isDownloaded and the city id, not from isOK, so every
		// case other than a finished default-city download goes to doUnzip.
		init(tcDownloadTasks, new TCDownloadService2.OnTCDownloadDoneListener() {

			@Override
			public void onTCDownloadDone(boolean isOK) {
				// the default city's data is queued for unzipping later instead of being unzipped now
				if (isDownloaded() && CityData.this.id.equals(CityDownloadUtil.getDefaultCityId(CityData.this.cityService))) {
					CityData.this.cityService.wait4unzip.add(CityData.this.id);
				} else {
					doUnzip();
				}
			}
		});
	}

	/**
	 * Formats getLatestTime through CityDownloadUtil.getDate; the adapter shows it in every state
	 * except an active transfer.
	 */
	public String getDate() {
		return CityDownloadUtil.getDate(getLatestTime());
	}

	/**
	 * An update counts only when the superclass sees one and updateSize is positive, so an update
	 * whose size is still 0 stays hidden in the list.
	 */
	@Override
	public boolean hasUpdate() {
		return super.hasUpdate() && updateSize > 0;
	}

	/**
	 * The superclass update flag without the updateSize condition, so it is true even while
	 * updateSize is 0.
	 */
	public boolean rawHasUpdate() {
		return super.hasUpdate();
	}

	/**
	 * Formats each task's type, current and upgradeTo values with update_size_json_format1, joins
	 * them with a comma, and wraps the result with the city id using update_size_json_format0;
	 * with only the basic task, packagesJSON is just basicJSON.
	 */
	public String toUpdateJSON() {
		String basicJSON = cityService.getString(R.string.update_size_json_format1, TYPE_BASIC,
				tcDownloadTasks.get(0).getCurrent(), tcDownloadTasks.get(0).getUpgradeTo()), offlineMapJSON = null;

		if (tcDownloadTasks.size() > 1) {
			offlineMapJSON = cityService.getString(R.string.update_size_json_format1, TYPE_OFFLINEMAP,
					tcDownloadTasks.get(1).getCurrent(), tcDownloadTasks.get(1).getUpgradeTo());
		}

		String packagesJSON = basicJSON + (null == offlineMapJSON ? "" : ("," + offlineMapJSON));

		return cityService.getString(R.string.update_size_json_format0, id, packagesJSON);
	}

}
