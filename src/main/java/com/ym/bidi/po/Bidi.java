/*
 * Plain data holder for one bid notice: id, title, summary, region, release date, click count and
 * comment count. Each field has a getter and setter with no logic or validation.
 */
package com.ym.bidi.po;

import java.util.Date;

/**
 * 招标信息
 */
public class Bidi {
	private String id;
	private String title;
	private String summary;
	private String region;
	private Date releaseDate;
	/**
	 * The counters are longs and stay 0 until they are set.
	 */
	private long clickRate;
	private long commentCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public long getClickRate() {
		return clickRate;
	}

	public void setClickRate(long clickRate) {
		this.clickRate = clickRate;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(long commentCount) {
		this.commentCount = commentCount;
	}
}
