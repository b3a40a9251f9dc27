/*
 * Turns a wiki diff alias such as /wiki/diff/12/3...5 into /wiki/{projectKey}/diff/3...5/{encoded
 * page name}, after checking that the logged-in user can read the page's project. The page id
 * selects the page and its project, and the two version numbers are copied into the result
 * unchanged.
 */
package jp.co.cyrera.backlog.service.alias.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dao.PageDao;
import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.alias.AliasUrlConverter;
import jp.co.cyrera.backlog.support.UserSession;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class WikiDiffAliasUrlConverterImpl implements AliasUrlConverter {
  private ProjectDao projectDao;

  private PageDao pageDao;

  private AuthorizationService authorizationService;

  public void setProjectDao(ProjectDao projectDao) {
    this.projectDao = projectDao;
  }

  public void setPageDao(PageDao pageDao) {
    this.pageDao = pageDao;
  }

  public void setAuthorizationService(AuthorizationService authorizationService) {
    this.authorizationService = authorizationService;
  }

  /**
   * There are three captured groups, page id, from version and to version, and the two versions
   * are separated by a literal three-dot range.
   */
  private Pattern pattern = Pattern.compile("^/wiki/diff/(\\d+)/(\\d+)\\.\\.\\.(\\d+)$");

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
    // find succeeds here because the service ran match on this string first.
    m.find();

    int id = Integer.parseInt(m.group(1));
    int fromVersion = Integer.parseInt(m.group(2));
    // Versions are not checked against the page here, so 5...3 passes through as given.
    int toVersion = Integer.parseInt(m.group(3));

    Page page = pageDao.getPage(id);
    if (page == null) {
      return null;
    }

    Project project = projectDao.getProject(page.getProjectId());
    // An unreadable project gives null, just as an unknown page id does.
    if (!authorizationService.canReadProject(loginUser, project.getId())) {
      return null;
    }
    return String.format(
        "/wiki/%s/diff/%d...%d/%s",
        project.getKey(),
        fromVersion,
        toVersion,
        page.getEncodeName());
  }

}
