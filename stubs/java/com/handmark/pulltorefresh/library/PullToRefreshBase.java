// Stand-in for the pull-to-refresh library: a drag down at the view's top (or up at its bottom, in
// Mode.BOTH) past a threshold calls the listener and shows a label until onRefreshComplete().
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		/**
		 * There are only two modes here; the library also lets a view pull up only, which this
		 * stub cannot express.
		 */
		PULL_DOWN_TO_REFRESH, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Holds the refreshable view; subclasses may add views over it. */
	protected final FrameLayout wrapper;
	private final T refreshableView;
	private final TextView header, footer;
	private final int threshold, touchSlop;
	private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener2<T> listener;
	private CharSequence lastUpdatedLabel;
	private float downY;
	// 1 while pulling down, -1 while pulling up, 0 otherwise.
	private int pulling;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = newLabel(context);
		footer = newLabel(context);
		refreshableView = createRefreshableView(context);
		wrapper = new FrameLayout(context);
		wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(wrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView newLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setVisibility(GONE);
		return label;
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		lastUpdatedLabel = label;
		// The text shows only while a down pull is refreshing; the library puts the label on its
		// loading layouts, which show it during the pull as well.
		if (refreshing && pulling == 1) {
			header.setText("正在刷新…\n" + label);
		}
	}

	public void onRefreshComplete() {
		refreshing = false;
		pulling = 0;
		// The labels vanish at once here; the library scrolls its header or footer back out of
		// view.
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	private boolean startsPull(float dy) {
		if (dy > touchSlop && isReadyForPullDown()) {
			pulling = 1;
		} else if (dy < -touchSlop && mode == Mode.BOTH && isReadyForPullUp()) {
			pulling = -1;
		}
		return pulling != 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (refreshing) {
			return false;
		}
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downY = e.getY();
			pulling = 0;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			return startsPull(e.getY() - downY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (refreshing) {
			return false;
		}
		float distance = (e.getY() - downY) * pulling;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getY();
			pulling = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pulling != 0 || startsPull(e.getY() - downY)) {
				distance = (e.getY() - downY) * pulling;
				TextView label = pulling == 1 ? header : footer;
				label.setText(distance >= threshold ? "松开刷新" : pulling == 1 ? "下拉刷新" : "上拉加载更多");
				label.setHeight((int) Math.max(0, Math.min(distance, 2 * threshold)));
				label.setVisibility(VISIBLE);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (pulling != 0 && distance >= threshold) {
				refresh();
				return true;
			}
			// fall through: a short pull springs back
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			return true;
		}
		return super.onTouchEvent(e);
	}

	private void refresh() {
		refreshing = true;
		TextView label = pulling == 1 ? header : footer;
		label.setText(pulling == 1 ? (lastUpdatedLabel == null ? "正在刷新…" : "正在刷新…\n" + lastUpdatedLabel) : "正在加载…");
		label.setHeight(threshold);
		if (listener != null) {
			if (pulling == 1) {
				listener.onPullDownToRefresh(this);
			} else {
				listener.onPullUpToRefresh(this);
			}
		}
	}
}
