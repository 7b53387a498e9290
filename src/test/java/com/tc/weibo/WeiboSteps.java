package com.tc.weibo;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.device.Browser;
import com.tc.device.Device;
import com.tc.yuanshi.km.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** The user's steps around the weibo screens, shared by the weibo tests. */
public class WeiboSteps {

	/** On the authorize page the bind screen shows: signs in as account and allows (or denies) the app. */
	public static void authorize(Device device, String account, boolean allow) throws IOException {
		WebView web = (WebView) device.visible().findViewById(R.id.bind_webview);
		Browser.submit(web, "account=" + account, "action=" + (allow ? "allow" : "deny"));
		// Done once the visible screen is no longer the bind screen, or fails with the device's
		// description.
		if (!device.waitFor(() -> !(device.visible() instanceof YSBindActivity), 15000)) {
			throw new AssertionError("still binding: " + device.describe());
		}
	}

	/** Binds the account ("SINA" or "TENCENT") as the bind screen does when another screen opens it. */
	public static void bind(Device device, String type, String account) throws IOException {
		device.start(YSBindActivity.class, new Intent().putExtra(BindActivity.BIND_TYPE, type));
		authorize(device, account, true);
	}

	/** Whether a dialog showing this text is open. */
	public static boolean dialogShows(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is searched; an older one still open is not.
		return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
	}

	/** Taps the view that shows this text (or the row holding it), in the open dialog if there is one, else on the screen. */
	public static void tap(Device device, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An open dialog wins over the screen. The screen is device.top(), not device.visible().
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
				: device.top().getWindow().getDecorView();
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no [" + text + "] on " + device.describe());
		}
		// Climbs to the nearest ancestor with a click listener. If none has one, the root view is
		// tapped.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		device.tap(view);
	}

	private static View find(View view, String text) {
		// The whole text must match exactly. The search is depth-first, and the first match in
		// child order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** What the account of the app's token has posted, newest first (GET /2/statuses.json of the service). */
	public static JSONArray statuses(boolean sina) throws Exception {
		// The tokens are read from the static fields at call time.
		String url = sina ? "https://weibo.example/2/statuses.json?access_token=" + SinaWeibo.access_token
				: "https://tencent.example/2/statuses.json?access_token=" + TencentWeibo.access_token + "&openid=" + TencentWeibo.openid;
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// With the delimiter "\\A" the whole body is one token. An empty body throws
			// NoSuchElementException.
			return new JSONObject(s.useDelimiter("\\A").next()).getJSONArray("statuses");
		}
	}
}
