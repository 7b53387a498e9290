// Stand-in for the WeChat SDK: the base of its requests.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
