/*
 * Unchecked exception for Subversion failures, carrying a message key for the
 * BacklogRuntimeException base.
 */
package jp.co.cyrera.backlog.service.subversion;

import jp.co.cyrera.backlog.BacklogRuntimeException;

public class SubversionBacklogRuntimeException extends BacklogRuntimeException {

  public SubversionBacklogRuntimeException(String messageKey) {
    super(messageKey);
  }

}
