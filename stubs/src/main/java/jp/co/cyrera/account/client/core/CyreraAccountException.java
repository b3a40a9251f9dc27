// Stand-in for the client of the maker's sign-in service (jp.co.cyrera.account.client.core, served by no registry):
// failure of a call to the sign-in service.
package jp.co.cyrera.account.client.core;

public class CyreraAccountException extends Exception {

	private static final long serialVersionUID = 1L;

	public CyreraAccountException(String message) {
		super(message);
	}
}
