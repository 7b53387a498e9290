// Stand-in for the Google Maps API v1 add-on (device library): MapView. Draws no tiles, only a plain
// background and its overlays, with a linear lat/lon projection around the centre at the current zoom.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	/**
	 * This is a fixed limit, whereas the real getMaxZoomLevel depends on the area at the map's
	 * centre.
	 */
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = Color.rgb(232, 228, 216);

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private int centerLatE6, centerLonE6;
	private int zoom = 12;
	// A span asked for before the view has a size, applied once it has one.
	private int[] pendingSpanE6;
	private float lastX, lastY;
	private boolean dragging;

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double ppd = pixelsPerDegree(zoom);
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - centerLonE6) / 1e6 * ppd);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - centerLatE6) / 1e6 * ppd);
			return out;
		}
	};

	/**
	 * The apiKey argument is ignored, whereas the real MapView needs a valid Maps API key before
	 * it loads any tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLatE6, centerLonE6);
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * The scale is linear and equal on both axes, whereas the real MapView uses a Mercator
	 * projection, so points away from the equator land on other pixels here than on a device.
	 */
	private static double pixelsPerDegree(int zoomLevel) {
		return 256.0 * (1 << zoomLevel) / 360;
	}

	void moveTo(int latE6, int lonE6) {
		centerLatE6 = Math.max(-90000000, Math.min(90000000, latE6));
		centerLonE6 = lonE6;
		changed();
	}

	/** A later zoom replaces a span still waiting for the view's size. */
	int zoomTo(int zoomLevel) {
		pendingSpanE6 = null;
		zoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		changed();
		return zoom;
	}

	/** Lays the popups out again and redraws; the controller may be called from any thread. */
	private void changed() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				public void run() {
					changed();
				}
			});
			return;
		}
		requestLayout();
		invalidate();
	}

	/** The largest zoom at which the span fits in the view. */
	void fitSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingSpanE6 = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		int z = MAX_ZOOM;
		while (z > 1 && (Math.abs(latSpanE6) / 1e6 * pixelsPerDegree(z) > getHeight()
				|| Math.abs(lonSpanE6) / 1e6 * pixelsPerDegree(z) > getWidth())) {
			z--;
		}
		zoomTo(z);
	}

	void scrollMap(int x, int y) {
		double ppd = pixelsPerDegree(zoom);
		moveTo(centerLatE6 - (int) (y / ppd * 1e6), centerLonE6 + (int) (x / ppd * 1e6));
	}

	private GeoPoint fromPixels(float x, float y) {
		double ppd = pixelsPerDegree(zoom);
		return new GeoPoint(centerLatE6 + (int) ((getHeight() / 2.0 - y) / ppd * 1e6),
				centerLonE6 + (int) ((x - getWidth() / 2.0) / ppd * 1e6));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingSpanE6 != null && w > 0 && h > 0) {
			fitSpan(pendingSpanE6[0], pendingSpanE6[1]);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** A child's alignment point sits at its geo point plus (x, y). */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point != null) {
				projection.toPixels(lp.point, p);
			} else {
				p.set(0, 0);
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int hg = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vg = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			int left = p.x + lp.x - (hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0);
			int top = p.y + lp.y - (vg == Gravity.BOTTOM ? h : vg == Gravity.CENTER_VERTICAL ? h / 2 : 0);
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (int i = 0; i < overlays.size(); i++) {
			// Each overlay is drawn once, with shadow false; the real MapView draws every overlay
			// twice per frame, first with shadow true, then with false.
			overlays.get(i).draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** A drag pans the map; a touch that does not move is a tap, offered to the overlays from the top. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = lastX - e.getX(), dy = lastY - e.getY();
			if (dragging || Math.abs(dx) + Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
				scrollMap((int) dx, (int) dy);
				lastX = e.getX();
				lastY = e.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = fromPixels(e.getX(), e.getY());
				for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(p, this); i--) {
				}
			}
			return true;
		}
		return super.onTouchEvent(e);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public static final int BOTTOM_LEFT = Gravity.BOTTOM | Gravity.LEFT;

		public GeoPoint point;
		public int x, y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
