// Stand-in for Seasar2's OgnlRuntimeException (not served by any registry): an OGNL expression that
// failed to parse or evaluate.
package org.seasar.framework.exception;

public class OgnlRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OgnlRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
