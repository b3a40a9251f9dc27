/*
 * WebWork action that shows the new-issue form, checks a posted issue for a confirmation page, and
 * inserts it, with Ajax variants that answer in JSON instead of rendering a view. execute and
 * backed both go through showInput, which resolves the project from projectKey, checks the create
 * permission, can seed the form from a copied issue, and makes sure an upload session token
 * exists. addConfirm and add reload the project from the posted issue's projectId, repeat the
 * permission check and run the shared checks: selections, notified users, dates, parent issue and
 * uploads through validateUpdate. add then copies chosen fields into a fresh Issue and inserts it
 * with the files held in the UploadSupport found by uploadSessionToken. Setters bind request
 * values before an action method runs, and the project field caches the loaded project for
 * getProject, getCurrentProject and getLoadProjectId.
 */
package jp.co.cyrera.backlog.webwork.issue;

import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.Backlog;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.attribute.AttributeDef;
import jp.co.cyrera.backlog.dto.attribute.AttributeValue;
import jp.co.cyrera.backlog.dto.attribute.AttributeViewSupport;
import jp.co.cyrera.backlog.dto.attribute.ViewValueConverter;
import jp.co.cyrera.backlog.entity.Attachment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.Version;
import jp.co.cyrera.backlog.service.DiskUsageService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.LicenceTypeService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.impl.StorageLimitException;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.support.upload.UploadSupport;
import jp.co.cyrera.backlog.support.upload.UploadValidator;
import jp.co.cyrera.backlog.util.DateFormatUtil;
import jp.co.cyrera.backlog.util.EntityUtil;
import jp.co.cyrera.backlog.util.StringUtil;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.XFrameOptionsConfigurable;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.attachment.AttachmentConstants;
import jp.co.cyrera.backlog.webwork.attribute.HTMLViewValueConverter;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.IssueActionMixin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.json.JSONArray;
import org.seasar.framework.exception.SQLRuntimeException;

