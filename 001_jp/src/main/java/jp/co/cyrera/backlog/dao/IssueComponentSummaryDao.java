package jp.co.cyrera.backlog.dao;

import jp.co.cyrera.backlog.entity.IssueComponentSummary;

public interface IssueComponentSummaryDao {

  static final Class<?> BEAN = IssueComponentSummary.class;

  void insert(IssueComponentSummary issueComponentSummary);

  /**
   * 未来のものを削除する
   * <p/>
   *
   * @param projectId
   *     プロジェクトID
   * @param componentId
   *     コンポーネントID
   * @param statusId
   *     状態ID
   */
  static final String deleteFirst_ARGS = "projectId,componentId,statusId";

  /**
   * For a set component id; use deleteFirstInComponentIdIsNull when the component id is null.
   */
  void deleteFirst(Integer projectId,
                   Integer componentId,
                   Integer statusId);

  /**
   * <p/>
   * 未来のものを削除する (component idがnullの場合)
   * <p/>
   *
   * @param projectId
   *     プロジェクトID
   * @param statusId
   *     状態ID
   */
  static final String deleteFirstInComponentIdIsNull_ARGS = "projectId,statusId";

  void deleteFirstInComponentIdIsNull(Integer projectId,
                                      Integer statusId);

}
