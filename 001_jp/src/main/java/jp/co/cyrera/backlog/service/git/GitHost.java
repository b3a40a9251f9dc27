/*
 * Holds the Git server's host name and port as plain mutable fields, which are set through setters
 * and read back through the ApiHost getters.
 */
package jp.co.cyrera.backlog.service.git;

import jp.co.cyrera.backlog.service.ApiHost;

/**
 * Git サーバー (RPC、HTTP/SSH) のホスト名とポート。設定から注入される。
 */
public class GitHost implements ApiHost {

	private String host;

	private int port;

	@Override
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
