/*
 * Exception type for security problems. Each constructor hands its arguments unchanged to the
 * matching BacklogRuntimeException constructor, so message key, arguments and cause behave the
 * same as in the parent.
 */
package jp.co.cyrera.backlog;

/**
 * セキュリティ上の問題を表す例外
 */
public class SecurityRuntimeException extends BacklogRuntimeException {
	
	public SecurityRuntimeException(String messageKey) {
		super(messageKey);
	}
	
	public SecurityRuntimeException(String messageKey, Object[] args) {
		super(messageKey, args);
	}
	
	public SecurityRuntimeException(String messageKey, Throwable cause) {
		super(messageKey, cause);
	}

	private static final long serialVersionUID = 2001504650485578513L;

}
