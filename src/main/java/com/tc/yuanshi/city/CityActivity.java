/*
 * Lets the user download, update, cancel, delete and pick city data in two tabbed lists built from
 * the bound CityService. Once the service connects, cities are split into a province-grouped left
 * list and a right list of provinceId "0" entries. A Handler then redraws the visible list and the
 * downloaded badge every 500 ms until onDestroy. Row buttons, the cancel dialog, the delete task
 * and item selection all act on the one shared selectedCityData field. Choosing a downloaded city
 * stores it as the default, starts WeatherService and finishes; NO_BACK adds opening TabsActivity
 * and turns back into an exit prompt.
 */
package com.tc.yuanshi.city;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.view.TCListView;
import com.tc.weather.WeatherService;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.activity.TabsActivity;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;
import java.util.Map;

public class CityActivity extends YSBaseActivity {

	/**
	 * Intent extra; when true the back arrow stays hidden, back shows the exit dialog, and
	 * choosing a city opens TabsActivity before finishing.
	 */
	public static final String NO_BACK = "NO_BACK";
	/**
	 * Ids for the managed dialogs built in onCreateDialog, plus the request code matched in
	 * onActivityResult.
	 */
	private static final int SHOW_CANCEL_DOWNLOAD_DIALOG = 7;
	private static final int SHOW_EXIT_DOWNLOAD_DIALOG = 77;
	private static final int DONE_ACTIVITY_REQUEST_CODE = 777;
	
	private static final int TAB_TEXT_COLOR = Color.parseColor("#F1D6C8");
	
