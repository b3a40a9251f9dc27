/*
 * Unchecked, so it can leave any call chain without a throws clause; all four constructors hand
 * the message and cause unchanged to RuntimeException.
 */
package jp.co.cyrera.backlog.security;

/**
 * URLのスペース指定で他スペースのURLにアクセスが実行されたときのエラー
 */
public class IllegalSpaceAccessRuntimeException extends RuntimeException {

	/**
	 * シリアルID
	 */
	private static final long serialVersionUID = 8368237999698890894L;

	public IllegalSpaceAccessRuntimeException() {
		super();
	}

	public IllegalSpaceAccessRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalSpaceAccessRuntimeException(String message) {
		super(message);
	}

	public IllegalSpaceAccessRuntimeException(Throwable cause) {
		super(cause);
	}

}
