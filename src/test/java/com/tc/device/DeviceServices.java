package com.tc.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Services as a device runs them: startService creates the app's service once and calls onStartCommand,
 * bindService hands the connection the service's real binder, stopService destroys it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceServices extends ShadowContextImpl {

	private static final Map<String, Service> running = new HashMap<String, Service>();
	private static int startId;

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName name = super.startService(intent);
		final Service service = service(intent);
		if (service != null) {
			final Intent started = intent;
			final int id = ++startId;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					service.onStartCommand(started, 0, id);
				}
			});
		}
		return name;
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		boolean stopped = super.stopService(intent);
		Service service = intent.getComponent() == null ? null : running.remove(intent.getComponent().getClassName());
		if (service != null) {
			service.onDestroy();
		}
		return stopped;
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Service service = service(intent);
		if (service != null) {
			Shadows.shadowOf(RuntimeEnvironment.getApplication())
					.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		}
		return super.bindService(intent, connection, flags);
	}

	/** The running instance of the app's service the intent names, created on first use. */
	public static Service service(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return null;
		}
		Service service = running.get(component.getClassName());
		if (service == null) {
			try {
				Class<?> clazz = Class.forName(component.getClassName(), true,
						RuntimeEnvironment.getApplication().getClassLoader());
				service = (Service) Robolectric.buildService(clazz.asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				return null;
			}
			running.put(component.getClassName(), service);
		}
		return service;
	}

	/** The running service of that class, or null. */
	public static <T extends Service> T running(Class<T> clazz) {
		return clazz.cast(running.get(clazz.getName()));
	}

	@Resetter
	public static void reset() {
		running.clear();
		startId = 0;
	}
}