	private TextView city_activity_tab_left, city_activity_tab_right, city_activity_downloaded, city_activity_downloaded_count;
	private View.OnClickListener tabOnClickListener;
	/**
	 * True while the left tab's adapter is on the list; the refresh loop and item clicks use it to
	 * pick the adapter.
	 */
	private boolean isLeft;
	private ImageView city_activity_back, city_activity_back_divider, city_activity_downloaded_divider;
	private int tabPadding;
	private CityService cityService;
	private TCListView city_activity_list;
	private ProgressDialog progressDialog;
	/**
	 * Self-rescheduling poll: each message refreshes the shown adapter and the downloaded badge,
	 * then posts message 0 again after 500 ms, so it runs from onServiceConnected until onDestroy
	 * removes it.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (isLeft) {
				leftAdapter.notifyDataSetChanged();
			} else {
				rightAdapter.notifyDataSetChanged();
			}
			// Counts downloaded cities and those flagged new. For example, two downloaded with one
			// new shows the downloaded link with badge "1", while zero downloaded hides the link,
			// its divider and the badge.
			int downloaded_count = 0;
			int downloaded_new_count = 0;
			for (Map.Entry <String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
				if (entry.getValue().isDownloaded()) {
					downloaded_count ++;
					if (CityDownloadUtil.isNewDownloaded(getApplicationContext(), entry.getKey())) {
						downloaded_new_count ++;
					}
				}
			}
			if (downloaded_count > 0) {
				city_activity_downloaded.setVisibility(View.VISIBLE);
				city_activity_downloaded_divider.setVisibility(View.VISIBLE);
				if (downloaded_new_count > 0) {
					city_activity_downloaded_count.setText(String.valueOf(downloaded_new_count));
					city_activity_downloaded_count.setVisibility(View.VISIBLE);
				} else {
					city_activity_downloaded_count.setVisibility(View.GONE);
				}
			} else {
				city_activity_downloaded.setVisibility(View.GONE);
				city_activity_downloaded_divider.setVisibility(View.GONE);
				city_activity_downloaded_count.setVisibility(View.GONE);
			}
			sendEmptyMessageDelayed(0, 500);
		};
		
	};
	private View.OnClickListener exitOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is read as a button index: 0 finishes, stops CityService and closes the
			// dialog; 1 only closes it.
			switch ((Integer) v.getTag()) {
			case 0:
				finish();
				stopService(new Intent(CityActivity.this, CityService.class));
				dismissDialog(SHOW_EXIT_DOWNLOAD_DIALOG);
				break;
			case 1:
				dismissDialog(SHOW_EXIT_DOWNLOAD_DIALOG);
				break;
			}
		}
	};
	private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
			case 0:
				// The state is checked again on confirm, so stop is called only if the city is
				// still downloading or queued.
				if (selectedCityData.isDownloading() || (!selectedCityData.isPaused() && selectedCityData.isWaiting())) {
					selectedCityData.stop();
				}
				dismissDialog(SHOW_CANCEL_DOWNLOAD_DIALOG);
				break;
			case 1:
				dismissDialog(SHOW_CANCEL_DOWNLOAD_DIALOG);
				break;
			}
		}
	};
	/**
	 * Row button handler; the tag must hold the row's CityData.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedCityData = (CityData) v.getTag();
			// Active or queued (waiting and not paused) downloads ask to cancel; paused cities
			// that are missing or have an update start downloading when the network is up; any
			// other state does nothing.
			if (selectedCityData.isDownloading() || (!selectedCityData.isPaused() && selectedCityData.isWaiting())) {
				showDialog(SHOW_CANCEL_DOWNLOAD_DIALOG);
			} else if (selectedCityData.isPaused() && (!selectedCityData.isDownloaded() || selectedCityData.hasUpdate())) {
				if (isNetAvailable()) {
					selectedCityData.start();
					TCFlurryAgent.onEvent("CityDownload", "cityname", selectedCityData.name);
				} else {
					// Without a network, offers a shortcut to the system settings instead of
					// starting.
					new AlertDialog.Builder(CityActivity.this).setCancelable(true)
					.setMessage(R.string.first_bad_net_info)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.goto_setting, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_SETTINGS));
						}
					}).show();
				}
			}
		}
	};
	private CityData selectedCityData;
	private CityAdapter leftAdapter, rightAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_activity);
		// Bound through the application context and unbound the same way in onDestroy; cityService
		// and both adapters stay null until onServiceConnected.
		getApplicationContext().bindService(new Intent(this, CityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		this.progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		this.city_activity_back = (ImageView) findViewById(R.id.city_activity_back);
		this.city_activity_back_divider = (ImageView) findViewById(R.id.city_activity_back_divider);
		// The back arrow appears only when NO_BACK is absent or false, and it goes through
		// onBackPressed so the same checks apply.
		if (!getIntent().getBooleanExtra(NO_BACK, false)) {
			city_activity_back.setVisibility(View.VISIBLE);
			city_activity_back_divider.setVisibility(View.VISIBLE);
			city_activity_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		this.city_activity_downloaded = (TextView) findViewById(R.id.city_activity_downloaded);
		city_activity_downloaded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CityDoneActivity's CITY_CHOOSED result is handled in onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), CityDoneActivity.class), DONE_ACTIVITY_REQUEST_CODE);
			}
		});
		this.city_activity_downloaded_divider = (ImageView) findViewById(R.id.city_activity_downloaded_divider);
		this.city_activity_downloaded_count = (TextView) findViewById(R.id.city_activity_downloaded_count);
		this.city_activity_tab_left = (TextView) findViewById(R.id.city_activity_tab_left);
		this.city_activity_tab_right = (TextView) findViewById(R.id.city_activity_tab_right);
		this.tabPadding = TCUtil.dp2px(getApplicationContext(), 4);
		// Swaps backgrounds, colours and shadow direction so the pressed tab looks down, then
		// shows that tab's adapter.
		this.tabOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.city_activity_tab_left:
					city_activity_tab_left.setBackgroundResource(R.drawable.ys_city_tab_down_bg);
					city_activity_tab_left.setTextColor(Color.WHITE);
					city_activity_tab_left.setShadowLayer(1.0F, 0.0F, 1.0F, Color.BLACK);
					city_activity_tab_right.setBackgroundResource(R.drawable.ys_city_tab_right_up_bg);
					city_activity_tab_right.setTextColor(TAB_TEXT_COLOR);
					city_activity_tab_right.setShadowLayer(1.0F, 0.0F, -1.0F, Color.BLACK);
					isLeft = true;
					city_activity_list.setAdapter(leftAdapter);
					break;
				case R.id.city_activity_tab_right:
					city_activity_tab_left.setBackgroundResource(R.drawable.ys_city_tab_left_up_bg);
					city_activity_tab_left.setTextColor(TAB_TEXT_COLOR);
					city_activity_tab_left.setShadowLayer(1.0F, 0.0F, -1.0F, Color.BLACK);
					city_activity_tab_right.setBackgroundResource(R.drawable.ys_city_tab_down_bg);
					city_activity_tab_right.setTextColor(Color.WHITE);
					city_activity_tab_right.setShadowLayer(1.0F, 0.0F, 1.0F, Color.BLACK);
					isLeft = false;
					city_activity_list.setAdapter(rightAdapter);
					break;
				}
				// Padding is set again after the background change, since setting a background
				// drawable can replace a view's padding.
				city_activity_tab_left.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
				city_activity_tab_right.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
			}
		};
		city_activity_tab_left.setOnClickListener(tabOnClickListener);
		city_activity_tab_right.setOnClickListener(tabOnClickListener);
		this.city_activity_list = (TCListView) findViewById(R.id.city_activity_list);
		city_activity_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selectedCityData is shared with the dialogs and async tasks, so each click
				// overwrites the city they act on.
				if (isLeft) {
					selectedCityData = (CityData) leftAdapter.getItem(position);
				} else {
					selectedCityData = (CityData) rightAdapter.getItem(position);
				}
				// Only downloaded rows react to a tap: the city becomes the default,
				// WeatherService starts, and the activity finishes. Other rows respond only
				// through their buttons.
				if (selectedCityData.isDownloaded()) {
					CityDownloadUtil.setDefaultCityId(CityActivity.this, selectedCityData.id);
					startService(new Intent(CityActivity.this, WeatherService.class));
					if (getIntent().getBooleanExtra(NO_BACK, false)) {
						startActivity(new Intent(CityActivity.this, TabsActivity.class));
					}
					finish();
					cityService.pullNotifycation();
				}
			}
		});
		city_activity_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (isLeft) {
					selectedCityData = (CityData) leftAdapter.getItem(position);
				} else {
					selectedCityData = (CityData) rightAdapter.getItem(position);
				}
				// A long press on a downloaded city asks for confirmation, then deletes its data
				// off the main thread behind the non-cancelable progress dialog. Returning true
				// consumes the long click, so no item click follows.
				if (selectedCityData.isDownloaded()) {
					new AlertDialog.Builder(CityActivity.this)
					 .setMessage(R.string.delete_city)
					 .setPositiveButton(android.R.string.yes, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Void>() {
								protected void onPreExecute() {
									progressDialog.show();
								};
								@Override
								protected Void doInBackground(Void... params) {
									selectedCityData.delete();
									return null;
								}
								protected void onPostExecute(Void result) {
									// Back on the main thread, the city's new-downloaded flag is
									// set to true, and the default city is cleared if it was this
									// one. indexOsmMap runs before the dialog closes.
									CityDownloadUtil.setNewDownloaded(getApplicationContext(), selectedCityData.id, true);
									if (selectedCityData.id.equals(CityDownloadUtil.getDefaultCityId(getApplicationContext()))) {
										CityDownloadUtil.setDefaultCityId(getApplicationContext(), null);
									}
									ysApplication.indexOsmMap();
									progressDialog.dismiss();
								};
							}.execute();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
				}
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the 500 ms refresh loop so it no longer touches this activity's views.
		refreshHandler.removeMessages(0);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Without NO_BACK, leaving is blocked with a toast until at least one city is downloaded
		// and a default city id is stored.
		if (!getIntent().getBooleanExtra(NO_BACK, false)) {
			boolean hasCityDownloaded = false;
			for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
				if (entry.getValue().isDownloaded()) {
					hasCityDownloaded = true;
					break;
				}
			}
			if (!hasCityDownloaded || TextUtils.isEmpty(CityDownloadUtil.getDefaultCityId(getApplicationContext()))) {
				Toast.makeText(this, R.string.no_city_selected, Toast.LENGTH_SHORT).show();
				return;
			}
			super.onBackPressed();
		} else {
			// With NO_BACK, back asks whether to exit instead; exiting also stops CityService.
			showDialog(SHOW_EXIT_DOWNLOAD_DIALOG, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A city chosen in CityDoneActivity ends this screen the same way as selecting it here.
		if (requestCode == DONE_ACTIVITY_REQUEST_CODE && resultCode == CityDoneActivity.CITY_CHOOSED) {
			if (getIntent().getBooleanExtra(NO_BACK, false)) {
				startActivity(new Intent(CityActivity.this, TabsActivity.class));
			}
			cityService.pullNotifycation();
			finish();
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Both dialogs are built from string arrays with the shared listener fields; unknown ids
		// fall back to the superclass.
		switch (id) {
		case SHOW_EXIT_DOWNLOAD_DIALOG:
			return TCUtil.getIOSDialog(this, null, getResources().getStringArray(R.array.city_exit_dialog), exitOnClickListener);
		case SHOW_CANCEL_DOWNLOAD_DIALOG:
			return TCUtil.getIOSDialog(this, null, getResources().getStringArray(R.array.city_cancel_dialog), cancelOnClickListener);
		}
		return super.onCreateDialog(id, args);
	}
	
	@Override
	protected void initActionBar() {
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Builds the left list province by province in provinceLinkedHashMap order, scanning
			// every city each time; the first city met for a province gets isFirstInitial. For
			// example, provinces A, B and cities a1(A), b1(B), a2(A) give a1*, a2, b1* when the
			// map yields a1 before a2.
			cityService = ((CityService.CityServiceBinder) service).getCityService();
			ArrayList<String> provinceArray = new ArrayList<String>();
			ArrayList<CityData> leftDownloadData = new ArrayList<CityData>();
			ArrayList<CityData> rightDownloadData = new ArrayList<CityData>();
			for (Map.Entry<String, String> entry : cityService.provinceLinkedHashMap.entrySet()) {
				String provinceId = entry.getKey();
				for (Map.Entry<String, TCDownloadData2> dataEntry : cityService.downloadDataHashMap.entrySet()) {
					CityData cityData = (CityData) dataEntry.getValue();
					if (cityData.provinceId.equals(provinceId)) {
						if (provinceArray.contains(provinceId)) {
							cityData.isFirstInitial = false;
						} else {
							cityData.isFirstInitial = true;
							provinceArray.add(provinceId);
						}
						leftDownloadData.add(cityData);
					}
				}
			}
			for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
				CityData cityData = (CityData) entry.getValue();
				// The right list holds cities with provinceId "0", none flagged as a group start.
				if ("0".equals(cityData.provinceId)) {
					cityData.isFirstInitial = false;
					rightDownloadData.add(cityData);
				}
			}
			leftAdapter = new CityAdapter(getLayoutInflater(), cityService, leftDownloadData, onClickListener);
			rightAdapter = new CityAdapter(getLayoutInflater(), cityService, rightDownloadData, onClickListener);
			// The left tab is shown first, and the refresh loop starts only now because it reads
			// cityService and the adapters.
			isLeft = true;
			city_activity_list.setAdapter(leftAdapter);
			refreshHandler.sendEmptyMessage(0);
		}
	};
}
