/*
 * Implemented by actions that take a search condition bound from the request.
 */
package jp.co.cyrera.backlog.webwork.issue;

import jp.co.cyrera.backlog.dto.FindIssueCondition;

public interface FindIssueConditionAware {

    /**
     * 検索条件オブジェクトを設定します。
     * @param condition 検索条件
     */
    void setCondition(FindIssueCondition condition);

}
