package jp.co.cyrera.backlog.dao;

import java.util.List;

import jp.co.cyrera.backlog.entity.PullRequestAttachment;

public interface PullRequestAttachmentDao {

    public static final Class<?> BEAN = PullRequestAttachment.class;

    public static final String find_ARGS = "id";

    public static final String find_QUERY = "pull_request_attachment.ID = /*id*/";

    public static final String getAttachmentByPullRequestId_ARGS = "pullRequestId";

    public static final String getAttachmentByPullRequestId_QUERY = "pull_request_attachment.PULL_REQUEST_ID = /*pullRequestId*/";

    public static final String getDiskUsageOfGitRepository_ARGS = "repositoryId";

    public static final String getAttachmentByPullRequestIdAndName_ARGS = "pullRequestId, name";

    /**
     * Both conditions must hold, so a name only matches attachments of the given pull request.
     */
    public static final String getAttachmentByPullRequestIdAndName_QUERY = "pull_request_attachment.PULL_REQUEST_ID = /*pullRequestId*/ AND pull_request_attachment.NAME = /*name*/";

    void insert(PullRequestAttachment bean);

    void update(PullRequestAttachment bean);

    void delete(PullRequestAttachment bean);

    PullRequestAttachment find(Integer id);

    List<PullRequestAttachment> getAttachmentByPullRequestId(Integer pullRequestId);

    long getDiskUsageOfGitRepository(Integer repositoryId);

    /**
     * Returns a list, so every attachment with that name on the pull request comes back, not just
     * one row.
     */
    List<PullRequestAttachment> getAttachmentByPullRequestIdAndName(Integer pullRequestId, String name);
}
