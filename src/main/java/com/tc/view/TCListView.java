package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that, once setTCScrollEnable is called, leaves horizontal drags to its children
 * (e.g. a ViewPager in a header) and scrolls only on vertical ones.
 */
public class TCListView extends ListView {

	private boolean tcScrollEnable;
	private float downX, downY;

	public TCListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTCScrollEnable() {
		tcScrollEnable = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Until setTCScrollEnable is called, this behaves as a plain ListView.
		if (tcScrollEnable) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
				downY = ev.getY();
			} else if (ev.getAction() == MotionEvent.ACTION_MOVE
					&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				// Measured from the down point of this gesture. A mostly horizontal drag is left
				// to the child, and the list does not steal it.
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
