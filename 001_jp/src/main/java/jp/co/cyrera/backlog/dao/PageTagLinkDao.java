/*
 * Links pages to tags through PageTagLink, with insert, removal of every link of a page, lookup of
 * one page and tag pair, and a count of links using a tag.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.PageTagLink;

public interface PageTagLinkDao {
	static final Class<?> BEAN = PageTagLink.class;

	static final String deleteByPageId_ARGS = "page_id";
	/**
	 * The two names bind pageId and pageTagId in that order; the space after the comma is part of
	 * the list.
	 */
	static final String findByPageIdPageTagId_ARGS = "page_id, page_tag_id";
	static final String countByPageTagId_ARGS = "page_tag_id";

	int insert(PageTagLink pageTagLink);

	// {{{ page_id
	int deleteByPageId(Integer pageId);
	// }}}

	// {{{ page_id, page_tag_id
	PageTagLink findByPageIdPageTagId(Integer pageId, Integer pageTagId);
	// }}}

	// {{{ page_tag_id
	int countByPageTagId(Integer pageTagId);
	// }}}
}
