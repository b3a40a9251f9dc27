// Stand-in for the client of the maker's sign-in service (jp.co.cyrera.account.client.core, served by no registry):
// an account of the sign-in service.
package jp.co.cyrera.account.client.core;

public class Account {

	private String cyreraId;
	private String uniqueId;
	private String name;
	private String email;

	public String getCyreraId() {
		return cyreraId;
	}

	public void setCyreraId(String cyreraId) {
		this.cyreraId = cyreraId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
