package com.tc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.yuanshi.km.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, stream, dialog and small UI helpers shared by the app.
 */
public class TCUtil {

	/**
	 * Log tag shared by every helper in this class.
	 */
	private static final String TAG = TCUtil.class.getSimpleName();

	/** The storage root, the same folder as YSApplication.getTouchChinaRootPath(). */
	public static String getTCPath() {
		// Ends with a separator, so callers can append a file name directly.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "TouchChina"
				+ File.separator;
	}

	public static boolean dirExists(String path) {
		// False both for a missing path and for a plain file.
		return new File(path).isDirectory();
	}

	public static boolean fileExists(String path) {
		// False for a directory.
		return new File(path).isFile();
	}

	public static void mkDir(String path) {
		// Creates missing parents too. The result is ignored, so an existing directory and a
		// failure both pass silently.
		new File(path).mkdirs();
	}

	public static void deleteFile(String path) {
		// The result is ignored, so a missing file is no error.
		new File(path).delete();
	}

	public static void deleteDir(String path) {
		deleteDir(new File(path));
	}

	/**
	 * Deletes children first, because File.delete removes only an empty directory. listFiles is
	 * null for a plain file, so this also deletes a single file.
	 */
	private static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}

	/** The whole file as UTF-8 text, or "" when it can't be read. */
	public static String file2String(String path) {
		byte[] bytes = file2Bytes(path);
		// A missing file and an empty file both give "".
		return bytes == null ? "" : new String(bytes, java.nio.charset.Charset.forName("UTF-8"));
	}

	/** The whole file, or null when it can't be read. */
	public static byte[] file2Bytes(String path) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// copy closes both the file stream and out.
			copy(new FileInputStream(path), out, true);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** Writes the stream over the file and closes the stream. */
	public static void inputStream2File(InputStream in, String path) {
		try {
			// Any existing content is replaced. A failure is only logged, so the caller cannot
			// tell a partial file from a complete one.
			copy(in, new FileOutputStream(path), true);
		} catch (IOException e) {
			Log.e(TAG, "inputStream2File " + path, e);
		}
	}

	/** Reads the stream as UTF-8 text and closes it; "" on error. */
	public static String inputStream2String(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out, true);
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "inputStream2String", e);
			return "";
		}
	}

	public static void cpFile(String src, String dst) {
		try {
			// A missing src surfaces as FileNotFoundException and is only logged.
			inputStream2File(new FileInputStream(src), dst);
		} catch (IOException e) {
			Log.e(TAG, "cpFile " + src, e);
		}
	}

	/** Extracts the zip into destDir (ending in "/"), skipping "__MACOSX" entries as CompanyActivity does. */
	public static boolean unzip(String zipPath, String destDir) {
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Matches anywhere in the name, so every entry under such a folder is skipped.
				if (entry.getName().contains("__MACOSX")) {
					continue;
				}
				// destDir is concatenated as is, so it must end with a separator.
				File file = new File(destDir + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// The parent is created here as well, because a file entry need not follow its
					// directory entry.
					file.getParentFile().mkdirs();
					// closeIn is false because the zip stream must stay open for the next entry.
					// Only the FileOutputStream is closed.
					copy(zip, new FileOutputStream(file), false);
				}
			}
			// A failure partway through returns false but leaves the entries already written.
			return true;
		} catch (IOException e) {
			Log.e(TAG, "unzip " + zipPath, e);
			return false;
		} finally {
			close(zip);
		}
	}

	/** Copies in to out and closes out; closes in too when closeIn. */
	private static void copy(InputStream in, OutputStream out, boolean closeIn) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// out is closed even when a read or write throws.
			close(out);
			if (closeIn) {
				close(in);
			}
		}
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// Close failures are logged and swallowed, so they never mask the copy's own
			// exception.
			Log.e(TAG, "close", e);
		}
	}

	public static int dp2px(Context context, int dp) {
		// Adding 0.5 rounds to the nearest pixel. 10 dp at density 1.5 gives 15.5 and then 16; at
		// density 2 it gives 20.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** An enabled provider that gives fixes of its own, or null when there is none. */
	public static String getBestProvider(LocationManager locationManager) {
		// enabledOnly is true. PASSIVE_PROVIDER only relays fixes requested by others, so it
		// counts as no provider.
		String provider = locationManager.getBestProvider(new Criteria(), true);
		return LocationManager.PASSIVE_PROVIDER.equals(provider) ? null : provider;
	}

	/**
	 * An action sheet at the bottom of the screen: the optional title, then one button per item
	 * whose tag is its Integer index. The last item is the cancel entry; the listener closes the
	 * dialog.
	 */
	public static Dialog getIOSDialog(Context context, String title, String[] items,
			View.OnClickListener listener) {
		LinearLayout sheet = createSheet(context, title);
		for (int i = 0; i < items.length; i++) {
			// Tags here are Integer, while getRecommendDialog uses String. A listener must cast to
			// match the dialog it serves.
			addSheetButton(sheet, items[i], Integer.valueOf(i), i == items.length - 1, listener);
		}
		return createSheetDialog(context, sheet);
	}

	/** The share sheet; the buttons are tagged "0".."5": email, SMS, Sina, Tencent, WeChat, WeChat moments. */
	public static Dialog getRecommendDialog(Context context, View.OnClickListener listener) {
		String[] items = { "邮件", "短信", "新浪微博", "腾讯微博", "微信好友", "微信朋友圈" };
		LinearLayout sheet = createSheet(context, "推荐给朋友");
		for (int i = 0; i < items.length; i++) {
			// The tags are Strings "0".."5". The cancel button added below has a null tag.
			addSheetButton(sheet, items[i], String.valueOf(i), false, listener);
		}
		// The dialog is built before the cancel button so the button's listener can capture it.
		// The sheet is already the content view, so the late button still shows.
		final Dialog dialog = createSheetDialog(context, sheet);
		addSheetButton(sheet, "取消", null, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	private static LinearLayout createSheet(Context context, String title) {
		LinearLayout sheet = new LinearLayout(context);
		sheet.setOrientation(LinearLayout.VERTICAL);
		sheet.setBackgroundResource(R.drawable.multi_choice_dialog_bg);
		int padding = dp2px(context, 10);
		// There is no top padding because every button carries its own top margin. The title adds
		// its own padding.
		sheet.setPadding(padding, 0, padding, padding);
		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setGravity(Gravity.CENTER);
			titleView.setTextColor(Color.DKGRAY);
			titleView.setPadding(0, padding, 0, 0);
			sheet.addView(titleView);
		}
		return sheet;
	}

	private static void addSheetButton(LinearLayout sheet, String text, Object tag, boolean cancel,
			View.OnClickListener listener) {
		Context context = sheet.getContext();
		TextView button = new TextView(context);
		button.setText(text);
		button.setTag(tag);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(18.0f);
		button.setTextColor(cancel ? Color.WHITE : Color.BLACK);
		button.setBackgroundResource(cancel ? R.drawable.multi_choice_dialog_button_cancel_bg
				: R.drawable.multi_choice_dialog_button_bg);
		int padding = dp2px(context, 10);
		button.setPadding(0, padding, 0, padding);
		button.setOnClickListener(listener);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = padding;
		sheet.addView(button, params);
	}

	private static Dialog createSheetDialog(Context context, View sheet) {
		Dialog dialog = new Dialog(context, R.style.multi_choice_dialog);
		dialog.setContentView(sheet);
		Window window = dialog.getWindow();
		// The sheet hangs at the bottom and spans the full width.
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	/** A dialog that fills the screen with content. */
	public static Dialog getFullScreenDialog(Context context, View content, boolean cancelable) {
		Dialog dialog = new Dialog(context, R.style.tt_dialog);
		dialog.setContentView(content);
		dialog.setCancelable(cancelable);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	/** Shows the picture full screen (the error picture when it is null); a tap closes it. */
	public static Dialog getFullScreenPicDialog(Context context, Bitmap bitmap) {
		ImageView image = new ImageView(context);
		image.setBackgroundColor(Color.BLACK);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.comment_image_error);
			// CENTER shows the error picture at its own size instead of stretching it.
			image.setScaleType(ImageView.ScaleType.CENTER);
		}
		final Dialog dialog = getFullScreenDialog(context, image, true);
		// A tap outside the picture closes the dialog too.
		dialog.setCanceledOnTouchOutside(true);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/** The view drawn into a new bitmap, or null when it has no size yet or memory runs out. */
	public static Bitmap takeViewShot(View view) {
		// Before the first layout the size is 0, and createBitmap throws on a zero width or
		// height.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		try {
			// ARGB_8888 takes 4 bytes a pixel, so a 720x1280 view needs about 3.7 MB.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			return bitmap;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "takeViewShot", e);
			return null;
		}
	}

	/** JPEG bytes, small enough for a share thumbnail; null for no bitmap. */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 80 with no resizing, so the output size still follows the bitmap's dimensions.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/**
	  * 替换图片
	  */
	public static SpannableString txtToImg(Context context, float zoom, String[] imageSpans, String content)
	{
		// content must be non-null. Each imageSpans entry is searched with contains, not compared
		// whole.
		SpannableString ss = new SpannableString(content);
		int starts = 0;
		int end = 0;
		while (true)
		{
			starts = content.indexOf("[", starts);
			if (starts == -1)
			{
				break;
			}
			// Each "[" is paired with the next "]" after it.
			end = content.indexOf("]", starts);
			if (end == -1)
			{
				break;
			}
			String drawableName = "";
			// The phrase includes both brackets. With "[smile]" at index 4 and "]" at 10, phrase
			// is content.substring(4, 11).
			String phrase = content.substring(starts, end + 1);
			// A phrase found in no entry leaves drawableName empty and stays text. Where entries
			// overlap, the last matching index wins. Index i maps to tt_expression_(i+1).
			for (int i = 0; i < imageSpans.length; i++)
			{
				if (imageSpans[i].contains(phrase))
				{
					drawableName = "tt_expression_" + (i + 1);
				}
			}
			int drawableResId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
			if (drawableResId != 0)
			{
				Drawable drawable = context.getResources().getDrawable(drawableResId);
				// zoom scales the intrinsic size. With a 40x40 drawable and the default 0.6, the
				// bounds are 24x24.
				drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * zoom), (int) (drawable.getIntrinsicHeight()*zoom));
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				// The span covers the phrase with its brackets. The search moves on one character
				// at a time, so "[a[b]" tries both "[a[b]" and "[b]" and can give overlapping
				// spans.
				ss.setSpan(span, starts, phrase.length() + starts, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The search goes on from the next character. A "[" with no "]" after it ends the loop.
			starts = starts + 1;
		}
		
		return ss;
	}

	public static void hideSoftKeyBroad(Context context, EditText editText) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				editText.getWindowToken(), 0);
	}

	public static void showSoftKeyBroad(Context context, EditText editText) {
		// Focus comes first because showSoftInput acts on the focused view.
		editText.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText,
				InputMethodManager.SHOW_IMPLICIT);
	}

	/** "restaurant" gives "Restaurant". */
	public static String firstLetter2UpperCase(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		// toUpperCase uses the default locale.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/** An e-mail with the file attached when it exists. */
	public static void sendEmail(Context context, String subject, String text, String attachPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setType("text/plain");
		File file = attachPath == null ? null : new File(attachPath);
		if (file != null && file.exists()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			// Once a file is attached, the type becomes image/jpeg whatever the file holds.
			intent.setType("image/jpeg");
		}
		context.startActivity(intent);
	}

	/** Opens the SMS composer with the text. */
	public static void sendSMS(Context context, String subject, String text) {
		// "smsto:" has no number, so the user picks the recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}
}
