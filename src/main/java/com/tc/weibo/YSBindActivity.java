/*
 * After a bind succeeds, resets the follow count to 0. If no server token is stored yet, it logs
 * in to the app's own server on a background thread, using the SinaWeibo or TencentWeibo
 * credentials picked by the BIND_TYPE intent extra. A reply of "OK" continues the normal success
 * path. Any other reply logs out of both services and takes the failure path. When a token already
 * exists, success continues at once.
 */
package com.tc.weibo;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.yuanshi.record.RecordJSON;
import com.tc.yuanshi.record.RecordUtil;

public class YSBindActivity extends BindActivity {
	@Override
	protected void onBindSuccess()
	{
		RecordUtil.setFollowTCCount(this, 0);
		if (TextUtils.isEmpty(RecordUtil.getTCToken(getApplicationContext())))
		{
			(new AsyncTask<Void, Void, Void>() {
				String status = null;
				@Override
				protected void onPreExecute()
				{
					// Cleared before each run so that a stale value cannot count as success.
					status = null;
					setProgressDialog(true);
				}
				@Override
				protected Void doInBackground(Void... params) {
					// Only the extras "SINA" and "TENCENT" trigger a login; any other value leaves
					// status null, which leads to the failure branch.
					if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
						status = RecordJSON.otherUserLogin(getApplicationContext(), "sina", SinaWeibo.uid, SinaWeibo.access_token, "");
					} else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
						status = RecordJSON.otherUserLogin(getApplicationContext(), "tencent", "", TencentWeibo.access_token, TencentWeibo.openid);
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void voidObj) {
					setProgressDialog(false);
					if ("OK".equals(status)) {
						doNormalSuccess();
					} else {
						// Both services are logged out whichever one was bound.
						SinaWeibo.logOut(getApplicationContext());
						TencentWeibo.logOut(getApplicationContext());
						doNormalFailed();
					}
				}
			}).execute();
		}
		else
		{
			doNormalSuccess();
		}
	}
}
