/*
 * Turns a numeric wiki path such as /wiki/12 into the named page path /wiki/{projectKey}/{encoded
 * page name}, if the logged-in user can read the page's project. The page is loaded by the id from
 * the path, and its project is loaded next. The read check decides between that URL and null.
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

public class WikiAliasUrlConverterImpl implements AliasUrlConverter {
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
   * Only a single digit run after /wiki/ matches, so /wiki/diff/... paths are not taken by this
   * converter.
   */
  private Pattern pattern = Pattern.compile("^/wiki/(\\d+)$");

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
    m.find();

    // An id too large for int makes parseInt throw, and the service logs it and tries the next
    // converter.
    int id = Integer.parseInt(m.group(1));

    Page page = pageDao.getPage(id);
    if (page == null) {
      return null;
    }

    Project project = projectDao.getProject(page.getProjectId());
    if (!authorizationService.canReadProject(loginUser, project.getId())) {
      return null;
    }
    // The page name is used as the page already supplies it in encoded form, with no further
    // encoding here.
    return String.format(
        "/wiki/%s/%s",
        project.getKey(),
        page.getEncodeName());
  }
}
