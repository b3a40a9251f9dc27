/*
 * Decides whether pull-request mail goes to a project user, either from settings alone or also
 * from a list of user ids.
 */
package jp.co.cyrera.backlog.mail;

import jp.co.cyrera.backlog.dto.ProjectUserDto;

public interface PullRequestMailSendCondition {
    /**
     * allowigUserIdsの条件なしのテンプレメソッド
     * @param projectUser
     */
    public boolean passesCondition(ProjectUserDto projectUser);

    /**
     * allowigUserIdsの条件付きのテンプレメソッド
     * @param projectUser
     * @param allowigUserIds
     */
    public boolean passesCondition(ProjectUserDto projectUser, Integer[] allowigUserIds);
}
