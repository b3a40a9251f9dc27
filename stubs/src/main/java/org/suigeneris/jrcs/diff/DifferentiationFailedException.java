// Stand-in for JRCS diff (org.suigeneris.jrcs.diff, served by no registry), handing on to java-diff-utils:
// failure of computing a diff.
package org.suigeneris.jrcs.diff;

public class DifferentiationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DifferentiationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
