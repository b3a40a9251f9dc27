/*
 * Serves issue comments as JSON to Ajax callers through four entry points: getCommentIds,
 * getInitialComments, getLatestComments and execute. Each entry point first runs
 * verifyAuthorization, which loads the issue by key or id into the shared issue field, rewrites
 * issueId from it, and answers not-found when the issue is missing or unreadable. Only when that
 * returns true does the method fetch comments. The fetched list is stored on the issue with
 * setComments because commentsToJson and both collectAssigners methods read the comments back from
 * the issue rather than taking them as arguments. Request parameters arrive through the
 * @RequestParam setters before an entry point runs, and every entry point returns "none" after
 * writing the response itself.
 */
package jp.co.cyrera.backlog.webwork.issue.ajax;

import static jp.co.cyrera.backlog.util.json.IssueToJsonConverter2.convertUsers;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.array;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.json;
import static jp.co.cyrera.backlog.util.json.builder.JsonBuilder.property;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.ChangelogProperty;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.NotifyResource;
import jp.co.cyrera.backlog.entity.Party;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.entity.UserRecentIssue;
import jp.co.cyrera.backlog.multilang.LocaleContext;
import jp.co.cyrera.backlog.service.AttributeService;
import jp.co.cyrera.backlog.service.CommentService;
import jp.co.cyrera.backlog.service.IssueParticipantService;
import jp.co.cyrera.backlog.service.IssueService;
import jp.co.cyrera.backlog.service.NotifyResourceService;
import jp.co.cyrera.backlog.service.PartyService;
import jp.co.cyrera.backlog.service.StatusService;
import jp.co.cyrera.backlog.service.UserService;
import jp.co.cyrera.backlog.service.WikiService;
import jp.co.cyrera.backlog.util.LocaleUtil;
import jp.co.cyrera.backlog.util.json.CommentToJsonConverter;
import jp.co.cyrera.backlog.util.json.IssueToJsonConverter2;
import jp.co.cyrera.backlog.util.json.builder.Json;
import jp.co.cyrera.backlog.util.json.builder.JsonArray;
import jp.co.cyrera.backlog.webwork.BaseAction;
import jp.co.cyrera.backlog.webwork.annotations.RequestParam;
import jp.co.cyrera.backlog.webwork.helper.AjaxHelper;

import org.apache.commons.lang.StringUtils;

public final class GetComments extends BaseAction {

  /** シリアライズIDです。 */
  private static final long serialVersionUID = 1L;

  /**
   * Page size used when no limit parameter is sent, and always by getCommentIds for its comment
   * fetch.
   */
  public static final int DEFAULT_LIMIT = 50;
  /**
   * Default floor for ensureMinimumSize; with zero, comments.size() < min can never hold, so no
   * extra fetch happens.
   */
  public static final int DEFAULT_MINIMUM_NUM = 0;

  private IssueService issueService;
  /**
   * Set by verifyAuthorization and later given the fetched comments; every helper below reads it,
   * so none of them may run before verification succeeds.
   */
  private Issue issue;
  private CommentService commentService;
  private UserService userService;
  private StatusService statusService;
  private WikiService wikiService;
  private NotifyResourceService notifyResourceService;
  private AttributeService attributeService;
  private IssueParticipantService issueParticipantService;
  private PartyService partyService;

  public void setIssueService(IssueService issueService) {
    this.issueService = issueService;
  }

  public void setCommentService(CommentService commentService) {
    this.commentService = commentService;
  }

  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public void setStatusService(StatusService statusService) {
    this.statusService = statusService;
  }

  public void setWikiService(WikiService wikiService) {
    this.wikiService = wikiService;
  }

  public void setNotifyResourceService(NotifyResourceService notifyResourceService) {
    this.notifyResourceService = notifyResourceService;
  }

  public void setAttributeService(AttributeService attributeService) {
    this.attributeService = attributeService;
  }

  public void setIssueParticipantService(IssueParticipantService issueParticipantService) {
    this.issueParticipantService = issueParticipantService;
  }

  public void setPartyService(PartyService partyService) {
    this.partyService = partyService;
  }

  private Integer issueId;
  private String issueKey;
  private Integer limit;
  private Integer fromId;
  private Boolean newer;
  /**
   * Read-time string passed to the comment service; getInitialComments overwrites it from the
   * user's recent-issue record in "yyyy-MM-dd HH:mm:ss" form.
   */
  private String recentReadTime;
  /**
   * Left null unless sent; ensureMinimumSize replaces null with DEFAULT_MINIMUM_NUM on first use.
   */
  private Integer min;
  private boolean includeOrigin;
  private String q;

  @RequestParam
  public void setIssueId(Integer issueId) {
    this.issueId = issueId;
  }

  @RequestParam
  public void setIssueKey(String issueKey) {
    this.issueKey = issueKey;
  }

