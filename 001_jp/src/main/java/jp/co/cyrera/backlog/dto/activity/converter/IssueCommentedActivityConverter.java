/*
 * Builds the same content as the issue-update parent from a comment. The two-argument parent
 * constructor leaves diff null, so no diff member is written, and the activity is reported as
 * ISSUE_COMMENTED.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.service.StatusService;

public class IssueCommentedActivityConverter extends IssueUpdatedActivityConverter {

    private static final long serialVersionUID = -5937718023356596863L;

    public IssueCommentedActivityConverter(Comment resource, StatusService statusService) {
        super(resource, statusService);
    }

    @Override
    public ActivityType getType() {
        return ActivityType.ISSUE_COMMENTED;
    }

}
