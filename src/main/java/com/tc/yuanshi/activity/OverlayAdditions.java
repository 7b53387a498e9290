/*
 * Overlay contract: fetch full-list items by index, refresh, handle taps by index.
 */
package com.tc.yuanshi.activity;

public interface OverlayAdditions {

	public PoiOverlayItem getItemInFull(int index);
	public int getFullItemSize();
	public void updateOverlay(boolean useCached);
	public boolean onTap2(int index);
}
