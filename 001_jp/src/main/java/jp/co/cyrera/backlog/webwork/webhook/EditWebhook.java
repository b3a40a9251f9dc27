/*
 * Serves a project's webhook settings: execute renders the settings page, while add, update,
 * delete, test and getHistory answer Ajax calls with JSON. execute finds the project by key and
 * returns framework result names such as SUCCESS or an error page name. It also pre-renders the
 * project's webhooks into initialJson for the view. The Ajax methods each find the project,
 * require canEditWebhook for the login user, write their reply through AjaxHelper and return NONE.
 * Request parameters arrive through the @RequestParam setters before any method runs. One lazily
 * built WebhookConverter turns webhooks and execution histories into JSON, and hasErrors is
 * overridden so field errors are reported by the methods themselves.
 */
package jp.co.cyrera.backlog.webwork.webhook;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Webhook;
import jp.co.cyrera.backlog.entity.WebhookExecutionHistory;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.WebhookService;
import jp.co.cyrera.backlog.util.json.WebhookConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

public class EditWebhook extends BaseAction {

    private static final long serialVersionUID = 5454119246287361718L;

    private WebhookService webhookService;
    private StatusService statusService;

    public void setWebhookService(WebhookService webhookService) {
        this.webhookService = webhookService;
    }

    public void setStatusService(StatusService statusService) {
        this.statusService = statusService;
    }

    private String projectKey;

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    private Integer projectId;

    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    private Integer id;

    @RequestParam
    public void setId(Integer id) {
        this.id = id;
    }

    private String name;

    @RequestParam
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private String description;

    @RequestParam
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    private String hookUrl;

    @RequestParam
    public void setHookUrl(String hookUrl) {
        this.hookUrl = hookUrl;
    }

    public String getHookUrl() {
        return hookUrl;
    }

    private Boolean allEvent;

    @RequestParam
    public void setAllEvent(Boolean allEvent) {
        this.allEvent = allEvent;
    }

    private List<String> events;

    @RequestParam
    public void setEvents(List<String> events) {
        this.events = events;
    }

    private Integer testActivityTypeId;

    @RequestParam
    public void setTestActivityTypeId(Integer testActivityTypeId) {
        this.testActivityTypeId = testActivityTypeId;
    }

    private Integer limit;

    @RequestParam
    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * A missing limit becomes 0 rather than null, so getHistory always passes an int to
     * findHistoryByProjectId; for example, no limit parameter gives 0.
     */
    public Integer getLimit() {
        return limit == null ? 0 : limit.intValue();
    }

    private Integer offset;

    @RequestParam
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * Likewise a missing offset becomes 0, the first row of the history list.
     */
    public Integer getOffset() {
        return offset == null ? 0 : offset.intValue();
    }

    private WebhookConverter webhookConverter;

    /**
     * The converter is built once per action instance, on first use, with the date-time pattern
     * read from the ptn.dateTimeFormat message. Every JSON reply in this action shares that one
     * converter.
     */
    private WebhookConverter getWebhookConverter() {
        if (webhookConverter == null) webhookConverter = new WebhookConverter(getText("ptn.dateTimeFormat"));
        return webhookConverter;
    }

    private Integer historyId;

    @RequestParam
    public void setHistoryId(Integer historyId) {
        this.historyId = historyId;
    }

    private Project project;
    public Project getProject() {
        return project;
    }

    /**
     * Holds the project's webhooks as a JSON string for the settings page. It is filled only by
     * execute; the Ajax methods leave it null.
     */
    private String initialJson;
    public String getInitialJson() {
        return initialJson;
    }

    @Override
    public String execute() throws Exception {
        // A blank or missing key goes to the not-found page before any lookup is made.
        if (StringUtils.isBlank(projectKey)) return "error.notfound";

        // プロジェクトが取得できない場合
        project = this.projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) return "error.notfound";

        User loginUser = getLoginUser();

        // Users who may not edit webhooks but may edit the project are sent to the not-joined
        // page; every other refused user sees not-found, as if the project did not exist.
        if (!authorizationService.canEditWebhook(loginUser, project)) {
            log.info("権限のないユーザが Webhook を設定しようとしました [project.id=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) return "error.notjoined";
            return "error.notfound";
        }

        List<Webhook> webhooks = this.webhookService.getWebhooks(project.getId());
        // build() is called without the false argument used for the Ajax replies; the resulting
        // string is exposed through getInitialJson.
        initialJson = webhookJson(webhooks).build();

        // 設定中のプロジェクトID
        setCurrentProjectId(project.getId());

        return SUCCESS;
    }

