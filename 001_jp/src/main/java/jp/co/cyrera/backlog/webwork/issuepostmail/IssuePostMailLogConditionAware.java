/*
 * Lets an action receive the search condition for listing issue-post-mail logs.
 */
package jp.co.cyrera.backlog.webwork.issuepostmail;

import jp.co.cyrera.backlog.dto.FindIssuePostMailLogCondition;

public interface IssuePostMailLogConditionAware {

    void setCondition(final FindIssuePostMailLogCondition condition);
}
