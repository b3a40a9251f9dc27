/*
 * Serves Ajax requests for the form template of a rule that turns incoming mail into issues. For
 * each form field it sends a property descriptor with the field's initial value, the choice lists
 * for select fields and any warnings. execute checks the mail-posting licence flag, projectId, the
 * user's right to edit the project, and that an existing rule belongs to that project. createJson
 * then loads the project's issue types, components, versions and users and builds the
 * "properties", "items", optional "issueTypeMap" and optional "warnings" keys. The filter methods
 * drop saved values that no longer match project data, and each one records a warning in a map
 * shared across the whole build. getItems prepends blank entries to the same lists that
 * getProperties reads, so it has to run after getProperties.
 */
package jp.co.cyrera.backlog.webwork.issuepostmail.ajax;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingAttributeDto;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleAutoSettingDto;
import jp.co.cyrera.backlog.dto.IssuePostMailRuleFilteringDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.IssueTypeAttributes;
import jp.co.cyrera.backlog.dto.attribute.ListAttributeDef;
import jp.co.cyrera.backlog.dto.attribute.ListItem;
import jp.co.cyrera.backlog.entity.Component;
import jp.co.cyrera.backlog.entity.Identity;
import jp.co.cyrera.backlog.entity.IssuePostMailRule;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Priority;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.ComponentService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.IssueTypeService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.issuepostmail.IssuePostMailRuleService;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課題登録メール 設定テンプレート取得Ajax
 */
public class GetIssuePostMailRuleTemplate extends BaseAction {

    private static final long serialVersionUID = -1811128529727065697L;

    /**
     * Services injected through the setters below. createJson and its helpers use every one of
     * them.
     */
    private IssueService issueService;
    private IssueTypeService issueTypeService;
    private ComponentService componentService;
    private MilestoneService milestoneService;
    private AttributeService attributeService;
    private IssuePostMailRuleService issuePostMailRuleService;

    private Integer projectId;
    private Integer issuePostMailRuleId;
    private String projectKey;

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

    public void setAttributeService(AttributeService attributeService) {
        this.attributeService = attributeService;
    }

    public void setIssuePostMailRuleService(
            IssuePostMailRuleService issuePostMailRuleService) {
        this.issuePostMailRuleService = issuePostMailRuleService;
    }

    /**
     * プロジェクトID。
     * @param projectId プロジェクトID
     */
    @RequestParam
    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    @RequestParam
    public void setIssuePostMailRuleId(Integer issuePostMailRuleId) {
        this.issuePostMailRuleId = issuePostMailRuleId;
    }

    @RequestParam
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Reads the attribute flag from the current space's licence on every call. createJson,
     * getProperties and getItems each call it, so all three must see the same answer for
     * attributeDefs to be non-null where it is used.
     */
    private boolean isAttributeAvailable() {
        return getCurrentSpace().getLicence().isAttribute();
    }

    /**
     * プロジェクト用の一意なメールアドレスをJSONで返す。
     *
     * @return none
     */
    public String getUniqueMailAddress() throws Exception {

        // Both guards answer "error.notfound" without writing a response body, so a missing
        // licence and a blank key look the same to the client.
        if (!getCurrentSpace().getLicence().isPostIssueByMail()) {
            return "error.notfound";
        }

        if (StringUtils.isBlank(projectKey)) {
            return "error.notfound";
        }

        String uniqueMailAddress = getUniqueMailAddress(projectKey);
        // The JSON is assembled by hand, so the address is escaped before it goes inside the
        // string literal. A quote or backslash in it would otherwise break the object.
        String json = "{\"mailAddress\":\"" + AjaxHelper.escapeJson(uniqueMailAddress) + "\"}";
        AjaxHelper.responseJson(json);

        // The body has already been written by AjaxHelper.responseJson, so the action only returns
        // the "none" result name.
        return "none";
    }

    public String execute() throws Exception {

        if (!getCurrentSpace().getLicence().isPostIssueByMail()) {
            return "error.notfound";
        }

        // projectId must be present before the permission check and the service lookups, all of
        // which take it as their key.
        if (projectId == null) {
            log.warn("projectId が指定されていない");
            return "error.notfound";
        }

        User loginUser = getLoginUser();
        // A user who may not edit the project gets the same "error.notfound" as a missing project.
        // The attempt is only logged at info level, together with the user id.
        if (!authorizationService.canEditProject(loginUser, projectId)) {
            log.info("権限のないユーザが課題登録メールを設定しようとしました [issue.projectId="
                    + projectId + ", user.id=" + loginUser.getId() + "]");
            return "error.notfound";
        }

        // An existing rule id must resolve to a rule of the requested project. Otherwise the
        // template would expose another project's rule. getIssuePostMailRule loads the same rule
        // again later, relying on this check.
        if (issuePostMailRuleId != null) {
            IssuePostMailRule rule = issuePostMailRuleService.getById(issuePostMailRuleId);
            if (rule == null || !projectId.equals(rule.getProjectId())) {
                return "error.notfound";
            }
        }

        // createJson builds the whole response from projectId and issuePostMailRuleId. The result
        // is written directly as the Ajax body.
        String json = createJson().build();
        AjaxHelper.responseJson(json);

        return "none";
    }

