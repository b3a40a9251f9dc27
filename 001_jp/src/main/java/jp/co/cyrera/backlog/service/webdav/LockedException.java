/*
 * Checked exception with an optional message; the no-argument constructor gives a null message.
 */
package jp.co.cyrera.backlog.service.webdav;

/**
 * ファイルが WebDAV でロックされていて変更できない。 メッセージは画面に表示する文言。
 */
public class LockedException extends Exception {
  private static final long serialVersionUID = 1L;

  public LockedException() {
  }

  public LockedException(String message) {
    super(message);
  }
}
