// Stand-in for the client of the maker's sign-in service (jp.co.cyrera.account.client.core, served by no registry):
// the account or application asked for is not known to the service.
package jp.co.cyrera.account.client.core;

public class CyreraAccountNotFoundException extends CyreraAccountException {

	private static final long serialVersionUID = 1L;

	public CyreraAccountNotFoundException(String message) {
		super(message);
	}
}
