/* Stand-in for the WeChat SDK's WXMediaMessage, written for this project: a shared link with its title, description and thumbnail. */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	/**
	 * The SDK's constructor takes any media object type.
	 */
	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
