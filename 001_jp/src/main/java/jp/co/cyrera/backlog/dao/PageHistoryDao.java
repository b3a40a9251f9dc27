package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.PageHistory;
import jp.co.cyrera.backlog.entity.PageHistoryWithoutContent;

public interface PageHistoryDao {
	static final Class<?> BEAN = PageHistory.class;

	static final String findById_ARGS = "id";
	static final String findByPageIdWithoutContent_ARGS = "pageId";
	static final String findByPageIdAndVersion_ARGS = "pageId,version";
	/**
	 * Both markers bind in the order given by findByPageIdAndVersion_ARGS, and the bound arguments
	 * replace the sample literals 1 and 2 that follow the markers.
	 */
	static final String findByPageIdAndVersion_QUERY = "page_id = /*pageId*/1 AND version = /*version*/2";
	static final String countByPageId_ARGS = "pageId";

	int insert(PageHistory pageHistory);

	int delete(PageHistory pageHistory);

	int update(PageHistory pageHistory);

	PageHistory findById(Long id);

	List<PageHistoryWithoutContent> findByPageIdWithoutContent(Integer pageId);

	// {{{ pageId, version
	PageHistory findByPageIdAndVersion(Integer pageId, Integer version);
	// }}}

	int countByPageId(Integer pageId);

}
