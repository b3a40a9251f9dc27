/*
 * Resolves a short link of the form /issues/{segment}/{key} to the multiple-issue action, reusing
 * the query string of the stored short URL record. The key lookup, project load and read check
 * follow the same steps as the find short-link converter. The user is taken from UserSession in
 * the Seasar container.
 */
package jp.co.cyrera.backlog.service.alias.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.ProjectShortUrl;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.alias.AliasUrlConverter;
import jp.co.cyrera.backlog.service.alias.ProjectShortUrlService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.util.URLUtil;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class MultipleIssueShortAliasUrlConverterImpl implements AliasUrlConverter {
  private ProjectDao projectDao;

  private ProjectShortUrlService projectShortUrlService;

  private AuthorizationService authorizationService;

  public void setProjectDao(ProjectDao projectDao) {
    this.projectDao = projectDao;
  }

  public void setProjectShortUrlService(ProjectShortUrlService projectShortUrlService) {
    this.projectShortUrlService = projectShortUrlService;
  }

  public void setAuthorizationService(AuthorizationService authorizationService) {
    this.authorizationService = authorizationService;
  }

  /**
   * Only the last path segment is captured. For example, /issues/PRJ/aB3x9 looks up key aB3x9, and
   * the middle segment is ignored.
   */
  private Pattern pattern = Pattern.compile("^/issues/[0-9a-zA-Z_]+/([0-9a-zA-Z]+)$");

  @Override
  public boolean match(String aliasUrl) {
    if (aliasUrl == null) {
      return false;
    }
    return pattern.matcher(aliasUrl).matches();
  }

  @Override
  public String toRealUrl(String aliasUrl) {
    UserSession userSession = (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
    if (userSession == null || userSession.getUser() == null) {
      return null;
    }
    User loginUser = userSession.getUser();

    Matcher m = pattern.matcher(aliasUrl);
    // find succeeds here because the service has already run match on the same string.
    m.find();

    String shortUrlKey = m.group(1);

    ProjectShortUrl shortUrl = projectShortUrlService.findByShortUrlKey(shortUrlKey);
    if (shortUrl == null) {
      return null;
    }

    Project project = projectDao.getProject(shortUrl.getProjectId());
    if (!authorizationService.canReadProject(loginUser, project.getId())) {
      return null; // 表示権限無ければ短縮URLは無いことにする
    }
    String queryString = URLUtil.extractQueryString(shortUrl.getUrl());
    // Unlike the find variant, there is no fallback page: a stored URL without a query string
    // yields null.
    if (queryString == null) {
      return null;
    }
    // Only the query string is carried over, and the stored URL's own path is dropped.
    return "/MultipleIssue.action?" + queryString;
  }
}
