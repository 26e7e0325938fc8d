/*
 * Data holder for what a WeChat share sends: title, summary, target URL and thumbnail bytes.
 * WeiXinUtils.shareWeixin reads all four.
 */
package com.ym.bidi.po;

/**
 * 微信分享内容
 */
public class WeiXinShare {
	private String title;
	private String summary;
	private String url;
	/**
	 * The array is stored and returned as given, not copied.
	 */
	private byte[] thumbData;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public byte[] getThumbData() {
		return thumbData;
	}

	public void setThumbData(byte[] thumbData) {
		this.thumbData = thumbData;
	}
}
