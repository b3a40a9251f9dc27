/*
 * Looks up stored project short URLs by key, or returns an existing or newly keyed entry for a
 * project and URL.
 */
package jp.co.cyrera.backlog.service.alias;

import jp.co.cyrera.backlog.entity.ProjectShortUrl;

public interface ProjectShortUrlService {

  ProjectShortUrl findByShortUrlKey(String shortUrlKey);

  /**
   * 短縮URLを生成する
   * 
   * @param projectId
   * @param url
   */
  ProjectShortUrl findOrCreate(Integer projectId, String url);
}
