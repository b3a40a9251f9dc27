/*
 * Serves the per-project pages and the Ajax endpoint for rules that turn incoming mail into
 * issues. Every entry point first checks the space licence's mail-posting flag, then resolves the
 * project and checks the login user's permission. After that, execute lists the project's rules,
 * add and edit only gate access to their forms, remove deletes one rule, and saveAjax validates
 * and stores a rule sent as JSON. Validation methods receive the action itself, and errorsToJson
 * turns the field errors they leave on it into a JSON response. getIssuePostMailRulesJson reads
 * the rules that execute loaded.
 */
package jp.co.cyrera.backlog.webwork.issuepostmail;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.entity.IssuePostMailRule;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailRuleService;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.JsonToIssueConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AttributeAware;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONObject;
import org.seasar.framework.exception.SQLRuntimeException;

public class EditIssuePostMailRule extends BaseAction implements AttributeAware {

    private static final long serialVersionUID = -8576275115758950270L;

    // servives
    private IssuePostMailRuleService issuePostMailRuleService;
    /**
     * Used in saveAjax both to convert request JSON into attribute values and to look up attribute
     * definitions for the rule's issue type.
     */
    private AttributeService attributeService;

    // properties
    protected String projectKey;

    /**
     * Each entry point resolves it: the page actions use projectKey and saveAjax uses the JSON
     * projectId; the view reads it afterwards.
     */
    private Project project;
    /**
     * Only execute fills it; the view and getIssuePostMailRulesJson read it afterwards.
     */
    private List<IssuePostMailRule> rules;
    /**
     * Request parameter naming the rule to edit or remove; saveAjax ignores it and takes the id
     * from the JSON body instead.
     */
    private Integer issuePostMailRuleId;
    private DateFormatUtil dateFormat;

