/*
 * Row of the comment table holding the content, the changelog stored as XML text, and the loaded
 * author and issue. A transient Changelog is parsed lazily from changelogXml, and setChangelog
 * writes the XML back so the two stay in step.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the comment table.
 */
public class Comment extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "comment";

	/**
	 * Column name for changelogXml, whose field name differs from the CHANGELOG column.
	 */
	public static final String changelogXml_COLUMN = "CHANGELOG";

	public static final int createdUser_RELNO = 0;
	public static final String createdUser_RELKEYS = "CREATED_USER_ID:ID";
	public static final int issue_RELNO = 1;
	public static final String issue_RELKEYS = "ISSUE_ID:ID";

	private Integer id;
	private Integer projectId;
	private Integer issueId;
	private String content;
	private String changelogXml;
	private User createdUser;
	private Issue issue;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getChangelogXml() {
		return changelogXml;
	}

	public void setChangelogXml(String changelogXml) {
		this.changelogXml = changelogXml;
	}

	public User getCreatedUser() {
		return createdUser;
	}

	public void setCreatedUser(User createdUser) {
		this.createdUser = createdUser;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	/**
	 * changelog 列の XML から読み込んだ変更ログです。XML がなければ空の変更ログです。
	 */
	private transient Changelog changelog;

	public Changelog getChangelog() {
		// Parses only on first access; later calls return the cached object, so a setChangelogXml
		// call made after that point is not reflected here.
		if (changelog == null) {
			Changelog c = new Changelog();
			// Skips fromXml for both null and zero-length text.
			if (changelogXml != null && changelogXml.length() > 0) {
				c.fromXml(changelogXml);
			}
			changelog = c;
		}
		return changelog;
	}

	public void setChangelog(Changelog changelog) {
		this.changelog = changelog;
		// Keeps the XML column in step with the object. Passing null clears both, and the next
		// getChangelog call then builds a fresh empty Changelog.
		this.changelogXml = (changelog == null) ? null : changelog.toXml();
	}

}