    /**
     * AjaxのレスポンスとなるJSONを構築する。
     *
     * @return JSONオブジェクト
     */
    private Json createJson() throws Exception {

        // These four lists are shared between getProperties and getItems. getItems adds a blank
        // entry at index 0 of each, so they must be mutable, and the properties must be built
        // first.
        List<IssueType> issueTypeList = issueTypeService.getIssueTypes(projectId);
        List<Component> componentList = componentService.getComponents(projectId);
        List<Version> versionList = milestoneService.getMilestones(projectId);
        List<User> projectUserList = issueService.getProjectUsersAndDefaultUsers(projectId, getLoginUserId());

        // For an existing rule this is the stored rule. Otherwise it is a new rule with defaults
        // and a generated mail address.
        IssuePostMailRule issuePostMailRule = getIssuePostMailRule(issuePostMailRuleId, issueTypeList);

        // attributeDefs stays null when the licence has no attributes. getProperties and getItems
        // only read it behind the same isAttributeAvailable check.
        List<AttributeDef> attributeDefs = null;
        if (isAttributeAvailable()) {
            attributeDefs = attributeService.getAttributesByProjectId(projectId);
        }

        // Warnings are keyed by form field name. A later put for the same key replaces the earlier
        // message, so each field reports at most one warning.
        Map<String, String> warnings = new HashMap<String, String>();
        JsonArray<Json> properties =
                getProperties(issuePostMailRule, componentList, versionList, issueTypeList, projectUserList, attributeDefs,
                        warnings);

        // The response object gets "properties" with the field descriptors and "items" with the
        // choice lists. "issueTypeMap" is added only when attributes are licensed, and "warnings"
        // only when some filter removed a saved value.
        Json json = json(property("properties", properties));
        json.add(property("items", getItems(projectId, componentList, versionList, issueTypeList, projectUserList, attributeDefs)));
        if (isAttributeAvailable()) {
            json.add(property("issueTypeMap", getIssueTypeMapJson()));
        }
        if (!warnings.isEmpty()) {
            json.add(property("warnings", getWarningMapJson(warnings)));
        }
        return json;
    }

    /**
     * Checks saved custom attribute values against the project's current attribute definitions.
     * The name is split on "_": part 1 is the attribute id and part 2 is the attribute type id, so
     * "prefix_12_5" gives id 12 and type 5. A value whose attribute no longer exists is dropped
     * and warned under "field_"+id. For list-type attributes, only selections still in the
     * definition's "items" JSON, or the literal "other", are kept. Values of other types pass
     * through unchanged.
     */
    private List<IssuePostMailRuleAutoSettingAttributeDto> filterAttributeValues(
            List<IssuePostMailRuleAutoSettingAttributeDto> sources, List<AttributeDef> attributeDefs,
            Map<String, String> warnings)
            throws JSONException {
        List<IssuePostMailRuleAutoSettingAttributeDto> ret = new ArrayList<IssuePostMailRuleAutoSettingAttributeDto>();
        // The map's key set holds the attribute ids that currently exist. It is used for the
        // existence test, and the map itself gives the definition for list checks.
        Map<Integer, AttributeDef> attributeMap = AttributeDef.toMap(attributeDefs);
        Set<Integer> attributes = attributeMap.keySet();

        for (IssuePostMailRuleAutoSettingAttributeDto source : sources) {
            String[] splits = source.getName().split("_");
            Integer attributeId = Integer.valueOf(splits[1]);
            Integer attributeTypeId = Integer.valueOf(splits[2]);

            // An attribute deleted from the project is skipped with continue, so its value is
            // missing from the returned list and never reaches the form.
            if (!attributes.contains(attributeId)) {
                String warning = getText("msg.issuePostMailRuleTemplate.filter.attribute");
                warnings.put("field_" + attributeId, warning);
                continue;
            }
            // リスト型の場合のみ個別にチェック
            if (AttributeType.get(attributeTypeId).equals(AttributeType.LIST)) {
                // The list definition's property JSON holds an "items" array. The ids of those
                // items are the only numeric selections that stay valid.
                AttributeDef def = attributeMap.get(attributeId);
                JSONObject jsonObject = new JSONObject(def.getPropertyJson());
                JSONArray jsonItems = jsonObject.getJSONArray("items");
                List<Integer> effectiveList = new ArrayList<Integer>();
                for (int i = 0; i < jsonItems.length(); i++) {
                    JSONObject item = jsonItems.getJSONObject(i);
                    Integer id = item.getInt("id");
                    effectiveList.add(id);
                }
                // A null value is kept as it is, with no filtering and no warning.
                if(source.getValue()!=null) {
                Object value = source.getValue();
                Object[] sourceValues = null;
                // The value is normalized to an array: an array is used as is, a non-empty scalar
                // is wrapped, and an empty string becomes an empty array. For example "7" becomes
                // ["7"], and "" leaves nothing to check and causes no warning.
                if (value.getClass().isArray()) {
                    sourceValues = (Object[]) value;
                } else if (StringUtils.isNotEmpty(value.toString())) {
                    sourceValues = new Object[] { value };
                } else {
                    sourceValues = new Object[] {};
                }
                List<Object> newSourceValueList = new ArrayList<Object>();
                for (Object sourceValue : sourceValues) {
                    String sourceStr = sourceValue.toString();
                    // The literal "other" is always kept, because it names the free-text choice
                    // rather than an item id.
                    if (sourceStr.equals("other")) {
                        newSourceValueList.add(sourceValue);
                    } else {
                        try {
                            // A selection that parses to an id outside effectiveList is silently
                            // dropped. A non-numeric one is logged and also dropped, and either
                            // way the count check below raises a warning.
                            if (effectiveList.contains(Integer.valueOf(sourceStr))) {
                                newSourceValueList.add(sourceValue);
                            }
                        } catch (NumberFormatException e) {
                            log.info("選択型カスタム属性の選択値が不正です。[attribute.name="
                                    + source.getName() + ", attribute.value=" + source.getValue() + "]");
                        }
                    }
                }
                // The value is rewritten only when something was dropped, so an unchanged scalar
                // stays a scalar. For example, ["3","9"] with only item 3 defined becomes ["3"],
                // and a warning naming the attribute's label is stored under "field_"+id. The DTO
                // is changed in place.
                if (sourceValues.length != newSourceValueList.size()) {
                    source.setValue(newSourceValueList.toArray(new Object[newSourceValueList.size()]));
                    String warnMessage = getText("msg.issuePostMailRuleTemplate.filter.attributeItem", def.getLabel());
                    warnings.put("field_" + def.getId(), warnMessage);

                }
                }
            }
            // Kept entries are the same DTO instances that were passed in, including any value
            // rewritten above.
            ret.add(source);
        }
        return ret;
    }

