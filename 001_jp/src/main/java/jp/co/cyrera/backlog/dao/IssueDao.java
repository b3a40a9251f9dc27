package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.FindIssueCondition;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.User;

public interface IssueDao {

  public static final Class<?> BEAN = Issue.class;

  void insert(Issue issue);

  void delete(Issue issue);

  void update(Issue issue);

  static final String getIssue_ARGS = "id";

  Issue getIssue(Integer id);

  /**
   * 該当条件のIssue一覧を取得する
   *
   * @param dto
   *     FindIssueCondition
   * @return 該当Issue一覧, 該当するIssueが無い場合はsize()==0の空Listを返す。
   */
  static final String findByCondition_ARGS = "dto, projectIds";

  /**
   * The condition DTO and the project id array both bind by the names in ARGS.
   */
  List<Issue> findByCondition(FindIssueCondition dto, Integer[] projectIds);

  /**
   * 該当条件のIssue一覧を取得する
   *
   * @param dto
   *     FindIssueCondition
   * @return 該当Issue一覧, 該当するIssueが無い場合はsize()==0の空Listを返す。
   */
  static final String findByConditionAsId_ARGS = "dto, projectIds";

  List<Issue> findByConditionAsId(FindIssueCondition dto, Integer[] projectIds);

  /**
   * IDからIssueの一覧を取得する
   *
   * @param ids
   *     IDの一覧
   * @return 該当Issue一覧, 該当するIssueが無い場合はsize()==0の空Listを返す。
   */
  static final String findByIdsAsId_ARGS = "ids, projectIds";

  List<Issue> findByIdsAsId(Integer[] ids, Integer[] projectIds);

  /**
   * ARGS gives snake-case names project_id and key_id; the SQL binds by these, not the Java
   * parameter names.
   */
  static final String findIdByKey_ARGS = "project_id, key_id";

  public Issue findIdByKey(Integer projectId, Integer keyId);

  static final String findByProjectId_ARGS = "project_id";

  List<Issue> findByProjectId(Integer projectId);

  /**
   * 更新日時の新しい順にissueを提供する
   *
   * @param projectId
   *     対象プロジェクトのID
   * @param limit
   *     取得件数
   * @return 該当Issue一覧, 該当しないときはsize()==0の空Listを返す。
   */
  static final String findLastUpdatedByProjectId_QUERY =
      "issue.project_id = ? ORDER BY issue.updated DESC LIMIT ?";

  /**
   * limit is a primitive int, so a null limit cannot be passed.
   */
  public List<Issue> findLastUpdatedByProjectId(Integer projectId, int limit);

  /**
   * 作成日時の新しい順にissueを提供する
   *
   * @param projectId
   *     対象プロジェクトのID
   * @param limit
   *     取得件数
   * @return 該当Issue一覧, 該当しないときはsize()==0の空Listを返す。
   */
  static final String findLastCreatedByProjectId_QUERY =
      "issue.project_id = ? ORDER BY issue.created DESC LIMIT ?";

  public List<Issue> findLastCreatedByProjectId(Integer projectId, int limit);

  /**
   * 作成日時の新しい順にissueを提供する
   *
   * @param usingProjectIds
   *     ログインユーザに関連する、かつ利用可能なプロジェクトのIDリスト
   * @param limit
   *     取得件数
   * @return 該当Issue一覧, 該当しないときはsize()==0の空Listを返す。
   */
  static final String findLastCreatedByRelatedUserId_ARGS = "projectIds, limit";

  /**
   * Unlike the two queries above, this one binds by name, so names must match the bind comments.
   */
  static final String findLastCreatedByRelatedUserId_QUERY =
      "issue.project_id IN /*projectIds*/(1,2,3) ORDER BY issue.created DESC LIMIT /*limit*/";

  /**
   * The parameter is called usingProjectIds but binds as projectIds, because ARGS supplies the
   * name.
   */
  public List<Issue> findLastCreatedByRelatedUserId(Integer[] usingProjectIds, int limit);

  /**
   * 自分が担当で、担当者の期限日を超過しているものを取得する
   *
   * @param userId
   * @param projectIds
   * @param limitDate
   * @return 担当で、担当者の期限日を超過しているチケット数
   */
  static final String countLimitDateOverByAssignerUserId_ARGS = "userId, projectIds, limitDate";

  public int countLimitDateOverByAssignerUserId(Integer userId, Integer[] projectIds,
                                                java.util.Date limitDate);

