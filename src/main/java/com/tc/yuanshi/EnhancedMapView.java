/*
 * After every layout and every draw, compares the map's zoom level and centre with the last values
 * it saw. When one of them differs, it stores the new value and calls the matching listener with
 * the new and the old value. The first baseline is taken in the constructors through init. Calling
 * init again moves the baseline without notifying anyone.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * A MapView that reports zoom and centre changes, however they come about (controller, touch),
 * checked on each layout and draw.
 */
public class EnhancedMapView extends MapView {

	public interface OnZoomChangeListener {
		void onZoomChange(MapView view, int newZoom, int oldZoom);
	}

	public interface OnPanChangeListener {
		void onPanChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter);
	}

	private OnZoomChangeListener onZoomChangeListener;
	private OnPanChangeListener onPanChangeListener;
	private int oldZoom;
	/**
	 * Compared with GeoPoint.equals, so a pan is reported only when the centre actually changes.
	 */
	private GeoPoint oldCenter;

	public EnhancedMapView(Context context, String apiKey) {
		super(context, apiKey);
		init();
	}

	public EnhancedMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/** Takes the current zoom and centre as those later changes are reported against. */
	public void init() {
		oldZoom = getZoomLevel();
		oldCenter = getMapCenter();
	}

	public void setOnZoomChangeListener(OnZoomChangeListener onZoomChangeListener) {
		this.onZoomChangeListener = onZoomChangeListener;
	}

	public void setOnPanChangeListener(OnPanChangeListener onPanChangeListener) {
		this.onPanChangeListener = onPanChangeListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		checkChanges();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		checkChanges();
	}

	private void checkChanges() {
		int zoom = getZoomLevel();
		if (zoom != oldZoom) {
			int previous = oldZoom;
			// The baseline is updated before the listener runs, so a redraw that the listener
			// causes does not report the same change a second time.
			oldZoom = zoom;
			// Changes are tracked even with no listener set, so a listener added later hears only
			// changes made after it.
			if (onZoomChangeListener != null) {
				onZoomChangeListener.onZoomChange(this, zoom, previous);
			}
		}
		GeoPoint center = getMapCenter();
		if (!center.equals(oldCenter)) {
			GeoPoint previous = oldCenter;
			oldCenter = center;
			if (onPanChangeListener != null) {
				onPanChangeListener.onPanChange(this, center, previous);
			}
		}
	}
}
