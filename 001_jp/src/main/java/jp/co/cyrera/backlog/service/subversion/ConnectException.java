package jp.co.cyrera.backlog.service.subversion;

/**
 * 外部の Subversion リポジトリに接続できない (URL が誤っている、認証に失敗した) ことを表す。
 * メッセージはリポジトリの URL。
 */
public class ConnectException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectException(String url, Throwable cause) {
		super(url, cause);
	}
}
