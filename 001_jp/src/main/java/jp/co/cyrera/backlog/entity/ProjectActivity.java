/*
 * Stores one event in a project's activity stream: a numeric type, the event details as a JSON
 * string, and the project and creating user when loaded. getActivityType maps the stored number to
 * an ActivityType.
 */
package jp.co.cyrera.backlog.entity;


import jp.co.cyrera.backlog.dto.activity.ActivityType;

/**
 * Entity for the project_activity table.
 */
public class ProjectActivity extends Entity implements BigIdentity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "project_activity";

	public static final int project_RELNO = 0;
	public static final String project_RELKEYS = "PROJECT_ID:ID";
	public static final int user_RELNO = 1;
	/**
	 * The user relation reads CREATED_USER_ID, though the field is named user.
	 */
	public static final String user_RELKEYS = "CREATED_USER_ID:ID";

	private Long id;
	private Integer projectId;
	private Integer type;
	/**
	 * Kept as raw JSON text; this class never parses it.
	 */
	private String contentJson;
	private Project project;
	private User user;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getContentJson() {
		return contentJson;
	}

	public void setContentJson(String contentJson) {
		this.contentJson = contentJson;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ActivityType getActivityType() {
		// Delegates to ActivityType.get on every call; nothing is cached.
		return ActivityType.get(type);
	}

}
