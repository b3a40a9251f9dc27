/*
 * Declares storage operations for pull request attachments: lookup by id or by pull request id and
 * name, batch insert with upload validation, update, and deletion that also takes the space, pull
 * request and acting user.
 */
package jp.co.cyrera.backlog.service;

import java.util.List;

import jp.co.cyrera.backlog.entity.PullRequest;
import jp.co.cyrera.backlog.entity.PullRequestAttachment;
import jp.co.cyrera.backlog.entity.Space;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.support.upload.UploadValidationException;

public interface PullRequestAttachmentService {

    PullRequestAttachment getById(Integer id);

    /**
     * The whole list is inserted in one call, and the method may throw the checked
     * UploadValidationException.
     */
    void insert(List<PullRequestAttachment> attachmentList, Space space, PullRequest pullRequest) throws UploadValidationException;

    void update(PullRequestAttachment attachment);

    /**
     * Deletion needs the space, the pull request and the acting user in addition to the attachment
     * itself.
     */
    void delete(PullRequestAttachment attachment, Space space, PullRequest pullRequest, User user);

    PullRequestAttachment findByPullRequestIdAndName(Integer pullRequestId, String name);
}
