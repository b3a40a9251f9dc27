/*
 * Keeps per-user, per-project mail settings in ProjectMail rows. It provides entity insert, update
 * and delete, bulk removal for a user or for non-members of a project, a per-user listing, and a
 * bulk change of a user's comment setting.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectMail;

public interface ProjectMailDao {
	static final Class<?> BEAN = ProjectMail.class;

	static final String deleteByUserId_ARGS = "userId";
	static final String deleteNotProjectUser_ARGS = "projectId";
	static final String getByUserId_ARGS = "userId";
	/**
	 * Rows come back sorted by project_id, so a user's settings appear in project order.
	 */
	static final String getByUserId_QUERY = "project_mail.user_id=/*userId*/1 ORDER BY project_mail.project_id";
	static final String updateCommentOffByUserId_ARGS = "userId";
	/**
	 * Null means the statement for this method is read from its SQL file instead of from an inline
	 * string.
	 */
	static final String updateCommentOffByUserId_SQL_FILE = null;

	void insert(ProjectMail projectMail);

	void delete(ProjectMail projectMail);

	void update(ProjectMail projectMail);

	// {{{ userId
	void deleteByUserId(Integer userId);
	// }}}

	// {{{ projectId
	void deleteNotProjectUser(final Integer projectId);
	// }}}

	// {{{ userId
	List<ProjectMail> getByUserId(Integer userId);
	// }}}

	// {{{ userId
	void updateCommentOffByUserId(Integer userId);
	// }}}
}
