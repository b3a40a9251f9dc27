// Stand-in for Seasar2's SIllegalStateException (not served by any registry): an
// IllegalStateException carrying a message code and its arguments.
package org.seasar.framework.exception;

import java.util.Arrays;

public class SIllegalStateException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	private final String messageCode;

	public SIllegalStateException(String messageCode, Object[] args) {
		super(args == null ? messageCode : messageCode + " " + Arrays.toString(args));
		this.messageCode = messageCode;
	}

	public String getMessageCode() {
		return messageCode;
	}
}
