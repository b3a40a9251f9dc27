/*
 * Declares writes for Git rows and reads by project: one row for a single project ID, or all rows
 * for several project IDs.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Git;

public interface GitDao {

  static final Class<?> BEAN = Git.class;

  void insert(Git git);

  void delete(Git git);

  void update(Git git);

  static final String getByProjectId_ARGS = "projectId";

  static final String getByProjectId_QUERY = "project_id=/*projectId*/1";

  public Git getByProjectId(Integer projectId);

  static final String findByProjectIds_ARGS = "projectIds";

  /**
   * Sorting by id gives a fixed order however the IDs are arranged in the array.
   */
  static final String findByProjectIds_QUERY = "project_id IN /*projectIds*/(1,2,3) order by id";

  List<Git> findByProjectIds(Integer[] projectIds);

}
