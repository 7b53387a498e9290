/*
 * Provides, for a map item, its marker drawable for a state bitset and its GeoPoint.
 */
package com.tc.yuanshi.activity;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public interface ItemInterface {

	Drawable IGetMarker(int stateBitset);

	GeoPoint IGetPoint();
}