  @RequestParam
  public void setLimit(Integer limit) {
    this.limit = limit;
  }

  public Integer getLimit() {
    // Example: no limit parameter gives 50, while an explicit limit of 0 is returned as 0.
    return limit == null ? DEFAULT_LIMIT : limit;
  }

  @RequestParam
  public void setFromId(Integer fromId) {
    this.fromId = fromId;
  }

  @RequestParam
  public void setNewer(Boolean newer) {
    this.newer = newer;
  }

  public Boolean getNewer() {
    // With no newer parameter, execute pages forward from fromId.
    return newer == null ? Boolean.TRUE : newer;
  }

  @RequestParam
  public void setRecentReadTime(String recentReadTime) {
    this.recentReadTime = recentReadTime;
  }

  @RequestParam
  public void setMin(Integer min) {
    this.min = min;
  }

  @RequestParam
  public void setIncludeOrigin(boolean includeOrigin) {
    this.includeOrigin = includeOrigin;
  }

  @RequestParam
  public void setQ(String q) {
    this.q = q;
  }

  public String getQ() {
    return q;
  }

  private boolean verifyAuthorization() throws Exception {
    // A non-blank issueKey takes priority and is resolved within the current space; otherwise the
    // numeric issueId is used, which may itself be null.
    if (StringUtils.isNotBlank(issueKey)) {
      issue = issueService.getIssueWithCompositeAndAttachmentAndSharedFileByKeyId(getCurrentSpace(),
        issueKey);
    } else {
      issue = issueService.getIssueWithCompositeAndAttachmentAndSharedFile(issueId);
    }

    if (issue == null) {
      log.warn("issueId or issueKey どちらも指定されていない");
      AjaxHelper.responseNotFound();
      return false;
    }

    // issueId is overwritten with the loaded issue's id so that later calls keyed on issueId, such
    // as comment ids and counts, use the same issue even when the request named only a key.
    issueId = issue.getId();
    Integer projectId = issue.getProjectId();
    User loginUser = getLoginUser();

    // Project and issue denials both answer not-found, the same as a missing issue, so the
    // response does not tell them apart.
    if (!authorizationService.canReadProject(loginUser, projectId)) {
      LOG.debug("プロジェクトの読み込み権限がありませんでした [user.id=" + loginUser.getId() + ", project.id="
              + projectId + "]");
      AjaxHelper.responseNotFound();
      return false;
    }

    if (!authorizationService.canReadIssue(loginUser, issueId)) {
      LOG.debug("課題の読み込み権限がありませんでした [issueId=" + issueId + ", user.id="
              + loginUser.getId() + "]");
      AjaxHelper.responseNotFound();
      return false;
    }

    return true;
  }

  /**
   * JSON でコメントIDの一覧を返します。
   */
  public String getCommentIds() throws Exception {
    if (verifyAuthorization()) {
      // commentIds covers all comments of the issue, while comments is only the latest
      // DEFAULT_LIMIT page, used to work out assigners and participants.
      List<Integer> commentIds = commentService.getCommentIds(issueId);
      List<Comment> comments = commentService.getLatestCommentByIssueId(issue, false, recentReadTime,
        DEFAULT_LIMIT);
      issue.setComments(comments);
      Collections.reverse(comments);
      // Assigners are collected first because collectParticipants starts from that list.
      List<User> assigners = collectAssigners();
      List<User> participants = collectParticipants(assigners);
      IssueToJsonConverter2 converter = IssueToJsonConverter2.create(attributeService, wikiService, this);
      AjaxHelper.responseJson(json(
        property("commentIds", array(commentIds)),
        property("assigners", converter.convertUsers(assigners)),
        property("participants", converter.convertUsers(participants))
      ));
    }

    return "none";
  }

  /*
  * 課題の参加者一覧を取得します。
  */
  private List<User> collectParticipants(List<User> assigners) {
    // Starts from a copy of the assigners, so they lead the result; each later user is appended
    // only if no user with the same id is already present.
    List<User> participants = new ArrayList<User>(assigners);

    // Loaded once for the issue, then looked up per comment; a comment with no entry yields null
    // and is skipped.
    Map<Comment, List<NotifyResource>> relatedComment = notifyResourceService.findByRelatedComment(
            issue);

    for (Comment c : issue.getComments()) {
      if (!containsUser(participants, c.getCreatedUserId())) {
        participants.add(c.getCreatedUser());
      }

      List<NotifyResource> notifyResources = relatedComment.get(c);
      if (notifyResources == null)
        continue;

      for (NotifyResource res : notifyResources) {
        // Users notified through a comment count as participants alongside comment authors.
        if (!containsUser(participants, res.getProjectActivityNotify().getUserId())) {
          participants.add(res.getProjectActivityNotify().getUser());
        }
      }
    }

    // The issue creator is added last if not already present, so they appear even when the issue
    // has no comments.
    if (!containsUser(participants, issue.getCreatedUserId())) {
      participants.add(issue.getCreatedUser());
    }

    return participants;
  }

