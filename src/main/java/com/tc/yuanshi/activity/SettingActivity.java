/*
 * Settings screen with one toggle each for the Sina and Tencent weibo accounts. When the
 * listener's second flag is true, turning a toggle on starts YSBindActivity with BIND_TYPE "SINA"
 * or "TENCENT". Turning it off opens a log-out dialog. The dialog's buttons go to a per-service
 * click listener: tag 0 logs out, tag 1 cancels. After either choice, and on every onResume,
 * correctToggleStatus sets both toggles from the services' isAuthorised state. A cancelled log-out
 * therefore turns the toggle back on, and a bind shows up once this screen resumes.
 */
package com.tc.yuanshi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tc.TCUtil;
import com.tc.view.TCToggleButton;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.weibo.YSBindActivity;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.km.R;

public class SettingActivity extends YSBaseActivity {

	private TCToggleButton setting_sina_toggle;
	private TCToggleButton setting_tencent_toggle;

	/**
	 * Dialog ids used with showDialog, dismissDialog and onCreateDialog; the two values must
	 * differ, because onCreateDialog picks the listener by id.
	 */
	private final static int LOGOUT_SINA = 7;
	private final static int LOGOUT_TENCENT = 77;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		setting_sina_toggle = (TCToggleButton) findViewById(R.id.setting_sina_toggle);
		setting_sina_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {

			public void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet) {
				// Toggle changes arriving with fromTouchOrSet false are ignored here, so they
				// neither bind nor open a dialog.
				if (fromTouchOrSet) {
					if (onOrOff) {
						startActivity(new Intent(SettingActivity.this, YSBindActivity.class).putExtra("BIND_TYPE",
								"SINA"));
					} else {
						showDialog(LOGOUT_SINA, null);
					}

				}
			}
		});

		setting_tencent_toggle = (TCToggleButton) findViewById(R.id.setting_tencent_toggle);
		setting_tencent_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {

			public void onCheckedChanged(boolean onOrOff, boolean fromTouchOrSet) {
				if (fromTouchOrSet) {
					if (onOrOff) {
						startActivity(new Intent(SettingActivity.this, YSBindActivity.class).putExtra("BIND_TYPE",
								"TENCENT"));
					} else {
						showDialog(LOGOUT_TENCENT, null);
					}
				}
			}
		});

	}

	private View.OnClickListener sinaOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Each clicked dialog view must carry an Integer tag. 0 logs out and 1 cancels; any
			// other value does nothing and leaves the dialog open.
			switch ((Integer) v.getTag()) {
			case 0:
				SinaWeibo.logOut(SettingActivity.this);
				// Resyncing before dismissing means the toggle shows off after a real log-out, and
				// on again after a cancel while the account is still authorised.
				correctToggleStatus();
				dismissDialog(LOGOUT_SINA);
				break;
			case 1:
				// 取消
				correctToggleStatus();
				dismissDialog(LOGOUT_SINA);
				break;			
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener tencentOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch ((Integer) v.getTag()) {
			case 0:
				TencentWeibo.logOut(SettingActivity.this);
				correctToggleStatus();
				dismissDialog(LOGOUT_TENCENT);
				break;
			case 1:
				// 取消
				correctToggleStatus();
				dismissDialog(LOGOUT_TENCENT);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case LOGOUT_SINA:
			dialog = TCUtil.getIOSDialog(this, null, getResources().getStringArray(R.array.log_out_dialog), sinaOnClickListener);
			// Without this, back could close the dialog without either button, and nothing would
			// resync the toggle until the next onResume; it would show off while the account is
			// still authorised.
			dialog.setCancelable(false);
			break;
		case LOGOUT_TENCENT:
			dialog = TCUtil.getIOSDialog(this, null, getResources().getStringArray(R.array.log_out_dialog), tencentOnClickListener);
			dialog.setCancelable(false);
			break;
		default:
			// Ids other than the two log-out dialogs go to the base class.
			dialog = super.onCreateDialog(id, args);
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, for example after YSBindActivity finishes, so the
		// toggles match the real authorisation state whether or not binding succeeded.
		correctToggleStatus();
	}

	private void correctToggleStatus() {
		if (SinaWeibo.isAuthorised()) {
			setting_sina_toggle.setToggle(true);
		} else {
			setting_sina_toggle.setToggle(false);
		}
		if (TencentWeibo.isAuthorised()) {
			setting_tencent_toggle.setToggle(true);
		} else {
			setting_tencent_toggle.setToggle(false);
		}
	}
	
	@Override
	protected void initActionBar() {
		
	}
}
