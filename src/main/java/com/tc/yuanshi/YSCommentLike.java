/*
 * Sends a "like" for one comment by POST and returns the updated like count. An anonymous token is
 * fetched on first use and kept for later calls on the same instance; the comment id and token are
 * written into the inherited parameters before the shared request machinery runs.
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

public class YSCommentLike extends CommentRequester {

	private static final String TAG = "likecomment";
	
	private String oauth_token;
	
	public int likeCount;
	
	/**
	 * Returns 0 whenever a token cannot be obtained, the request yields no entity, parsing fails,
	 * or the status is not "OK".
	 */
	public int likeComment(long comment_id) {
		// Reset first, so a failure never returns a count left over from an earlier call.
		likeCount = 0;
		if (oauth_token == null) {
			YSAnonymousToken ysAnonymousToken = new YSAnonymousToken();
			ysAnonymousToken.init(ysApplication, context, ANONYMOUSTOKEN_METHOD);
			oauth_token = ysAnonymousToken.anonymoustoken();
			if (TextUtils.isEmpty(oauth_token)) {
				return likeCount;
			}
		}
		parameters.put(COMMENTID_PARAM, comment_id);
		parameters.put(OAUTH_TOKEN_PARAM, oauth_token);
		HttpEntity entity = request();
		if (entity != null) {
			try {
				String json = EntityUtils.toString(entity, "UTF-8");
				JSONObject resp_json = new JSONObject(json);
				JSONObject likecomment_json = resp_json.optJSONObject("likecomment");
				// The expected response shape is {"likecomment":{"status":"OK","likeCount":n}}.
				if (likecomment_json != null && likecomment_json.optString("status").equals("OK")) {
					likeCount = likecomment_json.optInt("likeCount");
				}
			} catch (JSONException e) {
				Log.e(TAG, "request", e);
			} catch (ParseException e) {
				Log.e(TAG, "request", e);
			} catch (IOException e) {
				Log.e(TAG, "request", e);
			}
		}
		return likeCount;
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