    /**
     * With an id, returns the stored rule, whose project execute has already checked. Without one,
     * builds a fresh rule with a generated mail address and empty auto-setting and filtering DTOs,
     * so getProperties can read their getters. Such a rule has no id, so the "id" property's
     * initial value is null.
     */
    private IssuePostMailRule getIssuePostMailRule(Integer issuePostMailRuleId, List<IssueType> issueTypeList)
            throws Exception {
        IssuePostMailRule issuePostMailRule = null;
        if (issuePostMailRuleId != null) {
            issuePostMailRule = issuePostMailRuleService.getById(issuePostMailRuleId);
        } else {
            issuePostMailRule = new IssuePostMailRule();
            issuePostMailRule.setMailAddress(getUniqueMailAddress(projectKey));
            issuePostMailRule.setAutoSetting(new IssuePostMailRuleAutoSettingDto());
            issuePostMailRule.setFiltering(new IssuePostMailRuleFilteringDto());
            // 新規作成時は先頭の課題種別を初期値にする
            if (CollectionUtils.isNotEmpty(issueTypeList)) {
                // The first issue type becomes the default. With no issue types the DTO keeps a
                // null issue type id, and filterIssueType then returns it without a warning.
                issuePostMailRule.getAutoSetting().setIssueTypeId(issueTypeList.get(0).getId());
            }
        }
        return issuePostMailRule;
    }

    /**
     * The address is produced by the rule service from the project key. This class only forwards
     * projectKey.
     */
    private String getUniqueMailAddress(String projectKey) throws Exception {
        return issuePostMailRuleService.getUniqueMailAddress(projectKey);
    }

    /**
     * プロパティ情報を構築する。
     *
     * @param issuePostMailRule 課題登録メールルール
     * @param componentList コンポーネントリスト
     * @param versionList バージョンリスト
     * @param issueTypeList 種別リスト
     * @param projectUserList プロジェクト所属ユーザ一覧
     * @param attributes 属性定義リスト
     * @return プロパティ情報
     */
    private JsonArray<Json> getProperties(
            IssuePostMailRule issuePostMailRule,
            List<Component> componentList,
            List<Version> versionList,
            List<IssueType> issueTypeList,
            List<User> projectUserList,
            List<AttributeDef> attributes,
            Map<String, String> warnings) throws JSONException {
        // Both the auto-setting and filtering parts are read below, so they must be present on
        // stored rules as well as on new ones.
        IssuePostMailRuleAutoSettingDto setting = issuePostMailRule.getAutoSetting();
        IssuePostMailRuleFilteringDto filtering = issuePostMailRule.getFiltering();

        // The order of this array is the order the descriptors appear in the response. Each filter
        // runs while the arguments are evaluated and may add a warning. versionList is filtered
        // twice, for affected and fixed versions, under separate label and field keys, so each
        // gets its own warning.
        JsonArray<Json> properties = array(
                getIdProperty(issuePostMailRule.getId()),
                getRuleNameProperty(issuePostMailRule.getRuleName()),
                getMailAddressProperty(issuePostMailRule.getMailAddress()),
                getSummaryProperty(setting.getSummaryType(), setting.getSummaryCustom()),
                getCreatedUserProperty(
                        filterCreatedUser(projectUserList, setting.getCreatedUserId(), warnings),
                        setting.getCreatedUserType()),
                getIssueTypeProperty(filterIssueType(issueTypeList, setting.getIssueTypeId(), warnings)),
                getPriorityProperty(setting.getPriority()),
                getComponentProperty(filterIds(componentList, setting.getComponentIds(),
                        warnings, "lbl.issuePostMailRuleTemplate.components", "autoSetting.componentIds")),
                getAffectedVersionProperty(filterIds(versionList, setting.getAffectedVersionIds(),
                        warnings, "lbl.issuePostMailRuleTemplate.affectedVersions", "autoSetting.affectedVersionIds")),
                getFixedVersionProperty(filterIds(versionList, setting.getFixedVersionIds(),
                        warnings, "lbl.issuePostMailRuleTemplate.fixedVersions", "autoSetting.fixedVersionIds")),
                getAssignerProperty(filterAssigner(projectUserList, setting.getAssignerId(), warnings)),
                getNotifiedUsersProperty(filterNotifiedUsers(projectUserList, setting.getNotifiedUserIds(),
                        warnings)),
                getExceptReplyProperty(filtering.getExceptReply()),
                getExceptWords(filtering.getExceptWords()));

        // Burndown adds the estimated and actual hour fields, and Gantt adds the start date. The
        // limit date is always appended after whichever of these apply.
        Project project = projectService.getProject(projectId);
        if (Boolean.TRUE.equals(project.getUseBurndown())) {
            properties.add(getEstimatedHoursProperty(setting.getEstimatedHours()));
            properties.add(getActualHoursProperty(setting.getActualHours()));
        }

        if (Boolean.TRUE.equals(project.getUseGantt())) {
            properties.add(getStartDateProperty(setting.getStartDateType(), setting.getStartDateCustom()));
        }

        properties.add(getLimitDateProperty(setting.getLimitDateType(), setting.getLimitDateCustom()));

        // Saved attribute values are filtered only when there are some. They are then indexed by
        // their name without the last "_" segment, so "prefix_12_5" becomes "prefix_12".
        // getAttributes trims createAttributeName output the same way, which is how each
        // definition finds its saved value.
        if (isAttributeAvailable()) {
            List<IssuePostMailRuleAutoSettingAttributeDto> attributeValues = setting.getAttributeValues();
            if (CollectionUtils.isNotEmpty(attributeValues)) {
                attributeValues = filterAttributeValues(attributeValues, attributes, warnings);
            }
            Map<String, IssuePostMailRuleAutoSettingAttributeDto> attributeMap = new HashMap<String, IssuePostMailRuleAutoSettingAttributeDto>(
                    attributeValues.size());
            for (IssuePostMailRuleAutoSettingAttributeDto value : attributeValues) {
                String name = value.getName();
                name = name.substring(0, name.lastIndexOf("_"));
                attributeMap.put(name, value);
            }

            // Attribute descriptors come after all fixed fields, in the order of attributeDefs.
            ArrayList<Json> attributeList = getAttributes(attributes, attributeMap);
            for (Json attribute : attributeList) {
                properties.add(attribute);
            }
        }

        return properties;
    }

