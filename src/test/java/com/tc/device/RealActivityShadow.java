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
 * Activities as a device runs them where Robolectric's fake differs: managed dialogs go through the real
 * Activity code (which asks onCreateDialog(id, args), not only onCreateDialog(id)), and a tab's child
 * activity that finishes hands the finish to its parent, as Activity.finish does.
 */
@Implements(Activity.class)
public class RealActivityShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Real.class, activity).removeDialog(id);
	}

	@Implementation
	@Override
	protected void finish() {
		Activity parent = reflector(Real.class, activity).getParent();
		if (parent != null) {
			parent.finishFromChild(activity);
		} else {
			super.finish();
		}
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);

		@Accessor("mParent")
		Activity getParent();
	}
}
