/*
 * Holds the icon and title views of one list row and fills them either from a YSItem or from a
 * "type:..." string.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.km.R;

public class YSItemsViewHolder {
	public ImageView icon;
	public TextView title;
	
	public YSItemsViewHolder(View view) {
		icon =(ImageView)view.findViewById(R.id.icon_image);
		title = (TextView)view.findViewById(R.id.title);
	}

	/**
	 * A name found in traffic_name_type_map shows the drawable named by the mapped type. Any other
	 * name decodes the icon file, and a failed decode sets a null bitmap.
	 */
	public void handle(YSApplication ysApplication, YSItem item) {
		title.setText(item.name);
		if (ysApplication.traffic_name_type_map.containsKey(item.name)) {
			String type = ysApplication.traffic_name_type_map.get(item.name);
			int resid = ysApplication.getApplicationContext().getResources().getIdentifier(
					type, "drawable", ysApplication.getApplicationContext().getPackageName());
			icon.setImageResource(resid);
		} else {
			Bitmap bm = BitmapFactory.decodeFile(item.icon);
			icon.setImageBitmap(bm);
		}
	}

	/**
	 * Only the text before the first colon is used, both to look up the title in ys_type_name_map
	 * and as the drawable name; a string with no colon is used whole.
	 */
	public void handle(Context context, YSApplication ysApplication, String item) {
		String type = item.split(":")[0];
		String typeName = ysApplication.ys_type_name_map.get(type);
		title.setText(typeName);
		int resid = context.getResources().getIdentifier(
				type, "drawable", context.getPackageName());
		icon.setImageResource(resid);
	}
}
