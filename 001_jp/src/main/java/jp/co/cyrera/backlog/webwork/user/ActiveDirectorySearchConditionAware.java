/*
 * Lets an implementer be handed an Active Directory search condition.
 */
package jp.co.cyrera.backlog.webwork.user;

import jp.co.cyrera.backlog.dto.ActiveDirectorySearchCondition;

public interface ActiveDirectorySearchConditionAware {

  void setCondition(ActiveDirectorySearchCondition condition);

}
