/*
 * Allows comment mail when the mail flag of the user's Mail settings is on and both issue and
 * comment mail are on, in the project settings or else in the common ones.
 */
package jp.co.cyrera.backlog.mail.impl;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.ProjectMail;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;

public class AllowUserOfCommentCondition implements ProjectMailSendCondition {
    @Override
    public boolean passesCondition(final User user) {
        final Mail mail = user.getMail();
        return mail.getMail();
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser) {
        // The cast selects the User overload, so the mail flag is checked before any project
        // setting.
        if (!passesCondition((User) projectUser)) {
            return false;
        }

        if (projectUser.isProjectMailNull()) {
            final Mail mail = projectUser.getMail();
            return mail.getIssue() && mail.getComment();
        } else {
            final ProjectMail projectMail = projectUser.getProjectMail();
            return projectMail.getIssue() && projectMail.getComment();
        }
    }
}
