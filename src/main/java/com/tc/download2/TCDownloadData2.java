/*
 * Runs one data package made of several TCDownloadTask objects, fetching them one at a time and
 * then unpacking them together. start() only creates the Cache directory, which marks the package
 * as waiting. The service's makeLimitedTaskDowning() later calls startDownloadTasks() when a slot
 * is free. Each finished task calls onTCDownloadDone, which either starts the next task or, once
 * the remaining tasks are all waiting to unzip, sets isUnzipping and tells the outer listener.
 * doUnzip() unpacks in the background, removes the cache directory, stores the first size and asks
 * the service to reschedule.
 */
package com.tc.download2;

import android.os.AsyncTask;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadService2.OnTCDownloadDoneListener;
import com.tc.yuanshi.YSApplication;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * 各个TCDownloadTask的负责人
 *
 */
public class TCDownloadData2 implements TCDownloadService2.OnTCDownloadDoneListener {

	/**
	 * Subdirectory of localDataRoot; its mere existence is what isWaiting() and the service read
	 * as waiting to download.
	 */
	protected static final String CACHE_DIR = "Cache/";
	/**
	 * 第一次下载时的大小
	 */
	private static final String FIRST_SIZE = "firstSize";

	/**
	 * 数据的根目录，还有每个更新包的时间戳
	 */
	private String localDataRoot;
	private TCDownloadService2 tcDownloadService2;
	private boolean isPaused, isUnzipping;
	private OnTCDownloadDoneListener onTCDownloadDoneListener;
	/**
	 * 存放TCDownloadTasks
	 */
	protected ArrayList<TCDownloadTask> tcDownloadTasks;
	/**
	 * Size of the first full download, kept in the firstSize file under localDataRoot across
	 * restarts; 0 means not known yet.
	 */
	private long firstSize;

	public TCDownloadData2(String localDataRoot,
			TCDownloadService2 tcDownloadService2) {
		this.localDataRoot = localDataRoot;
		this.tcDownloadService2 = tcDownloadService2;
		this.isPaused = true;
		isUnzipping = false;
	}

