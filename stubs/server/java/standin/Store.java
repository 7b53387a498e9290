package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app sends while the server runs: issued tokens, comments (with sign-ins, shares and
 * records) and their pictures and likes, favourite counts and feedback. Seeded from comments.json.
 */
final class Store {
	/** POI type names by type id (Site=1 ... Fun=5), lowercase as the app sends them. */
	static final String[] TYPES = { "", "site", "restaurant", "hotel", "shopping", "fun" };
	static final int COMMENTS = 0, FAVORS = 1, SHARES = 2, SIGNS = 3;
	private static final int THUMBNAIL_WIDTH = 240;

	static final class Comment {
		long id;
		int commentType;
		JSONObject json;
		byte[] picture, thumbnail;
		final Set<String> likers = new HashSet<String>();
	}

	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, int[]> counts = new HashMap<String, int[]>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<String> issues = new ArrayList<String>();

	Store(File data) throws Exception {
		JSONArray seed = new JSONArray(CityPackages.read(new File(data, "comments.json")));
		for (int i = 0; i < seed.length(); i++) {
			JSONObject comment = seed.getJSONObject(i);
			Object pic = comment.remove("pic");
			add(0, comment, pic == null ? null : Files.readAllBytes(new File(data, (String) pic).toPath()));
		}
	}

	/** Issues a new token for a user name ("匿名用户" for anonymous ones). */
	synchronized String issueToken(String userName) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, userName);
		return token;
	}

	/** The same account always gets the same token. */
	synchronized String login(String account, String userName) {
		String token = accounts.get(account);
		if (token == null) {
			token = issueToken(userName);
			accounts.put(account, token);
		}
		return token;
	}

	/** The user name of an issued token, null for a token never issued. */
	synchronized String user(String token) {
		return tokens.get(token);
	}

	/** A copy of {comments, favourites, shares, sign-ins} for one POI. */
	synchronized int[] counts(String type, long poiId) {
		return live(type, poiId).clone();
	}

	synchronized int favor(String type, long poiId, boolean increase) {
		int[] n = live(type, poiId);
		n[FAVORS] = Math.max(0, n[FAVORS] + (increase ? 1 : -1));
		return n[FAVORS];
	}

	/** Keeps a feedback message; returns its number. */
	synchronized int issue(String email, String issue) {
		issues.add(email + ": " + issue);
		return issues.size();
	}

	/** Stores a comment (type 0), sign-in (1), share (2) or record (3) and counts it for its POI. */
	synchronized Comment add(int commentType, JSONObject json, byte[] picture) throws JSONException {
		Comment comment = new Comment();
		comment.id = comments.size() + 1;
		comment.commentType = commentType;
		comment.json = json.put("id", comment.id);
		if (picture != null) {
			comment.picture = picture;
			comment.thumbnail = thumbnail(picture);
			json.put("img", "/pics/" + comment.id + ".jpg");
		}
		comments.add(comment);
		int pointType = json.optInt("pointtype");
		long pointId = json.optLong("pointid");
		int[] kinds = { COMMENTS, SIGNS, SHARES };
		if (pointType > 0 && pointType < TYPES.length && pointId > 0 && commentType < kinds.length) {
			live(TYPES[pointType], pointId)[kinds[commentType]]++;
		}
		return comment;
	}

	synchronized Comment comment(long id) {
		return id > 0 && id <= comments.size() ? comments.get((int) id - 1) : null;
	}

	/**
	 * One page of a POI's comments, most liked first ("like", "hot"), else newest first ("new", and
	 * "manual": with no editors to pick them, the picks are the newest). timeline is the newest comment
	 * id of the first page, so later pages keep to the same comments.
	 */
	synchronized JSONObject page(int pointType, long pointId, int offset, int max, long timeline, String sort)
			throws JSONException {
		if (timeline <= 0) timeline = comments.size();
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.commentType == 0 && c.id <= timeline && c.json.optInt("pointtype") == pointType
					&& c.json.optLong("pointid") == pointId) {
				list.add(c);
			}
		}
		final String key = "like".equals(sort) || "hot".equals(sort) ? "like" : null;
		Collections.sort(list, new Comparator<Comment>() {
			public int compare(Comment a, Comment b) {
				int byKey = key == null ? 0 : b.json.optInt(key) - a.json.optInt(key);
				return byKey != 0 ? byKey : Long.signum(b.id - a.id);
			}
		});
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, offset); i < list.size() && i < offset + max; i++) {
			page.put(list.get(i).json);
		}
		return Request.obj("timeline", timeline, "count", list.size(), "comments", page);
	}

	/** Adds one like per token; returns the like count, or -1 for an unknown comment. */
	synchronized int like(long commentId, String token) throws JSONException {
		Comment comment = comment(commentId);
		if (comment == null) return -1;
		if (comment.likers.add(token)) comment.json.put("like", comment.json.optInt("like") + 1);
		return comment.json.optInt("like");
	}

	/** Points for the "hot" order: everything stored about the POI. */
	synchronized int activity(String type, long poiId) {
		int sum = 0;
		for (int n : live(type, poiId)) sum += n;
		return sum;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private int[] live(String type, long poiId) {
		String key = type.toLowerCase() + ":" + poiId;
		int[] n = counts.get(key);
		if (n == null) counts.put(key, n = new int[4]);
		return n;
	}

	/** A JPEG at most THUMBNAIL_WIDTH wide; the picture itself when it can't be read. */
	private static byte[] thumbnail(byte[] picture) {
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(picture));
			if (in == null) return picture;
			int w = Math.min(THUMBNAIL_WIDTH, in.getWidth());
			int h = Math.max(1, in.getHeight() * w / in.getWidth());
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(in, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", bytes);
			return bytes.toByteArray();
		} catch (Throwable e) {
			// a JDK without image support keeps the full picture
			return picture;
		}
	}
}
