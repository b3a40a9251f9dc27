/*
 * Decides whether a project user gets mail about an issue. A user whose id is in the notified list
 * and whose notification setting is on passes at once. Otherwise the injected
 * ProjectMailSendCondition must pass, and the user's issue settings must cover this issue through
 * all issues, issues assigned to the user, or issues the user created. The project settings are
 * read when present, and the common mail settings otherwise.
 */
package jp.co.cyrera.backlog.mail.impl;

import jp.co.cyrera.backlog.dto.ProjectUserDto;
import jp.co.cyrera.backlog.entity.Issue;
import jp.co.cyrera.backlog.entity.Mail;
import jp.co.cyrera.backlog.entity.ProjectMail;
import jp.co.cyrera.backlog.mail.IssueMailSendCondition;
import jp.co.cyrera.backlog.mail.ProjectMailSendCondition;

import org.apache.commons.lang.ArrayUtils;

/**
 * 課題通知対象ユーザーである場合に、メール送信OKとするクラスです。
 *
 */
public class AllowUserOfIssueCondition implements IssueMailSendCondition {

    /**
     * Must be set through the setter before any check reaches passesIssueCondition, or that call
     * fails with a NullPointerException.
     */
    private ProjectMailSendCondition projectMailSendCondition;

    public void setProjectMailSendCondition(final ProjectMailSendCondition projectMailSendCondition) {
        this.projectMailSendCondition = projectMailSendCondition;
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser, final Issue issue) {
        // A null list makes the forced path fail, so only the settings decide.
        return passesCondition(projectUser, issue, null);
    }

    @Override
    public boolean passesCondition(final ProjectUserDto projectUser, final Issue issue, final Integer[] notifiedUserIds) {
        // future : なぜ、PJ通知としてもチェックしないの?
        if (passesNotifiedForceCondition(projectUser, notifiedUserIds)) return true;
        return passesIssueCondition(projectUser, issue);
    }

    /**
     * - 対象のプロジェクトの通知ユーザーである
     * and - プロジェクトの課題通知条件を満たす
     * @param projectUser
     * @param issue
     */
    protected boolean passesIssueCondition(final ProjectUserDto projectUser, final Issue issue) {
        if (!projectMailSendCondition.passesCondition(projectUser)) {
            return false;
        }

        final boolean allIssue;
        final boolean assignedIssue;
        final boolean createdIssue;
        if (projectUser.isProjectMailNull()) {
            final Mail mail = projectUser.getMail();
            allIssue = mail.getAllIssue();
            assignedIssue = mail.getAssignedIssue();
            createdIssue = mail.getCreatedIssue();
        } else {
            final ProjectMail projectMail = projectUser.getProjectMail();
            allIssue = projectMail.getAllIssue();
            assignedIssue = projectMail.getAssignedIssue();
            createdIssue = projectMail.getCreatedIssue();
        }

        // Example: allIssue off, assignedIssue on and user 7 assigned to the issue gives true. If
        // nobody is assigned, the created-issue check still runs.
        if (allIssue) {
            return true;
        }
        // 自分に割り当てられた課題を通知する
        if (assignedIssue) {
            if (issue.getAssigner() != null) {
                if (projectUser.getId().equals(issue.getAssigner().getId())) {
                    return true;
                }
            }
        }
        // 自分が登録した課題を通知する
        if (createdIssue) {
            // The issue's created user must not be null here.
            if (projectUser.getId().equals(issue.getCreatedUser().getId())) {
                return true;
            }
        }
        return false;
    }

    private boolean passesNotifiedForceCondition(final ProjectUserDto projectUser, final Integer[] notifiedUserIds) {
        final Mail mail = projectUser.getMail();
        // A user whose Mail settings are present with the mail flag off is never forced in.
        if (mail != null && !mail.getMail()) return false;
        if (ArrayUtils.isEmpty(notifiedUserIds)) return false;
        final boolean notified;
        if (projectUser.isProjectMailNull()) {
            notified = projectUser.getMail().getNotified();
        } else {
            notified = projectUser.getProjectMail().getNotified();
        }

        if (notified) {
            final Integer userId = projectUser.getId();
            // Example: user 7 with notification on and ids {3, 7} passes, even if the issue flags
            // would refuse.
            for (final Integer notifiedUserId : notifiedUserIds) {
                if (userId.equals(notifiedUserId)) {
                    return true;
                }
            }
        }

        return false;
    }
}
