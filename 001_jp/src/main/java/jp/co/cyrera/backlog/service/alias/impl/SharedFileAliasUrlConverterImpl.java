/*
 * Turns a numeric shared file path such as /file/17 into the project-keyed file path, after
 * checking that the logged-in user may read the file's project. The file id is parsed from the
 * path, and the file is loaded to find its project. The result joins the project key with the
 * encoded full path of the file.
 */
package jp.co.cyrera.backlog.service.alias.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dao.ProjectDao;
import jp.co.cyrera.backlog.dao.SharedFileDao;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.SharedFile;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.security.AuthorizationService;
import jp.co.cyrera.backlog.service.alias.AliasUrlConverter;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.webwork.dispatcher.UrlEncoder;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class SharedFileAliasUrlConverterImpl implements AliasUrlConverter {
  private ProjectDao projectDao;

  private SharedFileDao sharedFileDao;

  private AuthorizationService authorizationService;

  public void setProjectDao(ProjectDao projectDao) {
    this.projectDao = projectDao;
  }

  public void setSharedFileDao(SharedFileDao sharedFileDao) {
    this.sharedFileDao = sharedFileDao;
  }

  public void setAuthorizationService(AuthorizationService authorizationService) {
    this.authorizationService = authorizationService;
  }

  /**
   * Accepts only /file/ followed by digits, and other /file/ paths are left for other converters.
   */
  private Pattern pattern = Pattern.compile("^/file/(\\d+)$");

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
    // Without a logged-in user in the session, nothing is resolved.
    if (userSession == null || userSession.getUser() == null) {
      return null;
    }
    User loginUser = userSession.getUser();

    Matcher m = pattern.matcher(aliasUrl);
    m.find();

    int id = Integer.parseInt(m.group(1));

    SharedFile file = sharedFileDao.get(id);
    if (file == null) {
      return null;
    }

    Project project = projectDao.getProject(file.getProjectId());
    if (!authorizationService.canReadProject(loginUser, project.getId())) {
      return null;
    }
    // The format adds no separator between project key and encoded path. For example, key PRJ and
    // an encoded path of /docs/a.txt give /file/PRJ/docs/a.txt.
    return String.format(
      "/file/%s%s",
      project.getKey(),
      UrlEncoder.encodeBody(file.getFullPath()));
  }
}
