/*
 * Serves the page for a single issue and the Ajax calls that page makes. execute loads the issue
 * by key or by id and checks read permission. It then moves the search condition onto the issue's
 * project and rebuilds prev/next navigation from the condition's result ids. Last, it fills view
 * state: comments, the status-switch copy, parent/child data, last read time and the watch flag.
 * viewIssueJson loads the issue the same way and builds one JSON document from private helpers
 * that share the loaded issue, issueId and converter fields. Other endpoints report attachment
 * limits and mark notifications read, and the fallback methods rerun execute with a flag set.
 */
package jp.co.cyrera.backlog.webwork.issue;

import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import com.opensymphony.webwork.ServletActionContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.dto.RecordCountDto;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Licence;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.Project;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserRecentIssue;
import jp.co.cyrera.backlog.entity.UserWatch;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueParticipantService;
import jp.co.cyrera.backlog.service.MilestoneService;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.RecordCountService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WatchItemService;
import jp.co.cyrera.backlog.support.CacooSupport;
import jp.co.cyrera.backlog.support.upload.UploadHelper;
import jp.co.cyrera.backlog.util.BeanUtil;
import jp.co.cyrera.backlog.util.EncodeUtil;
import jp.co.cyrera.backlog.util.ServletUtil;
import jp.co.cyrera.backlog.util.UserIconUtil;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.util.json.builder.JsonBuilder;
import jp.co.cyrera.backlog.webwork.AttributeAware;
import jp.co.cyrera.backlog.webwork.IssueAware;
import jp.co.cyrera.backlog.webwork.XFrameOptionsConfigurable;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;
import jp.co.cyrera.backlog.webwork.issue.ajax.GetSwitchStatusTemplate;
import jp.co.cyrera.backlog.webwork.tracking.TrackingConstants;
import jp.co.cyrera.trickle.resource.Step;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ViewIssue extends AbstractViewIssueAction implements FindIssueConditionAware, IssueAware,
    AttributeAware, TrackingConstants, XFrameOptionsConfigurable {

  private static final long serialVersionUID = 1171784757570548094L;

  /**
   * Page size for childIssuesJson. The query there always starts at offset 0, so at most this many
   * children are returned.
   */
  public static final Integer DEFAULT_CHILD_ISSUES_LIMIT = 10;

  private CommentService commentService;

  private MilestoneService milestoneService;

  private UserService userService;

  private CacooSupport cacooSupport;

  private PartyService partyService;

  private WatchItemService watchItemService;

  private IssueParticipantService issueParticipantService;

  private RecordCountService recordCountService;

  private IssueToJsonConverter2 converter;

  /**
   * Bound from the request. execute and preExecute dereference it without a null check, so binding
   * must supply it.
   */
  private FindIssueCondition condition;

  /**
   * Read by the Ajax methods only; execute works from the inherited issue field. viewIssueJson
   * overwrites it with the loaded issue's id, so a key-based lookup also sets it.
   */
  private Integer issueId;

  private String key;

  private String q;

  /**
   * Status filter handed to getChildIssueList; it may be null when the request carries no
   * statusId.
   */
  private Integer[] statusId;

  private boolean dialogMode;

  private IssueNaviHelper naviHelper;

  /**
   * Created lazily by getUploadSessionToken and then reused.
   */
  private String uploadSessionToken;

  /**
   * Bound from the status-change form, and the fallback methods take its id. execute then replaces
   * it with a property copy of the loaded issue.
   */
  private Issue switchStatusIssue;

  private boolean isWatching;

  /**
   * Set only by fallbackNotSingleRowUpdate, before it reruns execute.
   */
  private boolean conflicted;

  /**
   * Set only by fallbackInvalidToken, before it reruns execute.
   */
  private boolean invalidToken;

  /**
   * Cache for getNumComment, so the count query runs once per action instance.
   */
  private Integer numComment;

  /**
   * Stays null when the user has no recent-issue record for this issue.
   */
  public String recentReadTime;

  /**
   * Cache for getProjectUsers.
   */
  private List<User> projectUsers;

  public void setCommentService(final CommentService commentService) {
    this.commentService = commentService;
  }

  public void setMilestoneService(final MilestoneService milestoneService) {
    this.milestoneService = milestoneService;
  }

  public void setUserService(final UserService userService) {
    this.userService = userService;
  }

  public void setCacooSupport(final CacooSupport cacooSupport) {
    this.cacooSupport = cacooSupport;
  }

  public CacooSupport getCacooSupport() {
    return cacooSupport;
  }

  public void setPartyService(final PartyService partyService) {
    this.partyService = partyService;
  }

  public void setWatchItemService(final WatchItemService watchItemService) {
    this.watchItemService = watchItemService;
  }

  public void setIssueParticipantService(final IssueParticipantService issueParticipantService) {
    this.issueParticipantService = issueParticipantService;
  }

  public void setRecordCountService(final RecordCountService recordCountService) {
    this.recordCountService = recordCountService;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Project getProject() {
    // Returns null until an issue is loaded. execute calls getProject().getUseParentChildIssue()
    // only after the issue is non-null.
    if (this.issue == null) {
      return null;
    }

    return this.issue.getProject();
  }

  /**
   * バインド情報を設定します。
   * 
   * @param condition バインド情報
   */
  @Override
  @RequestParam
  public void setCondition(final FindIssueCondition condition) {
    this.condition = condition;
  }

  /**
   * バインド情報を取得します。
   * 
   * @return バインド情報
   */
  public FindIssueCondition getCondition() {
    return this.condition;
  }

  /**
   * 課題IDを設定します。
   * 
   * @param issueId 課題ID
   */
  @RequestParam
  public void setIssueId(final Integer issueId) {
    this.issueId = issueId;
  }

  /**
   * 課題のキーを設定します。
   * 
   * @param key 課題のキー
   */
  @RequestParam
  public void setKey(final String key) {
    this.key = key;
  }

  /**
   * 課題のキーを取得します。
   * 
   * @return 課題のキー
   */
  public String getKey() {
    return key;
  }

  /**
   * 課題検索のキーワードを設定します。
   * 
   * @param q 課題検索のキーワード
   */
  @RequestParam
  public void setQ(final String q) {
    this.q = q;
  }

  /**
   * 課題検索のキーワードを取得します。
   * 
   * @return 課題検索のキーワード
   */
  public String getQ() {
    return this.q;
  }

  @RequestParam
  public void setStatusId(final Integer[] statusId) {
    this.statusId = statusId;
  }

  /**
   * ダイアログモード
   * 
   * @param dialogMode ダイアログモード
   */
  @RequestParam
  public void setDialogMode(final boolean dialogMode) {
    this.dialogMode = dialogMode;
  }

  /**
   * ダイアログモードを取得します。
   * 
   * @return ダイアログモード
   */
  public boolean getDialogMode() {
    return this.dialogMode;
  }

  /**
   * URLエンコードされた課題検索のキーワードを取得します。
   * 
   * @return エンコードされた課題検索のキーワード
   */
  public String getEncodedQ() {
    return EncodeUtil.encodeUrl(this.q);
  }

  /**
   * 次/前の課題の情報を保持するヘルパーを取得します。
   * 
   * @return 課題のナビゲーションヘルパー
   */
  public IssueNaviHelper getNaviHelper() {
    return this.naviHelper;
  }

  /**
   * 添付ファイルのアップロードキーを取得します。<br>
   * 
   * @return アップロードキー
   */
  public String getUploadSessionToken() {
    // The token is made once per action instance, so repeated template calls all get the same
    // value.
    if (this.uploadSessionToken == null) {
      this.uploadSessionToken = UploadHelper.createUploadSupport();
    }
    return this.uploadSessionToken;
  }
  
    /**
     * 進める状態のIssueを設定します。
     * 
     * @param switchStatusIssue 進める状態のIssue
     */
    @RequestParam
    public void setSwitchStatusIssue(final Issue switchStatusIssue) {
        this.switchStatusIssue = switchStatusIssue;
    }
    
    /**
     * 進める状態のIssueを取得します。
     * 
     * @return switchStatusIssue
     */
    public Issue getSwitchStatusIssue() {
        return this.switchStatusIssue;
    }

    /**
     * 現在のIssueをウォチングしているかどうかを取得します。
     *  
     * @return 現在のIssueをウォチングしているかどうか
     */
    public boolean getIsWatching() {
        return this.isWatching;
    }

  /**
   * {@inheritDoc}
   */
  @Override
  public String execute() throws Exception {
    // Not found only when there is neither a loaded issue id nor a key. When both are present, the
    // key lookup below wins.
    if (this.issue == null || this.issue.getId() == null) {
      if (StringUtils.isEmpty(this.key)) {
        return "error.notfound";
      }
    }

    if (StringUtils.isEmpty(key)) {
      // This branch relies on the check above: with an empty key, the issue and its id are
      // non-null here.
      this.issue = this.issueService.getIssueWithCompositeAndAttachmentAndSharedFile(this.issue.getId());
    } else {
      this.issue =
          this.issueService.getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(getCurrentSpace(),
              this.key);
    }

    if (this.issue == null) {
      return "error.notfound";
    }

    final User loginUser = getLoginUser();
    // A user who cannot read the issue but can edit its project gets notjoined. Everyone else gets
    // notfound, which does not reveal that the issue exists.
    if (!this.authorizationService.canReadIssue(loginUser, this.issue.getId())) {
      log.info("権限のないユーザが課題を閲覧しようとしました [issueId=" + this.issue.getId() + ", user.id=" + getLoginUserId() + "]");
      if (this.authorizationService.canEditProject(loginUser, this.issue.getProjectId())) {
        return "error.notjoined";
      }
      return "error.notfound";
    }

    // In dialog mode on the old UI, sets the newui cookie for 10*24*3600 = 864000 seconds (ten
    // days), with its secure flag matching the request. It then redirects to the same URL and
    // query string so the next request is served by the new UI. "none" stops rendering.
    if (getDialogMode() && !isNewUI()) {
      ServletUtil.addCookie(ServletActionContext.getResponse(), "newui", "true", 10 * 24 * 3600,
          ServletActionContext.getRequest().isSecure(), false, null);
      final String queryString = ServletActionContext.getRequest().getQueryString();
      ServletActionContext.getResponse().sendRedirect(ServletActionContext.getRequest().getRequestURL().toString()
          + (queryString == null ? "" : "?" + queryString));
      return "none";
    }

    final boolean isAttribute = getCurrentSpace().getLicence().isAttribute();
    // Unless the search spans all projects, the condition is narrowed to the issue's project.
    // Example: projectId {5} and an issue in project 7 gives {7}; because 5 differs from 7,
    // attribute queries and attribute sort are reset when the licence has attributes. With two ids
    // in projectId, currentProjectId stays null and nothing is reset.
    if (!this.condition.isAllOver()) {
      Integer currentProjectId = null;
      if (ArrayUtils.getLength(this.condition.getProjectId()) == 1) {
        currentProjectId = this.condition.getProjectId()[0];
      }
      final Integer projectId = this.issue.getProjectId();
      this.condition.setProjectId(new Integer[] {projectId});

      if (currentProjectId != null && !currentProjectId.equals(projectId) && isAttribute) {
        if (this.condition.hasAttributeQueries()) {
          this.condition.setAttributeQueries(null);
        }
        if (this.condition.isAttributeSort()) {
          this.condition.setSortDefault();
        }
      }
    }

    // 検索対象のプロジェクトが変わった場合は検索結果のIDを取り直す
    Integer[] projectIdForResultIds = this.condition.getProjectIdForResultId();
    final Integer[] currentProjectIds = getCurrentSearchProjectIds();
    // Recomputes the full id list only when both arrays are non-empty and differ. The count and
    // projectIdForResultId are updated with it, so the next request skips this query.
    if (projectIdForResultIds != null && projectIdForResultIds.length > 0 && currentProjectIds != null
        && currentProjectIds.length > 0 && !Arrays.equals(projectIdForResultIds, currentProjectIds)) {
      int[] resultId = this.issueService.findByConditionAsIdAll(getLoginUser(), condition);
      this.condition.setResultId(resultId);
      this.condition.setCount(resultId.length);
      this.condition.setProjectIdForResultId(currentProjectIds);
    }

    // Built after the condition is final, so prev/next come from the refreshed result ids.
    this.naviHelper = new IssueNaviHelper(this.condition);
    if (this.naviHelper.isPrev()) {
      this.naviHelper.setPrevIssue(this.issueService.getIssueWithoutCommentAndComposite(this.naviHelper
          .getPrevIssueId()));
    }

    if (this.naviHelper.isNext()) {
      this.naviHelper.setNextIssue(this.issueService.getIssueWithoutCommentAndComposite(this.naviHelper
          .getNextIssueId()));
    }

    // Comments are loaded by a separate query and attached to the issue before the view renders.
    this.issue.setComments(this.issueService.getCommentByIssueId(this.issue.getId()));
    setCurrentProjectId(this.issue.getProjectId());
    if (isAttribute) {
      setupAttributeValues(this.issue);
    }
    HttpServletRequest request = ServletActionContext.getRequest();

    // A value of "1" turns the area on and any other non-empty value turns it off. Without the
    // cookie the field keeps its default of true.
    String strSwtSts =  ServletUtil.getCookieValue(request, "switchStatusArea");
    if(StringUtils.isNotEmpty(strSwtSts)){
        Boolean swtSts = strSwtSts.equals("1");
        setSwitchStatusArea(swtSts);
    }
    // Only responses to IE requests are marked no-cache.
    if (ServletUtil.isIE(request)) {
      ServletUtil.setNoCache(ServletActionContext.getResponse());
    }

    // The form copy is taken after comments and attribute values are set, so it starts from the
    // issue's current values.
    this.switchStatusIssue = new Issue();
    BeanUtil.copyProperties(this.switchStatusIssue, this.issue);

    // Set up parent child issue data
    if (getProject().getUseParentChildIssue()) {
      setupParentChildIssueData();
    }
    
    UserRecentIssue userRecentIssue =  userService.getUserRecentIssue(getLoginUser(),issue.getProjectId(),issue.getId());
    if(userRecentIssue!=null){
        // A new SimpleDateFormat is made per call, so no formatter instance is shared between
        // requests.
        recentReadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(userRecentIssue.getUpdated());
    }
    
    this.isWatching = watchItemService.isWatchingIssue(getLoginUser(), issue);
    return "success";
  }

  public String bigIconPath(final String path) {
    return UserIconUtil.getBigIconPath(path);
  }

  /**
   * 描画に必要なJSONデータをレンダリングします。
   * 
   * @return String 結果コード. AJAX なのでレンダリングが無い場合は none しか返されない.
   * @throws Exception IOException
   */
  @SuppressWarnings("unchecked")
  public String viewIssueJson() throws Exception {
    // Bad request when both id and key are missing. Unlike execute, an id takes precedence here:
    // with issueId 12 and key set, issue 12 is loaded.
    if (this.issueId == null && StringUtils.isBlank(this.key)) {
      AjaxHelper.responseBadRequest();
      return "none";
    }
    // 課題の取得
    if (this.issueId != null || StringUtils.isBlank(this.key)) {
      this.issue = this.issueService.getIssueWithCompositeAndAttachmentAndSharedFile(this.issueId);
    } else {
      this.issue =
          this.issueService.getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(getCurrentSpace(),
              this.key);
    }
    if (this.issue == null) {
      AjaxHelper.responseNotFound();
      return "none";
    }
    this.issueId = this.issue.getId();

    // 権限周りの確認
    final User loginUser = getLoginUser();
    if (!this.authorizationService.canReadIssue(loginUser, this.issue.getId())) {
      log.info("権限のないユーザが課題を閲覧しようとしました [issueId=" + this.issue.getId() + ", user.id=" + getLoginUserId() + "]");
      AjaxHelper.responseNotFound();
      return "none";
    }

    // The main converter gets the wiki service; the parent and child helpers build converters with
    // null instead.
    this.converter = IssueToJsonConverter2.create(attributeService, this.wikiService, this);

    // A top-level issue uses its own id. Example: issue 30 with parent 10 uses 10, so childIssues
    // lists 30 and its siblings, and parentIssue is issue 10.
    Integer parentIssueId = (this.issue.getParentIssueId() == null) ? this.issue.getId() : this.issue.getParentIssueId();

    // Each helper reads this.issue and this.issueId, so they must be set before this point.
    Json json = json(
        property("thisIssue", converter.convertIssue(this.issue)),
        property("parentIssue", parentIssueJson(parentIssueId)),
        property("childIssues", childIssuesJson(parentIssueId)),
        property("childIssuesStats", childIssuesStatsJson(parentIssueId)),
        property("commentIds", commentIdsJson()),
        property("switchStatusTemplate", switchStatusTemplateJson()),
        property("watch", watchJson())
    );
    AjaxHelper.responseJson(json);
    return "none";
  }

  /**
   * Every failure, including missing permission, answers bad request rather than not found.
   */
  public String getAttachmentLimitAjax() throws Exception {
    if (this.issueId == null) {
      AjaxHelper.responseBadRequest();
      return "none";
    }

    this.issue = this.issueService.getIssueWithCompositeAndAttachmentAndSharedFile(this.issueId);
    if (this.issue == null) {
      AjaxHelper.responseBadRequest();
      return "none";
    }

    if (!this.authorizationService.canReadIssue(getLoginUser(), this.issue.getId())) {
      log.info("権限のないユーザが課題を閲覧しようとしました [issueId=" + this.issue.getId() + ", user.id=" + getLoginUserId() + "]");
      AjaxHelper.responseBadRequest();
      return "none";
    }

    RecordCountDto storageUsage = this.recordCountService.getAttachmentCount(getCurrentSpaceId());

    RecordCountDto attachmentCount = this.recordCountService.getAttachmentNumCount(this.issueId);

    // The flag is true if either the per-issue count or the space storage cannot take another
    // record. For example, a full issue in a space with room still reports limitReached true.
    boolean issueLimitReached = !attachmentCount.canAddRecord();
    boolean spaceLimitReached = !storageUsage.canAddRecord();

    Json json = JsonBuilder.json(property("issueId", this.issueId),
            property("limitReached", Boolean.valueOf(issueLimitReached || spaceLimitReached)),
            property("attachmentsCount", Integer.valueOf(attachmentCount.getRecordCount())),
            property("maxAttachmentsCount", Integer.valueOf(attachmentCount.getLimit())),
            property("spaceStorageUsage", Integer.valueOf(storageUsage.getRecordCount())),
            property("maxSpaceStorageUsage", Integer.valueOf(storageUsage.getLimit())));

    AjaxHelper.responseJson(json);
    return "none";
  }

  /**
   * Answers with a literal JSON string whose success flag mirrors the boolean result of
   * markAsRead.
   */
  public String readCommentNotify() throws Exception {
    if (this.notifyId == null) {
      log.warn("notifyId が空でリクエストされました [user.id=" + getLoginUserId() + "]");
      AjaxHelper.responseBadRequest();
      return "none";
    }

    String response = "{ \"success\": true }";
    if (!this.notifyResourceService.markAsRead(getLoginUserId(), this.notifyId)) {
      response = "{ \"success\": false }";
    }
    AjaxHelper.responseJson(response);

    return "none";
  }

  /**
   * {@inheritDoc}
   */
  public String preExecute() throws Exception {
    // A query carried by the condition is copied into q and selects a separate result.
    if (StringUtils.isNotBlank(this.condition.getQuery())) {
      setQ(this.condition.getQuery());
      return "successWithQuery";
    }

    return "success";
  }

  public boolean isConflicted() {
    return this.conflicted;
  }

  public boolean isInvalidToken() {
    return this.invalidToken;
  }

  /**
   * 単一行の更新に失敗した場合に呼び出されるメソッド
   * 
   * @return 結果コード
   * @throws Exception 例外
   */
  public String fallbackNotSingleRowUpdate() throws Exception {
    // Replaces the issue with a bare Issue holding only the submitted id, so execute reloads it in
    // full. That happens through the id path unless a key was also bound.
    this.conflicted = true;
    this.issue = new Issue();
    this.issue.setId(this.switchStatusIssue.getId());
    return execute();
  }

  public String fallbackInvalidToken() throws Exception {
    this.invalidToken = true;
    this.issue = new Issue();
    this.issue.setId(this.switchStatusIssue.getId());
    return execute();
  }

  public Integer getNumComment() {
    // Counted on first use and then served from the field.
    if (this.numComment == null) {
      this.numComment = this.commentService.countCommentByIssueId(this.issue.getId());
    }
    return this.numComment;
  }

  public List<Step> getHistory() {
    return Arrays.asList(this.workFlowService.getHistory(this.issue.getId()));
  }

  public String getIssueNaviJson() {
    // Returns an empty object when execute has not built the navigation helper.
    if (this.naviHelper == null) {
      return "{}";
    }

    // Missing prev/next issues serialize through toIssueJson as null, and null resultIds stay null
    // via toResultIdsJson.
    Json json = json(
        property("currentIssue", toIssueJson(issue)),
        property("currentOffset", naviHelper.getCurrentOffset()),
        property("findIssueQueryString", naviHelper.getFindIssueQueryString()),
        property("prevIssue", toIssueJson(naviHelper.getPrevIssue())),
        property("nextIssue", toIssueJson(naviHelper.getNextIssue())),
        property("resultIds", toResultIdsJson(naviHelper.getResultIds())),
        property("findIssueQueryString", naviHelper.getFindIssueQueryString())
    );
    return json.build(false);
  }

  /**
   * Boxes the primitive ids because the array builder takes objects.
   */
  private JsonArray toResultIdsJson(int[] resultIds) {
    if (resultIds == null) {
      return null;
    }

    return array(ArrayUtils.toObject(resultIds));
  }

  /**
   * Only id, key and summary are emitted, which is all the navigation needs.
   */
  private Json toIssueJson(Issue issue) {
    if (issue == null) {
      return null;
    }
    return json(
        property("issueId", issue.getId()),
        property("issueKey", issue.getKey()),
        property("summary", issue.getSummary())
    );
  }

  public String getRecentReadTime(){
      return recentReadTime;
  }
  public List<User> getProjectUsers() {
    if (this.projectUsers == null) {
      // Cached after the first call. The issue's project is used when loaded, otherwise the
      // current project, and the issue's assignee id is passed along.
      this.projectUsers = issueService.getProjectUsersAndDefaultUsers(this.issue != null ? this.issue.getProjectId() : getCurrentProjectId(), issue.getAssignerId());
    }
    return this.projectUsers;
  }
  
  /**
   * Fetched again on each call. The login user is dropped with List.remove, which matches by
   * equals against the ProjectUserDto entries.
   */
  public List<? extends User> getProjectUsersExceptOwn(){
    Integer projectId = this.issue != null ? this.issue.getProjectId() : getCurrentProjectId();
    List<ProjectUserDto> users = projectService.findProjectUser(projectId);
    users.remove(getLoginUser());
    return users;
  }


/**
 * Defaults to true; execute changes it only when the switchStatusArea cookie is non-empty.
 */
protected boolean switchStatusArea = true;

public boolean getSwitchStatusArea() {
    return this.switchStatusArea;
}
protected void setSwitchStatusArea(boolean swtSts){
    this.switchStatusArea = swtSts;
}

private Long notifyId;

  public Long getNotifyId() {
    return this.notifyId;
  }

  @RequestParam
  public void setNotifyId(Long notifyId) {
    this.notifyId = notifyId;
  }

  /**
   * Null unless both the space licence and the project enable parent/child issues. Otherwise it
   * converts the parent without wiki rendering.
   */
  private Json parentIssueJson(Integer parentIssueId) {
    Licence licence = getCurrentSpace().getLicence();

    if (!licence.isParentChildIssue() || !this.issue.getProject().getUseParentChildIssue()) {
      return null;
    }

    final IssueToJsonConverter2 converterWithoutWiki = IssueToJsonConverter2.create(attributeService, null, this);
    final Issue parentIssue = this.issueService.getIssueWithCompositeAndAttachmentAndSharedFile(parentIssueId);

    return converterWithoutWiki.convertIssue(parentIssue);
  }

  @SuppressWarnings("unchecked")
  private JsonArray<Json> childIssuesJson(Integer parentIssueId) {
    Licence licence = getCurrentSpace().getLicence();
    if (!licence.isParentChildIssue() || !this.issue.getProject().getUseParentChildIssue()) {
      return array();
    }

    final IssueToJsonConverter2 converterWithoutWiki = IssueToJsonConverter2.create(attributeService, null, this);
    final List<Issue> childIssues = this.issueService.getChildIssueList(parentIssueId, this.statusId,
        ViewIssue.DEFAULT_CHILD_ISSUES_LIMIT, Integer.valueOf(0));

    JsonArray<Json> issueArray = array();
    for (Issue child : childIssues) {
      issueArray.add(converterWithoutWiki.convertIssue(child));
    }

    return issueArray;
  }

  /**
   * Delegates to the shared template builder, handing over this action's services and itself.
   */
  private Json switchStatusTemplateJson() {
    GetSwitchStatusTemplate.SwitchStatusTemplate template = new GetSwitchStatusTemplate.SwitchStatusTemplate(this.issueService , this.milestoneService , this.workFlowService , this);
    return template.getJson(this.issue, getLoginUserId());
  }

  /**
   * One count per status id 1 to 4, named by the JSON properties that follow. Null when
   * parent/child issues are off.
   */
  private Json childIssuesStatsJson(Integer parentIssueId) {
    Licence licence = getCurrentSpace().getLicence();
    if (!licence.isParentChildIssue() || !this.issue.getProject().getUseParentChildIssue()) {
      return null;
    }

    return json(
        property("open", this.issueService.countChildIssues(parentIssueId, Integer.valueOf(1))),
        property("inProgress", this.issueService.countChildIssues(parentIssueId, Integer.valueOf(2))),
        property("resolved", this.issueService.countChildIssues(parentIssueId,
            Integer.valueOf(3))),
        property("closed", this.issueService.countChildIssues(parentIssueId, Integer.valueOf(4))));
  }

  /**
   * Any watch record means watching, and its note is included; without one both fields report
   * false and null.
   */
  private Json watchJson() {
    UserWatch watch = this.watchItemService.findIssueWatchItem(getLoginUser(), this.issueId);
    return json(
        property("isWatching", watch != null),
        property("note", watch != null ? watch.getNote() : null));
  }

  /**
   * Assigners and participants are drawn from the same project member list. Parties are filtered
   * to the ids of project members other than the login user.
   */
  private Json commentIdsJson() {
    List<Integer> commentIds = this.commentService.getCommentIds(this.issueId);
    List<ProjectUserDto> users = projectService.findProjectUser(this.issue.getProjectId());
    List<User> assigners = collectAssigners(users);
    List<User> participants = issueParticipantService.collectParticipants(users, this.issue, commentIds);

    List<Integer> projectUserIds = getProjectUsersExceptOwn().stream().map(user -> user.getId()).collect(Collectors.toList());
    Map<Party, List<Integer>> parties = this.partyService.filterByUserIds(getCurrentSpaceId(), projectUserIds);
 
    return json(
        property("commentIds", array(commentIds)),
        property("assigners",
            IssueToJsonConverter2.convertUsers(assigners)),
        property("participants",
            IssueToJsonConverter2.convertUsers(participants)),
        property("parties",    	        
        	        convertParties(parties)));
  }

  /**
   * The current assignee comes first, then former assignees found in each comment's "assigner"
   * changelog, by original value matched to a member name. Example: assignee A, and changelogs
   * from B and from A, give [A, B], since containsUser drops the repeat by id. Names that match no
   * member are skipped.
   */
  private List<User> collectAssigners(List<ProjectUserDto> users) {
    List<User> assingers = new ArrayList<User>();
    if (this.issue.getAssignerId() != null && this.issue.getAssigner() != null
        && this.issue.getAssigner().getId() != null) {
      assingers.add(this.issue.getAssigner());
    }
    // Relies on the issue's comments being loaded; a null list here would throw.
    for (Comment c : this.issue.getComments()) {
      ChangelogProperty p = c.getChangelog().getProperty("assigner");
      if (p != null) {
             users.stream().filter(user -> user.getName().equals(p.getOriginalValue())).findFirst().ifPresent(user -> {
               if (!containsUser(assingers, user.getId())) {
                 assingers.add(user);
               }
             });
       }
    }
    return assingers;
  }

  private boolean containsUser(List<User> users, Integer userId) {
    // Compares ids rather than objects, so different instances for the same user count as
    // duplicates.
    return users.stream().anyMatch(user -> user.getId().equals(userId));
  }
  

  /**
   * A project-limited search returns only the issue's own project, matching the narrowing done in
   * execute. An all-over search returns the condition's ids as they are.
   */
  private Integer[] getCurrentSearchProjectIds() {
    Integer[] projectIds = null;
    if (!this.condition.isAllOver()) {
      projectIds = new Integer[] {this.issue.getProjectId()};
    } else {
      projectIds = this.condition.getProjectId();
    }
    return projectIds;
  }
  
	private JsonArray<Json> convertParties(Map<Party, List<Integer>> map) {
		if (map == null) {
			return array();
		}

		// Each party becomes id, name, userIds and keyword. A null user list becomes an empty
		// array, and the order follows the map's key iteration.
		List<Json> jsonList = map
		    .keySet()
		    .stream()
		    .map(party -> json(property("id", party.getId()), property("name", party.getName()),
		            property("userIds", map.get(party) == null ? array() : array(map.get(party))),
		            property("keyword", party.getKeyword())))
		    .collect(Collectors.toList());

		return array(jsonList);
	}

	/**
	 * True when the session holds the AddedCommentTracking value.
	 */
	public boolean needAddedCommentTracking() {
		return hasValueInSession("AddedCommentTracking");
	}

	/**
	 * True when the session holds the UpdatedIssueTracking value.
	 */
	public boolean needUpdatedIssueTracking() {
		return hasValueInSession("UpdatedIssueTracking");
	}
}
