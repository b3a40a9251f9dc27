package jp.co.cyrera.backlog.service;

/**
 * Checked failure of a Subversion read (connection, missing entry, I/O); the callers turn it into
 * a BacklogRuntimeException with a message key.
 */
public class SubversionServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public SubversionServiceException() {
	}

	public SubversionServiceException(String message) {
		super(message);
	}

	public SubversionServiceException(Throwable cause) {
		super(cause);
	}

	public SubversionServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
