/*
 * Logs a comment that changes issue notifications, reusing the issue-update content with no diff.
 * Only getType differs: it reports ISSUE_NOTIFY_ADD instead of the update type.
 */
package jp.co.cyrera.backlog.dto.activity.converter;

import jp.co.cyrera.backlog.dto.activity.ActivityType;
import jp.co.cyrera.backlog.entity.Comment;
import jp.co.cyrera.backlog.service.StatusService;

/**
 * <p>課題の通知設定のログ</p>
 */
public class IssueCommentedNotifyActivityConverter extends IssueUpdatedActivityConverter {
	private static final long serialVersionUID = 8343107441522306261L;

	public IssueCommentedNotifyActivityConverter(Comment resource, StatusService statusService) {
        super(resource, statusService);
    }

    @Override
    public ActivityType getType() {
        return ActivityType.ISSUE_NOTIFY_ADD;
    }
}
