/*
 * Persists repository revisions and finds them by id, by exact revision string, by LIKE pattern,
 * by a list of revision strings, or as the latest rows. Every clause except the one for get is
 * scoped by repository_id. The quoted literal after each bind comment is a test value that the
 * argument replaces.
 */
package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.Revision;

public interface RevisionDao {

    public static final Class<?> BEAN = Revision.class;

    public static final String get_ARGS = "id";

    public static final String get_QUERY = "revision.ID = /*id*/";

    public static final String getLatestUpdated_ARGS = "repositoryId";

    /**
     * Sorts by created, unlike getLatestRevision which sorts by committed_on; both take LIMIT 1
     * and so return only the single newest row by their column.
     */
    public static final String getLatestUpdated_QUERY = "repository_id=/*repositoryId*/1 ORDER BY created DESC LIMIT 1";

    public static final String getRevision_ARGS = "repositoryId,revision";

    public static final String getRevision_QUERY = "repository_id=/*repositoryId*/1 AND revision=/*revision*/'5c24001beb89cebf792935cbb0bb2c1f1ffed5fd'";

    public static final String findRevisionLike_ARGS = "repositoryId,revision";

    /**
     * The argument binds as given, so any % wildcard must be part of the passed string; the quoted
     * pattern is only a test value.
     */
    public static final String findRevisionLike_QUERY = "repository_id=/*repositoryId*/1 AND revision LIKE /*revision*/'%5c24001beb89cebf792935cbb0bb2c1f1ffed5fd'";

    public static final String findRevisions_ARGS = "repositoryId,revisions";

    /**
     * The revisions list fills the IN clause, and matches come back newest committed first.
     */
    public static final String findRevisions_QUERY = "repository_id=/*repositoryId*/1 AND revision IN /*revisions*/('5c24001beb89cebf792935cbb0bb2c1f1ffed5fd','a50962ba2f5089ad6ae18f9d541046978e9774de') ORDER BY committed_on DESC";

    public static final String getLatestRevision_ARGS = "repositoryId";

    public static final String getLatestRevision_QUERY = "repository_id=/*repositoryId*/1 ORDER BY committed_on DESC LIMIT 1";

    public static final String getLatestRevisions_ARGS = "repositoryId, num";

    /**
     * LIMIT binds num and 10 is a test value; for example, num 5 returns at most five rows, newest
     * committed first.
     */
    public static final String getLatestRevisions_QUERY = "repository_id=/*repositoryId*/1 ORDER BY committed_on DESC LIMIT /*num*/10";

    void insert(Revision revision);

    void delete(Revision revision);

    void update(Revision revision);

    PullRequest find(Integer id);

    Revision get(Integer id);

    Revision getLatestUpdated(Integer repositoryId);

    Revision getRevision(Integer repositoryId, String revision);

    List<Revision> findRevisionLike(Integer repositoryId, String revision);

    List<Revision> findRevisions(Integer repositoryId, List<String> revisions);

    Revision getLatestRevision(Integer repositoryId);

    List<Revision> getLatestRevisions(Integer repositoryId, int num);
}