  /**
   * 課題の担当者一覧を取得します。
   */
  private List<User> collectAssigners() {
    // Project members are needed to turn a changelog's assigner name back into a user object.
    List<ProjectUserDto> users = projectService.findProjectUser(issue.getProjectId());
    List<User> assingers = new ArrayList<User>();

    // The current assignee comes first, only when the assigner id, the assigner object and that
    // object's id are all present.
    if (issue.getAssignerId() != null && issue.getAssigner() != null
            && issue.getAssigner().getId() != null) {
      assingers.add(issue.getAssigner());
    }

    for (Comment c : issue.getComments()) {
      // For each comment whose changelog records an assigner change, the previous value is matched
      // by name against the project members; the first member with that name is added unless
      // already listed. A former assignee who is no longer a project member is not found and so
      // not added.
      ChangelogProperty p = c.getChangelog().getProperty("assigner");
      if (p != null) {
        users.stream().filter(user -> user.getName().equals(p.getOriginalValue())).findFirst()
                .ifPresent(user -> {
                  if (!containsUser(assingers, user.getId())) {
                    assingers.add(user);
                  }
                });
      }
    }

    return assingers;
  }

  /**
   * リストのユーザーにすでにユーザー情報が登録されているかどうかを判定します。
   * @param users ユーザーリスト
   * @param userId ユーザーID
   * @return ユーザーが存在したらtrue
   */
  private boolean containsUser(List<User> users, Integer userId) {
    // Matches by user id rather than object identity, so two different objects for the same user
    // count as one.
    return users.stream().anyMatch(user -> user.getId().equals(userId));
  }

  /**
   * JSONでコメントを返します。
   * 初回取得時のみ利用します。
   */
  public String getInitialComments() throws Exception {
    if (verifyAuthorization()) {
      // When a read record exists, its time replaces any recentReadTime sent by the client before
      // the query is chosen.
      UserRecentIssue userRecentIssue = userService.getUserRecentIssue(getLoginUser(),
        issue.getProjectId(), issue.getId());
      if (userRecentIssue != null) {
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        recentReadTime = sdfTime.format(userRecentIssue.getUpdated());
      }

      List<Comment> comments;

      // 既読時刻があり、検索・開始位置の指定がなく、コメント折りたたみ設定が有効な場合
      if (recentReadTime != null && (q == null || q.isEmpty()) && fromId == null && getLoginUser().getUserSetting().isUseCollapseComment()) {
        comments = commentService.getLatestCommentByIssueId(issue, false, recentReadTime, getLimit());

      // 以前のコメント位置から再取得
      } else {
        comments = commentService.getNewerCommentByIssue(issue, fromId, includeOrigin, getLimit());
      }
      // ensureMinimumSize may replace the page with a larger list before it is stored on the issue
      // and converted.
      comments = ensureMinimumSize(comments);
      issue.setComments(comments);
      JsonArray<Json> commentsJson = commentsToJson(issue);
      Json json = commentIdsJson();
      // The response is the ids/assigners/participants/parties object from commentIdsJson, plus
      // the comments array and the issue key.
      json.add(property("comments", commentsJson));
      json.add(property("issueKey", issue.getKey()));
      AjaxHelper.responseJson(json);

      // Runs only after the response is built, so the comments above were chosen from the read
      // record fetched at the start of this request.
      userService.pushUserRecentIssue(getLoginUser(), issue.getId());
    }

    return "none";
  }

  /**
   * JSONで最新のコメントを返します。
   */
  public String getLatestComments() throws Exception {
    if (verifyAuthorization()) {
      List<Comment> comments = commentService.getLatestCommentByIssueId(issue, false, recentReadTime, getLimit());
      // The minimum-size top-up applies here only when a read time was given; without one the
      // latest page is returned as is.
      if (recentReadTime != null) {
        comments = ensureMinimumSize(comments);
      }
      issue.setComments(comments);
      JsonArray<Json> json = commentsToJson(issue);
      AjaxHelper.responseJson(json);
    }
    return "none";
  }

  /**
   * JSONでコメントを返します。
   */
  public String execute() throws Exception {
    if (verifyAuthorization()) {
      List<Comment> comments;
      // Both branches page from fromId with the same includeOrigin flag and limit; only the
      // direction differs.
      if (getNewer()) {
        comments = commentService.getNewerCommentByIssue(issue, fromId, includeOrigin, getLimit());
      } else {
        comments = commentService.getOlderCommentByIssue(issue, fromId, includeOrigin, getLimit());
      }

      comments = ensureMinimumSize(comments);
      issue.setComments(comments);
      JsonArray<Json> json = commentsToJson(issue);
      AjaxHelper.responseJson(json);
    }
    return "none";
  }

