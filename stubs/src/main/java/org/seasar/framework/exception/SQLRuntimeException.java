// Stand-in for Seasar2's SQLRuntimeException (not served by any registry): an unchecked wrapper of a
// SQLException, thrown by the DAO layer.
package org.seasar.framework.exception;

import java.sql.SQLException;

public class SQLRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLRuntimeException(SQLException cause) {
		super(cause.getMessage(), cause);
	}
}