  /**
   * 自分が作成していて、担当者の期限日を超過しているものを取得する
   *
   * @param userId
   * @param projectIds
   * @param limitDate
   * @return 作成していて、担当者の期限日を超過しているチケット数
   */
  static final String countLimitDateOverByCreatedUserId_ARGS = "userId, projectIds, limitDate";

  public int countLimitDateOverByCreatedUserId(Integer userId, Integer[] projectIds,
                                               java.util.Date limitDate);

  static final String countByComponentId_ARGS = "componentId";

  public int countByComponentId(Integer componentId);

  static final String countByIssueTypeId_ARGS = "issueTypeId";

  public int countByIssueTypeId(Integer issueTypeId);

  /**
   * get the last created issue of the project by the user id.
   *
   * @param projectId
   * @param userId
   * @return the last created issue
   */
  static final String getLatestIssueByCreatedUserId_ARGS = "projectId,userId";
  /**
   * Newest creation first with LIMIT 1 yields at most one issue for the user in the project.
   */
  static final String getLatestIssueByCreatedUserId_QUERY = "issue.project_id = /*projectId*/ "
                                                            + "AND issue.created_user_id = "
                                                            + "/*userId*/ ORDER BY issue.created "
                                                            + "desc LIMIT 1";

  Issue getLatestIssueByCreatedUserId(Integer projectId, Integer userId);

  /**
   * get the issues of the project linked with the designated shared file.
   *
   * @param projectId
   * @param sharedFileId
   * @return list of issues
   */
  static final String findBySharedFileId_ARGS = "projectId,sharedFileId";
  /**
   * The subquery finds issues through issue_shared_file_link, and the project filter leaves out
   * linked issues from other projects.
   */
  static final String findBySharedFileId_QUERY = "issue.project_id = /*projectId*/ AND issue.id "
                                                 + "IN ( SELECT issue_id FROM "
                                                 + "issue_shared_file_link WHERE SHARED_FILE_ID = "
                                                 + "/*sharedFileId*/ ) ORDER BY issue.created";

  List<Issue> findBySharedFileId(Integer projectId, Integer sharedFileId);

  /**
   * 担当である未完了チケット、または、作成者自分の未完了チケットを返す
   * <p/>
   *
   * @param userId
   * @param projectIds
   * @return 未完了チケット一覧
   */
  static final String findNotClosedByCreatedOrAssigned_ARGS = "userId, projectIds";

  /**
   * Issues either assigned to or created by userId; the Count and list methods below split these
   * two cases.
   */
  public List<Issue> findNotClosedByCreatedOrAssigned(Integer userId, Integer[] projectIds);

  static final String findNotClosedByCreatedCount_ARGS = "userId, projectIds";

  public int findNotClosedByCreatedCount(Integer userId, Integer[] projectIds);

  static final String findNotClosedByCreated_ARGS = "userId, projectIds";

  public List<Issue> findNotClosedByCreated(Integer userId, Integer[] projectIds);

  static final String findNotClosedByAssignedCount_ARGS = "userId, projectIds";

  public int findNotClosedByAssignedCount(Integer userId, Integer[] projectIds);

  static final String findNotClosedByAssigned_ARGS = "userId, projectIds";

  public List<Issue> findNotClosedByAssigned(Integer userId, Integer[] projectIds);

  /**
   * get the ID list of the issues that have same component.
   *
   * @param projectId
   * @param componentId
   * @return list of issue id
   */
  static final String findByComponentIdAsId_ARGS = "projectId,componentId";

  List<Issue> findByComponentIdAsId(Integer projectId, Integer componentId);

  /**
   * get the ID list of the issues that have same affectedVersion. should not used when the
   * affectedVersionId is 'None'.
   *
   * @param projectId
   * @param versionId
   * @return list of issue id
   */
  static final String findByVersionIdAsId_ARGS = "projectId,versionId";

  List<Issue> findByVersionIdAsId(Integer projectId, Integer versionId);

  static final String updateFirstComponent_ARGS = "ids";

  void updateFirstComponent(Integer[] ids);

  static final String updateFirstVersion_ARGS = "ids";

  void updateFirstVersion(Integer[] ids);

  /**
   * Binds the issue, the comment time and the commenting user's id in this order.
   */
  static final String updateTimestamp_ARGS = "issue, commented, commentedUserId";

  void updateTimestamp(Issue issue, java.util.Date commented, Integer commentedUserId);

  /**
   * 指定した課題情報のステータスを含んだリストを取得する
   * <p/>
   *
   * @param ids
   * @return 課題情報
   */
  static final String getIssuesWithStatus_ARGS = "ids";

  public List<Issue> getIssuesWithStatus(Integer[] ids);

