/*
 * Allows issue mail when the mail flag of the user's Mail settings is on and the issue flag is set
 * in the project mail settings. It falls back to the common settings when the project ones are
 * absent.
 */
package jp.co.cyrera.backlog.mail.impl;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;

/**
 * @see ProjectMailSendCondition
 *
 */
public class AllowUserOfMailCondition implements ProjectMailSendCondition {
    @Override
    public boolean passesCondition(final User user) {
        final Mail mail = user.getMail();
        return mail.getMail();
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser) {
        if (!passesCondition((User) projectUser)) return false;
        if (projectUser.isProjectMailNull()) {
            return projectUser.getMail().getIssue();
        } else {
            return projectUser.getProjectMail().getIssue();
        }
    }
}
