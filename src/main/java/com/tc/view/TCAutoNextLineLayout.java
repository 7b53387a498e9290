package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the width is used up.
 */
public class TCAutoNextLineLayout extends ViewGroup {

	public TCAutoNextLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Children are measured first because placeChildren reads their measured sizes.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int height = placeChildren(width, false);
		// The width is always the full spec size, even for wrap_content.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the width only; children are placed in this view's own coordinates.
		placeChildren(r - l, true);
	}

	/** Walks the children in rows within width, laying them out if layout; returns the height used. */
	private int placeChildren(int width, boolean layout) {
		int right = width - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// x > left padding keeps a child wider than the row on a row of its own, so it never
			// produces an empty line.
			if (x + w > right && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			if (layout) {
				child.layout(x, y, x + w, y + h);
			}
			x += w;
			lineHeight = Math.max(lineHeight, h);
		}
		// Rows 30 and 40 high, with 5 padding top and bottom, give 5 + 30 + 40 + 5 = 80.
		return y + lineHeight + getPaddingBottom();
	}
}
