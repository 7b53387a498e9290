/*
 * Abstract base for the app's activities. onCreate fills shared values on the YSApplication object
 * once per process: screen size, version, app name and five lookup maps, each guarded by a zero or
 * null check. It also creates the storage directories, reads the title extra and default city, and
 * registers a receiver that shows or dismisses the follow dialog. The setContentView overrides
 * call the subclass's initActionBar and then write title into the action bar, so super.onCreate
 * must run before a subclass sets its layout. Dialogs go through the managed-dialog ids, and the
 * alert is rebuilt from a Bundle on each show.
 */
package com.tc.yuanshi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.km.R;
import com.tc.yuanshi.record.RecordUtil;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class YSBaseActivity 
	extends Activity 
{
	
	/**
	 * Set in onCreate and used to build the toast and the multi-choice dialog views, so it is null
	 * until onCreate has run.
	 */
	public Context applicationContext;
	public YSApplication ysApplication;
	/**
	 * One toast shared by both showMyToast overloads, so a new message replaces the one on screen
	 * instead of queueing behind it; onPause clears it.
	 */
	private Toast myToast;
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Opens an analytics session per start, keyed by the id in string resources; onStop closes
		// it, so the two calls stay paired.
		TCFlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		TCFlurryAgent.onEndSession(this);
	}
	
	public boolean isNetAvailable() 
	{
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return ni != null && ni.isAvailable();
    }
	
	public boolean emailAvailable(String emailString) 
	{
        boolean isAvail = false;
        // An empty string returns false without running the regex; a null argument is not allowed
        // because length() is called on it.
        if (emailString.length() > 0) 
        {
            isAvail = emailString.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        }
        return isAvail;
    }
	
	public Dialog createMultiChoiceButtonDialog(String[] button_text_array, View.OnClickListener button_listener)
	{
		// Builds a bottom-anchored dialog with one text button per entry plus a final cancel
		// button. Item clicks go to button_listener, which receives the clicked view and reads its
		// tag; only the cancel button closes the dialog here.
		final Dialog dialog = new Dialog(this, R.style.multi_choice_dialog);
		WindowManager.LayoutParams layout_params = dialog.getWindow().getAttributes();
		layout_params.gravity = Gravity.BOTTOM;
		
		LinearLayout button_container = new LinearLayout(applicationContext);
		button_container.setLayoutParams(layout_params);
		button_container.setBackgroundResource(R.drawable.multi_choice_dialog_bg);
		button_container.setOrientation(LinearLayout.VERTICAL);
		
		// Runs length + 1 times; the extra last pass builds the cancel button.
		for(int i = 0; i < button_text_array.length + 1; i++)
		{
			TextView button = new TextView(applicationContext);
			button.setGravity(Gravity.CENTER);
			button.setTextColor(getResources().getColor(android.R.color.black));
			button.setTextSize(18.0f);
			
			LinearLayout.LayoutParams button_params = 
				new LinearLayout.LayoutParams(ysApplication.screen_width - 20, LinearLayout.LayoutParams.WRAP_CONTENT);
			button_params.gravity = Gravity.CENTER_HORIZONTAL;
			
			if(i < button_text_array.length)
			{
				button_params.setMargins(10, 10, 10, 0);
				String title = button_text_array[i];
				// An entry "key:label" shows the label and tags the key, so "del:Delete" shows
				// "Delete" with tag "del". With more colons, as in "a:b:c", only "b" is shown, "a"
				// is the tag and the rest is dropped.
				if(title.contains(":"))
				{
					button.setText(title.split(":")[1]);
					button.setTag(title.split(":")[0]);
				}
				else
				{
					button.setText(title);
					button.setTag(title);
				}
				button.setBackgroundResource(R.drawable.multi_choice_dialog_button_bg);
				button.setOnClickListener(button_listener);
			}
			else
			{
				// The cancel button alone gets a bottom margin, which leaves space under the last
				// button.
				button_params.setMargins(10, 10, 10, 10);
				button.setText(android.R.string.cancel);
				button.setTextColor(getResources().getColor(android.R.color.white));
				button.setBackgroundResource(R.drawable.multi_choice_dialog_button_cancel_bg);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.cancel();
					}
				});
			}
			
			button_container.addView(button, button_params);
		}
		
		// Reapplies the attributes so the bottom gravity set above takes effect on the window.
		dialog.onWindowAttributesChanged(layout_params);
		dialog.setContentView(button_container);
		return dialog;
	}
	
	public void showMyToast(int iconResourceId, int textResourceId)
	{
		// A fresh layout is inflated on every call, while the Toast itself is created only once
		// and then reused.
		View layout = this.getLayoutInflater().inflate(R.layout.my_toast, null);
		
		ImageView image = (ImageView) layout.findViewById(R.id.icon);
		image.setImageResource(iconResourceId);
		
		TextView title = (TextView) layout.findViewById(R.id.text);
		title.setText(textResourceId);
		
		if (myToast == null)
		{
			myToast = new Toast(applicationContext);
			// Centered with a 12/40 pixel offset and long duration; these are set only when the
			// toast is first created.
			myToast.setGravity(Gravity.CENTER, 12, 40);
			myToast.setDuration(Toast.LENGTH_LONG);
			myToast.setView(layout);
		}
		// A reused toast still holds the previous call's layout, so the new view must be set on
		// every call.
		myToast.setView(layout);
		myToast.show();
	}
	
	public void showMyToast(int iconResourceId, String text)
	{
		// Same flow as the resource-id overload, with literal text.
		View layout = this.getLayoutInflater().inflate(R.layout.my_toast, null);
		
		ImageView image = (ImageView) layout.findViewById(R.id.icon);
		image.setImageResource(iconResourceId);
		
		TextView title = (TextView) layout.findViewById(R.id.text);
		title.setText(text);
		
		if (myToast == null)
		{
			myToast = new Toast(applicationContext);
			myToast.setGravity(Gravity.CENTER, 12, 40);
			myToast.setDuration(Toast.LENGTH_LONG);
			myToast.setView(layout);
		}
		myToast.setView(layout);
		myToast.show();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		TCAgent.onPause(this);
		
		// Cancels and drops the toast so it does not linger over the next screen; a new one is
		// built on the next call.
		if(myToast != null)
		{
			myToast.cancel();
			myToast = null;
		}
	}
	
	/**
	 * Called from setContentView after the layout is inflated, so a subclass can find its action
	 * bar views with findViewById.
	 */
	protected abstract void initActionBar();
	
	/**
	  * 替换图片
	  */
	public SpannableString txtToImg(Context context, String[] imageSpans, String content, float zoom)
	{
		// Delegates with zoom moved to the second argument, which is the order TCUtil expects.
		return TCUtil.txtToImg(context, zoom, imageSpans, content);
	}
	
	public SpannableString txtToImg(Context context, String[] imageSpans, String content)
	{
		// Uses a default zoom of 0.6.
		return txtToImg(context, imageSpans, content, 0.6F);
	}
	
	/**
	 * Sentinel passed instead of a resource id to tell the action bar setters to skip an image or
	 * background.
	 */
	protected final static int NO_RES_ID = -7;
	
	protected void setLeftAction(
			int leftImgResId,
			View.OnClickListener leftOnClickListener,
			int leftFuncImgResId,
			int leftFuncBgResId,
			View.OnClickListener leftFuncClickListener)
	{
		// The main left button is always shown with the given image and listener.
		ImageView ys_action_bar_left_btn = (ImageView) findViewById(R.id.ys_action_bar_left_btn);
		ys_action_bar_left_btn.setImageResource(leftImgResId);
		ys_action_bar_left_btn.setOnClickListener(leftOnClickListener);
		ys_action_bar_left_btn.setVisibility(View.VISIBLE);
		
		// With no function button, only the divider after the left button is shown; the function
		// button and its divider keep their layout visibility.
		if(NO_RES_ID == leftFuncImgResId)
		{
			findViewById(R.id.ys_action_bar_left_btn_divider).setVisibility(View.VISIBLE);
		}
		else
		{
			ImageView ys_action_bar_left_function_btn = 
				(ImageView) findViewById(R.id.ys_action_bar_left_function_btn);
			ys_action_bar_left_function_btn.setImageResource(leftFuncImgResId);
			ys_action_bar_left_function_btn.setOnClickListener(leftFuncClickListener);
			// A function button without a background gets the left divider; one with a background
			// gets the background and 8dp of padding instead.
			if(NO_RES_ID == leftFuncBgResId)
			{
				findViewById(R.id.ys_action_bar_left_btn_divider).setVisibility(View.VISIBLE);
			}
			else
			{
				ys_action_bar_left_function_btn.setBackgroundResource(leftFuncBgResId);
				// The 8dp are converted to pixels so the icon sits inside its background at any
				// screen density.
				int padding = TCUtil.dp2px(getApplicationContext(), 8);
				ys_action_bar_left_function_btn.setPadding(padding, padding, padding, padding);
			}
			ys_action_bar_left_function_btn.setVisibility(View.VISIBLE);
			
			findViewById(R.id.ys_action_bar_left_function_btn_divider).setVisibility(View.VISIBLE);
		}
	}
	
	protected void setLeftJustBack()
	{
		// Back arrow that calls onBackPressed, with no function button.
		setLeftAction(
				R.drawable.ys_action_bar_arrow_left_normal,
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onBackPressed();
					}
				},
				NO_RES_ID, NO_RES_ID, null);
	}
	
	protected void setRightAction(
			int rightImgResId,
			int rightBgResId,
			View.OnClickListener rightOnClickListener,
			int rightFuncImgResId,
			int rightFuncBgResId,
			View.OnClickListener rightFuncOnClickListener)
	{
		ImageView ys_action_bar_right_btn = 
			(ImageView) findViewById(R.id.ys_action_bar_right_btn);
		ys_action_bar_right_btn.setImageResource(rightImgResId);
		ys_action_bar_right_btn.setOnClickListener(rightOnClickListener);
		// The right button is always shown. NO_RES_ID as background shows its divider; a real
		// background is applied with 8dp of padding instead.
		if(NO_RES_ID == rightBgResId)
		{
			findViewById(R.id.ys_action_bar_right_btn_divider).setVisibility(View.VISIBLE);
		}
		else
		{
			ys_action_bar_right_btn.setBackgroundResource(rightBgResId);
			int padding = TCUtil.dp2px(getApplicationContext(), 8);
			ys_action_bar_right_btn.setPadding(padding, padding, padding, padding);
		}
		ys_action_bar_right_btn.setVisibility(View.VISIBLE);
		
		// The right function button is set up only when a real image id is passed; otherwise its
		// views are left as the layout has them.
		if(NO_RES_ID != rightFuncImgResId)
		{
			ImageView ys_action_bar_right_function_btn = 
				(ImageView) findViewById(R.id.ys_action_bar_right_function_btn); 
			ys_action_bar_right_function_btn.setImageResource(rightFuncImgResId);
			ys_action_bar_right_function_btn.setOnClickListener(rightFuncOnClickListener);
			if(NO_RES_ID == rightFuncBgResId)
			{
				findViewById(R.id.ys_action_bar_right_function_btn_divider).setVisibility(View.VISIBLE);
			}
			else
			{
				ys_action_bar_right_function_btn.setBackgroundResource(rightFuncBgResId);
				int padding = TCUtil.dp2px(getApplicationContext(), 8);
				ys_action_bar_right_function_btn.setPadding(padding, padding, padding, padding);
			}
			ys_action_bar_right_function_btn.setVisibility(View.VISIBLE);
		}
	} 
	
	/**
	 * Intent extra read into title in onCreate and shown by setContentView.
	 */
	public final static String KEY_TITLE = "title";
	
	public String title;
	/**
	 * Looked up again from CityDownloadUtil on every onCreate.
	 */
	public String city_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState);
		
		applicationContext = this.getApplicationContext();
		ysApplication = (YSApplication)this.getApplication();
		
		//get device's screen's width and height
		if(ysApplication.screen_height == 0 && ysApplication.screen_width == 0)
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ysApplication.screen_width = dm.widthPixels;
			ysApplication.screen_height = dm.heightPixels;
			ysApplication.density = dm.density;
		}
		//record app_version_name & app_version_code
		String packageName = getPackageName();
		// Read only once. A NameNotFoundException is swallowed, which leaves the fields unset, so
		// the next onCreate tries again.
		if(ysApplication.app_ver_name == null && ysApplication.app_ver_code == 0)
		{
			PackageInfo pi;
			try
			{
				pi = getPackageManager().getPackageInfo(packageName, 0);
				if(pi != null)
				{
					ysApplication.app_ver_code = pi.versionCode;
					ysApplication.app_ver_name = pi.versionName;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{}
		}
		
		//get app_name
		if(ysApplication.app_name == null)
		{
			// The resource is looked up by name at runtime rather than through R.
			int resId = getResources().getIdentifier("app_name", "string", packageName);
			ysApplication.app_name = getString(resId);
		}
		
		//initialize application dictionaries
		if(ysApplication.ys_items_type_map == null)
		{
			ysApplication.ys_items_type_map = new HashMap<Integer, String>();
			// Each array entry is "id:name", so "12:abc" stores 12 -> "abc". A non-numeric id
			// throws NumberFormatException, an entry without a colon throws
			// ArrayIndexOutOfBoundsException, and a repeated id keeps the last name.
			int resId = getResources().getIdentifier("item_type_array", "array", packageName);
			String[] entries = getResources().getStringArray(resId);
			String[] typeid_type;
			for (int i = 0; i < entries.length; i++) 
			{
				typeid_type = entries[i].split(":");
				ysApplication.ys_items_type_map.put(Integer.parseInt(typeid_type[0]), typeid_type[1]);
			}
		}
		if(ysApplication.ys_items_type_id_map == null)
		{
			// Reverse direction from a second array: the name after the colon maps to the numeric
			// id before it.
			ysApplication.ys_items_type_id_map = new HashMap<String, Integer>();
			int resId = getResources().getIdentifier("item_type_array2", "array", packageName);
			String[] entries = getResources().getStringArray(resId);
			String[] typeid_type;
			for (int i = 0; i < entries.length; i++) 
			{
				typeid_type = entries[i].split(":");
				ysApplication.ys_items_type_id_map.put(typeid_type[1], Integer.parseInt(typeid_type[0]));
			}
		}
		if(ysApplication.ys_sql_table_item_type_map == null)
		{
			// Same "id:value" parsing into an id-to-string map.
			ysApplication.ys_sql_table_item_type_map = new HashMap<Integer, String>();
			int resId = getResources().getIdentifier("sql_table_item_type_array", "array", packageName);
			String[] entries = getResources().getStringArray(resId);
			String[] typeid_type;
			for (int i = 0; i < entries.length; i++) 
			{
				typeid_type = entries[i].split(":");
				ysApplication.ys_sql_table_item_type_map.put(Integer.parseInt(typeid_type[0]), typeid_type[1]);
			}
		}
		if(ysApplication.ys_type_name_map == null)
		{
			// Both sides are kept as strings; no number parsing happens here.
			ysApplication.ys_type_name_map = new HashMap<String, String>();
			int resId = getResources().getIdentifier("ys_type_name_array", "array", packageName);
			String[] entries = getResources().getStringArray(resId);
			String[] typeid_type;
			for (int i = 0; i < entries.length; i++) 
			{
				typeid_type = entries[i].split(":");
				ysApplication.ys_type_name_map.put(typeid_type[0], typeid_type[1]);
			}
		}
		if(ysApplication.traffic_name_type_map == null)
		{
			// Same string-to-string parsing as the map above, from its own array.
			ysApplication.traffic_name_type_map = new HashMap<String, String>();
			int resId = getResources().getIdentifier("traffic_name_type_array", "array", packageName);
			String[] entries = getResources().getStringArray(resId);
			String[] typeid_type;
			for (int i = 0; i < entries.length; i++) 
			{
				typeid_type = entries[i].split(":");
				ysApplication.traffic_name_type_map.put(typeid_type[0], typeid_type[1]);
			}
		}
		
		//mkdir
		String tcRootPath = ysApplication.getTouchChinaRootPath();
		// A null root path means storage is not available. The toast is shown and no directories
		// are created.
		if(tcRootPath != null)
		{
			File tcRoot = new File(tcRootPath);
			if(!tcRoot.exists())
			{
				tcRoot.mkdirs();
			}
			// An empty .nomedia file in the root keeps Android's media scanner from indexing the
			// files below it.
			File nomedia = new File(tcRoot, ".nomedia");
			if(!nomedia.exists())
			{
				try
				{
					nomedia.createNewFile();
				}
				catch (IOException e)
				{}
			}
			// The app's own root is created only when the shared root path exists.
			String ysRootPath = ysApplication.getYSRootPath();
			File ysRoot = new File(ysRootPath);
			if(!ysRoot.exists())
			{
				ysRoot.mkdirs();
			}
		}
		else
		{
			Toast.makeText(applicationContext, R.string.media_unmounted, Toast.LENGTH_LONG).show();
		}
		
		// Null when the extra is absent, which leaves the title view empty.
		title = getIntent().getStringExtra(KEY_TITLE);
		city_id = CityDownloadUtil.getDefaultCityId(applicationContext);
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired, or
		// unregisterReceiver throws or the receiver leaks.
		registerReceiver(showFollowTCBroadcastReceiver, new IntentFilter(EVENT_FOLLOW_TC_DIALOG));
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(showFollowTCBroadcastReceiver);
		
		super.onDestroy();
	}
	
	@Override
	public void setContentView(int layoutResID)
	{
		// The layout must be inflated before initActionBar and setTitleText look up its views.
		super.setContentView(layoutResID);
		initActionBar();
		setTitleText(title);
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		initActionBar();
		setTitleText(title);
	}

	public void setTitleText(int text)
	{
		// Unlike the String overload, there is no null check here, so the layout must contain the
		// title view.
		TextView title_text = (TextView) findViewById(R.id.ys_action_bar_title);
		title_text.setText(text);
	}
	
	public void setTitleText(String text)
	{
		TextView title_text = (TextView) findViewById(R.id.ys_action_bar_title);
		if(title_text != null)
		{
			title_text.setText(text);
		}
	}

	public void titleLeftClick(View v)
	{
		// Finishes the activity; titleRightClick does nothing unless a subclass overrides it.
		finish();
	}

	public void titleRightClick(View v)
	{
	}

	/**
	 * The base class uses 100 for progress, 101 for the alert and 1234 for the follow dialog. Any
	 * other id a subclass shows must differ from these, or the base onCreateDialog builds its own
	 * dialog.
	 */
	public final static int ACTIVITY_DIALOG_ID = 10000;
	
	public final static int MAIN_DIALOG_ID = 1000;
	
	public final static int BASE_DIALOG_ID = 100;
	
	private final static int PROGRESS_DIALOG_ID = BASE_DIALOG_ID;
	
	private final static int ALERT_DIALOG_ID = BASE_DIALOG_ID + 1;
	
	public final static String KEY_BUNDLE_MESSAGE = "message";
	
	public final static String KEY_BUNDLE_TITLE = "title";
	
	public void showAlertDialog(String title, String message)
	{
    	Bundle bundle = new Bundle();
    	bundle.putString(KEY_BUNDLE_TITLE, title);
    	bundle.putString(KEY_BUNDLE_MESSAGE, message);
    	// One closed by the back key is only dismissed and would be shown again as it was.
    	removeDialog(ALERT_DIALOG_ID);
    	// Managed dialogs are created once and cached. Removing the old one first forces
    	// onCreateDialog to run with the new bundle, so a second call shows the new title and
    	// message.
    	showDialog(ALERT_DIALOG_ID, bundle);
	}
	
	public void dismissAlertDialog()
	{
		// Removes rather than dismisses, so the next show rebuilds the dialog.
		removeDialog(ALERT_DIALOG_ID);
	}

	public void showProgress()
	{
		// Built once by onCreateDialog and cached. dismissProgress calls dismissDialog, which
		// throws IllegalArgumentException if this id was never shown.
		showDialog(PROGRESS_DIALOG_ID);
	}
	
	public void dismissProgress()
	{
		dismissDialog(PROGRESS_DIALOG_ID);
	}
	
	@Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
		Dialog dialog = null;
		
		// The progress dialog is cancelable and uses a fixed message. The alert omits its title or
		// message when empty. Every other id goes to super, which calls onCreateDialog(int), where
		// the follow dialog is built.
		if(id == PROGRESS_DIALOG_ID)
		{
			ProgressDialog progressDialog;
			dialog = new ProgressDialog(this);
			progressDialog = (ProgressDialog) dialog;
			progressDialog.setCancelable(true);
			String progressText = getString(R.string.progress_bar_text);
			progressDialog.setMessage(progressText);
        }
		else if(ALERT_DIALOG_ID == id)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			String title = args.getString(KEY_BUNDLE_TITLE);
			String message = args.getString(KEY_BUNDLE_MESSAGE);
			
			if(!TextUtils.isEmpty(title))
			{
				alertDialogBuilder.setTitle(title);
			}
			if(!TextUtils.isEmpty(message))
			{
				alertDialogBuilder.setMessage(message);
			}
			alertDialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog,int whichButton)
						{
							// Goes through dismissAlertDialog, so the alert is removed rather than
							// cached.
							dismissAlertDialog();
						}
					}
			);
			
			dialog = alertDialogBuilder.create();
		}
		else
		{
			dialog = super.onCreateDialog(id, args);
		}
		
		return dialog;
    }
	
	/**
	 * Broadcast action and extras for the follow dialog. sinaFollow and tencentFollow hold the
	 * state from the last show broadcast, and the click listener reads them.
	 */
	private final static int SHOW_FOLLOW_TC_DIALOG = 1234;
	protected final static String EVENT_FOLLOW_TC_DIALOG = "EVENT_FOLLOW_TC_DIALOG";
	protected final static String SHOW_FOLLOW_TC_DIALOG_OR_DISMISS = "SHOW_FOLLOW_TC_DIALOG_OR_DISMISS";
	protected final static String IS_TC_SINA_FOLLOW = "IS_TC_SINA_FOLLOW";
	protected final static String IS_TC_TENCENT_FOLLOW = "IS_TC_TENCENT_FOLLOW";
	private boolean sinaFollow;
	private boolean tencentFollow;
	
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the follow dialog from the title string and option array via TCUtil, with
		// followTCOnClickListener on its options.
		return (id == SHOW_FOLLOW_TC_DIALOG) ? 
				TCUtil.getIOSDialog(YSBaseActivity.this, 
						getString(R.string.follow_tc_dialog_title), 
						getResources().getStringArray(R.array.follow_tc_dialog), 
						followTCOnClickListener) : 
				super.onCreateDialog(id);
	}
	
	private View.OnClickListener followTCOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag is cast to Integer and used as the chosen option index. Index 0 follows on
			// whichever of the two services is not yet followed, 1 does nothing, and 2 stores a
			// follow count of 4 through RecordUtil.
			switch((Integer) v.getTag())
			{
			case 0:
				if(!sinaFollow)
				{
					SinaWeibo.followTC(null);
				}
				if(!tencentFollow)
				{
					TencentWeibo.followTC(null);
				}
				break;
			case 1:
				break;
			case 2:
				RecordUtil.setFollowTCCount(YSBaseActivity.this, 4);
				break;
			}
			// Sent without the show flag, so getBooleanExtra falls back to false and each
			// registered receiver takes the dismiss branch.
			sendBroadcast(new Intent(EVENT_FOLLOW_TC_DIALOG));
		}
	};
	
	private BroadcastReceiver showFollowTCBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// When the show flag is true, the follow state is stored before showing, so the
			// listener sees the values from this broadcast.
			if(intent.getBooleanExtra(SHOW_FOLLOW_TC_DIALOG_OR_DISMISS, false))
			{
				sinaFollow = intent.getBooleanExtra(IS_TC_SINA_FOLLOW, false);
				tencentFollow = intent.getBooleanExtra(IS_TC_TENCENT_FOLLOW, false);
				
				showDialog(SHOW_FOLLOW_TC_DIALOG);
			}
			else
			{
				dismissDialog(SHOW_FOLLOW_TC_DIALOG);
			}
		}
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Resumes the analytics session; onPause pauses it, so the two calls stay paired.
		TCAgent.onResume(this);
	}
	
}
