package com.tc.device;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media scanner: the framework has it index a file:// camera output before the camera
 * starts, and Robolectric has no media provider to answer. Here the file is indexed under its own
 * path, so the camera writes the picture where the app asked.
 */
@Implements(MediaStore.class)
public class DeviceMediaScanner {

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		return Uri.fromFile(file);
	}
}
