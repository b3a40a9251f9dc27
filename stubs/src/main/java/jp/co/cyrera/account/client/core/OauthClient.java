// Stand-in for the client of the maker's sign-in service (jp.co.cyrera.account.client.core, served by no registry):
// an OAuth client registration of an application.
package jp.co.cyrera.account.client.core;

public class OauthClient {

	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private App app;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setApp(App app) {
		this.app = app;
	}

	public String getClientId() {
		return clientId;
	}
}
