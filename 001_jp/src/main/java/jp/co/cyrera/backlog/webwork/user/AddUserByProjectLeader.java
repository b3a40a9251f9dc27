/*
 * Lets a project leader create a user who joins one project. execute checks the leader's right,
 * then builds a default User for the form page, and getAddUserTemplateJson serializes that user
 * with role, language, timezone and icon choices. saveAjax reads the posted JSON, repeats the
 * leader check on its project id, flattens the body into a string map, validates it field by
 * field, confirms the icon exists, then converts and saves the user into that project. Each
 * refusal writes its own response through AjaxHelper and returns NONE, so no view is rendered for
 * it.
 */
package jp.co.cyrera.backlog.webwork.user;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.cyrera.backlog.dto.Option;
import jp.co.cyrera.backlog.entity.Icon;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.Role;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserSetting;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.icon.IconService;
import jp.co.cyrera.backlog.util.DateUtil;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.JsonToUserConverter;
import jp.co.cyrera.backlog.util.json.UserToJsonConverter;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.tracking.UserActionMixin;
import jp.co.cyrera.backlog.webwork.util.MailUtil;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロジェクトリーダーがユーザーを追加する
 */
public class AddUserByProjectLeader extends AbstractEditUserAction implements UserActionMixin {

  private static final long serialVersionUID = -9004647353406782499L;
  private UserService       userService;
  private IconService       iconService;
  /**
   * Built with defaults by execute or from the request by saveAjax; getAddUserTemplateJson
   * serializes whatever is held here.
   */
  private User              user;
  /**
   * Bound from the request for the form page; saveAjax reads its project id from the JSON body
   * into a local and does not use this field.
   */
  private Integer           projectId;
  private Project           project;

  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public void setIconService(IconService iconService) {
    this.iconService = iconService;
  }

  public User getUser() {
    return user;
  }

  public Integer getProjectId() {
    return projectId;
  }

  @RequestParam
  public void setProjectId(Integer projectId) {
    this.projectId = projectId;
  }

  public Project getProject() {
    return project;
  }

  public boolean getCanUseMultilingual() {
    // Whether multilingual options apply is decided by DateUtil from the creation date of the
    // current space.
    return DateUtil.canUseMultilingual(getCurrentSpace().getCreated());
  }

  public String execute() throws Exception {
    // Authorization comes first; a refusal is logged and answered as not found, and no user object
    // is built.
    if (!authorizationService.canCreateUserByProjectLeader(getLoginUser(), projectId)) {
      log.info("プロジェクト管理者権限のないユーザがユーザを追加しようとしました [user.id=" + getLoginUserId() + ", projectId="
               + projectId + "]");
      return "error.notfound";
    }

    // The new user starts as a group developer with the default icon and default mail settings,
    // values that pre-fill the form.
    user = new User();
    user.setRoleType(Role.GROUP_DEVELOPER);
    user.setIcon(iconService.getDefault().getName());
    Mail mail = MailUtil.createMailWithDefaultValues();
    user.setMail(mail);
    UserSetting userSetting = new UserSetting();
    // Collapsed comments on and shortcut keys off are the defaults the leader sees.
    userSetting.setUseCollapseComment(true);
    userSetting.setUseShortcutKey(false);
    user.setUserSetting(userSetting);

    // Stores the request's project id as the current project before loading that project for the
    // view.
    setCurrentProjectId(projectId);
    project = projectService.getProject(projectId);
    return SUCCESS;
  }

