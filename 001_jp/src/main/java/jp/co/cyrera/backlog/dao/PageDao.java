/*
 * Declares wiki page access: insert, update and delete returning int counts, and reads by id, by
 * space, project and name, by project, a per-project count, and by a condition object.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.dto.FindWikiCondition;
import jp.co.cyrera.backlog.entity.Page;

public interface PageDao {

	public static final Class<?> BEAN = Page.class;

	public int insert(Page page);

	public int delete(Page page);

	public int update(Page page);

	public static final String getPage_ARGS = "id";
	public Page getPage(Integer id);

	public static final String getPageByName_ARGS = "space_id, project_id, name";
	public Page getPageByName(Integer spaceId, Integer projectId, String name);

	public static final String findByProjectId_ARGS = "project_id";
	/**
	 * Only ordering is given, so the project_id filter comes from the ARGS name and pages return
	 * sorted by name.
	 */
	public static final String findByProjectId_QUERY = "ORDER BY page.name";
	public List<Page> findByProjectId(Integer projectId);

	public static final String countByProjectId_ARGS = "project_id";
	public int countByProjectId(Integer projectId);

	public static final String findByCondition_ARGS = "c";
	/**
	 * The single argument is bound under the name c, so the SQL refers to its properties as
	 * c.property.
	 */
	public List<Page> findByCondition(FindWikiCondition c);
}