    public void setIssuePostMailRuleService(IssuePostMailRuleService issuePostMailRuleService) {
        this.issuePostMailRuleService = issuePostMailRuleService;
    }

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    @RequestParam
    public void setProjectKey(final String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public Project getProject() {
        return project;
    }

    public List<IssuePostMailRule> getRules() {
        return rules;
    }

    public Integer getIssuePostMailRuleId() {
        return issuePostMailRuleId;
    }

    @RequestParam
    public void setIssuePostMailRuleId(Integer issuePostMailRuleId) {
        this.issuePostMailRuleId = issuePostMailRuleId;
    }

    /**
     * Creates the formatter on first use and reuses it for every later call, such as each rule
     * formatted in issuePostMailRuleToJson.
     */
    public DateFormatUtil getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new DateFormatUtil(new DateTool(), null);
        }
        return dateFormat;
    }

    public String execute() {
        // ライセンスチェック
        if (!getCurrentSpace().getLicence().isPostIssueByMail()) {
            return "error.notfound";
        }

        // A missing key on the listing page yields "input", whereas the other page actions answer
        // "error.notfound" for the same case.
        if (StringUtils.isBlank(projectKey)) {
            return "input";
        }

        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        // 権限チェック
        User loginUser = getLoginUser();
        // A user who may edit the project but not mail posting gets "error.notjoined"; anyone else
        // gets the same "error.notfound" as a missing project.
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザが課題登録メールを設定しようとしました [issue.projectId="
                            + project.getId() + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());
        // Kept in the field so the view can read it through getRules or getIssuePostMailRulesJson.
        rules = issuePostMailRuleService.getByProjectId(project.getId());
        return SUCCESS;
    }

    public String remove() throws Exception {
        if (!getCurrentSpace().getLicence().isPostIssueByMail()) {
            return "error.notfound";
        }

        // Both the project key and the rule id are required, because the rule must be matched
        // against the project before deletion.
        if (StringUtils.isBlank(projectKey) || issuePostMailRuleId == null) {
            return "error.notfound";
        }

        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        // 権限チェック
        User loginUser = getLoginUser();
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザが課題登録メールを削除しようとしました [issue.projectId="
                            + project.getId() + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        final IssuePostMailRule rule = issuePostMailRuleService.getById(issuePostMailRuleId);
        if (rule == null) {
            return "error.notfound";
        }

        // The rule must belong to the project the permission was checked on; without this, a rule
        // id from another project could be deleted through a project the user may edit.
        if (!rule.getProjectId().equals(project.getId())) {
            return "error.notfound";
        }

        issuePostMailRuleService.delete(issuePostMailRuleId);
        // The response is written directly, and NONE tells the framework to render no view.
        AjaxHelper.responseNoContent();

        return NONE;
    }

    /**
     * Only gates access to the new-rule form; nothing is loaded or saved here.
     */
    public String add() throws Exception {
        if (!getCurrentSpace().getLicence().isPostIssueByMail()) {
            return "error.notfound";
        }

        if (StringUtils.isBlank(projectKey)) {
            return "error.notfound";
        }

        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        // 権限チェック
        User loginUser = getLoginUser();
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザが課題登録メールを設定しようとしました [issue.projectId="
                            + project.getId() + ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());

        return SUCCESS;
    }

    /**
     * Checks that the rule exists and belongs to the project, but does not keep it in a field.
     */
    public String edit() throws Exception {
        if (!getCurrentSpace().getLicence().isPostIssueByMail()) {
            return "error.notfound";
        }

        if (StringUtils.isBlank(projectKey) || issuePostMailRuleId == null) {
            return "error.notfound";
        }

        project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
        if (project == null) {
            return "error.notfound";
        }

        // 権限チェック
        User loginUser = getLoginUser();
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザが課題登録メールを設定しようとしました [issue.projectId="
                            + project.getId()+ ", user.id=" + loginUser.getId() + "]");
            if (authorizationService.canEditProject(loginUser, project.getId())) {
                return "error.notjoined";
            }
            return "error.notfound";
        }

        setCurrentProjectId(project.getId());

        IssuePostMailRule rule = issuePostMailRuleService.getById(issuePostMailRuleId);
        if (rule == null) {
            return "error.notfound";
        }

        if (!rule.getProjectId().equals(project.getId())) {
            return "error.notfound";
        }

        return SUCCESS;
    }

    public String saveAjax() throws Exception {
        if (!getCurrentSpace().getLicence().isPostIssueByMail()) {
            return "error.notfound";
        }

        // Unlike the page actions, the numeric projectId in the JSON body chooses the project, and
        // failures are sent as Ajax responses rather than result names.
        JSONObject requestJson = AjaxHelper.getRequestJson();
        if (!requestJson.has("projectId")) {
            AjaxHelper.responseBadRequest();
            return NONE;
        }
        Integer projectId = requestJson.getInt("projectId");
        project = projectService.getProject(projectId);
        if (project == null) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        // 権限チェック
        User loginUser = getLoginUser();
        // Here there is no "error.notjoined" distinction; every permission failure is answered as
        // not found.
        if (!authorizationService.canEditIssuePostMail(loginUser, project)) {
            log.info("権限のないユーザが課題登録メールを設定しようとしました [issue.projectId="
                            + project.getId() + ", user.id=" + loginUser.getId() + "]");
            AjaxHelper.responseNotFound();
            return NONE;
        }

        final IssuePostMailRule rule;
        // Any exception while building the rule from the JSON is logged and answered as a bad
        // request.
        try {
            rule = issuePostMailRuleService.createIssuePostMailRule(requestJson);
        } catch (Exception e) {
            log.info("リクエストを メールによる課題登録ルール オブジェクトに変換出来ませんでした。", e);
            AjaxHelper.responseBadRequest();
            return NONE;
        }

        // The projectId inside the converted rule must match the project the permission was
        // checked on; otherwise a rule could be created for another project.
        if (!project.getId().equals(rule.getProjectId())) {
            AjaxHelper.responseNotFound();
            return NONE;
        }

        // A non-null id means an update, so the stored rule must exist and belong to the same
        // project, and an id from another project cannot be overwritten. A null id means a new
        // rule.
        if (rule.getId() != null) {
            final IssuePostMailRule current = issuePostMailRuleService.getById(rule.getId());
            if (current == null || !project.getId().equals(current.getProjectId())) {
                AjaxHelper.responseNotFound();
                return NONE;
            }
        }

        // Validation runs in stages, and each stage stops with its errors before the next, so
        // validateAutoSetting only sees rules that passed basic validation.
        issuePostMailRuleService.validate(this, rule);
        if (hasFieldErrors()) {
            AjaxHelper.responseJson(errorsToJson(getFieldErrors()).build());
            return NONE;
        }

        issuePostMailRuleService.validateAutoSetting(this, rule);
        if (hasFieldErrors()) {
            AjaxHelper.responseJson(errorsToJson(getFieldErrors()).build());
            return NONE;
        }

        JsonToIssueConverter converter = new JsonToIssueConverter(attributeService);
        boolean attributeEnable = getCurrentSpace().getLicence().isAttribute();
        List<AttributeValue> attributeValues = null;
        Map<Integer, AttributeDef> attributeDefMap = null;
        // Custom attributes are handled only when the licence enables them. Values are read from
        // the request for the issue type chosen in the rule's auto setting, then checked against
        // that issue type's definitions. When attributes are disabled, both variables stay null
        // and are not used later.
        if (attributeEnable) {
            List<AttributeDef> attributes = attributeService.getAttributesByIssueTypeId(
                    rule.getProjectId(), rule.getAutoSetting().getIssueTypeId());
            attributeValues = converter.convertAttributeValues(attributes, requestJson);

            attributeDefMap = attributeService
                    .getAttributeMap(rule.getProjectId(), rule.getAutoSetting().getIssueTypeId());
            issuePostMailRuleService.validateAutoSettingAttribute(attributeDefMap, attributeValues, this);
            if (hasFieldErrors()) {
                AjaxHelper.responseJson(errorsToJson(getFieldErrors()).build());
                return NONE;
            }
        }

        // insert/update
        try {
            // Inserts a new rule, or updates one when an id was sent and verified above.
            if (rule.getId() == null) {
                issuePostMailRuleService.insert(rule);
            } else {
                issuePostMailRuleService.update(rule);
            }
        } catch (final SQLRuntimeException e) {
            boolean hasSurrogate = issuePostMailRuleService.hasSurrogate(rule, this);

            boolean hasSurrogateInAttrs = false;
            if (attributeEnable) {
                hasSurrogateInAttrs = issuePostMailRuleService.hasSurrogate(attributeDefMap, attributeValues, this);
            }

            if (!hasSurrogate && !hasSurrogateInAttrs) {
                addFieldError("anyfield",
                        getText("err.issuePostMailRule.incorrectString", StringUtil.getIncorrectString(e)));
            }

            AjaxHelper.responseJson(errorsToJson(getFieldErrors()).build());
            return NONE;
        }

        // Success is answered as {"result":"success"}, and the saved message is stored as a flash
        // message for the next page shown.
        final Json response = json(
                property("result", "success")
        );
        AjaxHelper.responseJson(response.build());
        setFlashMessage(getText("msg.issuePostMailRule.saved"));
        return NONE;
    }

    @SuppressWarnings("unchecked")
    private Json errorsToJson(Map errorMap) {
        JsonArray errors = JsonBuilder.array();
        for (Object o : errorMap.entrySet()) {
            // The map is raw, so each entry is cast to a field name and its message list.
            Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) o;
            String fieldName = entry.getKey();
            for (String msg : entry.getValue()) {
                // Messages are HTML-unescaped because they are sent as JSON text. For example,
                // "&lt;" becomes "<".
                errors.add(json(
                        property("fieldName", fieldName),
                        property("message", StringEscapeUtils.unescapeHtml(msg))
                ));
            }
        }

        return json(property("errors", errors));
    }

    /**
     * Builds {"issuePostMailRules":[...]} from the rules loaded by execute; with no rules the
     * array is empty.
     */
    public String getIssuePostMailRulesJson() {
        JsonArray<JsonBuilder> ruleArray = array(new JsonBuilder[0]);
        for (IssuePostMailRule rule : rules) {
            ruleArray.add(issuePostMailRuleToJson(rule));
        }
        return json(
                property("issuePostMailRules", ruleArray)
        ).build();
    }

    /**
     * Only summary fields are included, and the creation date is formatted with the pattern from
     * the "ptn.dateFormat" message.
     */
    private Json issuePostMailRuleToJson(IssuePostMailRule rule) {
        return json(
                property("id", rule.getId()),
                property("projectId", rule.getProjectId()),
                property("ruleName", rule.getRuleName()),
                property("mailAddress", rule.getMailAddress()),
                property("created", getDateFormat().format(getText("ptn.dateFormat"), rule.getCreated()))
        );
    }
}
