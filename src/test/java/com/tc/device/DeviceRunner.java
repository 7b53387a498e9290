package com.tc.device;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner, with the end of each test as on a device that is put away: the app's background
 * work still running finishes within the test that started it (Device.settle), instead of delivering
 * its results into the next test.
 */
public class DeviceRunner extends RobolectricTestRunner {

	public DeviceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			// Loaded through the test's own class loader, so settle runs on the Device class the
			// test used, not the runner's copy.
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(Device.class.getName())
					.getMethod("settle").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			// Robolectric's own teardown runs even when settle throws.
			super.afterTest(method, bootstrappedMethod);
		}
	}
}