    /**
     * Keeps notified user ids that belong to a listed project user, in their saved order. A null
     * array is returned as null with no warning. For example, [3,8] when only user 3 is listed
     * returns [3] and warns under "autoSetting.notifiedUserIds".
     */
    private Integer[] filterNotifiedUsers(List<User> projectUserList, Integer[] notifiedUsers, Map<String, String> warnings) {
        if (notifiedUsers == null) {
            return notifiedUsers;
        }
        List<Integer> ret = new ArrayList<>();
        for (Integer id : notifiedUsers) {
            for (User user : projectUserList) {
                if (id.equals(user.getId())) {
                    ret.add(id);
                    break;
                }
            }
        }
        if (notifiedUsers.length != ret.size()) {
            String warnMessage = getText("msg.issuePostMailRuleTemplate.filter.items",
                    getText("lbl.issuePostMailRuleTemplate.notifiedUsers"));
            warnings.put("autoSetting.notifiedUserIds", warnMessage);
        }
        return ret.toArray(new Integer[ret.size()]);
    }

    /**
     * Stricter than filterAssigner: the saved creator must be a listed user and also hold
     * ROLE_POST_ISSUE. Otherwise the result is null and a warning is stored. convertCreatedUsers
     * applies the same role test to the choice list, so the initial value always matches an
     * offered choice.
     */
    private Integer filterCreatedUser(List<User> projectUserList, Integer createdUserId, Map<String, String> warnings) {
        if (createdUserId == null) {
            return createdUserId;
        }
        Integer ret = null;
        for (User user : projectUserList) {
            if (user.getRole().hasRole(Role.ROLE_POST_ISSUE) && createdUserId.equals(user.getId())) {
                ret = createdUserId;
                break;
            }
        }
        if (ret == null) {
            String warnMessage = getText("msg.issuePostMailRuleTemplate.filter.items",
                    getText("lbl.issuePostMailRuleTemplate.createdUser"));
            warnings.put("autoSetting.createdUserId", warnMessage);
        }
        return ret;
    }

    /**
     * Keeps the assignee id only if it belongs to a listed project user. Otherwise returns null
     * and warns under "autoSetting.assignerId". A null id passes through with no warning.
     */
    private Integer filterAssigner(List<User> projectUserList, Integer assignerId, Map<String, String> warnings) {
        if (assignerId == null) {
            return assignerId;
        }
        Integer ret = null;
        for (User user : projectUserList) {
            if (assignerId.equals(user.getId())) {
                ret = assignerId;
                break;
            }
        }
        if (ret == null) {
            String warnMessage = getText("msg.issuePostMailRuleTemplate.filter.items",
                    getText("lbl.issuePostMailRuleTemplate.assigner"));
            warnings.put("autoSetting.assignerId", warnMessage);
        }
        return ret;
    }

