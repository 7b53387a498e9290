// Stand-in for the pull-to-refresh library: its ListView flavour.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private View emptyView;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		return list.getCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0));
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		int n = list.getChildCount();
		return list.getCount() == 0 || (list.getLastVisiblePosition() == list.getCount() - 1
				&& (n == 0 || list.getChildAt(n - 1).getBottom() <= list.getHeight()));
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	/** The view is shown over the list while the list is empty. */
	public void setEmptyView(View view) {
		if (emptyView != null) {
			wrapper.removeView(emptyView);
		}
		emptyView = view;
		wrapper.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		getRefreshableView().setEmptyView(view);
	}
}