	/**
	 * Every task reports back to this object, so task completions drive doDownloadTasks. If the
	 * stored size does not parse or is 0, the current getTotalSize() is used instead.
	 */
	public void init(ArrayList<TCDownloadTask> tcDownloadTasks,
			OnTCDownloadDoneListener onTCDownloadDoneListener) {
		this.tcDownloadTasks = tcDownloadTasks;
		this.onTCDownloadDoneListener = onTCDownloadDoneListener;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.setOnTaskDoneListener(this);
			}
		}
		try {
			firstSize = Long.parseLong(TCUtil.file2String(localDataRoot
					+ FIRST_SIZE));
		} catch (NumberFormatException e) {
			firstSize = 0;
		}
		if (firstSize == 0) {
			firstSize = getTotalSize();
		}
	}

	public long getFirstSize() {
		return firstSize;
	}
	
	/**
	 * Starts true and ANDs each task, so a null or empty list counts as downloaded.
	 */
	public boolean isDownloaded() {
		boolean result = true;
		// 第一次下载是否完成，不管是否有更新
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				result &= tcDownloadTask.isDownloaded();
			}
		}
		return result;
	}

	public boolean isDownloading() {
		boolean result = false;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				result |= tcDownloadTask.isDownloading;
			}
		}
		return result;
	}

	public boolean isPaused() {
		return this.isPaused;
	}

	public boolean isUnzipping() {
		return isUnzipping;
	}

	public boolean isWaiting() {
		// cache目录存在，即表示在等待下载
		return TCUtil.dirExists(localDataRoot + CACHE_DIR);
	}

	public boolean hasUpdate() {
		boolean result = false;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				result |= tcDownloadTask.hasUpdate();
			}
		}
		return result;
	}

	public long getDownloadedSize() {
		long size = 0;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				size += tcDownloadTask.downloadedSize;
			}
		}
		return size;
	}

	/**
	 * Counts only tasks that still need a first download or have an update. If none qualify, it
	 * returns the sum of all tasks: with tasks of 100 (done, no update) and 40 (update pending) it
	 * gives 40; with neither needing work it gives 140.
	 */
	public long getTotalSize() {
		long size = 0;
		long allSize = 0;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				// 更新包下载前，totalSize只包括更新包数据大小
				// deleting完后，再首次下载时，还没知道totalSize之前，包括所有数据大小
				if (!tcDownloadTask.isDownloaded() || tcDownloadTask.hasUpdate()) {
					size += tcDownloadTask.totalSize;
				}
				allSize += tcDownloadTask.totalSize;
			}
		}
		if (size == 0) {
			size = allSize;
		}
		return size;
	}

	/**
	 * If a task is already running or the package is unzipping, only the paused flag is cleared.
	 * Otherwise the real start is left to the service, which enforces its concurrency limit.
	 */
	public void start() {
		isPaused = false;
		if (!isDownloading() && !isUnzipping) {
			addIn();
			tcDownloadService2.makeLimitedTaskDowning();
		}
	}

	/**
	 * 创建cache目录
	 */
	private void addIn() {
		TCUtil.mkDir(localDataRoot + CACHE_DIR);
	}

	/**
	 * 在TCDownloadService2.makeLimitedTaskDowning()中会被调用
	 */
	void startDownloadTasks() {
		if (!isDownloading() && !isUnzipping && tcDownloadTasks != null) {
			doDownloadTasks();
		}
	}

	/**
	 * A failed task pauses the whole package, which frees its slot for another package.
	 */
	public void onTCDownloadDone(boolean isOK) {
		if (isOK) {
			doDownloadTasks();
		} else {
			setAllDone();
		}
	}

	/**
	 * Walks the list in order. It stops at the first task still downloading, or starts the first
	 * task that needs data and is not already complete. The flag ends true only when no task
	 * needed starting and at least one task is waiting to unzip; tasks that are done and have no
	 * update leave it unchanged.
	 */
	private void doDownloadTasks() {
		// 只有在都下载完之后，才将isUnZipping置true
		boolean isAllWaiting4Unzip = false;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			if (tcDownloadTask.isDownloading) {
				isAllWaiting4Unzip = false;
				break;
			} else if ((!tcDownloadTask.isDownloaded() || tcDownloadTask
					.hasUpdate()) && !tcDownloadTask.isWaiting4Unzip) {
				isAllWaiting4Unzip = false;
				tcDownloadTask.startDownloadTask();
				break;
			} else if (tcDownloadTask.isWaiting4Unzip) {
				isAllWaiting4Unzip = true;
			}
		}
		// isUnzipping is reset only at the end of doUnzip, so until then the service counts this
		// package as active.
		isUnzipping = isAllWaiting4Unzip;
		if (isUnzipping && onTCDownloadDoneListener != null) {
			onTCDownloadDoneListener.onTCDownloadDone(true);
		}
	}

	public void doUnzip() {
		// release() may clear the list and drop the service while this runs
		final ArrayList<TCDownloadTask> tasks = new ArrayList<TCDownloadTask>(tcDownloadTasks);
		final TCDownloadService2 service = tcDownloadService2;

		// Tasks are unpacked in list order on a background thread; onPostExecute runs on the main
		// thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (TCDownloadTask tcDownloadTask : tasks) {
					if (tcDownloadTask.isWaiting4Unzip) {
						tcDownloadTask.unzip();
					}
				}
				// 所有包unzip完后删除cache目录
				TCUtil.deleteDir(localDataRoot + CACHE_DIR);
				((YSApplication) service.getApplication()).indexOsmMap();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (tcDownloadService2 == null) {
					return; // released
				}
				// On the first download the total is recorded after unzipping. By then no task
				// needs work, so getTotalSize() returns the sum of all tasks, which replaces any
				// older firstSize file.
				if (firstSize == 0) {
					firstSize = getTotalSize();
					TCUtil.deleteFile(localDataRoot
							+ FIRST_SIZE);
					TCUtil.inputStream2File(new ByteArrayInputStream(String
							.valueOf(firstSize).getBytes()), localDataRoot
							+ FIRST_SIZE);
				}
				isUnzipping = false;
				setAllDone();
				tcDownloadService2.makeLimitedTaskDowning();
			};
		}.execute();
	}

	/**
	 * Pausing makes this package idle, so the service can start the next waiting one.
	 */
	public void setAllDone() {
		isPaused = true;
		tcDownloadService2.makeLimitedTaskDowning();
	}

	/**
	 * Removes everything under localDataRoot, including the cache directory and stored timestamps,
	 * before each task re-reads its state. Unlike stop(), it does not ask the service to
	 * reschedule.
	 */
	public void delete() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.stopDownloadTask();
			}
		}
		// 删除已有数据
		TCUtil.deleteDir(localDataRoot);
		// 重新初始化
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.initTCDownloadTask();
			}
		}
		isPaused = true;
	}

	/**
	 * Each task's stopDownloadTask already deletes its own partial file. Deleting the cache
	 * directory removes the waiting mark, while unpacked data stays.
	 */
	public void stop() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.stopDownloadTask();
			}
			// 这个也要删除
			TCUtil.deleteDir(localDataRoot + CACHE_DIR);
		}
		isPaused = true;
		tcDownloadService2.makeLimitedTaskDowning();
	}

	/**
	 * Dropping the service reference is what the onPostExecute in doUnzip checks to skip its work
	 * after release.
	 */
	public void release() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.release();
			}
			tcDownloadTasks.clear();
		}
		tcDownloadService2 = null;
		isPaused = true;
	}

	/**
	 * Returns 0 for an empty list.
	 */
	protected int getLatestTime() {
		int latest = 0;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			if (tcDownloadTask.getUpgradeTo() > latest) {
				latest = tcDownloadTask.getUpgradeTo();
			}
		}
		return latest;
	}
}
