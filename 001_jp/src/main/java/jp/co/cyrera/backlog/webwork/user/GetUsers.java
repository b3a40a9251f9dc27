/*
 * Returns the users of one project as JSON for Ajax callers. The project is looked up by
 * projectKey within the current space when a key is given, and by projectId otherwise. The same
 * not-found response is sent when neither is given, when no project matches, or when the login
 * user cannot read the project. Otherwise the project's users in the current space are converted
 * and written to the response, and NONE is returned so no view renders.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

public final class GetUsers extends BaseAction {

    private UserService userService;

    private Integer projectId;

    private String projectKey;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String execute() throws Exception {
        Project project;
        // A non-empty key wins over projectId; an empty key counts as absent, so the id is used
        // instead.
        if (StringUtils.isNotEmpty(this.projectKey)) {
            project = projectService.getProjectByKey(getCurrentSpace(), this.projectKey);
            if (project == null) {
                AjaxHelper.responseNotFound();
                return NONE;
            }
        } else if (this.projectId != null) {
            project = projectService.getProject(this.projectId);
            if (project == null) {
                AjaxHelper.responseNotFound();
                return NONE;
            }
        } else {
            log.warn("projectId、 projectKey ともに指定されていない");
            AjaxHelper.responseNotFound();
            return NONE;
        }

        User loginUser = getLoginUser();
        // An unreadable project gets the same not-found answer as a missing one, not a forbidden
        // response.
        if (!authorizationService.canReadProject(loginUser, project.getId())) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        // The service takes a list of project ids, so the single id is wrapped in a singleton
        // list.
        List<User> userList = userService.getUsersByProjectIds(getCurrentSpaceId(), Collections.singletonList(project.getId()));

        JsonArray<Json> json = IssueToJsonConverter2.convertUsers(userList);
        AjaxHelper.responseJson(json.build(false));

        return NONE;
    }
}