    /**
     * Keeps the saved issue type id only if the project still has that type. Otherwise returns
     * null with a warning. A null id, such as a new rule in a project with no types, passes
     * through silently.
     */
    private Integer filterIssueType(List<IssueType> issueTypeList, Integer issueTypeId, Map<String, String> warnings) {
        if (issueTypeId == null) {
            return issueTypeId;
        }
        Integer ret = null;
        for (IssueType issueType : issueTypeList) {
            if (issueTypeId.equals(issueType.getId())) {
                ret = issueTypeId;
                break;
            }
        }
        if (ret == null) {
            String warnMessage = getText("msg.issuePostMailRuleTemplate.filter.items",
                    getText("lbl.issuePostMailRuleTemplate.issueType"));
            warnings.put("autoSetting.issueTypeId", warnMessage);
        }
        return ret;
    }

    /**
     * Shared filter for components and versions. The candidates are read as a list of Identity to
     * compare ids, and the matching ids are kept in saved order. The message names the field
     * through warningLabelKey and is stored under warnFieldName. A null array is returned
     * unchanged with no warning.
     */
    private Integer[] filterIds(Object candidates, Integer[] ids, Map<String, String> warnings, String warningLabelKey,
            String warnFieldName) {
        if (ids == null) {
            return ids;
        }
        List<Integer> ret = new ArrayList<Integer>();
        List<Object> projectUserList = (List<Object>) candidates;
        for (Integer id : ids) {
            for (Object identity : projectUserList) {
                if (id.equals(((Identity) identity).getId())) {
                    ret.add(id);
                    break;
                }
            }
        }
        if (ids.length != ret.size()) {
            String warnMessage = getText("msg.issuePostMailRuleTemplate.filter.items",
                    getText(warningLabelKey));
            warnings.put(warnFieldName, warnMessage);
        }
        return ret.toArray(new Integer[ret.size()]);
    }

    /**
     * Each descriptor has a short name, a fullName that is the form parameter path, a widget type,
     * a required flag and the initial value. The id field has no label.
     */
    private Json getIdProperty(Integer initialValue) {
        return json(property("name", "id"),
                property("fullName", "issuePostMailRule.id"),
                property("type", "number"),
                property("required", false),
                property("initialValue", initialValue));
    }

    /**
     * The text field for the rule's mail address is required and carries a notes text as its
     * description.
     */
    private Json getMailAddressProperty(String initialValue) {
        return json(property("name", "mailAddress"),
                property("fullName", "issuePostMailRule.mailAddress"),
                property("type", "text"),
                property("label", getText("lbl.issuePostMailRuleTemplate.mailAddress")),
                property("required", true),
                property("initialValue", initialValue),
                property("description", getText("lbl.issuePostMailRuleTemplate.mailAddress.notes"))
        );
    }

    /**
     * The rule name is a required text field, with a sample text shown as its description.
     */
    private Json getRuleNameProperty(String initialValue) {
        return json(property("name", "ruleName"),
                property("fullName", "issuePostMailRule.ruleName"),
                property("type", "text"),
                property("label", getText("lbl.issuePostMailRuleTemplate.ruleName")),
                property("required", true),
                property("initialValue", initialValue),
                property("description", getText("lbl.issuePostMailRuleTemplate.ruleName.sample"))
        );
    }

    /**
     * 件名のプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @return 件名のプロパティ情報
     */
    private Json getSummaryProperty(String initialValue, String otherText) {
        // A radio field whose "allowInput" adds a free-text option. initialValue selects the
        // summary type, and otherText holds the custom subject, shown beside otherLabel. The
        // single fixed choice comes from items "summary" with id "1".
        return json(property("name", "summary"),
                property("fullName", "autoSetting.summaryType"),
                property("type", "radio"),
                property("label", getText("lbl.issuePostMailRuleTemplate.summary")),
                property("allowInput", true),
                property("required", true),
                property("initialValue", initialValue),
                property("otherText", otherText),
                property("otherLabel", getText("lbl.issuePostMailRuleTemplate.summary.custom")));
    }

    /**
     * 登録ユーザのプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @return 登録ユーザのプロパティ情報
     */
    private Json getCreatedUserProperty(Integer initialValue, String radioInitialValue) {
        // The select value is the creator's user id. radioInitialValue carries the created-user
        // type, which matches the items "createdUserType" choices with ids "1" and "2".
        return json(property("name", "createdUser"),
                property("fullName", "autoSetting.createdUserId"),
                property("type", "select"),
                property("label", getText("lbl.issuePostMailRuleTemplate.createdUser")),
                property("required", true),
                property("initialValue", initialValue),
                property("radioInitialValue", radioInitialValue),
                property("description", getText("lbl.issuePostMailRuleTemplate.createdUserType.from.description")));
    }

    /**
     * 種別のプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @return 種別のプロパティ情報
     */
    private Json getIssueTypeProperty(Integer initialValue) {
        // The issue type select is required. initialValue has already passed filterIssueType, so
        // it is a current type id or null.
        return json(property("name", "issueType"),
                property("fullName", "autoSetting.issueTypeId"),
                property("type", "select"),
                property("label", getText("lbl.issuePostMailRuleTemplate.issueType")),
                property("required", true),
                property("initialValue", initialValue));
    }

    /**
     * 優先度のプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @return 優先度のプロパティ情報
     */
    private Json getPriorityProperty(Integer initialValue) {
        // The priority value goes in without filtering. Its choices come from
        // Priority.availablePriorities in getItems.
        return json(property("name", "priority"),
                property("fullName", "autoSetting.priority"),
                property("type", "select"),
                property("label", getText("lbl.issuePostMailRuleTemplate.priority")),
                property("required", true),
                property("initialValue", initialValue));
    }

