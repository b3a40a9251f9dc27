/*
 * Decides whether pull-request mail goes to a project user. An id in the notified list with
 * notification on passes at once; otherwise the injected ProjectMailSendCondition decides alone.
 */
package jp.co.cyrera.backlog.mail.impl;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;
import jp.co.cyrera.backlog.mail.PullRequestMailSendCondition;

import org.apache.commons.lang.ArrayUtils;

/**
 * プルリクエスト通知対象ユーザーである場合に、メール送信OKとするクラスです。
 *
 */
public class AllowUserOfPullRequestCondition implements PullRequestMailSendCondition {

    /**
     * Must be set before any check, since both paths call it.
     */
    private ProjectMailSendCondition projectMailSendCondition;

    public void setProjectMailSendCondition(final ProjectMailSendCondition projectMailSendCondition) {
        this.projectMailSendCondition = projectMailSendCondition;
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser) {
        // With no id list, the forced path is skipped and only the injected condition decides.
        return passesCondition(projectUser, null);
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser, final Integer[] notifiedUserIds) {
        if (passesNotifiedForceCondition(projectUser, notifiedUserIds)) return true;
        return projectMailSendCondition.passesCondition(projectUser);
    }

    private boolean passesNotifiedForceCondition(final ProjectUserDto projectUser, final Integer[] notifiedUserIds) {
        // Even the forced path first needs the injected condition to accept the plain user,
        // through the User overload chosen by the cast.
        if (!projectMailSendCondition.passesCondition((User) projectUser)) return false;
        if (ArrayUtils.isEmpty(notifiedUserIds)) return false;
        final boolean notified;
        if (projectUser.isProjectMailNull()) {
            notified = projectUser.getMail().getNotified();
        } else {
            notified = projectUser.getProjectMail().getNotified();
        }
        if (notified) {
            final Integer userId = projectUser.getId();
            if (notifiedUserIds != null) {
                // Example: user 4 with notification on and ids {4, 9} gives true.
                return ArrayUtils.contains(notifiedUserIds, userId);
            }
        }
        return false;
    }
}
