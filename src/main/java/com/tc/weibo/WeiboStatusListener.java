/*
 * Callback interface that receives an int status together with an untyped payload object.
 */
package com.tc.weibo;

public interface WeiboStatusListener {
	void onWeiboStatus(int status, Object obj);
}
