/*
 * Maps one row of the issue_fixed_version_summary table: a count kept per project, status and
 * version, with accessors only.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the issue_fixed_version_summary table.
 */
public class IssueFixedVersionSummary extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "issue_fixed_version_summary";

	private Integer id;
	private Integer projectId;
	private Integer statusId;
	private Integer versionId;
	/**
	 * Boxed Integer, so an unset count is null rather than zero.
	 */
	private Integer count;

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

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public Integer getVersionId() {
		return versionId;
	}

	public void setVersionId(Integer versionId) {
		this.versionId = versionId;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

}
