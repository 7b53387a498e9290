/*
 * Downloads one package file over HTTP with resume, then unpacks it into localDataRoot. Progress
 * lives in a cache file named prefix_upgradeTo_totalSize under cacheRoot, and that file's length
 * is the byte count, so initTCDownloadTask can rebuild state after a restart. The installed
 * version is the number in the prefix+"timestamp" file. startDownloadTask runs a DownloadAsyncTask
 * that gets a URL from the subclass, requests the missing byte range and appends it to the cache
 * file, retrying on timeouts and some statuses. It then reports to the listener whether the file
 * is complete, and the owner calls unzip, which on success makes upgradeTo current.
 */
package com.tc.download2;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCUtil;
import com.tc.net.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 各个数据包的下载管理类
 * 
 */
public abstract class TCDownloadTask {

	private static final String TCDOWNLOAD_DIVIDER = "_";

	/**
	 * 数据的本地根目录
	 */
	private String localDataRoot;
	/**
	 * 更新包的前缀
	 */
	private String dataPrefix;
	/**
	 * 当前版本的数据时间戳
	 */
	private int current;
	/**
	 * 升级到的最新版本的数据时间戳
	 */
	private int upgradeTo;
	/**
	 * 已经下载的数据大小
	 */
	long downloadedSize;
	/**
	 * 要下载的包的总大小
	 */
	long totalSize;
	/**
	 * 中台上最新包时的大小
	 */
	private long serverFileSize;
	private String cacheRoot;

	private DownloadAsyncTask downloadAsyncTask;
	/**
	 * One counter shared by every retry path in a run and reset in onPreExecute, so a run makes at
	 * most TIME_OUT_LIMITED retries in all.
	 */
	private int timeoutCount;
	/**
	 * 正在下载
	 */
	boolean isDownloading;
	/**
	 * True once the cache file holds totalSize bytes, which must be nonzero.
	 */
	boolean isWaiting4Unzip;
	private TCDownloadService2.OnTCDownloadDoneListener onTaskDoneListener;

