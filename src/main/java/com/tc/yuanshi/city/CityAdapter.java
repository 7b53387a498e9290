/*
 * Binds a list of CityData rows to city_item views, showing each city's province header and one of
 * four states: active transfer with progress, update available, not downloaded, or downloaded.
 * Inflated views are reused through a ViewHolder kept in the view's tag, so getView must reset
 * every area it toggles. The single click listener passed in is attached to each row's action
 * button, and that button's tag carries the row's CityData.
 */
package com.tc.yuanshi.city;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tc.view.TCProgressBar;
import com.tc.yuanshi.km.R;

import java.util.List;

public class CityAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	/**
	 * Only read for provinceLinkedHashMap, which maps a provinceId to the header text shown above
	 * a province's first city.
	 */
	private CityService cityService;
	/**
	 * Kept as passed, not copied, so the row count and positions follow the list's current
	 * contents.
	 */
	private List<CityData> cityDatas;
	private View.OnClickListener onClickListener;

	public CityAdapter(LayoutInflater layoutInflater, CityService cityService, List<CityData> cityDatas,
			View.OnClickListener onClickListener) {
		this.layoutInflater = layoutInflater;
		this.cityService = cityService;
		this.cityDatas = cityDatas;
		this.onClickListener = onClickListener;
	}

	@Override
	public int getCount() {
		return cityDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return cityDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means there is no recycled row, so one is inflated and the ViewHolder
		// constructor finds its children and stores itself as the tag; otherwise the holder is
		// read back from that tag.
		if (null == convertView) {
			convertView = layoutInflater.inflate(R.layout.city_item, null);
			viewHolder = new ViewHolder(convertView);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		CityData cityData = (CityData) getItem(position);
		// The button's tag is how the shared click listener learns which city was tapped, and it
		// is reset on each bind because a recycled row may now show another city.
		viewHolder.city_item_right0_btn.setTag(cityData);

		// initial
		if (cityData.isFirstInitial) {
			viewHolder.city_item_initial.setText(cityService.provinceLinkedHashMap.get(cityData.provinceId));
			viewHolder.city_item_initial.setVisibility(View.VISIBLE);
			viewHolder.city_item_divider.setVisibility(View.GONE);
		} else {
			viewHolder.city_item_initial.setVisibility(View.GONE);
			viewHolder.city_item_divider.setVisibility(View.VISIBLE);
		}

		// name
		viewHolder.city_item_name.setText(cityData.name + " ");
		// Reset to 10 ems on every bind because the transfer branch narrows it to 2, and a
		// recycled row would otherwise keep the short width.
		viewHolder.city_item_name.setMaxEms(10);

		// Branch order sets precedence: an unpaused download, unzip or wait wins over an update,
		// which wins over not-downloaded, and a paused transfer falls through to the later
		// branches. Each branch sets all of the middle and right areas so no state from a recycled
		// row survives.
		if (!cityData.isPaused() && (cityData.isDownloading() || cityData.isUnzipping() || cityData.isWaiting())) {
			viewHolder.city_item_name.setMaxEms(2); // name
			viewHolder.city_item_midle0.setVisibility(View.INVISIBLE); // size&date
			viewHolder.city_item_midle1.setVisibility(View.INVISIBLE); // size&date
			viewHolder.city_item_midle2.setVisibility(View.VISIBLE); // percent
			float percent = 0;
			// A zero total leaves 0%. Example: 512 of 2048 bytes gives 512*100/2048 = 25, shown as
			// "25%" with progress 25.
			if (0 != cityData.getTotalSize()) {
				percent = cityData.getDownloadedSize() * 100 / cityData.getTotalSize();
			}
			viewHolder.city_item_midle2_percent.setText((int) percent + "%");
			viewHolder.city_item_midle2_percent_info.setText(CityDownloadUtil.getDownloadFileSize(cityData
					.getDownloadedSize()) + "/" + CityDownloadUtil.getDownloadFileSize(cityData.getTotalSize()));
			viewHolder.city_item_midle2_progressbar.setProgress(percent);

			viewHolder.city_item_right2.setVisibility(View.INVISIBLE);
			// While unzipping, the size text just set is replaced by the unzipping label, and the
			// right side shows the spinner instead of the button.
			if (cityData.isUnzipping()) {
				viewHolder.city_item_midle2_percent_info.setText(R.string.unzipping);
				viewHolder.city_item_right0.setVisibility(View.INVISIBLE);
				viewHolder.city_item_right1.setVisibility(View.VISIBLE);
			} else {
				viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
				viewHolder.city_item_right0.setVisibility(View.VISIBLE);
				// Downloading and waiting share the ys_city_cancel_bg button; only the label tells
				// them apart.
				viewHolder.city_item_right0_btn.setBackgroundResource(R.drawable.ys_city_cancel_bg);
				if (cityData.isDownloading()) {
					viewHolder.city_item_right0_text.setText(R.string.ys_downloading);
				} else {
					viewHolder.city_item_right0_text.setText(R.string.waitting);
				}
			}
		} else if (cityData.hasUpdate()) {
			viewHolder.city_item_midle1.setVisibility(View.INVISIBLE);
			viewHolder.city_item_midle2.setVisibility(View.INVISIBLE);
			viewHolder.city_item_midle0.setVisibility(View.VISIBLE);
			viewHolder.city_item_midle0.setText(cityData.getDate());
			viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
			viewHolder.city_item_right2.setVisibility(View.INVISIBLE);
			viewHolder.city_item_right0.setVisibility(View.VISIBLE);
			viewHolder.city_item_right0_btn.setBackgroundResource(R.drawable.ys_city_update_bg);
			viewHolder.city_item_right0_text.setText(CityDownloadUtil.getDownloadFileSize(cityData.updateSize));
		} else if (!cityData.isDownloaded()) {
			viewHolder.city_item_midle1.setVisibility(View.INVISIBLE);
			viewHolder.city_item_midle2.setVisibility(View.INVISIBLE);
			viewHolder.city_item_midle0.setVisibility(View.VISIBLE);
			viewHolder.city_item_midle0.setText(cityData.getDate());
			viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
			viewHolder.city_item_right2.setVisibility(View.INVISIBLE);
			viewHolder.city_item_right0.setVisibility(View.VISIBLE);
			viewHolder.city_item_right0_btn.setBackgroundResource(R.drawable.ys_city_download_bg);
			viewHolder.city_item_right0_text.setText(CityDownloadUtil.getDownloadFileSize(cityData.getTotalSize()));
		} else {
			viewHolder.city_item_midle2.setVisibility(View.INVISIBLE);
			viewHolder.city_item_midle0.setVisibility(View.INVISIBLE);
			viewHolder.city_item_midle1.setVisibility(View.VISIBLE);
			viewHolder.city_item_midle1_size.setText(CityDownloadUtil.getDownloadFileSize(cityData.getFirstSize()));
			viewHolder.city_item_midle1_date.setText(cityData.getDate());
			viewHolder.city_item_right0.setVisibility(View.INVISIBLE);
			viewHolder.city_item_right1.setVisibility(View.INVISIBLE);
			viewHolder.city_item_right2.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so recycled rows skip findViewById; it is created
	 * only for newly inflated views.
	 */
	private class ViewHolder {
		TextView city_item_initial, // initial
				city_item_name, // name
				city_item_right0_text, // size
				city_item_right2, // size
				city_item_midle0, // size&date
				city_item_midle1_size, city_item_midle1_date, // size&date(downloaded)
				city_item_midle2_percent, city_item_midle2_percent_info; // percent&size/size
		ImageView city_item_right0_btn; // download|update|oper
		View city_item_divider;
		LinearLayout city_item_right0, // download|update|oper
				city_item_midle1, // size&date(downloaded)
				city_item_midle2; // percent
		TCProgressBar city_item_midle2_progressbar; // progressbar
		ProgressBar city_item_right1; // progressbar

		public ViewHolder(View view) {
			city_item_initial = (TextView) view.findViewById(R.id.city_item_initial);
			city_item_divider = view.findViewById(R.id.city_item_divider);
			city_item_name = (TextView) view.findViewById(R.id.city_item_name);
			// Bolding is applied once at inflation and carries over when the view is recycled.
			city_item_name.getPaint().setFakeBoldText(true);
			city_item_right0 = (LinearLayout) view.findViewById(R.id.city_item_right0);
			city_item_right0_btn = (ImageView) view.findViewById(R.id.city_item_right0_btn);
			// Every row's button shares this one listener, which tells rows apart by the tag set
			// in getView.
			city_item_right0_btn.setOnClickListener(onClickListener);
			city_item_right0_text = (TextView) view.findViewById(R.id.city_item_right0_text);
			city_item_right1 = (ProgressBar) view.findViewById(R.id.city_item_right1);
			city_item_right2 = (TextView) view.findViewById(R.id.city_item_right2);
			city_item_midle0 = (TextView) view.findViewById(R.id.city_item_midle0);
			city_item_midle1 = (LinearLayout) view.findViewById(R.id.city_item_midle1);
			city_item_midle1_size = (TextView) view.findViewById(R.id.city_item_midle1_size);
			city_item_midle1_date = (TextView) view.findViewById(R.id.city_item_midle1_date);
			city_item_midle2 = (LinearLayout) view.findViewById(R.id.city_item_midle2);
			city_item_midle2_percent = (TextView) view.findViewById(R.id.city_item_midle2_percent);
			city_item_midle2_percent_info = (TextView) view.findViewById(R.id.city_item_midle2_percent_info);
			city_item_midle2_progressbar = (TCProgressBar) view.findViewById(R.id.city_item_midle2_progressbar);
			// getView reads this tag back when it is given a recycled view.
			view.setTag(this);
		}
	}
}
