package com.tc.yuanshi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.device.Device;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.km.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tc.device.DeviceRunner;
import org.robolectric.shadows.ShadowDialog;

/** J26: the More tab's about screen and its pages in HtmlActivity. */
@RunWith(DeviceRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsTheVersionAndOpensEachPageInHtmlActivity() {
		Device device = Device.boot();
		device.home();
		device.tap(row(device.tab(4), "about:"));
		AboutActivity about = device.waitFor(AboutActivity.class, 5000);
		assertEquals("版本 " + ((YSApplication) about.getApplication()).app_ver_name,
				((TextView) about.findViewById(R.id.version_name)).getText().toString());
		device.tap(row(about, "使用帮助SPLIT"));
		HtmlActivity html = device.waitFor(HtmlActivity.class, 5000);
		assertEquals("使用帮助", html.getIntent().getStringExtra("title"));
		WebView web = (WebView) html.findViewById(R.id.webview);
		assertEquals("https://www.share-home.example/help.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void aPageShowsProgressRefusesSslErrorsAndOpensPicturesInADialog() throws Exception {
		Device device = Device.boot();
		HtmlActivity html = device.start(HtmlActivity.class,
				new Intent().putExtra("title", "官方网站").putExtra("url", "https://www.share-home.example/"));
		// Lets the activity finish setting up its WebView before its clients are read from the
		// shadow.
		device.run(100);
		WebView web = (WebView) html.findViewById(R.id.webview);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// At 10 the progress dialog shows and at 60 it is gone, so it closes somewhere above 10
		// and at or below 60.
		chrome.onProgressChanged(web, 10);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		chrome.onProgressChanged(web, 60);
		assertFalse(progress.isShowing());

		WebViewClient client = shadowOf(web).getWebViewClient();
		StringBuilder answer = new StringBuilder();
		// A recording handler: whichever of proceed or cancel the client calls is appended, so the
		// text "cancel" means cancel ran once and proceed never ran.
		client.onReceivedSslError(web, new SslErrorHandler() {
			public void proceed() {
				answer.append("proceed");
			}

			public void cancel() {
				answer.append("cancel");
			}
		}, null);
		assertEquals("cancel", answer.toString());
		assertFalse(client.shouldOverrideUrlLoading(web, "https://www.share-home.example/help.html"));

		File picture = new File(html.getCacheDir(), "picture.png");
		// A real 40 by 30 PNG is written to the cache so the dialog can decode it and the width
		// check below reads 40.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(client.shouldOverrideUrlLoading(web, "image://file://" + picture));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View spinner = dialog.findViewById(R.id.big_image_progress);
		// The spinner turning GONE marks the end of loading, for the present file and the missing
		// one alike.
		assertTrue(device.waitFor(() -> spinner.getVisibility() == View.GONE, 5000));
		assertEquals(40, ((ImageView) dialog.findViewById(R.id.big_image)).getDrawable().getIntrinsicWidth());
		device.tap(dialog.findViewById(R.id.big_image_layout));
		assertFalse(dialog.isShowing());

		// a picture that can't be had shows the error picture
		assertTrue(client.shouldOverrideUrlLoading(web, "image://file://" + new File(html.getCacheDir(), "none.png")));
		Dialog failed = ShadowDialog.getLatestDialog();
		View failedSpinner = failed.findViewById(R.id.big_image_progress);
		assertTrue(device.waitFor(() -> failedSpinner.getVisibility() == View.GONE, 5000));
		assertEquals(R.drawable.comment_image_error,
				shadowOf(((ImageView) failed.findViewById(R.id.big_image)).getDrawable()).getCreatedFromResId());
	}

	/** The row of a More-style list whose tag starts so. */
	static View row(Activity activity, String tag) {
		// Scans the direct children in order and returns the first whose tag, as text, starts with
		// the prefix; a null tag becomes "null", and no match fails the test.
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.parent_conainer);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (String.valueOf(rows.getChildAt(i).getTag()).startsWith(tag)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + tag);
	}
}
