// Stand-in for the WeChat SDK: its factory. The handle reports an installed client that supports
// timeline sharing, accepts every request, and keeps the last one sent in lastReq.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/** The last request a handle accepted. */
	public static volatile BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}

			public int getWXAppSupportAPI() {
				return 0x21020001;
			}

			// The real SDK checks the request and opens the WeChat client; here the request is
			// only stored.
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return true;
			}
		};
	}
}
