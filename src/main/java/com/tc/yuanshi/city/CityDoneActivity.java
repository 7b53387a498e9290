/*
 * Lists the cities whose data is already downloaded, taken from a bound CityService, and lets the
 * user pick one as the default or delete one. Binding the service in onCreate leads to
 * onServiceConnected, which builds the list and adapter and starts a handler loop that rebuilds
 * the list every 500 ms from the service's shared downloadDataHashMap. A tap stores the default
 * city id, starts WeatherService and finishes with result CITY_CHOOSED. A long press on a
 * downloaded city asks for confirmation and deletes it on a background task. Item buttons go
 * through onClickListener to restart a paused download or offer to cancel a running one, and
 * onDestroy stops the loop, clears the new-download flags and unbinds.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.view.TCListView;
import com.tc.weather.WeatherService;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

import java.util.ArrayList;
import java.util.Map;

public class CityDoneActivity extends YSBaseActivity {
	
	/**
	 * Result code given to setResult when the user picks a city, so the calling screen can tell
	 * that a choice was made.
	 */
	public static final int CITY_CHOOSED = 7;
	private TCListView city_done_activity_list;
	private CityService cityService;
	/**
	 * The adapter holds this same list instance, and refreshData clears and refills it in place,
	 * so the adapter never needs a new list.
	 */
	private ArrayList<CityData> cityDatas;
	private CityAdapter cityAdapter;
	private CityData selectedCityData;
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.city_done_activity);
		
		// Bound through the application context, the same context that unbinds in onDestroy.
		// cityService and cityAdapter stay null until onServiceConnected runs.
		getApplicationContext().bindService(new Intent(this, CityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		
		city_done_activity_list = (TCListView) findViewById(R.id.city_done_activity_list);
		city_done_activity_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectedCityData = (CityData)cityAdapter.getItem(position);
				CityDownloadUtil.setDefaultCityId(CityDoneActivity.this, selectedCityData.id);
				startService(new Intent(CityDoneActivity.this, WeatherService.class));
				CityDoneActivity.this.setResult(CITY_CHOOSED);
				CityDoneActivity.this.finish();
			}
			
		});
		city_done_activity_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedCityData = (CityData)cityAdapter.getItem(position);
				// Only downloaded cities can be deleted. Long presses on other items are still
				// consumed by returning true, which keeps the short click from firing as well.
				if (selectedCityData.isDownloaded()) {
					new AlertDialog.Builder(CityDoneActivity.this)
					.setMessage(R.string.delete_city)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected void onPreExecute() {
									progressDialog.show();
								}

								@Override
								protected Void doInBackground(Void... params) {
									selectedCityData.delete();
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									// Sets the flag back to true, the same value isNewDownloaded
									// returns for an id that was never stored.
									CityDownloadUtil.setNewDownloaded(getApplicationContext(), selectedCityData.id, true);
									// If the deleted city was the default, the default is cleared
									// so getDefaultCityId returns null instead of an id that has
									// no data.
									if (selectedCityData.id.equals(CityDownloadUtil.getDefaultCityId(getApplicationContext())))
										CityDownloadUtil.setDefaultCityId(getApplicationContext(), null);
									
									// The screen closes after a deletion when no entry in the
									// service map is still downloaded, because the list would then
									// be empty.
									boolean hasCityDownloaded = false;
									for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
										if (entry.getValue().isDownloaded()) {
											hasCityDownloaded = true;
											break;
										}
									}
									ysApplication.indexOsmMap();
									if (!hasCityDownloaded) {
										CityDoneActivity.this.finish();
									}
									progressDialog.dismiss();
								}
								
							}.execute();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
				}
				
				return true;
			}
			
		});
	}
	
	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int SHOW_CANCEL_DOWNLOAD_DIALOG = 77;
	
	/**
	 * Runs refreshData on the main thread and posts itself again every 500 ms, so progress and
	 * newly finished downloads show up. The loop starts in onServiceConnected, and only
	 * removeMessages(0) in onDestroy ends it.
	 */
	private Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			refreshData();
			cityAdapter.notifyDataSetChanged();
			sendEmptyMessageDelayed(0, 500);
		}
		
	};
	
	/**
	 * Collects into a temporary list first and then replaces the contents of cityDatas in one
	 * step. Only downloaded entries are kept, and each one has isFirstInitial cleared. The list
	 * order follows the map's iteration order.
	 */
	private void refreshData() {
		ArrayList<CityData> tempCityDatas = new ArrayList<CityData>();
		for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
			CityData cityData = (CityData)entry.getValue();
			if (cityData.isDownloaded()) {
				cityData.isFirstInitial = false;
				tempCityDatas.add(cityData);
			}
		}
		cityDatas.clear();
		cityDatas.addAll(tempCityDatas);
	}
	
	private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the button index in the city_cancel_dialog array. Index 0 stops the
			// download if it is still running or queued, and index 1 only closes the dialog.
			switch ((Integer)v.getTag()) {
			case 0:
				// Repeats the running-or-queued test from onClickListener, because the state can
				// change while the dialog is open.
				if (selectedCityData.isDownloading() ||
					(!selectedCityData.isPaused() && selectedCityData.isWaiting())) {
					selectedCityData.stop();
				}
				dismissDialog(SHOW_CANCEL_DOWNLOAD_DIALOG);
				break;
			case 1:
				dismissDialog(SHOW_CANCEL_DOWNLOAD_DIALOG);
				break;
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The clicked view's tag is cast to the CityData it belongs to. This listener is
			// handed to CityAdapter in onServiceConnected.
			selectedCityData = (CityData)v.getTag();
			// A city that is downloading, or waiting without being paused, opens the cancel
			// dialog. A paused city that is not yet downloaded or has an update is started only
			// when the network is available. Otherwise a dialog offers the system settings screen.
			if (selectedCityData.isDownloading() ||
				(!selectedCityData.isPaused() && selectedCityData.isWaiting())) {
				//已下载中
				showDialog(SHOW_CANCEL_DOWNLOAD_DIALOG);
			}else 
				if (selectedCityData.isPaused() && (!selectedCityData.isDownloaded() || selectedCityData.hasUpdate())) {
					//未下载完成
					if (isNetAvailable()) {
						selectedCityData.start();
						TCFlurryAgent.onEvent("CityDownload", "cityname", selectedCityData.name);
					}else {
						new AlertDialog.Builder(CityDoneActivity.this)
						.setCancelable(true)
						.setMessage(R.string.first_bad_net_info)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(R.string.goto_setting, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Settings.ACTION_SETTINGS));
							}
						}).show();
					}
				}
		}
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder cast gives the service whose downloadDataHashMap every list method reads,
			// so the list, adapter and refresh loop are all set up here.
			cityService = ((CityService.CityServiceBinder) service).getCityService();
			cityDatas = new ArrayList<CityData>();
			refreshData();
			cityAdapter = new CityAdapter(getLayoutInflater(), cityService, cityDatas, onClickListener);
			city_done_activity_list.setAdapter(cityAdapter);
			refreshHandler.sendEmptyMessage(0);
		}
	};
	
	@Override
	protected void onDestroy() {
		// Stopping the refresh loop first keeps handleMessage from running after the activity is
		// destroyed.
		refreshHandler.removeMessages(0);
		// the service may not be connected yet if the activity closes quickly
		if (cityService != null) {
			// Every downloaded city gets its new-download flag set to false when the screen
			// closes.
			for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap.entrySet()) {
				if (entry.getValue().isDownloaded()) {
					CityDownloadUtil.setNewDownloaded(getApplicationContext(), entry.getKey(), false);
				}
			}
		}
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Builds the cancel-download dialog. Its button labels come from
		// R.array.city_cancel_dialog, and its clicks go to cancelOnClickListener.
		if(id == SHOW_CANCEL_DOWNLOAD_DIALOG){
			return TCUtil.getIOSDialog(
					this, 
					null, 
					getResources().getStringArray(R.array.city_cancel_dialog),
					cancelOnClickListener
					);
		}
		return super.onCreateDialog(id, args);
	}
	
	@Override
	protected void initActionBar() {
		setLeftJustBack();
	}

}
