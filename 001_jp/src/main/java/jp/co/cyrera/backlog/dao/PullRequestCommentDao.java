/*
 * Persists pull-request comments and fetches either one comment by id or a set of a pull request's
 * comments.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.Timestamp;
import java.util.List;

import jp.co.cyrera.backlog.entity.PullRequestComment;

public interface PullRequestCommentDao {

    public static final Class<?> BEAN = PullRequestComment.class;

    public static final String get_ARGS = "id";

    /**
     * All four arguments bind by these names, including the newer flag, so the statement's own SQL
     * decides how from, limit and newer shape the result.
     */
    public static final String getComments_ARGS = "pullRequestId, from, limit, newer";

    void insert(PullRequestComment bean);

    void delete(PullRequestComment bean);

    void update(PullRequestComment bean);

    PullRequestComment get(Integer id);

    List<PullRequestComment> getComments(Integer pullRequestId, Timestamp from, Integer limit, boolean newer);
}
