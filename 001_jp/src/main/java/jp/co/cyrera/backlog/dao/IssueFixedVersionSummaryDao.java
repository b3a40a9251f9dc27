/*
 * Declares inserts of IssueFixedVersionSummary rows, deletes scoped by project and status, and a
 * read of the newest row for a project and version.
 */
package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.IssueFixedVersionSummary;

public interface IssueFixedVersionSummaryDao {

  static final Class<?> BEAN = IssueFixedVersionSummary.class;

  void insert(IssueFixedVersionSummary issueFixedVersionSummary);

  /**
   * 未来のものを削除する
   * <p/>
   *
   * @param projectId
   *     プロジェクトID
   * @param versionId
   *     バージョンID
   * @param statusId
   *     状態ID
   */
  static final String deleteFirst_ARGS = "projectId,versionId,statusId";

  void deleteFirst(Integer projectId, Integer versionId, Integer statusId);

  /**
   * 未来のものを削除する(バージョンがnullの場合)
   * <p/>
   *
   * @param projectId
   *     プロジェクトID
   * @param statusId
   *     状態ID
   */
  static final String deleteFirstInVersionIdIsNull_ARGS = "projectId,statusId";

  /**
   * A separate method is needed because comparing a null versionId with = matches no rows in SQL,
   * so the null case needs its own condition.
   */
  void deleteFirstInVersionIdIsNull(Integer projectId, Integer statusId);

  static final String getLatest_ARGS = "projectid,versionId";

  /**
   * ORDER BY id DESC LIMIT 1 yields only the row with the highest id, or nothing when none match.
   */
  static final String getLatest_QUERY =
      "project_id = /*projectId*/ AND version_id = /*versionId*/ ORDER BY id DESC LIMIT 1";

  IssueFixedVersionSummary getLatest(Integer projectId, Integer versionId);

}
