/*
 * Describes one changed field as original and new string values, optionally carrying attribute,
 * commit, attachment or notification details. Setting commit info also rewrites the new value into
 * a short revision label, and toString lists only the optional parts that are set.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

public class ChangelogProperty implements Serializable {
	
	private static final long serialVersionUID = -4470582460465681843L;
	
	private String field;
	private String newValue;
	private String originalValue;
	private AttributeProperty attribute;
	private CommitInfo commitInfo;
	private AttachmentInfo attachmentInfo;
	private NotificationInfo notificationInfo;
	
	public String getField() {
		return field;
	}
	
	public void setField(String field) {
		this.field = field;
	}
	
	public String getNewValue() {
		return newValue;
	}
	
	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
	
	public String getOriginalValue() {
		return originalValue;
	}
	
	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}
	
	public void setAttribute(AttributeProperty attribute) {
		this.attribute = attribute;
	}
	
	public AttributeProperty getAttribute() {
		return attribute;
	}
	
	public boolean hasAttribute() {
		return attribute != null;
	}
	
	public void setCommitInfo(CommitInfo commitInfo) {
		this.commitInfo = commitInfo;
		// Only a non-null, valid commit changes newValue; otherwise the earlier newValue stays.
		if (commitInfo != null && commitInfo.isValid()) {
			if (commitInfo.isSubversion()) {
				// A Subversion revision 1234 becomes r1234.
				this.newValue = "r" + commitInfo.getRevision();
			} else if (commitInfo.isGit()) {
				// A Git revision is cut to its first ten characters. One shorter than ten makes
				// substring throw StringIndexOutOfBoundsException.
				this.newValue = commitInfo.getRevision().substring(0, 10);
			}
		}
	}
	
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}
	
	public boolean isCommit() {
		// Commit properties are told apart by commitInfo alone, which Changelog.isUpdateIssue
		// relies on.
		return commitInfo != null;
	}
	
	public AttachmentInfo getAttachmentInfo() {
		return attachmentInfo;
	}
	
	public void setAttachmentInfo(AttachmentInfo attachmentInfo) {
		this.attachmentInfo = attachmentInfo;
	}
	
	public NotificationInfo getNotificationInfo() {
		return notificationInfo;
	}
	
	public void setNotificationInfo(NotificationInfo notificationInfo) {
		this.notificationInfo = notificationInfo;
	}
	
	public boolean isNotification() {
		// Notifications follow the same rule: set details mark the property as a notification.
		return notificationInfo != null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("field=").append(field);
		sb.append(",");
		sb.append("newValue=").append(newValue);
		sb.append(",");
		sb.append("originalValue=").append(originalValue);
		// Each optional part adds a comma and its own text only when present.
		if (hasAttribute()) {
			sb.append(",");
			sb.append("attribute=").append(attribute.toString());
		}
		if (commitInfo != null) {
			sb.append(",");
			sb.append("commit=").append(commitInfo.toString());
		}
		if (attachmentInfo != null) {
			sb.append(",");
			sb.append("attachment=").append(attachmentInfo.toString());
		}
		if (notificationInfo != null) {
			sb.append(",");
			sb.append("notification=").append(notificationInfo.toString());
		}
		return sb.toString();
	}
	
}
