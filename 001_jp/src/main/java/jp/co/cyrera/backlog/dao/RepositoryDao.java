/*
 * Persists repositories per project and repository type, with lookups by one project, by several
 * projects or by name, plus a bulk delete and a display-order update. Every lookup filters on
 * type, so each type keeps its own ordered list within a project.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Repository;

public interface RepositoryDao {

    public static final Class<?> BEAN = Repository.class;

    public static final String getRepository_ARGS = "id";

    public static final String findByProjectId_ARGS = "projectId,type";

    /**
     * Ties on DISPLAY_ORDER fall back to ID, giving a fixed order; the 1 values are test literals.
     */
    public static final String findByProjectId_QUERY = "project_id=/*projectId*/1 and type = /*type*/1 ORDER BY DISPLAY_ORDER,ID";

    public static final String findByProjectIds_ARGS = "projectIds,type";

    /**
     * The clause refers to the project table's DISABLED column and keeps only rows where it is 0;
     * the projectIds array fills the IN list.
     */
    public static final String findByProjectIds_QUERY = "project_id IN /*projectIds*/(1,2) and type = /*type*/1 and project.DISABLED=0 ORDER BY DISPLAY_ORDER,ID";

    public static final String getByName_ARGS = "projectId,type,name";

    /**
     * Name matching is scoped to project and type, so the same name can appear under another type.
     */
    public static final String getByName_QUERY = "project_id=/*projectId*/1 and type = /*type*/1 and repository.name = /*name*/'app'";

    public static final String deleteByProjectId_ARGS = "projectId,type";

    public static final String deleteByProjectId_SQL_FILE = null;

    public static final String updateDisplayOrder_ARGS = "id,projectId,displayOrder";

    public static final String updateDisplayOrder_SQL_FILE = null;

    void insert(Repository b);

    void delete(Repository b);

    void update(Repository b);

    Repository getRepository(int id);

    List<Repository> findByProjectId(Integer projectId, Integer type);

    List<Repository> findByProjectIds(Integer[] projectIds, Integer type);

    Repository getByName(Integer projectId, Integer type, String name);

    void deleteByProjectId(Integer projectId, Integer type);

    /**
     * Returns the update's int result; id, projectId and displayOrder bind in that order.
     */
    int updateDisplayOrder(Integer id, Integer projectId, Integer displayOrder);
}
