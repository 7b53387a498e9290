// Stand-in for the WeChat SDK: a web page message body.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject(String url) {
		webpageUrl = url;
	}
}
