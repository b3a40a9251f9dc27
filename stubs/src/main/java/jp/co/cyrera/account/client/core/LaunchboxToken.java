// Stand-in for the client of the maker's sign-in service (jp.co.cyrera.account.client.core, served by no registry):
// a token for the service's launcher; expire 0 means none.
package jp.co.cyrera.account.client.core;

public class LaunchboxToken {

	private int expire;

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}
}
