/*
 * Sends the app's requests to the comment service and hands back each parsed response body as a
 * JSONObject. Every method builds its own HttpClient from NetUtil.getHttpClient(true), sends one
 * GET or POST to the base URL plus an endpoint name, and parses the body only for status 200.
 * Non-200 replies, I/O failures and unparseable bodies all yield null. After the try block each
 * request is aborted and the client's connection manager shut down, so no client is reused between
 * calls. The login and anonymous-token requests pass their parameters or URL through RecordUtil
 * helpers, while the comment request adds its t and m fields itself.
 */
package com.tc.yuanshi.record;

import android.text.TextUtils;
import android.util.Log;

import com.tc.net.NetUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordMethod
{
    public static final String SINA = "sina";
    public static final String TENCENT = "tencent";
    public static final String DOUBAN = "douban";
    public static final String RENREN = "renren";
    public static final String WEIXIN = "weixin";

    private static final String HTTP = "https://";
    /**
     * Base URL ending in a slash, so each endpoint constant below is appended directly; adding
     * CURTIME, for example, gives a path ending in commentsvcs/curtime.
     */
    public static final String COMMUNITY_SERVER_URL = HTTP + "community.example/commentsvcs/";
    private static final String CURTIME = "curtime";
    private static final String COMMENT = "comment";
    private static final String OTHERLOGIN = "otherlogin";
    private static final String ANONYMOUSTOKEN = "anonymoustoken";

    /**
     * 服务器当前时间
     */
    public static JSONObject getCurTime()
    {
        JSONObject jsonObject = null;

        // A new client for this call only; it is shut down at the end of the method, so it must
        // not be kept or shared.
        HttpClient httpClient = NetUtil.getHttpClient(true);

        HttpGet httpGet = new HttpGet(COMMUNITY_SERVER_URL + CURTIME);

        try
        {
            HttpResponse httpResponse = httpClient.execute(httpGet);

            // Only status 200 is parsed; any other code leaves jsonObject null without raising an
            // exception.
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
                String body = EntityUtils.toString(httpResponse.getEntity());
                Log.v("", body);

                jsonObject = new JSONObject(body);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Runs after the try/catch whether or not the request succeeded, releasing the request and
        // closing this call's connections; every caught exception falls through to here.
        httpGet.abort();
        httpClient.getConnectionManager().shutdown();

        return jsonObject;
    }

    /**
     * 三方账号登录
     *
     * @param type              第三方平台类型
     * @param uid               用户 id
     * @param access_token      token
     * @param tencent_openid    腾讯 open id
     * @param appname           APP 名称
     */
    public static JSONObject postOtherUserLogin(String type, String uid, String access_token, String tencent_openid, String appname)
    {
        JSONObject jsonObject = null;

        HttpClient httpClient = NetUtil.getHttpClient(true);

        HttpPost httpPost = new HttpPost(COMMUNITY_SERVER_URL + OTHERLOGIN);

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // Every field is added even when its value is null or empty; unlike PostComment there is
        // no emptiness filter here.
        formParams.add(new BasicNameValuePair("type", type));
        formParams.add(new BasicNameValuePair("uid", uid));
        formParams.add(new BasicNameValuePair("access_token", access_token));
        formParams.add(new BasicNameValuePair("tencent_openid", tencent_openid));
        formParams.add(new BasicNameValuePair("appname", appname));

        // 拼接时间戳和 MD5 至请求 param
        RecordUtil.addTimeAndMD5(formParams);

        // The timestamp and MD5 must be in formParams before the form entity is built, since
        // UrlEncodedFormEntity encodes the list when constructed and later additions would not be
        // sent.
        try
        {
            httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
                // 响应中含有 token, 不写入日志
                String body = EntityUtils.toString(httpResponse.getEntity());

                jsonObject = new JSONObject(body);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UnsupportedEncodingException is a subclass of IOException, so its catch has to come
            // first; both only print the trace and leave the result null.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        httpPost.abort();
        httpClient.getConnectionManager().shutdown();

        return jsonObject;
    }

    /**
     * 获取匿名的 token
     */
    public static JSONObject getAnonymousToken()
    {
        JSONObject jsonObject = null;

        HttpClient httpClient = NetUtil.getHttpClient(true);

        // The URL itself is passed through RecordUtil.getTimeAndMD5 before the GET is built,
        // whereas the POST requests carry their extra fields in the body.
        HttpGet httpGet = new HttpGet(RecordUtil.getTimeAndMD5(COMMUNITY_SERVER_URL + ANONYMOUSTOKEN));

        try
        {
            HttpResponse httpResponse = httpClient.execute(httpGet);

            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
                // 响应中含有 token, 不写入日志
                String body = EntityUtils.toString(httpResponse.getEntity());

                jsonObject = new JSONObject(body);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        httpGet.abort();
        httpClient.getConnectionManager().shutdown();

        return jsonObject;
    }

    /**
     * 发表点评
     *
     * @param oauth_token           用户 token 或匿名 token
     * @param appname               app name
     * @param pointtype             service name
     * @param pointid               data objectid
     * @param mark                  评价
     * @param content               评论文字
     * @param pic                   图片文件路径
     * @param sina_access_token     新浪 access token
     * @param tencent_access_token  qq access token
     * @param tencent_openid        qq openid
     * @param la                    纬度
     * @param lo                    经度
     */
    public static JSONObject PostComment(String oauth_token, String appname, String pointtype, String pointid, String mark, String content, String pic, String transmit,
                                  String sina_access_token, String tencent_access_token, String tencent_openid,
                                  final String la, final String lo, final String extra,
                                  final String tencent_repost, final String sina_repost, final String comment_type)
    {
        JSONObject jsonObject = null;
        HttpClient httpClient = NetUtil.getHttpClient(true);

        HttpPost httpPost = new HttpPost(COMMUNITY_SERVER_URL + COMMENT);

        // Multipart is used so the optional picture file can travel with the text fields.
        MultipartEntity multipartEntity = new MultipartEntity();

        // 拼接参数到 map, 并生成时间戳和 MD5
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        try
        {
            // Only appname, content, extra and the two repost fields are given UTF-8 explicitly;
            // the other parts use StringBody's default charset, which matters if they ever hold
            // non-ASCII text.
            multipartEntity.addPart("oauth_token", new StringBody(oauth_token));
            multipartEntity.addPart("appname", new StringBody(appname, Charset.forName("UTF-8")));
            multipartEntity.addPart("pointtype", new StringBody(pointtype));
            multipartEntity.addPart("pointid", new StringBody(pointid));
            multipartEntity.addPart("mark", new StringBody(mark));
            multipartEntity.addPart("content", new StringBody(content, Charset.forName("UTF-8")));
            multipartEntity.addPart("comment_type", new StringBody(comment_type));

            // The map mirrors each text part added to the entity, required and optional alike, and
            // is what NetUtil.getMd5 works over; the pic file part is never put into it.
            hashMap.put("oauth_token", oauth_token);
            hashMap.put("appname", appname);
            hashMap.put("pointtype", pointtype);
            hashMap.put("pointid", pointid);
            hashMap.put("mark", mark);
            hashMap.put("content", content);
            hashMap.put("comment_type", comment_type);

            // TextUtils.isEmpty is true for null and for an empty string, so either one skips the
            // optional part and its map entry.
            if(!TextUtils.isEmpty(pic))
            {
                multipartEntity.addPart("pic", new FileBody(new File(pic)));
            }

            if(!TextUtils.isEmpty(transmit))
            {
                multipartEntity.addPart("transmit", new StringBody(transmit));
                hashMap.put("transmit", transmit);
            }

            if(!TextUtils.isEmpty(sina_access_token))
            {
                multipartEntity.addPart("sina_access_token", new StringBody(sina_access_token));
                hashMap.put("sina_access_token", sina_access_token);
            }

            if(!TextUtils.isEmpty(tencent_access_token))
            {
                multipartEntity.addPart("tencent_access_token", new StringBody(tencent_access_token));
                hashMap.put("tencent_access_token", tencent_access_token);
            }

            if(!TextUtils.isEmpty(tencent_openid))
            {
                multipartEntity.addPart("tencent_openid", new StringBody(tencent_openid));
                hashMap.put("tencent_openid", tencent_openid);
            }

            // A coordinate of exactly "0" is treated as absent; for example la "0" with lo "121.5"
            // sends lo only, while other zero spellings such as "0.0" are still sent.
            if(!TextUtils.isEmpty(la) && !"0".equals(la))
            {
                multipartEntity.addPart("la", new StringBody(la));
                hashMap.put("la", la);
            }

            if(!TextUtils.isEmpty(lo) && !"0".equals(lo))
            {
                multipartEntity.addPart("lo", new StringBody(lo));
                hashMap.put("lo", lo);
            }

            if(!TextUtils.isEmpty(extra))
            {
                multipartEntity.addPart("extra", new StringBody(extra, Charset.forName("UTF-8")));
                hashMap.put("extra", extra);
            }

            if(!TextUtils.isEmpty(tencent_repost))
            {
                multipartEntity.addPart("tencent_repost", new StringBody(tencent_repost, Charset.forName("UTF-8")));
                hashMap.put("tencent_repost", tencent_repost);
            }

            if(!TextUtils.isEmpty(sina_repost))
            {
                multipartEntity.addPart("sina_repost", new StringBody(sina_repost, Charset.forName("UTF-8")));
                hashMap.put("sina_repost", sina_repost);
            }

            // 时间戳和 MD5
            String serverTime = RecordUtil.getServerTime();
            // t carries the value from RecordUtil.getServerTime and m the MD5 of that same value
            // with the map, so both use one serverTime read and the map must be complete before
            // this point.
            multipartEntity.addPart("t", new StringBody(serverTime));
            multipartEntity.addPart("m", new StringBody(NetUtil.getMd5(serverTime, hashMap)));

            httpPost.setEntity(multipartEntity);

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                String body = EntityUtils.toString(httpResponse.getEntity());
                Log.v("", body);

                jsonObject = new JSONObject(body);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Same cleanup as the other requests; reached after any of the four caught exceptions,
        // with jsonObject still null if the failure came before parsing.
        httpPost.abort();
        httpClient.getConnectionManager().shutdown();

        return jsonObject;
    }
}
