/*
 * Checked exception with an optional message; without one the message is null.
 */
package jp.co.cyrera.backlog.service.webdav;

/**
 * 共有ファイルが見つからない。 メッセージは画面に表示する文言。
 */
public class FileNotFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  public FileNotFoundException() {
  }

  public FileNotFoundException(String message) {
    super(message);
  }
}
