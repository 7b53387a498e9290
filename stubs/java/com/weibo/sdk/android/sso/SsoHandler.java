// Stand-in for the Sina weibo SDK's single sign-on handler: starts the Sina client's SSO activity
// for a result and turns that result into the listener's calls.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class SsoHandler {
	private final Activity activity;
	private final String appKey;
	private final String redirectUrl;
	private int requestCode;
	private AuthListener listener;

	public SsoHandler(Activity activity, String appKey, String redirectUrl) {
		this.activity = activity;
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public void authorize(int requestCode, AuthListener listener) {
		this.requestCode = requestCode;
		this.listener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
		intent.putExtra("appKey", appKey);
		intent.putExtra("redirectUri", redirectUrl);
		// With no Sina client this reports an error, whereas the real SsoHandler falls back to its
		// web authorization dialog.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			listener.onError("no Sina client to sign in with");
			return;
		}
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			listener.onError(e.getMessage());
		}
	}

	/** To be called from the activity's onActivityResult. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (listener == null || requestCode != this.requestCode) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			listener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else {
			listener.onError(data == null ? "no result" : data.getStringExtra("error"));
		}
	}

	public interface AuthListener {
		void onComplete(Bundle values);

		void onError(String message);

		void onCancel();
	}
}
