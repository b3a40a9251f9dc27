/*
 * Checked exception with an optional message; the no-argument constructor leaves the message null.
 */
package jp.co.cyrera.backlog.service.webdav;

/**
 * 作成・移動先に同じ名前のファイルかディレクトリがすでにある。 メッセージは画面に表示する文言。
 */
public class AlreadyExistsException extends Exception {
  private static final long serialVersionUID = 1L;

  public AlreadyExistsException() {
  }

  public AlreadyExistsException(String message) {
    super(message);
  }
}
