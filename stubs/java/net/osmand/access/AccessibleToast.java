// Stand-in for the embedded OSM map engine: AccessibleToast, a plain Toast here.
package net.osmand.access;

import android.content.Context;
import android.widget.Toast;

public class AccessibleToast {

	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}
}
