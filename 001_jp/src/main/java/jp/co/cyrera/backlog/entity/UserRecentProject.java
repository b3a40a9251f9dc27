/*
 * Carries one user_recent_project row linking a user to a project, with a slot for the loaded
 * Project object that is set independently of projectId.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the user_recent_project table.
 */
public class UserRecentProject extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "user_recent_project";

	/**
	 * Single relation, number 0, joining PROJECT_ID of this table to ID of the project.
	 */
	public static final int project_RELNO = 0;
	public static final String project_RELKEYS = "PROJECT_ID:ID";

	private Integer id;
	private Integer userId;
	private Integer projectId;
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

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

}
