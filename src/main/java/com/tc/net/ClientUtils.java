package com.tc.net;

import android.content.Context;
import android.util.Log;

import com.tc.yuanshi.YSApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Requests through the application's shared client; each returns the body stream, or null on
 * failure. The caller reads and closes the stream.
 */
public class ClientUtils {

	private static final String TAG = ClientUtils.class.getSimpleName();

	/** GET with the parameters as "/key/value" path segments. */
	public static InputStream clientGet(Context context, String url, Map<String, Object> parameters) {
		// The application must be a YSApplication, or this cast throws ClassCastException.
		return content(((YSApplication) context.getApplicationContext()).clientGet(url, parameters));
	}

	/** POST with the parameters form-encoded. */
	public static InputStream clientPost(Context context, String url, Map<String, Object> parameters) {
		return content(((YSApplication) context.getApplicationContext()).clientPost(url, parameters));
	}

	private static InputStream content(HttpEntity entity) {
		try {
			// A null entity, from a failed request, passes through as null.
			return entity == null ? null : entity.getContent();
		} catch (IOException e) {
			Log.e(TAG, "content", e);
			return null;
		}
	}
}
