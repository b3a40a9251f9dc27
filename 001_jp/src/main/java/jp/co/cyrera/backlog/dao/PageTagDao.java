/*
 * Manages page tags scoped to a project. It inserts tags, finds one tag by project and name, lists
 * the tags of a page, lists all of a project's tags sorted by name, and removes unused tags.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.PageTag;

public interface PageTagDao {
	static final Class<?> BEAN = PageTag.class;

	static final String findByName_ARGS = "project_id,name";
	static final String findByPageId_ARGS = "page_id";
	static final String findByProjectId_ARGS = "project_id";
	/**
	 * Results are sorted by name, and no sample literal follows the project_id marker.
	 */
	static final String findByProjectId_QUERY = "project_id=/*project_id*/ order by name";
	/**
	 * deleteNotUsed works within one project and returns the number of rows it removed.
	 */
	static final String deleteNotUsed_ARGS = "project_id";

	int insert(PageTag pageTag);

	// {{{ project_id, name
	PageTag findByName(Integer projectId, String name);
	// }}}

	// {{{ page_id
	List<PageTag> findByPageId(Integer pageId);
	// }}}

	// {{{ project_id
	List<PageTag> findByProjectId(Integer projectId);
	// }}}

	int deleteNotUsed(Integer projectId);
}
