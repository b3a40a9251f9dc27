// Stand-in for Seasar2's EmptyRuntimeException (not served by any registry): thrown when something
// needed is absent, e.g. a session-scoped component asked for outside an HTTP request.
package org.seasar.framework.exception;

public class EmptyRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String targetName;

	public EmptyRuntimeException(String targetName) {
		super(targetName + " is empty");
		this.targetName = targetName;
	}

	public String getTargetName() {
		return targetName;
	}
}
