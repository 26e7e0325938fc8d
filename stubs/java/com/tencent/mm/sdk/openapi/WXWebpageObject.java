/* Stand-in for the WeChat SDK's WXWebpageObject, written for this project: the link a message shares. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