    public String add() throws Exception {
        // allEvent is required as well as projectId because the event list below is read only when
        // it is false.
        if ((this.projectId == null) || (this.allEvent == null)) {
            AjaxHelper.responseBadRequest("Bad Request");
            return NONE;
        }

        // プロジェクトが存在しない場合
        Project project = this.projectService.getProject(this.projectId);
        if (project == null) {
            AjaxHelper.responseBadRequest(json(
                    property("projectId", array(getText("err.webhook.noProject")))).build(false));
            return NONE;
        }

        User loginUser = getLoginUser();

        // プロジェクトを管理する権限がない場合
        if (!authorizationService.canEditWebhook(loginUser, project)) {
            log.info("権限のないユーザが Webhook を設定しようとしました [project.id=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseBadRequest(json(
                    property("auth", array(getText("err.webhook.authError")))).build(false));
            return NONE;
        }

        // Field errors collected by the framework are sent back as JSON keyed by field name. This
        // works because hasErrors below always returns false.
        if (this.hasFieldErrors()) {
            AjaxHelper.responseBadRequest(
                    json(getFieldErrors()).build(false));
            return NONE;
        }

        // Webhookを作成
        List<ActivityType> activityTypes = new ArrayList<ActivityType>();
        // With allEvent true the list stays empty and any events sent are ignored. With allEvent
        // false each event string must be a numeric ActivityType id; one unknown id rejects the
        // whole request before anything is saved. For example, events ["1","2"] give two types,
        // while a null list gives none.
        if (!allEvent && this.events != null) {
            for (String event : this.events) {
                ActivityType activityType = ActivityType.get(Integer.parseInt(event));
                if (activityType == null) {
                    AjaxHelper.responseBadRequest();
                    return NONE;
                }
                activityTypes.add(activityType);
            }
        }

