/*
 * Adapts a user's watched-issue record to the WatchItem view by reading every value through the
 * wrapped record, mostly from its issue and project. Links point at the issue page and jump to a
 * comment anchor, preferring the marked comment over the latest one.
 */
package jp.co.cyrera.backlog.dto.watchitem;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.dto.UserWatchIssueDto;

public class WatchIssue implements WatchItem {
	
	private static final long serialVersionUID = 1383598301412524199L;

	private final UserWatchIssueDto dto;
	
	/**
	 * Package-private, so instances come from WatchItemType.ISSUE.convert, which checks the
	 * record's class first.
	 */
	WatchIssue(UserWatchIssueDto dto) {
		this.dto = dto;
	}
	
	@Override
	public Boolean getIsUpdated() {
		return dto.getIsUpdated();
	}
	
	@Override
	public String getKey() {
		return dto.getIssue().getKey();
	}
	
	@Override
	public String getImage() {
		return dto.getProject().getIcon();
	}
	
	@Override
	public String getTitle() {
		return dto.getIssue().getSummary();
	}
	
	@Override
	public Integer getId() {
		return dto.getIssue().getId();
	}
	
	@Override
	public String getUrl() {
		// For key ABC-1 with marked comment 5 this gives /view/ABC-1#comment-5. With neither
		// comment id set it is just /view/ABC-1.
		StringBuilder sb = new StringBuilder();
		sb.append("/view/");
		sb.append(getKey()); // issue key
		if (getMarkedCommentId() != null) {
			sb.append("#comment-");
			sb.append(getMarkedCommentId()); // comment id
			
		} else if (getLatestCommentId() != null) {
			sb.append("#comment-");
			sb.append(getLatestCommentId()); // comment id
		}
		return sb.toString();
	}
	

	@Override
	public String getUrlForDialog() {
		// The dialogMode query must come before the fragment, e.g.
		// /view/ABC-1?dialogMode=true#comment-5.
		String path = "/view/" +  getKey() + "?dialogMode=true";
		if (getMarkedCommentId() != null) {
			return path + "#comment-" + getMarkedCommentId();
			
		} else if (getLatestCommentId() != null) {
			return path + "#comment-" + getLatestCommentId();
		}
		return path;
	}
	

	public Integer getLatestCommentId() {
		return dto.getLatestCommentId();
	}
	
	public Integer getMarkedCommentId() {
		return dto.getMarkedCommentId();
	}
	
	@Override
	public String getNote() {
		return dto.getNote();
	}
	
	@Override
	public Timestamp getLastUpdated() {
		return dto.getLastUpdated();
	}
	
	@Override
	public Integer getStatusId() {
		return dto.getIssue().getStatusId();
	}
	
	@Override
	public String getStatusLabel() {
		return dto.getIssue().getStatusLocalizedLabel();
	}
	
}