    /**
     * コンポーネントのプロパティ情報の取得。
     *
     * @param arrayValue デフォルト値
     * @return コンポーネントのプロパティ情報
     */
    private Json getComponentProperty(Integer[] arrayValue) {
        // For multiSelect fields the saved ids go in "arrayValue" as strings through convertIds,
        // so a null array becomes an empty list.
        return json(property("name", "component"),
                property("fullName", "autoSetting.componentIds"),
                property("type", "multiSelect"),
                property("label", getText("lbl.issuePostMailRuleTemplate.components")),
                property("required", false),
                property("arrayValue", convertIds(arrayValue)));
    }

    /**
     * 影響を受けるバージョンのプロパティ情報の取得。
     *
     * @param arrayValue デフォルト値
     * @return 影響を受けるバージョンのプロパティ情報
     */
    private Json getAffectedVersionProperty(Integer[] arrayValue) {
        // The field name "version" matches the items key built from the version list.
        return json(property("name", "version"),
                property("fullName", "autoSetting.affectedVersionIds"),
                property("type", "multiSelect"),
                property("label", getText("lbl.issuePostMailRuleTemplate.affectedVersions")),
                property("required", false),
                property("arrayValue", convertIds(arrayValue)));
    }

    /**
     * 予定のバージョンのプロパティ情報の取得。
     *
     * @param arrayValue デフォルト値
     * @return 予定のバージョンのプロパティ情報
     */
    private Json getFixedVersionProperty(Integer[] arrayValue) {
        // The fixed versions come from the same version list as affected versions, filtered
        // separately.
        return json(property("name", "milestone"),
                property("fullName", "autoSetting.fixedVersionIds"),
                property("type", "multiSelect"),
                property("label", getText("lbl.issuePostMailRuleTemplate.fixedVersions")),
                property("required", false),
                property("arrayValue", convertIds(arrayValue)));
    }

    /**
     * 担当者のプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @return 担当者のプロパティ情報
     */
    private Json getAssignerProperty(Integer initialValue) {
        // The assignee select is optional, and its initial value has already passed
        // filterAssigner.
        return json(property("name", "assigner"),
                property("fullName", "autoSetting.assignerId"),
                property("type", "select"),
                property("label", getText("lbl.issuePostMailRuleTemplate.assigner")),
                property("required", false),
                property("initialValue", initialValue));
    }

    /**
     * 予定時間のプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @return 予定時間のプロパティ情報
     */
    private Json getEstimatedHoursProperty(String initialValue) {
        // Hour values are passed through as stored strings in a number-typed field.
        return json(property("name", "estimatedHours"),
                property("fullName", "autoSetting.estimatedHours"),
                property("type", "number"),
                property("label", getText("lbl.issuePostMailRuleTemplate.estimatedHours")),
                property("required", false),
                property("initialValue", initialValue));
    }

    /**
     * 実績時間のプロパティ情報の取得。
     * @param initialValue デフォルト値
     *
     * @return 実績時間のプロパティ情報
     */
    private Json getActualHoursProperty(String initialValue) {
        // Appended only for burndown projects, like the estimated hours field.
        return json(
                property("name", "actualHours"),
                property("fullName", "autoSetting.actualHours"),
                property("type", "number"),
                property("label", getText("lbl.issuePostMailRuleTemplate.actualHours")),
                property("required", false),
                property("initialValue", initialValue));
    }

    /**
     * 開始日のプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @return 開始日のプロパティ情報
     */
    private Json getStartDateProperty(String initialValue, String otherText) {
        // Same radio-with-input layout as the limit date. This field is appended only for projects
        // with Gantt enabled.
        return json(property("name", "startDate"),
                property("fullName", "autoSetting.startDate"),
                property("type", "radio"),
                property("allowInput", true),
                property("label", getText("lbl.issuePostMailRuleTemplate.startDate")),
                property("required", false),
                property("initialValue", initialValue),
                property("otherText", otherText),
                property("otherLabel", getText("lbl.issuePostMailRuleTemplate.startDate.custom1")),
                property("otherDescription", getText("lbl.issuePostMailRuleTemplate.startDate.custom2")));
    }

    /**
     * 期日のプロパティ情報の取得。
     *
     * @param initialValue デフォルト値
     * @param otherText その他の値
     * @return 期日のプロパティ情報
     */
    private Json getLimitDateProperty(String initialValue, String otherText) {
        // The "not set" choice has id "1" in items "limitDate", and a custom date goes in
        // otherText.
        return json(property("name", "limitDate"),
                property("fullName", "autoSetting.limitDate"),
                property("type", "radio"),
                property("allowInput", true),
                property("label", getText("lbl.issuePostMailRuleTemplate.limitDate")),
                property("required", false),
                property("initialValue", initialValue),
                property("otherText", otherText),
                property("otherLabel", getText("lbl.issuePostMailRuleTemplate.limitDate.custom1")),
                property("otherDescription", getText("lbl.issuePostMailRuleTemplate.limitDate.custom2")));
    }

