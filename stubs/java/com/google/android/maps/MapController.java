// Stand-in for the Google Maps API v1 add-on (device library): MapController. Moves happen at once.
package com.google.android.maps;

public final class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** The runnable runs after the move, on the view's thread. */
	public void animateTo(GeoPoint point, Runnable runnable) {
		setCenter(point);
		mapView.post(runnable);
	}

	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.fitSpan(latSpanE6, lonSpanE6);
	}

	public void scrollBy(int x, int y) {
		mapView.scrollMap(x, y);
	}
}
