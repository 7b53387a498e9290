package com.tc.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider, as far as apps of a target below 30 meet it: a file:// camera output
 * is scanned into a content:// uri (MediaStore.scanFile), and such uris open their files, for the
 * camera to write and the app to read a picked picture.
 */
public class DeviceMedia extends ContentProvider {
	private final List<String> files = new ArrayList<String>();

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Other methods answer null.
		if (!"scan_file".equals(method)) {
			return null;
		}
		// A path scanned again keeps the number it had, so one file never gets two uris.
		if (!files.contains(arg)) {
			files.add(arg);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.indexOf(arg) + 1)));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// A last segment that is not a number throws NumberFormatException, not
		// FileNotFoundException.
		int i = Integer.parseInt(uri.getLastPathSegment()) - 1;
		if (i < 0 || i >= files.size()) {
			throw new FileNotFoundException(uri.toString());
		}
		// The mode string, such as "w" for the camera or "r" for the app, is parsed as
		// ParcelFileDescriptor modes.
		return ParcelFileDescriptor.open(new File(files.get(i)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri reports image/jpeg, whatever file it names.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
