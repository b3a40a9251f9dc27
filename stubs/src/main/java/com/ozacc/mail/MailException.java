// Stand-in for ozacc-mail (com.ozacc.mail, served by no registry):
// unchecked failure of sending mail.
package com.ozacc.mail;

public class MailException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MailException(String message, Throwable cause) {
		super(message, cause);
	}
}
