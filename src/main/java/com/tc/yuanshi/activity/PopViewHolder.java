/*
 * Keeps the views of a point-of-interest popup, finds them once in the constructor and refills
 * them in handle() for each PoiItem. handle() shows comment and check-in counts from poi_quota
 * when the item has an entry there. It picks a price line from the sign of lowercost, and
 * downloads the icon or falls back to an error image. Last, it stores the item as the tag of
 * poi_info_layout, the view that carries the click listener passed to the constructor.
 */
package com.tc.yuanshi.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.yuanshi.ImageDownloader;
import com.tc.yuanshi.YSPoi;
import com.tc.yuanshi.YSPoiQuota;
import com.tc.yuanshi.data.item.PoiItem;
import com.tc.yuanshi.km.R;

public class PopViewHolder {

	private static final String TAG = PopViewHolder.class.getSimpleName();

	PoiItem item;

	public ImageView icon;
	public TextView name;
	public TextView poi_attribute;
	public TextView price_describe;
	public LinearLayout qutoa_layout;
	public TextView text_sign;
	public TextView text_reply;
	public LinearLayout poi_info_layout;

	private YSPoiQuota poi_quota;
	private Context applicationContext;
	private ImageDownloader imageDownloader;

	public PopViewHolder(View pop_view, View.OnClickListener listener, YSPoiQuota _poi_quota, Context _context,
			ImageDownloader _imageDownloader) {
		poi_quota = _poi_quota;
		icon = (ImageView) pop_view.findViewById(R.id.icon);
		name = (TextView) pop_view.findViewById(R.id.name);
		poi_attribute = (TextView) pop_view.findViewById(R.id.poi_attribute);
		price_describe = (TextView) pop_view.findViewById(R.id.price_describe);
		qutoa_layout = (LinearLayout) pop_view.findViewById(R.id.qutoa_layout);
		text_sign = (TextView) pop_view.findViewById(R.id.text_sign);
		text_reply = (TextView) pop_view.findViewById(R.id.text_reply);
		poi_info_layout = (LinearLayout) pop_view.findViewById(R.id.poi_info_layout);
		// The listener is attached here, once; handle() only changes the tag, so the same listener
		// serves every item shown in this holder.
		poi_info_layout.setClickable(true);
		poi_info_layout.setOnClickListener(listener);
		applicationContext = _context;
		imageDownloader = _imageDownloader;
	}

	public void handle(PoiItem item) {

		this.item = item;

		// The quota key is the type and id joined by a colon, then lowercased: for example, type
		// "Hotel" and id 12 give "hotel:12". The keys in poi_map must be lowercase too, or the
		// quota row stays hidden.
		String poi = (item.type + ":" + item.id).toLowerCase();
		if (poi_quota.poi_map.containsKey(poi)) {
			qutoa_layout.setVisibility(View.VISIBLE);
			YSPoi ys_poi = poi_quota.poi_map.get(poi);
			text_reply.setText(String.valueOf(ys_poi.commentcount));
			text_sign.setText(String.valueOf(ys_poi.checkincount));
		} else {
			qutoa_layout.setVisibility(View.GONE);
		}

		name.setText(item.getSLName());
		poi_attribute.setText(item.poi_type);

		// lowercost decides the price line by its sign: a negative value shows the "free" string,
		// a positive value shows the average cost text, and exactly 0 hides the line.
		if (item.lowercost < 0) {
			price_describe.setVisibility(View.VISIBLE);
			price_describe.setText(applicationContext.getString(R.string.free));
		} else if (item.lowercost > 0) {
			price_describe.setVisibility(View.VISIBLE);
			price_describe.setText(item.getAverageCost(applicationContext));
		} else {
			price_describe.setVisibility(View.GONE);
		}

		// TextUtils.isEmpty is true for both null and "", so either case falls back to the error
		// drawable instead of starting a download.
		if (!TextUtils.isEmpty(item.conf.icon)) {
			imageDownloader.download(item.conf.icon, icon);
		} else {
			Log.e(TAG, "XXXXXXX" + item.id);
			icon.setImageResource(R.drawable.error_icon);
		}
		// Set on every call, so the tag always holds the item most recently passed to handle().
		poi_info_layout.setTag(item);
	}
}
