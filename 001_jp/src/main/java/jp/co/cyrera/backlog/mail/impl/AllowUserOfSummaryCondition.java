/*
 * Allows summary mail when the mail flag of the user's Mail settings is on and the summary flag is
 * set in the project mail settings, or in the common ones when the user has no project settings.
 */
package jp.co.cyrera.backlog.mail.impl;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;

public class AllowUserOfSummaryCondition implements ProjectMailSendCondition {
    @Override
    public boolean passesCondition(final User user) {
        return user.getMail().getMail();
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser) {
        if (!passesCondition((User) projectUser)) {
            return false;
        }

        if (projectUser.isProjectMailNull()) {
            return projectUser.getMail().getSummary();
        }
        return projectUser.getProjectMail().getSummary();
    }
}
