/*
 * Stores and finds project short URL records. A random alphanumeric key is created only when the
 * same project and URL have no record yet. Key generation tries increasing lengths and checks each
 * candidate against the DAO for a clash with an existing key.
 */
package jp.co.cyrera.backlog.service.alias.impl;

import jp.co.cyrera.backlog.dao.ProjectShortUrlDao;
import jp.co.cyrera.backlog.entity.ProjectShortUrl;
import jp.co.cyrera.backlog.service.alias.ProjectShortUrlService;

import org.apache.commons.lang3.RandomStringUtils;

public class ProjectShortUrlServiceImpl implements ProjectShortUrlService {
  private static final int KEY_LENGTH_MIN = 5;
  private static final int KEY_LENGTH_MAX = 10;
  /**
   * Lengths run from KEY_LENGTH_MIN up to but not including KEY_LENGTH_MAX, so 5 to 9 characters
   * with up to 10 tries each, at most 50 lookups.
   */
  private static final int GENERATING_KEY_LIMIT = 10;

  private ProjectShortUrlDao projectShortUrlDao;

  public void setProjectShortUrlDao(ProjectShortUrlDao projectShortUrlDao) {
    this.projectShortUrlDao = projectShortUrlDao;
  }

  @Override
  public ProjectShortUrl findByShortUrlKey(String key) {
    return projectShortUrlDao.findByShortUrlKey(key);
  }

  @Override
  public ProjectShortUrl findOrCreate(Integer projectId, String url) {
    // Reuses the record for an identical project and URL pair, so repeated calls return the same
    // key.
    ProjectShortUrl existShortUrl = projectShortUrlDao.findByProjectIdAndUrl(projectId, url);
    if (existShortUrl != null) {
      return existShortUrl;
    }
    String key = generateKey();
    // Null means every try at every length clashed with an existing key.
    if (key == null) {
      throw new IllegalStateException("can't generate key");
    }

    ProjectShortUrl projectShortUrl = new ProjectShortUrl();
    projectShortUrl.setProjectId(projectId);
    projectShortUrl.setShortUrlKey(key);
    projectShortUrl.setUrl(url);
    projectShortUrlDao.insert(projectShortUrl);
    return projectShortUrl;
  }

  private String generateKey() {
    for (int i = KEY_LENGTH_MIN; i < KEY_LENGTH_MAX; i++) {
      String key = generateKey(i);
      if (key != null) {
        return key;
      }
    }
    return null;
  }

  private String generateKey(int keyLength) {
    for (int i = 0; i < GENERATING_KEY_LIMIT; i++) {
      String key = RandomStringUtils.randomAlphanumeric(keyLength);
      if (projectShortUrlDao.findByShortUrlKey(key) == null) {
        return key;
      }
    }
    return null;
  }
}
