// Stand-in for the client of the maker's sign-in service (jp.co.cyrera.account.client.core, served by no registry):
// this installation is connected to no sign-in service: the client reaches no host, reports
// the service as not available, refuses registrations and finds no account, so that the web
// app's own fallbacks (its local login) run.
package jp.co.cyrera.account.client.core;

public class CyreraAccountClient {

	public boolean isOk() {
		return false;
	}

	public void registerOauthClient(OauthClient oauthClient) throws CyreraAccountException {
		throw new CyreraAccountException("not connected to the sign-in service: cannot register " + oauthClient.getClientId());
	}

	public void unregisterOauthClient(String clientId) throws CyreraAccountException {
		throw new CyreraAccountNotFoundException("not registered: " + clientId);
	}

	public Account getAccount(String cyreraId) throws CyreraAccountException {
		throw new CyreraAccountNotFoundException("no account: " + cyreraId);
	}

	public void disconnectAccountFromOauthClient(String cyreraId, String clientId) throws CyreraAccountException {
		throw new CyreraAccountNotFoundException("not connected: " + cyreraId + " / " + clientId);
	}

	/** No launcher without the service: a token that has already expired. */
	public LaunchboxToken getLaunchboxToken(String cyreraId) throws CyreraAccountException {
		LaunchboxToken token = new LaunchboxToken();
		token.setExpire(0);
		return token;
	}
}
