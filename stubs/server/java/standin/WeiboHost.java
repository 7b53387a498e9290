package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Sina weibo service (weibo.example), which can't be had: an OAuth2 authorize
 * page that redirects with a code (or, for response_type=token, a token), the code turned into a
 * token once, and per account the friends (the accounts followed, paged), follow state and posted
 * statuses with their pictures, in memory. Avatars are PNGs drawn here. The people are listed in
 * stubs/server/data/weibo_users.txt. TencentHost is the same service for tencent.example.
 */
public class WeiboHost implements HttpHandler {
	static final String CLIENT_ID = "cityguide";
	/** The app's official account: no new account follows it. */
	static final String OFFICIAL_UID = "1000000";
	private static final long EXPIRES_IN = 86400;

	private final String base;
	private final boolean needsOpenid;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<String> listed = new ArrayList<String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	private long nextStatusId = 1;

	private static class Account {
		String uid, name, screenName, openid = UUID.randomUUID().toString().replace("-", "");
		LinkedHashSet<String> follows = new LinkedHashSet<String>();
		List<JSONObject> statuses = new ArrayList<JSONObject>();
		Map<Long, byte[]> pictures = new HashMap<Long, byte[]>();
	}

	private static class Token {
		Account account;
		long expires;
	}

	public WeiboHost() throws IOException {
		this("weibo.example", false);
	}

