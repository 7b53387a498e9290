/*
 * Shows a full map for one location passed in through the LA, LO and ADDRESS extras. onCreate
 * turns the float degrees into a GeoPoint and adds an overlay that draws a pin there. When an
 * address is given, it also adds a text bubble anchored to the point, then animates the map to
 * centre on it.
 */
package com.tc.yuanshi.record;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tc.yuanshi.YSBaseMapActivity;
import com.tc.yuanshi.km.R;

public class RecordItemMapActivity extends YSBaseMapActivity {
	public static final String LA = "LA";
	public static final String LO = "LO";
	public static final String ADDRESS = "ADDRESS";

	private MapView record_item_map_activity_map;
	private GeoPoint geoPoint;
	private View popView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_item_map_activity);
		// A missing extra defaults to 0; degrees are scaled by 1e6 to integer microdegrees, so
		// 30.5 becomes 30500000.
		geoPoint = new GeoPoint(
				(int) (getIntent().getFloatExtra(LA, 0f) * 1e6),
				(int) (getIntent().getFloatExtra(LO, 0f) * 1e6));
		record_item_map_activity_map = (MapView) findViewById(R.id.record_item_map_activity_map);
		record_item_map_activity_map.getOverlays().add(
				new Overlay() {
					@Override
					public void draw(Canvas canvas, MapView mapView,
							boolean shadow) {
						// The pin's top-left goes 16 px left of and 71 px above the projected
						// point, and the bitmap is decoded on each draw.
						Point p = record_item_map_activity_map.getProjection()
								.toPixels(geoPoint, null);
						canvas.drawBitmap(
								BitmapFactory.decodeResource(getResources(),
										R.drawable.pin), p.x - 16, p.y - 71,
								new Paint(Paint.ANTI_ALIAS_FLAG));
					}
				});
		String infoBubble = getIntent().getStringExtra(ADDRESS);
		// A null or empty address adds no bubble.
		if (!TextUtils.isEmpty(infoBubble)) {
			popView = LayoutInflater.from(this).inflate(
					R.layout.record_item_map_popview, null);
			((TextView) popView.findViewById(R.id.record_item_map_popview_txt))
					.setText(getIntent().getStringExtra(ADDRESS));
			// BOTTOM_CENTER puts the bubble's bottom centre on the point, so it sits above the pin
			// and moves with the map.
			record_item_map_activity_map.addView(popView,
					new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
							MapView.LayoutParams.WRAP_CONTENT, geoPoint,
							MapView.LayoutParams.BOTTOM_CENTER));
		}
		MapController mc = record_item_map_activity_map.getController();
		mc.animateTo(geoPoint);
	}
	
	/**
	 * Left empty; the MapView comes from this activity's layout.
	 */
	@Override
	protected void createGoogleMapView() {
		
	}
	
	@Override
	protected void initActionBar() {
		
	}
}
