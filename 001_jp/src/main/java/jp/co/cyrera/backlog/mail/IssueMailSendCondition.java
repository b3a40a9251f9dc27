package jp.co.cyrera.backlog.mail;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Issue;

/**
 * Decides whether a project user gets mail about an issue; the second form also takes
 * allowigUserIds, whose use each implementation decides.
 */
public interface IssueMailSendCondition {

    /**
     * allowigUserIdsの条件なしのテンプレメソッド
     * @param projectUser
     * @param issue
     */
    public boolean passesCondition(ProjectUserDto projectUser, Issue issue);

    /**
     * allowigUserIdsの条件付きのテンプレメソッド
     * @param projectUser
     * @param issue
     * @param allowigUserIds
     */
    public boolean passesCondition(ProjectUserDto projectUser, Issue issue, Integer[] allowigUserIds);

}
