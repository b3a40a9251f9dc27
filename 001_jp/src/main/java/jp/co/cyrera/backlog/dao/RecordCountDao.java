/*
 * Returns integer counts scoped to a space, project, issue or pull request. Only three methods
 * declare _ARGS, and getAttributeCount reads its SQL from an external file because its _SQL_FILE
 * is null.
 */
package jp.co.cyrera.backlog.dao;

import java.sql.Timestamp;

import jp.co.cyrera.backlog.entity.Issue;

public interface RecordCountDao {

    public static final Class<?> BEAN = Issue.class;

    /**
     * Three values bind by name: the user, the issue and a from timestamp that bounds which
     * comments are counted.
     */
    public static final String getUnreadCommentCount_ARGS = "userId,issueId,from";

    public static final String getAttributeCount_ARGS = "projectId";

    public static final String getAttributeCount_SQL_FILE = null;

    public static final String getPullRequestAttachmentNumCount_ARGS = "pullRequestId";

    int getProjectCount(Integer spaceId);

    int getUserCount(Integer spaceId);

    int getComponentCount(Integer projectId);

    int getVersionCount(Integer projectId);

    int getIssueCount(Integer projectId);

    int getIssueCountBySpaceId(Integer spaceId);

    int getCommentCount(Integer projectId);

    /**
     * The Timestamp binds as "from", next to userId and issueId.
     */
    int getUnreadCommentCount(Integer userId, Integer issueId, Timestamp from);

    int getAttachmentCount(Integer spaceId);

    int getAttachmentNumCount(Integer issueId);

    int getIssueTypeCount(Integer projectId);

    int getWikiAttachmentNumCount(Integer projectId);

    int getAttributeCount(Integer projectId);

    int getAttributeCountBySpaceId(Integer spaceId);

    int getPullRequestAttachmentNumCount(Integer pullRequestId);
}
