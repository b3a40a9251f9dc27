/*
 * Holds one user's mail-notification choices for one project: which kinds of project events
 * (issues, comments, wiki, summary, Subversion, Git) should produce a mail, plus the related User
 * and Project objects. The table and column constants name where the flags are stored. The two
 * relation constants pair with the user and project accessors so related rows can be loaded into
 * the object. Identity is the user id and project id pair. The flags play no part in equals.
 */
package jp.co.cyrera.backlog.entity;

import java.io.Serializable;

/**
 * プロジェクト担当者宛てメールの通知設定エンティティです。
 */
public class ProjectMail extends Entity implements Serializable {

	private static final long serialVersionUID = -6557215404504330756L;
	public static final String TABLE = "project_mail";
	public static final String userId_COLUMN = "USER_ID";
	public static final String projectId_COLUMN = "PROJECT_ID";
	public static final String allIssue_COLUMN = "ALL_ISSUE";
	public static final String assignedIssue_COLUMN = "ASSIGNED_ISSUE";
	public static final String createdIssue_COLUMN = "CREATED_ISSUE";
	/**
	 * Relation numbers 0 and 1 pair with the key strings below. Each key string joins this row's
	 * id column (USER_ID for the u relation, PROJECT_ID for project) to an ID column on the
	 * related row.
	 */
	public static final int u_RELNO = 0;
	public static final int project_RELNO = 1;
	public static final String u_RELKEYS = "USER_ID:ID";
	public static final String project_RELKEYS = "PROJECT_ID:ID";
	private Integer projectId;
	private Integer userId;

	public Integer getProjectId() {
		return projectId;
	}
	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}
	public Integer getUserId() {
		return userId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	/**
	 * A new instance starts with issue, comment, allIssue, wiki and summary switched on. The other
	 * flags start as Java's default false.
	 */
	private boolean issue = true;
	public boolean getIssue() {
		return issue;
	}
	public void setIssue(boolean issue) {
		this.issue = issue;
	}
	private boolean comment = true;
	public boolean getComment() {
		return comment;
	}
	public void setComment(boolean comment) {
		this.comment = comment;
	}
	/**
	 * The three issue scopes default to all issues on and both narrower scopes off, so a fresh
	 * setting mails about every issue.
	 */
	private boolean allIssue = true;
	private boolean assignedIssue ;
	private boolean createdIssue ;
	public boolean getAllIssue() {
		return allIssue;
	}
	public void setAllIssue(boolean allIssue) {
		this.allIssue = allIssue;
	}
	public boolean getAssignedIssue() {
		return assignedIssue;
	}
	public void setAssignedIssue(boolean assignedIssue) {
		this.assignedIssue = assignedIssue;
	}
	public boolean getCreatedIssue() {
		return createdIssue;
	}
	public void setCreatedIssue(boolean createdIssue) {
		this.createdIssue = createdIssue;
	}

	private boolean wiki = true;
	private boolean notified ;
	public boolean getWiki() {
		return wiki;
	}
	public void setWiki(boolean wiki) {
		this.wiki = wiki;
	}
	public boolean getNotified() {
		return notified;
	}
	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	private boolean summary = true;//プロジェクト概要
	private boolean subversion;
	private boolean git;
	public boolean getSummary() {
		return summary;
	}
	public void setSummary(boolean summary) {
		this.summary = summary;
	}
	public boolean getSubversion() {
		return subversion;
	}
	public void setSubversion(boolean subversion) {
		this.subversion = subversion;
	}
	public boolean getGit() {
		return git;
	}
	public void setGit(boolean git) {
		this.git = git;
	}

	/**
	 * The related user is held apart from userId, and setting one does not change the other.
	 */
	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * {@link #getUser()}の別名です。
	 */
	public User getU() {
		return getUser();
	}
	/**
	 * Writes through setUser, so getUser and getU always return the same object.
	 */
	public void setU(User user) {
		setUser(user);
	}

	private Project project;
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Prints both ids and every flag, then appends the inherited toString, but not the related
	 * user or project.
	 */
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("projectId=").append(projectId);
		sb.append(",");
		sb.append("userId=").append(userId);
		sb.append(",");
		sb.append("issue=").append(issue);
		sb.append(",");
		sb.append("comment=").append(comment);
		sb.append(",");
		sb.append("allIssue=").append(allIssue);
		sb.append(",");
		sb.append("assignedIssue=").append(assignedIssue);
		sb.append(",");
		sb.append("createdIssue=").append(createdIssue);
		sb.append(",");
		sb.append("wiki=").append(wiki);
		sb.append(",");
		sb.append("notified=").append(notified);
		sb.append(",");
		sb.append("summary=").append(summary);
		sb.append(",");
		sb.append("subversion=").append(subversion);
		sb.append(",");
		sb.append("git=").append(git);
		sb.append(",");
		sb.append(super.toString());
		return sb.toString();
	}

	/**
	 * Two settings are equal when their user ids and project ids match. Differing flags or related
	 * objects still compare equal.
	 */
	public boolean equals(final Object obj) {
		if (! (obj instanceof ProjectMail)) {
			return false;
		}

		// A null user or project id on the other object gives false. This object's own ids may be
		// null.
		final ProjectMail castObj = (ProjectMail) obj;
		return castObj.getUserId() != null && castObj.getUserId().equals(userId)
               && castObj.getProjectId() != null && castObj.getProjectId().equals(projectId);
	}
}
