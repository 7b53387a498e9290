package com.tc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.tc.device.Device;
import com.tc.yuanshi.activity.PoiActivity;
import com.tc.yuanshi.activity.TabsActivity;
import com.tc.yuanshi.km.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's leg through Discover (J4, J5): from the tabs, the first guide of the current city's
 * list, its first poi:// link followed to the POI, and the POI's home button back to the tabs.
 */
public class DiscoverWalk {

	public static void walk(Device device) {
		ListView list = (ListView) device.tab(0).findViewById(R.id.new_discover_list);
		// the list is rebuilt behind a progress dialog when the city changed
		device.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing()) && list.getAdapter().getCount() > 1, 10000);
		device.show("discover");
		// Row 0 is skipped. The first row with a visible arrow is taken as the first guide.
		int row = 1;
		while (list.getAdapter().getView(row, null, list).findViewById(R.id.new_discover_list_item_arrow)
				.getVisibility() != View.VISIBLE) {
			row++;
		}
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		device.waitFor(() -> device.visible().findViewById(R.id.webview) != null, 5000);
		device.run(500);
		device.show("discover-guide");
		WebView page = (WebView) device.visible().findViewById(R.id.webview);
		// The link is read from the HTML the app passed to loadDataWithBaseURL, as nothing is
		// rendered here. If find() fails, group(1) throws IllegalStateException.
		Matcher poi = Pattern.compile("href=\"(poi://[^\"]+)\"").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
		poi.find();
		System.out.println("   taps " + poi.group(1));
		device.link(page, poi.group(1));
		device.waitFor(PoiActivity.class, 5000);
		device.run(500);
		// The taxi-card tip is closed only when it is the latest dialog and is still showing.
		Dialog tip = ShadowDialog.getLatestDialog();
		if (tip != null && tip.isShowing() && tip.findViewById(R.id.taxi_card_guide_x) != null) {
			device.tap(tip.findViewById(R.id.taxi_card_guide_x));
		}
		device.show("discover-guide-poi");
		device.tap(device.visible().findViewById(R.id.left_button_layout));
		device.waitFor(() -> device.top() instanceof TabsActivity, 5000);
		device.show("discover-tabs");
	}
}
