/*
 * Persists change records attached to revisions and lists those that belong to one revision id.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.RevisionChange;

public interface RevisionChangeDao {

    public static final Class<?> BEAN = RevisionChange.class;

    /**
     * The single revisionId argument is the only filter applied by findByRevisionId.
     */
    public static final String findByRevisionId_ARGS = "revisionId";

    void insert(RevisionChange revisionChange);

    void delete(RevisionChange revisionChange);

    void update(RevisionChange revisionChange);

    List<RevisionChange> findByRevisionId(Integer revisionId);
}