	/**
	 * State is read from disk at construction, so a partly downloaded file resumes where it
	 * stopped.
	 */
	public TCDownloadTask(String cacheRoot, String dataPrefix,
			String localDataRoot, int upgradeTo, long serverFileSize) {
		super();
		this.cacheRoot = cacheRoot;
		this.dataPrefix = dataPrefix;
		this.localDataRoot = localDataRoot;
		this.upgradeTo = upgradeTo;
		this.serverFileSize = serverFileSize;
		initTCDownloadTask();
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public void setUpgradeTo(int upgradeTo) {
		this.upgradeTo = upgradeTo;
	}

	public int getCurrent() {
		return current;
	}

	public int getUpgradeTo() {
		return upgradeTo;
	}

	void setOnTaskDoneListener(
			TCDownloadService2.OnTCDownloadDoneListener onTaskDoneListener) {
		this.onTaskDoneListener = onTaskDoneListener;
	}

	/**
	 * 读取本地的时间戳和下载进度数据
	 */
	void initTCDownloadTask() {
		isDownloading = false;
		isWaiting4Unzip = false;
		current = 0;
		String localTimeStampS = TCUtil.file2String(
				localDataRoot + dataPrefix + "timestamp").trim();
		if (!TextUtils.isEmpty(localTimeStampS)) {
			current = Integer.parseInt(localTimeStampS);
		}
		downloadedSize = 0;
		// totalSize starts as the server-announced size until a matching cache file gives the real
		// one.
		totalSize = serverFileSize;
		// Only the first cache file starting with dataPrefix is examined. For upgradeTo 7,
		// "prefix_7_5000" restores downloadedSize from its length and marks the task ready to
		// unzip if that length is 5000. A file for any other version is deleted and the task
		// starts from 0.
		File file = new File(cacheRoot);
		if (file.exists())
			for (String fileName : file.list()) {
				if (fileName.startsWith(dataPrefix)) {
					// 缓存文件名：前缀_时间戳_总大小
					String[] parts = fileName.split(TCDOWNLOAD_DIVIDER);
					if (parts[1].equals(String.valueOf(upgradeTo))) {
						downloadedSize = new File(cacheRoot + fileName)
								.length();
						totalSize = Long.parseLong(parts[2]);
						if (downloadedSize == totalSize && totalSize != 0)
							isWaiting4Unzip = true;
						return;
					}else{
						TCUtil.deleteFile(cacheRoot + fileName);
						return;
					}
				}
			}
	}

	private static final int TIME_OUT_LIMITED = 10;

	/**
	 * A nonzero stored timestamp means some version is installed.
	 */
	boolean isDownloaded() {
		return current != 0;
	}

	boolean hasUpdate() {
		// Example: current 5 and upgradeTo 7 give true; current 0 gives false whatever upgradeTo
		// is.
		return isDownloaded() && current != upgradeTo;
	}

	void unzip() {
		// Must rebuild the exact name saveInputStream wrote. On a failed unzip the cache file and
		// current are left unchanged.
		String cachePath = cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER
				+ upgradeTo + TCDOWNLOAD_DIVIDER + this.totalSize;
		if (TCUtil.unzip(cachePath, localDataRoot)) {
			current = upgradeTo;
			TCUtil.inputStream2File(
					new ByteArrayInputStream(String.valueOf(current).getBytes()),
					localDataRoot + dataPrefix + "timestamp");
			TCUtil.deleteFile(cachePath);
		}
	}

	/**
	 * isDownloading turns true in onPreExecute, which execute() runs before returning, so a second
	 * call right away does not start another run.
	 */
	void startDownloadTask() {
		if (!isDownloading) {
			downloadAsyncTask = new DownloadAsyncTask();
			downloadAsyncTask.execute();
		}
	}

	/**
	 * Stopping deletes the partial file. release() below keeps it for a later resume and detaches
	 * the listener.
	 */
	void stopDownloadTask() {
		if (isDownloading) {
			downloadAsyncTask.cancelDownload(true);
		}
	}

	void release() {
		if (isDownloading) {
			downloadAsyncTask.cancelDownload(false);
		}
		this.onTaskDoneListener = null;
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Void, Void> {

		private HttpGet httpGet;
		private HttpClient httpClient;
		private HttpResponse httpResponse;

		private void cancelDownload(boolean isDeleteDownloadingData) {
			// under the lock that saveInputStream writes under, so no byte is counted after this
			synchronized (TCDownloadTask.this) {
				cancel(true);
				isDownloading = false;
				if (isDeleteDownloadingData) {
					TCUtil.deleteFile(cacheRoot + dataPrefix
							+ TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER
							+ TCDownloadTask.this.totalSize);
					// Re-reading after the delete resets downloadedSize to 0 and totalSize to the
					// server size.
					initTCDownloadTask();
				}
				downloadAsyncTask = null;
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			isDownloading = true;
			isWaiting4Unzip = false;
			timeoutCount = 0;
		}

		protected Void doInBackground(Void... params) {
			// Skips the request when the cache file is already complete, for example 5000 of 5000
			// bytes.
			if (downloadedSize == 0 || downloadedSize != totalSize) {
				download();
			}
			return null;
		}

		private void download() {
			// cancelDownload clears isDownloading, so every retry path stops here after a cancel.
			if (isDownloading) {
				String downloadServer = onDownload();
				if (!TextUtils.isEmpty(downloadServer)) {
					download(downloadServer);
				}
			}
		}

		private void download(String url) {
			httpClient = NetUtil.getHttpClient(url.startsWith("https://"));
			httpGet = new HttpGet(url);
			// Asks only for the missing bytes; with 3000 cached it sends "bytes=3000-". Only a 206
			// reply is treated as data.
			httpGet.addHeader("RANGE", "bytes=" + downloadedSize + "-");
			httpResponse = null;
			try {
				httpResponse = httpClient.execute(httpGet);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpResponse != null) {
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
					try {
						InputStream inputStream = httpResponse.getEntity()
								.getContent();
						// A partial reply's length covers only the remaining bytes: 2000 remaining
						// plus 3000 cached gives 5000, which also goes into the cache file name.
						totalSize = httpResponse.getEntity().getContentLength()
								+ downloadedSize;
						System.out.println("totalSizeReal:" + totalSize);
						saveInputStream(inputStream);

					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (SocketTimeoutException e) {
						if (timeoutCount < TIME_OUT_LIMITED) {
							System.out
									.println("download SocketTimeoutException ==============try\t"
											+ timeoutCount);
							timeoutCount++;
							download();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
					// Follows the last Location header; redirects do not use up the retry count.
					Header[] headers = httpResponse.getHeaders("Location");
					if (headers != null && headers.length != 0) {
						String newUrl = headers[headers.length - 1].getValue();
						download(newUrl);
					}

				} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PROCESSING) {
					// The subclass may report a newer version here. The retry then targets that
					// version from byte 0, and later file names use the new upgradeTo.
					if (timeoutCount < TIME_OUT_LIMITED) {
						System.out
								.println("404 or 102\t ==============try\t"
										+ timeoutCount);
						int latestUpgradeTo = onUpdateLatestTimeStamp();
						if (latestUpgradeTo != 0 && latestUpgradeTo != upgradeTo) {
							// the bytes cached are of the old package: the new one starts from 0
							upgradeTo = latestUpgradeTo;
							downloadedSize = 0;
						}
						timeoutCount++;
						download();
					}
				}
			} else {
				// No response at all: waits one second before retrying.
				if (timeoutCount < TIME_OUT_LIMITED) {
					System.out
							.println("download httpResponse == null ==============try\t"
									+ timeoutCount);
					timeoutCount++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					download();
				}
			}
		}

		private void saveInputStream(InputStream inputStream) {
			try {
				// "rwd" mode writes content to storage on each write, and seeking to
				// downloadedSize appends after the bytes already cached.
				RandomAccessFile randomAccessFile = new RandomAccessFile(
						cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER
								+ upgradeTo + TCDOWNLOAD_DIVIDER + totalSize,
						"rwd");
				try {
					randomAccessFile.seek(downloadedSize);
					byte[] buffer = new byte[1024];
					int readCount;
					while (isDownloading && !isCancelled() && inputStream != null
							&& (readCount = inputStream.read(buffer, 0, 1024)) != -1) {
						synchronized (TCDownloadTask.this) {
							// Checked again under the lock, so a chunk read just before a cancel
							// is dropped rather than written or counted.
							if (isCancelled()) {
								break;
							}
							randomAccessFile.write(buffer, 0, readCount);
							downloadedSize += readCount;
						}
						System.out.println("==============" + downloadedSize + "/"
								+ totalSize);
					}
				} finally {
					randomAccessFile.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				// Retries resume from the bytes already counted, because download() builds the
				// range from downloadedSize.
				if (timeoutCount < TIME_OUT_LIMITED) {
					System.out
							.println("saveInputStream SocketTimeoutException ==============try\t"
									+ timeoutCount);
					timeoutCount++;
					download();
				}
			} catch (IOException e) {
				if (timeoutCount < TIME_OUT_LIMITED) {
					System.out
							.println("saveInputStream IOException ==============try\t"
									+ timeoutCount);
					timeoutCount++;
					download();
				}
			} finally {
				httpGet.abort();
				httpClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * Runs on the main thread. A cancelled AsyncTask gets onCancelled instead, so no done
		 * callback follows a cancel.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDownloading = false;
			if (downloadedSize == totalSize && totalSize != 0)
				isWaiting4Unzip = true;
			if (onTaskDoneListener != null)
				onTaskDoneListener.onTCDownloadDone(isWaiting4Unzip);
		}
	}

	/**
	 * Returns the URL to fetch; a null or empty result ends the run without a request.
	 */
	protected abstract String onDownload();

	/**
	 * 更新时间戳
	 */
	protected abstract int onUpdateLatestTimeStamp();
}
