/*
 * Answers an AJAX request for the data a status-switch form needs for one issue: the statuses it
 * may move to, the resolution choices, the assignable users and the project's versions. execute
 * answers 400 when projectId or issueId is missing, or when the login user cannot read the project
 * or the issue. It then fills a bare Issue with the project id, issue id and requested status id
 * and hands it to the nested SwitchStatusTemplate. The template gets its services and a
 * TextProvider through its constructor and builds the JSON object in getJson. The action writes
 * that JSON out and returns NONE.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import com.opensymphony.xwork.TextProvider;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.WorkFlowService;
import jp.co.cyrera.backlog.util.BacklogTool;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

public class GetSwitchStatusTemplate extends BaseAction {

    private static final long serialVersionUID = 1L;
    protected IssueService issueService;
    protected IssueTypeService issueTypeService;
    protected ComponentService componentService;
    protected MilestoneService milestoneService;
    protected WorkFlowService workFlowService;

    private Integer projectId;
    private Integer issueId;
    private Integer statusId;

    public void setIssueService(IssueService issueService) {
        this.issueService = issueService;
    }

    public void setIssueTypeService(IssueTypeService issueTypeService) {
        this.issueTypeService = issueTypeService;
    }

    public void setComponentService(ComponentService componentService) {
        this.componentService = componentService;
    }

    public void setMilestoneService(MilestoneService milestoneService) {
        this.milestoneService = milestoneService;
    }

    public void setWorkFlowService(WorkFlowService workFlowService) {
        this.workFlowService = workFlowService;
    }
    
    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    @RequestParam
    public void setIssueId(Integer issueId) {
        this.issueId = issueId;
    }

    @RequestParam
    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public String execute() throws Exception {

        // Every rejection in execute, including a failed permission check, is answered with 400
        // Bad Request rather than 403.
        if (projectId == null) {
            log.warn("projectId  が指定されていない");
            AjaxHelper.responseBadRequest();
            return NONE;
        }
        
        if (issueId == null) {
            log.warn("issueId  が指定されていない");
            AjaxHelper.responseBadRequest();
            return NONE;
        }

        User loginUser = getLoginUser();

        // プロジェクト閲覧権限の確認
        if (!authorizationService.canReadProject(loginUser, projectId)) {
            LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId() + ", project.id=" + projectId + "]");
            AjaxHelper.responseBadRequest();
            return NONE;
        }

        // 課題閲覧権限の確認
        if(!authorizationService.canReadIssue(loginUser, issueId)) {
			log.debug("課題の読み込み権限がありませんでした [issueId=" + issueId + ", user.id=" + loginUser.getId() + "]");
			AjaxHelper.responseBadRequest();
			return NONE;
        }

        // The action itself is passed as the TextProvider, so resolution and status labels are
        // looked up through the action's own text resources.
        SwitchStatusTemplate template = new SwitchStatusTemplate(issueService, milestoneService, workFlowService, this);

        // The issue is not loaded from storage and carries only these three values. statusId is
        // null when the request omits it, and it is used only when the available statuses are
        // converted.
        Issue issue = new Issue();
        issue.setProjectId(projectId);
        issue.setId(issueId);
        issue.setStatusId(statusId);

        Json json = template.getJson(issue, loginUser.getId());
        AjaxHelper.responseJson(json);

        return NONE;
    }

    public static class SwitchStatusTemplate {

        protected IssueService issueService;
        protected MilestoneService milestoneService;
        private WorkFlowService workFlowService;
        private TextProvider textProvider;

        public SwitchStatusTemplate(IssueService issueService, MilestoneService milestoneService,
                                    WorkFlowService workFlowService, TextProvider textProvider) {
            this.issueService = issueService;
            this.milestoneService = milestoneService;
            this.workFlowService = workFlowService;
            this.textProvider = textProvider;
        }

        /**
         * Builds a single object with four properties. availableStatus comes from the workflow for
         * the issue id, and resolution comes from five fixed labels. user comes from the project
         * users and default users for the given login user id, and version comes from the
         * project's milestones.
         */
        public Json getJson(Issue issue, Integer loginUserId) {
            Json json = JsonBuilder.json(
                    JsonBuilder.property("availableStatus", getAvailableStatusArray(issue)),
                    JsonBuilder.property("resolution", convertResolutions(getResolutions())),
                    JsonBuilder.property("user", IssueToJsonConverter2.convertUsers(issueService.getProjectUsersAndDefaultUsers(issue.getProjectId(), loginUserId))),
                    JsonBuilder.property("version", IssueToJsonConverter2.convertVersions(milestoneService
                            .getMilestones(issue.getProjectId())))
            );
            return json;
        }

        private JsonArray<Json> getAvailableStatusArray(Issue issue) {
            // The workflow is queried by issue id alone. The status id carried on the passed issue
            // goes to the converter together with the text provider.
            List<Status> availableStatuses = workFlowService.getAvailableStatuses(issue.getId());
            return IssueToJsonConverter2.convertAvailableStatuses(availableStatuses, issue.getStatusId(), textProvider);
        }

        /**
         * Converts each option into id, name and keyword, where name is the option's label and
         * keyword is BacklogTool.toMigemoKeyword applied to that label. The output keeps the input
         * order. The list is presized to the input size, and an empty input gives an empty array.
         */
        private static JsonArray<Json> convertResolutions(
                List<Option> resolutionList) {

            ArrayList<Json> jsonList = new ArrayList<Json>(resolutionList.size());
            for (Option resolution : resolutionList) {
                jsonList.add(JsonBuilder.json(
                        JsonBuilder.property("id", resolution.getId()),
                        JsonBuilder.property("name", resolution.getLabel()),
                        JsonBuilder.property("keyword", BacklogTool.toMigemoKeyword(resolution.getLabel()))
                ));
            }
            return JsonBuilder.array(jsonList);
        }

        /**
         * Always yields exactly five options with ids 0 to 4, in order. Each label is read from
         * the matching key, for example id 3 gets the text of "lbl.resolution.3". These ids are
         * what a client sends back as the chosen resolution.
         */
        private List<Option> getResolutions() {
            List<Option> resolutions = new ArrayList<Option>();
            resolutions.add(new Option(0, textProvider.getText("lbl.resolution.0")));
            resolutions.add(new Option(1, textProvider.getText("lbl.resolution.1")));
            resolutions.add(new Option(2, textProvider.getText("lbl.resolution.2")));
            resolutions.add(new Option(3, textProvider.getText("lbl.resolution.3")));
            resolutions.add(new Option(4, textProvider.getText("lbl.resolution.4")));
            return resolutions;
        }
    }
}
