/*
 * Submits a user-reported issue by POST and reports whether the server accepted it. The issue text
 * is always sent, and the email only when it is non-empty.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YSIssues extends CommentRequester {

	private static final String TAG = "issues";

	/**
	 * Returns true only when the reply contains {"issues":{"status":"OK"}}; network or parse
	 * errors are logged and give false.
	 */
	public boolean request(String email, String issue) {
		boolean result = false;
		if (!TextUtils.isEmpty(email)) {
			parameters.put(EMAIL_PARAM, email);
		}
		parameters.put(ISSUE_PARAM, issue);
		HttpEntity entity = request();
		if (entity != null) {
			try {
				String json = EntityUtils.toString(entity, "UTF-8");
				JSONObject resp_json = new JSONObject(json);
				JSONObject issues_json = resp_json.optJSONObject("issues");
				if (issues_json != null && issues_json.optString("status").equals("OK")) {
					result = true;
				}
			} catch (JSONException e) {
				Log.e(TAG, "request", e);
			} catch (ParseException e) {
				Log.e(TAG, "request", e);
			} catch (IOException e) {
				Log.e(TAG, "request", e);
			}
		}
		return result;
	}

	@Override
	public void init(YSApplication ysApplication, Context context, 
			String method) {
		super.init(ysApplication, context, method);
	}
	
	public HttpEntity request() {
		return super.requestPost();
	}

}
