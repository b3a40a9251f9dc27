/*
 * Checked exception for a failed login to the account service, with a message and, optionally, the
 * cause.
 */
package jp.co.cyrera.backlog.support.account;

/**
 * アカウントサービスでの認証（トークンの取得）に失敗した場合にスローされる例外
 */
public class LoginFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoginFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginFailedException(String message) {
		super(message);
	}
}
