// Stand-in for the Google Maps API v1 add-on (device library): ItemizedOverlay. Draws each item's
// marker at its point (drawable bounds relative to the point) and hit-tests taps against them.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private static final int HIT_SLOP = 12;

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Re-reads the items through size() and createItem(int). */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		focus = lastFocusedIndex >= 0 && lastFocusedIndex < items.size() ? items.get(lastFocusedIndex) : null;
	}

	/** Records the focus and tells the listener, also when the item already has it. */
	public void setFocus(Item item) {
		focus = item;
		if (onFocusChangeListener != null) {
			onFocusChangeListener.onFocusChanged(this, item);
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		onFocusChangeListener = listener;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	/** Items in order, the focused one last so it is on top. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// This stub draws no shadow; the Maps add-on draws a shadow of each marker on the shadow
		// pass.
		if (shadow) {
			return;
		}
		Point p = new Point();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) != focus) {
				drawItem(canvas, mapView, items.get(i), p);
			}
		}
		if (focus != null && items.contains(focus)) {
			drawItem(canvas, mapView, focus, p);
		}
	}

	private void drawItem(Canvas canvas, MapView mapView, Item item, Point p) {
		Drawable marker = markerOf(item);
		if (marker == null) {
			return;
		}
		mapView.getProjection().toPixels(item.getPoint(), p);
		canvas.save();
		canvas.translate(p.x, p.y);
		marker.draw(canvas);
		canvas.restore();
	}

	/** Hands a tap on an item's marker to onTap(int), the topmost item first. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), at);
			Drawable marker = markerOf(items.get(i));
			Rect hitRect = marker == null || marker.getBounds().isEmpty()
					? new Rect(-HIT_SLOP, -HIT_SLOP, HIT_SLOP, HIT_SLOP) : new Rect(marker.getBounds());
			if (hitRect.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}

	public static interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}
}
