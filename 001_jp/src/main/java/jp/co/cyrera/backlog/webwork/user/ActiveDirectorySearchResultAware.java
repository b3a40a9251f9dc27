/*
 * Lets an implementer be handed an Active Directory search result.
 */
package jp.co.cyrera.backlog.webwork.user;

import jp.co.cyrera.backlog.dto.ActiveDirectorySearchResult;

public interface ActiveDirectorySearchResultAware {

  void setResult(ActiveDirectorySearchResult result);

}
