/*
 * Serves the screens and JSON endpoints for a project's custom attributes: listing them, showing
 * the add and edit forms, creating, updating and deleting them, and copying attributes from
 * another project. Request values reach the fields through the @RequestParam setters. The form
 * actions then follow one order: find the project, check permission through authorizationService,
 * make sure the project exists, record it as the current project, and only then validate and call
 * AttributeService. Form actions return SUCCESS, INPUT with errors, or an error result name. Async
 * actions write JSON or a forbidden response through AjaxHelper and return "none".
 */
package jp.co.cyrera.backlog.webwork.attribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeIssueTypes;
import jp.co.cyrera.backlog.dto.attribute.AttributeRuntimeException;
import jp.co.cyrera.backlog.dto.attribute.AttributeType;
import jp.co.cyrera.backlog.dto.attribute.IssueTypeAttributes;
import jp.co.cyrera.backlog.dto.attribute.ProjectAttributes;
import jp.co.cyrera.backlog.dto.attribute.Property;
import jp.co.cyrera.backlog.dto.attribute.TextAttributeDef;
import jp.co.cyrera.backlog.entity.Attribute;
import jp.co.cyrera.backlog.entity.IssueType;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.seasar.framework.exception.SQLRuntimeException;

public class EditAttribute extends BaseAction {

  private static final long serialVersionUID = 9021974582894577020L;

  private AttributeService attributeService;

  private RecordCountService recordCountService;

  private Integer projectId;

  private Integer issueTypeId;

  /**
   * Holds the submitted form values. displayUpdateInput, update and delete replace it with the
   * stored entity so the view shows loaded or saved data.
   */
  private Attribute attribute;

  /**
   * Selected issue types for an attribute that is limited to issue types. It comes from the
   * request, or displayUpdateInput fills it from storage.
   */
  private Integer[] issueTypeIds;

  private Property property;

  /**
   * Source project for copyAsync; attributeIds lists the source attributes to copy.
   */
  private Integer fromProjectId;

  private Integer[] attributeIds;

  /**
   * Cached by getProject; the actions set it after they confirm the project exists.
   */
  private Project project;

  public void setAttributeService(AttributeService attributeService) {
    this.attributeService = attributeService;
  }

  public void setRecordCountService(RecordCountService recordCountService) {
    this.recordCountService = recordCountService;
  }

  public Integer getProjectId() {
    return projectId;
  }

  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  public Integer getIssueTypeId() {
    return issueTypeId;
  }

  @RequestParam
  public void setIssueTypeId(Integer issueTypeId) {
    this.issueTypeId = issueTypeId;
  }

  public Attribute getAttribute() {
    return attribute;
  }

  @RequestParam
  public void setAttribute(Attribute attribute) {
    this.attribute = attribute;
  }

  /**
   * Returns the stored property JSON for the page, or "{}" when there is no attribute or its JSON
   * is null or empty.
   */
  public String getPropertyJson() {
    if (attribute == null || StringUtils.isEmpty(attribute.getPropertyJson())) {
      return "{}";
    }
    String source = attribute.getPropertyJson();
    // escape '/' as '\/'
    source = source.replaceAll("/", "\\\\/");
    return source;
  }

  public Integer[] getIssueTypeIds() {
    return issueTypeIds;
  }

  @RequestParam
  public void setIssueTypeIds(Integer[] issueTypeIds) {
    this.issueTypeIds = issueTypeIds;
  }

  @RequestParam
  public void setProperty(Property property) {
    this.property = property;
  }

  public Property getProperty() {
    return property;
  }

  @RequestParam
  public void setFromProjectId(Integer fromProjectId) {
    this.fromProjectId = fromProjectId;
  }

  @RequestParam
  public void setAttributeIds(Integer[] attributeIds) {
    this.attributeIds = attributeIds;
  }

  /**
   * Falls back to the session's current project only when no action has loaded one yet.
   */
  public Project getProject() {
    if (project == null) {
      project = getCurrentProject();
    }
    return project;
  }