        // New webhooks get Webhook.DEFAULT_DISPLAY_ORDER; the reply is built from this same object
        // after insertWebhook.
        Webhook webhook = new Webhook(
                this.projectId, this.name, this.description, this.hookUrl, this.allEvent, activityTypes, Webhook.DEFAULT_DISPLAY_ORDER);
        this.webhookService.insertWebhook(webhook);
        AjaxHelper.responseJson(webhookJson(webhook).build(false));
        return NONE;
    }

    public String update() throws Exception {
        if ((this.id == null) || (this.allEvent == null)) {
            AjaxHelper.responseBadRequest("Bad Request");
            return NONE;
        }

        // update looks the webhook up by id before any permission check, so an unknown id gets the
        // NotFound text even from users with no rights.
        Webhook target = this.webhookService.getWebhook(this.id);
        if (target == null) {
            AjaxHelper.responseBadRequest("NotFound such webhook.");
            return NONE;
        }

        // プロジェクトが存在しない場合
        Project project = this.projectService.getProject(target.getProjectId());
        if (project == null) {
            AjaxHelper.responseBadRequest(json(
                    property("projectId", array(getText("err.webhook.noProject")))).build(false));
            return NONE;
        }

        User loginUser = getLoginUser();

        // プロジェクトを管理する権限がない場合
        if (!authorizationService.canEditWebhook(loginUser, project)) {
            log.info("権限のないユーザが Webhook を設定しようとしました [project.id=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseBadRequest(json(
                    property("auth", array(getText("err.webhook.authError")))).build(false));
            return NONE;
        }

        if (this.hasFieldErrors()) {
            AjaxHelper.responseBadRequest(
                    json(getFieldErrors()).build(false));
            return NONE;
        }

        // Webhookを更新
        List<ActivityType> activityTypes = new ArrayList<ActivityType>();
        // The event list is rebuilt exactly as in add and replaces the stored list completely
        // rather than merging with it.
        if (!allEvent && this.events != null) {
            for (String event : this.events) {
                ActivityType activityType = ActivityType.get(Integer.parseInt(event));
                if (activityType == null) {
                    AjaxHelper.responseBadRequest();
                    return NONE;
                }
                activityTypes.add(activityType);
            }
        }

        // Fields are overwritten with the request values as sent, so a parameter left out becomes
        // null on the stored webhook.
        target.setName(this.name);
        target.setDescription(this.description);
        target.setHookUrl(this.hookUrl);
        target.setAllEvent(this.allEvent);
        target.setActivityTypes(activityTypes);

        // The reply uses the object returned by updateWebhook, not target.
        Webhook webhook = this.webhookService.updateWebhook(target);
        AjaxHelper.responseJson(webhookJson(webhook).build(false));
        return NONE;
    }

    public String delete() throws Exception {
        if (this.id == null) {
            AjaxHelper.responseBadRequest("Bad Request");
            return NONE;
        }

        Webhook target = this.webhookService.getWebhook(this.id);
        if (target == null) {
            AjaxHelper.responseBadRequest("NotFound such webhook.");
            return NONE;
        }

        // プロジェクトが存在しない場合
        Project project = this.projectService.getProject(target.getProjectId());
        if (project == null) {
            AjaxHelper.responseBadRequest(json(
                    property("projectId", array(getText("err.webhook.noProject")))).build(false));
            return NONE;
        }

        User loginUser = getLoginUser();

        // プロジェクトを管理する権限がない場合
        if (!authorizationService.canEditWebhook(loginUser, project)) {
            log.info("権限のないユーザが Webhook を設定しようとしました [project.id=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseBadRequest(json(
                    property("auth", array(getText("err.webhook.authError")))).build(false));
            return NONE;
        }

        // The reply is built from target, loaded before deletion, so it describes the webhook that
        // was removed.
        this.webhookService.deleteWebhook(target.getId());
        AjaxHelper.responseJson(webhookJson(target).build(false));
        return NONE;
    }

    public String test() throws Exception {
        // test needs a hook URL and an activity type id, but not allEvent or events, because
        // nothing is saved.
        if ((this.projectId == null) || (this.hookUrl == null) || (this.testActivityTypeId == null)) {
            AjaxHelper.responseBadRequest("Bad Request");
            return NONE;
        }

        // プロジェクトが存在しない場合
        Project project = this.projectService.getProject(projectId);
        if (project == null) {
            AjaxHelper.responseBadRequest(json(
                    property("projectId", array(getText("err.webhook.noProject")))).build(false));
            return NONE;
        }

        User loginUser = getLoginUser();

        // プロジェクトを管理する権限がない場合
        if (!authorizationService.canEditWebhook(loginUser, project)) {
            log.info("権限のないユーザが Webhook のテストを実行しようとしました [project.id=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseBadRequest(json(
                    property("auth", array(getText("err.webhook.authError")))).build(false));
            return NONE;
        }

        // The test call gets the project id and URL from the request and the login user's id; on
        // return the reply has no body.
        webhookService.testNotifyActivity(projectId, hookUrl, getLoginUserId(), testActivityTypeId);

        AjaxHelper.responseNoContent();
        return NONE;
    }

    public String getHistory() throws Exception {
        // History reads need the same webhook edit right as changes do.
        if (this.projectId == null) {
            AjaxHelper.responseBadRequest("Bad Request");
            return NONE;
        }

        // プロジェクトが存在しない場合
        Project project = this.projectService.getProject(projectId);
        if (project == null) {
            AjaxHelper.responseBadRequest(json(
                    property("projectId", array(getText("err.webhook.noProject")))).build(false));
            return NONE;
        }

        User loginUser = getLoginUser();

        // プロジェクトを管理する権限がない場合
        if (!authorizationService.canEditWebhook(loginUser, project)) {
            log.info("権限のないユーザが Webhook の実行履歴を取得しようとしました [project.id=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseBadRequest(json(
                    property("auth", array(getText("err.webhook.authError")))).build(false));
            return NONE;
        }

        // When historyId is given, findById is asked with projectId as well, so the lookup is tied
        // to the project that passed the permission check.
        if (historyId != null) {
            // 実行履歴IDが指定されているときは一つの実行履歴をJSONで返す
            WebhookExecutionHistory history = webhookService.findById(projectId, historyId);
            AjaxHelper.responseJson(webhookExecutionHistoryJson(history).build(false));
        } else {
            // 実行履歴IDが指定されていないときは実行履歴一覧をJSONで返す
            List<WebhookExecutionHistory> historyList = webhookService.findHistoryByProjectId(projectId, getOffset(), getLimit());
            long count = webhookService.countHistoryByProjectId(projectId);
            JsonArray<Json> historyJson = webhookExecutionHistoryJson(historyList);
            AjaxHelper.responseJson(
                    json(
                        property("count", count),
                        property("history", historyJson)).build(false));
        }

        return NONE;
    }

    private Json webhookJson(Webhook webhook) {
        return getWebhookConverter().convert(webhook);
    }

    /**
     * The list form converts each webhook in order with the single-object form, keeping the list
     * order in the JSON array.
     */
    private JsonArray<Json> webhookJson(List<Webhook> webhooks) {
        List<Json> jsonList = new ArrayList<Json>(webhooks.size());
        for (Webhook webhook : webhooks) {
            jsonList.add(webhookJson(webhook));
        }
        return array(jsonList);
    }

    private Json webhookExecutionHistoryJson(WebhookExecutionHistory history) {
        return getWebhookConverter().convert(history);
    }

    /**
     * The list form converts each history entry in order, as the webhook list form does.
     */
    private JsonArray<Json> webhookExecutionHistoryJson(List<WebhookExecutionHistory> historyList) {
        List<Json> jsonList = new ArrayList<Json>(historyList.size());
        for (WebhookExecutionHistory history : historyList) {
            jsonList.add(webhookExecutionHistoryJson(history));
        }
        return array(jsonList);
    }

    /**
     * 常にエラーなしとして扱う
     */
    @Override
    public boolean hasErrors() {
        // Returning false here stops framework error checks from turning field errors into a
        // normal error result; add and update read hasFieldErrors themselves and reply with JSON.
        return false;
    }

}
