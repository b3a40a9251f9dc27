/*
 * Links one user to one project by their ids with a leader flag, and can carry the loaded User
 * that user_RELNO and user_RELKEYS are named after; it has the same shape as ProjectParty with a
 * user in place of a party.
 */
package jp.co.cyrera.backlog.entity;

/**
 * Entity for the project_user table.
 */
public class ProjectUser extends Entity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "project_user";

	public static final int user_RELNO = 0;
	public static final String user_RELKEYS = "USER_ID:ID";

	private Integer projectId;
	private Integer userId;
	private boolean projectLeader;
	private User user;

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

	public boolean isProjectLeader() {
		return projectLeader;
	}

	public void setProjectLeader(boolean projectLeader) {
		this.projectLeader = projectLeader;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