  public List<AttributeDef> getAttributes(Integer projectId) {
    return attributeService.getAttributesByProjectId(projectId);
  }

  /**
   * Keys each entry by attribute id. If two entries share an id, the later one wins.
   */
  public Map<Integer, AttributeIssueTypes> getAttributeIssueTypes(Integer projectId) {
    List<AttributeIssueTypes> types = attributeService.getAttributeIssueTypes(projectId);
    Map<Integer, AttributeIssueTypes> ret = new HashMap<Integer, AttributeIssueTypes>(types.size());
    for (AttributeIssueTypes type : types) {
      ret.put(type.getAttributeId(), type);
    }
    return ret;
  }

  /**
   * Gives "" when there is no attribute or type id, and also for a type that the switch does not
   * list.
   */
  public String getAttributeTypeLabel() {
    if (attribute == null || attribute.getAttributeTypeId() == null) {
      return "";
    }

    String ret = "";
    AttributeType type = AttributeType.get(attribute.getAttributeTypeId());

    switch (type) {
      case TEXT:
        // TEXT covers both single-line and sentence inputs, so the parsed definition decides which
        // label to show.
        TextAttributeDef def = (TextAttributeDef) AttributeDef.create(attribute);
        if (def.isSentence()) {
          ret = getText("lbl.attribute.type.sentence");
        } else {
          ret = getText("lbl.attribute.type.text");
        }
        break;
      case NUMERIC:
        ret = getText("lbl.attribute.type.numeric");
        break;
      case DATE:
        ret = getText("lbl.attribute.type.date");
        break;
      case LIST:
        ret = getText("lbl.attribute.type.list");
        break;
      default:
        break;
    }

    return ret;
  }

