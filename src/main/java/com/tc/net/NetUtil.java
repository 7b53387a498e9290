package com.tc.net;

import android.os.Build;

import com.tc.yuanshi.YSRequester;

import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Signing and HTTP client helpers for callers without a YSApplication at hand.
 */
public class NetUtil {

	/** The request signer; its methods keep no state. */
	private static final YSRequester SIGNER = new YSRequester();

	/**
	 * A new client per call, set up as YSApplication's shared one (10 s timeouts, redirects left
	 * to the caller); the caller shuts it down.
	 */
	public static HttpClient getHttpClient(boolean https) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params, "Android" + Build.VERSION.RELEASE);
		HttpClientParams.setRedirecting(params, false);
		ConnManagerParams.setTimeout(params, 10000);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		if (https) {
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}

	public static String toMd5(String str) {
		return SIGNER.toMd5(str);
	}

	public static String getMd5(String time, Map<String, Object> parameters) {
		return SIGNER.getMd5(time, parameters);
	}

	/** Signs the parameters in place, as YSRequester does before each request. */
	public static void addMd5AndTime(String time, Map<String, Object> parameters) {
		parameters.remove(YSRequester.M_PARAM);
		parameters.remove(YSRequester.T_PARAM);
		parameters.put(YSRequester.M_PARAM, getMd5(time, parameters));
		parameters.put(YSRequester.T_PARAM, time);
	}
}