public class AddIssue
    extends AbstractEditIssueAction
    implements AttachmentConstants, IssueActionMixin, XFrameOptionsConfigurable {

  private static final long serialVersionUID = -7900889242841729419L;

  private IssueService     issueService;
  private StatusService    statusService;
  private DiskUsageService diskUsageService;
  private LicenceTypeService licenceTypeService;
  private CacooSupport     cacooSupport;
  /**
   * Posted issue bound from the request. execute may replace it with a blank or null Issue, and
   * add replaces it with the inserted copy once the insert succeeds.
   */
  private Issue issue;
  private String projectKey;
  /**
   * File posted directly with the form. validateUpdate adds it to the upload session only when it
   * is non-empty.
   */
  private File   Filedata;
  private String FiledataFileName;
  /**
   * Id of the issue to copy. It defaults to 0, and only values above 0 start a copy.
   */
  private int    copyIssueId;
  /**
   * Cache for the loaded project. showInput, addConfirm, add and the Ajax methods set it, and
   * getProject and getCurrentProject fill it lazily.
   */
  private Project project;
  /**
   * The value "true" marks an add posted without the confirmation step, so add runs the attachment
   * and upload checks itself.
   */
  private String  direct;
  private List<AttributeDef>     attributes;
  private AttributeViewSupport   attributeViewSupport;
  /**
   * Key under which UploadHelper keeps the UploadSupport holding temporary files between requests.
   * It is created when empty and recreated whenever the lookup finds nothing.
   */
  private String                 uploadSessionToken;
  /**
   * Ids of the users to notify. checkAndSetUsers resolves them into notifiedUsers, and the ids
   * themselves are passed to the insert calls.
   */
  private Integer[] notifiedUserIds;

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public void setStatusService(StatusService statusService) {
    this.statusService = statusService;
  }

  public void setDiskUsageService(DiskUsageService diskUsageService) {
    this.diskUsageService = diskUsageService;
  }

  public void setLicenceTypeService(LicenceTypeService licenceTypeService) {
    this.licenceTypeService = licenceTypeService;
  }

  public void setCacooSupport(CacooSupport cacooSupport) {
    this.cacooSupport = cacooSupport;
  }

  public CacooSupport getCacooSupport() {
    return cacooSupport;
  }

  public Issue getIssue() {
    return issue;
  }

  @RequestParam
  public void setIssue(Issue issue) {
    this.issue = issue;
  }

  public String getProjectKey() {
    return projectKey;
  }

  @RequestParam
  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  public File getFiledata() {
    return Filedata;
  }

  @RequestParam(name = "Filedata")
  public void setFiledata(File filedata) {
    Filedata = filedata;
  }

  public String getFiledataFileName() {
    return FiledataFileName;
  }

  @RequestParam(name = "FiledataFileName")
  public void setFiledataFileName(String FileDataFileName) {
    this.FiledataFileName = FileDataFileName;
  }

  public int getCopyIssueId() {
    return copyIssueId;
  }

  @RequestParam(name = "copyIssueId")
  public void setCopyIssueId(int copyIssueId) {
    this.copyIssueId = copyIssueId;
  }

  /**
   * After a failed validation the action method has not run, so the project the form posts to is
   * loaded here, for a user who may add issues to it.
   */
  @Override
  public Project getProject() {
    // The result is cached in project, so the canCreateIssue check runs only until a project has
    // been loaded.
    if (project == null && issue != null && issue.getProjectId() != null
        && authorizationService.canCreateIssue(getLoginUser(), issue.getProjectId())) {
      project = projectService.getProject(issue.getProjectId());
    }
    return project;
  }

  @RequestParam
  public void setDirect(String direct) {
    this.direct = direct;
  }

  public String getDirect() {
    return direct;
  }

  public List<AttributeDef> getAttributes() {
    return attributes;
  }

  public AttributeViewSupport getAttributeViewSupport() {
    return attributeViewSupport;
  }

  public String getUploadSessionToken() {
    return uploadSessionToken;
  }

  @RequestParam
  public void setUploadSessionToken(String uploadSessionToken) {
    this.uploadSessionToken = uploadSessionToken;
  }

  /**
   * @return the notifiedUserIds
   */
  @Override
  public Integer[] getNotifiedUserIds() {
    return notifiedUserIds;
  }

  /**
   * @param notifiedUserIds
   *          the notifiedUserIds to set
   */
  @RequestParam
  public void setNotifiedUserIds(Integer[] notifiedUserIds) {
    this.notifiedUserIds = notifiedUserIds;
  }

  /**
   * Starts empty. checkAndSetUsers appends to it, though request binding can replace the whole
   * list first.
   */
  private List<User> notifiedUsers = new ArrayList<User>();

  public List<User> getNotifiedUsers() {
    return notifiedUsers;
  }

  @RequestParam
  public void setNotifiedUsers(List<User> notifiedUsers) {
    this.notifiedUsers = notifiedUsers;
  }

  private String parentIssueName;

  public String getParentIssueName() {
    return parentIssueName;
  }

  @RequestParam
  public void setParentIssueName(String parentIssueName) {
    // The value is trimmed so that input such as " 12 " still passes the digits-only test in
    // getParentIssue.
    this.parentIssueName = parentIssueName.trim();
  }

  private Issue parentIssue;

  /**
   * Queries the service on every call, and checkParentIssue and add call it several times.
   */
  public Issue getParentIssue() {
    if (parentIssueName != null && !parentIssueName.isEmpty()) {
      if (parentIssueName.matches("^[0-9]+$")) {
        // A bare number is prefixed with the project key, so "12" in a project keyed "BLG" becomes
        // "BLG-12". The field itself is rewritten, so later calls skip this step.
        parentIssueName = getProject().getKey() + "-" + parentIssueName;
      }
      try {
        parentIssue = issueService.getIssueWithoutCommentByKeyId(getCurrentSpace(), parentIssueName);
      } catch (RuntimeException e) {
        // Any failing lookup counts as no parent. It returns null and leaves the previously found
        // parentIssue as it was.
        return null;
      }
    }
    return parentIssue;
  }

  @Override
  public Integer getIssueTypeId() {
    // Reads from the posted issue, so issue must already be bound when this is called.
    return issue.getIssueTypeId();
  }

  @Override
  public Integer getProjectId() {
    return issue.getProjectId();
  }

  /**
   * 課題登録が終わった後、Typetalkへ遷移するためのパラメータ
   */
  private String state;

  public String getState() {
    return state;
  }

  @RequestParam
  public void setState(String state) {
    this.state = state;
  }

  /**
   * Delegates to Json.escape, so a value can be placed inside a JSON string literal.
   */
  public String encodeJson(String s) {
    return Json.escape(s);
  }

  public String getTypetalkHost() {
    // The properties are fetched through Backlog.getProperties on every call.
    Properties prop = Backlog.getProperties("typetalk.properties");
    return prop.getProperty("typetalk.host");
  }

  private String entryPoint;

  public String getEntryPoint() {
    return entryPoint;
  }

  @RequestParam
  public void setEntryPoint(String entryPoint) {
    this.entryPoint = entryPoint;
  }

  /**
   * Entry point that opens the form.
   */
  public String execute()
      throws Exception {

    // Unless the request carries a Typetalk state together with a submitted issue, the form starts
    // from an empty Issue, or from the copy source issue when one is given.
    if (state == null || issue == null) {
      issue = (copyIssueId > 0) ? null : new Issue();
    }

    return showInput();
  }

  /**
   * Returns to the form from the confirmation page. issue is not reset, so the posted values fill
   * the form again.
   */
  public String backed()
      throws Exception {

    return showInput();
  }

  private String showInput()
      throws Exception {

    // With no project key, the input result sends the user to the project chooser.
    if (StringUtils.isBlank(projectKey)) {
      return "input";
    }

    // The key is looked up only within the current space.
    project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
    if (project == null) {
      return "error.notfound";
    }
    final User loginUser = getLoginUser();
    if (!authorizationService.canCreateIssue(loginUser, project.getId())) {
      log.info("権限のないユーザが課題を登録しようとしました [issue.projectId=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
      // Users who can edit the project but cannot create issues get error.notjoined. Everyone else
      // gets error.notfound.
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }

    setCurrentProjectId(project.getId());

    // コピー元の課題が指定された時
    if (issue == null && copyIssueId > 0) {
      // The copy source comes from copyIssueId alone, so canEditIssue is checked on it separately
      // from the target project's permission.
      issue = issueService.getIssueWithoutComment(copyIssueId);
      if (issue == null) {
        return "error.notfound";
      }
      if (!authorizationService.canEditIssue(loginUser, issue.getId())) {
        log.info("権限のないユーザが課題を編集しようとしました [issue.id=" + issue.getId() + ", user.id=" + getLoginUserId() + "]");
        if (authorizationService.canEditProject(loginUser, issue.getProjectId())) {
          return "error.notjoined";
        } else {
          return "error.notfound";
        }
      }

      // Custom attribute values are carried over only when the licence enables attributes. They
      // are set both as a list and as JSON for the form.
      if (getCurrentSpace().getLicence().isAttribute()) {
        // コピー元のカスタム属性値を引き継ぐ
        final List<AttributeValue> values = attributeService.getAttributeValues(issue.getId());
        if (values != null && values.size() > 0) {
          setAttributeValues(values);
          setAttributeValueJson(new JSONArray(values).toString());
        }
      }

      if (isParentChildIssueEnable()) {
        if (issue.getParentIssueId() != null) {
          final Issue parent = issueService.getIssueWithoutComment(issue.getParentIssueId());
          if (parent != null) {
            // The parent is carried over by its key, and getParentIssue resolves that key again
            // later.
            setParentIssueName(parent.getKey());
          }
        }
      }
      // コピー時は実績時間をクリアします。
      issue.setActualHours(null);
    }

    // Whether the issue is new, copied or resubmitted, it is bound here to the project from
    // projectKey. A copy can therefore land in a different project from its source.
    issue.setProjectId(project.getId());
    if (issue.getPriority() == null) {
      // When no priority was posted or copied, it defaults to 3.
      issue.setPriority(new Integer(3));
    }
    issue.setStatus(statusService.getStatus(new Integer(0)));

    // The token is created only when missing, so files uploaded before the form is shown again
    // stay attached.
    if (StringUtils.isEmpty(uploadSessionToken)) {
      uploadSessionToken = UploadHelper.createUploadSupport();
    }

    return SUCCESS;
  }

  /**
   * Checks the posted issue and prepares the confirmation page without saving anything. The
   * project comes from issue.getProjectId, not from projectKey.
   */
  public String addConfirm()
      throws Exception {
    project = projectService.getProject(issue.getProjectId());
    if (project == null) {
      return "error.notfound";
    }
    final User loginUser = getLoginUser();
    if (!authorizationService.canCreateIssue(loginUser, issue.getProjectId())) {
      log.info("権限のないユーザが課題を登録しようとしました [issue.projectId=" + issue.getProjectId() + ", user.id=" + loginUser.getId() + "]");
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }

    setCurrentProjectId(project.getId());

    // The attachment permission matters only when a file was posted directly with this request.
    if (Filedata != null && !authorizationService.canCreateAttachment(loginUser, project.getId())) {
      log.info("権限のないユーザが添付ファイルを追加しようとしました [projectId=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
      return "error.notfound";
    }

    // A false result with field errors means an invalid selection, and the form is shown again. A
    // false result with no field errors ends in error.notfound.
    if (!checkAndSetAttributes(issue)) {
      if (hasFieldErrors()) {
        return INPUT;
      }
      return "error.notfound";
    }
    if (!checkAndSetUsers(notifiedUsers, notifiedUserIds)) {
      return "error.notfound";
    }
    // validate start date and limit date
    if (!validateStartDateAndLimitDate(issue)) {
      return INPUT;
    }
    // Set Project object because Project already has been read
    issue.setProject(project);
    // set issueType
    issue.setIssueType(issueTypeService.getIssueType(issue.getIssueTypeId()));
    // set status
    issue.setStatus(statusService.getStatus(new Integer(0)));

    // Besides validating, this stores the directly posted file in the upload session, which
    // carries it to add through uploadSessionToken.
    if (!validateUpdate()) {
      return INPUT;
    }

    // Parent checks apply only to projects that use parent-child issues.
    if (project.getUseParentChildIssue()) {
      if (!checkParentIssue()) {
        return INPUT;
      }
    }

    if (getCurrentSpace().getLicence().isAttribute()) {
      // 確認画面に表示するカスタム属性を準備する
      attributes = attributeService.getAttributesByIssueTypeId(issue.getProjectId(), issue.getIssueTypeId());
      Map<Integer, AttributeDef> attributeMap = AttributeDef.toMap(attributes);
      ViewValueConverter converter = new HTMLViewValueConverter(attributeMap, this, new DateFormatUtil(new DateTool(), null), wikiService,
                                                                (getCurrentProject() == null) ? null : getCurrentProject());

      // A one-entry map and a one-item list pair the posted attribute values with this issue for
      // createAttributeViewSupport.
      Map<Integer, List<AttributeValue>> values = new HashMap<Integer, List<AttributeValue>>();
      values.put(issue.getId(), getAttributeValues());
      attributeViewSupport = attributeService.createAttributeViewSupport(project.getId(), EntityUtil.newList(issue), converter, values);
    }
    return "success";
  }

  /**
   * Saves the issue. It can be posted after addConfirm or directly, with direct set to "true".
   */
  public String add()
      throws Exception {
    project = projectService.getProject(this.issue.getProjectId());
    if (project == null) {
      return "error.notfound";
    }
    final User loginUser = getLoginUser();
    if (!authorizationService.canCreateIssue(loginUser, this.issue.getProjectId())) {
      log.info("権限のないユーザが課題を登録しようとしました [issue.projectId=" + this.issue.getProjectId() + ", user.id=" + loginUser.getId() + "]");
      if (authorizationService.canEditProject(loginUser, project.getId())) {
        return "error.notjoined";
      } else {
        return "error.notfound";
      }
    }

    setCurrentProjectId(project.getId());

    if ("true".equals(getDirect())) {
      // 通常の登録リクエスト（直接登録リクエスト＝プレビューを挟まず登録する）の場合、添付ファイルのチェックが行なわれないのでチェックします。
      if (Filedata != null && !authorizationService.canCreateAttachment(loginUser, project.getId())) {
        log.info("権限のないユーザが添付ファイルを追加しようとしました [projectId=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
        return "error.notfound";
      }
      if (!validateUpdate()) {
        return INPUT;
      }
    }

    // These checks run again even after addConfirm, because every request binds its values afresh.
    if (!checkAndSetAttributes(issue)) {
      if (hasFieldErrors()) {
        return INPUT;
      }
      return "error.notfound";
    }
    if (!checkAndSetUsers(notifiedUsers, notifiedUserIds)) {
      return "error.notfound";
    }
    // validate start date and limit date
    if (!validateStartDateAndLimitDate(issue)) {
      return INPUT;
    }

    if (project.getUseParentChildIssue()) {
      if (!checkParentIssue()) {
        return INPUT;
      }
    }

    // 登録二重押し防止
    if (isDoublePosted()) {
      return INPUT;
    }

    // Only the fields copied below reach the insert. Other request-bound properties of the posted
    // issue are dropped, and the parent id is set separately.
    Issue issue = new Issue();

    issue.setProjectId(this.issue.getProjectId());
    issue.setSummary(this.issue.getSummary());
    issue.setDescription(this.issue.getDescription());
    issue.setIssueTypeId(this.issue.getIssueTypeId());
    issue.setComponentIds(this.issue.getComponentIds());
    issue.setAffectedVersionIds(this.issue.getAffectedVersionIds());
    issue.setFixedVersionIds(this.issue.getFixedVersionIds());
    issue.setPriority(this.issue.getPriority());
    issue.setAssignerId(this.issue.getAssignerId());

    // A null flag counts as off: start dates are kept only with Gantt enabled, and estimated and
    // actual hours only with burndown enabled.
    if (Boolean.TRUE.equals(project.getUseGantt())) {
      issue.setStartDate(this.issue.getStartDate());
    }
    if (Boolean.TRUE.equals(project.getUseBurndown())) {
      issue.setEstimatedHours(this.issue.getEstimatedHours());
      issue.setActualHours(this.issue.getActualHours());
    }
    issue.setLimitDate(this.issue.getLimitDate());

    // When the session is missing, a new token is issued and the form is shown again, without the
    // files uploaded earlier.
    UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
    if (support == null) {
      uploadSessionToken = UploadHelper.createUploadSupport();
      return INPUT;
    }
    // 新しいファイル登録
    try {
      final List<Attachment> attachments = support.getAttachments();
      issue.getAttachments().addAll(attachments);
    } catch (IOException e) {
      log.info("ユーザが不正な添付ファイルを追加しようとしました [" + e.getMessage() + ", user.id=" + getLoginUserId() + "]");
      // 物理ファイルの削除
      support.deleteFiles();
      return "error.notfound";
    }
    // Set parent issue
    if (project.getUseParentChildIssue() && getParentIssue() != null) {
      // getParentIssue runs its lookup again here, once for the test and once for the id.
      issue.setParentIssueId(getParentIssue().getId());
    }

    final boolean isAttribute = getCurrentSpace().getLicence().isAttribute();
    try {
      final List<AttributeValue> attributes = getAttributeValues();
      // Values go through insertWithAttributes only when the licence allows attributes and some
      // values were posted. Otherwise a plain insert is used.
      if (isAttribute && CollectionUtils.isNotEmpty(attributes)) {
        issueService.insertWithAttributes(getCurrentSpace(), issue, attributes, notifiedUserIds);
      } else {
        issueService.insert(getCurrentSpace(), issue, notifiedUserIds);
      }
    } catch (StorageLimitException e) {
      // A full storage limit shows up as an error on the "file" field.
      addFieldError("file", getText("err.noEnoughStorage"));
      return INPUT;
    } catch (SQLRuntimeException e) {
      // The incorrect-string message is added only when hasSurrogate is false, and the form is
      // returned in either case. The upload session is kept, so the files stay available for
      // another try.
      if (!hasSurrogate(issue, getAttributeValues())) {
        addActionError(getText("err.incorrectString", StringUtil.getIncorrectString(e)));
      }
      return INPUT;
    }

    // Temporary files and the upload session are cleared only after a successful insert.
    support.deleteFiles();
    UploadHelper.removeUploadSupport(uploadSessionToken);

    // The inserted issue replaces the posted one, so the result view reads the saved issue.
    this.issue = issue;

    userService.pushUserRecentIssue(loginUser, issue.getId());
    storeAddedIssueToSession(this, issue);

    // A Typetalk state sends the user to the "typetalk" result instead of the normal success page.
    if (state != null) {
      return "typetalk";
    }

    return SUCCESS;
  }

  /**
   * Validates the issue over Ajax and writes the response itself, returning NONE so no view is
   * rendered. It checks issue.validate, the selections and the notified users, then answers
   * {"success": true}.
   */
  public String addConfirmAjax()
      throws Exception {
    project = projectService.getProject(issue.getProjectId());
    if (project == null) {
      // A missing project still returns a normal result rather than a JSON response.
      return "error.notfound";
    } else {
      final User loginUser = getLoginUser();
      if (!authorizationService.canCreateIssue(loginUser, issue.getProjectId())) {
        log.info("権限のないユーザが課題を登録しようとしました [issue.projectId=" + issue.getProjectId() + ", user.id=" + loginUser.getId() + "]");
        AjaxHelper.responseForbidden();
        return NONE;
      }
    }

    issue.validate(this);
    if (hasFieldErrors()) {
      AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
      return NONE;
    }

    if (!checkAndSetAttributes(issue)) {
      if (hasFieldErrors()) {
        AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
        return NONE;
      }
      log.info("カスタム属性へのアクセス権限がありません。");
      AjaxHelper.responseBadRequest();
      return NONE;
    }
    if (!checkAndSetUsers(notifiedUsers, notifiedUserIds)) {
      AjaxHelper.responseBadRequest();
      return NONE;
    }

    final Json response = JsonBuilder.json(JsonBuilder.property("success", true));

    AjaxHelper.responseJson(response);
    return NONE;
  }

  /**
   * Ajax version of add. Unlike add, it inserts the posted issue object itself rather than a copy
   * of selected fields.
   */
  public String addAjax()
      throws Exception {
    project = projectService.getProject(issue.getProjectId());
    if (project == null) {
      return "error.notfound";
    }
    final User loginUser = getLoginUser();
    if (!authorizationService.canCreateIssue(loginUser, project.getId())) {
      log.info("権限のないユーザが課題を登録しようとしました [projectId=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
      AjaxHelper.responseForbidden();
      return NONE;
    }

    issue.validate(this);
    if (hasFieldErrors()) {
      AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
      return NONE;
    }

    if (!checkAndSetAttributes(issue)) {
      if (hasFieldErrors()) {
        AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build());
        return NONE;
      }
      log.info("カスタム属性へのアクセス権限がありません。");
      AjaxHelper.responseBadRequest();
      return NONE;
    }
    // 登録二重押し防止
    if (isDoublePosted()) {
      // A double post answers with the "summary" error that isDoublePosted added.
      AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()).build(false));
      return NONE;
    }

    if (!checkAndSetUsers(notifiedUsers, notifiedUserIds)) {
      AjaxHelper.responseBadRequest();
      return NONE;
    }

    if (Filedata != null && !authorizationService.canCreateAttachment(loginUser, project.getId())) {
      log.info("権限のないユーザが添付ファイルを追加しようとしました [projectId=" + project.getId() + ", user.id=" + loginUser.getId() + "]");
      AjaxHelper.responseForbidden();
      return NONE;
    }

    // Its field errors, such as an oversized upload, are sent as a bad request.
    if (!validateUpdate()) {
      AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()));
      return NONE;
    }

    final UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
    if (support == null) {
      uploadSessionToken = UploadHelper.createUploadSupport();
      AjaxHelper.responseBadRequest();
      return NONE;
    }
    // 新しいファイル登録
    try {
      final List<Attachment> attachments = support.getAttachments();
      issue.getAttachments().addAll(attachments);
    } catch (IOException e) {
      log.info("ユーザが不正な添付ファイルを追加しようとしました [" + e.getMessage() + ", user.id=" + getLoginUserId() + "]");
      // 物理ファイルの削除
      support.deleteFiles();
      return "error.notfound";
    }

    final boolean attributeEnable = getCurrentSpace().getLicence().isAttribute();
    List<AttributeValue> attributes = getAttributeValues();

    try {
      // A plain insert is used when attributes are disabled or no values were posted.
      if (!attributeEnable || attributes.isEmpty()) {
        issueService.insert(getCurrentSpace(), issue, notifiedUserIds);
      } else {
        // Errors recorded by earlier steps are checked again before the insert that includes
        // attributes.
        if (hasFieldErrors()) {
          AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()));
          return NONE;
        }
        issueService.insertWithAttributes(getCurrentSpace(), issue, attributes, notifiedUserIds);
      }
    } catch (SQLRuntimeException e) {
      if (!hasSurrogate(issue, attributes)) {
        // The error is filed under "anyfield" so that the JSON error response carries it.
        addFieldError("anyfield", getText("err.incorrectString", StringUtil.getIncorrectString(e)));
      }
      AjaxHelper.responseBadRequest(errorsToJson(getFieldErrors()));
      return NONE;
    }

    support.deleteFiles();
    UploadHelper.removeUploadSupport(uploadSessionToken);

    userService.pushUserRecentIssue(loginUser, issue.getId());
    storeAddedIssueToSession(this, issue);

    final IssueToJsonConverter2 issueToJsonConverter = IssueToJsonConverter2.create(attributeService, wikiService, this);
    // The issue is read back from the service before conversion, so the response shows the stored
    // state.
    final Json newIssue = issueToJsonConverter.convertIssue(issueService.getIssueWithoutComment(issue.getId()));
    // A new upload token goes back with the response for the next form, because the old session
    // was just removed.
    final Json response = JsonBuilder.json(JsonBuilder.property("issue", newIssue), JsonBuilder.property("uploadSessionToken", UploadHelper.createUploadSupport()));

    AjaxHelper.responseJson(response);
    return NONE;
  }

  /**
   * Divides by 1024 * 1024, so 10485760 bytes gives 10.0. Zero returns 0 directly.
   */
  public final float byte2MegaByte(int byteSize) {
    if (byteSize == 0) {
      return 0f;
    }
    // バイトサイズをメガバイトに変換
    return byteSize / (1024f * 1024f);
  }

  @Override
  protected Integer getLoadProjectId() {
    // Prefers the cached project and otherwise falls back to getCurrentProjectId, which may
    // resolve the project from projectKey or the issue.
    return project != null ? project.getId() : getCurrentProjectId();
  }

  @Override
  protected List<ProjectUserDto> loadProjectUsers() {
    return projectService.findProjectUser(getLoadProjectId());
  }

  public List<UploadSupport.TmpFile> getUploadFiles() {
    UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
    if (support == null) {
      // With no upload session the result is an empty list rather than null.
      return Collections.emptyList();
    }
    return support.getTmpFiles();
  }

  public boolean isParentChildIssueEnable() {
    return super.isParentChildIssueEnable(project, issue);
  }

  public String getUploadFilesJson() {
    return new JSONArray(getUploadFiles()).toString();
  }

  public final float getAttachmentLimitPerFileMB() {
    // Converts the licence's per-file attachment limit from bytes to megabytes.
    return byte2MegaByte(getCurrentSpace().getLicence().getAttachmentLimitPerFile());
  }

  public List<Version> getAffectedVersions() {
    return getVersions();
  }

  /**
   * Keeps only versions that are not archived, in the order getVersions returns them. Affected
   * versions include archived ones.
   */
  public List<Version> getFixedVersions() {
    List<Version> notArchivedVersions = new ArrayList<Version>();
    List<Version> versions = getVersions();
    for (Version version : versions) {
      if (!version.isArchived()) {
        notArchivedVersions.add(version);
      }
    }
    return notArchivedVersions;
  }

  /**
   * With no upload session, a new one is created and the check passes, since there are no files to
   * check. Otherwise the posted file is added before the whole set is validated.
   */
  private boolean validateUpdate() {
    UploadSupport support = UploadHelper.getUploadSupport(uploadSessionToken);
    if (support == null) {
      uploadSessionToken = UploadHelper.createUploadSupport();
      return true;
    }
    String uploadFileId = null;
    if (Filedata != null && Filedata.length() > 0) {
      uploadFileId = support.addFile(Filedata, FiledataFileName);
    }

    UploadValidator uploadValidator = new UploadValidator(this, support) {
      @Override
      protected boolean isTotalSizeValid(long totalSize) {
        // The disk-usage check is skipped entirely when the licence type does not need it.
        if (!licenceTypeService.isAttachmentCheckNeeded(getCurrentSpace())) {
          return true;
        }
        try {
          // A StorageLimitException from this check marks the total size as invalid.
          diskUsageService.checkAddDiskUsageOf(issue.getProjectId(), 3, totalSize);
          return true;
        } catch (StorageLimitException e) {
          return false;
        }
      }
    };
    final boolean isValid = uploadValidator.isValid();
    // On failure only the file added by this request is removed, so earlier uploads stay. A failed
    // removal is only logged.
    if (!isValid && uploadFileId != null) {
      try {
        support.removeFile(uploadFileId);
      } catch (Exception e) {
        log.info("直接アップロードファイルを削除しようとしましたが失敗しました", e);
      }
    }
    return isValid;
  }

  /**
   * Runs the validators for components, assigners, affected versions, fixed versions and issue
   * types, in that order, stopping at the first failure. A NullPointerException from the component
   * or version validators is reported as a removed selection on that field.
   */
  private boolean checkAndSetAttributes(Issue issue) {
    try {
      if (!issue.validateComponentIds(componentService)) {
        return false;
      }
    } catch (NullPointerException e) {
      // invalid selection value
      addFieldError("issue.componentIds", getText("err.removed.identities", getText("lbl.component")));
      return false;
    }

    if (!issue.validateAssignerIds(userService, authorizationService)) {
      return false;
    }
    try {
      if (!issue.validateAffectedVersionIds(versionService)) {
        return false;
      }
    } catch (NullPointerException e) {
      // invalid selection value
      addFieldError("issue.affectedVersionIds", getText("err.removed.identities", getText("lbl.affectedVersion")));
      return false;
    }
    try {
      if (!issue.validateFixedVersionIds(milestoneService)) {
        return false;
      }
    } catch (NullPointerException e) {
      // invalid selection value
      addFieldError("issue.fixedVersionIds", getText("err.removed.identities", getText("lbl.fixedVersion")));
      return false;
    }
    if (!issue.validateIssueTypeIds(issueTypeService)) {
      return false;
    }

    return true;
  }

  /**
   * Each id is looked up. The login user must be able to read that user, and that user must be
   * able to read the issue's project. The first failure returns false, and users appended before
   * it stay in the list. Duplicate ids are appended twice.
   */
  private final boolean checkAndSetUsers(List<User> users, Integer[] userIds) {
    if (userIds != null) {
      for (Integer id : userIds) {
        User user = userService.getUser(id);
        // check user can read
        if (!authorizationService.canReadUser(getLoginUser(), user.getId()) || !authorizationService.canReadProject(user, issue.getProjectId())) {
          return false;
        }
        users.add(user);
      }
    }
    return true;
  }

  /**
   * 登録二重押し防止
   * 登録二重押しがわかったら、エラーを追加する。
   */
  private final boolean isDoublePosted() {
    // The posted issue is compared, through Issue.isDoublePosted, with the latest issue this user
    // created in the project. A match adds an error on "summary".
    final Issue latestIssue = issueService.getLatestIssueByCreatedUser(project, getLoginUser());
    if (latestIssue != null && issue.isDoublePosted(latestIssue)) {
      addFieldError("summary", getText("err.doublePosted"));
      return true;
    }
    return false;
  }

  /**
   * An empty parent name passes. Otherwise the name must resolve, the parent must be in the same
   * project, and the parent must not itself have a parent. This order matters because isValidIssue
   * dereferences getParentIssue without a null check.
   */
  private boolean checkParentIssue() {
    if (parentIssueName == null || parentIssueName.isEmpty()) {
      return true;
    }

    if (!isValidParentIssueName()) {
      addFieldError("parentIssueName", getText("err.editIssue.parentChildIssue.4"));
      return false;
    }

    if (!isParentIssueInSameProject()) {
      addFieldError("parentIssueName", getText("err.editIssue.parentChildIssue.2"));
      return false;
    }

    if (!isValidIssue()) {
      addFieldError("parentIssueName", getText("err.editIssue.parentChildIssue.3"));
      return false;
    }
    return true;
  }

  private boolean isValidParentIssueName() {
    return getParentIssue() != null;
  }

  private boolean isParentIssueInSameProject() {
    // A null parent counts as the same project here, because names that do not resolve were
    // already rejected.
    return getParentIssue() == null || getProjectId().equals(getParentIssue().getProjectId());
  }

  private boolean isValidIssue() {
    // 親課題自体が子課題ではないこと
    return (getParentIssue().getParentIssueId() == null);
  }

  /**
   * Returns the cached project when there is one. Otherwise it looks up projectKey, and the
   * issue's projectId wins when both are present. The project is cached only if the user can read
   * or edit it; a null result is not cached, so the lookup repeats on the next call.
   */
  @Override
  public Project getCurrentProject() {
    if (project != null) {
      return project;
    }

    Project project = null;
    if (StringUtils.isNotEmpty(projectKey)) {
      project = projectService.getProjectByKey(getCurrentSpace(), projectKey);
    }

    if (issue != null && issue.getProjectId() != null) {
      project = projectService.getProject(issue.getProjectId());
    }

    if (project != null && project.getId() != null) {
      if (authorizationService.canReadProject(getLoginUser(), project.getId()) || authorizationService.canEditProject(getLoginUser(), project.getId())) {
        this.project = project;
        return this.project;
      }
    }

    return null;
  }

  @Override
  public Integer getCurrentProjectId() {
    // The result is null whenever getCurrentProject finds no project the user may read or edit.
    Project projcet = getCurrentProject();
    return (projcet != null) ? projcet.getId() : null;
  }

  @Override
  public boolean hasErrors() {
    HttpServletRequest req = ServletActionContext.getRequest();
    // Ajax requests always report no errors here, so collected errors do not change their result.
    // The Ajax methods send errors in their own responses.
    if (AjaxHelper.isAjaxRequest(req)) {
      return false;
    }
    return super.hasErrors();
  }

  public String getNotifiedUserIdsByString() {
    // A null or empty array gives "". Otherwise the ids are comma-joined, so [3, 7] becomes "3,7".
    if (ArrayUtils.isEmpty(notifiedUserIds)) {
      return "";
    }
    return StringUtils.join(notifiedUserIds, ",");
  }

  public boolean needAddedIssueTracking() {
    // The result is true while the session holds the "AddedIssueTracking" value.
    return hasValueInSession("AddedIssueTracking");
  }
}
