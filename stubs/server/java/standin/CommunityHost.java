package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;

import org.json.JSONObject;

/**
 * community.example/commentsvcs/: curtime, otherlogin, anonymoustoken, comment (multipart, for
 * comments, sign-ins, shares and records) and html, the page a stored comment's htmlurl names.
 */
class CommunityHost extends Host {
	private static final String HTML_URL = "https://community.example/commentsvcs/html/id/";

	private final Store store;

	CommunityHost(Store store) {
		this.store = store;
	}

	void serve(Request r) throws Exception {
		if ("curtime".equals(r.method)) {
			r.reply("OK", "time", System.currentTimeMillis() / 1000);
		} else if ("otherlogin".equals(r.method)) {
			boolean sina = "sina".equals(r.get("type"));
			String uid = sina ? r.get("uid") : r.get("tencent_openid");
			// the weibo token must be one the weibo stand-in accepts
			if (!(sina || "tencent".equals(r.get("type"))) || uid.length() == 0 || weibo(sina ? "weibo.example" : "tencent.example",
					"access_token=" + enc(r.get("access_token")) + "&openid=" + enc(r.get("tencent_openid")), null) != 200) {
				r.reply("ERROR", "error", "unknown account or token");
				return;
			}
			String nickname = (sina ? "新浪用户" : "腾讯用户") + uid.substring(Math.max(0, uid.length() - 4));
			String token = store.login(r.get("type") + ":" + uid, nickname);
			r.reply("OK", "token", Request.obj("access_token", token), "nickname", nickname);
		} else if ("anonymoustoken".equals(r.method)) {
			r.reply("OK", "anonymoustoken", store.issueToken("匿名用户"));
		} else if ("comment".equals(r.method)) {
			comment(r);
		} else if ("html".equals(r.method)) {
			Store.Comment comment = store.comment(r.getLong("id"));
			if (comment == null) {
				r.notFound();
				return;
			}
			JSONObject json = comment.json;
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/></head><body><p>" + json.optString("username")
					+ "：" + json.optString("content") + "</p>" + (json.has("img") ? "<img src=\"http://comments.example"
					+ json.optString("img") + ".big\"/>" : "") + "<p>" + json.optString("createtime") + "</p></body></html>";
			r.send(200, "text/html; charset=utf-8", html.getBytes(Request.UTF8));
		} else {
			r.notFound();
		}
	}

	private void comment(Request r) throws Exception {
		String user = store.user(r.get("oauth_token"));
		byte[] picture = r.files.get("pic");
		long commentType = r.getLong("comment_type");
		if (user == null) {
			r.reply("ERROR", "error", "invalid oauth_token");
		} else if (r.get("content").trim().length() == 0 && picture == null || commentType < 0 || commentType > 3) {
			r.reply("ERROR", "error", "empty or unknown comment");
		} else {
			JSONObject json = Request.obj("pointtype", r.getLong("pointtype"), "pointid", r.getLong("pointid"),
					"content", r.get("content"), "username", user, "like", 0, "reply", 0,
					"star", Math.max(0, r.getLong("mark")), "createtime", Store.now(), "source", "Android客户端");
			for (String key : new String[] { "la", "lo" }) {
				if (r.params.containsKey(key)) json.put(key, Double.parseDouble(r.get(key)));
			}
			Store.Comment comment = store.add((int) commentType, json, picture);
			r.reply("OK", "comment", comment.json, "htmlurl", HTML_URL + comment.id, "transmitted", repost(r, picture));
		}
	}

	/**
	 * Posts the text (with its @mentions) and picture to each weibo named in transmit whose token
	 * came along, as the app leaves that to this server; returns the names that took it.
	 */
	private String repost(Request r, byte[] picture) throws IOException {
		String[][] targets = { { "sina", "weibo.example", r.get("sina_access_token"), r.get("sina_repost"), "" },
				{ "tencent", "tencent.example", r.get("tencent_access_token"), r.get("tencent_repost"), r.get("tencent_openid") } };
		StringBuilder done = new StringBuilder();
		for (String[] target : targets) {
			if (!r.get("transmit").contains(target[0]) || target[2].length() == 0) continue;
			String form = "access_token=" + enc(target[2]) + "&openid=" + enc(target[4]) + "&status="
					+ enc((r.get("content") + " " + target[3]).trim())
					+ (picture == null ? "" : "&pic=" + enc(Base64.getEncoder().encodeToString(picture)));
			try {
				int code = weibo(target[1], "", form);
				if (code == 200) {
					done.append(done.length() == 0 ? "" : ",").append(target[0]);
				} else {
					StandInServer.log(target[1] + " refused the repost: " + code);
				}
			} catch (IOException e) {
				StandInServer.log(target[1] + " not reached: " + e);
			}
		}
		return done.toString();
	}

	/** Calls the weibo stand-in's /2/statuses.json: GET with the query, or POST with the form; returns the status code. */
	private static int weibo(String host, String query, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + ":"
				+ Integer.getInteger("standin.https.port", 443) + "/2/statuses.json?" + query).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes(Request.UTF8));
			out.close();
		}
		int code = connection.getResponseCode();
		connection.disconnect();
		return code;
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
