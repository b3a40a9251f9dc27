/*
 * Stores comments and reads them by issue, by project or by id array, plus counts per issue. Most
 * methods name their parameters through _ARGS. findLastUpdatedByProjectId instead gives a full
 * WHERE clause with positional markers.
 */
package jp.co.cyrera.backlog.dao;

import java.util.Date;
import java.util.List;

import jp.co.cyrera.backlog.entity.Comment;

public interface CommentDao {

    final Class<?> BEAN = Comment.class;
    final String getCommentByIssueId_ARGS = "issue_id";
    /**
     * Six names in signature order: the issue, the starting comment id and created time, whether
     * the starting comment is included, the row limit, and the newer flag.
     */
    final String getCommentByIssueIdAndCreatedTime_ARGS = "issueId, fromId, fromCreatedTime, includeOrigin, limit, newer";
    final String getLatestCommentByIssueId_ARGS = "issueId, hasContent, recentReadTime, limit";
    final String getCommentHasContentByIssueId_ARGS = "issue_id";
    final String getComment_ARGS = "id";
    /**
     * The two ? markers match projectId and limit in that order. The query returns the project's
     * comments most recently updated first, at most limit rows.
     */
    final String findLastUpdatedByProjectId_QUERY = "comment.project_id= ? ORDER BY comment.updated DESC LIMIT ?";
    final String findLastUpdatedByRelatedUserIdAsId_ARGS = "projectIds,limit";

    final String findByIds_ARGS = "ids";
    final String maxCountByIssueIds_ARGS = "issue_ids";
    final String countCommentByIssueId_ARGS = "issueId";
    final String countCommentHasContentByIssueId_ARGS = "issueId";
    final String getCommentAsIdByIssueId_ARGS = "issue_id";

    public void insert(Comment comment);

    public void delete(Comment comment);

    public void update(Comment comment);

    public List<Comment> getCommentByIssueId(Integer issueId);

    public List<Comment> getCommentByIssueIdAndCreatedTime(Integer issueId, Integer fromId, Date fromCreatedTime,
            boolean includeOrigin, int limit, boolean newer);

    public List<Comment> getLatestCommentByIssueId(Integer issueId, boolean hasContent, String recentReadTime, int limit);

    public List<Comment> getCommentHasContentByIssueId(Integer issueId);

    public Comment getComment(Integer id);

    public List<Comment> findLastUpdatedByProjectId(Integer projectId, int limit);

    public List<Comment> findLastUpdatedByRelatedUserIdAsId(Integer[] projectIds, int limit);

    public List<Comment> findByIds(Integer[] ids);

    public int maxCountByIssueIds(Integer[] issueIds);

    public int countCommentByIssueId(Integer issueId);

    public int countCommentHasContentByIssueId(Integer issueId);

    public List<Comment> getCommentAsIdByIssueId(Integer issueId);
}