  /**
   * 子チケット一覧の取得
   * <p/>
   *
   * @param parentIssueId
   *     親チケットID
   * @param statusId
   *     ステータス
   * @param limit
   *     最大取得数
   * @param offset
   *     オフセット件数
   * @return チケット一覧
   */
  static final String getChildIssueList_ARGS = "parentIssueId, statusId, limit, offset";

  /**
   * statusId is an array here but a single Integer in countChildIssues; limit and offset page the
   * result.
   */
  public List<Issue> getChildIssueList(Integer parentIssueId, Integer[] statusId, Integer limit,
                                       Integer offset);

  /**
   * 子チケット数の取得
   * <p/>
   *
   * @param parentIssueId
   *     親チケットID
   * @param statusId
   *     ステータス
   * @return チケット数
   */
  static final String countChildIssues_ARGS = "parentIssueId, statusId";

  public int countChildIssues(Integer parentIssueId, Integer statusId);

  /**
   * 親子チケットの取得
   * <p/>
   *
   * @param parentIssueIdList
   *     親チケットIDリスト
   * @param sort
   *     ソート順 (created , updated)
   * @param order
   *     表示順 (true 昇順 false 降順)
   * @param attributeSort
   *     属性ソートか否か
   * @param attributeSortField
   *     属性ソート項目
   * @return チケット一覧
   */
  static final String findByParentIssueId_ARGS =
      "parentIssueIdList, sort, order, attributeSort, attributeSortField";

  public List<Issue> findByParentIssueId(List<Integer> parentIssueIdList, String sort,
                                         Boolean order, boolean attributeSort,
                                         String attributeSortField);

  /**
   * The five names bind in parameter order; keep ARGS and the method signature aligned.
   */
  static final String findByParentChild_ARGS =
      "projectId, parentChildIssue, maxId, count, queryResultId";

  public List<Issue> findByParentChild(Integer projectId, Integer parentChildIssue, Integer maxId,
                                       Integer count, Integer[] queryResultId);

  static final String findLonelyIssue_ARGS = "projectId, maxId, count, queryResultId";

  public List<Issue> findLonelyIssue(Integer projectId, Integer maxId, Integer count,
                                     Integer[] queryResultId);

  /**
   * 親チケットを解除する
   * <p/>
   *
   * @param ids
   *     チケットIDリスト
   * @return 更新数
   */
  static final String updateParentIssueId_ARGS = "ids";

  public int updateParentIssueId(Integer[] ids);

  static final String findByIds_ARGS = "ids";

  public List<Issue> findByIds(Integer[] ids);

  /**
   * delete issues by project
   *
   * @param projectId
   *     projectId
   * @param limit
   *     max count
   * @return カウント数
   */
  static final String deleteByProjectIdWithLimit_ARGS = "projectId, limit";

  /**
   * limit caps how many rows one call deletes; the returned count says how many went.
   */
  public int deleteByProjectIdWithLimit(Integer projectId, int limit);

  /**
   * 指定した課題情報のステータス、プロジェクト情報を含んだリストを取得する
   * <p/>
   *
   * @param ids
   * @return 課題情報
   */
  static final String getIssuesWithProject_ARGS = "ids";

  public List<Issue> getIssuesWithProject(Integer[] ids);

  /**
   * get 来週開始日のチケット
   * <p/>
   *
   * @param projectIds
   * @param assigner
   * @param today
   * @return 来週開始日のチケット
   */
  static final String getNextWeekIssuesOfAssigner_ARGS = "projectIds, assigner, today";

  /**
   * Binds a whole User as assigner, unlike the assignerId Integer in
   * countLastWeekClosedIssuesOfAssigner.
   */
  public List<Issue> getNextWeekIssuesOfAssigner(Integer[] projectIds, User assigner,
                                                 java.util.Date today);

  /**
   * 指定したユーザが担当し、指定した日付で完了したチケット数を返す
   * <p/>
   *
   * @param projectIds
   * @param assignerId
   * @param endDate
   * @return 完了チケット数
   */
  static final String countLastWeekClosedIssuesOfAssigner_ARGS = "projectIds, assignerId, endDate";

  public int countLastWeekClosedIssuesOfAssigner(Integer[] projectIds, Integer assignerId,
                                                 java.util.Date endDate);

  /**
   * The bind name user_id matches the Java parameter name here.
   */
  static final String findNotClosedWatchIssuesCountByUserId_ARGS = "user_id";

  public int findNotClosedWatchIssuesCountByUserId(Integer user_id);

  static final String findNotClosedWatchIssuesByUserId_ARGS = "user_id";

  public List<Issue> findNotClosedWatchIssuesByUserId(Integer user_id);

}
