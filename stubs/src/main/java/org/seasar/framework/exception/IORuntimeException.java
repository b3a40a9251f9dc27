// Stand-in for Seasar2's IORuntimeException (not served by any registry): an unchecked wrapper of an
// IOException.
package org.seasar.framework.exception;

import java.io.IOException;

public class IORuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IORuntimeException(IOException cause) {
		super(cause.getMessage(), cause);
	}
}
