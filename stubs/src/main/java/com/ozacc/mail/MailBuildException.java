// Stand-in for ozacc-mail (com.ozacc.mail, served by no registry):
// unchecked failure of building a Mail from a template.
package com.ozacc.mail;

public class MailBuildException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MailBuildException(String message, Throwable cause) {
		super(message, cause);
	}

	public MailBuildException(String message) {
		super(message);
	}
}
