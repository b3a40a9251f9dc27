/*
 * Mutable holder for one timeline entry, holding its activity type, issue, acting user, content
 * text and time, all set through setters.
 */
package jp.co.cyrera.backlog.dto.timeline;

import java.util.Date;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;

/**
 * タイムラインの 1 件 (課題の追加か、コメント・更新)。
 */
public class IssueTimeLine {
	/**
	 * ActivityType value; nothing here checks that it matches the other fields.
	 */
	private ActivityType type;
	private Issue issue;
	private User user;
	private String content;
	private Date updatedOn;

	public ActivityType getType() {
		return type;
	}

	public void setType(ActivityType type) {
		this.type = type;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Date updatedOn) {
		this.updatedOn = updatedOn;
	}
}
