/*
 * Shows the strings of a resource array in rows built the same way as in YSItemsAdapter, each
 * filled through the string form of YSItemsViewHolder.handle.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.km.R;

/**
 * Adapter over a string-array resource named arrayName + "_array".
 */
public class YSStringArrayAdapter extends BaseAdapter {
	
	private YSApplication ysApplication;
	private Context context;
	private String[] string_array;
	
	public YSStringArrayAdapter(Context context, YSApplication ysApplication, String arrayName) {
		this.ysApplication = ysApplication;
		this.context = context;
		// Finds the array by name at runtime. If no such array exists, getIdentifier gives 0 and
		// getStringArray throws Resources.NotFoundException.
		int resid = context.getResources().getIdentifier(
				arrayName + "_array", "array", context.getPackageName());
		string_array = context.getResources().getStringArray(resid);
	}

	@Override
	public int getCount() {
		return string_array.length;
	}

	@Override
	public Object getItem(int position) {
		return string_array[position];
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, since the array has no ids of its own.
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
		
		// Each string should begin with a type and a colon, because that prefix picks both the row
		// title and its icon.
		String item = (String) getItem(position);
		holder.handle(context, ysApplication, item);
		return view;
	}

}
