package jp.co.cyrera.backlog.util;

public class LicenceKeyUtilException extends Exception {

	private static final long serialVersionUID = -8656639950926859637L;

	public LicenceKeyUtilException() {
	}

	public LicenceKeyUtilException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenceKeyUtilException(String message) {
		super(message);
	}

	public LicenceKeyUtilException(Throwable cause) {
		super(cause);
	}

}
