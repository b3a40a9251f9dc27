/*
 * Stores short URL entries for projects and finds one either by its short key or by project and
 * full URL.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.ProjectShortUrl;

public interface ProjectShortUrlDao {
	static final Class<?> BEAN = ProjectShortUrl.class;

	static final String findByShortUrlKey_ARGS = "short_url_key";
	/**
	 * Looking up by project and URL finds an existing short key for a URL that is already
	 * registered in that project.
	 */
	static final String findByProjectIdAndUrl_ARGS = "project_id,url";

	void insert(ProjectShortUrl projectShortUrl);

	void delete(ProjectShortUrl projectShortUrl);

	// {{{ shortUrl
	ProjectShortUrl findByShortUrlKey(String shortUrlKey);
	// }}}

	// {{{ shortUrl
	ProjectShortUrl findByProjectIdAndUrl(Integer projectId, String url);
	// }}}
}