  /**
   * Shows the attribute list page. A missing projectId falls back to the session's current
   * project, and with neither the result is "error.notfound".
   */
  @Override
  public String execute() throws Exception {
    if (projectId == null && getCurrentProjectId() == null) {
      return "error.notfound";
    }

    if (projectId == null) {
      projectId = getCurrentProjectId();
    }

    User loginUser = getLoginUser();
    // A user who may edit the project but not create attributes gets "error.notjoined". Every
    // other refused user gets "error.notfound".
    if (!authorizationService.canCreateAttribute(loginUser, projectId)) {
      log.info("権限のないユーザがカスタム属性の一覧にアクセスしました [projectId=" + projectId + ", user.id=" + getLoginUserId() + "]");
      if (authorizationService.canEditProject(loginUser, projectId)) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    project = projectService.getProject(projectId);
    if (project == null) {
      return "error.notfound";
    }

    setCurrentProjectId(projectId);

    return SUCCESS;
  }

  /**
   * Writes the attribute list as JSON. It needs only read permission on the project, not the
   * create permission that execute requires.
   */
  public String listAsync() throws Exception {
    if (projectId == null && getCurrentProjectId() == null) {
      return "error.notfound";
    }

    if (projectId == null) {
      projectId = getCurrentProjectId();
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canReadProject(loginUser, projectId)) {
      log.info("権限のないユーザがカスタム属性の一覧を取得しようとしました [project.id=" + projectId
          + ", user.id=" + loginUser.getId() + "]");

      // Clears the current project on refusal so the session does not keep a project the user
      // cannot read.
      setCurrentProjectId(null);

      AjaxHelper.responseForbidden();
      return "none";
    }

    setCurrentProjectId(projectId);

    List<AttributeDef> attributes = null;
    JSONObject retJson = new JSONObject();

    // A positive issueTypeId returns only that issue type's attributes. A null, zero or negative
    // one returns all project attributes plus "issueTypeMaps", which maps each issue type id to
    // its set of attribute ids.
    if (issueTypeId != null && issueTypeId > 0) {
      attributes = attributeService.getAttributesByIssueTypeId(projectId, issueTypeId);
    } else {
      attributes = attributeService.getAttributesByProjectId(projectId);

      List<IssueTypeAttributes> issueTypeMaps = attributeService.getIssueTypeAttributes(projectId);

      Map<Integer, Set<Integer>> m = new HashMap<Integer, Set<Integer>>(issueTypeMaps.size());
      for (IssueTypeAttributes typeMap : issueTypeMaps) {
        m.put(typeMap.getIssueTypeId(), typeMap.getAttributes());
      }

      retJson.put("issueTypeMaps", m);
    }
    retJson.put("attributes", attributes);

    AjaxHelper.responseJson(retJson.toString());
    return "none";
  }

  /**
   * Shows the add form. The target project comes from attribute.projectId rather than projectId.
   */
  public String displayAddInput() throws Exception {
    if (attribute == null || attribute.getProjectId() == null) {
      return "error.notfound";
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canCreateAttribute(loginUser, attribute.getProjectId())) {
      log.info("権限のないユーザがカスタム属性を追加しようとしました [user.id=" + getLoginUserId() + "]");
      if (authorizationService.canEditProject(loginUser, attribute.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    project = projectService.getProject(attribute.getProjectId());
    if (project == null) {
      return "error.notfound";
    }

    setCurrentProjectId(attribute.getProjectId());

    return SUCCESS;
  }

  /**
   * Creates an attribute from the form. Checks run in order: permission, project, issue-type
   * selection, then property validation. Each failure returns before the service call.
   */
  public String add() throws Exception {
    if (attribute == null || attribute.getProjectId() == null) {
      return "error.notfound";
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canCreateAttribute(loginUser, attribute.getProjectId())) {
      log.info("権限のないユーザがカスタム属性を追加しようとしました [user.id=" + getLoginUserId() + "]");
      if (authorizationService.canEditProject(loginUser, attribute.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    project = projectService.getProject(attribute.getProjectId());
    if (project == null) {
      return "error.notfound";
    }

    setCurrentProjectId(attribute.getProjectId());

    if (needIssueTypeIds()) {
      addFieldError("useIssueType", getText("err.attribute.need.issuetype"));
      return INPUT;
    }

    if (!isAttributeValid()) {
      return INPUT;
    }

    // Builds a fresh entity and copies only the listed form fields. Any other submitted value,
    // such as an id, never reaches createAttribute.
    Attribute attribute = new Attribute();
    attribute.setProjectId(this.attribute.getProjectId());
    attribute.setAttributeTypeId(this.attribute.getAttributeTypeId());
    attribute.setLabel(this.attribute.getLabel());
    attribute.setDescription(this.attribute.getDescription());
    attribute.setRequired(this.attribute.getRequired());
    attribute.setPropertyJson(this.attribute.getPropertyJson());
    attribute.setUseIssueType(this.attribute.getUseIssueType());

    try {
      attributeService.createAttribute(attribute, issueTypeIds);
    } catch (SQLRuntimeException e) {
      // A database failure is treated as bad characters. If hasSurrogate finds none, the offending
      // string taken from the exception becomes an action error. Otherwise hasSurrogate has
      // already added field errors.
      if (!hasSurrogate(attribute)) {
        addActionError(getText("err.attribute.incorrectString", StringUtil.getIncorrectString(e)));
      } else {
        // hasSurrogate may rewrite the list JSON with per-item error flags. Copying that JSON back
        // to the form keeps the flags when the form is re-rendered.
        this.attribute.setPropertyJson(attribute.getPropertyJson());
      }
      return INPUT;
    }

    return SUCCESS;
  }

  /**
   * True when the attribute is marked to use issue types but issueTypeIds is null or empty.
   */
  private boolean needIssueTypeIds() {
    return attribute.getUseIssueType() && ArrayUtils.isEmpty(issueTypeIds);
  }

  /**
   * Validates the attribute by parsing it with AttributeDef.create. A parse failure becomes a
   * field error placed near the offending input.
   */
  private boolean isAttributeValid() {
    try {
      AttributeDef.create(attribute);
    } catch (AttributeRuntimeException e) {
      String fieldName = "propertyJson";
      String key = e.getMessageKey();
      Integer attributeTypeId = attribute.getAttributeTypeId();

      // Fields are chosen by type and by whether the message key contains "initial". For example,
      // a NUMERIC error whose key contains "initial" goes to property.initialValue, and any other
      // NUMERIC error goes to property.numberBegin. Types other than NUMERIC and DATE report on
      // propertyJson.
      if (AttributeType.is(attributeTypeId, AttributeType.NUMERIC)) {
        fieldName = "property.numberBegin";
        if (key.indexOf("initial") != -1) {
          fieldName = "property.initialValue";
        }
      } else if (AttributeType.is(attributeTypeId, AttributeType.DATE)) {
        fieldName = "property.dateRange.begin";
        if (key.indexOf("initial") != -1) {
          fieldName = "property.initialDate";
        }
      }

      addFieldError(fieldName, getText(key, e.getArgs()));
      return false;
    }

    return true;
  }

  /**
   * Shows the edit form from stored data. Only the submitted id is used, because the loaded entity
   * replaces the form attribute before anything else runs.
   */
  public String displayUpdateInput() throws Exception {
    attribute = attributeService.getAttribute(attribute.getId());
    if (attribute == null) {
      return "error.notfound";
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canEditAttribute(loginUser, attribute.getId())) {
      log.info("権限のないユーザがカスタム属性の編集画面にアクセスしました [attribute.id=" + attribute.getId()
          + ", user.id=" + getLoginUserId() + "]");
      if (authorizationService.canEditProject(loginUser, attribute.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    project = projectService.getProject(attribute.getProjectId());
    if (project == null) {
      return "error.notfound";
    }

    setCurrentProjectId(attribute.getProjectId());

    // Turns the linked issue types into an id array in list order so the form can preselect them.
    if (attribute.getUseIssueType()) {
      AttributeIssueTypes issueTypes =
          attributeService.getAttributeIssueTypes(attribute.getProjectId(), attribute.getId());
      List<IssueType> types = issueTypes.getIssueTypes();
      int len = types.size();
      issueTypeIds = new Integer[len];

      for (int i = 0; i < len; ++i) {
        issueTypeIds[i] = types.get(i).getId();
      }
    }

    return SUCCESS;
  }

  /**
   * Updates an attribute. The stored entity is loaded into a local that shadows the field, so
   * this.attribute holds the form values and attribute holds the stored row.
   */
  public String update() throws Exception {
    Attribute attribute = attributeService.getAttribute(this.attribute.getId());
    if (attribute == null) {
      return "error.notfound";
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canEditAttribute(loginUser, this.attribute.getId())) {
      log.info("権限のないユーザがカスタム属性の編集画面にアクセスしました [attribute.id="
          + attribute.getId() + ", user.id=" + getLoginUserId() + "]");
      if (authorizationService.canEditProject(loginUser, attribute.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    project = projectService.getProject(attribute.getProjectId());
    if (project == null) {
      return "error.notfound";
    }

    setCurrentProjectId(attribute.getProjectId());

    if (needIssueTypeIds()) {
      addFieldError("useIssueType", getText("err.attribute.need.issuetype"));
      return INPUT;
    }

    // Forces the form copy to the stored type before validation. The type cannot change through
    // update, and the property JSON is checked against the stored type.
    this.attribute.setAttributeTypeId(attribute.getAttributeTypeId());

    if (!isAttributeValid()) {
      return INPUT;
    }

    attribute.setLabel(this.attribute.getLabel());
    attribute.setDescription(this.attribute.getDescription());
    attribute.setRequired(this.attribute.getRequired());
    attribute.setPropertyJson(this.attribute.getPropertyJson());
    attribute.setUseIssueType(this.attribute.getUseIssueType());
    // The form's updated value is passed on with the other editable fields, and the rest of the
    // stored entity is kept.
    attribute.setUpdated(this.attribute.getUpdated());

    try {
      attributeService.updateAttribute(attribute, issueTypeIds);
    } catch (SQLRuntimeException e) {
      if (!hasSurrogate(attribute)) {
        addActionError(getText("err.attribute.incorrectString", StringUtil.getIncorrectString(e)));
      } else {
        this.attribute.setPropertyJson(attribute.getPropertyJson());
      }
      return INPUT;
    }

    // On success the view shows the saved entity instead of the raw form values.
    this.attribute = attribute;
    return SUCCESS;
  }

  /**
   * Deletes a stored attribute after the same permission and project checks as update.
   */
  public String delete() throws Exception {
    Attribute attr = attributeService.getAttribute(attribute.getId());

    if (attr == null) {
      return "error.notfound";
    }

    User loginUser = getLoginUser();

    if (!authorizationService.canEditAttribute(loginUser, attr.getId())) {
      log.info("権限のないユーザがカスタム属性を削除しようとしました [attribute.id="
          + attr.getId() + ", user.id=" + getLoginUserId() + "]");
      if (authorizationService.canEditProject(loginUser, attr.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    project = projectService.getProject(attr.getProjectId());
    if (project == null) {
      return "error.notfound";
    }

    setCurrentProjectId(attr.getProjectId());

    // The current project id was set to the attribute's project on the line above. The call also
    // receives the current space.
    attributeService.delete(attr, getCurrentSpace(), getCurrentProject());
    // Keeps the deleted entity available to the view.
    attribute = attr;

    return SUCCESS;
  }

  /**
   * Returns, as a JSON array, the attribute values that attributeService reports for the login
   * user in the current project, after a read-permission check.
   */
  public String projectAsync() throws Exception {
    if (projectId == null && getCurrentProjectId() == null) {
      return "error.notfound";
    }

    if (projectId == null) {
      projectId = getCurrentProjectId();
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canReadProject(loginUser, projectId)) {
      log.info("権限のないユーザがカスタム属性の一覧を取得しようとしました [project.id=" + projectId
          + ", user.id=" + loginUser.getId() + "]");

      setCurrentProjectId(null);

      AjaxHelper.responseForbidden();
      return "none";
    }

    setCurrentProjectId(projectId);

    List<ProjectAttributes> values =
        attributeService.getAttributesByUserId(loginUser.getId(), getCurrentProjectId());

    AjaxHelper.responseJson(new JSONArray(values).toString());

    return "none";
  }

  /**
   * Copies the attributes in attributeIds from fromProjectId into projectId. It needs create
   * permission on the target and read permission on the source.
   */
  public String copyAsync() throws Exception {
    if (projectId == null && getCurrentProjectId() == null) {
      return "error.notfound";
    }

    if (projectId == null) {
      projectId = getCurrentProjectId();
    }

    User loginUser = getLoginUser();
    if (!authorizationService.canCreateAttribute(loginUser, projectId)) {
      log.info("権限のないユーザがカスタム属性をコピーしようとしました [project.id=" + projectId
          + ", user.id=" + loginUser.getId() + "]");

      setCurrentProjectId(null);

      AjaxHelper.responseForbidden();
      return "none";
    }

    // Refusal on the source project leaves the current project unchanged. That differs from
    // refusal on the target project, which clears it.
    if (!authorizationService.canReadProject(loginUser, fromProjectId)) {
      log.info("権限のないユーザがカスタム属性の一覧を取得しようとしました [project.id=" + fromProjectId
          + ", user.id=" + loginUser.getId() + "]");

      AjaxHelper.responseForbidden();
      return "none";
    }

    setCurrentProjectId(projectId);

    // Missing attribute ids or a missing source project is reported as a JSON failure message, not
    // as an HTTP error.
    if (ArrayUtils.isEmpty(attributeIds) || fromProjectId == null) {
      return responseCopyJson(false, "msg.attribute.copy.invalid.argument");
    }

    RecordCountDto recordCount = recordCountService.getAttributeCount(projectId);

    // recordCountService decides whether the target can take this many more attributes. The
    // failure message receives the limit and the requested count.
    if (!recordCount.canAddRecord(attributeIds.length)) {
      return responseCopyJson(false, "msg.attribute.copy.overflow",
          recordCount.getLimit(), attributeIds.length);
    }

    attributeService.copyAttributes(projectId, fromProjectId, attributeIds);

    return responseCopyJson(true, "msg.attribute.copy.success");
  }

  /**
   * Writes {"success":<true|false>,"message":"<text>"}. The args are passed as a list to getText,
   * and the resolved text is escaped so quotes in it cannot break the JSON.
   */
  private String responseCopyJson(boolean success, String messageKey, Object... args)
      throws Exception {
    String jsonFormat = "{\"success\":%b,\"message\":\"%s\"}";
    AjaxHelper.responseJson(String.format(jsonFormat, success,
        AjaxHelper.escapeJson(getText(messageKey, Arrays.asList(args)))));
    return "none";
  }

  /**
   * Checks the label, the description and the type's property JSON for surrogate characters found
   * by StringUtil.containSurrogate. It adds a field error for each hit, naming the character and
   * the field label, and returns whether any were found.
   */
  private boolean hasSurrogate(Attribute attribute) {
    String surrogateLabel = StringUtil.containSurrogate(attribute.getLabel());
    String surrogateDescription = StringUtil.containSurrogate(attribute.getDescription());

    // A non-empty return from containSurrogate means something was found, and that return is what
    // the error message shows.
    boolean containLabel = StringUtils.isNotEmpty(surrogateLabel);
    boolean containDescription = StringUtils.isNotEmpty(surrogateDescription);
    boolean containJson = false;

    if (containLabel) {
      addFieldError("attribute.label", getText("err.attribute.incorrectString.surrogate",
          surrogateLabel, getText("lbl.attribute.form.basic.label")));
    }
    if (containDescription) {
      addFieldError("attribute.description", getText("err.attribute.incorrectString.surrogate",
          surrogateDescription, getText("lbl.attribute.form.basic.desc")));
    }

    try {
      Integer attributeTypeId = attribute.getAttributeTypeId();

      if (AttributeType.is(attributeTypeId, AttributeType.NUMERIC)) {
        JSONObject jsonObject = new JSONObject(attribute.getPropertyJson());
        String unit = jsonObject.optString("unit");
        String surrogateUnit = StringUtil.containSurrogate(unit);
        containJson = StringUtils.isNotEmpty(surrogateUnit);
        if (containJson) {
          addFieldError("numeric_unit", getText("err.attribute.incorrectString.surrogate",
              surrogateUnit, getText("lbl.attribute.form.detail.numeric.unit.unit")));
        }
      } else if (AttributeType.is(attributeTypeId, AttributeType.LIST)) {
        JSONObject jsonObject = new JSONObject(attribute.getPropertyJson());
        // For LIST attributes each item must have a "label". A missing one throws JSONException,
        // which ends the scan without rewriting the JSON, although errors already added stay in
        // place.
        JSONArray jsonArray = jsonObject.getJSONArray("items");
        int length = jsonArray.length();
        JSONArray newItemArray = new JSONArray();

        for (int i = 0; i < length; i++) {
          JSONObject item = jsonArray.getJSONObject(i);
          String listLabel = item.getString("label");
          String surrogateListLabel = StringUtil.containSurrogate(listLabel);
          if (StringUtils.isNotEmpty(surrogateListLabel)) {
            containJson = true;
            addFieldError("list_item_" + (i + 1), getText(
                "err.attribute.incorrectString.surrogate",
                surrogateListLabel,
                getText("lbl.attribute.form.detail.title")));
            // Marks the item so the re-rendered form can highlight it. The matching field error
            // uses a 1-based index, so the first item is list_item_1.
            item.put("error", true);
          }
          newItemArray.put(item);
        }
        // The property JSON is rewritten only when some list item was flagged, so unaffected JSON
        // keeps its original text.
        if (containJson) {
          jsonObject.remove("items");
          jsonObject.put("items", newItemArray);
          attribute.setPropertyJson(jsonObject.toString());
        }
      }
    } catch (JSONException e) {
      // malformed property JSON is ignored
    }

    // Label and description hits count even when the JSON check was abandoned by a parse error.
    return containLabel || containDescription || containJson;
  }

}
