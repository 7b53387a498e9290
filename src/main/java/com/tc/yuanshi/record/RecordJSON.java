/*
 * Turns the JSON objects returned by RecordMethod into plain results for callers: each method
 * makes one request, reads a status or value under a response-specific wrapper key, and on an OK
 * login or anonymous-token response stores the received token through RecordUtil. A null JSON
 * object or any JSONException leaves the result null or only partly filled, and the exception is
 * only printed.
 */
package com.tc.yuanshi.record;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordJSON
{
    /**
     * Sent as the appname field with the login and comment requests.
     */
    private static final String APP_NAME = "YUANSHI";

    /**
     * 获取服务器当前时间
     */
    public static String getCurTime()
    {
        String serverTime = null;

        JSONObject curTimeJSON = RecordMethod.getCurTime();
        if(curTimeJSON != null)
        {
            try
            {
                // Expects the shape {"curtime":{"time":...}}; a missing key throws JSONException,
                // so null is returned, the same as when the request yields nothing.
                serverTime = curTimeJSON.getJSONObject("curtime").getString("time");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return serverTime;
    }

    /**
     * 第三方账号登录
     */
    public static String otherUserLogin(Context context, String type, String uid, String access_token, String tencent_openid)
    {
        String status = null;

        JSONObject otherUserJSON = RecordMethod.postOtherUserLogin(type, uid, access_token, tencent_openid, APP_NAME);
        if(otherUserJSON != null)
        {
            try
            {
                // status is assigned before the token and nickname are read, so a response with
                // status OK but no token still returns OK while nothing is stored locally.
                status = otherUserJSON.getJSONObject("otherlogin").getString("status");
                // Any other status, including null, is returned unchanged without touching local
                // storage.
                if("OK".equals(status))
                {
                    // token 记录在本地
                    RecordUtil.setTCToken(context,
                            otherUserJSON.getJSONObject("otherlogin").getJSONObject("token").getString("access_token"),
                            type,
                            otherUserJSON.getJSONObject("otherlogin").getString("nickname"));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * 获取匿名的 token
     */
    public static String getAnonymousToken(Context context)
    {
        String status = null;

        JSONObject anonymousTokenJSON = RecordMethod.getAnonymousToken();
        if(anonymousTokenJSON != null)
        {
            try
            {
                status = anonymousTokenJSON.getJSONObject("anonymoustoken").getString("status");
                if("OK".equals(status))
                {
                    // 匿名 token 记录在本地
                    RecordUtil.setTCAnonymousToken(context, anonymousTokenJSON.getJSONObject("anonymoustoken").getString("anonymoustoken"));
                    // The anonymous option count is set back to 0 in the same step as the new
                    // anonymous token is saved.
                    RecordUtil.setTCAnonymousOptionCount(context, 0);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * 发表评论
     */
    public static String[] comment(Context context, String pointtype, String pointid, String mark, String content, String pic, String transmit,
                                 String sina_access_token, String tencent_access_token, String tencent_openid,
                                 final String la, final String lo, String extra,
                                 String tencent_repost, String sina_repost, String comment_type)
    {
        // Stays null if the request yields no JSON. If "htmlurl" is missing, the array is still
        // returned with result[1] left null.
        String[] result = null;
        // Uses the token from RecordUtil.getTCToken when it is not null and the anonymous token
        // otherwise; getTCToken is read twice, once for the test and once for the value.
        JSONObject pushCommentJSON = RecordMethod.PostComment(
                (RecordUtil.getTCToken(context) == null) ? RecordUtil.getTCAnonymousToken(context) : RecordUtil.getTCToken(context),
                APP_NAME, pointtype, pointid, mark, content, pic, transmit, sina_access_token, tencent_access_token, tencent_openid, la, lo, extra, tencent_repost, sina_repost, comment_type);

        if(pushCommentJSON != null)
        {
            try
            {
                // If the response has no comment object, the exception is thrown before the array
                // is created, so null is returned.
                JSONObject jsonObject = pushCommentJSON.getJSONObject("comment");
                result = new String[2];
                result[0] = jsonObject.getString("status");
                result[1] = jsonObject.getString("htmlurl");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }
}
