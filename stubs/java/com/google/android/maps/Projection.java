// Stand-in for the Google Maps API v1 add-on (device library): Projection.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Screen pixel of the point; a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);
}
