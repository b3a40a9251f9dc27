package jp.co.cyrera.backlog.dao;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.dto.GanttItem;

/**
 * Rows map onto the GanttItem DTO, and every method here only reads.
 */
public interface GanttItemDao {

  static final Class<?> BEAN = GanttItem.class;

  /**
   * 見積日時・期限日の両方が登録されているチケット一覧の取得
   *
   * @param projectId
   *     プロジェクトID
   * @param startDate
   *     取得日時(開始)
   * @param endDate
   *     取得日時(終了)
   * @return チケット一覧
   */
  static final String find_ARGS =
      "projectId, startDate, endDate, startDateCompleted, endDateCompleted";

  List<GanttItem> find(Integer projectId, java.util.Date startDate, java.util.Date endDate,
                       java.sql.Timestamp startDateCompleted, java.sql.Timestamp endDateCompleted);

  /**
   * 見積日時・期限日の両方が登録されているチケット一覧の取得
   *
   * @param userId
   *     ユーザーID
   * @param projectIds
   *     プロジェクトID
   * @param startDate
   *     取得日時(開始)
   * @param endDate
   *     取得日時(終了)
   * @return チケット一覧
   */
  static final String findByUserId_ARGS =
      "userId, projectIds, startDate, endDate, startDateCompleted, endDateCompleted";

  List<GanttItem> findByUserId(Integer userId, Integer[] projectIds, java.util.Date startDate,
                               java.util.Date endDate, java.sql.Timestamp startDateCompleted,
                               java.sql.Timestamp endDateCompleted);

  /**
   * Idを指定してチケットの取得
   *
   * @param ids
   *     IDリスト
   * @return チケットリスト
   */
  static final String findByIds_ARGS = "ids";

  public List<GanttItem> findByIds(List<Integer> ids);

  /**
   * 親チケットを除外した「完了」状態でないチケットを取得
   *
   * @param projectIds
   * @return 「完了」状態でないチケットリスト
   */
  static final String getNotClosedIssues_ARGS = "projectIds";

  public List<GanttItem> getNotClosedIssues(Integer[] projectIds);

  /**
   * 親チケットを除外した完了状態でないチケットを取得
   *
   * @param projectIds
   * @param assigneeId
   * @return 「完了」状態でないチケットリスト
   */
  static final String getNotClosedIssuesByAssigneeAndAccessUser_ARGS = "projectIds, assigneeId";

  public List<GanttItem> getNotClosedIssuesByAssigneeAndAccessUser(Integer[] projectIds,
                                                                   Integer assigneeId);

}
