package com.tc.yuanshi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.download2.TCDownloadService2;
import com.tc.weather.WeatherService;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityActivity;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CompanyActivity extends YSBaseActivity {
	public final static int MSG_INIT_CITY_SUCCESS = 0;
	public final static int MSG_INIT_CITY_FAILED = 1;
	/**
	 * Key in this activity's private preferences. It becomes true only after city.zip has been
	 * fully extracted, so later launches skip extraction and go straight to afterUnzip.
	 */
	private static final String UNZIP_DEFAULT = "UNZIP_DEFAULT";
	/**
	 * Name of the folder under YS_ROOT that receives the extracted archive. The same value is also
	 * stored as the default city id.
	 */
	private static final String UNZIP_ID = "11";
	/**
	 * Stays null until onServiceConnected runs. A location fix can arrive before that, which is
	 * why the listener checks it for null.
	 */
	private CityService cityService;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private TextView copyright, version;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_activity);

		copyright = (TextView) findViewById(R.id.copyright_text);
		copyright.setText(R.string.copyright);
		version = (TextView) findViewById(R.id.version_text);
		version.setText(ysApplication.app_name + " " + ysApplication.app_ver_name);

		YSUtil.initYSPath(this);
		RecordUtil.initDefaultArea();
		SinaWeibo.createInstance(this);
		TencentWeibo.createInstance(this);

		TCFlurryAgent.onEvent("Network", "connectedToNetwork", isNetAvailable() ? "YES" : "NO");

		// copy the bundled city guide list to the root folder unless one is already there
		try {
			AssetManager assetManager = this.getAssets();
			// Only the first asset whose name starts with cityguidelist_ is handled, because of
			// the break below. It is copied only when the root folder holds no file with that
			// prefix, so any list already there is kept whatever its name. Any exception is
			// printed and start-up continues without the copy.
			String[] files = assetManager.list("");
			for (int i = 0; i < files.length; i++) {
				if (files[i].startsWith("cityguidelist_")) {
					boolean isRootExistList = false;
					File root = new File(ysApplication.getYSRootPath());
					String[] rootFolderFiles = root.list();
					for (int j = 0; j < rootFolderFiles.length; j++) {
						if (rootFolderFiles[j].startsWith("cityguidelist_")) {
							isRootExistList = true;
							break;
						}
					}

					if (!isRootExistList) {
						InputStream in = assetManager.open(files[i]);
						TCUtil.inputStream2File(in, ysApplication.getYSRootPath() + files[i]);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// getPreferences uses a preferences file private to this activity, so the flag is not
		// shared with other screens.
		final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences.getBoolean(UNZIP_DEFAULT, false)) {
			afterUnzip();
		} else {
			// The dialog cannot be cancelled, so the user waits until onPostExecute. onPostExecute
			// calls afterUnzip even when extraction failed; in that case the flag stays false and
			// the next launch tries again.
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(CompanyActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(getString(R.string.unzipping));
					progressDialog.show();
				};

				@Override
				protected Void doInBackground(Void... params) {
					try {
						InputStream iStream = getAssets().open("city.zip");
						ZipInputStream inZip = new ZipInputStream(iStream);
						ZipEntry zipEntry;
						String entryName = "";
						byte[] buffer = new byte[8192];
						int len;
						while ((zipEntry = inZip.getNextEntry()) != null) {
							entryName = zipEntry.getName();
							// Entries under __MACOSX are macOS archiver metadata and are skipped.
							if (!entryName.contains("__MACOSX")) {
								if (zipEntry.isDirectory()) {
									// strip the trailing slash of the folder name
									entryName = entryName.substring(0, entryName.length() - 1);
									// Each target path is YS_ROOT + UNZIP_ID + "/" + entry name.
									// For example, the entry "a/b.txt" lands at YS_ROOT + UNZIP_ID
									// + "/a/b.txt".
									File folder = new File(YSUtil.YS_ROOT + UNZIP_ID + "/" + entryName);
									folder.mkdirs();
								} else {
									File file = new File(YSUtil.YS_ROOT + UNZIP_ID + "/" + entryName);
									// create missing parent folders
									File parentFile = file.getParentFile();
									// A file entry may come before its directory entry, or an
									// archive may have no directory entries at all, so parents are
									// created here.
									if (!parentFile.exists()) {
										parentFile.mkdirs();
									}
									file.createNewFile();
									FileOutputStream out = new FileOutputStream(file);
									// read returns -1 at the end of the current entry, not the
									// whole archive, so this loop copies exactly one file.
									while ((len = inZip.read(buffer)) != -1) {
										out.write(buffer, 0, len);
										out.flush();
									}
									out.close();
								}
							}
						}
						inZip.close();
						iStream.close();

						// Reached only if every entry was written without an IOException. A
						// failure part-way leaves both the default city and the flag unset.
						CityDownloadUtil.setDefaultCityId(getApplicationContext(), UNZIP_ID);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putBoolean(UNZIP_DEFAULT, true);
						editor.commit();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					progressDialog.dismiss();
					afterUnzip();
				};
			}.execute();
		}
	}

	private void afterUnzip() {
		// The first non-null fix removes the listener, so only one fix is used. If the default
		// city's name equals the name RecordUtil returns for those coordinates, an event is
		// logged.
		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					locationManager.removeUpdates(locationListener);
					float la = (float) location.getLatitude();
					float lo = (float) location.getLongitude();

					String defaultCityId = CityDownloadUtil.getDefaultCityId(getApplicationContext());
					if (defaultCityId != null && cityService != null
							&& cityService.downloadDataHashMap != null) {
						CityData currentCityData = (CityData) cityService.downloadDataHashMap.get(defaultCityId);
						String cityName = RecordUtil.getHardcodeGoogleAdress(la, lo);
						if (currentCityData.name.equals(cityName)) {
							TCFlurryAgent.onEvent("StartWithInCity", "cityname", cityName);
						}
					}
				}
			}
		};

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With no provider, the Settings button opens location settings, and onActivityResult then
		// starts the service. Cancel starts and binds the service without asking for location
		// updates.
		String bestProvider = TCUtil.getBestProvider(locationManager);
		if (bestProvider == null) {
			new AlertDialog.Builder(this).setTitle(R.string.gps_settings).setMessage(R.string.gps_menu)
					.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startService(new Intent(CompanyActivity.this, CityService.class));
							// Binding goes through the application context, and next() unbinds
							// through the same context.
							getApplicationContext().bindService(new Intent(CompanyActivity.this, CityService.class), serviceConnection, Service.BIND_AUTO_CREATE);
						}
					}).show();
		} else {
			startService(new Intent(this, CityService.class));
			getApplicationContext().bindService(new Intent(this, CityService.class), serviceConnection, Service.BIND_AUTO_CREATE);
			// Updates are requested every 1000 ms with no minimum distance. They continue until
			// the first fix arrives or onDestroy removes the listener.
			locationManager.requestLocationUpdates(TCUtil.getBestProvider(locationManager), 1000, 0, locationListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		startService(new Intent(this, CityService.class));
		getApplicationContext().bindService(new Intent(this, CityService.class), serviceConnection, Service.BIND_AUTO_CREATE);

		if (TCUtil.getBestProvider(locationManager) != null) {
			locationManager.requestLocationUpdates(TCUtil.getBestProvider(locationManager), 1000, 0, locationListener);
		}
	}

	/**
	 * If the root path is null, the service is stopped and the screen closes with a
	 * storage-unmounted toast. Otherwise a successful download init routes onward through next().
	 * A failed init shows a non-cancellable dialog whose only button opens system settings, then
	 * finishes and stops the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cityService = ((CityService.CityServiceBinder) service).getCityService();
			if (ysApplication.getTouchChinaRootPath() == null) {
				stopService(new Intent(CompanyActivity.this, CityService.class));
				Toast.makeText(applicationContext, R.string.media_unmounted, Toast.LENGTH_LONG).show();
				finish();
			} else {
				cityService.initTCDownload(new TCDownloadService2.OnInitTCDownloadListener() {

					@Override
					public void onInitTCDownload(boolean successful) {
						if (successful) {
							next();
							finish();
						} else {
							new AlertDialog.Builder(CompanyActivity.this).setCancelable(false).setMessage(R.string.first_bad_net_info)
									.setPositiveButton(R.string.goto_setting, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(Settings.ACTION_SETTINGS));
											finish();
											stopService(new Intent(CompanyActivity.this, CityService.class));
										}
									}).show();
						}
					}
				});
			}
		}
	};

	/**
	 * Runs inside the connection callback, so cityService is already set. With no default id, or a
	 * default city not yet downloaded, it opens CityActivity with NO_BACK. A downloaded default
	 * city starts WeatherService and TabsActivity instead. Either way it unbinds afterwards.
	 */
	private void next() {
		String defaultCityId = CityDownloadUtil.getDefaultCityId(getApplicationContext());
		if (defaultCityId == null) {
			startActivity(new Intent(this, CityActivity.class).putExtra("NO_BACK", true));
		} else {
			CityData currentCityData = (CityData) cityService.downloadDataHashMap.get(defaultCityId);
			if (currentCityData.isDownloaded()) {
				startService(new Intent(this, WeatherService.class));
				startActivity(new Intent(this, TabsActivity.class));
				TCFlurryAgent.onEvent("StartCity", "cityname", currentCityData.name);
				cityService.pullNotifycation();
			} else {
				startActivity(new Intent(this, CityActivity.class).putExtra("NO_BACK", true));
			}
		}
		getApplicationContext().unbindService(serviceConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The screen may close before the first fix; its listener goes with it.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	@Override
	protected void initActionBar() {
	}

	@Override
	public void onBackPressed() {
	}

}
