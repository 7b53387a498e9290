/*
 * Map overlay item for one point of interest, whose marker drawable is chosen from the item's
 * type. The type string is also passed to OverlayItem as the title. Type "pin" always uses the
 * single pin drawable. Any other type is looked up in the up map when this item shares its PoiItem
 * object with the focus item, and in the down map otherwise. up() and down() later swap the marker
 * from the same maps, and the ItemInterface methods pass through OverlayItem's own marker and
 * point getters.
 */
package com.tc.yuanshi.activity;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.tc.yuanshi.data.item.PoiItem;

import java.util.HashMap;

public class PoiOverlayItem extends OverlayItem implements ItemInterface{
	public PoiItem poi_item;
	private String type;

	private HashMap<String, Drawable> default_up_marker_map;
	private HashMap<String, Drawable> default_down_marker_map;
	private Drawable pin_marker;
	private PoiOverlayItem newFocusPoiOverlayItem;
	
	public PoiOverlayItem(GeoPoint point, String title, String snippet, HashMap<String, Drawable> _default_up_marker_map, HashMap<String, Drawable> _default_down_marker_map, Drawable _pin_marker,PoiOverlayItem _newFocusPoiOverlayItem){
		this(point, title, snippet,null, _default_up_marker_map,_default_down_marker_map,_pin_marker,_newFocusPoiOverlayItem);
	}
	

	/**
	 * Compares PoiItem references, not contents: returns true only when both overlays hold the
	 * very same PoiItem object. It also returns true when both hold null, as items from the
	 * seven-argument constructor do. A null argument gives false.
	 */
	public boolean isMemoryAddressEquals(PoiOverlayItem o) {
		return o == null ? false : poi_item == o.poi_item;
	}

	public PoiOverlayItem(GeoPoint point, String type, String snippet, PoiItem poi_item, HashMap<String, Drawable> _default_up_marker_map, HashMap<String, Drawable> _default_down_marker_map, Drawable _pin_marker,PoiOverlayItem _newFocusPoiOverlayItem) {
		super(point, type, snippet);
		
		default_up_marker_map =_default_up_marker_map;
		default_down_marker_map =_default_down_marker_map;	
		pin_marker = _pin_marker;
		newFocusPoiOverlayItem = _newFocusPoiOverlayItem;		
				
		this.poi_item = poi_item;
		this.type = type;
		
		// type must be non-null here, because equals is called on it; the seven-argument
		// constructor passes its title through as the type.
		if (!type.equals("pin")) {			
			// The focus test uses ==, so only the same PoiItem instance gets the up marker; an
			// equal but separate PoiItem object gets the down marker.
			Drawable marker = newFocusPoiOverlayItem != null  && newFocusPoiOverlayItem.poi_item == poi_item ? default_up_marker_map.get(type) : default_down_marker_map.get(type);
			setMarker(marker);
		} else {
			setMarker(pin_marker);
		}
	}
	
	public void up() {
		Drawable marker = default_up_marker_map.get(type);
		setMarker(marker);
	}

	public void down() {
		Drawable marker = default_down_marker_map.get(type);
		setMarker(marker);
	}

	public Drawable IGetMarker(int stateBitset) {		
		return getMarker(stateBitset);
	}

	public GeoPoint IGetPoint() {
		return getPoint();
	}	
}