  public String saveAjax() throws Exception {
    JSONObject requestJson = AjaxHelper.getRequestJson();
    // A body without projectId is rejected with a bad request at once, since org.json's getInt
    // throws on a missing key.
    if (!requestJson.has("projectId")) {
      AjaxHelper.responseBadRequest();
      return NONE;
    }

    //プロジェクト管理者権限チェック
    Integer projectId = requestJson.getInt("projectId");
    // Same leader check as execute, but on the id from the JSON body, answered with an Ajax
    // not-found response instead of a page.
    if (!authorizationService.canCreateUserByProjectLeader(getLoginUser(), projectId)) {
      log.info("プロジェクト管理者権限のないユーザがユーザを追加しようとしました [user.id=" + getLoginUserId() + ", projectId="
               + projectId + "]");
      AjaxHelper.responseNotFound();
      return NONE;
    }

    Map<String, String> userMap = null;
    // A JSONException or ParseException from flattening the body, or any other failure there,
    // becomes a bad request with no field errors.
    try {
      userMap = createUserMap(requestJson);
    } catch (Exception e) {
      log.info("リクエストを ユーザ オブジェクトに変換出来ませんでした。", e);
      AjaxHelper.responseBadRequest();
      return NONE;
    }
    // All four validators run even when an earlier one fails, so one response can carry errors for
    // several fields.
    validate(userMap);

    // Field errors go back in the JSON body built by errorsToJson, and nothing is saved.
    if (hasFieldErrors()) {
      AjaxHelper.responseJson(errorsToJson(getFieldErrors()).build());
      return NONE;
    }

    // The icon is checked only after field validation passes; a name that does not match an
    // existing icon is a plain bad request.
    if (!iconService.exists(userMap.get("icon"))) {
      AjaxHelper.responseBadRequest();
      return NONE;
    }

    // The space id comes from the current space, never from the request body.
    user = convertToUser(userMap);
    user.setSpaceId(getCurrentSpaceId());
    // The form's empty language and timezone choices, labelled with the space's settings, arrive
    // blank here and are stored as null.
    resetLangAndTimezone(user);
    List<Project> projectBelongTo = new ArrayList<Project>();
    // The user joins exactly one project: the one the leader was just authorized for.
    projectBelongTo.add(projectService.getProject(projectId));
    userService.createWithProjects(user, projectBelongTo, getLoginUser());

    // The success JSON is written before the flash message and session record are set.
    Json response = JsonBuilder.json(JsonBuilder.property("result", "success"));
    AjaxHelper.responseJson(response.build());
    setFlashMessage(getText("msg.permission.user.saved", user.getName()));
    // Hands the tracking mixin an empty first id array and an array holding only this project id.
    storeAddedUserToSession(this, user, new Integer[] {}, new Integer[] { projectId });
    return SUCCESS;
  }

  /**
   * Builds the form's initial JSON from the user field, so execute must have filled it earlier on
   * this action; three of the four option lists begin with an empty-key entry meaning no explicit
   * choice.
   */
  public String getAddUserTemplateJson() {
    //ロールタイプの選択肢
    Collection<Option> roleTypeItems = new LinkedList<Option>();
    // The blank role comes first; group administrator is left out, matching validateRoleType's
    // rejection of that role.
    roleTypeItems.add(new Option("", ""));
    for (Option item : getRoleTypes()) {
      if (!item.getId().equals(Role.GROUP_ADMIN)) roleTypeItems.add(item);
    }

    //ユーザ言語の選択肢
    List<KeyValue> languageItems = new ArrayList<KeyValue>();
    // The empty key stands for no explicit language and is labelled with the space's language,
    // e.g. "browser language (space language : <label>)".
    languageItems.add(new DefaultKeyValue("", getText("lbl.changeUserLocale.getBrowserLanguage")
                                              + " ("
                                              + getText("lbl.changeUserLocale.getSpaceLanguage") + " : "
                                              + getSpaceLanguageLabel() + ")"));
    languageItems.addAll(LocaleUtil.getLanguageList());

    //タイムゾーンの選択肢
    List<KeyValue> timezoneItems = new ArrayList<KeyValue>();
    // Likewise the empty key stands for no explicit timezone, labelled with the space's timezone.
    timezoneItems.add(new DefaultKeyValue("", getText("lbl.changeUserLocale.getSpaceTimezone") + " : "
                                              + getSpaceTimezone()));
    timezoneItems.addAll(LocaleUtil.getTimezoneList());

    //ユーザアイコンの選択肢
    List<Icon> userIconItems = iconService.findByPattern("");

    return JsonBuilder.json(JsonBuilder.property("user", UserToJsonConverter.convertUser(user)),
      JsonBuilder.property("roleTypeItems", UserToJsonConverter.convertRoleTypeItems(roleTypeItems)),
      JsonBuilder.property("languageItems", UserToJsonConverter.convertLanguageItems(languageItems)),
      JsonBuilder.property("timezoneItems", UserToJsonConverter.convertTimezoneItems(timezoneItems)),
      JsonBuilder.property("userIconItems", UserToJsonConverter.convertUserIconItems(userIconItems))).build();
  }

