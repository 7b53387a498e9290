/*
 * Keeps one weibo account's access token, openid and expiry time in static fields, loaded from
 * private SharedPreferences by createInstance and written back through save, which then reloads
 * the fields so memory and storage agree. Sign-in is done in a browser: getQuickAccessTokenUrl
 * starts it, isRedirectUrl spots the redirect, and setAuthorizeCode reads the token straight out
 * of that redirect. Each API method wraps one request in a SinaWeibo.Job, passes it to
 * SinaWeibo.execute, and sends auth() as the credentials. createInstance has to run after a
 * restart before isAuthorised can return true.
 */
package com.tc.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * The Tencent weibo account (OAuth2 implicit "quick" token: the token and openid come in the
 * redirect), kept between starts. Calls report to their listener on the main thread, as SinaWeibo's.
 */
public class TencentWeibo {
	private static final String TAG = TencentWeibo.class.getSimpleName();
	private static final String HOST = "https://tencent.example";
	private static final String REDIRECT_URL = HOST + "/oauth2/default.html";
	private static final String PREF = "TENCENT_WEIBO";

	public static String access_token;
	public static String openid;
	/**
	 * Expiry as epoch milliseconds; 0 when nothing is stored or after logOut, which makes
	 * isAuthorised false.
	 */
	private static long expiresAt;

	public static void createInstance(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		access_token = pref.getString("access_token", null);
		openid = pref.getString("openid", null);
		expiresAt = pref.getLong("expires_at", 0);
	}

	private static void save(Context context, String token, String id, long expires) {
		context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("access_token", token)
				.putString("openid", id).putLong("expires_at", expires).commit();
		// Reloading here keeps the static fields in step with what was just committed, including
		// the null, null, 0 written by logOut.
		createInstance(context);
	}

	private static String[] auth() {
		// Alternating key and value pairs; the values are null when no account is stored.
		return new String[] { "access_token", access_token, "openid", openid };
	}

	public static boolean isAuthorised() {
		// Needs a token, an openid and an expiry still ahead of now; a token whose expiresAt
		// equals the current millisecond already counts as expired.
		return !TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(openid) && System.currentTimeMillis() < expiresAt;
	}

	public static void logOut(Context context) {
		save(context, null, null, 0);
	}

	public static String getQuickAccessTokenUrl() {
		return HOST + "/oauth2/authorize?client_id=" + SinaWeibo.APP_KEY + "&redirect_uri=" + Uri.encode(REDIRECT_URL)
				+ "&response_type=token";
	}

	public static boolean isRedirectUrl(String url) {
		// A prefix match, so the redirect still matches with a fragment or query after it; null
		// gives false.
		return url != null && url.startsWith(REDIRECT_URL);
	}

	/** Keeps the token of the redirect's fragment; a refused authorization carries none and fails. */
	public static void setAuthorizeCode(Activity activity, String url, WeiboStatusListener listener) {
		// The fragment is put behind "?" so Uri's query parsing can split it, e.g.
		// "#access_token=abc&openid=x&expires_in=3600" becomes
		// "?access_token=abc&openid=x&expires_in=3600". A URL with no fragment yields no
		// access_token here.
		Uri values = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
		try {
			if (!TextUtils.isEmpty(values.getQueryParameter("access_token"))) {
				save(activity.getApplicationContext(), values.getQueryParameter("access_token"),
						values.getQueryParameter("openid"), SinaWeibo.expiresAt(values.getQueryParameter("expires_in")));
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "setAuthorizeCode", e);
		}
		// The status comes from isAuthorised after the save, so an earlier token that has not
		// expired yet still reports SUCCESS even when this redirect carried none.
		listener.onWeiboStatus(isAuthorised() ? BindActivity.SUCCESS : BindActivity.FAILED, null);
	}

	public static void followTC(WeiboStatusListener listener) {
		SinaWeibo.execute(new SinaWeibo.Job() {
			@Override
			Object run() throws Exception {
				// The job's result is the "following" flag of the reply.
				return SinaWeibo.request(HOST + "/2/follow.json", true, auth(), "target_uid", SinaWeibo.TC_UID)
						.getBoolean("following");
			}
		}, listener);
	}

	public static void hasFollowTC(WeiboStatusListener listener) {
		SinaWeibo.execute(new SinaWeibo.Job() {
			@Override
			Object run() throws Exception {
				return SinaWeibo.request(HOST + "/2/friendship.json", false, auth(), "target_uid", SinaWeibo.TC_UID)
						.getBoolean("following");
			}
		}, listener);
	}

	public static void getAllFriends(WeiboStatusListener listener) {
		SinaWeibo.execute(new SinaWeibo.Job() {
			@Override
			Object run() throws Exception {
				return SinaWeibo.getAllFriends(HOST, "TENCENT", auth());
			}
		}, listener);
	}

	public static void updateStatus(final String text, final String picPath, WeiboStatusListener listener) {
		SinaWeibo.execute(new SinaWeibo.Job() {
			@Override
			Object run() throws Exception {
				return SinaWeibo.postStatus(HOST, auth(), text, picPath);
			}
		}, listener);
	}
}
