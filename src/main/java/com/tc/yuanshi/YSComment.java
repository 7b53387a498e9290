/*
 * Value object for one comment, filled from a JSON object in the server's response. Missing keys
 * fall back to the defaults of the opt* getters, and the image path is turned into a full URL only
 * when it holds real content.
 */
package com.tc.yuanshi;

import org.json.JSONObject;

public class YSComment {
	public YSComment(JSONObject comment_json) {
		this.id = comment_json.optLong("id");
		this.pointtype = comment_json.optInt("pointtype");
		this.pointid = comment_json.optLong("pointid");
		this.pointname = comment_json.optString("pointname");
		this.content = comment_json.optString("content");
		this.username = comment_json.optString("username");
		this.like = comment_json.optInt("like");
		this.reply = comment_json.optInt("reply");
		this.star = comment_json.optInt("star");
		this.la = comment_json.optDouble("la");
		this.lo = comment_json.optDouble("lo");
		this.img = comment_json.optString("img");
		// optString turns a JSON null into the text "null", so only paths longer than four
		// characters get the comment host prefix and an http scheme; anything shorter leaves img
		// null.
		this.img = img != null && img.length() > String.valueOf((Object)null).length() ? 
				("https://comments.example" + img).replaceAll("https://", "http://") : null;
		this.createtime = comment_json.optString("createtime");
		this.source = comment_json.optString("source");
	}
	
	public long id;

	public int pointtype;
	public long pointid;
	public String pointname;
	public String content;
	public String username;
	public int like;
	public int reply;
	/**
	 * This value is read with optInt, so any fractional star rating is truncated before it is
	 * stored as a float.
	 */
	public float star;
	public double la;
	public double lo;
    public String img;
    public String createtime;
    public String source;
}
