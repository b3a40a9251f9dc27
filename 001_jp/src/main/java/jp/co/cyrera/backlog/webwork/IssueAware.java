package jp.co.cyrera.backlog.webwork;

import jp.co.cyrera.backlog.entity.Issue;

/**
 * Action interface implemented to add Issue information to view
 */
public interface IssueAware {

    /**
     * Lets views read the issue this action works on.
     */
    Issue getIssue();

}
