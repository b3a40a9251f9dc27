/*
 * Declares storage for saved IssueFilterCondition rows: writes, lookup by id, lists for a user or
 * for a user within a project, and deletes by id or by user and project.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.IssueFilterCondition;

public interface IssueFilterConditionDao {

  public static final Class<?> BEAN = IssueFilterCondition.class;

  void insert(IssueFilterCondition issueFilterCondition);

  void delete(IssueFilterCondition issueFilterCondition);

  void update(IssueFilterCondition issueFilterCondition);

  static final String get_ARGS = "id";

  public IssueFilterCondition get(Integer id);

  static final String findByUserId_ARGS = "user_id";

  /**
   * Holds only the ordering: rows group by project and sort by name within each project.
   */
  static final String findByUserId_QUERY = "ORDER BY project_id, name";

  public List<IssueFilterCondition> findByUserId(Integer userId);

  static final String findByUserIdOrderByUpdated_ARGS = "user_id";

  /**
   * Newest update first, so the most recently edited filter heads the list.
   */
  static final String findByUserIdOrderByUpdated_QUERY = "ORDER BY updated desc";

  public List<IssueFilterCondition> findByUserIdOrderByUpdated(Integer userId);

  /**
   * Both user_id and project_id are bound, and the matching filters sort by name alone.
   */
  static final String findByProjectId_ARGS = "user_id, project_id";

  static final String findByProjectId_QUERY = "ORDER BY name";

  public List<IssueFilterCondition> findByProjectId(Integer userId, Integer projectId);

  static final String deleteById_ARGS = "id";

  static final String deleteById_SQL_FILE = null;

  public void deleteById(Integer id);

  static final String deleteByUserProjectId_ARGS = "user_id, project_id";

  /**
   * Removes the filters for one user in one project, using the same pair of names as
   * findByProjectId.
   */
  static final String deleteByUserProjectId_SQL_FILE = null;

  public void deleteByUserProjectId(Integer userId, Integer projectId);

}
