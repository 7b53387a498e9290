package com.tc.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Services as a device runs them: startService creates the app's service once and calls onStartCommand,
 * bindService hands the connection the service's real binder, and it is destroyed once it is neither
 * started nor bound.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceServices extends ShadowContextImpl {

	/**
	 * These are static and outlive a test; only reset() empties them. Services are keyed by class
	 * name, so each service class has at most one instance.
	 */
	private static final Map<String, Service> running = new HashMap<String, Service>();
	private static final Set<String> started = new HashSet<String>();
	private static final Map<ServiceConnection, String> bound = new HashMap<ServiceConnection, String>();
	/**
	 * Start ids count up across all services, from 1 after reset.
	 */
	private static int startId;

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName name = super.startService(intent);
		final Service service = service(intent);
		if (service != null) {
			DeviceServices.started.add(intent.getComponent().getClassName());
			final Intent started = intent;
			final int id = ++startId;
			// Posted to the main looper, so onStartCommand runs only after startService has
			// returned and the looper is run.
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
		// Only a started service is considered for destruction. Stopping twice, or an intent
		// without a component, destroys nothing.
		if (intent.getComponent() != null && started.remove(intent.getComponent().getClassName())) {
			destroyIfUnused(intent.getComponent().getClassName());
		}
		return stopped;
	}

	@Implementation
	@Override
	protected void unbindService(ServiceConnection connection) {
		super.unbindService(connection);
		// A connection this shadow never bound gives null and destroys nothing.
		String name = bound.remove(connection);
		if (name != null) {
			destroyIfUnused(name);
		}
	}

	/** As on a device: a service ends when it is neither started nor bound. */
	private static void destroyIfUnused(String name) {
		// A service bound by any connection stays running.
		if (!started.contains(name) && !bound.containsValue(name)) {
			Service service = running.remove(name);
			if (service != null) {
				service.onDestroy();
			}
		}
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		Service service = service(intent);
		if (service != null) {
			// Binding the same connection again replaces the class name it holds.
			bound.put(connection, intent.getComponent().getClassName());
			// The service's own binder is registered before super.bindService, so that call hands
			// it to the connection.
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
				// create() runs onCreate once. The cached instance serves every later start and
				// bind.
				service = (Service) Robolectric.buildService(clazz.asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				// A class the app does not have gives null, so only Robolectric's own handling
				// runs.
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

	/** A fresh device runs none of the app's services (Device.boot calls it: Robolectric does not). */
	public static void reset() {
		running.clear();
		started.clear();
		bound.clear();
		startId = 0;
	}
}
