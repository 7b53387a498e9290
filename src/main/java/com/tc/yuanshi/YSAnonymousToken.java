/*
 * Fetches an anonymous token from the server with a parameterless GET made through the
 * CommentRequester base and pulls the token out of the JSON reply. init and request simply pass
 * through to the base class.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YSAnonymousToken extends CommentRequester {
	private static final String TAG = "anonymoustoken";
	private String oauth_token;
	
	public String anonymoustoken() {
		// Reset first, so a failed call returns null rather than a token from an earlier call.
		oauth_token = null;
		// Clears parameters left from earlier calls so the request goes out with none.
		parameters.clear();
		HttpEntity entity = request();
		if (entity != null) {
			try {
				String json_data = EntityUtils.toString(entity, "UTF-8");
				JSONObject anonymoustoken_json = (new JSONObject(json_data))
						.optJSONObject("anonymoustoken");
				// The reply must look like
				// {"anonymoustoken":{"status":"OK","anonymoustoken":"…"}}; with another status or
				// no such object the result stays null, and with status OK but no token, optString
				// gives "".
				if (anonymoustoken_json != null
						&& anonymoustoken_json.optString("status").equals("OK")) {
					oauth_token = anonymoustoken_json
							.optString("anonymoustoken");
				}
			} catch (JSONException e) {
				Log.e(TAG, "anonymoustoken", e);
			} catch (ParseException e) {
				Log.e(TAG, "anonymoustoken", e);
			} catch (IOException e) {
				Log.e(TAG, "anonymoustoken", e);
			}
		}
		return oauth_token;
	}

	@Override
	public void init(YSApplication ysApplication, Context ctx, String method) {
		super.init(ysApplication, ctx, method);
	}
	
	public HttpEntity request() {
		return super.requestGet();
	}
	
	
}
