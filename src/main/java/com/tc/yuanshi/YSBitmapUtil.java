package com.tc.yuanshi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers for local pictures.
 */
public class YSBitmapUtil {

	/** The picture at its own size when width or height is 0, else scaled to width x height; null if unreadable. */
	public static Bitmap getBitmapFromFile(String path, int width, int height) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap != null && width > 0 && height > 0) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			// createScaledBitmap can return the source itself when the size already matches.
			// Recycling it then would recycle the result.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/** The largest power of two that still decodes the picture (bounds in options) to at least width x height. */
	public static int getSampleSize(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		// Example: 1000x800 bounds with a 200x200 target give 4, which decodes to 250x200. A
		// sample of 8 would give 125x100, below the target.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	/** Lets the user pick a picture from the gallery; the result comes back to onActivityResult. */
	public static void pickPicFromLib(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	public static void recycle(Bitmap bitmap) {
		// Does nothing for null or for a bitmap already recycled.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
