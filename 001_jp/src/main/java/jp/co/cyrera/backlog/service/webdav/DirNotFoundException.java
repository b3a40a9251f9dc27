/*
 * Checked exception with an optional message; without one the message is null.
 */
package jp.co.cyrera.backlog.service.webdav;

/**
 * ディレクトリが見つからない。 メッセージは画面に表示する文言。
 */
public class DirNotFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  public DirNotFoundException() {
  }

  public DirNotFoundException(String message) {
    super(message);
  }
}
