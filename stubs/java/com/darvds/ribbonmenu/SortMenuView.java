// Stand-in for the ribbon menu library's sort menu: a column of choices, hidden until toggleMenu();
// a tap checks the item and tells the callback, and the menu stays open (the callback closes it).
package com.darvds.ribbonmenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class SortMenuView extends LinearLayout {
	private List<SortMenuItem> items;
	private iSortMenuCallback callback;

	public SortMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(0xEE333333);
		setVisibility(GONE);
	}

	public void setMenuItems(List<SortMenuItem> items) {
		this.items = items;
		removeAllViews();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (final SortMenuItem item : items) {
			TextView row = new TextView(getContext());
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			row.setPadding(padding, padding, padding, padding);
			row.setText(item.checked ? "✓ " + item.text : item.text);
			row.setTextColor(item.checked ? Color.rgb(255, 160, 0) : Color.WHITE);
			row.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					for (SortMenuItem other : SortMenuView.this.items) {
						other.checked = other == item;
					}
					setMenuItems(SortMenuView.this.items);
					if (callback != null) {
						callback.SortMenuItemClick(item.type);
					}
				}
			});
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public void setMenuClickCallback(iSortMenuCallback callback) {
		this.callback = callback;
	}

	public void toggleMenu() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	public static class SortMenuItem {
		public String type;
		public String text;
		public boolean checked;
	}
}
