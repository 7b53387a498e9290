package com.tc.device;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browser inside a WebView, which loads nothing under Robolectric: it fetches what the app told
 * the WebView to load, submits the page's form as the user would, and follows the redirects, handing
 * each URL to the app's WebViewClient as a WebView does (shouldOverrideUrlLoading for a navigation the
 * page starts, then onPageStarted and onPageFinished).
 */
public class Browser {
	/**
	 * These are regexes, not a parser. Attributes must be double-quoted, an input's name must come
	 * before its value, and only the first form's action is used.
	 */
	private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");
	private static final Pattern INPUT = Pattern.compile("<input[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"");

	/**
	 * Loads the page the app last loaded in the WebView and submits its (GET) form with its inputs'
	 * values, set or added to by name=value fields (a submit button's too, e.g. "action=allow").
	 * Returns the page shown at the end, or null when the app took over a navigation.
	 */
	public static String submit(WebView web, String... fields) throws IOException {
		String url = shadowOf(web).getLastLoadedUrl();
		String page = open(web, url, false);
		Matcher form = FORM.matcher(page);
		if (!form.find()) {
			throw new IllegalStateException("no form on " + url + ": " + page);
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Matcher input = INPUT.matcher(page); input.find();) {
			// A later input with the same name overwrites an earlier one. LinkedHashMap keeps
			// first-seen order in the query.
			values.put(input.group(1), input.group(2));
		}
		for (String field : fields) {
			// Split at the first '=', so a value may itself hold '=' ("a=b=c" gives a → "b=c"). A
			// field with no '=' throws, because substring(0, -1) is out of range.
			values.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> value : values.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value.getValue(), "UTF-8"));
		}
		return open(web, new URL(new URL(url), form.group(1) + query).toString(), true);
	}

	/** Navigates to url (asking the client first when the page started it) and follows the redirects. */
	private static String open(WebView web, String url, boolean fromPage) throws IOException {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Without a client from the app, a plain WebViewClient is used, which takes over nothing.
		client = client == null ? new WebViewClient() : client;
		while (true) {
			if (fromPage && client.shouldOverrideUrlLoading(web, url)) {
				return null;
			}
			client.onPageStarted(web, url, null);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are followed by hand so every hop reaches the client. A redirect counts as
			// started by the page, so the client may take it.
			connection.setInstanceFollowRedirects(false);
			int status = connection.getResponseCode();
			if (status / 100 == 3) {
				url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
				fromPage = true;
				continue;
			}
			// A 4xx or 5xx body is read from the error stream, so the error page is returned
			// instead of an exception.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			client.onPageFinished(web, url);
			return out.toString("UTF-8");
		}
	}
}
