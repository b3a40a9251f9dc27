/*
 * Holds a project's Subversion settings: a type code, a repository URL, a user and password, and
 * whether commits update issues. isNotUse, isInternal and isExternal classify the settings by
 * type, and a null type counts as not in use. needUpdate compares these five settings with another
 * instance.
 */
package jp.co.cyrera.backlog.entity;

import java.util.Objects;

/**
 * Entity for the subversion table.
 */
public class Subversion extends Entity implements Identity {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "subversion";

	/**
	 * Column names for the user and password fields, which differ from the field names.
	 */
	public static final String user_COLUMN = "SVN_USER";
	public static final String password_COLUMN = "SVN_PASSWORD";

	private Integer id;
	private Integer projectId;
	private Integer type;
	private String url;
	private String user;
	private String password;
	private boolean commitIssueUpdate;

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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isCommitIssueUpdate() {
		return commitIssueUpdate;
	}

	public void setCommitIssueUpdate(boolean commitIssueUpdate) {
		this.commitIssueUpdate = commitIssueUpdate;
	}

	/**
	 * 1: 使用しない, 2: 使用する(Backlog内のリポジトリ), 3: 外部のリポジトリ
	 */
	public boolean isNotUse() {
		// A null type falls in with 1, so an unset type reads as not in use. Any code other than
		// 1, 2 or 3 makes all three checks false.
		return type == null || type.intValue() == 1;
	}

	public boolean isInternal() {
		return type != null && type.intValue() == 2;
	}

	public boolean isExternal() {
		return type != null && type.intValue() == 3;
	}

	/**
	 * 種別、URL、ユーザ、パスワード、課題の自動更新のいずれかが変わるなら true です。
	 */
	public boolean needUpdate(Subversion other) {
		// Objects.equals treats two nulls as equal, so a null URL on both sides does not count as
		// a change. A null other throws NullPointerException.
		return !(Objects.equals(type, other.getType()) && Objects.equals(url, other.getUrl())
				&& Objects.equals(user, other.getUser()) && Objects.equals(password, other.getPassword())
				&& commitIssueUpdate == other.isCommitIssueUpdate());
	}

}
