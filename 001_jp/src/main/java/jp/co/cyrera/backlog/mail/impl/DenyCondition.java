/*
 * Condition that refuses any user and any project user without reading their settings; no call
 * ever returns true.
 */
package jp.co.cyrera.backlog.mail.impl;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.User;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;

public class DenyCondition implements ProjectMailSendCondition {

    @Override
    public boolean passesCondition(final User user) {
        return false;
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUserDto) {
        return false;
    }

}
