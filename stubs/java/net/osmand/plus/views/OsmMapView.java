// Stand-in for the embedded OSM map engine: the offline map view. Draws a plain background and the
// POI markers only (linear projection); viewports are RectF(west lon, north lat, east lon, south lat).
package net.osmand.plus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.tc.yuanshi.activity.OverlayAdditions;
import com.tc.yuanshi.activity.PoiOverlayItem;

import java.util.ArrayList;
import java.util.List;

public class OsmMapView extends FrameLayout {
	private static final double MIN_ZOOM = 1, MAX_ZOOM = 18;

	public final MapTileView map_view;
	private final AbsoluteLayout popLayer;
	private View popView;
	private boolean popPlaced;
	private double popLat, popLon;
	private int popDx, popDy;

	public OsmMapView(Context context) {
		super(context);
		map_view = new MapTileView(context);
		addView(map_view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		popLayer = new AbsoluteLayout(context);
		addView(popLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The views are built by the constructor. */
	public void onCreate() {
	}

	public void onResume() {
		refresh();
	}

	/** Nothing renders in the background, so there is nothing to stop. */
	public void onPause() {
	}

	public void refresh() {
		placePopView();
		map_view.invalidate();
	}

	public void addPopView(View view) {
		popView = view;
		popLayer.addView(view);
	}

	/** Puts the pop view's top-left corner at the point's pixel plus (dx, dy), following the map. */
	public void setPopViewPos(double lat, double lon, int dx, int dy) {
		popLat = lat;
		popLon = lon;
		popDx = dx;
		popDy = dy;
		popPlaced = true;
		placePopView();
	}

	private void placePopView() {
		if (popView == null || !popPlaced) {
			return;
		}
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
		lp.x = (int) map_view.toX(popLon) + popDx;
		lp.y = (int) map_view.toY(popLat) + popDy;
		popView.setLayoutParams(lp);
	}

	public void zoomTo(double zoom) {
		map_view.pendingSpan = null;
		map_view.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		map_view.changed();
	}

	public void zoomToViewPort(double topLat, double bottomLat, double leftLon, double rightLon) {
		map_view.fit(topLat, bottomLat, leftLon, rightLon);
	}

	/** Whether the offline map set by setToViewPort covers the position. */
	public boolean viewPortContains(double lat, double lon) {
		RectF bounds = map_view.bounds;
		return bounds != null && lat <= bounds.top && lat >= bounds.bottom && lon >= bounds.left && lon <= bounds.right;
	}

	public class MapTileView extends View {
		private static final int FILTER_DISTANCE = 20, HIT_SLOP = 12;

		private double lat, lon, zoom = 14;
		private double[] pendingSpan;
		private RectF bounds;
		private OverlayAdditions overlay;
		private PoiOverlayItem additionItem;
		private boolean filterByDistance;
		private Location location;
		// Markers drawn last time: points, marker areas and item indexes.
		private final List<Point> drawnPoints = new ArrayList<Point>();
		private final List<Rect> hitRects = new ArrayList<Rect>();
		private final List<Integer> hitIndexes = new ArrayList<Integer>();
		private float lastX, lastY;
		private boolean dragging;

		MapTileView(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(222, 232, 214));
		}

		/** Hides markers closer than 20 px to one already drawn. */
		public void setFilterByDistance(boolean filterByDistance) {
			this.filterByDistance = filterByDistance;
			invalidate();
		}

		public void addGoogleOverlay(OverlayAdditions overlay) {
			this.overlay = overlay;
			invalidate();
		}

		/** An item drawn even when the distance filter would hide it. */
		public void setAdditionItemToShow(PoiOverlayItem item) {
			additionItem = item;
			invalidate();
		}

		public void setToViewPort(RectF viewPort) {
			bounds = new RectF(viewPort);
			fit(viewPort.top, viewPort.bottom, viewPort.left, viewPort.right);
		}

		/** The stand-in keeps north up. */
		public void setRotate(float rotate) {
		}

		/** The stand-in keeps the centre in the middle of the view. */
		public void setMapPosition(int position) {
		}

		public void updateLayers() {
			invalidate();
		}

		/** The stand-in draws no position marker. */
		public void setShowMapPosition(boolean show) {
		}

		public void setLatLon(double lat, double lon) {
			this.lat = lat;
			this.lon = lon;
			changed();
		}

		public void setLocation(Location location) {
			this.location = location;
		}

		public void backToLocationImpl() {
			if (location != null) {
				setLatLon(location.getLatitude(), location.getLongitude());
			}
		}

		private double pixelsPerDegree() {
			return 256 * Math.pow(2, zoom) / 360;
		}

		double toX(double lon) {
			return getWidth() / 2.0 + (lon - this.lon) * pixelsPerDegree();
		}

		double toY(double lat) {
			return getHeight() / 2.0 - (lat - this.lat) * pixelsPerDegree();
		}

		void changed() {
			placePopView();
			invalidate();
		}

		/** Centres on the box and takes the largest zoom that shows it; the zoom waits for a size. */
		void fit(double topLat, double bottomLat, double leftLon, double rightLon) {
			lat = (topLat + bottomLat) / 2;
			lon = (leftLon + rightLon) / 2;
			pendingSpan = new double[] { Math.abs(topLat - bottomLat), Math.abs(rightLon - leftLon) };
			applySpan();
			changed();
		}

		private void applySpan() {
			if (pendingSpan == null || getWidth() == 0 || getHeight() == 0) {
				return;
			}
			double fitZoom = Math.min(Math.log(getHeight() * 360 / (256 * pendingSpan[0])),
					Math.log(getWidth() * 360 / (256 * pendingSpan[1]))) / Math.log(2);
			zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitZoom));
			pendingSpan = null;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			applySpan();
			changed();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawnPoints.clear();
			hitRects.clear();
			hitIndexes.clear();
			if (overlay == null) {
				return;
			}
			int additionIndex = -1;
			for (int i = 0; i < overlay.getFullItemSize(); i++) {
				PoiOverlayItem item = overlay.getItemInFull(i);
				if (item == additionItem) {
					additionIndex = i;
				} else {
					drawItem(canvas, item, i, filterByDistance);
				}
			}
			if (additionItem != null) {
				drawItem(canvas, additionItem, additionIndex, false);
			}
		}

		private void drawItem(Canvas canvas, PoiOverlayItem item, int index, boolean filter) {
			int x = (int) toX(item.getPoint().getLongitudeE6() / 1e6);
			int y = (int) toY(item.getPoint().getLatitudeE6() / 1e6);
			if (filter) {
				for (Point p : drawnPoints) {
					int dx = p.x - x, dy = p.y - y;
					if (dx * dx + dy * dy < FILTER_DISTANCE * FILTER_DISTANCE) {
						return;
					}
				}
			}
			Drawable marker = item.IGetMarker(0);
			if (marker != null) {
				canvas.save();
				canvas.translate(x, y);
				marker.draw(canvas);
				canvas.restore();
			}
			Rect hitRect = marker == null || marker.getBounds().isEmpty()
					? new Rect(-HIT_SLOP, -HIT_SLOP, HIT_SLOP, HIT_SLOP) : new Rect(marker.getBounds());
			hitRect.offset(x, y);
			drawnPoints.add(new Point(x, y));
			hitRects.add(hitRect);
			hitIndexes.add(index);
		}

		/** A drag pans the map; a tap on a marker calls onTap2 with its index, elsewhere onTap2(-1). */
		@Override
		public boolean onTouchEvent(MotionEvent e) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = e.getX();
				lastY = e.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = e.getX() - lastX, dy = e.getY() - lastY;
				if (dragging || Math.abs(dx) + Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					dragging = true;
					setLatLon(lat + dy / pixelsPerDegree(), lon - dx / pixelsPerDegree());
					lastX = e.getX();
					lastY = e.getY();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging && overlay != null) {
					int index = -1;
					for (int i = hitRects.size() - 1; i >= 0 && index < 0; i--) {
						if (hitRects.get(i).contains((int) e.getX(), (int) e.getY())) {
							index = hitIndexes.get(i);
						}
					}
					overlay.onTap2(index);
				}
				return true;
			}
			return super.onTouchEvent(e);
		}
	}
}
