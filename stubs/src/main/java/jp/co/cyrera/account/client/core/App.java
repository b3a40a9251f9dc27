// Stand-in for the client of the maker's sign-in service (jp.co.cyrera.account.client.core, served by no registry):
// the application (a space) as registered with the service.
package jp.co.cyrera.account.client.core;

public class App {

	private String name;
	private String appGroup;
	private String rootUrl;
	private String signinUrl;
	private String iconUrl;
	private String notificationUrl;

	public void setName(String name) {
		this.name = name;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
	}

	public void setSigninUrl(String signinUrl) {
		this.signinUrl = signinUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setNotificationUrl(String notificationUrl) {
		this.notificationUrl = notificationUrl;
	}
}
