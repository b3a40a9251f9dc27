/*
 * Turns a saved issue filter path such as /find/42 into an issue search URL whose query string
 * rebuilds that filter for the logged-in user. match only checks the path shape. toRealUrl reads
 * the current UserSession from the Seasar container, loads the filter condition by filter id and
 * user id, and picks either the cross-project search page or a single-project search page.
 */
package jp.co.cyrera.backlog.service.alias.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.service.IssueFilterConditionService;
import jp.co.cyrera.backlog.service.ProjectService;
import jp.co.cyrera.backlog.service.alias.AliasUrlConverter;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.webwork.util.FindIssueConditionUtil;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class FindIssueAliasUrlConverterImpl implements AliasUrlConverter {

  private IssueFilterConditionService issueFilterConditionService;

  private ProjectService projectService;

  public void setIssueFilterConditionService(IssueFilterConditionService issueFilterConditionService) {
    this.issueFilterConditionService = issueFilterConditionService;
  }

  public void setProjectService(ProjectService projectService) {
    this.projectService = projectService;
  }

  /**
   * Accepts only /find/ followed by digits, so /find/42 matches but two-segment paths such as
   * /find/PRJ/aB3x9 do not.
   */
  private Pattern pattern = Pattern.compile("^/find/(\\d+)$");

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
    Integer userId = userSession.getUser().getId();

    Matcher m = pattern.matcher(aliasUrl);
    // find must succeed before group can be read, and it does here because the service runs match
    // on the same string first.
    m.find();

    // A digit run too long for int makes parseInt throw, and the service catches and logs that as
    // no result.
    int id = Integer.parseInt(m.group(1));

    FindIssueCondition condition = issueFilterConditionService.getConditionByFilterId(id, userId);
    if (condition == null) {
      return null;
    }

    String queryString = FindIssueConditionUtil.createQueryString("condition", condition);

    if (condition.isAllOver()) {
      return "/NewFindIssueAllOver.action?" + queryString;
    } else {
      // Only the first project id of the condition decides the project key in the path.
      Project project = projectService.getProject(condition.getProjectId()[0]);
      return "/find/" + project.getKey() + "?" + queryString;
    }
  }
}
