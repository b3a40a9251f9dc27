/*
 * Contract for per-user session state: the logged-in user and login status, the current project
 * ID, and the last project, issue and page IDs. It also holds name/value properties keyed by any
 * object, and clear() is described as logging out.
 */
package jp.co.cyrera.backlog.support;

import jp.co.cyrera.backlog.entity.User;

/**
 * ユーザーセッション
 */
public interface UserSession {
	public Integer getCurrentProjectId();
	
	public void setCurrentProjectId(Integer id);

	/**
	 * ログイン中のユーザを返す
	 * @return ログイン中のユーザ、ログインしていない場合はnull
	 */
	public User getUser();
	/**
	 * ログイン中のユーザを設定する
	 * @param user
	 */
	public void setUser(User user);
	/**
	 * ログイン中かどうか
	 * @return ログイン中ならtrue
	 */
	public boolean isLogin();
	
	/**
	 * ログアウトする
	 */
	public void clear();
	
	public void setProperty(Object name, Object value);
	
	public Object getProperty(Object name);

	public Integer getLastProjectId();

	public void setLastProjectId(Integer id);

	public Integer getLastIssueId();

	public void setLastIssueId(Integer id);

	public Integer getLastPageId();

	public void setLastPageId(Integer id);
	
	
}
