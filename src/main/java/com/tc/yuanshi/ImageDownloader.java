package com.tc.yuanshi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.tc.TCUtil;
import com.tc.net.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Loads http(s) and file:// images into ImageViews in the background. Decoded bitmaps stay in
 * memory until clearCache; downloaded files are kept under the cache root.
 */
public class ImageDownloader {

	private static final String TAG = ImageDownloader.class.getSimpleName();

	public interface ImageDownloaderListener {
		void onProgress(int progress, long size);

		/** Called on the UI thread; bm is null when the image could not be had. */
		void onResult(String url, Bitmap bm);
	}

	/**
	 * Keyed by url and has no size bound. Entries leave only through clearCache.
	 */
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/** The url each view is to show last, so a recycled row takes only its newest image. */
	private final WeakHashMap<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
	private String cacheRoot;
	private Bitmap bitmap;
	private int width, height;
	private ImageDownloaderListener listener;

	public void setCacheRoot(String cacheRoot) {
		this.cacheRoot = cacheRoot;
	}

	/** The placeholder shown while loading; the caller owns it. */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Images are decoded down to about this size. */
	public void setBitmapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setImageDownloaderListener(ImageDownloaderListener listener) {
		this.listener = listener;
	}

	/** Returns true when the image was in memory and is shown at once. */
	public boolean download(String url, ImageView imageView) {
		// Recorded first, so an older task still loading for this view sees a different url and
		// leaves the view alone.
		wanted.put(imageView, url);
		Bitmap bm = cache.get(url);
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return true;
		}
		// With no placeholder set, the view keeps its previous image until the load ends.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		// Every miss starts its own task, so two views asking for the same uncached url load it
		// twice.
		new LoadTask(url, imageView).execute();
		return false;
	}

	/** Drops the bitmaps kept in memory; views still showing them keep them. */
	public void clearCache() {
		cache.clear();
	}

	private class LoadTask extends AsyncTask<Void, Integer, Bitmap> {
		private final String url;
		private final ImageView imageView;
		private long size;

		LoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			byte[] data;
			if (url.startsWith("http://") || url.startsWith("https://")) {
				data = fetch();
			} else {
				data = TCUtil.file2Bytes(url.startsWith("file://") ? url.substring("file://".length()) : url);
			}
			return data == null ? null : decode(data);
		}

		private byte[] fetch() {
			// The cache path is cacheRoot + "imagecache/" + the url's NetUtil.toMd5 name.
			// cacheRoot is joined with no separator, so it must end with one.
			String cacheFile = cacheRoot == null ? null : cacheRoot + "imagecache/" + NetUtil.toMd5(url);
			if (cacheFile != null && TCUtil.fileExists(cacheFile)) {
				// A cached file is returned as is: no progress is published and size stays 0.
				return TCUtil.file2Bytes(cacheFile);
			}
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				// This is -1 when the server sends no length, and it is passed to onProgress as
				// the size.
				size = connection.getContentLength();
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					// Progress is the byte count so far, not a percentage.
					publishProgress(out.size());
				}
				in.close();
				byte[] data = out.toByteArray();
				if (cacheFile != null) {
					// Written only after the whole body has been read, so a read that fails leaves
					// no cache file.
					new File(cacheFile).getParentFile().mkdirs();
					TCUtil.inputStream2File(new ByteArrayInputStream(data), cacheFile);
				}
				return data;
			} catch (IOException e) {
				Log.e(TAG, "fetch " + url, e);
				return null;
			}
		}

		private Bitmap decode(byte[] data) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Without a target size the image decodes at full size.
			if (width > 0 && height > 0) {
				// The first pass reads only the bounds to choose a power-of-two sample size; the
				// second pass decodes the pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = YSBitmapUtil.getSampleSize(options, width, height);
				options.inJustDecodeBounds = false;
			}
			try {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "decode " + url, e);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (listener != null) {
				listener.onProgress(values[0], size);
			}
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// Cached even when the view has since asked for another url, so a later request for
			// this one shows at once.
			if (bm != null) {
				cache.put(url, bm);
				// Only the url the view asked for last is shown; a stale result is kept but not
				// set.
				if (url.equals(wanted.get(imageView))) {
					imageView.setImageBitmap(bm);
				}
			}
			if (listener != null) {
				// The listener hears every result, failures included, whether or not the view
				// showed it.
				listener.onResult(url, bm);
			}
		}
	}
}
