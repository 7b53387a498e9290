/*
 * Base for main screens without a map. It binds the city service through the application context,
 * records the default city id, and registers a receiver so that every data-changed broadcast
 * reaches onCityDataChanged. onResume either announces a new default city or blocks with a spinner
 * while queued updates are unzipped. The spinner case needs the same city and a bound service with
 * a non-empty queue. onDestroy unregisters and unbinds, and Back asks before exiting.
 */
package com.tc.yuanshi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tc.weather.WeatherService;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.km.R;

public abstract class YSMainNoMapActivity extends YSBaseNoMapActivity{
	
	private static final String CITY_DATA_CHANGED="CITY_DATA_CHANGED";
	
	/**
	 * Dialog id for the exit confirmation, passed to showDialog and matched in onCreateDialog.
	 */
	private static final int SHOW_DIALOG_ID_EXIT=1000;
	
	private String currentCityId;
	
	private ProgressDialog progressDialog;
	
	protected CityService cityService;
	
	private BroadcastReceiver onCityDataChangedBroadcastReceiver;
	
	private ServiceConnection serviceConnection=new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cityService=((CityService.CityServiceBinder)service).getCityService();
			onCityServiceBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
	};
	
	protected void onResume(){
		super.onResume();
		if(currentCityId.equals(CityDownloadUtil.getDefaultCityId(this)) ){
			// Skipped while the bind is pending (cityService null) or when nothing is queued.
			if(cityService!=null && !cityService.wait4unzip.isEmpty()){
				progressDialog.show();
				cityService.unzipUpdates(new Handler(){

					@Override
					public void handleMessage(Message msg) {
						// Example: if the queue holds the current city's id and another, one
						// broadcast is sent; if it holds only other ids, none is; either way it is
						// emptied.
						if(cityService.wait4unzip.contains(currentCityId)){
							sendBroadcast(new Intent(CITY_DATA_CHANGED));
						}
						cityService.wait4unzip.clear();
						progressDialog.dismiss();
					}					
				});
			}
		}else{
			// Different default city: store it and broadcast so the subclass reloads its data.
			currentCityId=CityDownloadUtil.getDefaultCityId(this);
			sendBroadcast(new Intent(CITY_DATA_CHANGED));
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog=new ProgressDialog(this,ProgressDialog.STYLE_SPINNER);  
		progressDialog.setCancelable(false);
		// BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds through the same
		// application context.
		getApplicationContext().bindService(new Intent(this,CityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		currentCityId=CityDownloadUtil.getDefaultCityId(this);
		onCityDataChangedBroadcastReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				onCityDataChanged();
			}	
		};
		registerReceiver(onCityDataChangedBroadcastReceiver,new IntentFilter(CITY_DATA_CHANGED));
	}
	
	protected Dialog onCreateDialog(int id){
		if(SHOW_DIALOG_ID_EXIT==id){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alert_exit_text))
					.setCancelable(false)
					.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
								YSMainNoMapActivity.this.finish();
								YSMainNoMapActivity.this.stopService(new Intent(YSMainNoMapActivity.this,WeatherService.class));
								YSMainNoMapActivity.this.stopService(new Intent(YSMainNoMapActivity.this,CityService.class));
						}
					})
					.setNegativeButton(getString(android.R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
			return builder.create();
		}else{
			return super.onCreateDialog(id);
		}
	}
	
	public void onBackPressed(){
		showDialog(SHOW_DIALOG_ID_EXIT);
	}
	
	protected void onDestroy(){
		unregisterReceiver(onCityDataChangedBroadcastReceiver);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
	
	/**
	 * Called right after cityService is assigned from the binder.
	 */
	protected abstract void onCityServiceBind();
	
	/**
	 * Runs on each data-changed broadcast, on the main thread.
	 */
	protected abstract void onCityDataChanged();
}
