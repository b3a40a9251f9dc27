/*
 * Decides whether a user named in a list of added user ids receives comment mail. Membership in
 * the list is required first. Then the user's project mail settings, or the common mail settings
 * when there are none, must have notification on and must not have both issue and comment mail on.
 */
package jp.co.cyrera.backlog.mail.impl;

import java.util.Arrays;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.ProjectMail;
import jp.co.cyrera.backlog.mail.IssueMailSendCondition;

public class AllowUserOfCommentAddNotifyCondition implements IssueMailSendCondition {

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser, final Issue issue) {
        // Without an id list, no user passes.
        return false;
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser, final Issue issue, final Integer[] addedUserIds) {
        final int userId = projectUser.getId();
        // addedUserIds must not be null, since Arrays.asList rejects a null array with a
        // NullPointerException.
        if (!Arrays.asList(addedUserIds).contains(userId)) {
            return false;
        }

        // Project settings, when the user has them, decide alone; the common Mail settings apply
        // only otherwise.
        if (!projectUser.isProjectMailNull()) {
            return passesProjectSetting(projectUser);
        }

        return passesCommonSetting(projectUser);
    }

    private boolean passesProjectSetting(final ProjectUserDto projectUser) {
        final ProjectMail setting = projectUser.getProjectMail();
        if (setting == null) {
            return false;
        }
        // A user with both issue and comment mail on is refused here, even when notification is
        // on.
        if (setting.getIssue() && setting.getComment()) {
            return false;
        }
        return setting.getNotified();
    }

    private boolean passesCommonSetting(final ProjectUserDto projectUser) {
        final Mail setting = projectUser.getMail();
        if (setting.getIssue() && setting.getComment()) {
            return false;
        }
        return setting.getNotified();
    }
}
