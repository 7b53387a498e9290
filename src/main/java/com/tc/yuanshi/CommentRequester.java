/*
 * Configures a YSRequester for the comment service. Unlike CGQuotas, init sets the inherited
 * fields itself rather than calling super.init. It builds url from the comment base address plus
 * method, and it adds the app name as a parameter. The constants name the supported methods and
 * request parameters.
 */
package com.tc.yuanshi;

import android.content.Context;

public class CommentRequester extends YSRequester
{
	private static final String COMMENT_URL = "https://service.example/commentsvcs/";
	
	public static final String ISSUES_METHOD = "issues";
	public static final String COMMENTLIST_METHOD = "commentlist";
	public static final String LIKECOMMENT_METHOD = "likecomment";
	public static final String ANONYMOUSTOKEN_METHOD = "anonymoustoken";
	
	public static final String APPNAME_PARAM = "appname";
	public static final String POINTID_PARAM = "pointid";
	public static final String POINTTYPE_PARAM = "pointtype";
	public static final String OAUTH_TOKEN_PARAM = "oauth_token";
	public static final String COMMENTID_PARAM = "commentid";
	
	@Override
	public void init(YSApplication ysApplication, Context context, String method) {
		this.ysApplication = ysApplication;
		this.context = context;
		this.method = method;
		// For example, ISSUES_METHOD gives the base address followed by "issues".
		this.url = COMMENT_URL + method;
		// Added to the shared parameters map on each init, so every request carries the app name.
		this.parameters.put(APPNAME_PARAM, ysApplication.appname);
	}
}
