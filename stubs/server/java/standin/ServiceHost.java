package standin;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * service.example: restsvcs/cgpriority (XML), commentsvcs/{issues, commentlist, likecomment,
 * anonymoustoken}, svcs/package and svcs/download (byte ranges answered with 206).
 */
class ServiceHost extends Host {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

	private final Store store;
	private final CityPackages packages;

	ServiceHost(Store store, CityPackages packages) {
		this.store = store;
		this.packages = packages;
	}

	void serve(Request r) throws Exception {
		if ("cgpriority".equals(r.method)) {
			cgpriority(r);
		} else if ("issues".equals(r.method)) {
			if (r.get("issue").trim().length() == 0) {
				r.reply("ERROR", "error", "empty issue");
			} else {
				r.reply("OK", "id", store.issue(r.get("email"), r.get("issue")));
			}
		} else if ("commentlist".equals(r.method)) {
			int max = (int) r.getLong("max");
			r.json(Request.obj(r.method, store.page((int) r.getLong("pointtype"), r.getLong("pointid"),
					(int) r.getLong("offset"), max > 0 ? max : 10, r.getLong("timeline"), r.get("sort")).put("status", "OK")));
		} else if ("likecomment".equals(r.method)) {
			int likes = store.user(r.get("oauth_token")) == null ? -2 : store.like(r.getLong("commentid"), r.get("oauth_token"));
			if (likes < 0) {
				r.reply("ERROR", "error", likes == -2 ? "invalid oauth_token" : "no such comment");
			} else {
				r.reply("OK", "likeCount", likes);
			}
		} else if ("anonymoustoken".equals(r.method)) {
			r.reply("OK", "anonymoustoken", store.issueToken("匿名用户"));
		} else if ("package".equals(r.method)) {
			Integer version = packages.versions.get(r.get("id") + "/" + r.get("type"));
			r.json(Request.obj("detail", Request.obj("modified", version == null ? 0 : version)));
		} else if ("download".equals(r.method)) {
			download(r);
		} else {
			r.notFound();
		}
	}

	/** Points of the POIs of one type in city cgid: "id=points,..." for those with any activity, or "0=0". */
	private void cgpriority(Request r) throws Exception {
		String type = r.get("pointtype").toLowerCase();
		List<Long> ids = packages.poiIds.get(r.get("cgid") + "/" + type);
		StringBuilder points = new StringBuilder();
		for (long id : ids == null ? Arrays.<Long> asList() : ids) {
			int n = store.activity(type, id);
			if (n > 0) points.append(points.length() == 0 ? "" : ",").append(id).append('=').append(n);
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><cgpriority><status>" + (ids == null ? "ERROR" : "OK")
				+ "</status><points>" + (points.length() == 0 ? "0=0" : points) + "</points></cgpriority>";
		r.send(200, "text/xml; charset=utf-8", xml.getBytes(Request.UTF8));
	}

	/**
	 * The package asked for by type and id, from the byte the Range header names, with 206. A stale
	 * upgradeTo gets 404, after which the app asks svcs/package for the current timestamp.
	 */
	private void download(Request r) throws Exception {
		String key = r.get("id") + "/" + r.get("type");
		byte[] zip = packages.zips.get(key);
		if (zip == null || !String.valueOf(packages.versions.get(key)).equals(r.get("upgradeTo"))) {
			r.notFound();
			return;
		}
		String range = r.exchange.getRequestHeaders().getFirst("Range");
		Matcher from = RANGE.matcher(range == null ? "" : range);
		if (!from.find()) {
			r.send(200, "application/zip", zip);
			return;
		}
		int start = Integer.parseInt(from.group(1));
		if (start >= zip.length) {
			r.exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
			r.send(416, "text/plain", new byte[0]);
			return;
		}
		r.exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (zip.length - 1) + "/" + zip.length);
		r.send(206, "application/zip", Arrays.copyOfRange(zip, start, zip.length));
	}
}
