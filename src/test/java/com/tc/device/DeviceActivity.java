package com.tc.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Activities where Robolectric's fake differs from a device: managed dialogs go through the real code
 * (Robolectric's own showDialog asks only onCreateDialog(int), while the app creates its dialogs in
 * onCreateDialog(int, Bundle)), and a tab's child that finishes hands the finish to its parent.
 */
@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected void showDialog(int id) {
		// The @Direct call runs Activity's own showDialog body, so the app's onCreateDialog(int,
		// Bundle) is reached.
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


	/** A tab's child activity that finishes hands the finish to its parent, as Activity.finish does. */
	@Implementation
	@Override
	protected void finish() {
		// Read straight from the mParent field. It is non-null only for an activity hosted inside
		// another, such as a tab's child.
		Activity parent = reflector(Real.class, real).getParent();
		if (parent != null) {
			parent.finishFromChild(real);
		} else {
			// A top-level activity finishes through Robolectric's own handling.
			super.finish();
		}
	}

	@ForType(Activity.class)
	interface Real {
		@Accessor("mParent")
		Activity getParent();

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
