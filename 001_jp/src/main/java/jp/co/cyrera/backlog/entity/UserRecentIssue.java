/*
 * Carries one user_recent_issue row linking a user to an issue and its project, with slots for the
 * loaded Project and Issue objects. The id fields and the object fields are set independently, and
 * setting one never updates the other.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the user_recent_issue table.
 */
public class UserRecentIssue extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "user_recent_issue";

	/**
	 * Relation 0 joins PROJECT_ID of this table to ID of the project, and relation 1 joins
	 * ISSUE_ID to ID of the issue; each number goes with the key string beside it.
	 */
	public static final int project_RELNO = 0;
	public static final String project_RELKEYS = "PROJECT_ID:ID";
	public static final int issue_RELNO = 1;
	public static final String issue_RELKEYS = "ISSUE_ID:ID";

	private Integer id;
	private Integer userId;
	private Integer projectId;
	private Integer issueId;
	private Project project;
	private Issue issue;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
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

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

}
