package com.tc.device;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's storage card: one folder for the whole run, where Robolectric gives each test its own,
 * since the app keeps paths on it in static fields (YSUtil.YS_ROOT) that outlive a test.
 */
@Implements(Environment.class)
public class DeviceStorage extends ShadowEnvironment {
	private static File card;

	@Implementation
	protected static synchronized File getExternalStorageDirectory() {
		// Created on the first call and kept for the rest of the JVM. The lock makes concurrent
		// first calls share one folder.
		if (card == null) {
			try {
				card = Files.createTempDirectory("device-storage").toFile();
			} catch (IOException e) {
				// If the folder cannot be created, the call fails unchecked.
				throw new IllegalStateException(e);
			}
		}
		return card;
	}
}
