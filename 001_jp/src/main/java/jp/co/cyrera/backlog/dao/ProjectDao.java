/*
 * Maps projects to Project beans. The finders by id, space, id list and key skip rows whose
 * DISABLED value is non-zero, while getMaxDisabled and deleteById act on every matching row. The
 * space and id-list queries sort by DISPLAY_ORDER and then ID, and findByIdsOrderArchived sorts by
 * the archived flag first. Further finders gather projects reached through a user's groups or
 * through a list of party ids.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Project;

public interface ProjectDao {
	static final Class<?> BEAN = Project.class;

	/** Projectを取得するクエリ */
	static final String getProject_ARGS = "id";
	/**
	 * No sample literal follows the marker, and a disabled project is not found even when its id
	 * exists.
	 */
	static final String getProject_QUERY = "project.ID=/*id*/ AND project.DISABLED=0";
	/** スペース配下のProjectを取得するクエリ */
	static final String getProjects_ARGS = "spaceId";
	static final String getProjects_QUERY = "project.SPACE_ID=/*spaceId*/0 AND project.DISABLED=0 ORDER BY project.DISPLAY_ORDER,project.ID";
	/** ProjectIdを使ってProjectを取得するクエリ */
	static final String findByIds_ARGS = "projectIds";
	/**
	 * The IN marker expands the projectIds array into the list; (1,2) is only the sample.
	 */
	static final String findByIds_QUERY = "project.ID IN /*projectIds*/(1,2) AND project.DISABLED=0 ORDER BY project.DISPLAY_ORDER, project.ID";
	static final String findByIdsOrderArchived_ARGS = "projectIds";
	/**
	 * Sorting on archived comes first, so for archived values 0 and 1 every 0 row comes ahead of
	 * every 1 row before display order applies.
	 */
	static final String findByIdsOrderArchived_QUERY = "project.ID IN /*projectIds*/(1,2) AND project.DISABLED=0 ORDER BY project.archived, project.DISPLAY_ORDER, project.ID";

	static final String findByKey_ARGS = "space_id,project_key";
	/**
	 * Matches the key within one space, so the same key in two spaces does not collide.
	 */
	static final String findByKey_QUERY = "project.SPACE_ID=/*space_id*/ AND project.PROJECT_KEY=/*project_key*/ AND project.DISABLED=0";

	static final String findByIssueIds_ARGS = "issue_ids";

	static final String getMaxDisabled_ARGS = "spaceId, projectKey";
	/**
	 * Unlike the finders, this reads every row with the key, disabled ones included, and returns
	 * their largest DISABLED value; 11 and 'BLG' are sample values.
	 */
	static final String getMaxDisabled_SQL = "select max(disabled) from project where space_id=/*spaceId*/11 and project_key=/*projectKey*/'BLG'";

	static final String deleteById_ARGS = "id";
	/**
	 * Deletes the row by id with no DISABLED check, which removes it instead of marking it
	 * disabled.
	 */
	static final String deleteById_SQL = "DELETE FROM project WHERE ID=/*id*/1";

	static final String findProjectsFromGroupByUserId_ARGS = "userId";
	/**
	 * Binds the same userId as the previous finder, plus partyId as the second argument.
	 */
	static final String findProjectsFromOnlyAGroupByUserId_ARGS = "userId, partyId";

	static final String findProjectsByPartyIds_ARGS = "partyIds";

	void insert(Project project);

	void delete(Project project);

	void update(Project project);

	// {{{ id
	Project getProject(Integer id);
	// }}}

	// {{{ spaceId
	List<Project> getProjects(Integer spaceId);
	// }}}

	// {{{ projectIds
	List<Project> findByIds(Integer[] projectIds);
	// }}}

	List<Project> findByIdsOrderArchived(Integer[] projectIds);

	// {{{ findByKey
	Project findByKey(Integer spaceId, String projectKey);
	// }}}

	// {{{ findByIssueIds
	List<Project> findByIssueIds(Integer[] issueIds);
	// }}}

	// {{{ getMaxDisabled
	int getMaxDisabled(Integer spaceId, String projectKey);
	// }}}

	// {{{ deleteById
	/**
	 * Projectを削除する
	 */
	int deleteById(Integer id);
	// }}}

	// {{{ findProjectsFromGroupByUserId
	List<Project> findProjectsFromGroupByUserId(Integer userId);
	// }}}

	// {{{ findProjectsFromOnlyAGroupByUserId
	List<Project> findProjectsFromOnlyAGroupByUserId(Integer userId, Integer partyId);
	// }}}

	List<Project> findProjectsByPartyIds(Integer[] partyIds);

}
