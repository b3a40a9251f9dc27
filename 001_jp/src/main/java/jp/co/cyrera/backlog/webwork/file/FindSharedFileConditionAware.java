/*
 * Lets an action receive a whole shared-file search condition at once.
 */
package jp.co.cyrera.backlog.webwork.file;

import jp.co.cyrera.backlog.dto.FindSharedFileCondition;

public interface FindSharedFileConditionAware {

    public void setCondition(FindSharedFileCondition condition);

}
