/*
 * Keeps per-user session state: the logged-in user, the current project id, the last project,
 * issue and page ids, and a free-form property map. A session counts as logged in exactly when the
 * user is non-null.
 */
package jp.co.cyrera.backlog.support.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.UserSession;

public class UserSessionImpl implements UserSession, Serializable {

	private static final long serialVersionUID = -8908608802778216547L;

	private Integer currentProjectId;

	private User user;

	public Integer getCurrentProjectId() {
		return currentProjectId;
	}

	public void setCurrentProjectId(Integer projectId) {
		this.currentProjectId = projectId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isLogin() {
		return user != null;
	}

	/**
	 * Keys and values may be any objects, including null. Putting a key that is already present
	 * replaces its value.
	 */
	private Map<Object, Object> property = new HashMap<Object, Object>();

	private Integer lastProjectId;

	private Integer lastIssueId;

	private Integer lastPageId;

	public void setProperty(Object key, Object value) {
		property.put(key, value);
	}

	public Object getProperty(Object key) {
		return property.get(key);
	}

	/**
	 * Clears the user, the current project and all properties, but keeps the last project, issue
	 * and page ids, so they survive a logout-style reset.
	 */
	public void clear() {
		this.currentProjectId = null;
		this.user = null;
		this.property.clear();
	}

	public Integer getLastProjectId() {
		return lastProjectId;
	}

	public void setLastProjectId(Integer projectId) {
		this.lastProjectId = projectId;
	}

	public Integer getLastIssueId() {
		return lastIssueId;
	}

	public void setLastIssueId(Integer issueId) {
		this.lastIssueId = issueId;
	}

	public Integer getLastPageId() {
		return lastPageId;
	}

	public void setLastPageId(Integer pageId) {
		this.lastPageId = pageId;
	}

}
