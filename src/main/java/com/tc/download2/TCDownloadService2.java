/*
 * Abstract Android service that holds the download packages by key and keeps at most three of them
 * downloading or unzipping at once. Packages call makeLimitedTaskDowning whenever their state
 * changes. That method counts the active packages, then starts waiting, unpaused and idle ones
 * until the limit is reached. onDestroy stops scheduling and releases every package.
 */
package com.tc.download2;

import android.app.Service;

import java.util.HashMap;
import java.util.Map;

/**
 * TC的下载服务
 * 
 */
public abstract class TCDownloadService2 extends Service {

	public HashMap<String, TCDownloadData2> downloadDataHashMap;

	private static final int DOWNLOAD_NUM_LIMITED = 3;
	/**
	 * False after onDestroy, so callbacks from unzips or tasks that finish late schedule nothing.
	 */
	private boolean isRunning;

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
	}

	/**
	 * Example: with one package active, at most two waiting ones are started. HashMap iteration
	 * order is unspecified, so which waiting package goes first is not fixed.
	 */
	protected void makeLimitedTaskDowning() {
		if(!isRunning)
			return;
		
		int activeCount = 0;
		for (Map.Entry<String, TCDownloadData2> entry : downloadDataHashMap
				.entrySet()) {
			if (entry.getValue().isDownloading()
					|| entry.getValue().isUnzipping())
				activeCount++;
		}
		if(activeCount<DOWNLOAD_NUM_LIMITED)
		for (Map.Entry<String, TCDownloadData2> entry : downloadDataHashMap.entrySet()) {
			if (!entry.getValue().isDownloading()
					&& !entry.getValue().isUnzipping()
					&& !entry.getValue().isPaused()
					&& entry.getValue().isWaiting()) {
				entry.getValue().startDownloadTasks();
				activeCount++;
				if (activeCount == DOWNLOAD_NUM_LIMITED)
					break;
			}
		}
	}

	public abstract void initTCDownload(OnInitTCDownloadListener listener);

	/**
	 * Each package is released before the map is cleared, so its tasks are cancelled while they
	 * are still reachable.
	 */
	private void clearTCDownloadDatas() {
		for (Map.Entry<String, TCDownloadData2> entry : downloadDataHashMap
				.entrySet()) {
			entry.getValue().release();
		}
		this.downloadDataHashMap.clear();
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		clearTCDownloadDatas();
		System.out.println("===========download_serveice destroyed");
		super.onDestroy();
	}

	public interface OnInitTCDownloadListener {
		void onInitTCDownload(boolean needUpdate);
	}

	public interface OnTCDownloadDoneListener {
		void onTCDownloadDone(boolean isOK);
	}
}
