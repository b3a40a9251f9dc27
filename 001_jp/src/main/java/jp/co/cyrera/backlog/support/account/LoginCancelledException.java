/*
 * Checked exception that negotiateCallback throws, via the no-argument constructor, when the
 * callback's error_code parses to 0; the other constructors set a message, a cause, or both.
 */
package jp.co.cyrera.backlog.support.account;

/**
 * ログイン入力画面でキャンセルされた場合にスローされる例外
 */
public class LoginCancelledException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoginCancelledException() {}

	public LoginCancelledException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginCancelledException(String message) {
		super(message);
	}

	public LoginCancelledException(Throwable cause) {
		super(cause);
	}

	
}