  /**
   * Each field maps to a list of messages, and each message becomes its own object. Messages are
   * HTML-unescaped first, so "&lt;" becomes "<".
   */
  private Json errorsToJson(Map errorMap) {
    JsonArray errors = JsonBuilder.array();
    for (Object o : errorMap.entrySet()) {
      // Each entry is cast to a field name with a list of string messages; output follows the
      // map's and each list's iteration order.
      Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>)o;
      String fieldName = entry.getKey();
      for (String msg : entry.getValue()) {
        errors.add(JsonBuilder.json(JsonBuilder.property("fieldName", fieldName), JsonBuilder.property("message", StringEscapeUtils.unescapeHtml(msg))));
      }
    }
    return JsonBuilder.json(JsonBuilder.property("errors", errors));
  }

  private String getSpaceTimezone() {
    Space currentSpace = getCurrentSpace();
    Map<String, String> timezoneMap = LocaleUtil.getTimezoneMap();
    // Maps the space's timezone code to its display label; a code not in the map gives null.
    return timezoneMap.get(currentSpace.getTimezone());
  }

  public String getSpaceLanguageLabel() {
    Space currentSpace = getCurrentSpace();
    Map<String, String> langMap = LocaleUtil.getLanguageMap();
    // Maps the space's language code to its display label; a code not in the map gives null.
    return langMap.get(currentSpace.getLang());
  }

  /**
   * 言語もしくタイムゾーンが選択されていなかった場合、null を設定する
   */
  private void resetLangAndTimezone(User user) {

    Map<String, String> languageMap = LocaleUtil.getLanguageMap();
    String lang = user.getLang();
    // isBlank also catches whitespace-only values, and a value survives only if it is a key of
    // LocaleUtil's map; a posted language missing from getLanguageMap becomes null.
    if (StringUtils.isBlank(lang) || !languageMap.containsKey(lang)) {
      user.setLang(null);
    }

    Map<String, String> timezoneMap = LocaleUtil.getTimezoneMap();
    String timezone = user.getTimezone();
    if (StringUtils.isBlank(timezone) || !timezoneMap.containsKey(timezone)) {
      user.setTimezone(null);
    }
  }

  private Map<String, String> createUserMap(JSONObject requestJson) throws JSONException,
                                                                   ParseException {
    JsonToUserConverter converter = new JsonToUserConverter();
    // A new converter per call; convertToUser then reads keys such as "mail.issue" and
    // "userSetting.useShortcutKey" from the map it returns.
    return converter.createMap(requestJson);
  }

  private void validate(Map<String, String> userMap) {
    validateUserId(userMap);
    validateName(userMap);
    validateMailAddress(userMap);
    validateRoleType(userMap);
  }

  /**
   * ユーザーIDの入力チェックを行う。
   * 
   * <ul>
   * <li>値が入力されていること</li>
   * <li>3.255文字列であること</li>
   * <li>半角英数及び「_」「.」「-」「@」の文字の組合せであること</li>
   * <li>ユーザーIDが重複しないこと</li>
   * </ul>
   * 
   * @return 妥当であればtrue
   */
  private boolean validateUserId(Map<String, String> userMap) {
    String userId = userMap.get("userId");
    // isBlank rejects whitespace-only ids before any length or pattern check.
    if (StringUtils.isBlank(userId)) {
      addFieldError("user.userId", getText("err.required.userId"));
      return false;
    }

    int minLength = 3;
    int maxLength = 255;
    // Bounds are inclusive: "ab" fails, "abc" passes, and 255 characters is the longest accepted.
    if (!(userId.length() <= maxLength && minLength <= userId.length())) {
      addFieldError("user.userId",
        getText("err.stringlength.userId", Arrays.asList(minLength, maxLength)));
      return false;
    }

    // matches must cover the whole id; the hyphen sits last in the class so it is literal, and the
    // empty match allowed by * cannot occur after the blank check.
    String expression = "[a-zA-Z0-9_@.-]*";
    if (!userId.matches(expression)) {
      addFieldError("user.userId", getText("err.expression.azAZ09.userId"));
      return false;
    }

    // Uniqueness is checked within the current space and runs last, so the service is queried only
    // for well-formed ids.
    if (userService.existUserId(getCurrentSpace(), userId)) {
      addFieldError("user.userId", getText("err.exist.userId", userId));
      return false;
    }

    return true;
  }

  /**
   * 入力チェックを行う。
   * 
   * <ul>
   * <li>値が入力されていること</li>
   * <li>1.100文字列であること</li>
   * </ul>
   * 
   * @return 妥当であればtrue
   */
  private boolean validateName(Map<String, String> userMap) {
    String name = userMap.get("name");
    if (StringUtils.isBlank(name)) {
      addFieldError("user.name", getText("err.required.name"));
      return false;
    }

    int minLength = 1;
    int maxLength = 100;
    // String length counts UTF-16 chars, so a character outside the basic plane counts as two
    // toward the 100 limit.
    if (!(name.length() <= maxLength && minLength <= name.length())) {
      addFieldError("user.name", getText("err.stringlength.name", Arrays.asList(minLength, maxLength)));
      return false;
    }

    return true;
  }

  /**
   * メールアドレスの入力チェックを行う。
   * 
   * <ul>
   * <li>値が入力されていること</li>
   * <li>1.320文字列であること</li>
   * <li>メールアドレスとして妥当な書式であることこと</li>
   * </ul>
   * 
   * @return 妥当であればtrue
   */
  private boolean validateMailAddress(Map<String, String> userMap) {
    String mailAddress = userMap.get("mailAddress");
    // isEmpty, not isBlank, so a whitespace-only address passes here and is left to the format
    // check.
    if (StringUtils.isEmpty(mailAddress)) {
      addFieldError("user.mailAddress", getText("err.required.mailAddress"));
      return false;
    }

    int minLength = 1;
    int maxLength = 320;
    // Up to 320 characters are accepted before the format check.
    if (!(mailAddress.length() <= maxLength && minLength <= mailAddress.length())) {
      addFieldError("user.mailAddress",
        getText("err.invalid.email", Arrays.asList(minLength, maxLength)));
      return false;
    }

    // The first flag lets the validator accept local addresses.
    EmailValidator validator = EmailValidator.getInstance(true, true);
    if (!validator.isValid(mailAddress)) {
      addFieldError("user.mailAddress",
        getText("err.invalid.email", Arrays.asList(1, 255)));
      return false;
    }

    return true;
  }

  /**
   * ロールタイプの入力チェックを行う。
   * 
   * <ul>
   * <li>値が入力されていること</li>
   * <li>整数値であること</li>
   * <li>0以上の値であること</li>
   * <li>管理者以外の選択可能なロールであること</li>
   * </ul>
   * 
   * @return 正当であればtrue
   */
  private boolean validateRoleType(Map<String, String> userMap) {
    String roleType = userMap.get("roleType");
    if (StringUtils.isEmpty(roleType)) {
      addFieldError("user.roleType", getText("err.required.roleType"));
      return false;
    }

    try {
      // Non-numeric input such as "abc" throws NumberFormatException and is caught below with the
      // same message as a missing role.
      Integer i = Integer.parseInt(roleType);
      if (i.compareTo(0) < 0) {
        addFieldError("user.roleType", getText("err.required.roleType"));
        return false;
      }
      // The id must be among RoleSupport's options and must not be group administrator; "-1" was
      // already stopped above.
      if (getRoleType(i) == null || i.equals(Role.GROUP_ADMIN)) {
        addFieldError("user.roleType", getText("err.required.roleType"));
        return false;
      }
    } catch (NumberFormatException e) {
      addFieldError("user.roleType", getText("err.required.roleType"));
      return false;
    }

    return true;
  }

  /**
   * Copies the string map onto a fresh User; mail and setting flags are built anew from the map,
   * not from execute's defaults.
   */
  private User convertToUser(Map<String, String> map) {
    User user = new User();
    user.setUserId(map.get("userId"));
    user.setName(map.get("name"));
    user.setMailAddress(map.get("mailAddress"));

    // Validation has already confirmed roleType parses as an integer when saveAjax gets here.
    if (map.get("roleType") != null) {
      user.setRoleType(Integer.parseInt(map.get("roleType")));
    }
    user.setIcon(map.get("icon"));
    user.setLang(map.get("lang"));
    user.setTimezone(map.get("timezone"));
    if (map.get("lastLoginTime") != null) {
      // Timestamp.valueOf expects "yyyy-mm-dd hh:mm:ss[.f...]" and throws IllegalArgumentException
      // on any other form.
      user.setLastLoginTime(Timestamp.valueOf(map.get("lastLoginTime")));
    }

    Mail mail = new Mail();
    // Boolean.parseBoolean is true only for "true" in any letter case; an absent or other value
    // turns the option off.
    mail.setMail(Boolean.parseBoolean(map.get("mail.mail")));
    mail.setIssue(Boolean.parseBoolean(map.get("mail.issue")));
    mail.setComment(Boolean.parseBoolean(map.get("mail.comment")));
    mail.setAllIssue(Boolean.parseBoolean(map.get("mail.allIssue")));
    mail.setAssignedIssue(Boolean.parseBoolean(map.get("mail.assignedIssue")));
    mail.setCreatedIssue(Boolean.parseBoolean(map.get("mail.createdIssue")));
    mail.setWiki(Boolean.parseBoolean(map.get("mail.wiki")));
    mail.setNotified(Boolean.parseBoolean(map.get("mail.notified")));
    mail.setSummary(Boolean.parseBoolean(map.get("mail.summary")));
    mail.setSubversion(Boolean.parseBoolean(map.get("mail.subversion")));
    mail.setGit(Boolean.parseBoolean(map.get("mail.git")));
    mail.setMyReport(Boolean.parseBoolean(map.get("mail.myReport")));
    mail.setExcludeMailTypeInSubject(Boolean.parseBoolean(map.get("mail.excludeMailTypeInSubject")));
    mail.setAnnouncement(Boolean.parseBoolean(map.get("mail.announcement")));
    mail.setForceUtf8(Boolean.parseBoolean(map.get("mail.forceUtf8")));
    user.setMail(mail);

    UserSetting userSetting = new UserSetting();
    // The map carries a disabled flag, so it is inverted: a missing value leaves comment
    // collapsing on.
    userSetting.setUseCollapseComment(!Boolean.parseBoolean(map.get("userSetting.disabledCollapseComment")));
    userSetting.setUseShortcutKey(Boolean.parseBoolean(map.get("userSetting.useShortcutKey")));
    userSetting.setShowCreatedIssue(Boolean.parseBoolean(map.get("userSetting.showCreatedIssue")));
    userSetting.setUsePrivateAddress(Boolean.parseBoolean(map.get("userSetting.usePrivateAddress")));
    userSetting.setPrivateAddressKey(map.get("userSetting.privateAddressKey"));
    if (map.get("userSetting.lastUpdatedNum") != null) {
      // Parsed only when present; a non-numeric value throws NumberFormatException.
      userSetting.setLastUpdatedNum(Integer.parseInt(map.get("userSetting.lastUpdatedNum")));
    }
    userSetting.setLastUpdatedDisableTypes(map.get("userSetting.lastUpdatedDisabledTypes"));

    return user;
  }

}
