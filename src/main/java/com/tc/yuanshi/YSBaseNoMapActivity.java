/*
 * Base activity that the app's non-map screens extend. In onCreate it fills shared fields on the
 * YSApplication the first time they are needed (screen size, version, app name, type lookup maps),
 * creates the storage folders, and reads the screen title and default city. Its setContentView
 * overrides call the subclass's initActionBar once the layout is in place and then apply the
 * title, so the action-bar helpers only work after a layout containing those bar views has been
 * set. It also offers a reusable custom toast, a bottom multi-choice dialog, a managed progress
 * dialog, and analytics sessions opened in onStart and closed in onStop.
 */
package com.tc.yuanshi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.km.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class YSBaseNoMapActivity extends Activity {
	
	public static final int ACTIVITY_DIALOG_ID = 10000;
	
	public static final String KEY_TITLE = "title";
	
	/**
	 * Sentinel passed instead of a resource id to mean "leave this part out"; the action-bar
	 * helpers compare against it before touching a view.
	 */
	protected static final int NO_RES_ID = -7;
	
	/**
	 * Built on the first showMyToast call and kept afterwards, so every later call reuses one
	 * Toast object and only swaps its view.
	 */
	private Toast myToast;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each period in which the screen is visible counts
		// as one analytics session.
		TCFlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TCFlurryAgent.onEndSession(this);
	}
	
	/**
	 * Inflates a fresh icon-and-text layout on each call. The shared toast is created once from
	 * the application context, centred with an offset of 12 and 40 pixels and set to long
	 * duration, and it takes the new view before show.
	 */
	public void showMyToast(int icon_id, int text_res_id) {
		View layout = getLayoutInflater().inflate(R.layout.my_toast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.icon);
		image.setImageResource(icon_id);
		TextView title = (TextView) layout.findViewById(R.id.text);
		title.setText(text_res_id);
		if (myToast == null) {
			myToast = new Toast(applicationContext);
			myToast.setGravity(Gravity.CENTER, 12, 40);
			myToast.setDuration(Toast.LENGTH_LONG);
			myToast.setView(layout);
		}
		myToast.setView(layout);
		myToast.show();
	}
	
	/**
	 * Same as the resource-id overload, but it shows literal text.
	 */
	public void showMyToast(int icon_id, String text) {
		View layout = getLayoutInflater().inflate(R.layout.my_toast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.icon);
		image.setImageResource(icon_id);
		TextView title = (TextView) layout.findViewById(R.id.text);
		title.setText(text);
		if (myToast == null) {
			myToast = new Toast(applicationContext);
			myToast.setGravity(Gravity.CENTER, 12, 40);
			myToast.setDuration(Toast.LENGTH_LONG);
			myToast.setView(layout);
		}
		myToast.setView(layout);
		myToast.show();
	}
	
	/**
	 * src must be non-null and non-empty because the first character is taken with substring; for
	 * example "hotel" gives "Hotel".
	 */
	public String firstCharUpperCase(String src) {
		/* turns a type key into a capitalised name; "rest" becomes "Restaurant" */
		if (src.equals("rest")) {
			src = "restaurant";
		}
		return src.substring(0, 1).toUpperCase() + src.substring(1);
	}
	
	/**
	 * Builds a bottom-anchored dialog with one button per entry plus a trailing cancel button;
	 * ysApplication.screen_width must already be set (onCreate does this), since it sizes every
	 * button.
	 */
	public Dialog createMultiChoiceButtonDialog(String[] button_text_array,
			OnClickListener button_listener) {
		final Dialog dialog = new Dialog(this, R.style.multi_choice_dialog);
		WindowManager.LayoutParams layout_params = dialog.getWindow().getAttributes();
		layout_params.gravity = Gravity.BOTTOM;
		LinearLayout button_container = new LinearLayout(applicationContext);
		button_container.setLayoutParams(layout_params);
		button_container.setBackgroundResource(R.drawable.multi_choice_dialog_bg);
		button_container.setOrientation(LinearLayout.VERTICAL);
		// Runs one time more than there are entries; the extra pass builds the cancel button.
		for (int i = 0; i < button_text_array.length + 1; ++i) {
			TextView button = new TextView(applicationContext);
			button.setGravity(Gravity.CENTER);
			button.setTextColor(getResources().getColor(android.R.color.black));
			button.setTextSize(18.0f);
			// Each button is 20 pixels narrower than the screen, which matches its 10-pixel left
			// and right margins.
			LinearLayout.LayoutParams button_params =
					new LinearLayout.LayoutParams(ysApplication.screen_width - 20, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
			button_params.gravity = Gravity.CENTER_HORIZONTAL;
			//normal button
			if (i < button_text_array.length) {
				button_params.setMargins(10, 10, 10, 0);
				String title = button_text_array[i];
				// An entry written as "tag:label" shows the label and carries the tag; for example
				// "call:Call us" shows "Call us" with tag "call". The shared listener can call
				// v.getTag() to tell the buttons apart, and an entry without a colon uses its text
				// as both label and tag.
				if (title.contains(":")) {
					button.setText(title.split(":")[1]);
					button.setTag(title.split(":")[0]);
				} else {
					button.setText(title);
					button.setTag(title);
				}
				button.setBackgroundResource(R.drawable.multi_choice_dialog_button_bg);
				button.setOnClickListener(button_listener);
			} else { //cancel button
				button_params.setMargins(10, 10, 10, 10);
				button.setText(android.R.string.cancel);
				button.setTextColor(getResources().getColor(android.R.color.white));
				button.setBackgroundResource(R.drawable.multi_choice_dialog_button_cancel_bg);
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancel closes the dialog itself and never reaches button_listener.
						dialog.cancel();
					}
				});
			}
			button_container.addView(button, button_params);
		}	
		dialog.onWindowAttributesChanged(layout_params);
		dialog.setContentView(button_container);
		return dialog;
	}
	
	public String city_id;

	/**
	 * Unlike the String overload, this does not check for a missing title view.
	 */
	public void setTitleText(int id) {
		((TextView)findViewById(R.id.ys_action_bar_title)).setText(id);
	}
	
	/**
	 * Always shows the main left button. With no function image, only the divider after the main
	 * button is shown; otherwise the function button is set up, given an 8dp-padded background if
	 * one is supplied, and followed by its own divider.
	 */
	protected void setLeftAction(int leftImgResId,
			OnClickListener leftOnClickListener, int leftFuncImgResId,
			int leftFuncBgResId, OnClickListener leftFuncClickListener) {
		ImageView ys_action_bar_left_btn = (ImageView) findViewById(R.id.ys_action_bar_left_btn);
		ys_action_bar_left_btn.setImageResource(leftImgResId);
		ys_action_bar_left_btn.setOnClickListener(leftOnClickListener);
		ys_action_bar_left_btn.setVisibility(View.VISIBLE);
		if (NO_RES_ID == leftFuncImgResId) {
			findViewById(R.id.ys_action_bar_left_btn_divider).setVisibility(View.VISIBLE);
		} else {
			ImageView ys_action_bar_left_function_btn = (ImageView) findViewById(R.id.ys_action_bar_left_function_btn);
			ys_action_bar_left_function_btn.setImageResource(leftFuncImgResId);
			ys_action_bar_left_function_btn.setOnClickListener(leftFuncClickListener);
			if (NO_RES_ID == leftFuncBgResId) {
				findViewById(R.id.ys_action_bar_left_btn_divider).setVisibility(View.VISIBLE);
			} else {
				ys_action_bar_left_function_btn.setBackgroundResource(leftFuncBgResId);
				int padding = TCUtil.dp2px(getApplicationContext(), 8);
				ys_action_bar_left_function_btn.setPadding(padding, padding, padding, padding);
			}
			ys_action_bar_left_function_btn.setVisibility(View.VISIBLE);
			findViewById(R.id.ys_action_bar_left_function_btn_divider).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Turns the left side into a plain back arrow that routes through onBackPressed, so subclass
	 * back handling still applies.
	 */
	protected void setLeftJustBack() {
		setLeftAction(R.drawable.ys_action_bar_arrow_left_normal, 
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				},
				NO_RES_ID,
				NO_RES_ID,
				null);
	}
	
	/**
	 * The main right button is always shown, and its background and 8dp padding are used only when
	 * rightBgResId is not NO_RES_ID. The right function button is touched only when a function
	 * image is given.
	 */
	protected void setRightAction(int rightImgResId,
			int rightBgResId, OnClickListener rightOnClickListener, 
			int rightFuncImgResId, int rightFuncBgResId,
			OnClickListener rightFuncOnClickListener) {
		ImageView ys_action_bar_right_btn = (ImageView) findViewById(R.id.ys_action_bar_right_btn);
		ys_action_bar_right_btn.setImageResource(rightImgResId);
		ys_action_bar_right_btn.setOnClickListener(rightOnClickListener);
		if (NO_RES_ID == rightBgResId) {
			findViewById(R.id.ys_action_bar_right_btn_divider).setVisibility(View.VISIBLE);
		} else {
			ys_action_bar_right_btn.setBackgroundResource(rightBgResId);
			int padding = TCUtil.dp2px(getApplicationContext(), 8);
			ys_action_bar_right_btn.setPadding(padding, padding, padding, padding);
		}
		ys_action_bar_right_btn.setVisibility(View.VISIBLE);
		if (NO_RES_ID != rightFuncImgResId) {
			ImageView ys_action_bar_right_function_btn = (ImageView) findViewById(R.id.ys_action_bar_right_function_btn);
			ys_action_bar_right_function_btn.setImageResource(rightFuncImgResId);
			ys_action_bar_right_function_btn.setOnClickListener(rightFuncOnClickListener);
			if (NO_RES_ID == rightFuncBgResId) {
				findViewById(R.id.ys_action_bar_right_function_btn_divider).setVisibility(View.VISIBLE);
			} else {
				ys_action_bar_right_function_btn.setBackgroundResource(rightFuncBgResId);
				int padding = TCUtil.dp2px(getApplicationContext(), 8);
				ys_action_bar_right_function_btn.setPadding(padding, padding, padding, padding);
			}
			ys_action_bar_right_function_btn.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTitleText(String text) {
		TextView title_text = (TextView) findViewById(R.id.ys_action_bar_title);
		// Null-checked so that layouts without the action bar can still call this.
		if (title_text != null) {
			title_text.setText(text);
		}
	}
	
	/**
	 * Called from both setContentView overrides right after the layout is inflated, so subclasses
	 * can look up the bar views here.
	 */
	protected abstract void initActionBar();
	
	/*是否连接网络*/  
	public boolean isNetAvailable(){  
	    ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
	    NetworkInfo ni = cm.getActiveNetworkInfo();  
	    // getActiveNetworkInfo returns null when no network is active, which yields false.
	    return ni != null && ni.isAvailable();  
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The order matters: initActionBar needs the inflated views, and the title comes from
		// onCreate, so super.onCreate must have run first.
		initActionBar();
		setTitleText(title);
	}
	
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initActionBar();
		setTitleText(title);
	}
	
	@Override
	protected void onResume() {
		// Re-read on every resume so that a default-city change made on another screen takes
		// effect when this one returns.
		city_id = CityDownloadUtil.getDefaultCityId(applicationContext);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	public Context applicationContext;
	
	public YSApplication ysApplication;

	public String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = getApplicationContext();
		ysApplication = (YSApplication) getApplication();
		// Screen metrics are measured only while both stored dimensions are still zero, so the
		// first activity created fills them for all the others.
		if (0 == ysApplication.screen_height && 0 == ysApplication.screen_width) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ysApplication.screen_width = dm.widthPixels;
			ysApplication.screen_height = dm.heightPixels;
			ysApplication.density = dm.density;
		}
		String packageName = getPackageName();
		// Version data is fetched only once; if the package lookup fails, the fields stay unset
		// and the next onCreate tries again.
		if (null == ysApplication.app_ver_name && 0 == ysApplication.app_ver_code) {
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
				if (null != pi) {
					ysApplication.app_ver_code = pi.versionCode;
					ysApplication.app_ver_name = pi.versionName;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		// The app name is looked up by resource name and cached on the application.
		if (null == ysApplication.app_name) {
			int resId = getResources().getIdentifier("app_name", "string", packageName);
			ysApplication.app_name = getString(resId);
		}
		if (ysApplication.ys_items_type_map == null) {
			ysApplication.ys_items_type_map = new HashMap<Integer, String>();
			int resId = getResources().getIdentifier("item_type_array", "array", packageName);
			String entries[] = getResources().getStringArray(resId);
			// Every entry must have the form "number:name"; for example "3:rest" maps 3 to "rest".
			// A non-numeric id throws NumberFormatException, and an entry without a colon throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; ++i) {
				String typeid_type[] = entries[i].split(":");
				ysApplication.ys_items_type_map.put(Integer.parseInt(typeid_type[0]), 
												typeid_type[1]);
			}
		}
		if (ysApplication.ys_type_name_map == null) {
			ysApplication.ys_type_name_map = new HashMap<String, String>();
			int resId = getResources().getIdentifier("ys_type_name_array", "array", packageName);
			String entries[] = getResources().getStringArray(resId);
			for (int i = 0; i < entries.length; ++i) {
				// Same "key:value" format as above, but here the key stays a String.
				String typeid_type[] = entries[i].split(":");
				ysApplication.ys_type_name_map.put(typeid_type[0], 
						typeid_type[1]);
			}
		}
		
		//*************初始化目录
		String tc_root_path = ysApplication.getTouchChinaRootPath();
		// A null root path is treated as storage being unavailable: no folders are made, and the
		// user gets a toast instead.
		if (tc_root_path != null) {
			File tcRoot = new File(tc_root_path);
			if (!tcRoot.exists()) {
				tcRoot.mkdirs();
			}
			// An empty .nomedia file tells the Android media scanner to skip this tree, so cached
			// images do not show up in the gallery; a failure to create it is ignored.
			File nomedia = new File(tcRoot, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					//eat it
				}
			}
			String ysRootPath = ysApplication.getYSRootPath();
			File ysRoot = new File(ysRootPath);
			if (!ysRoot.exists()) {
				ysRoot.mkdirs();
			}
		} else {
			Toast.makeText(applicationContext, R.string.media_unmounted, Toast.LENGTH_LONG).show();
		}
		
		// Read before setContentView is normally called, because the setContentView overrides
		// apply this title.
		title = getIntent().getStringExtra(KEY_TITLE);
		city_id = CityDownloadUtil.getDefaultCityId(applicationContext);
	}
	
	public String getCityRootPath() {
		// No separator is inserted between the YS root and city_id; for example root R and city 12
		// give R + "12" + separator.
		return ysApplication.getYSRootPath() + city_id + File.separator;
	}
	
	public void titleLeftClick(View v) {
		finish();
	}
	
	public void titleRightClick(View v) {
		
	}
	
	private static final int PROGRESS_DIALOG_ID = 100; 
	
	public void showProgress() {
		showDialog(PROGRESS_DIALOG_ID);
	}
	
	public void dismissProgress() {
		// Must follow showProgress, since it dismisses the managed dialog with the same id.
		dismissDialog(PROGRESS_DIALOG_ID);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == PROGRESS_DIALOG_ID) {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			// The progress dialog can be cancelled with back; any other id falls through to
			// Activity's default handling.
			pd.setCancelable(true);
			pd.setMessage(getString(R.string.progress_bar_text));
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
