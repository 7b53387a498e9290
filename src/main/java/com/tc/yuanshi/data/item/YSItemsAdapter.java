/*
 * Backs a list view with a YSItems list. A row is inflated from ys_items_item only when no view is
 * passed in for reuse, and its holder is stored in the view tag. A recycled row is only refilled
 * through YSItemsViewHolder.handle.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.km.R;

public class YSItemsAdapter extends BaseAdapter {
	
	private YSApplication ysApplication;
	private Context context;
	private YSItems items;
	
	public YSItemsAdapter(Context context, YSApplication ysApplication, YSItems items) {
		this.ysApplication = ysApplication;
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Reads itemList directly on each call, so a changed list shows once the view is notified.
		return items.itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return items.itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		YSItemsViewHolder holder = null;
		View view = convertView;
		
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.ys_items_item, null);
			holder = new YSItemsViewHolder(view);
			view.setTag(holder);
		} else
			holder = (YSItemsViewHolder) view.getTag();
		
		YSItem item = (YSItem) getItem(position);
		holder.handle(ysApplication, item);
		return view;
	}

}
