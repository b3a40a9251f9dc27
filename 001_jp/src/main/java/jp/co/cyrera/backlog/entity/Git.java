/*
 * Maps the git table row for a project, holding a numeric type code and a commit-updates-issue
 * flag, and reads the type code through two small predicates.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the git table.
 */
public class Git extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "git";

	private Integer id;
	private Integer type;
	/**
	 * Primitive boolean, so it defaults to false when never set.
	 */
	private boolean commitIssueUpdate;
	private Integer projectId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public boolean isCommitIssueUpdate() {
		return commitIssueUpdate;
	}

	public void setCommitIssueUpdate(boolean commitIssueUpdate) {
		this.commitIssueUpdate = commitIssueUpdate;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * 1: 使用しない, 2: 使用する(Backlog内のリポジトリ)
	 */
	public boolean isNotUse() {
		// A null type also counts as not used, so a fresh entity reads as not used; any code other
		// than 1 or 2 makes both predicates false.
		return type == null || type.intValue() == 1;
	}

	public boolean isInternal() {
		return type != null && type.intValue() == 2;
	}

}
