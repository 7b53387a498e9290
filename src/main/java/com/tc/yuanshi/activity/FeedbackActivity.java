/*
 * Collects an optional email address and required feedback text, adds device and app details to
 * the text, and sends it through YSIssues in an AsyncTask. On success a toast is shown and the
 * screen closes; on failure a toast is shown and the screen stays open. Starting a new send, or
 * destroying the screen, cancels the previous task, so at most one result is handled.
 */
package com.tc.yuanshi.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSIssues;
import com.tc.yuanshi.km.R;

public class FeedbackActivity extends YSBaseActivity {

	/**
	 * Holds the send in progress, if any. It is replaced on each send and set to null by
	 * stopMyAsyncTask.
	 */
	private MyAsyncTask asyncTask;
	private static final String TAG = FeedbackActivity.class.getSimpleName();

	private YSIssues ys_issues;
	private EditText email_edit, feedback_edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);

		ys_issues = new YSIssues();
		ys_issues.init(ysApplication, applicationContext, "issues");

		email_edit = (EditText) findViewById(R.id.email_edit);
		feedback_edit = (EditText) findViewById(R.id.feedback_edit);
	}

	@Override
	protected void initActionBar() {
		setLeftAction(R.drawable.ys_action_bar_cross, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}, NO_RES_ID, NO_RES_ID, null);

		setRightAction(R.drawable.ys_action_bar_sure, R.drawable.ys_action_bar_blue_bt_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSendOnClick(v);
			}
		}, NO_RES_ID, NO_RES_ID, null);
	}
	
	/**
	 * click sending issue
	 */
	protected void handleSendOnClick(View v) {
		String emailString = email_edit.getText().toString().trim();
		String contentString = feedback_edit.getText().toString().trim();

		// check email
		if (!TextUtils.isEmpty(emailString) && !emailAvailable(emailString)) {
			showMyToast(R.drawable.fail, R.string.feedback_email_error);
			return;
		}

		// check content
		if (TextUtils.isEmpty(contentString)) {
			showMyToast(R.drawable.fail, R.string.feedback_error);
			return;
		} else {
			// If the text is "slow map", it becomes the model label + Build.MODEL, two spaces, the
			// release, the app name and the formatted version, each separated the same way, then
			// the hint label + ":slow map".
			contentString = getString(R.string.model) + Build.MODEL + "  "
					+ getString(R.string.version) + Build.VERSION.RELEASE + "  "
					+ getString(R.string.production) + getString(R.string.app_name)
					+ "  "
					+ String.format(getString(R.string.verson_format),
							ysApplication.app_ver_name) + "  "
					+ getString(R.string.feedback_hint) + ":" + contentString;
		}

		// check net
		if (!isNetAvailable()) {
			showMyToast(R.drawable.fail, R.string.feedback_net_error);
			return;
		}

		// send
		stopMyAsyncTask();
		asyncTask = new MyAsyncTask();
		asyncTask.execute(emailString, contentString);
	}

	/**
	 * cancel(false) does not interrupt a request that is already running. A cancelled AsyncTask
	 * skips onPostExecute, however, so its result never shows a toast or closes the screen.
	 */
	private void stopMyAsyncTask() {
		if ((asyncTask != null) && (!asyncTask.isCancelled()))
			asyncTask.cancel(false);
		asyncTask = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopMyAsyncTask();
	}

	private class MyAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			// An empty status means failure. onPostExecute treats only "OK" as success.
			String status = "";

			String email = params[0];
			String issue = params[1];

			if (ys_issues.request(email, issue)) {
				status = "OK";
			}

			return status;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// show dlg
			showProgress();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// dismiss dlg
			dismissProgress();

			if ("OK".equals(result)) {
				showMyToast(R.drawable.success, R.string.feedback_send_successful);
				finish();
			} else {
				showMyToast(R.drawable.fail, R.string.feedback_send_error);
			}
		}
	}

}