  private List<Comment> ensureMinimumSize(List<Comment> comments) {
    // The default is stored into the field, so later calls in the same request also see zero.
    if (min == null) {
      min = DEFAULT_MINIMUM_NUM;
    }
    // Example: min=20, a page of 5 comments and 30 comments on the issue gives 30 > 5, so the page
    // is replaced by an older-comments call with no start id, no origin and limit 20; with only 5
    // comments on the issue the page is kept.
    if (comments.size() < min) {
      Integer numComments = commentService.countCommentByIssueId(issueId);
      if (numComments > comments.size()) {
        return commentService.getOlderCommentByIssue(issue, null, false, min);
      }
    }

    return comments;
  }

  private JsonArray<Json> commentsToJson(Issue issue) {
		List<Comment> comments = issue.getComments();
		// Notifications are looked up once for the issue and matched to each comment; a comment
		// with none passes null to the converter.
		Map<Comment, List<NotifyResource>> relatedComment = notifyResourceService
			.findByRelatedComment(issue);
		// The locale context, built from the current space and login user, is handed to the
		// converter for every comment.
		LocaleContext locale = LocaleUtil.createLocaleContext(getCurrentSpace(), getLoginUser(), true);
		CommentToJsonConverter converter = new CommentToJsonConverter(projectService, statusService,
			wikiService, locale);
		JsonArray<Json> json = array();
		for (Comment c : comments) {
			json.add(converter.convertComment(issue.getProject(), issue, c, relatedComment.get(c)));
		}
		return json;
	}

  private Json commentIdsJson() {
    // Unlike getCommentIds, participants here come from IssueParticipantService given all comment
    // ids, and assigners from the overload that reuses this single project-member query.
    List<Integer> commentIds = commentService.getCommentIds(issueId);
    List<ProjectUserDto> users = projectService.findProjectUser(issue.getProjectId());
    List<User> assigners = collectAssigners(users);
    List<User> participants = issueParticipantService.collectParticipants(users, issue, commentIds);
    // Party membership is filtered to the project members other than the login user; the map gives
    // each party its matching user ids.
    List<Integer> projectUserIds = getProjectUsersExceptOwn().stream().map(user -> user.getId()).collect(Collectors.toList());
    Map<Party, List<Integer>> parties = partyService.filterByUserIds(getCurrentSpaceId(), projectUserIds);
    return json(
            property("commentIds", array(commentIds)),
            property("assigners", convertUsers(assigners)),
            property("participants", convertUsers(participants)),
            property("parties", convertParties(parties))
    );
  }

  /**
   * 課題の担当者一覧を取得します。
   */
  private List<User> collectAssigners(List<ProjectUserDto> users) {
    // Same rules as the no-argument collectAssigners, but the project-member list comes from the
    // caller instead of a new query.
    List<User> assingers = new ArrayList<User>();

    if (issue.getAssignerId() != null && issue.getAssigner() != null
      && issue.getAssigner().getId() != null) {
      assingers.add(issue.getAssigner());
    }

    for (Comment c : issue.getComments()) {
      ChangelogProperty p = c.getChangelog().getProperty("assigner");
      if (p != null) {
        users.stream().filter(user -> user.getName().equals(p.getOriginalValue()))
                .findFirst().ifPresent(user -> {
          if (!containsUser(assingers, user.getId())) {
            assingers.add(user);
          }
        });
      }
    }

    return assingers;
  }

  /**
   * ログインユーザーを除くプロジェクトユーザーのリスト
   */
  public List<? extends User> getProjectUsersExceptOwn() {
    // Falls back to the current project when no issue has been loaded, so this getter also works
    // before verification.
    Integer projectId = issue != null ? issue.getProjectId() : getCurrentProjectId();
    // List.remove(Object) below drops the first element equal to the login user, as decided by
    // equals, and the changed list is returned.
    List<ProjectUserDto> users = projectService.findProjectUser(projectId);

    // ログインユーザーを除外
    users.remove(getLoginUser());

    return users;
  }


  /**
   * 組織をJSONに変換します。
   */
  private JsonArray<Json> convertParties(Map<Party, List<Integer>> map) {
    // A null map gives an empty array instead of failing.
    if (map == null)
      return array();
    // Each party becomes an object with id, name, member ids and keyword; a party mapped to null
    // gets an empty userIds array, and order follows the map's key set.
    List<Json> jsonList = map.keySet().stream().map(party -> json(
            property("id", party.getId()),
            property("name", party.getName()),
            property("userIds",
                    map.get(party) == null ? array() : array(map.get(party))),
            property("keyword", party.getKeyword())
    )).collect(Collectors.toList());
    return array(jsonList);
  }
}
