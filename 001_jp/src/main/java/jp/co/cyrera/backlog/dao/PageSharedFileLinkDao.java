/*
 * Maintains links between pages and shared files through PageSharedFileLink, with insert, delete
 * and a listing of one page's links.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.PageSharedFileLink;

public interface PageSharedFileLinkDao {
	static final Class<?> BEAN = PageSharedFileLink.class;

	/**
	 * The bound name is page_id, not the Java parameter name pageId.
	 */
	static final String findByPageId_ARGS = "page_id";

	void insert(PageSharedFileLink pageSharedFileLink);

	void delete(PageSharedFileLink pageSharedFileLink);

	List<PageSharedFileLink> findByPageId(Integer pageId);

}
