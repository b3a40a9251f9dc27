// Stand-in for the maker's wiki markup library "loom" (jp.co.cyrera.loom, served by no registry):
// unchecked wrapper of an IOException, as the web app throws it.
package jp.co.cyrera.loom.core;

import java.io.IOException;

public class IORuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IORuntimeException(IOException cause) {
		super(cause);
	}
}