	WeiboHost(String host, boolean needsOpenid) throws IOException {
		base = "https://" + host;
		this.needsOpenid = needsOpenid;
		File file = new File(System.getProperty("standin.data", "stubs/server/data"), "weibo_users.txt");
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), Request.UTF8));
		for (String line; (line = in.readLine()) != null;) {
			String[] fields = line.split("\t");
			if (fields.length == 3 && !line.startsWith("#")) {
				account(fields[0], fields[1], fields[2]);
				listed.add(fields[0]);
			}
		}
		in.close();
	}

	private Account account(String uid, String name, String screenName) {
		Account account = new Account();
		account.uid = uid;
		account.name = name;
		account.screenName = screenName;
		accounts.put(uid, account);
		return account;
	}

	/** The account of that name; a new one follows everybody listed but the official account. */
	private Account signIn(String name) {
		for (Account account : accounts.values()) {
			if (account.name.equals(name)) {
				return account;
			}
		}
		Account account = account(String.valueOf(2000000 + accounts.size()), name, name);
		for (String uid : listed) {
			if (!uid.equals(OFFICIAL_UID)) {
				account.follows.add(uid);
			}
		}
		return account;
	}

	private Token issue(Account account, Map<String, String> into) {
		String value = UUID.randomUUID().toString().replace("-", "");
		Token token = new Token();
		token.account = account;
		token.expires = System.currentTimeMillis() + EXPIRES_IN * 1000;
		tokens.put(value, token);
		into.put("access_token", value);
		into.put("expires_in", String.valueOf(EXPIRES_IN));
		return token;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Request r = new Request(exchange);
		try {
			if (r.path.equals("/oauth2/authorize")) {
				authorize(r);
			} else if (r.path.equals("/oauth2/default.html")) {
				r.send(200, "text/html; charset=utf-8", "<html><body>授权完成</body></html>".getBytes(Request.UTF8));
			} else if (r.path.equals("/oauth2/access_token")) {
				// This stub checks only the one-time code and client_id, and accepts any HTTP
				// method. The real Sina Weibo access_token endpoint expects a POST and also
				// requires client_secret, grant_type=authorization_code and the matching
				// redirect_uri; this stub ignores all of those.
				String uid = codes.remove(r.get("code"));
				if (uid == null || !CLIENT_ID.equals(r.get("client_id"))) {
					error(r, 400, "invalid_grant", 21325);
					return;
				}
				Map<String, String> reply = new LinkedHashMap<String, String>();
				issue(accounts.get(uid), reply);
				reply.put("uid", uid);
				r.json(new JSONObject(reply).put("expires_in", EXPIRES_IN));
			} else if (r.path.startsWith("/avatar/") && accounts.containsKey(r.path.substring(8).replace(".png", ""))) {
				r.send(200, "image/png", avatar(r.path.substring(8).replace(".png", "")));
			} else {
				Token token = tokens.get(r.get("access_token"));
				if (token == null || token.expires < System.currentTimeMillis()
						|| needsOpenid && !token.account.openid.equals(r.get("openid"))) {
					error(r, 401, "invalid_access_token", 21332);
				} else {
					api(r, token.account);
				}
			}
		} catch (Exception e) {
			StandInServer.log(base + r.path + ": " + e);
			error(r, 500, String.valueOf(e), 10001);
		}
	}

	private void authorize(Request r) throws IOException {
		String redirect = r.get("redirect_uri");
		boolean implicit = r.get("response_type").equals("token");
		if (!CLIENT_ID.equals(r.get("client_id")) || !redirect.equals(base + "/oauth2/default.html")
				|| !implicit && !r.get("response_type").equals("code")) {
			r.send(400, "text/html; charset=utf-8", "<html><body>invalid client_id, redirect_uri or response_type</body></html>"
					.getBytes(Request.UTF8));
			return;
		}
		String action = r.get("action");
		String location = redirect + (implicit ? "#" : "?");
		if (action.length() == 0) {
			String page = "<html><head><meta charset=\"utf-8\"/><title>授权</title></head><body><form method=\"get\" action=\"/oauth2/authorize\">"
					+ "<input type=\"hidden\" name=\"client_id\" value=\"" + CLIENT_ID + "\"/>"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\"/>"
					+ "<input type=\"hidden\" name=\"response_type\" value=\"" + (implicit ? "token" : "code") + "\"/>"
					+ "<p>城市指南 请求使用你的帐号</p><p>帐号 <input type=\"text\" name=\"account\" value=\"旅行者\"/></p>"
					+ "<button type=\"submit\" name=\"action\" value=\"allow\">授权</button>"
					+ "<button type=\"submit\" name=\"action\" value=\"deny\">取消</button></form></body></html>";
			r.send(200, "text/html; charset=utf-8", page.getBytes(Request.UTF8));
			return;
		}
		if (!action.equals("allow") || r.get("account").trim().length() == 0) {
			location += "error=access_denied&error_code=21330";
		} else if (implicit) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			Token token = issue(signIn(r.get("account").trim()), values);
			values.put("openid", token.account.openid);
			values.put("name", token.account.name);
			for (Map.Entry<String, String> value : values.entrySet()) {
				location += (location.endsWith("#") ? "" : "&") + value.getKey() + "=" + URLEncoder.encode(value.getValue(), "UTF-8");
			}
		} else {
			String code = UUID.randomUUID().toString().replace("-", "");
			codes.put(code, signIn(r.get("account").trim()).uid);
			location += "code=" + code;
		}
		r.exchange.getResponseHeaders().set("Location", location);
		r.send(302, "text/plain", new byte[0]);
	}

	private void api(Request r, Account account) throws Exception {
		Account target = accounts.get(r.get("target_uid"));
		if (r.path.equals("/2/friends.json")) {
			List<String> follows = new ArrayList<String>(account.follows);
			int cursor = (int) Math.min(r.getLong("cursor"), follows.size());
			int count = r.getLong("count") > 0 ? (int) r.getLong("count") : 20;
			int end = Math.min(cursor + count, follows.size());
			JSONArray users = new JSONArray();
			for (String uid : follows.subList(cursor, end)) {
				Account friend = accounts.get(uid);
				users.put(Request.obj("uid", uid, "name", friend.name, "screen_name", friend.screenName, "profile_image_url",
						base + "/avatar/" + uid + ".png"));
			}
			r.json(Request.obj("users", users, "previous_cursor", Math.max(0, cursor - count), "next_cursor",
					end < follows.size() ? end : 0, "total_number", follows.size()));
		} else if (r.path.equals("/2/friendship.json")) {
			r.json(Request.obj("following", target != null && account.follows.contains(target.uid)));
		} else if (r.path.equals("/2/follow.json") && r.exchange.getRequestMethod().equals("POST")) {
			if (target == null || target == account) {
				error(r, 400, "unknown user", 20003);
				return;
			}
			account.follows.add(target.uid);
			r.json(Request.obj("following", true));
		} else if (r.path.equals("/2/statuses.json") && r.exchange.getRequestMethod().equals("POST")) {
			if (r.get("status").trim().length() == 0) {
				error(r, 400, "empty status", 20008);
				return;
			}
			byte[] picture = Base64.getDecoder().decode(r.get("pic"));
			long id = nextStatusId++;
			account.statuses.add(0, Request.obj("id", id, "text", r.get("status"), "created_at", System.currentTimeMillis() / 1000,
					"pic_size", picture.length));
			account.pictures.put(id, picture);
			r.json(Request.obj("id", id, "text", r.get("status"), "pic_size", picture.length));
		} else if (r.path.equals("/2/statuses.json")) {
			r.json(Request.obj("statuses", new JSONArray(account.statuses)));
		} else if (r.path.equals("/2/statuses/pic") && account.pictures.containsKey(r.getLong("id"))) {
			r.send(200, "application/octet-stream", account.pictures.get(r.getLong("id")));
		} else {
			r.notFound();
		}
	}

	private static void error(Request r, int code, String error, int errorCode) throws IOException {
		r.send(code, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote(error) + ",\"error_code\":" + errorCode + "}")
				.getBytes(Request.UTF8));
	}

	/** A 48×48 PNG: a disc in a colour of the uid on a light ground. */
	private static byte[] avatar(String uid) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xEEEEEE));
		g.fillRect(0, 0, 48, 48);
		g.setColor(Color.getHSBColor((uid.hashCode() * 47 & 0xFF) / 255f, 0.6f, 0.8f));
		g.fillOval(4, 4, 40, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
