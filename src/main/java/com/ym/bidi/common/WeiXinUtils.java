/*
 * A lazily created singleton that shares a web page to WeChat. It first checks that the WeChat app
 * is installed; if not, it shows a toast and stops. Otherwise it wraps the url, title, summary and
 * thumbnail from a WeiXinShare into a media message and sends it as a request. The instance holds
 * no state, so the singleton only avoids repeated allocation.
 */
package com.ym.bidi.common;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.ym.bidi.R;
import com.ym.bidi.po.WeiXinShare;

/**
 * 微信分享：把标题、摘要、链接和缩略图发给微信好友（scene 0）或朋友圈（scene 1）。
 */
public class WeiXinUtils {

	private static WeiXinUtils instance;

	public static synchronized WeiXinUtils getInstance() {
		if (instance == null) {
			instance = new WeiXinUtils();
		}
		return instance;
	}

	public void shareWeixin(Context context, int scene, WeiXinShare share) {
		// No WeChat app id is configured, so none is given.
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, context.getString(R.string.tip_uninstall_weixin),
					Toast.LENGTH_SHORT).show();
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = share.getUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = share.getTitle();
		msg.description = share.getSummary();
		msg.thumbData = share.getThumbData();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Each send gets a distinct transaction tag because it carries the current time in
		// milliseconds.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		// Only scene 1 selects the timeline; 0 and every other value go to a chat session.
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
