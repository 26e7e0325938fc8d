/*
 * Data holder for one saved favourite: id, title, summary, article name, a flag string and the
 * release date. Each field is exposed through a plain getter and setter with no validation, and
 * every field stays null until it is set.
 */
package com.ym.bidi.po;

import java.util.Date;

/**
 * 我的收藏
 */
public class MyFavorite {
	private String id;
	private String title;
	private String infoSummary;
	private String articleName;
	private String flag;
	private Date releaseDate;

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

	public String getInfoSummary() {
		return infoSummary;
	}

	public void setInfoSummary(String infoSummary) {
		this.infoSummary = infoSummary;
	}

	public String getArticleName() {
		return articleName;
	}

	public void setArticleName(String articleName) {
		this.articleName = articleName;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}
}
