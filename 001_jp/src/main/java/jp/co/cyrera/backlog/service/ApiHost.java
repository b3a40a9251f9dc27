/*
 * Supplies a host name and port pair for reaching an API.
 */
package jp.co.cyrera.backlog.service;

public interface ApiHost {
	
	public String getHost();
	
	public int getPort();
}
