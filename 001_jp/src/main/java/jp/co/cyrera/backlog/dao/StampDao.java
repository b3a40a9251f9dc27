/*
 * Persists stamps and lists the stamps available to a project.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.Stamp;

public interface StampDao {

    public static final Class<?> BEAN = Stamp.class;

    public static final String getStampById_ARGS = "id";

    public static final String getStampById_QUERY = "stamp.ID = /*id*/";

    public static final String getStampByProjectId_ARGS = "projectId";

    /**
     * Stamps whose PROJECT_ID is NULL are returned for every project, along with the stamps that
     * belong to the given project.
     */
    public static final String getStampByProjectId_QUERY = "stamp.PROJECT_ID is NULL or stamp.PROJECT_ID = /*projectId*/";

    void insert(Stamp bean);

    void update(Stamp bean);

    void delete(Stamp bean);

    Stamp getStampById(Integer id);

    List<Stamp> getStampByProjectId(Integer projectId);

}
