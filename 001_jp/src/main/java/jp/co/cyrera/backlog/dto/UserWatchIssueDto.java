/*
 * Extends the user watch entity with per-issue update state: whether the watched issue changed,
 * the latest and marked comment ids, and the last update time.
 */
package jp.co.cyrera.backlog.dto;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.entity.UserWatch;

/**
 * ユーザー課題ウォッチテーブルを課題テーブルを結合したエンティティ。
 */
public class UserWatchIssueDto
	extends
		UserWatch {

	private static final long serialVersionUID = -5510646660515867106L;

	private Boolean isUpdated;
	private Integer latestCommentId;
	private Integer markedCommentId;
	private Timestamp lastUpdated;

	public Boolean getIsUpdated() {
		// An unset flag reads as true, so a watch with no stored state is reported as updated.
		return (isUpdated == null ? true : isUpdated);
	}

	public void setIsUpdated(final Boolean isUpdated) {
		this.isUpdated = isUpdated;
	}

	public Integer getLatestCommentId() {
		return latestCommentId;
	}

	public void setLatestCommentId(final Integer latestCommentId) {
		this.latestCommentId = latestCommentId;
	}

	public Integer getMarkedCommentId() {
		return markedCommentId;
	}

	public void setMarkedCommentId(final Integer markedCommentId) {
		this.markedCommentId = markedCommentId;
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(final Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

}
