/*
 * Fetches one point's comments page by page with GET and appends them to a list the caller can
 * read. Paging state (timeline and the list's size as the offset) carries over between calls, so
 * repeated request calls load successive pages, and clear resets everything for a fresh listing.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSCommentList extends CommentRequester {

	private static final String TAG = "commentlist";
	
	public long timeline;
	
	public int count;
	
	public final List<YSComment> comments = new ArrayList<YSComment>();
	
	private static final int COMMENT_LIST_MAX = 10;
	
	/**
	 * Converts a type name into its numeric id by searching ys_items_type_map case-insensitively.
	 * If the point id is not positive or the name is not found, the id stays 0, and the int
	 * overload then returns false without sending anything.
	 */
	public boolean request(String sort, String current_pointtype, int current_points_id) {
		int pointtypeid = 0;
		if (current_points_id > 0) {
			for (Map.Entry<Integer, String> entry : ysApplication.ys_items_type_map.entrySet()) {
				if (entry.getValue().equalsIgnoreCase(current_pointtype)) {
					pointtypeid = entry.getKey();
					break;
				}
			}
		}
		return request(sort, pointtypeid, current_points_id);
	}
	
	/**
	 * Returns true only when the server replies with status "OK"; new comments are added after the
	 * ones already held, never in their place.
	 */
	public boolean request(String sort, int current_pointtype, int current_points_id) {
		boolean result = false;
		if (current_pointtype > 0 && current_points_id > 0) {
			// The offset is the number of comments already loaded, and the timeline comes from the
			// previous reply. For example, the first call sends offset 0 and timeline 0; if it
			// receives 10 comments and timeline T, the next call sends offset 10 and timeline T.
			parameters.put(OFFSET_PARAM, comments.size());
			parameters.put(MAX_PARAM, COMMENT_LIST_MAX);
			parameters.put(TIMELINE_PARAM, timeline);
			parameters.put(SORT_PARAM, sort);
			if (parameters.containsKey(POINTTYPE_PARAM)) {
				parameters.remove(POINTTYPE_PARAM);
			}
			parameters.put(POINTTYPE_PARAM, current_pointtype);
			if (parameters.containsKey(POINTID_PARAM)) {
				parameters.remove(POINTID_PARAM);
			}
			parameters.put(POINTID_PARAM, current_points_id);
			HttpEntity entity = request();
			if (entity != null) {
				try {
					String json = EntityUtils.toString(entity, "UTF-8");
					JSONObject resp_json = new JSONObject(json);
					JSONObject commentlist_json = resp_json.optJSONObject("commentlist");
					if (commentlist_json != null && commentlist_json.optString("status").equals("OK")) {
						result = true;
						// The timeline and count are updated from each successful reply, so the
						// next call pages from this point.
						timeline = commentlist_json.optLong("timeline");
						count = commentlist_json.optInt("count");
						JSONArray comments_json = commentlist_json.optJSONArray("comments");
						if (comments_json != null) {
							for (int i = 0; i < comments_json.length(); ++i) {
								JSONObject comment_json = comments_json.optJSONObject(i);
								YSComment comment = new YSComment(comment_json);
								comments.add(comment);
							}
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, "request", e);
				} catch (ParseException e) {
					Log.e(TAG, "request", e);
				} catch (IOException e) {
					Log.e(TAG, "request", e);
				}
			}
		}
		return result;
	}
	
	@Override
	public void init(YSApplication ysApplication, Context context, String method) {
		super.init(ysApplication, context, method);
	}
	
	public HttpEntity request() {
		return super.requestGet();
	}
	
	/**
	 * Call this before loading a different point or sort, otherwise the offset and timeline from
	 * the old list carry over.
	 */
	public void clear() {
		timeline = 0;
		count = 0;
		comments.clear();
	}
}
