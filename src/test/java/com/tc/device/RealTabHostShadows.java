package com.tc.device;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's own TabHost: these empty shadows replace Robolectric's recording fakes, so that the real
 * TabHost, TabActivity and LocalActivityManager run and each tab hosts its real child activity.
 */
public final class RealTabHostShadows {

	private RealTabHostShadows() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * Tabs and Group inherit DeviceActivity's dialogs and finish, as every activity does.
	 */
	@Implements(TabActivity.class)
	public static class Tabs extends DeviceActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends DeviceActivity {
	}

	/** SDK 35 asks this for every activity launched in-process; no intent here is a sandbox one. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// False sends every intent down the ordinary launch path.
			return false;
		}
	}
}
