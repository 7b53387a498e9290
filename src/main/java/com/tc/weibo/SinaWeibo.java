/*
 * Keeps a Sina weibo login in static fields mirrored from private preferences and wraps the
 * account's API calls. createInstance must run before isAuthorised or any call, since the calls
 * send the loaded token. Each call is a Job run by execute in an AsyncTask, where a null result or
 * an exception maps to the failed status. request and the paging and posting helpers take the host
 * and auth pairs as arguments.
 */
package com.tc.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tc.TCUtil;
import com.tc.net.NetUtil;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Sina weibo account (OAuth2 code flow, or SSO through the Sina client), kept between starts.
 * Calls run off the main thread and report to their listener on it: 0 with the result, else 1.
 */
public class SinaWeibo {
	private static final String TAG = SinaWeibo.class.getSimpleName();
	static final String APP_KEY = "cityguide";
	/** uid of the app's official account */
	static final String TC_UID = "1000000";
	private static final String HOST = "https://weibo.example";
	private static final String REDIRECT_URL = HOST + "/oauth2/default.html";
	private static final String PREF = "SINA_WEIBO";
	private static final int SSO_REQUEST_CODE = 32973;

	/**
	 * Read by auth for every call; null until createInstance loads a token, and again after
	 * logOut.
	 */
	public static String access_token;
	public static String uid;
	/**
	 * Expiry in epoch milliseconds; it is 0 when never authorised or after logOut, which makes
	 * isAuthorised false.
	 */
	private static long expiresAt;

	public static void createInstance(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		access_token = pref.getString("access_token", null);
		uid = pref.getString("uid", null);
		expiresAt = pref.getLong("expires_at", 0);
	}

	private static void save(Context context, String token, String userId, long expires) {
		// commit writes synchronously, so the createInstance call right after reads the new values
		// back into the static fields.
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("access_token", token)
				.putString("uid", userId).putLong("expires_at", expires).commit();
		createInstance(context);
	}

	/** expires_in seconds from now, in milliseconds */
	static long expiresAt(Object expiresIn) {
		// Takes an Object because the expiry arrives as a JSON number or a Bundle value, and
		// String.valueOf turns either into text. An expires_in of 3600 gives now plus 3,600,000. A
		// missing value becomes "null" and throws NumberFormatException.
		return System.currentTimeMillis() + Long.parseLong(String.valueOf(expiresIn)) * 1000;
	}

	private static String[] auth() {
		return new String[] { "access_token", access_token };
	}

	public static boolean isAuthorised() {
		// Both a non-empty token and an unexpired time are needed; a token loaded from preferences
		// still fails once its time has passed.
		return !TextUtils.isEmpty(access_token) && System.currentTimeMillis() < expiresAt;
	}

	public static void logOut(Context context) {
		save(context, null, null, 0);
	}

	public static String getAuthorizeUrl() {
		return HOST + "/oauth2/authorize?client_id=" + APP_KEY + "&redirect_uri=" + Uri.encode(REDIRECT_URL)
				+ "&response_type=code&display=mobile";
	}

	public static boolean isRedirectUrl(String url) {
		return url != null && url.startsWith(REDIRECT_URL);
	}

	/** Turns the code of the redirect into a token; a refused authorization carries no code and fails. */
	public static void setAuthorizeCode(Activity activity, String url, WeiboStatusListener listener) {
		final Context context = activity.getApplicationContext();
		// Read on the calling thread before the job starts; the job keeps only the application
		// context, not the activity.
		final String code = Uri.parse(url).getQueryParameter("code");
		execute(new Job() {
			@Override
			Object run() throws Exception {
				if (TextUtils.isEmpty(code)) {
					return null;
				}
				// No auth pairs are sent because no token exists yet; the code, client id and
				// redirect address are exchanged for one.
				JSONObject json = request(HOST + "/oauth2/access_token", true, new String[0], "client_id", APP_KEY, "grant_type",
						"authorization_code", "code", code, "redirect_uri", REDIRECT_URL);
				// getString throws if the reply lacks a field, so nothing is saved and the
				// listener gets a failure.
				save(context, json.getString("access_token"), json.getString("uid"), expiresAt(json.get("expires_in")));
				return Boolean.TRUE;
			}
		}, listener);
	}

	public static boolean isSinaClientInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static SsoHandler doSSO(Activity activity, final WeiboStatusListener listener) {
		final Context context = activity.getApplicationContext();
		SsoHandler ssoHandler = new SsoHandler(activity, APP_KEY, REDIRECT_URL);
		ssoHandler.authorize(SSO_REQUEST_CODE, new SsoHandler.AuthListener() {
			public void onComplete(Bundle values) {
				try {
					// A bad or missing expires_in throws here before save runs, leaving the stored
					// state untouched, so the report below comes from isAuthorised on that stored
					// state.
					save(context, values.getString("access_token"), values.getString("uid"), expiresAt(values.get("expires_in")));
				} catch (NumberFormatException e) {
					Log.e(TAG, "doSSO", e);
				}
				listener.onWeiboStatus(isAuthorised() ? BindActivity.SUCCESS : BindActivity.FAILED, null);
			}

			public void onError(String message) {
				listener.onWeiboStatus(BindActivity.FAILED, message);
			}

			public void onCancel() {
				listener.onWeiboStatus(BindActivity.FAILED, null);
			}
		});
		return ssoHandler;
	}

