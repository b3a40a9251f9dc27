/*
 * Unchecked exception for WebDAV storage failures, built from a message key.
 */
package jp.co.cyrera.backlog.service.webdav;

import jp.co.cyrera.backlog.BacklogRuntimeException;

public class WebdavBacklogRuntimeException extends BacklogRuntimeException {

  public WebdavBacklogRuntimeException(String messageKey) {
    super(messageKey);
  }

}
