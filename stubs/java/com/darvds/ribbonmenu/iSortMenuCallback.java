// Stand-in for the ribbon menu library: the sort menu's click callback.
package com.darvds.ribbonmenu;

public interface iSortMenuCallback {

	void SortMenuItemClick(String type);
}
