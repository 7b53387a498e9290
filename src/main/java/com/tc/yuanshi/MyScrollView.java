package com.tc.yuanshi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that scrolls only on vertical drags, leaving horizontal ones to its children, and
 * feeds the touches it handles itself to a gesture detector (the page's fling handling).
 */
public class MyScrollView extends ScrollView {

	private GestureDetector gestureDetector;
	private float downX, downY;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The down point is kept for the direction test of later moves.
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			// The detector only watches; its result is ignored and the ScrollView still scrolls on
			// the same events.
			gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
}
