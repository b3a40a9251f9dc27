/*
 * Allows wiki mail when the mail flag of the user's Mail settings is on and the wiki flag is set
 * in the project mail settings, or else in the common mail settings.
 */
package jp.co.cyrera.backlog.mail.impl;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;

public class AllowUserOfWikiCondition implements ProjectMailSendCondition {
    public boolean passesCondition(final User user) {
        return user.getMail().getMail();
    }

    public boolean passesCondition(final ProjectUserDto projectUser) {
        if (!passesCondition((User) projectUser)) return false;
        if (projectUser.isProjectMailNull()) {
            return projectUser.getMail().getWiki();
        } else {
            return projectUser.getProjectMail().getWiki();
        }
    }
}
