/*
 * After an action has run, records the project, issue or page it exposes through ProjectAware,
 * IssueAware or PageAware. The three checks are independent, so an action implementing several of
 * these interfaces updates each. UserSession keeps the last project, issue and page ids. A project
 * or page is pushed to UserService only when its id differs from that stored id, so reloading the
 * same item does not push it again.
 */
package jp.co.cyrera.backlog.webwork.interceptor;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.AroundInterceptor;

import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Page;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WatchItemService;
import jp.co.cyrera.backlog.support.UserSession;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.IssueAware;
import jp.co.cyrera.backlog.webwork.PageAware;
import jp.co.cyrera.backlog.webwork.ProjectAware;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class UpdateUserRecentInterceptor extends AroundInterceptor {

  protected void after(ActionInvocation invocation, String result) throws Exception {
    Action action = invocation.getAction();

    // Every action must extend BaseAction, even one implementing none of the aware interfaces; the
    // issue branch relies on this when it casts.
    if (!(action instanceof BaseAction)) {
      throw new IllegalArgumentException("Action must be extends BaseAction.");
    }

    if (targetIsProject(action)) {
      UserSession userSession = this.getUserSession();
      User user = userSession.getUser();
      if (user != null) {
        ProjectAware projectAware = (ProjectAware) action;
        Project project = projectAware.getProject();
        Integer lastProjectId = userSession.getLastProjectId();

        // Example: with last project 3, a current project 3 skips the push, while project 5 sets
        // the session id to 5 and pushes it. A null last id always leads to a push.
        if (project != null && (lastProjectId == null || !lastProjectId.equals(project.getId()))) {
          log.debug("Update userRecentProject: " + project.getId() + ":" + project.getKey() + ":" + project.getName());
          userSession.setLastProjectId(project.getId());
          UserService userService = this.getUserService();
          userService.pushUserRecentProject(user, project.getId());
        }
      }
    }

    if (targetIsIssue(action)) {
      UserSession userSession = this.getUserSession();
      User user = userSession.getUser();
      if (user != null) {
        IssueAware issueAware = (IssueAware) action;
        Issue issue = issueAware.getIssue();

        // Unlike projects and pages, the issue id is stored without comparing it to the previous
        // one, and the issue is marked as checked on every view.
        if (issue != null) {
          log.debug("Update userRecentIssue: " + issue.getId());
          userSession.setLastIssueId(issue.getId());
          // The new UI skips only the recent-issue push; the session id and the checked mark are
          // still updated.
          if (!((BaseAction) action).isNewUI()) {
            UserService userService = this.getUserService();
            userService.pushUserRecentIssue(user, issue.getId());
          }

          WatchItemService watchItemService = this.getWatchItemService();
          watchItemService.markAsChecked(user, issue);
        }
      }
    }

    if (targetIsPage(action)) {
      UserSession userSession = this.getUserSession();
      User user = userSession.getUser();
      Integer lastPageId = userSession.getLastPageId();

      if (user != null) {
        PageAware pageAware = (PageAware) action;
        Page page = pageAware.getPage();

        // Uses the same rule as projects: the push happens only when the page id differs from the
        // one stored in the session.
        if (page != null && (lastPageId == null || !lastPageId.equals(page.getId()))) {
          log.debug("Update userRecentPage: " + page.getId());
          userSession.setLastPageId(page.getId());
          UserService userService = this.getUserService();
          userService.pushUserRecentPage(user, page.getId());
        }
      }
    }
  }

  protected void before(ActionInvocation actionInvocation) throws Exception {
  }

  final boolean targetIsProject(Action action) {
    return ProjectAware.class.isInstance(action);
  }

  final boolean targetIsIssue(Action action) {
    return IssueAware.class.isInstance(action);
  }

  final boolean targetIsPage(Action action) {
    return PageAware.class.isInstance(action);
  }

  /**
   * Looked up again on each call, like the two service getters below.
   */
  final UserSession getUserSession() {
    return (UserSession) SingletonS2ContainerFactory.getContainer().getComponent(UserSession.class);
  }

  final UserService getUserService() {
    return (UserService) SingletonS2ContainerFactory.getContainer().getComponent(UserService.class);
  }

  final WatchItemService getWatchItemService() {
    return (WatchItemService) SingletonS2ContainerFactory.getContainer().getComponent(WatchItemService.class);
  }
}
