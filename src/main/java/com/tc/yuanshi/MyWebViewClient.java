package com.tc.yuanshi;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tc.yuanshi.km.R;

public class MyWebViewClient extends WebViewClient {

	private final ImageDownloader imageDownloader = new ImageDownloader();
	private Activity activity;
	private ImageDownloader.ImageDownloaderListener downloaderListener = new ImageDownloader.ImageDownloaderListener() {

		@Override
		public void onProgress(int progress, long size) {

		}

		@Override
		public void onResult(final String url, final Bitmap bm) {
			// Only the most recently requested URL is acted on, so a late result for an earlier
			// tap leaves the current dialog's views alone.
			if (url.equals(downloading_big_image_url)) {
				bigImageProgress.setVisibility(View.GONE);
				if (bm == null) {
					// On a failed download the error drawable replaces the picture; a successful
					// result changes nothing here beyond hiding the progress bar.
					bigImage.setImageResource(R.drawable.comment_image_error);
				}
			}
		}
	};
	private final View.OnClickListener bigImageOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The null check makes a second tap after the dialog is gone do nothing.
			if (bigImageDialog != null) {
				bigImageDialog.cancel();
				bigImageDialog = null;
			}
		}
	};
	private ImageView bigImage;
	private Dialog bigImageDialog;
	private FrameLayout bigImageLayout;
	private ProgressBar bigImageProgress;

	private int screen_width;
	private int screen_height;

	/**
	 * Set on each image tap and compared in onResult to tell the current download from older ones.
	 */
	private String downloading_big_image_url = "";
	private final DialogInterface.OnDismissListener bigImageCancelListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			// Posted, so it may come after a newer dialog has taken the field; that one stays.
			if (bigImageDialog == dialog) {
				bigImageDialog.cancel();
				bigImageDialog = null;
			}
			// The downloader cache is cleared on every dismissal, including that of a dialog
			// already replaced by a newer one.
			imageDownloader.clearCache();
		}
	};

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		handler.cancel(); // Refuse pages with SSL certificate errors
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean flag;
		if (url.startsWith("image://")) {
			downloading_big_image_url = url.substring("image://".length());
			showBigImageDialog(downloading_big_image_url);
			flag = true;
		} else
			flag = super.shouldOverrideUrlLoading(view, url);
		return flag;
	}

	public MyWebViewClient(Activity activity) {
		this.activity = activity;
		final YSApplication app = ((YSApplication) activity.getApplication());
		imageDownloader.setCacheRoot(app.getYSRootPath());
		imageDownloader.setImageDownloaderListener(downloaderListener);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		// Bitmaps are scaled to at most the screen size measured above, which showBigImageDialog
		// also uses for the window.
		imageDownloader.setBitmapSize(screen_width, screen_height);
	}

	public void showBigImageDialog(String url) {
		// Cancelling triggers the old dialog's dismiss listener; since it runs later, the field
		// may already hold the new dialog.
		if (bigImageDialog != null) {
			bigImageDialog.cancel();
			bigImageDialog = null;
		}
		bigImageDialog = new Dialog(activity, R.style.tt_dialog);

		FrameLayout v = (FrameLayout) LayoutInflater.from(
				activity.getApplicationContext()).inflate(
				R.layout.big_image_layout, null);
		bigImageLayout = (FrameLayout) v.findViewById(R.id.big_image_layout);
		bigImageLayout.setOnClickListener(bigImageOnclickListener);
		bigImage = (ImageView) v.findViewById(R.id.big_image);
		bigImageProgress = (ProgressBar) v
				.findViewById(R.id.big_image_progress);
		// Stays visible until onResult reports this URL.
		bigImageProgress.setVisibility(View.VISIBLE);

		bigImageDialog.setContentView(v, new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
		bigImageDialog.setCanceledOnTouchOutside(true);
		// The window is forced to the full screen pixel size taken in the constructor.
		WindowManager.LayoutParams lp = bigImageDialog.getWindow().getAttributes();
		lp.width = screen_width;
		lp.height = screen_height;
		bigImageDialog.getWindow().setAttributes(lp);
		bigImageDialog.onWindowAttributesChanged(lp);
		bigImageDialog.setOnDismissListener(bigImageCancelListener);
		bigImageDialog.show();

		if (!imageDownloader.download(url, bigImage)) {

		}
	}
}
