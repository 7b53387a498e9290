package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tc.yuanshi.EnhancedMapView;

/**
 * The map of layouts; TCMapView.OnZoomChangeListener and setOnZoomChangeListener come from
 * EnhancedMapView.
 */
public class TCMapView extends EnhancedMapView {

	public TCMapView(Context context, AttributeSet attrs) {
		// No behaviour of its own; layouts use it under this name.
		super(context, attrs);
	}
}
