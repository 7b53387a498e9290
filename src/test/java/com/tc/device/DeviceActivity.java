package com.tc.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as a device runs them: Robolectric's own showDialog asks only onCreateDialog(int),
 * while the app creates its dialogs in onCreateDialog(int, Bundle).
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(Real.class, real).showDialog(id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, real).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Real.class, real).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Real.class, real).removeDialog(id);
	}


	@ForType(Activity.class)
	interface Real {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