    /**
     * 登録/更新時お知らせのプロパティ情報の取得。
     *
     * @param arrayValue お知らせするユーザ ID配列
     * @return 登録/更新時お知らせのプロパティ情報
     */
    private Json getNotifiedUsersProperty(Integer[] arrayValue) {
        // A multiSelect of the notified user ids that passed filterNotifiedUsers, flagged with
        // "switched".
        return json(property("name", "notifiedUsers"),
                property("fullName", "autoSetting.notifiedUserIds"),
                property("type", "multiSelect"),
                property("label", getText("lbl.issuePostMailRuleTemplate.notifiedUsers")),
                property("required", false),
                property("arrayValue", convertIds(arrayValue)),
                property("switched", true));
    }

    /**
     * A one-choice checkbox. true becomes arrayValue ["1"], matching items "exceptReply" id "1",
     * and false becomes an empty list.
     */
    private Json getExceptReplyProperty(Boolean initialValue) {
        return json(property("name", "exceptReply"),
                property("fullName", "security.exceptReply"),
                property("type", "checkbox"),
                property("label", getText("lbl.issuePostMailRuleTemplate.exceptReply")),
                property("required", false),
                property("arrayValue", convertIds(initialValue ? new Object[] { 1 } : null)));
    }

    /**
     * Pads the word list to at least five entries with empty strings, so the form always shows
     * five inputs. Two saved words give [w1, w2, "", "", ""]. Seven saved words are all kept and
     * nothing is added.
     */
    private Json getExceptWords(String[] arrayValue) {
        int length = arrayValue != null && arrayValue.length > 5? arrayValue.length : 5;
        String[] array = new String[length];
        int i = 0;
        if (arrayValue != null)
            for (String value : arrayValue)
                array[i++] = value;
        for (; i < length; i++)
            array[i] = "";
        return json(property("name", "exceptWords"),
                property("fullName", "security.exceptWords"),
                property("type", "multiSelect"),
                property("label", getText("lbl.issuePostMailRuleTemplate.exceptWords")),
                property("required", false),
                property("arrayValue", convertIds(array)),
                property("description", getText("lbl.issuePostMailRuleTemplate.exceptWords.notes")) );
    }

    /**
     * ID群をJSON型に変換する。
     *
     * @param links ID
     * @return ID情報のJSONオブジェクト配列
     */
    private JsonArray<String> convertIds(Object[] links) {
        // Each entry is turned into text with toString. A null array gives an empty JSON array, so
        // callers can pass null for "nothing selected".
        if (links == null) {
            return array(new String[0]);
        }
        ArrayList<String> jsonList = new ArrayList<String>(links.length);
        for (Object link : links) {
            jsonList.add(link.toString());
        }
        return array(jsonList);
    }

    /**
     * 属性定義の一覧をリスト形式で返す。
     *
     * @param attributeDefs 属性定義リスト
     * @param values 属性名をキーとした設定値
     * @return 属性一覧
     */
    private ArrayList<Json> getAttributes(List<AttributeDef> attributeDefs,
            Map<String, IssuePostMailRuleAutoSettingAttributeDto> values) {
        // Starts each attribute's descriptor from IssueToJsonConverter and adds the saved value
        // when one matches the trimmed name. A one-element array sets both initialValue (the
        // element) and arrayValue, a longer array sets only arrayValue, and a scalar sets only
        // initialValue. otherText is added only when it is non-blank, while otherLabel is added
        // for every attribute that has a saved entry.
        ArrayList<Json> list = new ArrayList<Json>(attributeDefs.size());
        for (AttributeDef attributeDef : attributeDefs) {
            Json json = IssueToJsonConverter.convertAttributeDef(attributeDef);
            // 設定値のキーは属性名から最後の「_」以降を除いた値のため
            String name = IssueToJsonConverter.createAttributeName(attributeDef);
            name = name.substring(0, name.lastIndexOf("_"));
            if (values.containsKey(name)) {
                IssuePostMailRuleAutoSettingAttributeDto attributeValue = values.get(name);
                Object value = attributeValue.getValue();
                if (value != null) {
                    if (value instanceof Object[]) {
                        Object[] objects = (Object[]) value;
                        if (objects.length == 1) {
                            json.add(property("initialValue", objects[0]));
                            json.add(property("arrayValue", convertIds(objects)));
                        } else {
                            json.add(property("arrayValue", convertIds(objects)));
                        }
                    } else {
                        json.add(property("initialValue", value));
                    }
                }

                String otherText = attributeValue.getOtherText();
                if(StringUtils.isNotBlank(otherText)) {
                    json.add(property("otherText", otherText));
                }
                json.add(property("otherLabel", getText("lbl.other")));
            }
            list.add(json);
        }
        return list;
    }

    /**
     * 課題種別IDと課題種別IDに対応する属性IDの対応関係を取得し、JSONに変換する。
     *
     * @return  JSONオブジェクト
     */
    private Json getIssueTypeMapJson() {
        // Maps each issue type id, as a string key, to an array of the attributes that
        // IssueTypeAttributes lists for that type in this project.
        List<IssueTypeAttributes> issueTypeMaps = attributeService.getIssueTypeAttributes(projectId);
        Json json = json();
        for (IssueTypeAttributes typeMap : issueTypeMaps) {
            json.add(property(typeMap.getIssueTypeId().toString(), array(typeMap.getAttributes().toArray())));
        }
        return json;
    }

