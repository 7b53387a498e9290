package com.tc.device;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The device's status bar: it keeps the ticker text of every notification posted, in order, as the
 * user sees it scroll by even when the notification is cancelled right after.
 */
@Implements(NotificationManager.class)
public class DeviceStatusBar extends ShadowNotificationManager {

	/**
	 * Static, so it keeps tickers across tests until reset. Every access holds the class lock.
	 */
	private static final List<String> tickers = new ArrayList<String>();

	/** The tickers shown so far. */
	public static synchronized List<String> tickers() {
		// A copy, which later posts do not change.
		return new ArrayList<String>(tickers);
	}

	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		// A notification without ticker text is posted but not recorded.
		if (notification.tickerText != null) {
			synchronized (DeviceStatusBar.class) {
				tickers.add(notification.tickerText.toString());
			}
		}
		super.notify(tag, id, notification);
	}

	@Resetter
	public static synchronized void reset() {
		tickers.clear();
		// Robolectric's own notification state is cleared as well.
		ShadowNotificationManager.reset();
	}
}
