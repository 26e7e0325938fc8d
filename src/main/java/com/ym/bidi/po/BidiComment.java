/*
 * Data holder for one comment on a bid notice: the comment text, the commenter's phone and the
 * creation date, each with a plain getter and setter.
 */
package com.ym.bidi.po;

import java.util.Date;

/**
 * 招标信息评论
 */
public class BidiComment {
	private String comment;
	private String phone;
	private Date createDate;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}
