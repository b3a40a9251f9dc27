/*
 * Checked exception with an optional message; the no-argument constructor gives a null message.
 */
package jp.co.cyrera.backlog.service.webdav;

/**
 * 共有ファイル (ファイルかディレクトリ) が見つからない。 メッセージは画面に表示する文言。
 */
public class EntryNotFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  public EntryNotFoundException() {
  }

  public EntryNotFoundException(String message) {
    super(message);
  }
}
