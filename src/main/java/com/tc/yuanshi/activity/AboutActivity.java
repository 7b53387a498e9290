/*
 * Builds an about screen with one tappable row per entry of the about_array string resource, and
 * opens the chosen row's link in HtmlActivity. onCreate splits each entry on "SPLIT", shows the
 * first part as the row title and stores the whole entry as the row's tag. onClick reads that tag
 * back, splits it again and passes the title and url as extras.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

public class AboutActivity extends YSBaseActivity implements View.OnClickListener {
	private static final String TAG = AboutActivity.class.getSimpleName();
	TextView version_name;
	private String[] about_array;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		about_array = getResources().getStringArray(R.array.about_array);
		setContentView(R.layout.about_activity);

		version_name = (TextView) findViewById(R.id.version_name);
		// The version label fills the verson_format resource with the application's version name.
		version_name.setText(String.format(getString(R.string.verson_format), ysApplication.app_ver_name));
		LinearLayout layout = (LinearLayout) findViewById(R.id.app_layout);
		LinearLayout parent_conainer = (LinearLayout) findViewById(R.id.parent_conainer);

		LayoutInflater li = getLayoutInflater();
		getPackageName();
		for (int i = 0; i < about_array.length; i++) {
			RelativeLayout more_item = (RelativeLayout) li.inflate(R.layout.ys_corner2_items_item, null);
			// Each row is 50 density-independent pixels tall, converted to pixels with the screen
			// density; a density of 2.0 gives 100 px.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (50 * ysApplication.density));
			more_item.setPadding(2, 2, 2, 2);

			params.leftMargin = 2;
			params.rightMargin = 2;
			// The first row gets rounded top corners and the last rounded bottom ones, so the rows
			// read as one card; with a single entry only the first branch runs.
			if (i == 0) {
				params.topMargin = 2;
				more_item.setBackgroundResource(R.drawable.bg_corners_top);
			} else if (i == about_array.length - 1) {
				more_item.setBackgroundResource(R.drawable.bg_corners_bottom);
				params.bottomMargin = 2;
			} else {
				more_item.setBackgroundResource(R.drawable.bg_corners_center);
			}
			more_item.setLayoutParams(params);

			// each entry is "title" + "SPLIT" + "url"
			String[] sa = about_array[i].split("SPLIT");

			ImageView icon = (ImageView) more_item.findViewById(R.id.icon_image);
			TextView title = (TextView) more_item.findViewById(R.id.title);
			icon.setVisibility(View.GONE);
			String title_text = sa[0];
			title.setText(title_text);

			parent_conainer.addView(more_item);

			// Dividers go only between rows, so three entries give two dividers.
			if (i != about_array.length - 1) {
				View divider_line = li.inflate(R.layout.h_divider_line, null);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
				params.leftMargin = 2;
				params.rightMargin = 2;
				divider_line.setLayoutParams(params);
				parent_conainer.addView(divider_line);
			}

			more_item.setOnClickListener(this);
			// The tag keeps the unsplit entry so onClick can recover both the title and the url.
			more_item.setTag(about_array[i]);

		}

	}

	@Override
	protected void initActionBar() {
	}

	@Override
	public void onClick(View v) {
		String about_tag = (String) v.getTag();
		// A missing or empty tag logs an error and starts nothing.
		if (!TextUtils.isEmpty(about_tag)) {
			String[] sa = about_tag.split("SPLIT");
			String title_tag = sa[0];
			String url_tag = sa[1];
			Intent intent = new Intent(AboutActivity.this, HtmlActivity.class);
			intent.putExtra("title", title_tag);
			intent.putExtra("url", url_tag);
			startActivity(intent);
		} else {
			Log.e(TAG, "XXXXXXXX TAG Error!!!");
		}
	}

}
