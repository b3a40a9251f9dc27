/*
 * Carries one user_watch row: a user, a project, an issue id, an integer type and a note, plus
 * slots for the loaded Issue and Project objects. Ids and loaded objects are set independently,
 * and none of the values is checked.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the user_watch table.
 */
public class UserWatch extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "user_watch";

	/**
	 * Here the issue relation is number 0 and the project relation number 1, the reverse of
	 * UserRecentIssue, so relation numbers have to be read per class.
	 */
	public static final int issue_RELNO = 0;
	public static final String issue_RELKEYS = "ISSUE_ID:ID";
	public static final int project_RELNO = 1;
	public static final String project_RELKEYS = "PROJECT_ID:ID";

	private Integer id;
	private Integer userId;
	private Integer projectId;
	/**
	 * The type is a raw Integer; no allowed values are enforced here.
	 */
	private Integer type;
	private Integer issueId;
	private String note;
	private Issue issue;
	private Project project;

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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getIssueId() {
		return issueId;
	}

	public void setIssueId(Integer issueId) {
		this.issueId = issueId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

}
