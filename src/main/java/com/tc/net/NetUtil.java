package com.tc.net;

import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.YSRequester;

import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Signing and HTTP client helpers for callers without a YSApplication at hand.
 */
public class NetUtil {

	/** The request signer; its methods keep no state. */
	private static final YSRequester SIGNER = new YSRequester();

	/** A new client per call, set up as YSApplication's shared one; the caller shuts it down. */
	public static HttpClient getHttpClient(boolean https) {
		// Each call builds a new client. The caller must shut its connection manager down, as
		// WeatherService does.
		return YSApplication.newHttpClient(https);
	}

	public static String toMd5(String str) {
		return SIGNER.toMd5(str);
	}

	public static String getMd5(String time, Map<String, Object> parameters) {
		return SIGNER.getMd5(time, parameters);
	}

	/** Signs the parameters in place, as YSRequester does before each request. */
	public static void addMd5AndTime(String time, Map<String, Object> parameters) {
		// The old signature and time are removed first so they do not enter the new hash. Signing
		// the same map again gives a fresh pair.
		parameters.remove(YSRequester.M_PARAM);
		parameters.remove(YSRequester.T_PARAM);
		parameters.put(YSRequester.M_PARAM, getMd5(time, parameters));
		parameters.put(YSRequester.T_PARAM, time);
	}
}