    /**
     * 選択肢を取得する。
     *
     * @param projectId プロジェクトID
     * @param componentList コンポーネントリスト
     * @param milestoneList マイルストーンリスト
     * @param issueTypeList 種別リスト
     * @param projectUserList プロジェクト所属ユーザ一覧
     * @param allAttributes 属性リスト
     * @return 選択肢
     */
    private Json getItems(Integer projectId, List<Component> componentList,
            List<Version> milestoneList, List<IssueType> issueTypeList,
            List<User> projectUserList, List<AttributeDef> allAttributes) {
        // A blank choice goes at index 0 of each list: an issue type with null id and empty name,
        // plus the converter's null component, version and user. These lists are the ones
        // getProperties has already filtered against, which is why getItems runs second.
        IssueType nullIssueType = new IssueType();
        nullIssueType.setId(null);
        nullIssueType.setName("");
        issueTypeList.add(0, nullIssueType);
        JsonArray issueTypeItems = IssueToJsonConverter.convertIssueTypes(issueTypeList);
        JsonArray priorityItems =
                IssueToJsonConverter.convertPriorities(Priority.availablePriorities());
        componentList.add(0, IssueToJsonConverter.NULL_COMPONENT);
        JsonArray componentItems = IssueToJsonConverter.convertComponents(componentList);
        milestoneList.add(0, IssueToJsonConverter.NULL_VERSION);
        JsonArray versionItems = IssueToJsonConverter.convertMilestones(milestoneList);
        projectUserList.add(0, IssueToJsonConverter.NULL_USER);
        JsonArray assignerItems = IssueToJsonConverter.convertUsers(projectUserList);
        // This reads the user list after NULL_USER was prepended. convertCreatedUsers keeps
        // id-less entries, so the blank choice stays at the top here as well.
        JsonArray createdUserItems = convertCreatedUsers(projectUserList);
        // Fixed single-choice lists each use id "1", matching the radio and checkbox descriptors.
        // The created-user type list has two choices, with ids "1" and "2".
        JsonArray summaryItems = array(
                json(property("name", getText("lbl.issuePostMailRuleTemplate.summary.mailsubject")), property("id", "1")));
        JsonArray startDateItems = array(
                json(property("name", getText("lbl.issuePostMailRuleTemplate.startDate.notset")), property("id", "1")));
        JsonArray limitDateItems = array(
                json(property("name", getText("lbl.issuePostMailRuleTemplate.limitDate.notset")), property("id", "1")));
        JsonArray exceptReplyItems = array(
                json(property("name", getText("lbl.issuePostMailRuleTemplate.exceptReply.subject.check")),
                        property("id", "1")));
        JsonArray createdUserTypeItems = array(
                json(property("name", getText("lbl.issuePostMailRuleTemplate.createdUserType.specification")),
                        property("id", "1")),
                json(property("name", getText("lbl.issuePostMailRuleTemplate.createdUserType.from")),
                        property("id", "2")));

        Json json = json(
                property("issueType", issueTypeItems),
                property("priority", priorityItems),
                property("component", componentItems),
                property("version", versionItems),
                property("user", assignerItems),
                property("createdUser", createdUserItems),
                property("summary", summaryItems),
                property("startDate", startDateItems),
                property("limitDate", limitDateItems),
                property("exceptReply", exceptReplyItems),
                property("createdUserType", createdUserTypeItems)
                );
        // Only list attributes get a choice list. It is keyed by the full createAttributeName
        // value, not by the trimmed key used to match saved values.
        if (isAttributeAvailable()) {
            for (AttributeDef attributeDef : allAttributes) {
                if (attributeDef instanceof ListAttributeDef) {
                    JsonArray attributeItems = getAttributeItems((ListAttributeDef) attributeDef);
                    json.add(property(IssueToJsonConverter.createAttributeName(attributeDef), attributeItems));
                }
            }
        }
        return json;
    }

    /**
     * Keeps entries without an id, which is the blank choice, and users holding ROLE_POST_ISSUE.
     * This is the same test filterCreatedUser applies to the saved creator.
     */
    private JsonArray convertCreatedUsers(List<User> projectUserList) {
        ArrayList<JsonBuilder> jsonList = new ArrayList<JsonBuilder>(projectUserList.size());
        for (User user : projectUserList) {
            if (user.getId() != null && !user.getRole().hasRole(Role.ROLE_POST_ISSUE)) {
                continue;
            }
            jsonList.add(IssueToJsonConverter.convertUser(user));
        }
        return array(jsonList);
    }

    private JsonArray getAttributeItems(ListAttributeDef listAttributeDef) {
        List<ListItem> itemList = listAttributeDef.getItems();
        // Combo lists get the converter's null item at index 0 of the list returned by getItems,
        // giving them an empty choice.
        if (listAttributeDef.isCombo()) {
            itemList.add(0, IssueToJsonConverter.NULL_LIST_ITEM);
        }
        return IssueToJsonConverter.convertAttributeItems(itemList);
    }

    private JsonArray getWarningMapJson(Map<String, String> warningMap) {
        // Produces one {fieldName, message} object per warning, in the map's iteration order,
        // which is not insertion order. HTML entities in each message are unescaped, so the client
        // receives plain characters.
        JsonArray warnings = array(new Object[0]);
        for (String fieldName : warningMap.keySet()) {
            String msg = warningMap.get(fieldName);
            warnings.add(
                    json(
                            property("fieldName", fieldName)
                            , property("message", StringEscapeUtils.unescapeHtml(msg))
                    )
            );
        }
        return warnings;
    }

}
