/*
 * Wraps one IWXAPI handle that is created and registered in the constructor and shared by every
 * method. Two check methods report whether the target app is installed and supports the API, and
 * can show a Toast when it does not. Three share methods put a text, an image path or a webpage
 * into a WXMediaMessage and wrap it in a SendMessageToWX.Req with a timestamp transaction. They
 * send it to the session scene or the timeline scene. The share methods do no checking of their
 * own, so callers run the check methods separately.
 */
package com.tc.weibo;

import android.content.Context;
import android.widget.Toast;

import com.tc.yuanshi.km.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeiXin {

	private static final String WEIXIN_APP_ID="YOUR_WEIXIN_APP_ID";
	/**
	 * Assigned once in the constructor and used by every method afterwards.
	 */
	private IWXAPI iwxapi;

	public WeiXin(Context ctx) {
		iwxapi = WXAPIFactory.createWXAPI(ctx, WEIXIN_APP_ID);
		// Registers with the same id that was used to create the handle.
		iwxapi.registerApp(WEIXIN_APP_ID);
	}

	public boolean isWeiXinInstalledOrSupport(Context ctx, boolean autoTip) {
        // Both conditions must hold: the app must be installed and must also report API support.
        boolean isSupport = (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI());
        // The Toast needs a non-null Context and autoTip set to true; otherwise the result is
        // returned silently.
        if (!isSupport && ctx != null && autoTip) {
        	Toast.makeText(ctx, R.string.weixin_not_support, Toast.LENGTH_SHORT).show();
        }
        return isSupport;
	}
	
	public boolean isTimeLineSupport(Context ctx, boolean autoTip) {
		// Reuses the basic check first, so an app that is missing or unsupported returns false
		// with only that check's Toast.
		boolean isTLSupport = isWeiXinInstalledOrSupport(ctx, autoTip);
		if (isTLSupport) {
			//Get WXApp's Version
			int wxSdkVersion = iwxapi.getWXAppSupportAPI();
			// Timeline support depends only on the reported API level reaching this fixed
			// threshold; for example, a reported 0x21020000 is below it and gives false.
			if (wxSdkVersion >= 0x21020001) {
				isTLSupport = true;
			} else {
				isTLSupport = false;
			}
			// Reached only after the basic check passed, so at most one Toast is shown per call.
			if (!isTLSupport && ctx != null && autoTip) {
				Toast.makeText(ctx, R.string.weixin_timeline_not_support, Toast.LENGTH_SHORT).show();
			}
		}
		return isTLSupport;
	}

	public void shareText2WeiXin(String txt, boolean isWeiXin) {
		WXTextObject wXTextObject = new WXTextObject();
        wXTextObject.text = txt;
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = wXTextObject;
        // The same text also serves as the message description.
        wxMediaMessage.description = txt;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = wxMediaMessage;
        // The transaction is the current time in milliseconds, so two requests built within the
        // same millisecond get the same string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        // true sends to a single chat session and false sends to the timeline; the same mapping is
        // used in all three share methods.
        req.scene = isWeiXin ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        iwxapi.sendReq(req);
	}

	public void shareImg2WeiXin(String img, boolean isWeiXin) {
		WXImageObject wXImageObject = new WXImageObject();
		// The image is passed as a file path, not as bytes, and no thumbnail is set.
		wXImageObject.imagePath = img;
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = wXImageObject;
        
		SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = wxMediaMessage;
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scene = isWeiXin ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        iwxapi.sendReq(req);
	}
	
	/**
	 * pic_bytes becomes the thumbnail; title is used as the title, not a file name.
	 */
	public void shareWebpage2WeiXin(String title, String txt, byte[] pic_bytes, String url, boolean isWeiXin) {
		WXWebpageObject wxWebpageObject = new WXWebpageObject(url);
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.mediaObject = wxWebpageObject;
        wxMediaMessage.title = title;
        wxMediaMessage.description = txt;
        // The byte array is used as-is, without any resizing or copying here.
        wxMediaMessage.thumbData = pic_bytes;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = wxMediaMessage;
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.scene = isWeiXin ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        iwxapi.sendReq(req);
	}
}
