/*
 * Data holder for one policy article. Its listing fields are title, summary, article name, release
 * date and the click and comment counters. Its detail fields are content, source name, source link
 * and collectId. It also carries a list of related Bidi notices. Getters and setters contain no
 * logic. The list starts empty rather than null, so it can be iterated without a null check unless
 * setBidList is given null.
 */
package com.ym.bidi.po;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 政策解读
 */
public class Professional {
	private String id;
	private String title;
	private String summary;
	private String articleName;
	private Date releaseDate;
	private long clickRate;
	private long commentCount;
	private String content;
	private String infoSource;
	private String infoSourceUrl;
	private String collectId;
	/**
	 * getBidList returns this same list object, so changes made by a caller alter the article;
	 * setBidList likewise stores the caller's list as given.
	 */
	private List<Bidi> bidList = new ArrayList<Bidi>();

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

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getInfoSource() {
		return infoSource;
	}

	public void setInfoSource(String infoSource) {
		this.infoSource = infoSource;
	}

	public String getInfoSourceUrl() {
		return infoSourceUrl;
	}

	public void setInfoSourceUrl(String infoSourceUrl) {
		this.infoSourceUrl = infoSourceUrl;
	}

	public String getCollectId() {
		return collectId;
	}

	public void setCollectId(String collectId) {
		this.collectId = collectId;
	}

	public List<Bidi> getBidList() {
		return bidList;
	}

	public void setBidList(List<Bidi> bidList) {
		this.bidList = bidList;
	}
}