	public static void followTC(WeiboStatusListener listener) {
		execute(new Job() {
			@Override
			Object run() throws Exception {
				// getBoolean gives a non-null Boolean, so even false counts as success; only an
				// exception reports failure.
				return request(HOST + "/2/follow.json", true, auth(), "target_uid", TC_UID)
						.getBoolean("following");
			}
		}, listener);
	}

	/** Reports (0, Boolean) whether the account follows the app's official account. */
	public static void hasFollowTC(WeiboStatusListener listener) {
		execute(new Job() {
			@Override
			Object run() throws Exception {
				return request(HOST + "/2/friendship.json", false, auth(), "target_uid", TC_UID)
						.getBoolean("following");
			}
		}, listener);
	}

	/** Reports (0, ArrayList&lt;User&gt;) with every page of the accounts followed. */
	public static void getAllFriends(WeiboStatusListener listener) {
		execute(new Job() {
			@Override
			Object run() throws Exception {
				return getAllFriends(HOST, "SINA", auth());
			}
		}, listener);
	}

	/** Posts text, with the picture when picPath names a file; reports (0, status id). */
	public static void updateStatus(final String text, final String picPath, WeiboStatusListener listener) {
		execute(new Job() {
			@Override
			Object run() throws Exception {
				return postStatus(HOST, auth(), text, picPath);
			}
		}, listener);
	}

	// shared with TencentWeibo: both services speak the same API

	static abstract class Job {
		/** The result, or null for a failure. */
		abstract Object run() throws Exception;
	}

	/**
	 * onPostExecute runs on the main thread, so listeners may touch views; a null listener just
	 * drops the result.
	 */
	static void execute(final Job job, final WeiboStatusListener listener) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					// Any exception, including the IOException request throws for a non-200 reply,
					// is logged and turned into null, which reports failure.
					return job.run();
				} catch (Exception e) {
					Log.e(TAG, "weibo call failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (listener != null) {
					listener.onWeiboStatus(result == null ? BindActivity.FAILED : BindActivity.SUCCESS, result);
				}
			}
		}.execute();
	}

	/** GET with the name/value pairs of auth and params in the query, or POST them as a form; the JSON of a 200 reply. */
	static JSONObject request(String url, boolean post, String[] auth, String... params) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// auth and params are flat name/value arrays read in pairs, so each must have an even
		// length; an odd one throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < auth.length; i += 2) {
			pairs.add(new BasicNameValuePair(auth[i], auth[i + 1]));
		}
		for (int i = 0; i < params.length; i += 2) {
			pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		HttpUriRequest request;
		if (post) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			request = httpPost;
		} else {
			// For a GET, the same pairs are URL-encoded into the query string, e.g.
			// access_token=T&target_uid=U.
			request = new HttpGet(url + "?" + URLEncodedUtils.format(pairs, "UTF-8"));
		}
		HttpClient httpClient = NetUtil.getHttpClient(true);
		try {
			HttpResponse httpResponse = httpClient.execute(request);
			String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				// The reply body goes into the exception message so the log of the failing call
				// shows it.
				throw new IOException(url + " " + httpResponse.getStatusLine() + " " + body);
			}
			return new JSONObject(body);
		} finally {
			// Each request uses its own client and shuts it down, even when execute or parsing
			// throws.
			httpClient.getConnectionManager().shutdown();
		}
	}

	static ArrayList<User> getAllFriends(String host, String type, String[] auth) throws Exception {
		ArrayList<User> users = new ArrayList<User>();
		// Cursor 0 asks for the first page. Each page of up to 20 names the next cursor, and 0,
		// which optInt also returns when the field is missing, ends the loop. Pages at cursors 0,
		// 20 and 40 that return next cursors 20, 40 and 0 take three requests.
		int cursor = 0;
		do {
			JSONObject json = request(host + "/2/friends.json", false, auth, "cursor", String.valueOf(cursor), "count", "20");
			ArrayList<User> page = new ArrayList<User>();
			JSONArray array = json.getJSONArray("users");
			for (int i = 0; i < array.length(); i++) {
				page.add(new User(type, array.getJSONObject(i)));
			}
			Friends friends = new Friends(json.optInt("previous_cursor"), json.optInt("next_cursor"), page);
			users.addAll(friends.users);
			cursor = friends.nextCursor;
		} while (cursor != 0);
		return users;
	}

	/** Posts text, with the picture (base64) when picPath names a file; the new status id. */
	static Object postStatus(String host, String[] auth, String text, String picPath) throws Exception {
		// An empty or missing path, or one naming no file, sends "" as pic; otherwise the whole
		// file is sent as base64 without line breaks.
		String pic = !TextUtils.isEmpty(picPath) && new File(picPath).exists()
				? Base64.encodeToString(TCUtil.file2Bytes(picPath), Base64.NO_WRAP) : "";
		// getLong boxes to a non-null Long, so any reply with an id reports success.
		return request(host + "/2/statuses.json", true, auth, "status", text, "pic", pic).getLong("id");
	}
}
