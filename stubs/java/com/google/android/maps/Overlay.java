// Stand-in for the Google Maps API v1 add-on (device library): Overlay.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public Overlay() {
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map; true when this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
