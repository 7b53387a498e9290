/*
 * A bound Android service that keeps the city guide catalogue on top of TCDownloadService2's
 * downloadDataHashMap. initTCDownload fetches the guide list, passing the timestamp of the cached
 * copy. It saves a newer reply on disk or falls back to the cached file, then fills the province
 * map and the city map sorted by initial letter. Only after that does it start the notification
 * poller, ask for update sizes and set up the record database. pullNotifycation fetches push tips
 * and broadcasts EVENT_PUSH_NOTIFYCATION; PushNotifycation.doAction turns a tip's action string
 * into an activity start or a broadcast. Clients reach the instance through CityServiceBinder.
 */
package com.tc.yuanshi.city;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.download2.TCDownloadService2;
import com.tc.net.ClientUtils;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.activity.GuideActivity;
import com.tc.yuanshi.activity.PoiActivity;
import com.tc.yuanshi.activity.YSHtmlActivityLoadData;
import com.tc.yuanshi.activity.YSHtmlActivityNoMapLoadData;
import com.tc.yuanshi.discover.NewDiscoverGuide;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordJSON;
import com.tc.yuanshi.record.RecordUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityService extends TCDownloadService2
{	

	/**
	 * Province id to name, in the order of the server reply; null until the first init gets as far
	 * as the provinces, then cleared and refilled on each later init.
	 */
	public LinkedHashMap<String, String> provinceLinkedHashMap;
	/**
	 * Ids of cities whose downloads unzipUpdates should unpack; created empty in onCreate.
	 */
	public ArrayList<String> wait4unzip;
	

	
	/**
	 * Action of the broadcast sent by pullNotifycation; receivers read the tip itself from the
	 * service's pushNotifycation field.
	 */
	public static final String EVENT_PUSH_NOTIFYCATION="EVENT_PUSH_NOTIFYCATION";
	
	
	private CityServiceBinder cityServiceBinder;

	private BroadcastReceiver broadcastReceiver;
	public static int TD;

	/**
	 * Static so other classes can reach it without binding; recreated in onCreate and emptied in
	 * onDestroy.
	 */
	public static ArrayList<NewDiscoverGuide> newDiscoverGuides;
	
	private NotificationManager notificationManager;
	/**
	 * Ids whose unzipping notice is showing: an id enters in showUnzippingNotification and leaves
	 * in showDoneNotification, so each city gets one unzipping notice and then one done notice per
	 * unzip.
	 */
	private LinkedList<String> notificationIds;
	/**
	 * Built without a Looper argument, so it runs on the thread that constructs the service;
	 * initTCDownload starts it and it re-posts itself until onDestroy removes message 0.
	 */
	private Handler notificationHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{	
			// Both checks run for every city on each tick; the show methods consult
			// notificationIds, so a state that lasts many ticks posts only once.
			for (Map.Entry<String, TCDownloadData2> entry : downloadDataHashMap.entrySet())
			{	
				if(entry.getValue().isDownloaded())
				{
					showDoneNotification(entry.getKey());
				}
				
				if(entry.getValue().isUnzipping())
				{
					showUnzippingNotification(entry.getKey());
				}
			}
			
			// 500 ms polling interval.
			sendEmptyMessageDelayed(0, 500);
		}
	};
	
	public CityService()
	{	

	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// cityServiceBinder is set in onCreate, which the system runs before onBind.
		return cityServiceBinder;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		wait4unzip = new ArrayList<String>();
		
		cityServiceBinder=new CityServiceBinder();
		
		// When the clock or time zone changes, the receiver re-runs RecordUtil.setTD; it also runs
		// once below at creation.
		IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);        
        broadcastReceiver=new BroadcastReceiver()
        {	
			@Override
			public void onReceive(Context context, Intent intent)
			{
				RecordUtil.setTD();
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);
        RecordUtil.setTD();

        // No tip is held until pullNotifycation reads one.
        pushNotifycation=null;
        
        newDiscoverGuides=new ArrayList<NewDiscoverGuide>();
        
        

    	notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationIds=new LinkedList<String>();	        
	}
	
	private void showUnzippingNotification(String id)
	{
		// Only the first sighting of an unzipping city posts a notice; the id is recorded so the
		// done notice can follow.
		if(!notificationIds.contains(id))
		{	
			notificationIds.add(id);
			// Notify followed by an immediate cancel leaves the ticker text as the only visible
			// effect. The id is the current time in seconds, e.g. 12,345 ms gives 12.
			Notification notification=new Notification();
			notification.icon=R.drawable.notification_ing;
			// The cast holds because initTCDownload stores only CityData values in the map.
			notification.tickerText=((CityData)downloadDataHashMap.get(id)).name+"  "+getString(R.string.unzipping);
			notification.flags=Notification.FLAG_NO_CLEAR;
			// The content intent wraps an empty Intent, so the notice opens no particular screen.
			notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, notification.tickerText);
			int notificationId=(int)(System.currentTimeMillis()/1000);
			notificationManager.notify(notificationId, notification);
			notificationManager.cancel(notificationId);  
	    }	
	}	

	/**
	 * Posts only for ids added by showUnzippingNotification; a city already downloaded when
	 * polling starts was never marked unzipping, so it gets no done notice.
	 */
	private void showDoneNotification(String id)
	{
		if(notificationIds.contains(id))
		{	
			notificationIds.remove(id);
			Notification notification=new Notification();
			notification.icon=R.drawable.notification_done;
			notification.tickerText=((CityData)downloadDataHashMap.get(id)).name+"  "+getString(R.string.downloaded);
			notification.flags=Notification.FLAG_NO_CLEAR;
			notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, notification.tickerText);
			int notificationId=(int)(System.currentTimeMillis()/1000);
			notificationManager.notify(notificationId, notification);
			notificationManager.cancel(notificationId);  
	    }	
	}
	
	/**
	 * Runs doUnzip for every waiting id on a background thread. With a handler it sends message 0
	 * when finished and leaves the list to the caller; without one it clears the list itself.
	 */
	public void unzipUpdates(final Handler handler)
	{
		new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				for(String id : wait4unzip)
				{
					// Each waiting id must have an entry in downloadDataHashMap.
					downloadDataHashMap.get(id).doUnzip();
				}
				if(handler != null)
				{
					handler.sendEmptyMessage(0);
				}
				else
				{
					wait4unzip.clear();
				}
				return null;
			}}.execute();
	}
	
	@Override
	public void onDestroy()
	{			
		// Stops the polling loop before the receiver is unregistered and the static guide list is
		// emptied.
		notificationHandler.removeMessages(0);
		unregisterReceiver(broadcastReceiver);
		newDiscoverGuides.clear();
		Log.v("", "===========city_serveice destroyed");
		super.onDestroy();
	}

	/**
	 * Background load of the guide catalogue; the listener hears whether the whole parse
	 * succeeded.
	 */
	@Override
	public void initTCDownload(final OnInitTCDownloadListener downloadListener)
	{
		new AsyncTask<Void, Void, Void>()
		{	
			// Stays false unless every step through building the city map succeeds; reported on
			// the main thread in onPostExecute.
			boolean status=false;
			
			@Override
			protected Void doInBackground(Void... params)
			{

				// An anonymous token is requested first when none is stored, before the catalogue
				// request below.
				if (TextUtils.isEmpty(RecordUtil.getTCAnonymousToken(CityService.this)))
				{
					RecordJSON.getAnonymousToken(CityService.this);
				}
				
				// The cache file is named "cityguidelist_<timestamp>" in YS_ROOT; the first
				// matching name in the directory listing is used.
				String name_timestamp=null;
				String path=YSUtil.YS_ROOT;
				String[] files=new File(path).list();
				if(files!=null)
				{
					for(String file:files)
					{
						if(file.startsWith("cityguidelist"))
						{
							name_timestamp=file;
							break;
						}
					}					
				}
				
				String timestamp="0";
				if(name_timestamp!=null)
				{
					// e.g. "cityguidelist_1234" gives "1234"; with no cached file the timestamp
					// stays "0".
					timestamp=name_timestamp.split("_")[1];
				}
				
				Map<String, Object> parameters=new HashMap<String, Object>();
				parameters.put("guideapp","1");
				
				parameters.put("timestamp",timestamp);
				// A null stream leads to the cached-file branch below.
				InputStream inputStream=ClientUtils.clientGet(CityService.this, "https://guides.example/svcs/cityguidelist", parameters);
				try
				{	
					JSONObject serverJsonObject;
					
					if(inputStream!=null)
					{
						String value=TCUtil.inputStream2String(inputStream);
						
						try{
							serverJsonObject = (new JSONObject(value)).getJSONObject("cityguidelist");
							// A differing server timestamp replaces the cache file with the new
							// reply, which is then parsed from memory; an equal one means the
							// cached file is parsed instead.
							if(!timestamp.equals((serverJsonObject).get("timestamp")))
							{
								new File(path+name_timestamp).delete();
								TCUtil.inputStream2File(new ByteArrayInputStream(value.getBytes()), path+"cityguidelist_"+serverJsonObject.get("timestamp"));
								Log.v("", "=========has city update");
							}else{
								// The server's copy is not trusted as the full list here; the
								// cached file is reparsed as the source of truth.
								InputStream localInputStream = new FileInputStream(path + name_timestamp);
								String localValue = TCUtil.inputStream2String(localInputStream);
								serverJsonObject = (new JSONObject(localValue)).getJSONObject("cityguidelist");
								Log.v("", "=========no city update");
							}
						}catch(JSONException e){
							//servro error.
							InputStream localInputStream = new FileInputStream(path + name_timestamp);
							String localValue = TCUtil.inputStream2String(localInputStream);
							serverJsonObject = (new JSONObject(localValue)).getJSONObject("cityguidelist");
							e.printStackTrace();
							Log.v("", "=========the fucking <div");
						}

					}
					else
					{
						// With no reply the cached file is the only source; if none exists,
						// FileNotFoundException ends the task with status false.
						InputStream localInputStream = new FileInputStream(path + name_timestamp);
						String localValue = TCUtil.inputStream2String(localInputStream);
						serverJsonObject = (new JSONObject(localValue)).getJSONObject("cityguidelist");
						Log.v("", "=========bad net");
					}
					
					JSONArray provinceJsonArray=serverJsonObject.getJSONArray("provinces");
					if(provinceLinkedHashMap==null)
					{	 
						provinceLinkedHashMap=new LinkedHashMap<String, String>();
					}
					else
					{
						provinceLinkedHashMap.clear();
					}
					for(int i=0; i<provinceJsonArray.length(); i++)
					{
						JSONObject provinceJsonObject=provinceJsonArray.getJSONObject(i);	
						provinceLinkedHashMap.put(provinceJsonObject.getString("id"), provinceJsonObject.getString("name"));
					}
					
					JSONObject guidesJsonObject=serverJsonObject.getJSONObject("guides");
					// Reuses the inherited map when present so references held elsewhere stay
					// valid, but drops all old entries.
					if(downloadDataHashMap==null)
					{	
						downloadDataHashMap=new LinkedHashMap<String, TCDownloadData2>();
					}
					
					else
					{
						downloadDataHashMap.clear();
					}
				
				    // "guides" maps an initial letter to an array of city objects.
				    Iterator iterator=guidesJsonObject.keys();	
				    List<CityData> cityDatasToSort=new ArrayList<CityData>();
					while(iterator.hasNext())
					{
						String initial=(String)iterator.next();
						JSONArray initialJsonArray=guidesJsonObject.getJSONArray(initial);
						
						
								    
					    for(int i=0; i<initialJsonArray.length(); i++)
					    {	
						    JSONObject cityJsonObject=initialJsonArray.getJSONObject(i);
						    
						    JSONObject offlinemapJsonObject=cityJsonObject.getJSONObject("offlineMap");
						    // Cities with offline-map support carry its modified value and file
						    // size; others get 0 for both. Any missing or malformed field throws
						    // JSONException and aborts the whole load.
						    if(offlinemapJsonObject.getBoolean("supported"))
							{
							cityDatasToSort.add(
						    		new CityData(
						    	    		initial
						    	    		,cityJsonObject.getString("id")
						    	    		,cityJsonObject.getString("name")
						    	    		,cityJsonObject.getString("baiducityname")
						    	    		,cityJsonObject.getString("weathercode")
						    	    		,cityJsonObject.getString("yahooweathercode")
						    	    		,Float.parseFloat(cityJsonObject.getString("deltalng"))
						    	    		,Float.parseFloat(cityJsonObject.getString("deltalat"))
						    	    		,cityJsonObject.getBoolean("hasmap")
						    	    		,cityJsonObject.getBoolean("inChina")
						    	    		,cityJsonObject.getString("provinceId")
						    	    		,cityJsonObject.getInt("guideupdate")
						    	    		,cityJsonObject.getLong("filesize")
						    	    		,offlinemapJsonObject.getInt("modified")						    	    		
						    	    		,offlinemapJsonObject.getInt("filesize")
						    	    		, CityService.this
											     
						    	    		));
							}
						    else
						    {
						    	cityDatasToSort.add(
							    		new CityData(
							    	    		initial
							    	    		,cityJsonObject.getString("id")
							    	    		,cityJsonObject.getString("name")
							    	    		,cityJsonObject.getString("baiducityname")
							    	    		,cityJsonObject.getString("weathercode")
							    	    		,cityJsonObject.getString("yahooweathercode")
							    	    		,Float.parseFloat(cityJsonObject.getString("deltalng"))
							    	    		,Float.parseFloat(cityJsonObject.getString("deltalat"))
							    	    		,cityJsonObject.getBoolean("hasmap")
							    	    		,cityJsonObject.getBoolean("inChina")
							    	    		,cityJsonObject.getString("provinceId")
							    	    		,cityJsonObject.getInt("guideupdate")
							    	    		,cityJsonObject.getLong("filesize")
							    	    		,0						    	    		
							    	    		,0
							    	    		, CityService.this
												     
							    	    		));
								
						    }
					    }						
					}
					// Only the first character of each initial is compared, and Collections.sort
					// is stable, so cities under one initial keep their server order. E.g. "B"
					// against "A": 'B' > 'A' gives 1, so A sorts first.
					Collections.sort(cityDatasToSort, new Comparator<CityData>()
							{
								@Override
								public int compare(CityData object1, CityData object2) {
									int result = 0;
									if(object1.initial.charAt(0) > object2.initial.charAt(0))
									{
										result = 1;
									}else if(object1.initial.charAt(0) <  object2.initial.charAt(0))
									{
										result = -1;
									}
									return result;
								}
						
							}
						);
										
					// Inserting in sorted order lets the LinkedHashMap hand cities out
					// alphabetically by initial.
					Iterator sortedIterator=  cityDatasToSort.iterator();		
					while( sortedIterator.hasNext())
					{
						CityData cityData=(CityData)sortedIterator.next();
						downloadDataHashMap.put(cityData.id, cityData);
					}
					
					// The remaining steps start the poller, request update sizes and set up the
					// record database, then archive records.
					status=true;
					
					notificationHandler.sendEmptyMessage(0);
					getUpdateSize();
					RecordUtil.initRecordDB(CityService.this);
					RecordUtil.archiveRecords(CityService.this, CityService.this);
					
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				} catch (JSONException e)
				{
					e.printStackTrace();
				}		
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// The listener may be null; it is called on the main thread.
				if(downloadListener!=null)
				{
					downloadListener.onInitTCDownload(status);
				}
			}}.execute();
	}
    
	/**
	 * Builds a JSON array text from toUpdateJSON of each city with rawHasUpdate and posts it. The
	 * size reply is applied to those cities in the background.
	 */
	public void getUpdateSize()
	{
		StringBuilder stringBuilder=new StringBuilder();
		stringBuilder.append("[");
		for(Map.Entry<String, TCDownloadData2> entry : downloadDataHashMap.entrySet())
		{
			CityData cityData=(CityData)entry.getValue();
			if(cityData.rawHasUpdate())
			{
				stringBuilder.append(cityData.toUpdateJSON()+",");
			}
		}		
		// The trailing comma becomes the closing bracket: "[a,b," turns into "[a,b]". With no
		// updates, "[" turns into "]", whose length of 1 skips the request.
		int lastPos=stringBuilder.length()-1;
		stringBuilder.replace(lastPos, lastPos+1, "]");
		
		if(stringBuilder.length()>2)
		{	
			new AsyncTask<String, Void, Void>()
			{
				@Override
				protected Void doInBackground(String... params)
				{	
					HashMap<String, Object> parameters=new HashMap<String, Object>();
					parameters.put("request",params[0]);
					InputStream inputStream=ClientUtils.clientPost(getApplicationContext(), "https://guides.example/svcs/package", parameters);
					if(inputStream!=null)
					{
						String response=TCUtil.inputStream2String(inputStream);
						try {
								JSONArray updateJSONArray=new JSONObject(response).getJSONArray("response");
								
								for(int i=0; i<updateJSONArray.length(); i++)	
								{
									JSONObject updateItemJSONObject=updateJSONArray.getJSONObject(i);
									String id=updateItemJSONObject.getString("id");
									
									// Sums the file sizes of the supported basic and offlineMap
									// packages; either may be absent, and its empty catch skips
									// it. E.g. basic 300 plus offlineMap 200 gives 500.
									updateItemJSONObject=updateItemJSONObject.getJSONObject("packages");
									
									long updateSize=0;
									
									try{
										JSONObject basicJSONObject=updateItemJSONObject.getJSONObject("basic");
										if(basicJSONObject.getBoolean("supported"))
										{
											updateSize+=basicJSONObject.getLong("filesize");
										}
									}catch (JSONException e) {
									}
									
									
									try{
										JSONObject offlineMapJSONObject=updateItemJSONObject.getJSONObject("offlineMap");
										if(offlineMapJSONObject.getBoolean("supported"))
										{
											updateSize+=offlineMapJSONObject.getLong("filesize");
										}
									}catch (JSONException e) {
									}
									
									// A total of zero leaves the city's previous updateSize
									// unchanged; the id must exist in the map.
									if(updateSize!=0)
									{
										((CityData)downloadDataHashMap.get(id)).updateSize=updateSize;
									}								
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
					}
					return null;
				}}.execute(stringBuilder.toString());
		}	
	}
	
	/**
	 * Requests tips newer than the last ones seen. The global id is stored under key "0"; the
	 * local id is stored under the default city's id.
	 */
	public void pullNotifycation()
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				HashMap<String, Object> parameters=new HashMap<String, Object>();
				parameters.put("globalId", CityDownloadUtil.getNotifyInfo(getApplicationContext(), "0"));
				String guideId=CityDownloadUtil.getDefaultCityId(getApplicationContext());
				parameters.put("localId", CityDownloadUtil.getNotifyInfo(getApplicationContext(), guideId));
				parameters.put("appname", "YUANSHI");
				// Sent as an empty string if the package lookup fails.
				String version="";
				try
				{
					PackageManager packageManager=getPackageManager();
					PackageInfo packageInfo=packageManager.getPackageInfo(getPackageName(), 0);
					version=packageInfo.versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				parameters.put("version", version);
				parameters.put("guideId", guideId);
				InputStream inputStream=ClientUtils.clientGet(getApplicationContext(), "https://guides.example/svcs/infobox", parameters);
				if(inputStream!=null)
				{
					String response=TCUtil.inputStream2String(inputStream);
					try
					{
						JSONArray jsonArray=new JSONObject(response).getJSONArray("response");
						// Only the last item in the response stays in pushNotifycation, but every
						// item is stored as seen and broadcast; an empty reply is broadcast once, so
						// that the screens drop a tip they still show.
						pushNotifycation=null;
						if(jsonArray.length()==0)
						{
							sendBroadcast(new Intent(EVENT_PUSH_NOTIFYCATION));
						}
						for(int i=0; i<jsonArray.length(); i++)
						{
							JSONObject jsonObject=jsonArray.getJSONObject(i);
							pushNotifycation=new PushNotifycation(jsonObject.getString("id")
									,jsonObject.getString("guideId")
									,jsonObject.getString("title")
									,jsonObject.getString("content")
									,jsonObject.getString("action"));
							// Stored under the tip's own guideId, which is where the next request
							// reads it back for the global ("0") or local key.
							CityDownloadUtil.setNotifyInfo(getApplicationContext(), pushNotifycation.guideId, pushNotifycation.id);
							sendBroadcast(new Intent(EVENT_PUSH_NOTIFYCATION));
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				return null;
			}}.execute();
	}
	
	/**
	 * Hands bound clients the service instance itself, so they call its public methods directly.
	 */
	public class CityServiceBinder extends Binder
	{		
		public CityService getCityService()
		{
			return CityService.this;
		}
	}
	
	
	/**
	 * Latest tip from pullNotifycation; null before any arrives and reset whenever a reply parses.
	 */
	public PushNotifycation pushNotifycation;
	
	/**
	 * Inner, non-static class so doAction can start activities and send broadcasts through the
	 * service.
	 */
	public class PushNotifycation
	{
		public String id;
		public String guideId;
		public String title;
		public String content;
		public String action;
		
		public PushNotifycation(String id, String guideId, String title, String content, String action)
		{
			this.id=id;
			this.guideId=guideId;
			this.title=title;
			this.content=content;
			this.action=action;
		}
		
		/**
		 * A null or empty action, or one with an unknown prefix, does nothing.
		 */
		public void doAction()
		{
			if(!TextUtils.isEmpty(action))
			{	
				if(action.startsWith("app://guidelist"))
				{
					startActivity(new Intent(getApplicationContext(), CityActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));	
				}
				else if(action.startsWith("app://poi/"))
				{
					String[] strings=action.replace("app://poi/", "").split("/");					
					Intent intent=new Intent(getApplicationContext(), PoiActivity.class); 
					intent.putExtra("poi_id", Integer.parseInt(strings[1]));
					intent.putExtra("poi_type", (TCUtil.firstLetter2UpperCase(strings[0])));
					// Needs the default city to be loaded in downloadDataHashMap.
					intent.putExtra("city_name", ((CityData)downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(getApplicationContext()))).name);
					intent.putExtra("has_home", true);
					intent.putExtra("title", "");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				else if(action.startsWith("app://tab/"))
				{
					// Tab index: guides 0, poilist 1, record 2, favorite 3, infocenter 4. An
					// unknown tab is still broadcast, with -1.
					String tab=action.replace("app://tab/", "");
					int target=-1;
					if(tab.startsWith("guides"))
					{
						target=0;
					}
					else if(tab.startsWith("poilist"))
					{
						target=1;						
						
						String[] strings=tab.split("/");
						// "poilist/<filter>" also sets the guide filter and announces it before
						// the tab switch broadcast; only the map variant's GuideActivity has one
						// (without the maps library that class can't even be loaded).
						if(strings.length==2 && ((YSApplication) getApplication()).google_map_supported)
						{
							GuideActivity.filter=TCUtil.firstLetter2UpperCase(strings[1]);
							
							
							sendBroadcast(new Intent("EVENT_FILTER"));
						}	
					}
					else if(tab.startsWith("record"))
					{
						target=2;
					}
					else if(tab.startsWith("favorite"))
					{
						target=3;
					}
					else if(tab.startsWith("infocenter"))
					{
						target=4;
					}					
					// Sent for every tab action, after any filter broadcast above.
					sendBroadcast(new Intent("TAB_BROADCAST").putExtra("TAB_GOTO", target));				
				}
				else if(action.startsWith("app://guide/"))
				{
					// Everything after the prefix is passed on as the guide id.
					String currentGuideId=action.replace("app://guide/", "");	

					
					try
					{
						// Google Maps library present: use the map-enabled guide page
 					    Class.forName("com.google.android.maps.MapActivity"); 
 					    
 					   Intent intent=new Intent(getApplicationContext(), YSHtmlActivityLoadData.class);
					intent.putExtra("city_name", ((CityData)downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(getApplicationContext()))).name);
					intent.putExtra("CURRENT_GUIDE_ID", currentGuideId);					
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
					startActivity(intent);
					}
					catch (Exception e)
					{

						   // Also reached when anything in the map branch throws, since the catch
						   // takes any Exception, not only a missing class.
						   Intent intent=new Intent(getApplicationContext(), YSHtmlActivityNoMapLoadData.class);
							intent.putExtra("city_name", ((CityData)downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(getApplicationContext()))).name);
							intent.putExtra("CURRENT_GUIDE_ID", currentGuideId);					
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
							startActivity(intent);
						  
					}	
				}	
			}	
		}	
	}
}
