/*
 * Manages which parties belong to a project and which of them lead it. Rows are inserted and
 * deleted as entities or by project and party, listed for one project or for several, and checked
 * for leader status. Leader flags for a list of parties are set in one update.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.ProjectParty;

public interface ProjectPartyDao {
	static final Class<?> BEAN = ProjectParty.class;

	static final String findByProjectId_ARGS = "project_id";
	/**
	 * Removes one party's membership of one project, binding projectId and then partyId.
	 */
	static final String deleteByProjectIdPartyId_ARGS = "projectId, partyId";
	static final String isProjectLeader_ARGS = "projectId, partyId";
	/**
	 * The boolean binds first, then the project and then the party list, and the null SQL_FILE
	 * below sends this method to an SQL file.
	 */
	static final String updateProjectLeaders_ARGS = "isProjectLeader, projectId, partyIds";
	static final String updateProjectLeaders_SQL_FILE = null;

	void insert(ProjectParty projectParty);

	void delete(ProjectParty projectParty);

	// {{{ project_id
	List<ProjectParty> findByProjectId(Integer projectId);

	List<ProjectParty> findByProjectIds(final List<Integer> projectIds);
	// }}}

	void deleteByProjectIdPartyId(Integer projectId, Integer partyId);

	// {{{ isProjectLeader
	boolean isProjectLeader(Integer projectId, final Integer partyId);
	// }}}

	// {{{ updateProjectLeader
	void updateProjectLeaders(final boolean isProjectLeader, Integer projectId, final List<Integer> partyIds);
	// }}}
}
